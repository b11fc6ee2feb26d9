/*
 * Drives the running browser as a user would, through Harness, against pages served on loopback
 * and one https site built at class start. The setup makes certificate stores with keytool, starts
 * the https server, and launches the app with the gateway told to trust that store. It then serves
 * a long Alpha page and a short Beta page. Tests run in name order on one shared app, so a setting
 * changed in one test (cache, image mode, part size, secure choice) is still in force in the tests
 * after it. Results are read from the current page's items, cursor and position, and from the
 * per-path hit counters.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralrirel.microweb.Harness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Jobs 2, 3, 4, 6, 7 and 18: browsing through the gateway stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
	/**
	 * Absolute URLs set once in start: a is the long Alpha page, b the Beta page, secure the https
	 * page.
	 */
	static String a, b, secure;

	/**
	 * Runs the JDK's own keytool, with stderr merged into stdout, and fails the setup unless it
	 * exits with 0.
	 */
	static void keytool(String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(java.util.Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
	}

	/**
	 * Order matters here. The trust store must exist before launchAccepted passes its path to the
	 * gateway's JVM. The https URL can only be built after the server has started on port 0 and
	 * been given a free port.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// an https site on loopback, whose certificate the gateway is told to trust
		File ks = new File("target/site.p12"), trust = new File("target/trust.p12"), cert = new File("target/site.cer");
		// Files left by an earlier run are removed first, because -genkeypair and -importcert fail
		// when the alias already exists, and the exit-code check would stop the setup.
		ks.delete();
		trust.delete();
		keytool("-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret", "-storetype", "PKCS12", "-alias", "site",
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
		// Only the certificate is exported and imported into a separate store without the private
		// key; that store is what the gateway trusts.
		keytool("-exportcert", "-keystore", ks.getPath(), "-storepass", "secret", "-alias", "site", "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-keystore", trust.getPath(), "-storepass", "secret", "-storetype", "PKCS12", "-alias", "site", "-file", cert.getPath());
		KeyStore k = KeyStore.getInstance("PKCS12");
		k.load(new FileInputStream(ks), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(k, "secret".toCharArray());
		// Null trust managers and null random leave the JDK defaults for those; the server needs
		// only its own key.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/s.html", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			reply(ex, 200, "text/html", "<title>Secret</title>Safe".getBytes());
		} });
		https.start();
		secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/s.html";
		// The two -D options go to the gateway process, so its https client accepts the
		// self-signed site.
		launchAccepted("-Djavax.net.ssl.trustStore=" + trust.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=secret");

		// The script holds i<n and 1 < 2, and the paragraph holds 1 < 2 again. job02 expects no
		// script text on the page and the literal "1 < 2" kept in the words.
		StringBuffer lines = new StringBuffer("<title>Alpha</title><script>for (i = 0; i<n; i++) {} var x = 1 < 2;</script>"
			+ "<p>First words here, 1 < 2. <a href=b.html>To Beta</a>");
		// Thirty more paragraphs, each linking to b.html?i, make the page longer than one screen,
		// which the paging keys in job03 need.
		for (int i = 1; i <= 30; i++)
			lines.append("<p>Line ").append(i).append(" <a href=b.html?").append(i).append(">Link ").append(i).append("</a>");
		a = serve("/a.html", "text/html", lines.toString());
		b = serve("/b.html", "text/html", "<title>Beta</title><p>Beta body");
	}

	@Test
	public void job02EnterUrlOpensPageAndKeepsRecentList() throws Exception {
		menu(0);
		assertEquals("New...", ((List) screen()).getString(0));
		choose(0);
		type(a.substring("http://".length()), "Ok");
		waitLoaded();
		assertEquals("Alpha", page().title);
		assertEquals(a, page().url);
		// Link words become separate items; the item reading Beta carries the link's relative href
		// resolved against a.
		assertTrue(text().startsWith("First words here, 1 < 2. To Beta Line 1 Link 1"));
		assertEquals(b, ((BaseItem) page().items.elementAt(item("Beta"))).url);

		// Fifteen more URLs go through the * key's list. Counting a, sixteen are entered, but the
		// list keeps New... plus 15 rows, newest first, so a has dropped out.
		for (int i = 1; i <= 15; i++) {
			key('*');
			choose(0);
			type(b + "?" + i, "Ok");
		}
		waitLoaded();
		key('*');
		List recent = (List) screen();
		assertEquals(16, recent.size());
		assertEquals(b + "?15", recent.getString(1));
		assertEquals(b + "?1", recent.getString(15));
		choose(1);
		assertEquals(b + "?15", ((TextBox) screen()).getString());
		command("Cancel", Command.BACK);
		// With the static list cleared, a new GoToUrlList rebuilds it from what was saved. The
		// saved order is oldest first, the reverse of the screen order.
		GoToUrlList.recent = null;
		new GoToUrlList();
		assertEquals(15, GoToUrlList.recent.size());
		assertEquals(b + "?1", GoToUrlList.recent.elementAt(0));
		command("Cancel", Command.BACK);
	}

	/**
	 * Key map as the assertions show it: 8 and 2 move focus to the next and previous link, 9 and 3
	 * page down and up, 7 and 1 go to the last item and the top, 5 opens the focused link.
	 */
	@Test
	public void job03KeysMoveFocusScrollAndOpen() throws Exception {
		open(a);
		int toBeta = item("To");
		assertEquals(toBeta, page().cursor);
		key('8');
		assertEquals(item("Link"), page().cursor);
		key('2');
		assertEquals(toBeta, page().cursor);
		// itemCount is the number of items laid out on the first screen. It is less than all
		// items, so 9 moves position to exactly that index.
		int screenEnd = page().itemCount;
		assertTrue(screenEnd < page().items.size());
		key('9');
		waitLoaded();
		assertEquals(screenEnd, page().position);
		key('3');
		waitLoaded();
		assertEquals(0, page().position);
		key('7');
		waitLoaded();
		assertEquals(page().items.size() - 1, page().position);
		key('1');
		waitLoaded();
		assertEquals(0, page().position);
		// Back at the top, focus is on the first link again.
		assertEquals(toBeta, page().cursor);
		key('5');
		assertEquals("Beta", waitLoaded().title);
	}

	@Test
	public void job04BackHistoryReloadCacheSizeAndStop() throws Exception {
		open(a);
		open(b);
		// This fetch count is the baseline. An unchanged count later means the page came from the
		// cache; a higher count means it was fetched again.
		int fetched = hits("/a.html");
		key('4');
		assertEquals("Alpha", waitLoaded().title);
		assertEquals(fetched, hits("/a.html"));
		open(b);
		// The # key lists history, with the current page marked by > and cached pages by "* ".
		key('#');
		assertEquals(">Beta", ((List) screen()).getString(0));
		assertEquals("* Alpha", ((List) screen()).getString(1));
		choose(1);
		assertEquals("Alpha", waitLoaded().title);
		assertEquals(fetched, hits("/a.html"));
		// Menu row 6 reloads and fetches again, even when the page is cached.
		menu(6);
		waitLoaded();
		assertEquals(fetched + 1, hits("/a.html"));

		// Settings rows 4 then 0 set settings[5] to 0. After that, going back fetches again and no
		// history row is marked cached, so this turns the page cache off.
		menu(2);
		choose(4);
		choose(0);
		assertEquals(0, MicroWeb.settings[5]);
		open(b);
		key('4');
		assertEquals("Alpha", waitLoaded().title);
		assertEquals(fetched + 2, hits("/a.html"));
		key('#');
		for (int i = 1; i < ((List) screen()).size(); i++)
			assertFalse(((List) screen()).getString(i).startsWith("* "));
		command("Back", Command.BACK);

		String slow = serveSlow();
		menu(0);
		choose(0);
		type(slow, "Ok");
		// 300 ms is well inside the slow page's 1.5 s delay, so the page is still loading when 0
		// is pressed. The page must be finished at once, and the late words must never reach it.
		Thread.sleep(300);
		assertFalse(page().finished);
		key('0');
		assertTrue(page().finished);
		assertFalse(text().contains("Late"));
	}

	@Test
	public void job06PagePartsLinkToEachOther() throws Exception {
		// Settings rows 3 then 0 pick a part size. With it, these 400 words (a break before every
		// tenth) split into exactly two parts, as the asserts show.
		menu(2);
		choose(3);
		choose(0);
		StringBuffer s = new StringBuffer("<title>Big</title>");
		for (int i = 0; i < 400; i++)
			s.append(i % 10 == 0 ? "<br>word" : " word").append(i);
		open(serve("/big.html", "text/html", s.toString()));
		// The header lists part numbers as their own text items, so item("2") and item("1") find
		// the links that press5On follows.
		assertTrue(text().startsWith("[PART 1 OF 1 2 ] word0"));
		assertEquals("PART 2/2", ((TextItem) page().items.elementAt(page().items.size() - 2)).text);
		press5On(item("2"));
		waitLoaded();
		assertEquals(1, page().partIndex);
		assertTrue(text().startsWith("[PART 2 OF 1 2 ]"));
		assertTrue(text().endsWith("word399"));
		press5On(item("1"));
		assertEquals(0, waitLoaded().partIndex);
	}

	/**
	 * Returns the n-th ImageItem counting from 0, or null when there are fewer than n+1. n is only
	 * decremented on image items, and && stops the decrement once one matches.
	 */
	static ImageItem image(int n) {
		for (int i = 0; i < page().items.size(); i++)
			if (page().items.elementAt(i) instanceof ImageItem && n-- == 0)
				return (ImageItem) page().items.elementAt(i);
		return null;
	}

	/**
	 * Both the bytes and the final height 11 must be set, so an item still being filled is not
	 * taken as drawn.
	 */
	static void waitDrawn(final ImageItem i) throws Exception {
		waitFor("image drawn", new Callable<Boolean>() { public Boolean call() { return i.imageData != null && i.height == 11; } });
	}

	/**
	 * The picture is a colour gradient. Every pixel that comes back must be pure black or white,
	 * so with settings[3] at 0 the images arrive reduced to two tones. pic2.png has the same bytes
	 * under a separate path, so its hit count starts at 0 for the last part.
	 */
	@Test
	public void job07ImagesThroughTheImageService() throws Exception {
		BufferedImage pic = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 10; y++)
				pic.setRGB(x, y, x * 0x080402 + y * 0x100000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(pic, "png", png);
		serve("/pic.png", "image/png", png.toByteArray());
		serve("/pic2.png", "image/png", png.toByteArray());
		menu(2);
		choose(0);
		choose(1);
		choose(0);
		assertEquals(0, MicroWeb.settings[3]);
		String img = serve("/img.html", "text/html", "<title>Pics</title>Look <img src=pic.png alt=Pic> <img src=deco.png> end");
		open(img);
		// Under the restriction chosen here, only the image with alt text becomes an item;
		// deco.png, which has no alt, gets none.
		assertNotNull(image(0));
		assertEquals(null, image(1));
		waitDrawn(image(0));
		BufferedImage got = ImageIO.read(new ByteArrayInputStream(image(0).imageData));
		for (int x = 0; x < got.getWidth(); x++)
			for (int y = 0; y < got.getHeight(); y++)
				assertTrue((got.getRGB(x, y) & 0xFFFFFF) == 0 || (got.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF);
		assertEquals(1, hits("/pic.png"));
		// The reload fetches the page again but not the picture, whose hit count stays 1.
		menu(6);
		waitLoaded();
		waitDrawn(image(0));
		assertEquals(1, hits("/pic.png"));

		// Restrictions: none brings the image without alt too
		menu(2);
		choose(0);
		choose(2);
		choose(0);
		menu(6);
		waitLoaded();
		assertNotNull(image(1));

		// Auto-Load off: View Image... loads what is on screen
		menu(2);
		choose(0);
		choose(0);
		choose(0);
		// With Auto-Load off, no bytes arrive on their own, even after half a second. Menu row 8,
		// then row 0, fetches the image on screen.
		open(serve("/img2.html", "text/html", "<title>Pics</title>Look <img src=pic2.png alt=Pic>"));
		Thread.sleep(500);
		assertEquals(null, image(0).imageData);
		menu(8);
		choose(0);
		waitDrawn(image(0));
		assertEquals(1, hits("/pic2.png"));
	}

	/**
	 * Under the default secure choice the https page is refused. Settings row 6 opens
	 * SslWarningForm, where choice 1 lets secure sites through. The first load after that shows a
	 * Security Warning, and Ok continues the load. The reload afterwards goes straight to the
	 * canvas with no second warning.
	 */
	@Test
	public void job18HttpsWarningOnceAndFeeds() throws Exception {
		menu(0);
		choose(0);
		type(secure, "Ok");
		assertTrue(waitLoaded() != null && text().contains("Secure sites are denied"));
		menu(2);
		choose(6);
		((SslWarningForm) screen()).secureChoice.setSelectedIndex(1, true);
		command("Ok", Command.OK);
		command("Ok", Command.OK);
		menu(0);
		choose(0);
		type(secure, "Ok");
		waitForScreen(MessageDialog.class);
		assertEquals("Security Warning", screen().getTitle());
		command("Ok", Command.OK);
		assertEquals("Secret", waitLoaded().title);
		assertTrue(page().isHttps);
		menu(6);
		waitLoaded();
		assertSame(canvas(), screen());

		String feed = serve("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>News</title>"
			+ "<item><title>Story one</title><link>" + b + "</link></item></channel></rss>");
		open(feed);
		assertTrue(page().hasRss);
		assertNotNull(BrowserCanvas.rssIcon);
		assertEquals("News", page().title);
		assertEquals(b, ((BaseItem) page().items.elementAt(item("Story"))).url);
		key('6');
		choose(0);
		assertTrue(message().endsWith("NewsFeeds"));
		assertEquals(feed.substring(7), FavoritesStore.getFeeds().elementAt(0));
	}
}
