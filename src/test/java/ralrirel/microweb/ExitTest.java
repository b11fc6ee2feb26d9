/*
 * Checks the help page and about box. It also checks that exiting saves cookies, favorites, a
 * setting and remembered form entries, so that a restart in the same emulator, with the same
 * in-memory record stores, reads them back. Tests share one launched app and run in name order.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralrirel.microweb.Harness.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Jobs 16 and 17: help, about, and the exit that saves what a later start reads back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

	@BeforeClass
	public static void start() throws Exception {
		launchAccepted();
	}

	@Test
	public void job16HelpPageAndAboutDialog() throws Exception {
		// Menu row 11 loads help as a page on the canvas; row 12 shows the about form, and its Ok
		// returns to the canvas.
		menu(11);
		waitLoaded();
		assertSame(canvas(), screen());
		assertEquals("Help", page().title);
		assertTrue(text().contains("5 or fire: open link"));
		menu(12);
		assertEquals("About/Terms", screen().getTitle());
		assertTrue(message().contains("v2.2.1"));
		assertTrue(message().contains("M. Sample"));
		assertTrue(message().contains("browser-terms.example/terms"));
		command("Ok", Command.OK);
		assertSame(canvas(), screen());
	}

	@Test
	public void job17ExitSavesCookiesBookmarksSettingsAndFormEntries() throws Exception {
		// One cookie has Max-Age and one is a session cookie; only the first must survive the
		// exit.
		String form = serve("/form", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			ex.getResponseHeaders().add("Set-Cookie", "kept=1; Max-Age=3600");
			ex.getResponseHeaders().add("Set-Cookie", "session=2");
			reply(ex, 200, "text/html", "<title>Form</title><form action=/form><input name=q></form>".getBytes());
		} });
		// Typing into q remembers the entry. Key 6, row 0 and Ok then store the page among
		// favorites.
		open(form);
		press5On(field("q"));
		type("remember me", "Ok");
		key('6');
		choose(0);
		command("Ok", Command.OK);
		// Settings rows 1 then 1 set settings[6] to 1, a value the restart must restore.
		menu(2);
		choose(1);
		choose(1);
		assertEquals(1, MicroWeb.settings[6]);

		// Menu row 3 exits. waitFor then blocks until the emulator's current MIDlet is no longer
		// this instance.
		menu(3);
		assertEquals("Exiting", screen().getTitle());
		assertTrue(message().contains("Thank you for trying PocketWeb"));
		waitFor("the end", new Callable<Boolean>() { public Boolean call() { return ended(); } });

		// a fresh start knows nothing but what was stored
		MicroWeb.settings[6] = 0;
		// The setting and the entry history are reset in memory, and cookies and favorites are
		// loaded again, so the asserts below can only pass on what the exit wrote.
		EntryTextBox.history = new Vector[] {new Vector(), new Vector()};
		CookieJar.loadCookies();
		FavoritesStore.load();
		restart();
		assertEquals(1, MicroWeb.settings[6]);
		assertEquals("q", EntryTextBox.history[0].elementAt(0));
		assertEquals("remember me", EntryTextBox.history[1].elementAt(0));
		assertEquals(form.substring(7), FavoritesStore.getPages().elementAt(0));
		// Only kept=1 comes back; the cookie without Max-Age did not outlast the session.
		assertEquals(1, CookieJar.getCookies().size());
		assertEquals("kept=1", ((CookieJar) CookieJar.getCookies().elementAt(0)).name);
		assertFalse(ended());
	}
}
