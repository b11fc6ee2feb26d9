/*
 * A line break that first adds a third of the plain font height as extra space, for example 5 px
 * for a 15 px font.
 */
package ralrirel.microweb;

class ParagraphBreak extends LineBreakItem {	
	public ParagraphBreak(String url) {
		super(url);		
	}
	void layout(BrowserCanvas canvas) {
		canvas.layoutMaxY+= plainFont.getHeight()/3;
		super.layout(canvas);
	}
}
