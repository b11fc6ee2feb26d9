/*
 * Shows web pages on a phone canvas and handles the keys and menus that move through them.
 * refreshPage lays out the current PageLoader's items into an offscreen image, one screen from its
 * position. paint copies that image, then draws the focus box, scroll bar and status bar on top;
 * the two share offscreenGraphics as a lock. openPageWithHistory swaps pages, keeping stopped
 * loaders in pageStack as a cache and HistoryEntry records in historyStack, which goBack and the
 * history list read back. Before each item.layout(this) call, refreshPage sets the layoutX,
 * layoutY and layoutMaxY fields, and after it reads them to decide when the screen is full.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class BrowserCanvas extends Canvas implements CommandListener
{
  
  /**
   * Holds just what is needed to rebuild a PageLoader for a visited page, plus the name shown in
   * the history list.
   */
  class HistoryEntry {String url, query, method, displayName; int partIndex;
      HistoryEntry(String url, String method, String query, int partIndex, String displayName)
      {this.url=url; this.query=query; this.method=method; this.partIndex=partIndex; this.displayName=displayName;}
  }
  
  /**
   * historyStack keeps HistoryEntry records with the newest last; pageStack keeps stopped
   * PageLoaders with the oldest at index 0, which is where trimming removes them.
   */
  Vector
    historyStack = new Vector(),
    pageStack = new Vector();
  
  /**
   * refreshPage returns early while this is null, but paint, keyPressed and the status bar read it
   * directly, so a page must be opened before the canvas is used.
   */
  PageLoader
    currentPage=null;
  
  /**
   * The layout fields start at 1, the same margin refreshPage resets them to before a full layout.
   */
  int
    pendingLinkIndex = -1,
    layoutY = 1,
    layoutMaxY = layoutY, 
    layoutX = 1;
  
  /**
   * refreshPage clears redrawPending and relayoutPending after it empties the matching
   * renderThread list. layoutComplete turns false when a layout reaches the end of the items of a
   * page that has not finished loading.
   */
  boolean
    redrawPending = false,
    relayoutPending = false,
    layoutComplete = true,
    needsRelayout;     
  
  /**
   * Loaded once for all canvases by the static block below.
   */
  static Image
    busyIcon = null,
    rssIcon = null,
    checkboxIcon = null;  

  Command
    selectCommand, 
    menuCommand;
  
  Object renderLock = new Object();
  
  RenderThread renderThread = new RenderThread(this);
  
  /**
   * Matches the x where paint draws the scroll bar frame.
   */
  int scrollBarX;
  
  StatusBar statusBar;

  List menuList = new List("Menu", List.IMPLICIT);
  
  Image offscreenImage;
  /**
   * Also serves as the monitor that stops paint from copying the image while refreshPage is
   * drawing into it.
   */
  Graphics offscreenGraphics;

  static {
    // Any failure leaves the remaining icons null; paintStatus checks rssIcon and busyIcon before
    // drawing them.
    try {
      busyIcon = Image.createImage("/img.png");
      rssIcon = Image.createImage("/rss.png");
      checkboxIcon = Image.createImage("/cb.png");
    } catch (Exception _e) {}
  }
  
  /**
   * The order of the menu entries must match the case numbers in commandAction; moving one means
   * changing both.
   */
  BrowserCanvas()
  {   
    setCommandListener(this);
    addCommand(selectCommand = new Command("Select", Command.ITEM, 1));
    addCommand(menuCommand = new Command("Menu", Command.CANCEL, 2));
    menuList.append("Enter URL [*]", null);
    menuList.append("Bookmarks [6]", null);
    menuList.append("Settings", null);
    menuList.append("Exit PocketWeb", null);
    menuList.append("Stop [0]", null);
    menuList.append("Back [4]", null);
    menuList.append("Reload", null);
    menuList.append("Extras", null);
    menuList.append("View Image...", null);
    menuList.append("Find in Page...", null);
    menuList.append("Unlock Key", null);
    menuList.append("Help", null);
    menuList.append("About/Terms", null);
    menuList.addCommand(new Command("Back", Command.BACK, 2));
    menuList.setCommandListener(this);
    // The buffer is sized to the canvas once, at construction.
    offscreenImage = Image.createImage(getWidth(), getHeight());
    scrollBarX = getWidth()-5;
    offscreenGraphics = offscreenImage.getGraphics();
    statusBar = new StatusBar();
    // Started last, once the buffers and status bar it may use exist.
    renderThread.start();
  }
    
  public void paint (Graphics g)
  {
    synchronized (offscreenGraphics)
    {
      g.drawImage(offscreenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    }
    // Focus box
    if (currentPage.cursor > currentPage.itemCount)
      currentPage.seekBackward(currentPage.itemCount);
    // With the check above, this keeps the cursor between position and itemCount, the range of
    // fully visible items.
    if (currentPage.cursor < currentPage.position)
      currentPage.seekForward(currentPage.position);
    // A negative cursor means no focused item, so no box is drawn; refreshPage resolves -1 and -2.
    if (currentPage.cursor >= 0)
      drawFocusBox(g, currentPage.cursor);
    // Scroll bar
    int size = currentPage.items.size();
    if (size > 0)
    {
      // Thumb offset and length are scaled from item indexes to the track height: with height 202,
      // 100 items, position 25 and itemCount 50, y=50 and sizey=50.
      int y = (currentPage.position*(getHeight()-2)/size);
      int sizey = (currentPage.itemCount*(getHeight()-2)/size) - y;
      // A thumb as tall as the track means the whole page fits, so the bar is left out; otherwise
      // the thumb is at least 10 pixels tall.
      if (sizey != getHeight()-2)
      {
        sizey = Math.max(sizey, 10);
        g.setColor(0x000000);
        g.drawRect(getWidth()-5, 0, 4, getHeight()-1);
        g.setColor(0xEEEEEE);
        g.fillRect(getWidth()-4, 1, 3, getHeight()-2);  
        g.setColor(0x0033CC);
        g.fillRect(getWidth()-4, y+1, 3, sizey);
      }
    }
    // Status Bar
    statusBar.paintStatus(g);
  }
  
  /**
   * Works in up to four steps under the offscreenGraphics lock: check pending relayouts, redraw
   * single items in place, lay out a full screen, and resolve a pending cursor. repaint is called
   * only after the lock is released.
   */
  void refreshPage()
  {
    synchronized (offscreenGraphics)
    {
      PageLoader p = currentPage;
      if (p == null)
        return;
      // Pending relayouts only force a full relayout when one of them lies in the range drawn on
      // screen; the list is cleared either way.
      if (relayoutPending)
      {
        int index=0;
        // Holds the list's monitor while it is scanned and then emptied.
        synchronized(renderThread.pendingRelayouts)
        {
          relayoutPending = false;
          // Relayout if one of the pending items is visible
          for (; index<renderThread.pendingRelayouts.size(); index++)
          {
            int n = ((Integer)renderThread.pendingRelayouts.elementAt(index)).intValue();
            // Only indexes in the drawn range [position, layoutEnd) count; with position 10 and
            // layoutEnd 25, a pending index 30 is dropped without a relayout.
            if (n >= p.position && n < p.layoutEnd)
              break;
          }
          if (index < renderThread.pendingRelayouts.size())
            needsRelayout = true;
          renderThread.pendingRelayouts.removeAllElements();
        }
      }
      // Lay out visible pending items again
      if (redrawPending)
      {
        int index = 0;
        synchronized(renderThread.pendingRedraws)
        {
          // Pending redraws are laid out again at their stored position, without touching the rest
          // of the screen.
          for (; index<renderThread.pendingRedraws.size(); index++)
          {
            int n = ((Integer)renderThread.pendingRedraws.elementAt(index)).intValue();
            if (n >= p.position && n < p.layoutEnd)
            {
              // Lays the item out again at its stored coordinates; layoutMaxY is reset so only its
              // own height is measured.
              BaseItem i = (BaseItem)(p.items.elementAt(n));
              layoutY = i.posY;
              layoutX = i.posX;
              layoutMaxY=layoutY;
              i.layout(this);
            }
          }
          renderThread.pendingRedraws.removeAllElements();
          redrawPending = false;
        }
      }
      // Relayout page
      if (needsRelayout)
      {
        needsRelayout=false;
         // The screen is cleared to white, since the whole visible range is drawn again.
         offscreenGraphics.setColor(0xFFFFFF);
         offscreenGraphics.fillRect(0,0,getWidth(),getHeight());
         // Layout one screen
         int i;
         int info = 0; 
         // The page's statusMonitor is held for the whole pass over its items.
         synchronized (p.statusMonitor) 
         {
           i = p.position;
           layoutMaxY=1;
           layoutY=1;
           layoutX=1;
           // Starts at position, so a screen with no items counts none as visible.
           p.itemCount = p.position;
           layoutComplete=true;
           for(; i!=p.items.size(); i++) 
           {
             // Lay out next item
             BaseItem item = (BaseItem)(p.items.elementAt(i));
             item.layout(this);
             // Marks the first item that reaches past the bottom; items before it are fully
             // visible. With height 200, if item 14 ends at y 230, itemCount becomes 14.
             if (layoutMaxY > getHeight() && info==0)
             {
               p.itemCount = i; // Everything up to here is viewable in full
               info=1;
             }
             // Finish layout if one screen is full
             if (layoutY > getHeight())
             {
               // layoutEnd becomes the index of the item whose layout moved layoutY below the
               // screen.
               break;
             }
           }
           // Running out of items on an unfinished page means more may still arrive, so the layout
           // counts as incomplete.
           if (i == p.items.size())
           {
             if (!p.finished)
               layoutComplete=false;
           }
           p.layoutEnd=i;
           // If nothing overflowed, every laid-out item is fully visible.
           if (info==0)
             p.itemCount = p.layoutEnd;
         }
      }
      // Place a pending cursor on the visible part
      if (p.cursor < 0)
      {
        // -1 asks for a seek forward from the top of the screen; -2 asks for a seek backward from
        // the last fully visible item.
        if (p.cursor == -1)
          p.seekForward(p.position);
        else if (p.cursor == -2)
        {
          p.seekBackward(p.itemCount-1);
        }
      }
    }
    // Called outside the lock so that paint can take it.
    repaint();
  } 
  
  // Paints a focus box around item n and the following items that belong to it.
  void drawFocusBox(Graphics g, int n)
  {
    // Starts from item n's bounds and grows them over each following item that sameAs matches,
    // stopping at the first that does not or at layoutEnd.
    BaseItem item = (BaseItem)(currentPage.items.elementAt(n));
    int x1=item.posX, y1=item.posY, x2=item.posX+item.width, y2=item.posY+item.height;
    for (int i=n+1; i<currentPage.layoutEnd; i++)
    {
      BaseItem i2 = (BaseItem)(currentPage.items.elementAt(i));
      if (item.sameAs(i2))
      {
        x1 = Math.min(x1, i2.posX);
        y1 = Math.min(y1, i2.posY);
        x2 = Math.max(x2, i2.posX+i2.width);
        y2 = Math.max(y2, i2.posY+i2.height);
      }
      else break;      
    }
    g.setColor(0x0033BB);
    // drawRect covers width+1 pixels, so the far edges are pulled in by one.
    x2--;y2--;
    // When item n continues the item before it, the box is moved 2 pixels further up and left.
    if (n>0 && ((BaseItem)(currentPage.items.elementAt(n-1))).sameAs(item))
    {
      x1-=2;y1-=2;
    }
    g.drawRect(x1,y1,x2-x1,y2-y1);
    // A second rectangle one pixel outside the first makes the border 2 pixels thick.
    g.drawRect(x1-1,y1-1,x2-x1+2,y2-y1+2);
  } 
  
  public void goBack()
  {
    if (historyStack.size()==0)
      return;
    // The newest entry is popped before opening, and false keeps the page being left out of the
    // history; a cached loader is reused if one matches.
    HistoryEntry newPage = (HistoryEntry)(historyStack.lastElement());
    historyStack.removeElementAt(historyStack.size()-1);
    openPageWithHistory(new PageLoader(newPage.url, newPage.method, newPage.query, newPage.partIndex), false);
  }
  
  void reloadPage()
  {
    // A fresh loader is built from the current page's key, so its cached content is dropped and it
    // is not put back into pageStack.
    PageLoader p = new PageLoader(currentPage.url, currentPage.method, currentPage.query, currentPage.partIndex);
    if (currentPage != null)
      currentPage.stop();
    currentPage = p;
    p.restart();
    renderThread.requestReload();
  }
  
  public void openPage(PageLoader p)
  {
    openPageWithHistory(p, true);
  }
  
  /**
   * Finds the cached loader with the same url, query, method and partIndex. A null query or method
   * matches only null, so ("a", null) differs from ("a", "q"); url must not be null.
   */
  int indexOfPage(String url, String query, String method, int partIndex)
  {
    for(int i = 0; i<pageStack.size(); i++)
    {
      PageLoader load = (PageLoader)(pageStack.elementAt(i));
      boolean queryMatches = true;
      if (query != null)
        queryMatches=query.equals(load.query);
      else if (load.query != null)
        queryMatches = load.query.equals(query);
      boolean methodMatches = true;
      if (method != null)
        methodMatches=method.equals(load.method);
      else if (load.method != null)
        methodMatches = load.method.equals(method);
      if (url.equals(load.url) && queryMatches && methodMatches && load.partIndex==partIndex)
      {
        return i;
      }
    }
    return -1;
  }
  
  // Caches the current page, optionally records it in the history,
  // and shows p (taken from the cache if it is there).
  public void openPageWithHistory(PageLoader p, boolean updateHistoryAndCache)
  {
    // A cached loader with the same key replaces p and leaves the cache, so a finished page is
    // shown again without reloading.
    int index = indexOfPage(p.url, p.query, p.method, p.partIndex);
    if (index != -1)
    {
      // Retrieve page from cache
      PageLoader load = (PageLoader)(pageStack.elementAt(index));
      pageStack.removeElementAt(index);
      p = load;
    }
    // The page being left is always stopped and cached; only a history entry depends on
    // updateHistoryAndCache.
    if (currentPage != null)
    {
      currentPage.stop();
      // Back up page and optionally update history
      pageStack.addElement(currentPage);
      if (updateHistoryAndCache)
      {
        // Save page to history
        historyStack.addElement(new HistoryEntry(currentPage.url, currentPage.method, currentPage.query, 
          currentPage.partIndex, currentPage.getDisplayName()));
      }
    }
    // Drops the oldest pages until the cache holds no more than the size set by settings[5].
    while (pageStack.size() > MicroWeb.settings[5])
      pageStack.removeElementAt(0); // Remove oldest page from cache
    // Only unfinished loaders are restarted.
    if (!p.finished)
      p.restart(); // Load page if not done yet
    currentPage = p;
    renderThread.requestReload();
  }

  public void keyPressed(int inputKey)
  {
    // Handle hotkeys
    int key = getGameAction(inputKey);
    // Keys 2, 8 and 5 act as up, down and fire whatever game action the device maps them to.
    if (inputKey == '2')
      key = Canvas.UP;
    else if (inputKey == '8')
      key = Canvas.DOWN;
    else if (inputKey == '5')
      key = Canvas.FIRE;
    if (key==Canvas.DOWN)
      currentPage.advance();
    else if (key==Canvas.UP)
      currentPage.previousLink();
    else if (key==Canvas.FIRE)
      currentPage.activate();
    else if (inputKey == '3')
      currentPage.scrollBack();
    else if (inputKey == '9')
      currentPage.scrollForward();
    else if (inputKey == '1')
      currentPage.goToStart();
    else if (inputKey=='7')
      currentPage.goToEnd();
    else if (inputKey=='0')
    {
      // After stopping the load, the render thread is woken and the canvas is shown, which also
      // closes the menu when this is reached from it.
      currentPage.stop();
      renderThread.wake();
      MicroWeb.show(this);
    }
    else if (inputKey=='4')
    {
      currentPage.stop();
      goBack();
      MicroWeb.show(this);        
    }
    else if (inputKey=='6')
    {
      // Bookmarks
      MicroWeb.show(new BookmarksList());
    }
    else if (inputKey=='*')
    {
      // Goto URL
      new GoToUrlList();
    }
    else if (inputKey == '#')
    {
      // History
      Vector cList = new Vector();
      // Row 0 is the current page, marked with '>', then history entries newest first; '* ' marks
      // entries whose loader is still cached, and a partIndex of 2 adds "[3]".
      String title = currentPage.title != null ? currentPage.title : currentPage.url;
      cList.addElement(">"+title);
      for (int i = historyStack.size()-1; i>=0; i--)
      {
        HistoryEntry p = (HistoryEntry)(historyStack.elementAt(i));
        String item = indexOfPage(p.url, p.query, p.method, p.partIndex) != -1 ? "* "+p.displayName : p.displayName;
        if (p.partIndex > 0)
        {
          // with part index
          item = item+"["+(p.partIndex+1)+"]";
        }
        cList.addElement(item);        
      }
      MicroWeb.show(new ItemListScreen("History", cList, BrowserCanvas.this, false, false){
        // Row n maps to historyStack.size()-n: with 5 entries, row 1 is index 4, the newest. The
        // entry stays in historyStack, and false keeps the page being left out of the history.
        public void openItem(int n)
        {
          if (n>0)
          {
            // Back
            HistoryEntry p = (HistoryEntry)(historyStack.elementAt(historyStack.size()-n));
            openPageWithHistory(new PageLoader(p.url, p.method, p.query, p.partIndex), false);
          }
          MicroWeb.show(MicroWeb.canvas);
        }  
      });
    }
  }
  
  /**
   * Handles three sources: the main menu, any other list (taken to be Extras), and the canvas's
   * own Select and Menu commands.
   */
  public void commandAction(Command c, Displayable p)
  {
    if (p == menuList)
    {
      if (c==List.SELECT_COMMAND)
      {
        // Case numbers are the append order of the menu entries in the constructor; several
        // entries reuse the keyPressed hotkeys so both paths behave the same.
        switch(menuList.getSelectedIndex())
        {
          case 0: 
            // Enter URL 
            keyPressed('*'); break;
          case 1: 
            keyPressed('6'); break;
          case 2: 
            // Settings
            MicroWeb.show(new SettingsList()); break;
          case 3: 
            // Exit
            MicroWeb.instance.destroyApp(false); break;
          case 4: 
            // Stop
            keyPressed('0'); break;
          case 5: 
            // Back
            keyPressed('4'); break;
          case 6: reloadPage(); MicroWeb.show(this); break; // reload
          case 7: 
            // Extras
            List cList = new List("Extras", List.IMPLICIT);
            cList.append("Save Page", null);
            cList.append("Load Page", null);
            // Index 2 is a separator; selecting it does nothing, since commandAction handles only
            // 0, 1 and 3.
            cList.append("------", null);
            cList.append("View History", null);
            cList.addCommand(new Command("Back", Command.BACK, 2));
            cList.setCommandListener(this);
            MicroWeb.show(cList);
            break;
          case 8:
            MicroWeb.show(new ImageChooserList(currentPage));
            break;
          case 9:
            MicroWeb.show(new SearchBox());
            break;
          case 10: 
            // Unlock key dialog
            MicroWeb.show(new UnlockKeyList());
            break;
          case 11:
            openPage(new PageLoader("/help", null, null, 0));
            MicroWeb.show(this);
            break;
          case 12:
            new MessageDialog("About/Terms", "PocketWeb v2.2.1\n"
                            +"Author and copyright: M. Sample.\n"
                            +"Terms of Usage can be viewed at http://browser-terms.example/terms", this);                
            break;
        }
      }
      else
        MicroWeb.show(this);
    }
    else if (p != this)
    {
      // A non-select command on Extras, such as its Back command, goes back to the main menu.
      if (c==List.SELECT_COMMAND)
      {
        // Extras list, selected command
        int n = ((List)p).getSelectedIndex();
        if (n==0)
        {
          // Save current page
          MicroWeb.show(new SaveAsBox(currentPage.getDisplayName()));
        }
        else if (n==1)
        {
          // Load Saved Page 
          MicroWeb.show(new SavedPages());
        }
        else if (n==3)
        {
          // View History
          keyPressed('#');
        }
      }
      else
      {
        MicroWeb.show(menuList);
      }
    }
    else
    {
      if (c == selectCommand)
      {
        keyPressed('5');
      } 
      else if (c == menuCommand)
      {        
        // The menu always opens with its first entry selected.
        menuList.setSelectedIndex(0, true);
        MicroWeb.show(menuList);
      }
    }
  }
  
    /**
     * progress -1 hides the bar; 0 or more is the filled width in pixels under the stop hint; -3
     * shows "Connecting...", and any other value below -1 shows "Waiting for reply..." after
     * clearing the whole screen to white.
     */
    class StatusBar
    {
      boolean busy;
      int progress;
      int hintWidth, hintX, hintY;
      String hintText = "Press 0 to stop";
      Font statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      StatusBar()
      {
        hintWidth = statusFont.stringWidth(hintText);
      }
      void setProgress(int p)
      {
        progress=p;
        repaint();
      }
      void setBusy(boolean b)
      {
        // Repaints only on a change, while setProgress repaints on every call.
        if (busy==b)
          return;
        busy = b;
        repaint();
      }
      void paintStatus(Graphics g)
      {
        if (progress != -1)
        {
          // Negative states use the page font's height and non-negative ones the small status
          // font, each plus one pixel.
          int height0 = progress < 0 ? BaseItem.plainFont.getHeight()+1 : statusFont.getHeight()+1;
          if (progress<-1)
          {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,getWidth(),getHeight());
          }          
          g.setColor(0xBBBBBB);
          g.fillRect(1, getHeight()-height0, getWidth()-2, height0-1);
          g.setFont(BaseItem.plainFont);
          g.setColor(0x000000);
          g.drawRect(0, getHeight()-height0-1, getWidth()-1, height0);
          if (progress >= 0)
          {   
            g.setColor(0x0033CC);
            g.fillRect(1, getHeight()-height0, progress, height0-1);
            g.setColor(0xFFFFFF);
            g.setFont(statusFont);
            g.drawString(hintText, (getWidth()-hintWidth)/2, getHeight()-height0, Graphics.TOP|Graphics.LEFT);
          }
          else if (progress == -3)
          {
            g.drawString("Connecting...", 2, getHeight()-height0, Graphics.TOP|Graphics.LEFT);
          }
          else
            g.drawString("Waiting for reply...", 2, getHeight()-height0, Graphics.TOP|Graphics.LEFT);
        }
        // The feed icon sits at the top right, just left of the scroll bar; the busy icon is
        // anchored to the bottom right corner.
        if (currentPage.hasRss && rssIcon != null)
          g.drawImage(rssIcon, getWidth()-5, 0, Graphics.RIGHT|Graphics.TOP);
        if (busy && busyIcon != null)
          g.drawImage(busyIcon, getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
      }
    }
  
}
