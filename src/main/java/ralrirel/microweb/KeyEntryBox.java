/*
 * Text box for the unlock key. It is prefilled with the current password unless that is "try". On
 * Ok it stores the lowercased key, rebuilds the login query and rewrites record 1 of the "id"
 * store with the user id and key. If saving fails, the store is deleted and an error dialog is
 * created. Every command ends by showing the canvas.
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

class KeyEntryBox extends TextBox implements CommandListener {

	KeyEntryBox() {
	    super("Enter Key", "", 100, TextField.ANY);
		if (!MicroWeb.password.equals("try")) {
			setString(MicroWeb.password);
		}
		addCommand(new Command("Cancel", Command.BACK, 2));
		addCommand(new Command("Ok", Command.OK, 1));
		setCommandListener(this);
    }
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			MicroWeb.password = this.getString().toLowerCase();
			MicroWeb.loginQuery = "id=" + MicroWeb.userId + "&pw=" + MicroWeb.password;
			 // Save to id rms again
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("id", true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeUTF(MicroWeb.userId);
				dos.writeUTF(MicroWeb.password);
				// Record 1 is the first record added to a fresh store, which TermsForm writes. If
				// that record is missing, setRecord throws and the catch path runs.
				rs.setRecord(1, bos.toByteArray(), 0, bos.size());
				rs.closeRecordStore();
			}
			catch (Exception e) {
				try {
					if (rs != null) rs.closeRecordStore();
				}
				catch (Exception e2) {}
				try {
					// Deleting the whole store drops both the stored id and the key after a failed
					// write.
					RecordStore.deleteRecordStore("id");
				}
				catch (Exception e2) {}
				new MessageDialog("Error", "Could not save key. No storage space?");
			}
		}
		MicroWeb.show(MicroWeb.canvas);
	}
}
