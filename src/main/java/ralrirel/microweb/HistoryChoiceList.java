/*
 * Before a text field is edited, offers "New..." or one remembered value. Either choice opens an
 * EntryTextBox; choosing the value first copies it into the field. Cancel returns to the page.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class HistoryChoiceList extends List implements CommandListener {
	InputItem entry;
	int mode;
	
	HistoryChoiceList(InputItem entry, int mode, Object entryValue) {
		super(entry.name, Choice.IMPLICIT);
		this.entry = entry;
		this.mode = mode;
		
		append("New...", null);
		append(entryValue.toString(), null);
		
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
	}	
	
	public void commandAction(Command c, Displayable d) {
		if(c == List.SELECT_COMMAND) {
			// Row 0, "New...", keeps the field's current value as the editor's start text.
			if(getSelectedIndex() == 1)
				entry.value = getString(1);
			MicroWeb.show(new EntryTextBox(entry, mode));
		} else MicroWeb.show(MicroWeb.canvas);
	}
}
