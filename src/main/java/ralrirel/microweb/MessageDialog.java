package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A message with an Ok command. It shows itself when made; Ok shows the next screen, by default
 * the one that was current when the message was made.
 */
 
class MessageDialog extends Form implements CommandListener{

	Displayable next;
	
	MessageDialog(String title, String text){
	
		// The screen to return to is read before this dialog shows itself, so Ok goes back to
		// whatever was on screen beforehand.
		this(title, text, Display.getDisplay(MicroWeb.instance).getCurrent());
	}
	
	MessageDialog(String title, String text, Displayable next){
	
		super(title);
		this.next = next;
		append(text);
		addCommand(new Command("Ok", Command.OK, 1));
		setCommandListener(this);
		// Shown last, once next, the text and the Ok listener are all set.
		MicroWeb.show(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		MicroWeb.show(next);
	}
}
