/*
 * Loads one page part and turns it into a Vector of display items, then serves as the navigation
 * model for those items. The page comes from one of three sources: a record in the "sp" record
 * store, a bundled resource, or a form-encoded POST to the gateway at MicroWeb.homeUrl. load()
 * reads the stream as UTF-8, one character at a time, and maps a small set of tag prefixes to
 * text, link, image, form and partition items. It runs on its own thread while the render thread
 * reads items, position, itemCount and cursor; the scroll and seek methods change those fields
 * under statusMonitor. stop() and load() coordinate through the killed and finished flags.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.rms.RecordStore;

/**
 * Each instance covers one part of a page. Its fields hold both the parse state used while load()
 * runs (linkUrl, formItem, selectItem, bold) and the view state used by the navigation methods.
 */
class PageLoader {
  /** URL of the resource */
  String url;

  /** HTTP method to use */
  String method;

  /**
   * When non-null, sent to the gateway URL-encoded as "&query="; the login page loader built in
   * load() receives userAndPass here.
   */
  String query;

  /** <title> */
  String title = null;

  /** Index of the page part being loaded. */
  int partIndex;

  /** # of parts. */
  int partCount = 1;

  /** BaseItems */
  Vector items = new Vector();

  /** Index of the first displayed item. */
  int position = 0;

  /** Index after the last item shown in full on screen. */
  int itemCount;

  /** Index after the last item laid out on screen. */
  int layoutEnd = 0;

  /** Index of the item under the cursor, -1 if none. */
  int cursor = -1;

  /** Stack of positions to return into. Vector<Integer>. */
  Vector positionStack = new Vector();

  /** Lock object.  Needed when juggling positions/itemCount. */
  Object statusMonitor = new Object();

  /** Set once loading has ended. */
  boolean finished = false;

  /** Choice for a non-HTML response: 0 until chosen, 1 to show it as text. */
  int status = 0;

  /** Cached current hyperlink target. */
  String linkUrl = null;

  /** Cached ref to current form. */
  FormItem formItem = null;

  /** Cached ref to current select item. */
  SelectItem selectItem = null;

  /**
   * Both hold the raw href of the "ba" and "ho" tags; they are not resolved. resolveUrl prepends
   * hostUrl to paths starting with one slash and baseUrl to other relative paths.
   */
  String baseUrl;
  String hostUrl;

  /** Items added since the last System.gc(). */
  int garbage = 0;

  /** Set when loading should stop. */
  boolean killed = false;

  /**
   * Set by a tag starting with "st" and cleared by one starting with "/st"; while it is true,
   * addText emits ErrorItem instead of TextItem.
   */
  boolean bold = false;

  /**
   * True if the gateway reported an RSS feed.
   */
  boolean hasRss = false;

  /**
   * True if the gateway reported an encrypted site.
   */
  boolean isHttps = false;

  /**
   * Static, so shared by every loader. When a page URL starts with authPrefix, userAndPass is sent
   * URL-encoded as "&auth=".
   */
  static String authPrefix = "x";
  static String userAndPass = null;

  /**
   * Captures the bytes read from the page stream.
   */
  CapturingInputStream cin = null;

  /**
   * True if we loaded from the store and didn't hit the http-proxy
   */
  boolean loadedOffline = false;

  /**
   * A null method defaults to "GET". A partIndex of 0 requests the first part and sends no
   * "&part=" parameter.
   */
  public PageLoader(String nURL, String method, String query, int nPartIndex) {
    url        = nURL;
    this.method = method == null ? "GET" : method;
    this.query = query;
    partIndex  = nPartIndex;
  }

  public String getPath() {
    if (url.startsWith("http://")) {
      return url.substring(7);
    }
    return url;
  }

  public String getDisplayName() {
    if (title != null) {
      return title;
    }
    return getPath();
  }

  /**
   * Drops items once killed is set. The counter check uses the value before the increment, so
   * System.gc() runs on every 52nd call.
   */
  void addItem(BaseItem newItem) {
    if (killed) return;
    if (garbage++ > 50) {
      garbage = 0;
      System.gc();
    }

    // items.size() before addElement is exactly the index the new item will occupy.
    if (newItem instanceof HiddenField) {
      ((HiddenField)newItem).itemIndex = items.size();
    }

    if (newItem instanceof ImageItem) {
      ((ImageItem)newItem).slot = items.size();
    }

    items.addElement(newItem);
  }

  /**
   * Called when user requests reloading of the resource.
   */
  void restart() {
    // The new thread runs load() again for the same url, method, query and partIndex.
    items.removeAllElements();
    new Thread() { public void run() { PageLoader.this.load(); } }.start();
  }

  /**
   * Stops the loader and waits for it to finish.
   */
  void stop() {
    // Only waits when load() is still running. load() checks killed on each character, and addItem
    // checks it on each item. The loop polls every 100 ms and exits when load() sets finished or
    // clears killed, or after 5000 ms.
    if (!finished) {
      killed = true;
      long millis = System.currentTimeMillis();
      while (killed && !finished) {
        try {
          Thread.sleep(100);
          // give up after five seconds.
          if (System.currentTimeMillis() - millis > 5000) {
            break;
          }
        } catch (Exception e) {
        }
      }
    }
    // The image loader is stopped whether or not the wait succeeded.
    ImageItem.loaderThread.stopLoading();
  }

  // Adds the buffered text as one item and clears the buffer.
  void addText(StringBuffer textItem) {
    // An empty buffer produces no item.
    if (textItem.length() == 0) return;
    if (!bold) {
      addItem(new TextItem(textItem.toString(), linkUrl));
    }
    else {
      addItem(new ErrorItem(textItem.toString(), linkUrl));
    }
    // The buffer is cleared in place, so the caller's reference stays usable for the next word.
    textItem.delete(0, textItem.length());
  }

  /**
   * Loads from web.
   */
  void load() {
    ImageItem.loaderThread.setPriority(Thread.MIN_PRIORITY);
    // Negative values mark stages: -3 here, -2 once the request has been sent, and -1 when loading
    // ends. Non-negative values are a width-scaled fraction of the bytes read.
    MicroWeb.canvas.statusBar.setProgress(-3);
    // A fallback divisor for the progress bar for store and bundled sources; for gateway loads it
    // is replaced by the response length.
    int ctLen = 10;

    HttpConnection conn = null;
    InputStream in = null;
    InputStreamReader in2 = null;
    OutputStream os = null;
    StringBuffer text = new StringBuffer();
    bold = false;
    try {
      String ct;
      // A non-numeric id makes parseInt throw; the outer generic catch then marks the load
      // finished without items.
      if (url.startsWith("rms://")) {
        // from store, e.g.: "rms://2"
        int id = Integer.parseInt(url.substring(6));
        RecordStore rs = null;
        try {
          // The store is created if it is absent. Any failure to open it or to read the record
          // falls back to the bundled "/rmserror" page.
          rs = RecordStore.openRecordStore("sp", true);
          in = new ByteArrayInputStream(rs.getRecord(id));
        } catch (Exception e) {
          in = this.getClass().getResourceAsStream("/rmserror");
        }
        // The record's bytes are already held by the ByteArrayInputStream, so closing the store
        // here does not affect reading.
        try {
          if (rs != null) {
            rs.closeRecordStore();
          }
        } catch (Exception ee) {}
        ct = "text/html";
        // Suppresses image fetching for this page (see the image tag branch).
        loadedOffline = true;
      }
      else if (url.startsWith("/")) {
        // bundled resource
        in = this.getClass().getResourceAsStream(url);
        ct = "text/html";
      }
      else {
        // all http traffic goes through the gateway.
        try {
          // ask the gateway to fetch the resource.
          conn = (HttpConnection)Connector.open(
            MicroWeb.homeUrl + "/pw2/"
          );
          // Every parameter goes in a form-encoded POST body, never in the gateway URL.
          conn.setRequestMethod(HttpConnection.POST);
          conn.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");

          // For example, a 176x208 canvas adds "&s=176,208"; the target url is URL-encoded so its
          // own '&' and '=' characters survive.
          StringBuffer reqbody = new StringBuffer(MicroWeb.loginQuery);
          reqbody.append("&s=").
            append(MicroWeb.canvas.getWidth()).append(",").
            append(MicroWeb.canvas.getHeight()).
            append("&url=").append(MicroWeb.urlEncode(url)).
            append("&method=").append(method);

          if (query != null) {
            reqbody.append("&query=").append(MicroWeb.urlEncode(query));
          }

          // These flags are driven by settings entries: "&allim=1" when entry 4 is 0, "&nc=1" when
          // entry 1 is 2, and "&ssl=1" when entry 9 is 1.
          if (MicroWeb.settings[4] == 0) {
            reqbody.append("&allim=1");
          }
          if (MicroWeb.settings[1] == 2) {
            reqbody.append("&nc=1");
          }
          if (MicroWeb.settings[9] == 1) {
            reqbody.append("&ssl=1");
          }

          if (partIndex != 0) {
            reqbody.append("&part=").append(partIndex);
          }
          // ask for UTF-8 encoded output
          reqbody.append("&fenc=UTF-8").append("&pp=").
            append(MicroWeb.partitionSizes[MicroWeb.settings[2]]);

          // send local cookies to server.
          if (MicroWeb.settings[1] != 2) {
            // The same check on settings entry 1 also decides whether the "Cook" response header
            // is stored.
            CookieJar.appendCookies(url, reqbody);
          }
          if (url.startsWith(authPrefix)) {
            reqbody.append("&auth=").append(MicroWeb.urlEncode(userAndPass));
          }

          // Send it...
          String req = reqbody.toString();
          conn.setRequestProperty("Connection","close");

          // The body is encoded to UTF-8 in memory first, so Content-Length counts bytes rather
          // than characters.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
          osw.write(req);
          osw.flush();

          conn.setRequestProperty("Content-Length",
            Integer.toString(bos.size()));
          os = conn.openOutputStream();
          os.write(bos.toByteArray());
          MicroWeb.canvas.statusBar.setProgress(-2);
          in = conn.openInputStream();

          // content type reported by the gateway
          ct = conn.getType().trim();
          // Only the presence of the "Rss" and "Pwssl" headers matters, not their values.
          hasRss = conn.getHeaderField("Rss") != null;
          isHttps = conn.getHeaderField("Pwssl") != null;
          // MicroWeb.isHttpsWarningShown is static, so the warning appears once per run, not once
          // per page.
          if (!MicroWeb.isHttpsWarningShown && isHttps) {
            MicroWeb.show(new MessageDialog(
              "Security Warning",
              "You are requesting an encrypted site. Keep in mind that all connections are still insecure. Do not transmit confidential data like bank passwords or credit card information!",
              MicroWeb.canvas
            ));
            MicroWeb.isHttpsWarningShown = true;
          }

          // We got a basic-auth request in our headers!
          if (conn.getHeaderField("Auth") != null) {
            // PageLoader(url, method, query, partIndex)
            PageLoader l = new PageLoader("/ba", null, userAndPass, 0);
            // If credentials were already set, the previous attempt was rejected, so an error line
            // is prepended.
            if (userAndPass != null) {
              l.addItem(new ErrorItem("Wrong user/password", null));
            }
            // Goes straight into l.items, bypassing addItem's killed check and gc counter.
            l.items.addElement(new TextItem(
              conn.getHeaderField("Auth"), null
            ));
            // The login page loads synchronously on this thread. The LoginItem gets this loader,
            // so it can retry, and the form left open at the end of the "/ba" page.
            l.load();
            l.addItem(
              new LoginItem(this, l.formItem,
                conn.getHeaderField("Authroot"))
            );
            MicroWeb.canvas.openPage(l);
            // A bare Exception skips parsing this response; the generic catch marks this loader
            // finished.
            throw (new Exception());
          }

          // Cookies from server to client's disk
          if (MicroWeb.settings[1] != 2) {
            String cookies = conn.getHeaderField("Cook");
            if (cookies != null) {
              CookieJar.setCookies(cookies);
            }
          }

          // Becomes the progress denominator. Progress counts decoded characters while this length
          // is reported by the connection.
          ctLen = (int)conn.getLength();
        } catch (IOException e) {
          new MessageDialog("Error",
            "Could not connect. Check your GPRS setup." +
            e.getClass().getName() + " " + e.getMessage()
          );

          // The rethrow reaches the outer generic catch, which ends the load.
          throw (e);
        }
      }

      // Decoding as UTF-8 matches the "&fenc=UTF-8" request. Every raw byte is also kept in
      // cin.copy.
      in2 = new InputStreamReader(
        cin = new CapturingInputStream(in), "UTF-8"
      );

      int tmp;

      if (!ct.startsWith("text/html")) {
        // Blocks this thread, polling every 100 ms, until status becomes non-zero. Some other code
        // must change it; this method only reads it.
        MicroWeb.show(new ContentTypeForm(this, ct));
        while (status == 0) {
          Thread.sleep(100);
        }
        // Plain text is split into one item per word: a space ends a word, and '\n' ends a word
        // and adds a line break. Any other character, including '\r', is kept in the word.
        if (status == 1) {
          int i;
          while ((i = in2.read()) != -1) {
            if (i == 0x20) {
              addText(text);
            }
            else if (i == 0x0a) {
              addText(text);
              addItem(new LineBreakItem(null));
            }
            else {
              text.append((char)i);
            }

            if (killed) break;
          }
          addText(text);
        }
        // Forces the HTML loop below to stop at its first character; killed is cleared again at
        // the end of the load.
        killed = true;
      }

      // actLen counts characters since the last progress update, and tot accumulates them. For
      // example, with width 176 and ctLen 2000, the first update at 101 characters draws
      // 101*176/2000 = 8.
      int actLen = 0;
      int tot = 0;

      MicroWeb.canvas.statusBar.progress = 0;
      // parse htmls...
      while ((tmp = in2.read()) != -1) {
        ++actLen;
        if (actLen > 100) {
          tot += actLen;
          actLen = 0;
          MicroWeb.canvas.statusBar.setProgress(
            tot * MicroWeb.canvas.getWidth() / ctLen
          );
        }

        if (killed) {
          break;
        }

        // Pending text is flushed so that the tag's effect starts at a word boundary.
        if (tmp == '<') {
          addText(text);

          StringBuffer tag = new StringBuffer();
          int i = in2.read();
          ++actLen;
          // A '<' followed by a space is treated as a literal "<" item, not as a tag.
          if (i == 0x20) {
            TextItem ti = new TextItem("<", linkUrl);
            addItem(ti);
          }
          else {
            tag.append((char)i);
            // quote mode
            boolean q = (char)i == '"';
            for (;;) {
              int j = in2.read();
              ++actLen;
              if (j == -1) break;

              if (j == '"') {
                q = !q;
              }
              if (j == '>' && !q) break;

              tag.append((char)j);
            }
            String cmd = tag.toString();

            // Matching is by case-sensitive prefix, so only lowercase tag names are recognised.
            // Any closing tag whose name starts with 'a' clears the link.
            if (cmd.charAt(0) == '/') {
              if (cmd.charAt(1) == 'a') {
                // NOLINK
                linkUrl = null;
              }
              else if (cmd.startsWith("/st")) {
                bold = false;
              }
              else if (cmd.startsWith("/fo")) {
                // /form
                formItem = null;
              }
              else if (cmd.startsWith("/se")) {
                // /select
                selectItem = null;
              }
            }
            else {
              // Order matters: "br" and "pa" are tested before the generic check for a leading
              // 'p', which catches every other tag starting with 'p'.
              if (cmd.startsWith("br")) {
                addText(text);
                addItem(new LineBreakItem(linkUrl));
              }
              else if (cmd.startsWith("pa")) {
                // partition
                // finish this item
                addText(text);

                // The attributes are zero-based p and the count o; a missing attribute makes
                // parseInt throw and ends the load. For example, p=1 o=3 yields "[PART 2 OF", a
                // PartLink to 0, "2", a PartLink to 2, "]".
                partIndex = Integer.parseInt(getAttribute(cmd,"p"));
                partCount = Integer.parseInt(getAttribute(cmd,"o"));

                addItem(new TextItem("[PART " + (partIndex + 1) + " OF", null));
                for (int j = 0; j < partCount; ++j) {
                  if (j == partIndex) {
                    addItem(new TextItem(String.valueOf(partIndex + 1), null));
                  }
                  else {
                    addItem(new PartLink(this, j));
                  }
                }
                addItem(new TextItem("]", null));
                addItem(new ParagraphBreak(null));
              }
              else if (cmd.charAt(0) == 'p') {
                // <p ... ?
                // finish textItem
                addText(text);
                // The break carries the current link, so a paragraph inside an anchor stays part
                // of it.
                addItem(new ParagraphBreak(linkUrl));
              }
              else if (cmd.charAt(0) == 'a') {
                // A missing or empty href resolves to null, so the following text is not a link.
                linkUrl = resolveUrl(getAttribute(cmd, "href"));
              }
              else if (cmd.startsWith("im")) {
                ImageItem ii = new ImageItem(
                  linkUrl,
                  getAttribute(cmd, "alt"),
                  resolveUrl(getAttribute(cmd, "src"))
                );

                // images are fetched only for pages not loaded from the store
                if (MicroWeb.settings[0] != 0 && !loadedOffline) {
                  // The item is added whether or not it is queued for fetching.
                  ImageItem.loaderThread.enqueue(ii);
                }

                addItem(ii);
              }
              else if (cmd.startsWith("fo")) {
                // <form>
                String fMethod = getAttribute(cmd, "method");
                if (fMethod != null) {
                  fMethod = fMethod.toUpperCase();
                }
                // This form stays current until a "/fo" tag. Inputs and selects outside a form are
                // ignored.
                formItem = new FormItem(
                  resolveUrl(getAttribute(cmd, "action")),
                  fMethod
                );
              }
              else if (cmd.startsWith("st")) {
                // <sta...
                bold = true;
              }
              else if (cmd.startsWith("in")) {
                // input
                if (formItem != null) {
                  String fType = getAttribute(cmd, "type");
                  String name  = getAttribute(cmd, "name");
                  String value = getAttribute(cmd, "value");

                  // Missing name and value become "". Only text inputs are URL-decoded; password
                  // values are passed as they are.
                  if (fType != null) {
                    fType = fType.toLowerCase();
                  }
                  if (name == null) {
                    name = "";
                  }
                  if (value == null) {
                    value = "";
                  }

                  if (fType == null || fType.equals("text")) {
                    addItem(new InputItem("text",
                      name,
                      MicroWeb.urlDecode(value),
                      formItem
                    ));
                  }
                  else if ("image".equals(fType)) {
                    String alt = getAttribute(cmd, "alt");
                    if (alt == null) {
                      alt = "Submit";
                    }
                    addItem(new ButtonItem(name, alt, formItem));
                  }
                  else if (fType.equals("submit")) {
                    addItem(new ButtonItem(name, value, formItem));
                  }
                  else if (fType.equals("hidden")) {
                    // Constructed with the form only and never added to items.
                    new HiddenField(name, value, formItem);
                  }
                  else if (fType.equals("password")) {
                    addItem(new InputItem(fType, name, value, formItem));
                  }
                  else if (fType.equals("radio") || fType.equals("checkbox")) {
                    CheckItem checkItem = new CheckItem(
                      name, value, formItem, fType.equals("radio")
                    );
                    addItem(checkItem);
                    // "checked" is searched anywhere in the tag text, not as a named attribute.
                    if (cmd.indexOf("checked") != -1) {
                      checkItem.open();
                    }
                  }
                }
              }
              else if (cmd.startsWith("op")) {
                // option...
                for (;;) {
                  // option label
                  StringBuffer option = new StringBuffer();

                  // Label text runs up to the next '<' or the end of the stream. The value
                  // attribute may be null.
                  for (;;) {
                    tmp = in2.read();
                    if (tmp == -1) break;
                    ++actLen;
                    if (tmp == '<') break;
                    option.append((char)tmp);
                  }

                  if (selectItem != null) {
                    selectItem.addOption(
                      option.toString(), getAttribute(cmd, "value")
                    );
                    if (cmd.indexOf("selected") != -1) {
                      selectItem.selectLast();
                    }
                  }

                  // Reads the next tag up to '>'. A "/op" tag returns to the main loop, and "/se"
                  // also closes the select. Any other tag is treated as the next option's tag, and
                  // its label is read on the next pass.
                  option.delete(0, option.length());
                  do {
                    if ((tmp = in2.read()) == -1) break;
                    ++actLen;
                    if (tmp == '>') break;
                    option.append((char)tmp);
                  } while (true);
                  cmd = option.toString();

                  if (cmd.startsWith("/op")) {
                    // warp back to document processing.
                    break;
                  }
                  if (cmd.startsWith("/se")) {
                    selectItem = null;
                    break;
                  }
                  // Stops at the end of the stream; the main loop's next read then ends parsing
                  // too.
                  if (tmp == -1) break;
                }
              }
              else if (cmd.startsWith("se")) {
                // select... Remember selectItem so it can be closed...
                if (formItem != null) {
                  // "multiple" anywhere in the tag selects Choice.MULTIPLE, otherwise
                  // Choice.IMPLICIT. The select is added at its opening tag, and options are
                  // appended to it afterwards.
                  if (cmd.indexOf("multiple") == -1) {
                    selectItem = new SelectItem(
                      getAttribute(cmd, "name"), formItem, Choice.IMPLICIT
                    );
                  }
                  else {
                    selectItem = new SelectItem(
                      getAttribute(cmd, "name"), formItem, Choice.MULTIPLE
                    );
                  }
                  addItem(selectItem);
                }
              }
              else if (cmd.startsWith("ba")) {
                baseUrl = getAttribute(cmd,"href");
              }
              else if (cmd.startsWith("ho")) {
                hostUrl = getAttribute(cmd,"href");
              }
              else if (cmd.startsWith("ti")) {
                // Becomes the name shown by getDisplayName.
                title = getAttribute(cmd,"value");
              }
              else if (cmd.startsWith("pr")) {
                // gateway
                String s = getAttribute(cmd, "value");
                if (s != null) {
                  MicroWeb.homeUrl = s;
                }
              }
            }
          }
        }
        else if (tmp == ' ') {
          // The space itself is dropped, so each word becomes its own item.
          addText(text);
          text = new StringBuffer();
        }
        else if (tmp == '&') {
          // Handle entity
          StringBuffer ent = new StringBuffer("&");
          for (int j = 0; j < 3; ++j) {
            ent.append((char)in2.read());
            ++actLen;
          }
          String s = ent.toString();
          if (s.equals("&gt;")) {
            text.append('>');
          }
          else if (s.equals("&lt;")) {
            text.append('<');
          }
          else {
            text.append(ent);
          }
        }
        else {
          text.append((char)tmp);
          // Runs of more than 60 characters without a space are split into separate items.
          if (text.length() > 60) {
            addText(text);
            text = new StringBuffer();
          }
        }
      }
      addText(text);

      // Adds a link to the next part when this is not the last one. For example, partIndex 0 of 3
      // gives "[PART 2/3]", linking to part 1.
      if (partIndex < partCount-1) {
        addItem(new ParagraphBreak(null));
        addItem(new TextItem("[", null));
        PartLink pl = new PartLink(this, partIndex + 1);
        pl.text = new StringBuffer().
          append("PART ").append(partIndex + 2).
          append('/').append(partCount).toString();
        addItem(pl);
        addItem(new TextItem("]", null));
      }

      // Setting finished and clearing killed both release stop()'s wait loop.
      finished = true;
      MicroWeb.canvas.statusBar.setProgress(-1);
      if (killed) {
        killed = false;
      }

      MicroWeb.canvas.renderThread.requestReload();
    } catch (OutOfMemoryError e) {
      // Recover when the heap is full.

      // 1) Clear the history
      MicroWeb.canvas.pageStack.removeAllElements();

      // 2) Clear the images-cache
      ImageItem.imageCache.removeAllElements();

      // 3) Rip off at most 100 tokens from the end of this page.
      for (int i = 0; i < 100; ++i) {
        if (items.size() == 0) break;
        items.removeElementAt(items.size() - 1);
      }

      // 4) Take out the garbage.
      System.gc();
      ImageItem.loaderThread.stopLoading();
      MicroWeb.canvas.statusBar.setProgress(-1);
      finished = true;
      killed = false;
      new MessageDialog(
          "Error",
          "PocketWeb ran out of memory.  Lower the page-partition size (Settings > page-partitioning). " +
          "Then try 'reload'."
      );
    } catch (Exception e) {
      // Covers connection failures, parse errors and the login redirect. Items parsed so far are
      // kept, but no reload is requested.
      MicroWeb.canvas.statusBar.setProgress(-1);
      finished = true;
      killed = false;
    }

    // Runs after success and after both catches, since neither catch returns.
    try {
      if (os != null) {
        os.close();
      }
    } catch (Exception e) {}
    try {
      // Closing the reader also closes the CapturingInputStream, which closes the source. The
      // source is closed directly only when the reader was never created.
      if (in2 != null) {
        in2.close();
      }
      else if (in != null) {
        in.close();
      }
    } catch (Exception e) {}
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (Exception e) {}

    ImageItem.loaderThread.setPriority(Thread.NORM_PRIORITY);
  }

  // These two do not update the screen. That's the caller's responsibility

  // Returns 1 if a link was found, else 0.
  int seekForward(int i) {
    BaseItem it = null;
    BaseItem current = null;
    if (cursor >= 0) {
      current = (BaseItem)items.elementAt(cursor);
    }

    // Only items fully on screen (below itemCount) are considered. Items for which sameAs(current)
    // holds are skipped; current is null when there is no cursor. Callers hold statusMonitor.
    while (i < itemCount) {
      it = (BaseItem)items.elementAt(i);
      if (it.hasTarget() && !it.sameAs(current)) {
        cursor = i;
        return 1;
      }
      ++i;
    }

    cursor = -1;
    return 0;
  }

  // Returns 1 if a link was found, else 0.
  int seekBackward(int i) {
    BaseItem it = null;
    BaseItem current = null;
    if (cursor >= 0) {
      current = (BaseItem)items.elementAt(cursor);
    }

    // seek to the first different hyper-link
    while (i >= position) {
      it = (BaseItem)items.elementAt(i);
      if (it.hasTarget() && !it.sameAs(current)) {
        break;
      }
      --i;
    }

    // found one. a link that does have a target but is not the cursor.
    if (i != position-1) {
      current = it;
      --i;
      // seeks to the beginning of the previous distinct link.
      while (i >= position) {
        it = (BaseItem)items.elementAt(i);
        if (it.hasTarget() && it.sameAs(current)) {
          --i;
        }
        else {
          break;
        }
      }

      cursor = i+1;
      return 1;
    }

    cursor = -1;
    return 0;
  }

  // opens the item under the cursor.
  public void activate() {
    // A negative cursor means nothing is selected, so nothing opens.
    if (cursor >= 0) {
      ((BaseItem)items.elementAt(cursor)).open();
    }
  }

  /**
   * Moves the cursor to the previous link, or scrolls back if there is none.
   */
  public void previousLink() {
    int oldCursor;
    int found;
    synchronized (statusMonitor) {
      // The search starts at the last fully shown item, or at the cursor when it lies before that.
      int last = itemCount - 1;
      if (cursor >= 0 && cursor < last) {
        last = cursor;
      }
      oldCursor = cursor;
      found = seekBackward(last);
    }
    if (found == 0) {
      // The seek set cursor to -1, so the old one is restored. At the top of the page scrollBack
      // returns early and keeps it; otherwise scrollBack sets -2.
      cursor = oldCursor;
      scrollBack();
    }
    else {
      MicroWeb.canvas.renderThread.requestRedraw();
    }
  }

  // change the position
  public void goToStart() {
    position = 0;
    cursor = -1;
    // Clearing the stack makes the next scrollBack step back by 10 items.
    positionStack.removeAllElements();
    MicroWeb.canvas.renderThread.requestReload();
  }
  public void goToEnd() {
    // On an empty page this sets position to -1.
    position = items.size() - 1;
    positionStack.removeAllElements();
    MicroWeb.canvas.renderThread.requestReload();
  }

  // Restores the previous position from positionStack, or scrolls up.
  public void scrollBack() {
    synchronized (statusMonitor) {
      if (position == 0) return;
      // Without a saved position it steps back 10 items, clamped at 0: position 7 becomes 0.
      // Otherwise it pops the position saved by scrollForward.
      if (positionStack.size() == 0) {
        // go up roughly 10 items
        position = Math.max(0, position - 10);
      }
      else {
        int i = ((Integer)positionStack.lastElement()).intValue();
        positionStack.removeElementAt(positionStack.size() - 1);
        position = i;
      }
      cursor = -2;
    }
    MicroWeb.canvas.renderThread.requestReload();
  }

  // travel to next BaseItem
  public void advance() {
    int oldCursor = cursor;
    int found;
    synchronized (statusMonitor) {
      // With no cursor (-1) the search starts at position; with a cursor, the items of the current
      // link are skipped by sameAs.
      found = seekForward(Math.max(position, cursor));
    }

    if (found == 0) {
      cursor = oldCursor;
      scrollForward();
    }
    else {
      MicroWeb.canvas.renderThread.requestRedraw();
    }
  }

  // Scrolls to the next screen of items.
  public void scrollForward() {
    synchronized (statusMonitor) {
      // Don't need a new position unless there are new items...
      if (itemCount == items.size() || !MicroWeb.canvas.layoutComplete) return;

      // Pushed so that scrollBack can return to exactly this position.
      positionStack.addElement(new Integer(position));

      // jump to end of display
      if (position == itemCount) {
        // When itemCount equals position, a single item fills the screen, so position moves on by
        // one to make progress: 12 becomes 13.
        ++position;
      } else {
        position = itemCount;
      }

      cursor = -1;
    }

    MicroWeb.canvas.renderThread.requestReload();
  }

  /**
   * Returns the value of an attribute in the string supplied. name should
   * not include the '=' char.
   */
  public static String getAttribute(String tagWithAttribs, String attribName) {
    // Finds the first occurrence of the text name= anywhere in the tag, lowercase first, then
    // fully uppercase. No space is allowed before the '='.
    int i = tagWithAttribs.indexOf(attribName + '=');
    if (i == -1) {
      i = tagWithAttribs.indexOf(attribName.toUpperCase() + '=');
      if (i == -1) return null;
    }

    int j = i + attribName.length() + 1;
    if (j == tagWithAttribs.length()) return "";

    // Spaces after '=' are skipped, and a tag ending there yields "".
    while (tagWithAttribs.charAt(j) == ' ') {
      ++j;
      if (j == tagWithAttribs.length()) return "";
    }

    int k = j;
    // Quoted values run to the matching quote, or to the end when it is unclosed; unquoted values
    // stop at a space or '>'. For example, `a href="x y"` gives "x y", and `img src=p.png alt=a`
    // with src gives "p.png".
    if (tagWithAttribs.charAt(j) == '"') {
      j++; // trim left quote
      k = tagWithAttribs.indexOf('"', j); // trim right quote
    }
    else if (tagWithAttribs.charAt(j) == '\'') {
      j++;
      k = tagWithAttribs.indexOf('\'', j);
    }
    else {
      // unquoted value. Stop at whitespace
      for (k = j; k < tagWithAttribs.length(); ++k) {
        char mm = tagWithAttribs.charAt(k);
        if (mm == ' ' || mm == '>') break; // look for spaces
      }
    }

    if (k == -1) k = tagWithAttribs.length();
    if (k >= j) {
      return tagWithAttribs.substring(j, k);
    }
    else {
      return "";
    }
  }

  /**
   * Resolve url relative to this item's base-url.
   */
  String resolveUrl(String relPath) {
    // Null or empty input returns null, which callers treat as no target.
    if (relPath == null || relPath.equals("")) {
      return null;
    }

    // Any value starting with "http" is returned unchanged, which also covers "https".
    if (relPath.startsWith("http")) {
      return relPath;
    }

    if (relPath.charAt(0) == '/') {
      // Two slashes mean different server. Slash means same server.
      if (relPath.length() > 1 && relPath.charAt(1) == '/') {
        return (isHttps ? "https:" : "http:") + relPath;
      }
      return hostUrl + relPath;
    }

    return baseUrl + relPath;
  }

  /** Look for Text on the page. */
  void findText(String s) {
    if (items.size() == 0 || s.length() == 0) return;
    // linear search, starting after the current position
    int i = position + 1;
    int matched = 0;
    // Only TextItems are searched, lowercased. The match count carries across items, so a match
    // can span consecutive word items: "helloworld" matches items "hello" and "world".
    while (i < items.size()) {
      if (!(items.elementAt(i) instanceof TextItem)) {
        ++i;
        continue;
      }

      String haystack = ((TextItem)items.elementAt(i)).text.toLowerCase();
      int j = 0;
      do {
        if (haystack.charAt(j++) == s.charAt(matched)) {
          ++matched;
        }
        else {
          // the current character may start a new match
          matched = haystack.charAt(j - 1) == s.charAt(0) ? 1 : 0;
        }

        if (matched == s.length()) {
          // found
          position = i;
          positionStack.removeAllElements();
          cursor = -1;
          MicroWeb.canvas.renderThread.requestReload();
          MicroWeb.show(MicroWeb.canvas);
          return;
        }
      } while (j != haystack.length());
      ++i;
    }
    new MessageDialog(
      "Find in Page", "Search string not found", MicroWeb.canvas
    );
  }

  /**
   * Stream wrapper that keeps a copy of everything read.
   */
  static class CapturingInputStream extends InputStream {
    /** The inputstream that feeds this instance. */
    InputStream source;

    /** Copy of every byte read. */
    ByteArrayOutputStream copy;

    CapturingInputStream(InputStream source) {
      copy = new ByteArrayOutputStream();
      this.source = source;
    }

    public int available() throws IOException {
      return source.available();
    }

    public void close() throws IOException {
      source.close();
    }

    /**
     * InputStream's default bulk read calls this method for each byte, so bulk reads by the reader
     * are captured too. End-of-stream (-1) is not recorded.
     */
    public int read() throws IOException {
      int i = source.read();
      if (i != -1) {
        copy.write((byte)i);
      }
      return i;
    }
  }
}
