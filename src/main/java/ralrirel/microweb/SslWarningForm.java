/*
 * Asks whether https sites may be accessed. It shows a notice and a Deny/Allow choice preset from
 * settings slot 9. Ok stores the chosen index in slot 9 and shows a message dialog given the
 * return screen. Any other command goes straight back to that screen.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class SslWarningForm extends Form implements CommandListener {
	Displayable returnScreen;
	ChoiceGroup secureChoice;
	
	SslWarningForm(Displayable returnScreen) {
		super("Warning");
		this.returnScreen = returnScreen;
		append("Here, you can allow PocketWeb to access encrypted sites via the https protocol. However, note that the connection between your device and the PocketWeb server will still be NOT secure, implying that transmitted data could be read and possibly be abused by third parties. Ardent Software will not take any responsibility for damages caused by abused data.\n"
			+"Keeping this in mind, you may allow secure sites by turning the field below to 'Allow' and selecting 'Ok'.");
		
		// Index 0 is Deny and index 1 is Allow, matching the value kept in settings[9].
		secureChoice = new ChoiceGroup("Secure sites", ChoiceGroup.EXCLUSIVE);
		secureChoice.append("Deny", null);
		secureChoice.append("Allow", null);
		secureChoice.setSelectedIndex(MicroWeb.settings[9], true);
		append(secureChoice);
		
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.CANCEL, 2));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.OK) {
			MicroWeb.settings[9] = secureChoice.getSelectedIndex();
			// Zero reads as denied, and any other value as allowed.
			MicroWeb.show(new MessageDialog("SSL", "From now on, access to secure sites is "+(MicroWeb.settings[9] == 0 ? "denied." : "allowed."), returnScreen));
		} else 
			MicroWeb.show(returnScreen);
	}
}
