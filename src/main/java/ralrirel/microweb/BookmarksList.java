/*
 * Bookmarks menu as an implicit list. Its rows add the current page as a bookmark, open the saved
 * page or feed lists, or load a portal page on the canvas. For pages and feeds it builds an
 * ItemListScreen subclass with this menu as parent, and its openItem loads the stored URL. Back
 * returns to the canvas.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class BookmarksList extends List implements CommandListener {
	public BookmarksList() {
		super("My Bookmarks", List.IMPLICIT);
		append("Add Bookmark", null);
		append("My WebPages...", null);
		append("My NewsFeeds...", null);
		append("-----", null);
		append("SmartBookmarks", null);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable b) {
		if (c.getCommandType() == Command.BACK) {
			MicroWeb.show(MicroWeb.canvas);
		}
		else if (c == SELECT_COMMAND) {
			ItemListScreen bookmarkList;
			String title = "";
			Vector items = null;
			// The cases follow the order of rows appended in the constructor, and row 3 is the
			// separator.
			switch (getSelectedIndex()) {
				case 0:
					String name = FavoritesStore.addBookmark(MicroWeb.canvas.currentPage);
					new MessageDialog("Added", "Added current page to Bookmarks > My" + name, MicroWeb.canvas);
					return;
				case 1:
					title = "MyWebPages";
					items = FavoritesStore.getPages();
					break;
				case 2:
					title = "MyNewsFeeds";
					items = FavoritesStore.getFeeds();
					break;
				case 4:
					MicroWeb.canvas.openPage(new PageLoader("http://portal.example/pocketweb/sbm?", null, null, 0));
					MicroWeb.show(MicroWeb.canvas);
					return;
				case 3:
					// Selecting the separator three times sends the total memory to the contact page
					memoryTapCount = memoryTapCount + 1;
					// The count is never reset, so only the third tap sends the request and later
					// taps do nothing.
					if (memoryTapCount == 3) {
						MicroWeb.canvas.openPage(new PageLoader("http://portal.example/pw2/pocketcontact?email=" + MicroWeb.urlEncode("debug@portal.example") + "&text=" + Runtime.getRuntime().totalMemory(), null, null, 0));
						MicroWeb.show(MicroWeb.canvas);
					}
					return;
				default:
					return;
			}
			// Only cases 1 and 2 reach here, with title and items set. The list shows Edit and
			// Delete commands and returns to this menu on Back.
			bookmarkList = new ItemListScreen(title, items, this, true, true) {
				public void openItem(int i) {
					String url = super.items.elementAt(i).toString();
					if (!url.startsWith("/") && !url.startsWith("https:")) {
						url = "http://" + url;
					}
					MicroWeb.canvas.openPage(new PageLoader(url, null, null, 0));
					MicroWeb.show(MicroWeb.canvas);
				}
			};
			MicroWeb.show(bookmarkList);
		}
	}
	
	int memoryTapCount = 0;
}
