/*
 * Asks whether to accept a batch of cookies, reports the answer through CookieJar's static flags,
 * and then returns to the screen that was showing before.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Alert Dialog if cookies are to be accepted.
 */
 
class CookieAlert extends Form implements CommandListener{

	Displayable previous;
	
	CookieAlert(Displayable previous, int cookies){
	
		super("Cookie Alert");
		this.previous = previous;
		
		append("This site wants to set " + cookies + " cookie(s). Accept?");
		
		addCommand(new Command("Yes", Command.OK, 1));
		addCommand(new Command("No", Command.BACK, 2));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		// Only "No" clears acceptCookies, which setCookies set to true beforehand; prompted is
		// written last, so the waiting loop in setCookies sees the final answer.
		if(cmd.getCommandType() == Command.BACK)
			CookieJar.acceptCookies = false;
		CookieJar.prompted = true;
		
		MicroWeb.show(previous);
	}
}
