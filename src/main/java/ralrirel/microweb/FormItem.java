/*
 * Holds a form's action and method and its fields in page order. submit builds a query string from
 * the fields and opens it as a new page with that method.
 */
package ralrirel.microweb;

import java.util.Vector;

class FormItem {
	public String action, method;
	public Vector items = new Vector();
	
	public FormItem(String action, String method) {
		this.action = action;
		this.method = method;
	}
	
	public void submit(ButtonItem button) {
		// A form without an action is never submitted.
		if(action == null) return;
		StringBuffer query = new StringBuffer();
		HiddenField field;
		for(int i=0; i<items.size(); i++) {
			field = (HiddenField)items.elementAt(i);
			// Among buttons, only the one that was pressed contributes a pair.
			if(field instanceof ButtonItem && field != button) continue;
			// Values are trimmed and URL-encoded, names are not, and each pair ends with "&",
			// giving for example "a=1&b=2&".
			query.append(field.getName()).append("=").append(MicroWeb.urlEncode(field.getValue().trim())).append("&");
		}
		MicroWeb.canvas.openPage(new PageLoader(action, method, query.toString(), 0));
	}
}
