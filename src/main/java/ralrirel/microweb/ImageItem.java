/*
 * Loads the bytes of an inline page image and draws them into the canvas layout, showing a
 * bracketed text placeholder until the bytes arrive. URLs starting with "/" are read as bundled
 * class resources; any other URL is sent by POST to the home server's image endpoint along with
 * the screen size, colour setting and login query. loadImage first searches a static cache shared
 * by all items, which it also ages, then fetches on a miss. On a cache hit, success or error, it
 * queues a relayout of the item's slot so that layout can replace the placeholder. cancel sets a
 * flag that is checked before fetching and between read chunks.
 */
package ralrirel.microweb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageItem extends TextItem {

  /**
   * A single task runner shared by every image item, started once when the class is initialised.
   */
  public static TaskRunner loaderThread = new TaskRunner();
  static {
    loaderThread.start();
  }

  /**
   * Reused as the chunk buffer for every read in loadImage.
   */
  static byte[] readBuffer = new byte[200];
  /**
   * Holds CacheEntry objects matched on the URL-encoded image URL and shared by all items.
   */
  static Vector imageCache = new Vector();
  class CacheEntry {
    String url;
    byte[] data = null;
    /**
     * A lookup that matches this entry resets it to 0, and a lookup for any other URL increments
     * it.
     */
    int age = 0;
  }
  /**
   * Once set, an unstarted fetch returns early, and a running read stops with the silent "b"
   * error.
   */
  boolean cancelled = false;

  /**
   * The alt text becomes the placeholder, so alt "logo" shows "[logo]", while a null or empty alt
   * shows "[image]".
   */
  public ImageItem(String linkUrl, String alt, String url) {
    super("",linkUrl);
    if (alt != null && !"".equals(alt)) {
      this.text = "["+alt+"]";
    } else {
      this.text = "[image]";
    }
    this.imageUrl = MicroWeb.urlEncode(url);
  }
  public ImageItem() {
    super("[Image]",null);
  }
  public void cancel() {
     cancelled = true;
  }
  /**
   * Index passed to queueRelayout once loading ends.
   */
  int slot;
  byte[] imageData;
  String imageUrl;
  void loadImage() {
  try {
    // locate in cache.
    int ii = -1;
    if (imageUrl == null) return;
    // Cache capacity comes from the imageCacheSizes entry picked by settings[8].
    int cacheSize = MicroWeb.imageCacheSizes[MicroWeb.settings[8]];
    // A single pass finds the match and ages every other entry. Entries are evicted only when the
    // cache is exactly full and their age exceeds 1.5 times the capacity. With a capacity of 10,
    // that happens at age 16. The i-- step stops the element that shifts into position i from
    // being skipped. The index ii stays valid because any removal after the match is at a higher
    // index.
    for (int i = 0; i < imageCache.size(); i++) {
      if (((CacheEntry)imageCache.elementAt(i)).
            url.equals(imageUrl)) {
        ii = i;
        ((CacheEntry)imageCache.elementAt(i)).age = 0;
      } else {
        ((CacheEntry)imageCache.elementAt(i)).age++;
        if (((CacheEntry)imageCache.elementAt(i)).age > (cacheSize*3)/2
            && imageCache.size() == cacheSize) {
          imageCache.removeElementAt(i);
          i--;
        }
      }
    }
    if (ii != -1) {
      // load from cache
      imageData = ((CacheEntry)imageCache.elementAt(ii)).data;
    } else {
      InputStream is = null;
      OutputStream os = null;
      HttpConnection  c = null;
      // Returning here skips the relayout, so the placeholder stays.
      if (cancelled) return;
      try {
        if (imageUrl.startsWith("/")) {
          is = this.getClass().getResourceAsStream(imageUrl);
        } else {
           // webproxy
           //?url=00ADFSDF&s=wid,hig&col=9
           c = (HttpConnection) Connector.open(
                 MicroWeb.homeUrl
                 + "/pw2/im");
           c.setRequestMethod(HttpConnection.POST);
           c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
           StringBuffer postbuf = new StringBuffer();
           // imageUrl was already URL-encoded in the constructor.
           postbuf.append("url="+imageUrl);
           postbuf.append('&').append(MicroWeb.loginQuery);
           // Sends the canvas size in pixels, so a 176x208 canvas gives "s=176,208".
           postbuf.append("&s="+MicroWeb.canvas.getWidth()+","+MicroWeb.canvas.getHeight());
           postbuf.append("&col="+MicroWeb.imageColors[MicroWeb.settings[3]]);
           if (MicroWeb.settings[9] == 1) postbuf.append("&ssl=1");
           if (imageUrl.startsWith(PageLoader.authPrefix)) {
             postbuf.append("&auth=").append(MicroWeb.urlEncode(PageLoader.userAndPass));
           }
           c.setRequestProperty("Content-Length"
                          , String.valueOf( postbuf.length()));
           c.setRequestProperty("Connection", "close");
           os = c.openOutputStream();
           os.write(postbuf.toString().getBytes());
           is = c.openInputStream();
        }
        // A resource that is not found yields a null stream, which appears as "[load error:W]".
        if (is == null) throw new Exception("W");
        int red = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((red = is.read(readBuffer)) != -1) {
           if (cancelled) throw new Exception("b");
           baos.write(readBuffer,0,red);
        }
        imageData = baos.toByteArray();
        // New data is cached only while below capacity. Once the cache is full, space is freed
        // only by eviction during later lookups.
        if (imageCache.size() < cacheSize) {
          CacheEntry e = new CacheEntry();
          e.url = imageUrl; e.data = imageData;
          imageCache.addElement(e);
        }
      } catch (OutOfMemoryError oom) {
          // Drops the whole cache and stops further loading before telling the user how to turn
          // images off.
          imageData = null;
          imageCache.removeAllElements();
          System.gc();
          loaderThread.stopLoading();
          new MessageDialog("Error", "Out of memory while loading images. Turn off images (Settings > images > auto-load > off). Then try 'reload'.");
      } 
      catch (Exception e) {
        // Cancellation ("b") leaves the placeholder text unchanged.
        if (!("b".equals(e.getMessage()))) text = "[load error:"+e.getMessage()+"]";
      } 
      // Each close has its own try, so a failure closing one resource still lets the others close.
      try {
        if (is != null) is.close();
      } catch (Exception e) {
      }
      try {
        if (c != null) c.close();
      } catch (Exception e) {
      }
      try {
        if (os != null) os.close();
      } catch (Exception e) {
      }
    }
    // Queued after a cache hit, a successful fetch or a load error, so the slot is redrawn with
    // the image or the error text.
    MicroWeb.canvas.renderThread.queueRelayout(slot);
    } catch (Exception e) {
       e.printStackTrace();
    }
  }
  

  void layout(BrowserCanvas canvas) {
    // With no bytes, draws the placeholder in grey italics.
    if (imageData == null) {
      this.drawText(canvas, 0x777777, italicFont);
    } else {
     Image img ;
     try {
      // If decoding fails, the bytes are cleared and the item falls back to the text "[load
      // error:D]".
      img = Image.createImage(imageData, 0, imageData.length);
     } catch (Exception e) {
       this.imageData =  null;
       this.text = "[load error:D]";
       this.drawText(canvas, 0x777777, italicFont);
       return;
     }
      // The image stays on the current line only if it is narrower than the space left before the
      // scroll bar. Otherwise it starts a new line at layoutMaxY with x = 1.
      if (img.getWidth() < canvas.scrollBarX-canvas.layoutX) {
        canvas.offscreenGraphics.drawImage(
            img, canvas.layoutX, canvas.layoutY, Graphics.TOP|Graphics.LEFT);
        posX = canvas.layoutX;
        posY = canvas.layoutY ;
        // layoutMaxY tracks the lowest bottom edge on the line plus a 2-pixel gap.
        canvas.layoutMaxY = Math.max(canvas.layoutMaxY, canvas.layoutY + img.getHeight() + 2);
      } else {
        canvas.layoutY = canvas.layoutMaxY;
         posY = canvas.layoutY;
         canvas.layoutMaxY = canvas.layoutY + img.getHeight() + 2;
        posX = 1;
        canvas.layoutX = 1;
            canvas.offscreenGraphics.drawImage(
            img, canvas.layoutX, canvas.layoutY, Graphics.TOP|Graphics.LEFT);
      }
      width = img.getWidth();
      height = img.getHeight()+1;
      // Advances x by the image width plus 1 pixel of spacing.
      canvas.layoutX += img.getWidth()+1;
    }

  }
}
