/*
 * Lets the user pick images on the current screen to load. Row 0 means all of them, and each later
 * row is an ImageItem found between the page's position and layoutEnd. A selection enqueues the
 * chosen items on ImageItem's shared loader thread, and any command then returns to the canvas.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class ImageChooserList extends List implements CommandListener {

	public ImageChooserList(PageLoader p) {
	    super("View Image...", List.IMPLICIT);
		
	    imageItems = new Vector();
		append("All on screen", null);
		// Only items from position up to layoutEnd are scanned, so list row i+1 maps to imageItems
		// element i.
		for (int i = p.position; i < p.layoutEnd; i++) {
			if (p.items.elementAt(i) instanceof ImageItem) {
				imageItems.addElement(p.items.elementAt(i));
				append(((ImageItem)imageItems.lastElement()).text, null);
			}
		}
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
    }

	Vector imageItems;
	
	public void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND) {
			for (int i = 0; i < imageItems.size(); i++) {
				// Row 0 matches every i, so all items are queued, while row 2 queues only
				// imageItems element 1.
				if ((getSelectedIndex() == 0) || (getSelectedIndex() == i+1)) {
					ImageItem.loaderThread.enqueue((ImageItem) imageItems.elementAt(i));
				}
			}
		}
		MicroWeb.show(MicroWeb.canvas);
	}
}
