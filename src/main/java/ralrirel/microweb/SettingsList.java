/*
 * The top-level settings menu. Each row opens a sub-screen, mostly an OptionList built with a
 * number, labels, a help text and this list. Done goes back to the canvas menu list. The last row
 * clears stored history at once, without opening a screen.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class SettingsList extends List implements CommandListener {
	public SettingsList() {
		super("Settings", Choice.IMPLICIT);
		
		append("Images", null);
		append("Font Size", null);
		append("Cookies", null);
		append("Page Partitioning", null);
		append("Cache Size", null);
		append("Forms", null);
		append("SSL Connections", null);
		append("Clear History", null);
		
		addCommand(new Command("Done", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.BACK) {			
			MicroWeb.show(MicroWeb.canvas.menuList);
		} else if(c == List.SELECT_COMMAND) {
			switch(getSelectedIndex()) {
			case 0:
				MicroWeb.show(new ImageSettingsList(this));
				break;
			case 1:
				// The anonymous subclass overrides selectItem so that picking a size reloads the
				// fonts.
				MicroWeb.show(new OptionList(6, "Font Size", new String[]{"Large", "Small"}, null, this) {
					void selectItem(int i) {
						BaseItem.loadFonts();
					}
				});
				break;
			case 2:
				MicroWeb.show(new CookieMenu(this));
				break;
			case 3:
				// Seven labels, where the last means no limit.
				MicroWeb.show(new OptionList(2, "Page partitioning", new String[] {
			        "2kB",
			        "5kB",
					"10kB",
					"20kB",
					"50kB",
					"100kB",
					"No partitioning"
				}, "Determines how many kB are loaded maximally at once. Too large values may result in program crash due to memory shortage.", this));
				break;
				
			case 4:
				MicroWeb.show(new OptionList(5, "Cache size", new String[]{
			        "No cache",
			        "1 Pages",
			        "2 Pages",
			        "3 Pages",
			        "4 Pages",
			        "5 Pages"
				}, "Determines how many pages are cached.", this));
				break;
			case 5:
				// Number 7 is the slot EntryTextBox checks before recording entries, and zero
				// means no remembering.
				MicroWeb.show(new OptionList(7, "Remember entries", new String[] {
					"No remember",
					"Remb. (no passwords)",
					"Remb. all"
				}, "Determines if form entries are remembered.", this));
				break;
			case 6:
				MicroWeb.show(new SslWarningForm(this));
				break;
				
			case 7:
				// Replaces the shared recent-URL and form-entry vectors, stores the empty URL
				// list, and empties the canvas history stack.
				GoToUrlList.recent = new Vector();
				EntryTextBox.history[0] = new Vector();
				EntryTextBox.history[1] = new Vector();
				GoToUrlList.saveRecent();
				MicroWeb.canvas.historyStack.removeAllElements();
				// The settings list stays on screen, and no confirmation is shown.
				break;
			}
		}
	}
}
