/*
 * Settings chooser for a single option. It preselects the stored value of settings[index], and on
 * selection writes the chosen row index back, calls selectItem and returns. Help shows helpText
 * and stays on the list, and Cancel returns without saving.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class OptionList extends List implements CommandListener {
	
	// Options screen
	public OptionList(int _index, String _name, String[] items, String _helpText, Displayable _returnScreen) {
		super(_name, List.IMPLICIT, items, null);
		index = _index;
		helpText = _helpText;
		returnScreen = _returnScreen;
		setCommandListener(this);
		addCommand(new Command("Cancel", Command.BACK, 2));
		if (_helpText != null) {
			addCommand(new Command("Help", Command.SCREEN, 1));
		}
		// settings[index] must be a valid row index for items, or setSelectedIndex throws.
		setSelectedIndex(MicroWeb.settings[index], true);
	}
	
	int index;
	String helpText;
	Displayable returnScreen;
	
	public void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND) {
			// save values to MicroWeb.settings
			MicroWeb.settings[index] = getSelectedIndex();
			selectItem(getSelectedIndex());
		}
		else if (c.getCommandType() == Command.SCREEN) {
			new MessageDialog(getTitle(), helpText);
			return;
		}
		MicroWeb.show(returnScreen);
	}
	
	/**
	 * Empty hook called after the setting is saved, so that subclasses can apply the choice.
	 */
	void selectItem(int i) {
	}
}
