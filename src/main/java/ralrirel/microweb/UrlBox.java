/*
 * Takes a URL from the user, records it in the recent list and opens it in the browser canvas.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The URL Input Screen.
 */ 
 
class UrlBox extends TextBox implements CommandListener{
	
	public UrlBox(String url){
	
		super("URL", url, 1000, TextField.URL);
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable screen){
	
		if(cmd.getLabel() != null && cmd.getLabel().startsWith("O")){ // Ok command pressed
		
			String url = getString();
			
			GoToUrlList.recent.removeElement(url);
			GoToUrlList.recent.addElement(url);
			if(GoToUrlList.recent.size() > 15)
				GoToUrlList.recent.removeElementAt(0);
			
			if(url.indexOf("://") == -1)
				url = "http://" + url;
			
			GoToUrlList.saveRecent();
			
			MicroWeb.canvas.openPage(new PageLoader(url, null, null, 0));
		}
		
		// Both commands end on the canvas.
		MicroWeb.show(MicroWeb.canvas);
	}
}
