/*
 * Lists the two cookie settings pages, opens the one chosen, and returns to the parent settings
 * list on Back.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Menu of Cookie Properties.
 */
 
class CookieMenu extends List implements CommandListener{

	SettingsList parent;
	
	CookieMenu(SettingsList parent){
	
		super("Cookies", Choice.IMPLICIT);
		this.parent = parent;
		append("Accept Policy", null);
		append("Edit Cookies", null);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		if(cmd.getCommandType() == Command.BACK)
			MicroWeb.show(parent);
		else if(cmd == List.SELECT_COMMAND){

			// In an IMPLICIT list, selecting a row fires SELECT_COMMAND; row 0 opens the accept
			// policy and row 1 the cookie list.
			switch(getSelectedIndex()){
			
				case 0:
					String[] vals = {"Accept", "Ask", "Reject"}; 
					MicroWeb.show(new OptionList(1, "Accept Cookies", vals, "Choose whether to accept cookies. 'Ask': you are asked whenever a site wants to set a cookie.", this));
				return;
				
				case 1:
					// getCookies loads the stored cookies first if none are in memory, and the
					// overridden labelOf shows each entry by its domain.
					MicroWeb.show(new ItemListScreen("Cookies", CookieJar.getCookies(), 
						this, false, true){
							
							public String labelOf(Object o){ return ((CookieJar)o).domain; }
						});
				return;
			}
		}
	}
}
