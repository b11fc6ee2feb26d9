/*
 * Login button. Its open stores the auth URL and "user:password", built from the form's first two
 * fields, on PageLoader, then points the page at the auth URL and reloads it.
 */
package ralrirel.microweb;

class LoginItem extends ButtonItem {
	PageLoader page;
	String authUrl;
	
	public LoginItem(PageLoader p, FormItem f, String authUrl) {
	    super("", "Login", f);
	    page = p;
	    this.authUrl = authUrl;
    }
	
	public void open() {
		PageLoader.authPrefix = authUrl;
		PageLoader.userAndPass = ((HiddenField) form.items.elementAt(0)).getValue()
		+ ":" + ((HiddenField) form.items.elementAt(1)).getValue();
		page.url = authUrl;
		MicroWeb.canvas.openPageWithHistory(page, false);
		MicroWeb.canvas.reloadPage();
	}
}
