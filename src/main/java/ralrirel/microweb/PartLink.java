package ralrirel.microweb;

/**
 * A Link that allows to load subseqent parts within a single page.
 */ 
 
class PartLink extends TextItem{

	String pageUrl, query, method;
	int index;
	
	public PartLink(PageLoader page, int offset){
	
		// The label is 1-based while index stays 0-based, so part 0 shows "1".
		super(String.valueOf(offset+1), String.valueOf(offset));
		index = offset;
		pageUrl = page.url;
		query = page.query;
		method = page.method;
	}
	
	public void open(){
	
		// Reloads the same url and query, starting at the stored part index.
		MicroWeb.canvas.openPage(new PageLoader(pageUrl, method, query, index));
	}
}
