/*
 * Stand-in for the PocketWeb gateway and for the maker's portal (portal.example), neither of which
 * can be had. It does the gateway's real work for the MIDlet: POST /pw2/ fetches the page named by
 * "url" and answers it in the small markup that PageLoader parses; POST /pw2/im fetches an image,
 * scales it to the screen and cuts its colours. Portal urls are answered here; its key check
 * always refuses. JDK only: java stubs/Gateway.java [port]  (default 8080). The MIDlet reaches it
 * as an http proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080) or through MicroWeb.homeUrl.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Gateway {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Gateway::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		System.out.println("Gateway listening on " + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (ex.getRequestURI().getPath().endsWith("/pw2/im"))
				image(ex, p);
			else
				page(ex, p);
		} catch (Exception e) {
			answer(ex, "text/html", markup("Error", "<strong>Gateway error</strong> " + text(String.valueOf(e))));
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return p;
	}

	static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static byte[] markup(String title, String body) {
		return ("<ti value=\"" + attr(title) + "\">" + body).getBytes(StandardCharsets.UTF_8);
	}

	// ---- pages ----

	static void page(HttpExchange ex, Map<String, String> p) throws IOException {
		String url = p.getOrDefault("url", "");
		URI uri = URI.create(url);
		if ("portal.example".equals(uri.getHost())) {
			portal(ex, uri, p);
			return;
		}
		if (url.startsWith("https:") && !"1".equals(p.get("ssl"))) {
			answer(ex, "text/html", markup("Secure site", "<strong>Secure sites are denied.</strong> Allow them in Settings &gt; SSL Connections."));
			return;
		}
		String method = "POST".equalsIgnoreCase(p.get("method")) ? "POST" : "GET";
		String query = p.get("query");
		if (query != null && !query.isEmpty() && method.equals("GET"))
			url += (url.indexOf('?') == -1 ? "?" : "&") + query;
		HttpURLConnection c;
		byte[] body;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if (p.get("cookies") != null)
				c.setRequestProperty("Cookie", p.get("cookies"));
			if (p.get("auth") != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(p.get("auth").getBytes(StandardCharsets.UTF_8)));
			if (method.equals("POST")) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write((query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			body = in == null ? new byte[0] : in.readAllBytes();
		} catch (Exception e) {
			answer(ex, "text/html", markup("Error", "<strong>Could not load</strong> " + text(url) + "<br>" + text(String.valueOf(e))));
			return;
		}
		URL at = c.getURL();
		if (at.getProtocol().equals("https"))
			ex.getResponseHeaders().set("Pwssl", "1");
		if (!"1".equals(p.get("nc"))) {
			String cook = cookies(c, at);
			if (!cook.isEmpty())
				ex.getResponseHeaders().set("Cook", cook);
		}
		if (c.getResponseCode() == 401) {
			Matcher m = Pattern.compile("realm=\"([^\"]*)\"").matcher(String.valueOf(c.getHeaderField("WWW-Authenticate")));
			ex.getResponseHeaders().set("Auth", m.find() ? m.group(1) : "Login required");
			// the client logs in to this url and sends the credentials to every url it prefixes
			ex.getResponseHeaders().set("Authroot", at.toString());
			answer(ex, "text/html", markup("Login", ""));
			return;
		}
		String type = c.getContentType() == null ? "text/html" : c.getContentType();
		String charset = "UTF-8";
		Matcher cs = Pattern.compile("charset=\"?([\\w-]+)").matcher(type);
		if (cs.find())
			charset = cs.group(1);
		String doc = new String(body, java.nio.charset.Charset.isSupported(charset) ? charset : "UTF-8");
		String trimmed = doc.stripLeading().toLowerCase(Locale.ROOT);
		String out;
		if (trimmed.startsWith("<?xml") && (trimmed.contains("<rss") || trimmed.contains("<feed"))) {
			ex.getResponseHeaders().set("Rss", "1");
			out = feed(doc, at);
		} else if (type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
			out = convert(doc, at, "1".equals(p.get("allim")));
		} else {
			answer(ex, type, body);
			return;
		}
		int pp = Integer.parseInt(p.getOrDefault("pp", "2097151"));
		int part = Integer.parseInt(p.getOrDefault("part", "0"));
		answer(ex, "text/html", part(out, pp, part).getBytes(StandardCharsets.UTF_8));
	}

	static void portal(HttpExchange ex, URI uri, Map<String, String> p) throws IOException {
		if (uri.getPath().endsWith("/keycheck.php")) {
			answer(ex, "text/html", markup("Key status", "<strong>Key status</strong><br>The unlock key " + text(p.getOrDefault("pw", "")) + " is not valid."));
			return;
		}
		StringBuilder b = new StringBuilder("<strong>" + text(uri.getPath()) + "</strong>");
		if (uri.getRawQuery() != null)
			for (Map.Entry<String, String> e : form(uri.getRawQuery()).entrySet())
				b.append("<br>").append(text(e.getKey() + " = " + e.getValue()));
		b.append("<br>").append(text("id = " + p.get("id")));
		answer(ex, "text/html", markup("portal.example", b.toString()));
	}

	/** The site's cookies as "name=value;domain;path;expires;" with expires in seconds or "se". */
	static String cookies(HttpURLConnection c, URL at) {
		StringBuilder b = new StringBuilder();
		List<String> set = new ArrayList<>();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
				set.addAll(h.getValue());
		for (String sc : set) {
			String[] f = sc.split(";");
			String domain = at.getAuthority(), path = "/", expires = "se";
			for (int i = 1; i < f.length; i++) {
				String[] kv = f[i].trim().split("=", 2);
				String k = kv[0].toLowerCase(Locale.ROOT), v = kv.length > 1 ? kv[1].trim() : "";
				if (k.equals("domain"))
					domain = v;
				else if (k.equals("path"))
					path = v;
				else if (k.equals("max-age"))
					expires = String.valueOf(System.currentTimeMillis() / 1000 + Long.parseLong(v));
				else if (k.equals("expires") && expires.equals("se"))
					expires = String.valueOf(ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond());
			}
			b.append(f[0].trim()).append(';').append(domain).append(';').append(path).append(';').append(expires).append(';');
		}
		return b.toString();
	}

	static String part(String page, int kb, int part) {
		int size = Math.max(1, kb) * 1024;
		if (page.length() <= size)
			return page;
		int head = page.indexOf("<ho ");
		head = page.indexOf('>', head) + 1;
		List<String> parts = new ArrayList<>();
		int from = head;
		while (from < page.length()) {
			int to = Math.min(page.length(), from + size);
			if (to < page.length()) {
				int cut = page.lastIndexOf('<', to);
				to = cut > from ? cut : to;
			}
			parts.add(page.substring(from, to));
			from = to;
		}
		part = Math.min(part, parts.size() - 1);
		return page.substring(0, head) + "<pa p=\"" + part + "\" o=\"" + parts.size() + "\">" + parts.get(part);
	}

	static final Pattern TAG = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|<[!?][^>]*>", Pattern.DOTALL);
	static final Pattern ATTR = Pattern.compile("([a-zA-Z-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

	/** HTML to the gateway markup: links, breaks, paragraphs, images, forms and bold text. */
	static String convert(String html, URL at, boolean allImages) {
		StringBuilder b = new StringBuilder();
		String title = at.toString();
		Matcher m = TAG.matcher(html);
		int last = 0;
		boolean inTitle = false;
		StringBuilder titleText = new StringBuilder();
		while (true) {
			boolean found = m.find();
			String between = html.substring(last, found ? m.start() : html.length());
			if (inTitle)
				titleText.append(between);
			else
				b.append(text(between));
			if (!found)
				break;
			last = m.end();
			if (m.group(2) == null)
				continue;
			String name = m.group(2).toLowerCase(Locale.ROOT);
			boolean close = !m.group(1).isEmpty();
			Map<String, String> a = attributes(m.group(3));
			switch (name) {
				case "script": case "style": case "textarea":
					if (!close) {
						// Skipped to its own closing tag, whatever it holds.
						Matcher end = Pattern.compile("</" + name + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(html);
						last = end.find(last) ? end.end() : html.length();
						m.region(last, html.length());
					}
					break;
				case "title":
					inTitle = !close;
					break;
				case "a":
					b.append(close ? "</a>" : a.containsKey("href") ? "<a href=\"" + attr(resolve(at, a.get("href"))) + "\">" : "");
					break;
				case "br": case "tr": case "li": case "div": case "h1": case "h2": case "h3": case "h4":
					b.append("<br>");
					break;
				case "p": case "table": case "ul": case "ol":
					if (!close)
						b.append("<p>");
					break;
				case "b": case "strong": case "th":
					b.append(close ? "</strong>" : "<strong>");
					break;
				case "img":
					if (a.containsKey("alt") && !a.get("alt").isEmpty() || allImages)
						b.append("<img src=\"").append(attr(resolve(at, a.get("src")))).append("\" alt=\"").append(attr(a.getOrDefault("alt", ""))).append("\">");
					break;
				case "form":
					if (close)
						b.append("</form>");
					else
						b.append("<form action=\"").append(attr(resolve(at, a.getOrDefault("action", at.toString())))).append("\" method=\"").append(attr(a.getOrDefault("method", "get"))).append("\">");
					break;
				case "input":
					String type = a.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
					String value = a.getOrDefault("value", "");
					if (type.equals("text") || type.equals("search") || type.equals("email"))
						value = percent(value);
					b.append("<input type=\"").append(attr(type.equals("search") || type.equals("email") ? "text" : type)).append("\" name=\"").append(attr(a.getOrDefault("name", ""))).append("\" value=\"").append(attr(value)).append('"');
					if (a.containsKey("alt"))
						b.append(" alt=\"").append(attr(a.get("alt"))).append('"');
					b.append(a.containsKey("checked") ? " checked>" : ">");
					break;
				case "select":
					if (close)
						b.append("</select>");
					else
						b.append("<select name=\"").append(attr(a.getOrDefault("name", ""))).append(a.containsKey("multiple") ? "\" multiple>" : "\">");
					break;
				case "option":
					if (!close) {
						b.append("<option");
						if (a.containsKey("value"))
							b.append(" value=\"").append(attr(a.get("value"))).append('"');
						b.append(a.containsKey("selected") ? " selected>" : ">");
					}
					break;
				default:
			}
		}
		String base = at.toString().substring(0, at.toString().lastIndexOf('/') + 1);
		String host = at.getProtocol() + "://" + at.getAuthority();
		if (titleText.length() > 0)
			title = entities(titleText.toString()).trim().replaceAll("\\s+", " ");
		return "<ti value=\"" + attr(title) + "\"><ba href=\"" + attr(base) + "\"><ho href=\"" + attr(host) + "\">" + b.toString().trim();
	}

	/** An RSS or Atom feed: its items as links. */
	static String feed(String xml, URL at) {
		StringBuilder b = new StringBuilder();
		Matcher t = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL).matcher(xml);
		String title = t.find() ? entities(cdata(t.group(1))).trim() : at.toString();
		Matcher item = Pattern.compile("<(item|entry)[\\s>].*?</\\1>", Pattern.DOTALL).matcher(xml);
		while (item.find()) {
			String it = item.group();
			Matcher ti = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL).matcher(it);
			Matcher li = Pattern.compile("<link[^>]*href=\"([^\"]*)\"|<link>(.*?)</link>", Pattern.DOTALL).matcher(it);
			String link = li.find() ? (li.group(1) != null ? li.group(1) : li.group(2)).trim() : "";
			b.append("<a href=\"").append(attr(resolve(at, entities(cdata(link))))).append("\">")
				.append(text(entities(cdata(ti.find() ? ti.group(1) : link)))).append("</a><br>");
		}
		return "<ti value=\"" + attr(title) + "\"><ho href=\"" + attr(at.getProtocol() + "://" + at.getAuthority()) + "\">" + b;
	}

	static String cdata(String s) {
		return s.replace("<![CDATA[", "").replace("]]>", "");
	}

	static Map<String, String> attributes(String s) {
		Map<String, String> a = new LinkedHashMap<>();
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			String v = m.group(2) == null ? "" : m.group(2);
			if (v.startsWith("\"") || v.startsWith("'"))
				v = v.substring(1, v.length() - 1);
			a.put(m.group(1).toLowerCase(Locale.ROOT), entities(v));
		}
		return a;
	}

	static String resolve(URL at, String href) {
		try {
			return href == null ? "" : new URL(at, href.trim()).toString();
		} catch (Exception e) {
			return href;
		}
	}

	/** Text as the MIDlet reads it: single spaces, &lt; and &gt; only. */
	static String text(String s) {
		return entities(s).replaceAll("[\\s\\u00a0]+", " ").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String attr(String s) {
		return s.replace("\"", "'").replace(">", "&gt;");
	}

	/** A text input's value, %XX for the characters the MIDlet's urlEncode escapes and other ASCII signs. */
	static String percent(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray())
			b.append(ch < 128 && !Character.isLetterOrDigit(ch) ? String.format("%%%02x", (int) ch) : String.valueOf(ch));
		return b.toString();
	}

	static final Map<String, String> NAMED = Map.of("amp", "&", "quot", "\"", "apos", "'", "nbsp", " ", "lt", "<", "gt", ">", "copy", "\u00a9");

	static String entities(String s) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String e = m.group(1), r;
			if (e.startsWith("#x"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else
				r = NAMED.getOrDefault(e.toLowerCase(Locale.ROOT), m.group());
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		m.appendTail(b);
		return b.toString();
	}

	// ---- images ----

	static void image(HttpExchange ex, Map<String, String> p) throws IOException {
		String url = p.getOrDefault("url", "");
		if (url.startsWith("https:") && !"1".equals(p.get("ssl")))
			throw new IOException("secure sites are denied");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (p.get("auth") != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(p.get("auth").getBytes(StandardCharsets.UTF_8)));
		BufferedImage src;
		try (InputStream in = c.getInputStream()) {
			src = ImageIO.read(in);
		}
		if (src == null)
			throw new IOException("not an image");
		int width = Integer.parseInt(p.getOrDefault("s", "176,208").split(",")[0]) - 8;
		int w = src.getWidth(), h = src.getHeight();
		if (w > width && width > 0) {
			h = Math.max(1, h * width / w);
			w = width;
		}
		int col = Integer.parseInt(p.getOrDefault("col", "256"));
		boolean dither = col % 2 == 0;
		int colours = dither ? col : col + 1;
		// levels per channel: 2 = black and white, 16 = 2x4x2, 64 = 4x4x4, 256 = 8x8x4
		int[] levels = colours <= 2 ? new int[] {2, 2, 2} : colours <= 16 ? new int[] {2, 4, 2} : colours <= 64 ? new int[] {4, 4, 4} : new int[] {8, 8, 4};
		int[][] bayer = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h);
				int[] ch = {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
				if (colours <= 2) {
					int grey = (ch[0] * 30 + ch[1] * 59 + ch[2] * 11) / 100;
					ch = new int[] {grey, grey, grey};
				}
				double offset = dither ? (bayer[y & 3][x & 3] + 0.5) / 16 - 0.5 : 0;
				int v = 0;
				for (int i = 0; i < 3; i++) {
					int n = levels[i] - 1;
					int q = (int) Math.max(0, Math.min(n, Math.round(ch[i] * n / 255.0 + offset)));
					v = (v << 8) | (q * 255 / n);
				}
				out.setRGB(x, y, v);
			}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bos);
		answer(ex, "image/png", bos.toByteArray());
	}
}
