/*
 * Keeps the browser's cookies in one static list that is loaded lazily from the "cookies" record
 * store and written back by saveCookies. setCookies parses cookies from the server, may wait for
 * the user's answer in CookieAlert, replaces same-named cookies and trims the list to the most
 * recently used entries. appendCookies picks the cookies that match a URL and adds them to a
 * query. Each instance is one cookie, and its name field holds the whole "name=value" text.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class CookieJar{

	private static Vector cookies = null;
	/**
	 * Expiry given to session cookies: it stays above the current time in seconds, so
	 * appendCookies keeps them, while saveCookies leaves them out.
	 */
	static final int sessionExpiry = 2147483637;
	String name, path, domain;
	int expires, lastUsed;
	
	static volatile boolean acceptCookies, prompted;

	static final int MAX_COOKIES = 40;
	
	public static Vector getCookies(){
	
		if(cookies == null)
			loadCookies();
		return cookies;
	}
	
	public static void setCookies(String value){
	
		if(cookies == null)
			loadCookies();
	
		int beg = 0;
		
		Vector newCookies = new Vector();
		
		// each cookie is given as "name;domain;path;expires;", where expires "se" marks a session cookie
		while(beg < value.length()){
		
			CookieJar cj = new CookieJar();
			// Each field must end with ';', because a missing one makes indexOf return -1 and
			// substring throw.
			int p = value.indexOf(';', beg);
			cj.name = value.substring(beg, p);
			beg = p+1;
			p = value.indexOf(';', beg);
			cj.domain = value.substring(beg, p);
			beg = p+1;
			p = value.indexOf(';', beg);
			cj.path = value.substring(beg, p);
			beg = p+1;
			p = value.indexOf(';', beg);
			String s = value.substring(beg, p);
			if(s.equals("se"))
				cj.expires = sessionExpiry;
			else
				cj.expires = Integer.parseInt(s);
			beg = p+1;
			cj.lastUsed = (int)(System.currentTimeMillis()/1000);
			newCookies.addElement(cj);
		}
		
		acceptCookies = true;
		// When settings[1] is 1 the user is asked, and the loop polls every 50 ms until
		// CookieAlert sets prompted; this must run on a thread other than the one delivering
		// commands.
		if(MicroWeb.settings[1] == 1){
			prompted = false;
			MicroWeb.show(new CookieAlert(Display.getDisplay(MicroWeb.instance).getCurrent(), newCookies.size()));
			while(!prompted)
				try{ Thread.sleep(50); }catch(Exception e){}
		}
		
		if(acceptCookies){
		
			for(int c = 0; c < newCookies.size(); c++){

				CookieJar ncj = (CookieJar)newCookies.elementAt(c);

				// Scans backwards so that removing an element does not skip the next one. Cookies
				// match when domain, path and the text before '=' agree, so "sid=9" is replaced by
				// "sid=1"; names without '=' compare as "" and replace each other.
				for(int c2 = cookies.size() - 1; c2 >= 0; c2--){
				
					CookieJar ccj = (CookieJar)cookies.elementAt(c2);
					
					if(ccj.domain.equals(ncj.domain) && ccj.path.equals(ncj.path)){
					
						int p = ncj.name.indexOf('=');
						String ncn = (p == -1)? "" : ncj.name.substring(0, p);
						p = ccj.name.indexOf('=');
						String ccn = (p == -1)? "" : ccj.name.substring(0, p);
						if(ccn.equals(ncn)) 
							cookies.removeElementAt(c2);
					}
				}

				cookies.addElement(newCookies.elementAt(c));
			}
			
			eliminate();
		}
	}
	
	/**
	 * Removes the cookie with the smallest lastUsed until at most MAX_COOKIES remain; with 42
	 * cookies it runs twice, and on a tie the earliest index goes.
	 */
	private static void eliminate(){
	
		while(cookies.size() > MAX_COOKIES){

			int m = Integer.MAX_VALUE, i = 0;

			for(int c = 0; c < cookies.size(); c++)
				if(((CookieJar)cookies.elementAt(c)).lastUsed < m){
					m = ((CookieJar)cookies.elementAt(c)).lastUsed;
					i = c;
				}
			
			cookies.removeElementAt(i);
		}
	}
	
	public static void appendCookies(String site, StringBuffer query)throws IOException{
	
		if(cookies == null){
			loadCookies();
		}
	
		int p = site.indexOf("//") + 2;
		if(p == 1) p = 0;
		
		int q = site.indexOf("/", p);
		if(q == -1) q = site.length();
		String host = site.substring(p, q);
		String path = "/";
		if(q < site.length())
			path = site.substring(q);
				
		int now = (int)(System.currentTimeMillis()/1000);
		
		StringBuffer cookieList = new StringBuffer();
		
		// Walks backwards so expired cookies can be removed in place; each matching cookie gets a
		// fresh lastUsed, which keeps it from being dropped by eliminate.
		for(int c = cookies.size() - 1; c >= 0; c--){
		
			CookieJar cj = (CookieJar)cookies.elementAt(c);
			
			if(cj.expires < now)
				cookies.removeElementAt(c);
			else if(domainMatches(host, cj.domain) && path.startsWith(cj.path)){
			
				if(cookieList.length() > 0)
					cookieList.append("; ");
				cookieList.append(cj.name);
				
				cj.lastUsed = now;
			}
		}
		
		if(cookieList.length() > 0)
			query.append("&cookies=" + MicroWeb.urlEncode(cookieList.toString()));
	}
	
	private static boolean domainMatches(String host, String domain){
	
		if(host.equals(domain)) return true;
		if(!host.endsWith(domain)) return false;
		if(domain.startsWith(".")) return true;
		return host.charAt(host.length() - domain.length() - 1) == '.';
	}
	
	public static void loadCookies(){
	
		cookies = new Vector();
		RecordStore rs = null;
		
		try{
			// Opens the store without creating it, so a missing store leaves the list empty; a
			// read failure midway keeps the cookies read so far.
			rs = RecordStore.openRecordStore("cookies", false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			
			while(dis.available() > 0){
			
				CookieJar cj = new CookieJar();
				cj.name = dis.readUTF();
				cj.domain = dis.readUTF();
				cj.path = dis.readUTF();
				cj.expires = dis.readInt();
				cj.lastUsed = dis.readInt();
				cookies.addElement(cj);
			}
			
			rs.closeRecordStore();
		}
		catch(Exception e){
			try{ if(rs != null) rs.closeRecordStore(); }catch(Exception e2){}
		}
	}
	
	static void saveCookies(){
		
		if(cookies == null) return;

		RecordStore rs = null;
		
		try{
			try{ rs = RecordStore.openRecordStore("cookies", false); }
			catch(Exception e){
				// A new store gets a one-byte placeholder so that record 1 exists for setRecord
				// below.
				rs = RecordStore.openRecordStore("cookies", true);
				rs.addRecord(new byte[1], 0, 1);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			for(int c = 0; c < cookies.size(); c++){
			 
				CookieJar cj = (CookieJar)cookies.elementAt(c);
				if(cj.expires != sessionExpiry){
					dos.writeUTF(cj.name);
					dos.writeUTF(cj.domain);
					dos.writeUTF(cj.path);
					dos.writeInt(cj.expires);
					dos.writeInt(cj.lastUsed);
				}
			}
		
			rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			rs.closeRecordStore();
		}
		catch(Exception e){
			try{ if(rs != null) rs.closeRecordStore(); }
			catch(Exception e2){};
		}
	}
	
	public String toString(){
		
		StringBuffer s = new StringBuffer();
		s.append("Domain: " + domain);
		s.append("\nPath:" + path);
		s.append("\nExpires: ");
		if(expires == sessionExpiry) s.append("End of session");
		else s.append(expires);
		s.append("\nValue: " + name);
		return s.toString();
	}
}
