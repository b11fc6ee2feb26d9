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
		PageLoader.userAndPass = ((HiddenField) form.items.elementAt(0)).getValue()
		+ ":" + ((HiddenField) form.items.elementAt(1)).getValue();
		page.url = password;
		MicroWeb.canvas.openPageWithHistory(page, false);
		MicroWeb.canvas.reloadPage();
	}
}
