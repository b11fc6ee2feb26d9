/*
 * Error text is drawn in the bold font: black without a link, or in the link color 0x33BB with
 * one.
 */
package ralrirel.microweb;

class ErrorItem extends TextItem {	
	public ErrorItem(String text, String url) {
		super(text, url);
	}
	
	void layout(BrowserCanvas canvas) {
		if(url == null)
			drawText(canvas, 0, boldFont);
		else
			drawText(canvas, 0x33BB, boldFont);		
	}
}
