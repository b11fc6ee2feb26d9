/*
 * A "Go to URL" menu: "New..." first, then recent addresses newest first. The addresses are read
 * once into a static vector from the "recent" record store. Selecting an entry opens a UrlBox with
 * that address, or an empty one for "New...". Cancel returns to the canvas. saveRecent writes the
 * vector back as consecutive UTF strings with no count.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

class GoToUrlList extends List implements CommandListener {
	/**
	 * Oldest address first, and null until the first list is built; SettingsList replaces it with
	 * an empty vector when clearing history.
	 */
	static Vector recent = null;
	
	GoToUrlList() {
		super("Go to URL", Choice.IMPLICIT);
		if(recent == null) loadRecent();
	
		append("New...", null);
		// Listed in reverse, so the last, newest element follows "New...".
		for(int i=recent.size()-1; i>=0; i--) {
			append((String)recent.elementAt(i), null);
		}
		addCommand(new Command("Cancel",Command.BACK, 1));
		setCommandListener(this);
		
		// Building the list also puts it on screen.
		MicroWeb.show(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c == List.SELECT_COMMAND) {
			String url = "";
			if(getSelectedIndex()>0)
				url = (String)recent.elementAt(recent.size()-getSelectedIndex());
			MicroWeb.show(new UrlBox(url));
		} else {
			MicroWeb.show(MicroWeb.canvas);
		}
	}
	
	void loadRecent() {
		recent = new Vector();
		RecordStore store = null;
	    try {
	        store = RecordStore.openRecordStore("recent", false);
	        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			while(in.available()>0) recent.addElement(in.readUTF());
	    } catch(Exception ex) {}
	    try {
	        if(store != null) store.closeRecordStore();
	    } catch(Exception e) {}
	}
	
	public static void saveRecent() {
		if(recent == null) return;
	    RecordStore store = null;
	    try {
	        store = RecordStore.openRecordStore("recent", true);
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(bas);
	        for(int i=0; i<recent.size(); i++) {
				out.writeUTF((String)recent.elementAt(i));
			}
			// A newly created store has no records, so the first save adds record 1 and later
			// saves overwrite it.
			if(store.getNumRecords() == 0)
				store.addRecord(bas.toByteArray(), 0, bas.size());
			else
				store.setRecord(1, bas.toByteArray(), 0, bas.size());
	    } catch(Exception ex) {}
	    try {
	        if(store != null) store.closeRecordStore();	
	    } catch(Exception e) {}	
	}
}
