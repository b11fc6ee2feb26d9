/*
 * Line break item whose layout moves the cursor to x 1 below the tallest item so far and takes up
 * no space.
 */
package ralrirel.microweb;

class LineBreakItem extends BaseItem {
	public LineBreakItem(String _url) {
		super(_url);
	}
	
	void layout(BrowserCanvas b) {
		b.layoutY = b.layoutMaxY;
		posX = b.layoutX = 1;
		posY = b.layoutY;
		width = height = 0;
	}
}
