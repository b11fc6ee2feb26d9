/*
 * A full-screen list for a select field: one choice when the field's mode is IMPLICIT, several
 * otherwise. The title follows that same mode. Any command returns to the page and queues the
 * field for relayout, so its shown text can follow the choice.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class ChoiceList extends List implements CommandListener {
	SelectItem parent = null;
	
	ChoiceList(SelectItem parent) {
		super((parent.mode == Choice.IMPLICIT) ? "Select One" : "Select Several", parent.mode );
		this.parent = parent;

		addCommand(new Command("Ok", Command.OK, 1));
		setCommandListener(this);
	}
	
	/**
	 * Every command, including Ok, returns to the page and queues the
	 * field for relayout.
	 */
	public void commandAction(Command c, Displayable d) {
		MicroWeb.show(MicroWeb.canvas);
		MicroWeb.canvas.renderThread.queueRelayout(parent.itemIndex);
	}
}
