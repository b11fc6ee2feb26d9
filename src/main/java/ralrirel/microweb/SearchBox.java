/*
 * Asks for a search phrase, hands a normalized form of it to the current page's text search, and
 * keeps the phrase to prefill the box next time.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The "Find in Page" Screen.
 *
 */
 
public class SearchBox extends TextBox implements CommandListener{
    
	static String phrase = "";
	
    SearchBox(){
	
		super("Search Phrase", phrase, 50, TextField.ANY);
		addCommand(new Command("Cancel", Command.BACK, 2));
		addCommand(new Command("Ok", Command.OK, 1));
		setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d){
	
		if(c.getCommandType() == Command.OK){
			
            phrase = getString();
            
            StringBuffer s = new StringBuffer();
            
            // Spaces are dropped and the rest is lowercased, so "Foo Bar" is searched as "foobar";
            // only Cancel returns to the canvas here.
            for(int i = 0; i < phrase.length(); i++)
            	if(phrase.charAt(i) != ' ')
                	s.append(phrase.charAt(i));
            
            MicroWeb.canvas.currentPage.findText(s.toString().toLowerCase());
		}
		else MicroWeb.show(MicroWeb.canvas);
	}
}
