/*
 * Runs one scripted first start of the MIDlet: the terms form is accepted, the start page loads,
 * and record 1 of the "id" store must hold the user id and then "try" as UTF strings, matching
 * MicroWeb.loginQuery. It then restarts twice. With the store kept, the restart skips the terms
 * form. With the store deleted, Cancel on the terms form ends the MIDlet.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralrirel.microweb.Harness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the first start, on a phone with no "id" record store. */
public class StartTest {

	@Test
	public void job01TermsThenTrialIdThenStartPage() throws Exception {
		launch();
		assertTrue(screen() instanceof TermsForm);
		command("Accept", Command.OK);
		waitLoaded();
		assertSame(canvas(), screen());
		assertEquals("PocketWeb", page().title);
		assertTrue(text().startsWith("Welcome to PocketWeb"));
		RecordStore rs = RecordStore.openRecordStore("id", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(MicroWeb.userId, in.readUTF());
		assertEquals("try", in.readUTF());
		assertTrue(MicroWeb.userId.length() > 0);
		assertEquals("id=" + MicroWeb.userId + "&pw=try", MicroWeb.loginQuery);

		// a later start goes straight to the start page
		MicroWeb.instance.destroyApp(true);
		restart();
		assertSame(canvas(), screen());
		assertEquals("PocketWeb", waitLoaded().title);

		// with no id yet, Cancel ends the MIDlet
		RecordStore.deleteRecordStore("id");
		MicroWeb.instance.destroyApp(true);
		restart();
		assertTrue(screen() instanceof TermsForm);
		command("Cancel", Command.BACK);
		waitFor("the end", new Callable<Boolean>() { public Boolean call() { return ended(); } });
	}
}
