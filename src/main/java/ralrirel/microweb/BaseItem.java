/*
 * Abstract base for page items that lay themselves out on the browser canvas. An item with a URL
 * opens it as a new page load, and HiddenField items count as targets even without one. loadFonts
 * sets the shared fonts from settings[6], and it must run before any layout uses them.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Font;

public abstract class BaseItem {

	public String url;
	public BaseItem(String _url) {
		url = _url;
	}
	
	abstract void layout(BrowserCanvas b);
	
	public void open() {
		if ((url != null) && (MicroWeb.canvas != null))
			MicroWeb.canvas.openPage(new PageLoader(url, null, null, 0));
	}

	public boolean hasTarget() {
		return (url != null || this instanceof HiddenField);
	}
	
	public boolean sameAs(BaseItem i2) {
		if (i2 == null)
			return false;
		if ((this instanceof HiddenField) || (i2 instanceof HiddenField))
			return this == i2;
		// URLs are compared by reference, so two items match only when they hold the same String
		// instance.
		return url == i2.url;
	}
		
	public int posX, posY, width, height;
	
	static Font plainFont, boldFont, italicFont;
	
	static void loadFonts() {
		// Option 6 at 0 picks the medium size, otherwise small.
		int f = MicroWeb.settings[6] == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, f);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, f);
		italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, f);
	}
}
