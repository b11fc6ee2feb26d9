/*
 * A form checkbox, or a radio-style box when exclusive. Opening it toggles the box, and an
 * exclusive box also unchecks every other same-named box of its form. It reports its name and
 * value only while checked. Layout draws an 11x11 icon inline.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Graphics;

class CheckItem extends HiddenField {
	public boolean checked = false, exclusive;
	
	public CheckItem(String name, String value, FormItem form, boolean exclusive) {
		// An empty value becomes "on", so a checked box with no value still reports a non-empty
		// value.
		super(name, value.equals("") ? "on" : value, form);
		width = 11; height = 11;
		this.exclusive = exclusive;
	}
	
	public void open() {
		// A checked exclusive box stays checked; only checking another box of its group clears it.
		if(exclusive && checked) return;
		checked = ! checked;
		
		if(exclusive) {
			for(int i=0; i<form.items.size(); i++) {
				HiddenField field = (HiddenField)form.items.elementAt(i);
				// A group is the same-named check items of the same form; each one other than this
				// is cleared and redrawn.
				if(field instanceof CheckItem && field.name.equals(name) && field != this) {
					((CheckItem)field).checked = false;				
					MicroWeb.canvas.renderThread.queueRedraw(field.itemIndex);
				}
			}
		}
		MicroWeb.canvas.renderThread.queueRedraw(itemIndex);
	}
	
	public String getName() {
		return ! checked ? "" :super.getName();
	}
	public String getValue() {
		return ! checked ? "" :super.getValue();
	}
	
	void layout(BrowserCanvas canvas) {
		// Wraps to a new row at x=1 when less than the 11-pixel box width remains.
		if(canvas.getWidth()-canvas.layoutX< width) {
			canvas.layoutX = 1;
			canvas.layoutY = canvas.layoutMaxY;
		}
		canvas.offscreenGraphics.drawImage(canvas.checkboxIcon, canvas.layoutX, canvas.layoutY, Graphics.LEFT | Graphics.TOP);
		if(! checked) {
			// The icon is drawn as is, and an unchecked box whites out its 7x7 interior starting 2
			// px inside the corner.
			canvas.offscreenGraphics.setColor(0xFFFFFF);
			canvas.offscreenGraphics.fillRect(canvas.layoutX+2, canvas.layoutY+2, 7, 7);
		}
		posX = canvas.layoutX;
		posY = canvas.layoutY;
		// The row must cover the box plus a 1 px gap, and the next item starts width+1 = 12 px
		// further right.
		canvas.layoutMaxY = Math.max(canvas.layoutMaxY, canvas.layoutY+height+1);
		canvas.layoutX += width+1;
	}
}
