/*
 * Unlock key menu in which row 1 loads the key-check page on the canvas, any other row opens the
 * key entry box, and Cancel returns to the canvas.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class UnlockKeyList extends List implements CommandListener {
	UnlockKeyList() {
		super("Unlock Key", List.IMPLICIT);
		append("Enter key", null);
		append("Key status", null);
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND) {
			if (getSelectedIndex() != 1) {
				MicroWeb.show(new KeyEntryBox());
				return;
			}
			PageLoader keyCheck = new PageLoader("http://portal.example/pw2/keycheck.php", "", "", 0);
			keyCheck.finished = true;
			MicroWeb.canvas.openPage(keyCheck);
			MicroWeb.canvas.reloadPage();
		}
		MicroWeb.show(MicroWeb.canvas);
	}
}
