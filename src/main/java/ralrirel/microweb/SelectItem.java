/*
 * Form select control backed by a ChoiceList screen. addOption appends a label to the list and its
 * value to values, using the label when the value is null, and tracks the widest label for layout.
 * In IMPLICIT mode getName and getValue give the field name and the selected value. In other modes
 * getName returns "name=value&" pairs for every selected row and getValue is empty. drawButton
 * draws a bordered button at the canvas layout cursor and advances the cursor, and ButtonItem uses
 * it too.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

class SelectItem extends HiddenField {
	ChoiceList listView;
	
	public SelectItem(String name, FormItem f, int selectType) {
	    super(name, "", f);
	    mode = selectType;
	    listView = new ChoiceList(this);
    }

	public void open() {
		MicroWeb.show(listView);
	}
	
	public void addOption(String label, String value) {
		listView.append(label, null);
		values.addElement(value == null ? label : value);
		// labelWidth starts at 10, so an empty or narrow list still gets a 10 pixel text area.
		labelWidth = Math.max(labelWidth, plainFont.stringWidth(label));
	}
	
	public String getName() {
		if (mode == List.IMPLICIT) {
			return super.getName();
		}
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < listView.size(); i++) {
			if (listView.isSelected(i)) {
				// For name "c" with rows 0 and 2 selected and values "a" and "b", the result is
				// "c=a&c=b&", with a trailing "&".
				s.append(super.getName()).append("=").append(MicroWeb.urlEncode((String) values.elementAt(i))).append("&");
			}
		}
		return s.toString();
	}
	
	public String getValue() {
		if (mode == List.IMPLICIT) {
			int j = listView.getSelectedIndex();
			if (j != -1)
				return (String) values.elementAt(j);
		}
		return "";
	}
	
	public void selectLast() {
		listView.setSelectedIndex(listView.size() - 1, true);
	}
	
	Vector values = new Vector();
	int mode;
	int labelWidth = 10;

	void layout(BrowserCanvas b) {
		// With nothing selected (i at size()), the button shows no label.
		int i = 0;
		while (i < listView.size()) {
			if (listView.isSelected(i))
				break;
			i++;
		}
		
		drawButton(b, SelectItem.plainFont, labelWidth, true, this, i < listView.size() ? listView.getString(i) : "");
	}
	
	static void drawButton(BrowserCanvas b, Font font, int textWidth, boolean hasDropDown, HiddenField button, String label) {
		// With textWidth 40 and a drop-down, w is 50, and the button takes up w+4 = 54 pixels plus
		// a 2 pixel gap.
		int w = textWidth + (hasDropDown ? 10 : 0);
		int h = font.getHeight();
		// Wrap to the next line if the button does not fit
		if ((b.scrollBarX - b.layoutX) < w + 5) {
			b.layoutY = b.layoutMaxY;
			b.layoutX = 1;
			// If the button still does not fit on a fresh line, w is clamped so that w+5 equals
			// the space from x 1 to the scroll bar.
			if ((b.scrollBarX - b.layoutX) < w + 5) {
				w = b.scrollBarX - 6;
			}
		}
		b.offscreenGraphics.setColor(0xaaaaaa);
		b.offscreenGraphics.drawRect(b.layoutX, b.layoutY, w+2, h+2);
		b.offscreenGraphics.setColor(0);
		b.offscreenGraphics.drawRect(b.layoutX, b.layoutY, w+3, h+3); // Drop shadow
		b.offscreenGraphics.setColor(0xdddddd);
		b.offscreenGraphics.fillRect(b.layoutX + 2, b.layoutY + 2, w, h);
		b.offscreenGraphics.setColor(0);
		b.offscreenGraphics.setFont(font);
		b.offscreenGraphics.drawString(label, b.layoutX + 2, b.layoutY + 2, Graphics.LEFT | Graphics.TOP);

		if (hasDropDown) {
			b.offscreenGraphics.setColor(0xdddddd);
			b.offscreenGraphics.fillRect(b.layoutX + w - 8, b.layoutY + 2, 10, h);
			
			// Draw the drop-down arrow in black, getting narrower each line
			b.offscreenGraphics.setColor(0);
			int x = b.layoutX + w - 7;
			int y = b.layoutY + (h / 2);
			// Lines of length 7, 5, 3 and 1, each one pixel lower and one further right, form a
			// downward arrow.
			for (int line = 7; line > 0; x++, y++, line -= 2) {
				b.offscreenGraphics.drawLine(x, y, x + line, y);
			}
		}

		button.posX = b.layoutX;
		button.posY = b.layoutY;
		button.height = h + 4;
		button.width = w + 4;
		// layoutMaxY keeps the lowest bottom on the line plus a 2 pixel gap, so the next line
		// break starts below this button.
		b.layoutMaxY = Math.max(b.layoutMaxY, b.layoutY + button.height + 2);
		b.layoutX += button.width + 2;
	}
}
