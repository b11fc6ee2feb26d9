/*
 * Saves the fully loaded current page under a name the user chooses. The page's copied bytes go to
 * the "sp" record store, and a record holding that record id and the name goes to "spn". Names are
 * made unique against SavedPages, a failure at either step shows an error, and Cancel returns to
 * the canvas.
 */
package ralrirel.microweb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

class SaveAsBox extends TextBox implements CommandListener {

	SaveAsBox(String defaultName) {
	    super("Save As", defaultName, 100, TextField.ANY);
	    addCommand(new Command("Save", Command.OK, 1));
	    addCommand(new Command("Cancel", Command.BACK, 2));
	    setCommandListener(this);
    }
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			// Saving needs the page's complete copied input, so a page that is still loading is
			// refused.
			if (!MicroWeb.canvas.currentPage.finished) {
				MicroWeb.show(new MessageDialog("Error", "Page loading not finished. Try again later", MicroWeb.canvas));
				return;
			}
			
			if (getString() == null || getString().length() == 0) {
				setString("Untiteled");
			}
			
			String name = getString();
			// Each try prefixes the base name rather than the last attempt: if "News" exists,
			// "1_News" and then "2_News" are tried until findRecord returns -1.
			for (int i = 1; SavedPages.findRecord(getString(), false) != -1; i++) {
				setString(i + "_" + name);
			}
			
			boolean fail = false;
			int id = -1;
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("sp", true);
				id = rs.addRecord(MicroWeb.canvas.currentPage.cin.copy.toByteArray(), 0, MicroWeb.canvas.currentPage.cin.copy.size());
			} catch (Exception e) {
				fail = true;
			}
			// The store is closed whether or not the add succeeded, and close errors are ignored.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch(Exception e) {}
			
			rs = null;
			// The name record is written only after the page record succeeded, because it needs
			// that record's id.
			if (!fail) {
				try {
					rs = RecordStore.openRecordStore("spn", true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeInt(id);
					dos.writeUTF(getString());
					rs.addRecord(bos.toByteArray(), 0, bos.size());
				} catch (Exception e) {
					fail = true;
				}
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch(Exception e) {}
			
			Displayable d2;
			if (fail) {
				d2 = new MessageDialog("Error", "Could not save page. Memory full?", MicroWeb.canvas);
			}
			else {
				d2 = new MessageDialog("Success", "Saved " + getString(), MicroWeb.canvas);
			}
			MicroWeb.show(d2);
		}
		else {
			MicroWeb.show(MicroWeb.canvas);
		}
	}
}
