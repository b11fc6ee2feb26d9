/*
 * Lets the user edit the text form of one list item and writes the result back into the owner's
 * list.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Editor for a single entry of an item list.
 */ 
 
class EditBox extends TextBox implements CommandListener{
	
	ItemListScreen owner;
	int index;
	
	public EditBox(ItemListScreen owner, int index){
	
		// Starts from the item's toString and allows up to 1000 characters.
		super("Edit", owner.items.elementAt(index).toString(), 1000, TextField.ANY);
		this.owner = owner;
		this.index = index;
		
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK, 2));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		if(cmd.getLabel() != null && cmd.getLabel().startsWith("O")){
			// Only the command whose label starts with "O" ("Ok", not "Cancel") saves; it replaces
			// the element with the edited String and calls refresh to redraw.
			owner.items.setElementAt(getString(), index);
			owner.refresh();
		}
		
		MicroWeb.show(owner);
	}
}
