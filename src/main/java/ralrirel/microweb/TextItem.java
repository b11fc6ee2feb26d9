/*
 * Lays out a run of text, plain or linked, drawing it on the canvas offscreen image as the layout
 * cursor (layoutX, layoutY, layoutMaxY) advances. Text wider than the area left of the scroll bar
 * is broken into stacked lines. Shorter text flows inline and wraps to a new row when it does not
 * fit. A link spread over neighbouring items gets rows of its own. posX, posY, width and height
 * record the area used.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem extends BaseItem {	
	String text;
	
	public TextItem(String text, String url) {
		super(url);
		this.text = text;
	}
	
	void layout(BrowserCanvas canvas) {
		if(url == null)
			drawText(canvas, 0, plainFont);
		else
			drawText(canvas, 0x33BB, plainFont);
	}
	
	public final void drawText(BrowserCanvas canvas, int color, Font font) {
		boolean prevSame =false, nextSame =false;
		int fontHeight = font.getHeight();
		canvas.offscreenGraphics.setColor(color);
		canvas.offscreenGraphics.setFont(font);
		// Each item is followed by a space plus one pixel of gap.
		int width = font.stringWidth(text), spaceWidth = font.charWidth(' ')+1;
		
		if(url != null) { // hyperlink has more than one line and lies in the beginning of the paragraph
			// The search starts at the page's position, and the neighbours are compared with
			// sameAs.
			int pos = canvas.currentPage.items.indexOf(this, canvas.currentPage.position);
			prevSame = (pos > 0 && ((BaseItem)canvas.currentPage.items.elementAt(pos-1)).sameAs(this));
			nextSame = (canvas.currentPage.items.size()>pos+1 && ((BaseItem)canvas.currentPage.items.elementAt(pos+1)).sameAs(this));
			// The first piece of a link spread over several items starts a fresh row.
			if(!prevSame && nextSame) {
				canvas.layoutY = canvas.layoutMaxY;
				canvas.layoutX =1;
			}
		}
		
		// The text is wider than the usable width, so it is broken into lines starting on a new
		// row, and the item takes the whole canvas width.
		if(width > canvas.scrollBarX) {
			int start =0, length = text.length();
			posY = canvas.layoutY = canvas.layoutMaxY;
			this.width = canvas.getWidth();
			height = 0;
			while(start <text.length()) {					
				// Shortens the substring one character at a time until it fits, so a break may
				// fall inside a word.
				while(font.substringWidth(text, start, length) >= canvas.scrollBarX) {
					length--;
				}
				canvas.offscreenGraphics.drawSubstring(text, start, length, 1, canvas.layoutY, Graphics.LEFT | Graphics.TOP);
				canvas.layoutY += fontHeight;
				start += length;
				length = text.length()-start;
			}
			canvas.layoutMaxY = canvas.layoutY;
			height = canvas.layoutMaxY-posY;
			posX = canvas.layoutX = 1;
		} else {
			// Too wide for the current row: start a new row at x=1 one font height lower.
			if(width >= canvas.scrollBarX-canvas.layoutX) {
				canvas.layoutY = canvas.layoutMaxY;
				canvas.layoutMaxY+= fontHeight;
				canvas.layoutX =1;
			}
			canvas.layoutMaxY = Math.max(canvas.layoutMaxY, canvas.layoutY+fontHeight);
			posX = canvas.layoutX;
			posY = canvas.layoutY;
			canvas.offscreenGraphics.drawString(text, canvas.layoutX+1, canvas.layoutY, Graphics.LEFT | Graphics.TOP);
			// Advances the cursor; for example, 40 px of text with a 4 px space moves x by 44,
			// which becomes the item's width.
			canvas.layoutX += width+spaceWidth;
			this.width = canvas.layoutX-posX;
			height = fontHeight;
		}
		
		// The last piece of a multi-item link ends the row, so the text after it starts below.
		if(url != null && prevSame && !nextSame) {
			canvas.layoutX =1;
			canvas.layoutY = canvas.layoutMaxY;
		}
	}
}
