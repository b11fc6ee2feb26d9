/*
 * An image settings submenu reached from SettingsList. Each row opens an OptionList built with a
 * number, labels, a help text and this list. Back returns to the parent list.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class ImageSettingsList extends List implements CommandListener {
	SettingsList parent = null;
	
	ImageSettingsList(SettingsList parent) {
		super("Images", Choice.IMPLICIT);
		this.parent = parent;
		
		append("Auto-Load Imgs", null);
		append("Colors", null);
		append("Restrictions", null);
		append("Cache", null);
		
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.BACK) {
			MicroWeb.show(parent);
		} else {
			// Cases follow the order of the appends above, and each passes its own number to
			// OptionList: 0, 3, 4 and 8.
			switch(getSelectedIndex()) {
			case 0:
				MicroWeb.show(new OptionList(0, "Auto-Load Imgs", new String[] {
					"Off",
					"On"
				}, "'Off' recommended on low-performance devices.", this));
				break;
			case 1:
				// Eight labels: four color counts, each offered plain and dithered.
				MicroWeb.show(new OptionList(3, "Image Colors", new String[] {
					"2", "2 (dither)",
					"16", "16 (dither)",
					"64", "64 (dither)",
					"256", "256 (dither)"
				}, "Fewer image colors result in smaller download time and less GPRS cost.", this));			
				break;
			case 2:
				MicroWeb.show(new OptionList(4, "Img Restrictions", new String[] {
					"No restrictions",
					"Supress unimportant"
				}, "'Supress unimportant': Do not load images without an ALT attribute.", this));
				break;
			case 3:
				MicroWeb.show(new OptionList(8, "Cache", new String[] {
					"No cache",
					"5 Images",
					"10 Images",
					"20 Images"
				}, "Maximum number of images kept in cache", this));			
				break;
			}
		}
	}
}
