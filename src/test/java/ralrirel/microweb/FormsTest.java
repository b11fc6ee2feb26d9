/*
 * Exercises form filling and posting, remembered entries, cookie accept, ask and reject modes with
 * the cookie list, a Basic-auth login page, and non-html content. It also tests cookie matching
 * and URL encoding directly, without the UI. Tests share one launched app and run in name order,
 * so settings and the cookie jar carry over, and some tests reset them first.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ralrirel.microweb.Harness.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Jobs 5, 8, 9 and 10, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {

	@BeforeClass
	public static void start() throws Exception {
		launchAccepted();
	}

	/**
	 * When no field has that name, field returns -1 and elementAt throws instead of returning
	 * null.
	 */
	static HiddenField fieldNamed(String name) {
		return (HiddenField) page().items.elementAt(field(name));
	}

	@Test
	public void job05FillAndSendForm() throws Exception {
		serve("/echo", "text/html", "<title>Sent</title>ok");
		// The form mixes every field kind once, plus two submit buttons, so the posted body shows
		// how each kind is sent.
		String form = serve("/form.html", "text/html", "<title>Form</title><form action=/echo method=post>"
			+ "<input name=user><br><input type=password name=pw><input type=hidden name=h value=hid><br>"
			+ "<input type=checkbox name=cb value=yes><input type=radio name=r value=1 checked><input type=radio name=r value=2><br>"
			+ "<select name=one><option value=x>X<option value=y selected>Y</select>"
			+ "<select name=many multiple><option value=m1>M1<option value=m2>M2</select><br>"
			+ "<input type=submit name=go value=Send><input type=submit name=other value=Other></form>");
		open(form);
		press5On(field("user"));
		// The field keeps the spaces it was given; the expected post body below holds the value
		// trimmed.
		type(" joe ", "Ok");
		assertEquals(" joe ", fieldNamed("user").value);
		press5On(field("pw"));
		// The password field opens a text box with the PASSWORD flag set.
		assertEquals(TextField.PASSWORD, ((TextBox) screen()).getConstraints() & TextField.PASSWORD);
		type("s3cretpasswordlongerthanitsmask", "Ok");
		// Going back to the top and waiting shows that layout continued past the long password
		// field.
		key('1');
		assertTrue("laid out past the password", waitLoaded().itemCount > page().position);
		press5On(field("cb"));
		assertTrue(((CheckItem) fieldNamed("cb")).checked);
		// Pressing the second radio of group r clears the first.
		press5On(field("r") + 1);
		assertFalse(((CheckItem) fieldNamed("r")).checked);
		press5On(field("one"));
		choose(0);
		press5On(field("many"));
		((List) screen()).setSelectedIndex(1, true);
		command("Ok", Command.OK);
		press5On(field("go"));
		assertEquals("Sent", waitLoaded().title);
		// Harness records method, query, body and Cookie header. Only the pressed submit (go=Send)
		// is sent, r=2 follows the radio change, and one=x follows the list choice. There is no
		// query and no cookie.
		assertEquals("POST null user=joe&pw=s3cretpasswordlongerthanitsmask&h=hid&cb=yes&=&r=2&one=x&many=m2&=&go=Send& null", lastRequest.get("/echo"));

		// remembered entries: offered for the empty text field; passwords only under "Remb. all"
		open(form);
		// After a reload, the empty user field offers a list: New... first, then the remembered "
		// joe " untrimmed.
		menu(6);
		waitLoaded();
		press5On(field("user"));
		assertEquals(" joe ", ((List) screen()).getString(1));
		choose(1);
		assertEquals(" joe ", ((TextBox) screen()).getString());
		command("Cancel", Command.BACK);
		// Passwords are not offered yet, so the field goes straight to a text box until settings
		// row 5, then row 2, picks remembering all.
		press5On(field("pw"));
		assertTrue(screen() instanceof EntryTextBox);
		command("Cancel", Command.BACK);
		menu(2);
		choose(5);
		choose(2);
		press5On(field("pw"));
		assertEquals("s3cretpasswordlongerthanitsmask", ((List) screen()).getString(1));
		command("Cancel", Command.BACK);
	}

	/**
	 * The server sets a cookie named after the query. Accept, the mode in force at first, stores
	 * a=1 and sends it back on reload. Settings rows 2, 0, 1 set settings[1] to 1, which asks: No
	 * drops the cookie and Yes keeps it. Rows 2, 0, 2 reject: nothing is stored, and no Cookie
	 * header goes out at all.
	 */
	@Test
	public void job08CookiesAcceptAskRejectAndEdit() throws Exception {
		String site = serve("/cookie", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			ex.getResponseHeaders().add("Set-Cookie", ex.getRequestURI().getQuery() + "=1; Max-Age=3600");
			reply(ex, 200, "text/html", "<title>Cookie</title>ok".getBytes());
		} });
		// Cleared first, since earlier tests can leave cookies in the jar.
		CookieJar.getCookies().removeAllElements();
		open(site + "?a");
		assertEquals("a=1", ((CookieJar) CookieJar.getCookies().elementAt(0)).name);
		menu(6);
		waitLoaded();
		assertTrue(lastRequest.get("/cookie").endsWith(" a=1"));

		menu(2);
		choose(2);
		choose(0);
		choose(1);
		assertEquals(1, MicroWeb.settings[1]);
		for (String answer : new String[] {"No", "Yes"}) {
			menu(0);
			choose(0);
			type(site + "?" + answer, "Ok");
			waitForScreen(CookieAlert.class);
			command(answer, answer.equals("Yes") ? Command.OK : Command.BACK);
			waitLoaded();
		}
		assertEquals(2, CookieJar.getCookies().size());
		assertEquals("Yes=1", ((CookieJar) CookieJar.getCookies().elementAt(1)).name);

		menu(2);
		choose(2);
		choose(0);
		choose(2);
		open(site + "?rejected");
		assertEquals(2, CookieJar.getCookies().size());
		assertTrue(lastRequest.get("/cookie").endsWith(" null"));

		menu(2);
		choose(2);
		choose(1);
		ItemListScreen list = (ItemListScreen) screen();
		assertEquals(2, list.size());
		assertEquals(site.substring(7, site.indexOf("/cookie")), list.getString(0));
		choose(1);
		assertTrue(message().endsWith("Value: Yes=1"));
		command("Ok", Command.OK);
		// Calling the list's delete command directly acts on the row chosen above (Yes=1) and asks
		// for confirmation before removing it.
		list.commandAction(list.deleteCommand, list);
		command("Yes", Command.OK);
		assertEquals(1, CookieJar.getCookies().size());
		assertEquals("a=1", ((CookieJar) CookieJar.getCookies().elementAt(0)).name);
		// Delete all also asks first, and empties the screen list along with the jar.
		list.commandAction(list.deleteAllCommand, list);
		command("Yes", Command.OK);
		assertEquals(0, CookieJar.getCookies().size());
		assertEquals(0, list.size());
	}

	/** 5 on the field, "New..." where remembered entries are offered, the text, Ok. */
	static void enter(String field, String text) throws Exception {
		press5On(field(field));
		if (screen() instanceof HistoryChoiceList)
			choose(0);
		type(text, "Ok");
	}

	@Test
	public void job09BasicAuthenticationLogin() throws Exception {
		String members = serve("/members", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			// Only the exact Basic credentials for bob:pw get the page; anything else gets 401 and
			// a realm.
			if (("Basic " + java.util.Base64.getEncoder().encodeToString("bob:pw".getBytes())).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 200, "text/html", "<title>Members</title>Welcome bob".getBytes());
				return;
			}
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Club\"");
			reply(ex, 401, "text/html", "no".getBytes());
		} });
		menu(0);
		choose(0);
		type(members, "Ok");
		for (String password : new String[] {"wrong", "pw"}) {
			// On 401 the app builds its own login page at /ba naming the realm. It counts as ready
			// once more than four items exist.
			waitFor("login page", new Callable<Boolean>() { public Boolean call() { return page().url.equals("/ba") && page().items.size() > 4; } });
			assertTrue(text().contains("Club"));
			// Only the second round, after the wrong password, starts with the failure line.
			assertEquals(password.equals("pw"), text().startsWith("Wrong user/password"));
			enter("user", "bob");
			enter("password", password);
			// The login page's send button is the field with an empty name.
			press5On(field(""));
		}
		waitFor("members page", new Callable<Boolean>() { public Boolean call() { return "Members".equals(page().title); } });
		assertEquals("Welcome bob", waitLoaded() != null ? text() : "");
	}

	/**
	 * text/plain makes ContentTypeForm ask first. Yes shows the text as words, with runs of spaces
	 * dropped and the newline kept as a LineBreakItem at index 2. No, on the reload, leaves an
	 * empty page.
	 */
	@Test
	public void job10OtherContentTypeAsksThenShowsTextOrNothing() throws Exception {
		String notes = serve("/notes.txt", "text/plain", "first line\nsecond  words\n");
		menu(0);
		choose(0);
		type(notes, "Ok");
		waitForScreen(ContentTypeForm.class);
		command("Yes", Command.OK);
		waitLoaded();
		assertEquals("first line second words", text());
		assertTrue(page().items.elementAt(2) instanceof LineBreakItem);
		menu(6);
		waitForScreen(ContentTypeForm.class);
		command("No", Command.BACK);
		assertEquals(0, waitLoaded().items.size());
	}

	@Test
	public void cookieJarMatchesDomainAndPathDropsExpiredReplacesByNameAndKeepsForty() throws Exception {
		// settings[1] goes back to 0, the mode job08 began with, since that test left the jar
		// rejecting.
		MicroWeb.settings[1] = 0;
		CookieJar.getCookies().removeAllElements();
		long now = System.currentTimeMillis() / 1000;
		// Each cookie is name=value;domain;path;expiry; where se marks a session cookie. old=3
		// expired ten seconds ago.
		CookieJar.setCookies("a=1;example.com;/;se;b=2;.example.com;/docs;" + (now + 100) + ";old=3;example.com;/;" + (now - 10) + ";");
		StringBuffer q = new StringBuffer();
		CookieJar.appendCookies("http://www.example.com/docs/x", q);
		assertEquals("&cookies=b%3d2;%20a%3d1", q.toString());
		assertEquals(2, CookieJar.getCookies().size());
		q = new StringBuffer();
		// badexample.com matches neither domain. example.com/ gets a=1 but not b=2, whose path is
		// /docs, so the shared buffer gains one entry.
		CookieJar.appendCookies("http://badexample.com/docs", q);
		CookieJar.appendCookies("http://example.com/", q);
		assertEquals("&cookies=a%3d1", q.toString());

		// A cookie with an existing name replaces the old one without growing the jar, and the
		// replacement sits at the end.
		CookieJar.setCookies("a=9;example.com;/;se;");
		assertEquals(2, CookieJar.getCookies().size());
		assertEquals("a=9", ((CookieJar) CookieJar.getCookies().elementAt(1)).name);

		((CookieJar) CookieJar.getCookies().elementAt(1)).lastUsed = 0;
		// With a=9 marked least recently used, 39 more cookies make 41. The jar keeps 40 by
		// dropping a=9, which leaves b=2 first and n38 last.
		for (int i = 0; i < 39; i++)
			CookieJar.setCookies("n" + i + "=1;x.org;/;se;");
		assertEquals(40, CookieJar.getCookies().size());
		assertEquals("b=2", ((CookieJar) CookieJar.getCookies().elementAt(0)).name);
		assertEquals("n38=1", ((CookieJar) CookieJar.getCookies().elementAt(39)).name);
	}

	@Test
	public void urlEncodeEscapesOnlyItsUnsafeCharactersAndUrlDecodeReadsThemBack() {
		// Space, %, &, =, quotes, ?, tab, newline, + ! and , become lowercase %xx. / : letters and
		// ü pass through, and decoding restores the input exactly.
		String raw = "a b%&=\"'?\t\n+!,/:\u00fc";
		assertEquals("a%20b%25%26%3d%22%27%3f%09%0a%2b%21%2c/:\u00fc", MicroWeb.urlEncode(raw));
		assertEquals(raw, MicroWeb.urlDecode(MicroWeb.urlEncode(raw)));
		assertEquals(null, MicroWeb.urlEncode(null));
	}
}
