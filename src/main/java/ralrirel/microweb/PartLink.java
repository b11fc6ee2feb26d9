package ralrirel.microweb;

/**
 * A Link that allows to load subseqent parts within a single page.
 */ 
 
class PartLink extends TextItem{

	String url2, body, referer;
	int index;
	
	public PartLink(PageLoader page, int offset){
	
		// The label is 1-based while index stays 0-based, so part 0 shows "1".
		super(String.valueOf(offset+1), String.valueOf(offset));
		index = offset;
		url2 = page.url;
		body = page.query;
		referer = page.method;
	}
	
	public void open(){
	
		// Reloads the same url and body, starting at the stored part index.
		MicroWeb.canvas.openPage(new PageLoader(url2, referer, body, index));
	}
}
