package ralrirel.microweb;

class LineBreakItem extends BaseItem {
	public LineBreakItem(String _url) {
		super(_url);
	}
	
	void layout(Browser b) {
		// Moves to the next line below the tallest item laid out so far and restarts at x 1.
		b.y = b.lineTop;
		posX = b.x = 1;
		posY = b.y;
		width = height = 0;
	}
}
