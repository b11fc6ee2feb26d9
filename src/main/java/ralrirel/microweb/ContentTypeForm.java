/*
 * Asks whether a page of unknown content type should be shown as raw data. Either answer sets the
 * loader's status and returns to the canvas.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ContentTypeForm extends Form implements CommandListener {

	PageLoader page;
	
    public ContentTypeForm(PageLoader p, String contentType) {
	    super("Question");
	    page = p;
	    append("Unkown content type: ");
	    append(contentType);
	    append(".\nDisplay raw data?");
	    addCommand(new Command("Yes", Command.OK, 1));
		addCommand(new Command("No", Command.BACK, 2));
	    setCommandListener(this);
    }
    
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			// Yes sets status 1, and any command other than OK counts as No and sets status 2.
			page.status = 1;
		}
		else {
			page.status = 2;
		}
		MicroWeb.show(MicroWeb.canvas);
	}
}
