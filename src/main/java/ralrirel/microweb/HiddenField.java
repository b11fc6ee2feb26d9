package ralrirel.microweb;

/**
 * A named form value with no visible layout; the constructor adds it to the form's item list, so
 * the form holds it with its other items.
 */
public class HiddenField extends BaseItem{

	public int itemIndex;
	String name, value;
	FormItem form;
	
	public String getName(){ return name; }
	
	public String getValue(){ return value; }
	
	void layout(BrowserCanvas screen){}
	
	public HiddenField(String name, String value, FormItem form){
	
		super(null);
		this.name = name;
		this.value = value;
		this.form = form;
		form.items.addElement(this);
	}
}
