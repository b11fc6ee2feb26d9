/*
 * First-run terms screen. Cancel ends the app. Accept generates a user id, stores it with the
 * password "try" as the first record of the "id" store, sets the login query and shows the canvas.
 * A failed store write is printed and the store closed, and the login query is still built from
 * the current static id and password.
 */
package ralrirel.microweb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

class TermsForm extends Form implements CommandListener {
	
	TermsForm() {
		super("Terms of Use");
		append("Welcome to PocketWeb.");
		append("By selecting 'accept' the user accepts the Terms of Usage which can be viewed at http://portal.example/terms.");
		addCommand(new Command("Accept", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK, 2));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			MicroWeb.instance.destroyApp(true);
			return;
		}
		RecordStore rs = null;
		try { 
			if (c.getCommandType() == Command.OK) {
				rs = RecordStore.openRecordStore("id", true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Generate a new user id
				long t = System.currentTimeMillis();
				// Keeps the low 16 bits of the clock, a value from 0 to 65535.
				t = t & 65535;
				// Make random long with max. 48 bits:
				Random r = new Random();
				long m = (long) r.nextInt();
				// nextInt negated is at most 2^31, and t is below 2^16, so the product stays under
				// 2^47, within the 48-bit bound; a t of 0 gives the id "0".
				if (m < 0)
					m = -m;
				m = t * m;
				// Base 36 keeps the id short; for example, 1295 becomes "zz".
				MicroWeb.userId = Long.toString(m, 36);
				MicroWeb.password = "try";
				dos.writeUTF(MicroWeb.userId);
				dos.writeUTF(MicroWeb.password);
				rs.addRecord(bos.toByteArray(), 0, bos.size());
				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception e2) {}
		}
		MicroWeb.loginQuery = "id=" + MicroWeb.userId + "&pw=" + MicroWeb.password;
		MicroWeb.show(MicroWeb.canvas);
	}
}
