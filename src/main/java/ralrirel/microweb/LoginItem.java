package ralrirel.microweb;

class LoginItem extends ButtonItem {
	PageLoader page;
	String password;
	
	public LoginItem(PageLoader p, FormItem f, String imageUrl) {
	    super("", "Login", f);
	    page = p;
	    password = imageUrl;
    }
	
	public void open() {
		// The same string serves as auth prefix and target URL; field 0 and field 1 give user and
		// password.
		PageLoader.authPrefix = password;
		PageLoader.credentials = ((HiddenField) form.fields.elementAt(0)).getSelected()
		+ ":" + ((HiddenField) form.fields.elementAt(1)).getSelected();
		page.url = password;
		MicroWeb.browser.open(page, false);
		MicroWeb.browser.refresh();
	}
}
