/*
 * Generic list screen over a Vector owned by the caller, with Back plus optional Delete, Delete
 * All and Edit commands. Subclasses override openItem and labelOf to change what rows show and do.
 * Delete commands go through DeleteConfirm with this screen and an index, where -1 means all.
 * deleteItem changes the shared Vector and then refresh rebuilds the rows.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ItemListScreen extends List implements CommandListener {
	Vector items;
	Command deleteCommand, editCommand, deleteAllCommand;
	Displayable parentScreen;
	
	public ItemListScreen(String title, Vector items, Displayable parentScreen, boolean showEditButton, boolean showDeleteButton) {
		super(title, List.IMPLICIT);
		this.items = items;
		this.parentScreen = parentScreen;
		
		// refresh calls labelOf, which is virtual, so a subclass override already runs here,
		// before the subclass constructor body.
		refresh();
		
		addCommand(new Command ("Back", Command.BACK, 1));
		if (showDeleteButton) {
			addCommand(deleteCommand = new Command ("Delete", Command.SCREEN, 2));
			addCommand(deleteAllCommand = new Command ("Delete All", Command.SCREEN, 2));
		}
		if (showEditButton) {
			addCommand(editCommand = new Command ("Edit", Command.SCREEN, 2));
		}
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		// When no row is selected, as in an empty list, every command just returns to the parent
		// screen.
		if (c.getCommandType() == Command.BACK || getSelectedIndex() == -1) {
			MicroWeb.show(parentScreen);
			return;
		}
		else if (c == deleteCommand) {
			MicroWeb.show(new DeleteConfirm(this, getSelectedIndex()));
		}
		else if (c == editCommand) {
			editItem(getSelectedIndex());
		}
		else if (c == deleteAllCommand) {
			MicroWeb.show(new DeleteConfirm(this, -1));
		}
		else if (c == SELECT_COMMAND) {
			openItem(getSelectedIndex());
		}
	}
	
	public void editItem(int index) {
		MicroWeb.show(new EditBox(this, index));
	}
	
	public void deleteItem(int index) {
		// -1 is the Delete All marker passed through DeleteConfirm.
		if (index == -1) {
			items.removeAllElements();
		}
		else {
			items.removeElementAt(index);
		}
		refresh();
	}
	
	public void openItem(int index) {
		new MessageDialog(labelOf(items.elementAt(index)), items.elementAt(index).toString());
	}
	
	public String labelOf(Object o) {
		return o.toString();
	}
	
	public void refresh() {
		// Rows are removed from the end so indices stay valid, then rebuilt in Vector order so
		// that row i always matches items element i.
		while (size() > 0) {
			delete(size() - 1);
		}
		for (int i = 0; i < items.size(); i++) {
			append(labelOf(items.elementAt(i)), null);
		}
	}
}
