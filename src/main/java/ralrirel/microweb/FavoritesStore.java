/*
 * Keeps bookmarked page and feed addresses in two static vectors. They are loaded lazily from
 * record 1 of the "favor" record store and written back in full after each addition. The record
 * holds a page count and that many UTF strings, then a feed count and the feed strings. New
 * bookmarks go to the front of their list.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

class FavoritesStore {
	/**
	 * Both stay null until load() runs, and load() sets both at once, so a non-null pages implies
	 * a non-null feeds.
	 */
	private static Vector pages = null, feeds = null;
	
	public static Vector getFeeds() {
		if(feeds == null) load();
		return feeds;
	}
	
	public static Vector getPages() {
		if(pages == null) load();
		return pages;
	}
	
	public static String addBookmark(PageLoader page) {
		if(pages == null) load();
		String path = page.getPath();
		// Only a GET query is kept, so path "/s" with query "q=a" becomes "/s?q=a".
		if(page.query != null && page.method.toUpperCase().equals("GET")) path += "?"+page.query;
		
		// The return value names the list that received the bookmark.
		if(page.hasRss) {
			feeds.insertElementAt(path, 0);
			save();
			return "NewsFeeds";
		} else {
			pages.insertElementAt(path, 0);
			save();
			return "WebPages";
		}
	}
	
	static void load() {
		// The vectors are made before reading, so a missing store leaves empty lists and later
		// calls do not reload.
		pages = new Vector();
		feeds = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("favor", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			int count = in.readInt();
			for(int i=0; i<count; i++) {
				pages.addElement(in.readUTF());
			}
			count = in.readInt();
			for(int i=0; i<count; i++) {
				feeds.addElement(in.readUTF());
			}
		} catch(Exception ex) {}
		try {
			if(store != null) store.closeRecordStore();
		} catch(Exception e) {}	
	}
	
	static void save() {
		// Nothing has been loaded, so there is nothing to write.
		if(pages == null) return;
	    RecordStore store = null;
	    try {
	        try {
	            store = RecordStore.openRecordStore("favor", false);
	        } catch(Exception ex) {
	            // The first save creates the store with a one-byte placeholder, so record 1 exists
	            // for setRecord.
	            store = RecordStore.openRecordStore("favor", true);
	            store.addRecord(new byte[1], 0, 1);
	        }
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(bas);
	        out.writeInt(pages.size());
	        for(int i=0; i<pages.size(); i++) {
		    	out.writeUTF((String)pages.elementAt(i));
			}
			store.setRecord(1, bas.toByteArray(), 0, bas.size());
			
			out.writeInt(feeds.size());
			for (int i=0; i<feeds.size(); i++) {
				out.writeUTF((String) feeds.elementAt(i));
			}
	        // The final write holds both lists, in the order load() reads them.
	        store.setRecord(1, bas.toByteArray(), 0, bas.size());
	    } catch(Exception ex) {}
	    try {
	        if(store != null) store.closeRecordStore();
	    } catch(Exception e) {}	
	}
}
