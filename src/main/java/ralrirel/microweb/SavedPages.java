package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class SavedPages extends ItemListScreen implements CommandListener {
  SavedPages() {
    super ("Saved Pages", null, MicroWeb.canvas, 
    	    false, true);
  }

  boolean dirty = false;

  public void refresh() {
    // The vector and the displayed list are rebuilt together, so a position in one matches the
    // same position in the other.
    items = new Vector();
    while (size() > 0) delete(size()-1);
    try {
      RecordStore rs 
          = RecordStore.openRecordStore("spn", true);
      RecordEnumeration re = rs.enumerateRecords(null,null,false);
      while (re.hasNextElement()) {
        DataInputStream is 
           = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
        // The page id is skipped, because only the name is listed.
        is.readInt();
        items.addElement(is.readUTF());
        append((String)items.lastElement(),null);
      }
      re.destroy();
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // Looks up an entry of the "spn" index; returns its stored int
  // (the page's record id in "sp") or -1, optionally removing the entry.
  static int findRecord(String name, boolean delete) {
    RecordStore spn = null;
    try {
      int pageId = -1, found = -1;
      spn = RecordStore.openRecordStore("spn", true);
      RecordEnumeration re = spn.enumerateRecords(null,null,false);
      while (re.hasNextElement()) {
         // The index record id is kept so the entry can be deleted afterwards.
         int rid = re.nextRecordId();
         DataInputStream is 
               = new DataInputStream(
                   new ByteArrayInputStream(spn.getRecord(rid)));
         pageId = is.readInt();
         String u = is.readUTF();
         if (u.equals(name)) {
           found = rid;
           break;
         }
       }
       re.destroy();
       if (delete && found != -1) {
         spn.deleteRecord(found);
       }
       spn.closeRecordStore();
       // pageId holds the int of the last record read, so it is returned only when a match
       // ended the loop.
       return (found != -1) ? pageId : -1;
    } catch (Exception e) {
        try {
          if (spn != null) spn.closeRecordStore();
        } catch (Exception e2) {
        }
        return -1;
    }
  }
  public void deleteItem(int i) {
     // A negative index means clearing everything, which is done by deleting both stores outright.
     if (i < 0) {
       try {
         RecordStore.deleteRecordStore("sp");
       } catch (Exception e) {
       }
       try {
         // convenient - delete the index too
         RecordStore.deleteRecordStore("spn");
       } catch (Exception e) {
       }
       refresh();
       return;
     }
     // The index entry is removed first, and nothing is deleted from "sp" when no name matches.
     int rid = findRecord(getString(i),true);
     RecordStore sp = null;
     if (rid == -1) return;
     try {
       sp = RecordStore.openRecordStore("sp", true);
       sp.deleteRecord(rid);
     } catch (Exception e) {
     }
     try {
       if (sp != null) sp.closeRecordStore();
     } catch (Exception e2) {
     }
     refresh();
  }
  public void openItem(int i) {
    int rid = findRecord(getString(i),false);
    if (rid != -1) {
        MicroWeb.canvas.openPage(new PageLoader("rms://"+rid,null,null,0));
        MicroWeb.show(MicroWeb.canvas);
    } else {
        MicroWeb.show(new MessageDialog("Error","could not open "+getString(i),MicroWeb.canvas));
    }
  }


}
