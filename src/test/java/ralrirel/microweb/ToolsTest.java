/*
 * Drives the browser through bookmarks, saved pages, find in page, settings and the unlock key,
 * using two pages served by the test harness. The jobs run in name order and share one launched
 * MIDlet, so each sees what earlier ones left behind. Bookmarks and saved pages are emptied at the
 * end of their jobs, and job 14 allows secure sites and clears the histories. Page a has a title,
 * a link to b, thirty numbered lines that each carry a link, and a closing word "Bookkeeper",
 * which job 13 searches for.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralrirel.microweb.Harness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/** Jobs 11 to 15: bookmarks, saved pages, find in page, settings and the unlock key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {
	/**
	 * Urls of the two served pages, set once before all jobs. Rows of the bookmarks list are
	 * compared with a.substring(7), so the list is expected to show a url without its first seven
	 * characters.
	 */
	static String a, b;

	@BeforeClass
	public static void start() throws Exception {
		launchAccepted();
		StringBuffer lines = new StringBuffer("<title>Alpha</title><p>Alpha words <a href=b.html>To Beta</a>");
		for (int i = 1; i <= 30; i++)
			lines.append("<p>Line ").append(i).append(" <a href=b.html?").append(i).append(">Link ").append(i).append("</a>");
		lines.append("<p>Bookkeeper");
		a = serve("/a.html", "text/html", lines.toString());
		b = serve("/b.html", "text/html", "<title>Beta</title>Beta body");
	}

	/** Key 6, then row i of the bookmarks list. */
	static ItemListScreen bookmarks(int i) {
		key('6');
		choose(i);
		// Rows 1 and 2 are cast to a list screen for the caller, and any other row gives null. In
		// job 11, rows 0, 3 and 4 act at once or open a further menu.
		return i == 1 || i == 2 ? (ItemListScreen) screen() : null;
	}

	@Test
	public void job11BookmarksAddOpenEditDeleteAndPortal() throws Exception {
		open(a);
		bookmarks(0);
		assertEquals("Added current page to Bookmarks > MyWebPages", message());
		command("Ok", Command.OK);
		assertSame(canvas(), screen());
		ItemListScreen pages = bookmarks(1);
		assertEquals(a.substring(7), pages.getString(0));
		choose(0);
		assertEquals("Alpha", waitLoaded().title);

		pages = bookmarks(1);
		pages.commandAction(pages.editCommand, pages);
		type(b.substring(7), "Ok");
		assertEquals(b.substring(7), pages.getString(0));
		choose(0);
		assertEquals("Beta", waitLoaded().title);
		pages = bookmarks(1);
		pages.commandAction(pages.deleteCommand, pages);
		command("Yes", Command.OK);
		// Deleting the only bookmark empties the list. The two adds that follow put the current
		// page in twice, and the list must count both, so a duplicate is kept.
		assertEquals(0, pages.size());
		bookmarks(0);
		bookmarks(0);
		pages = bookmarks(1);
		assertEquals(2, pages.size());
		pages.commandAction(pages.deleteAllCommand, pages);
		command("Yes", Command.OK);
		// Delete-all is checked against FavoritesStore itself, not only the screen, so the stored
		// list must be empty too.
		assertEquals(0, FavoritesStore.getPages().size());

		// Row 4 opens a portal page whose echoed text must start with the user id. Row 3 followed
		// by row 3 twice reaches a contact page that echoes its query.
		bookmarks(4);
		waitLoaded();
		assertTrue(text().startsWith("/pocketweb/sbm id = " + MicroWeb.userId));
		bookmarks(3);
		choose(3);
		choose(3);
		waitLoaded();
		assertTrue(text().startsWith("/pw2/pocketcontact email = debug@portal.example text = "));
	}

	@Test
	public void job12SavePageUnderUniqueNameLoadOfflineAndDelete() throws Exception {
		open(a);
		// The name proposed is the page title each time. The second save under a taken name gets
		// the prefix "1_" and a larger record id than the first.
		for (String name : new String[] {"Alpha", "1_Alpha"}) {
			menu(7);
			choose(0);
			assertEquals("Alpha", ((TextBox) screen()).getString());
			command("Save", Command.OK);
			assertEquals("Saved " + name, message());
			command("Ok", Command.OK);
		}
		assertTrue(SavedPages.findRecord("1_Alpha", false) > SavedPages.findRecord("Alpha", false));
		assertEquals(-1, SavedPages.findRecord("Beta", false));

		menu(0);
		choose(0);
		// A slow page is opened so the save comes while it is still loading and is refused.
		// waitLoaded then lets it finish before the next step.
		type(serveSlow(), "Ok");
		menu(7);
		choose(0);
		command("Save", Command.OK);
		assertEquals("Page loading not finished. Try again later", message());
		command("Ok", Command.OK);
		waitLoaded();

		int fetched = hits("/a.html");
		menu(7);
		choose(1);
		SavedPages saved = (SavedPages) screen();
		assertEquals(2, saved.size());
		String first = saved.getString(0), second = saved.getString(1);
		choose(0);
		waitLoaded();
		assertEquals("rms://" + SavedPages.findRecord(first, false), page().url);
		assertEquals("Alpha", page().title);
		assertTrue(text().startsWith("Alpha words To Beta Line 1"));
		assertEquals(fetched, hits("/a.html"));

		menu(7);
		choose(1);
		saved = (SavedPages) screen();
		// Deleting row 0 removes the first saved page and its record, and the second page moves up
		// to row 0.
		saved.commandAction(saved.deleteCommand, saved);
		command("Yes", Command.OK);
		assertEquals(1, saved.size());
		assertEquals(second, saved.getString(0));
		assertEquals(-1, SavedPages.findRecord(first, false));
		saved.commandAction(saved.deleteAllCommand, saved);
		command("Yes", Command.OK);
		assertEquals(0, saved.size());
	}

	@Test
	public void job13FindInPageScrollsToThePhraseAfterTheTop() throws Exception {
		open(a);
		menu(9);
		type("line 25", "Ok");
		waitLoaded();
		assertSame(canvas(), screen());
		assertEquals("25", ((TextItem) page().items.elementAt(page().position)).text);
		menu(9);
		type("LINE 2", "Ok");
		waitLoaded();
		assertEquals("26", ((TextItem) page().items.elementAt(page().position)).text);
		menu(9);
		// "keeper" matches inside the word "Bookkeeper", so a phrase need not start a word.
		type("keeper", "Ok");
		waitLoaded();
		assertEquals("Bookkeeper", ((TextItem) page().items.elementAt(page().position)).text);
		// The position is kept so the failed search and the cancelled empty search can be shown to
		// leave the scroll alone.
		int at = page().position;
		menu(9);
		type("zzz", "Ok");
		assertEquals("Search string not found", message());
		command("Ok", Command.OK);
		menu(9);
		type("", "Ok");
		command("Cancel", Command.BACK);
		assertSame(canvas(), screen());
		assertEquals(at, page().position);
	}

	@Test
	public void job14EverySettingsListShowsAndStoresItsChoice() throws Exception {
		// Each row is {settings menu row, submenu row or -1 when the menu row opens the list
		// itself, slot in MicroWeb.settings}. For example, {0, 1, 3} picks menu row 0, then its
		// row 1, and checks slot 3.
		int[][] lists = {{0, 0, 0}, {0, 1, 3}, {0, 2, 4}, {0, 3, 8}, {1, -1, 6}, {2, 0, 1}, {3, -1, 2}, {4, -1, 5}, {5, -1, 7}};
		for (int[] l : lists) {
			menu(2);
			choose(l[0]);
			if (l[1] >= 0)
				choose(l[1]);
			OptionList option = (OptionList) screen();
			int slot = l[2], stored = MicroWeb.settings[slot];
			assertEquals(stored, option.getSelectedIndex());
			// Choosing the next option, wrapping to 0 after the last one, must store that index in
			// the slot. In a three-option list, a stored 1 becomes 2 and a stored 2 becomes 0.
			choose((stored + 1) % option.size());
			assertEquals((stored + 1) % option.size(), MicroWeb.settings[slot]);
		}
		// The choices stepped in the loop are expected to leave the plain item font at the small
		// size.
		assertEquals(Font.SIZE_SMALL, BaseItem.plainFont.getSize());

		menu(2);
		choose(6);
		SslWarningForm ssl = (SslWarningForm) screen();
		// The SSL form opens on choice 0. Choosing 1 and Ok must store 1 in slot 9 and confirm it
		// with a message.
		assertEquals(0, ssl.secureChoice.getSelectedIndex());
		ssl.secureChoice.setSelectedIndex(1, true);
		command("Ok", Command.OK);
		assertEquals("From now on, access to secure sites is allowed.", message());
		assertEquals(1, MicroWeb.settings[9]);

		open(a);
		open(b);
		// Opening two pages fills the recent urls and the back history. Both entry histories are
		// filled too, before settings row 7 clears them.
		assertTrue(GoToUrlList.recent.size() > 0 && canvas().historyStack.size() > 0);
		EntryTextBox.history[0].addElement("q");
		EntryTextBox.history[1].addElement("v");
		menu(2);
		choose(7);
		assertEquals(0, GoToUrlList.recent.size() + EntryTextBox.history[0].size() + canvas().historyStack.size());
		// A new list built with recent set to null must again give an empty recent list, so the
		// cleared urls do not come back.
		GoToUrlList.recent = null;
		new GoToUrlList();
		assertEquals(0, GoToUrlList.recent.size());
		command("Cancel", Command.BACK);
	}

	@Test
	public void job15UnlockKeyIsStoredAndSentAndRefused() throws Exception {
		menu(10);
		choose(0);
		assertEquals("", ((TextBox) screen()).getString());
		// The key is typed in capitals and must be kept lower-cased in MicroWeb.password, in
		// loginQuery and as the second UTF string of record 1, after the user id.
		type("ABC-123", "Ok");
		assertEquals("abc-123", MicroWeb.password);
		assertEquals("id=" + MicroWeb.userId + "&pw=abc-123", MicroWeb.loginQuery);
		RecordStore rs = RecordStore.openRecordStore("id", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(MicroWeb.userId, in.readUTF());
		assertEquals("abc-123", in.readUTF());

		menu(10);
		choose(1);
		// Row 1 sends the key for checking. The answer is a page whose text names the stored
		// lower-cased key as not valid.
		assertSame(canvas(), screen());
		assertEquals("Key status", waitLoaded().title);
		assertEquals("Key status The unlock key abc-123 is not valid.", text());
	}
}
