/*
 * Form button drawn in the bold font at the width of its value, which submits its form, passing
 * itself, when opened.
 */
package ralrirel.microweb;

class ButtonItem extends HiddenField {
	
	public ButtonItem(String defaultValue, String label, FormItem f) {
	    super(defaultValue, label, f);
    }
	
	public void open() {
		form.submit(this);
	}
	
	void layout(BrowserCanvas b) {
		int w = boldFont.stringWidth(value);
		SelectItem.drawButton(b, boldFont, w, false, this, value);
	}
}
