package ralrirel.microweb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the real MIDlet headless in this JVM and acts on it as a user would. Its http goes through
 * the gateway stand-in (stubs/Gateway.java, started as its proxy) to the sites this class serves
 * on loopback.
 */
class Harness {
	/**
	 * One server per test class, created in launch. Every serve adds a path to it.
	 */
	static HttpServer site;
	/**
	 * The count for a path starts again at 0 each time that path is served.
	 */
	static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	static final Map<String, String> lastRequest = new ConcurrentHashMap<String, String>();

	static void launch(String... gatewayJvmArgs) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(java.util.Arrays.asList(gatewayJvmArgs));
		// The gateway runs as a single-file Java source. Argument 0 lets it pick its own port.
		cmd.add("stubs/Gateway.java");
		cmd.add("0");
		final Process gateway = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { gateway.destroy(); } });
		// Its first output line must be "Gateway listening on <port>". The prefix is 21 characters
		// long, which is why substring(21) gives the port.
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		assertTrue("gateway said: " + line, line != null && line.startsWith("Gateway listening on "));
		// The MIDlet's http goes through the gateway by these JVM proxy properties. They are set
		// before the MIDlet starts.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring(21).trim());
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so the slow page does not hold up other requests.
		site.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		site.start();
		new Thread() { public void run() {
			// "--rms memory" keeps the record stores in this JVM, and restart relies on that to
			// read back what exit saved.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ralrirel.microweb.MicroWeb"});
		} }.start();
		waitFor("first screen", new Callable<Boolean>() { public Boolean call() { return MicroWeb.instance != null && screen() != null; } });
	}

	/** Launches and accepts the terms, as a user does on first start. */
	static void launchAccepted(String... gatewayJvmArgs) throws Exception {
		launch(gatewayJvmArgs);
		command("Accept", Command.OK);
		waitLoaded();
	}

	/** Starts the MIDlet anew in this emulator (same record stores), after it has ended. */
	static void restart() throws Exception {
		// The old instance is kept to spot the new one. canvas is cleared so the wait sees the new
		// canvas being made.
		final MicroWeb old = MicroWeb.instance;
		MicroWeb.canvas = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("restart", new Callable<Boolean>() { public Boolean call() { return MicroWeb.instance != old && MicroWeb.canvas != null
			&& (screen() == MicroWeb.canvas || screen() instanceof TermsForm); } });
	}

	static boolean ended() {
		// The MIDlet has ended once the bridge's current MIDlet is no longer this instance.
		return MIDletBridge.getCurrentMIDlet() != MicroWeb.instance;
	}

	/** Serves html (or any type) at path, counting the hits and keeping the last request's query and body. */
	static String serve(String path, String type, String body) {
		return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static String serve(String path, final String type, final byte[] body) {
		return serve(path, new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			reply(ex, 200, type, body);
		} });
	}

	static String serve(final String path, final HttpHandler h) {
		hits.put(path, new AtomicInteger());
		site.createContext(path, new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			hits.get(path).incrementAndGet();
			String body = new String(readAll(ex), StandardCharsets.UTF_8);
			// Recorded as "METHOD rawQuery body Cookie". A missing query or Cookie header shows as
			// "null".
			lastRequest.put(path, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body + " " + ex.getRequestHeaders().getFirst("Cookie"));
			h.handle(ex);
		} });
		return url(path);
	}

	static byte[] readAll(HttpExchange ex) throws java.io.IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) != -1;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** A page that answers only after 1.5 s, so that it is still loading meanwhile. */
	static String serveSlow() {
		return serve("/slow.html", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
			try { Thread.sleep(1500); } catch (InterruptedException e) {}
			reply(ex, 200, "text/html", "<title>Slow</title>Late words".getBytes());
		} });
	}

	static String url(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	static int hits(String path) {
		return hits.get(path).get();
	}

	/** The screen shown once the screen changes asked for so far have been carried out. */
	static Displayable screen() {
		// Display.getDisplay is not thread safe: the MIDlet's startApp makes the display first.
		if (MIDletBridge.getMIDletAccess(MicroWeb.instance).getDisplayAccess() == null)
			return null;
		// callSerially runs after the screen changes already queued, so getCurrent reflects them.
		// The wait gives up after 5 s.
		final java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(MicroWeb.instance).callSerially(new Runnable() { public void run() { shown.countDown(); } });
		try {
			shown.await(5, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		return Display.getDisplay(MicroWeb.instance).getCurrent();
	}

	/** The text of the message (or form) on screen. */
	static String message() {
		return ((StringItem) ((Form) screen()).get(0)).getText();
	}

	/** The canvas listens to its own menu and Extras lists. */
	static CommandListener listener(Displayable d) {
		// A list without a listener of its own is the canvas's menu or Extras list.
		return d instanceof CommandListener ? (CommandListener) d : canvas();
	}

	static BrowserCanvas canvas() {
		return MicroWeb.canvas;
	}

	static PageLoader page() {
		return MicroWeb.canvas.currentPage;
	}

	/** A command of that label and type on the current screen. */
	static void command(String label, int type) {
		Displayable d = screen();
		listener(d).commandAction(new Command(label, type, 1), d);
	}

	/** Picks row i of the list on screen. */
	static void choose(int i) {
		List l = (List) screen();
		l.setSelectedIndex(i, true);
		// Sends SELECT_COMMAND, as an implicit list does when a row is picked.
		listener(l).commandAction(List.SELECT_COMMAND, l);
	}

	/** Menu, then row i of it. */
	static void menu(int i) {
		canvas().commandAction(canvas().menuCommand, canvas());
		choose(i);
	}

	static void key(char k) {
		canvas().keyPressed(k);
	}

	/** Types text into the text box on screen and presses its Ok command. */
	static void type(String text, String ok) {
		((TextBox) screen()).setString(text);
		command(ok, Command.OK);
	}

	/** Menu > Enter URL, New..., the URL, Ok; waits until the page is laid out. */
	static PageLoader open(String url) throws Exception {
		menu(0);
		choose(0);
		type(url, "Ok");
		return waitLoaded();
	}

	/** Waits until the current page has loaded and the render thread has laid it out. */
	static PageLoader waitLoaded() throws Exception {
		waitFor("page loaded", new Callable<Boolean>() { public Boolean call() {
			// Loaded means finished, with no reload pending and no relayout due.
			return page().finished && !canvas().renderThread.reloadPending && !canvas().needsRelayout;
		} });
		// Returns only when no other thread holds the offscreenGraphics monitor.
		synchronized (canvas().offscreenGraphics) {
			return page();
		}
	}

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls every 50 ms and fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (done.call())
				return;
		fail("timed out waiting for " + what);
	}

	static void waitForScreen(final Class<?> type) throws Exception {
		waitFor(type.getSimpleName(), new Callable<Boolean>() { public Boolean call() { return type.isInstance(screen()); } });
	}

	/** The words of the page, as its text items hold them. */
	static String text() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < page().items.size(); i++)
			if (page().items.elementAt(i) instanceof TextItem)
				s.append(((TextItem) page().items.elementAt(i)).text).append(' ');
		return s.toString().trim();
	}

	/** Index of the first item that shows this text. */
	static int item(String text) {
		for (int i = 0; i < page().items.size(); i++)
			if (page().items.elementAt(i) instanceof TextItem && ((TextItem) page().items.elementAt(i)).text.equals(text))
				return i;
		return -1;
	}

	/** Presses 8 until the focus box stands on item n, then 5. */
	static void press5On(int n) throws Exception {
		// At most 60 presses of 8. The assert below names the item the focus reached instead.
		for (int i = 0; i < 60 && page().cursor != n; i++) {
			key('8');
			waitLoaded();
		}
		assertTrue("focus on " + n + ", not " + page().cursor, page().cursor == n);
		key('5');
	}

	/** Index of the form field of that name. */
	static int field(String name) {
		// Returns -1 when no form field has that name.
		for (int i = 0; i < page().items.size(); i++)
			if (page().items.elementAt(i) instanceof HiddenField && name.equals(((HiddenField) page().items.elementAt(i)).name))
				return i;
		return -1;
	}
}
