/*
 * Asks before deleting one entry of an ItemListScreen, or all of them when index is negative, and
 * hands the choice back to that list.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The confirmation screen for deleting one or all items of a list.
 */ 
 
class DeleteConfirm extends Form implements CommandListener{

	ItemListScreen owner;
	int index;
	
	public DeleteConfirm(ItemListScreen owner, int index){
	
		super("Confirm");
		this.owner = owner;
		this.index = index;
		
		append("Really delete?\n");
		if(this.index >= 0)
			append(owner.labelOf(owner.items.elementAt(index)));
		else
			append("All items");
		
		addCommand(new Command("Yes", Command.OK, 1));
		addCommand(new Command("No", Command.BACK, 2));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		// Only Yes calls deleteItem, and it passes the same index, so a negative value reaches it
		// for "All items"; both answers return to the list.
		if(cmd.getCommandType() == Command.OK)
			owner.deleteItem(index);
		MicroWeb.show(owner);
	}
}
