/*
 * A full-screen editor for a text input field. Ok copies the text into the field, records it in a
 * history shared by all fields, and queues a relayout. Any other command just returns to the page.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

class EntryTextBox extends TextBox implements CommandListener {
	/**
	 * Two parallel vectors: index 0 holds field names and index 1 holds the value last entered
	 * under the name at the same position, so both must always change together.
	 */
	static Vector history[] = new Vector[] {new Vector(), new Vector()};
	static final short MAX_ENTRIES = 20;
	InputItem entry;
	
	EntryTextBox(InputItem entry, int mode) {
		// Text is capped at 1000 characters; mode is passed on as the text box constraints.
		super(entry.name, entry.value, 1000, mode);
		this.entry = entry;
		
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);		
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.OK) {
			entry.value = getString();
			// Slot 7 is the one SettingsList offers as "Remember entries", and zero skips
			// recording.
			if(MicroWeb.settings[7] > 0) {
				int i = history[0].indexOf(entry.name);
				// A name that is already present is removed first, so each name appears once and
				// moves to the end as the newest.
				if(i!=-1) {
					history[0].removeElementAt(i);
					history[1].removeElementAt(i);
				}
				history[0].addElement(entry.name);
				history[1].addElement(entry.value);
				// drop the oldest entries
				while(history[0].size() > MAX_ENTRIES) {
					// With 21 pairs, the pair at index 0 is dropped, leaving 20.
					history[0].removeElementAt(0);
					history[1].removeElementAt(0);					
				}
			}
			MicroWeb.canvas.renderThread.queueRelayout(entry.itemIndex);
		}
		MicroWeb.show(MicroWeb.canvas);
	}	
}
