/*
 * Runs the browser as a MIDlet. startApp reads the stored login, settings and form history, builds
 * the canvas, opens the start page, and shows the terms screen first when no login is stored. show
 * switches screens for the other classes. exit stops loading and saves cookies, favorites,
 * settings and form history before the MIDlet ends. urlEncode and urlDecode convert strings for
 * queries.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The Main class of the application.
 */
public class MicroWeb extends MIDlet{

	static MicroWeb instance = null;
	static String homeUrl = "http://homepage.example";
	
	// Application Settingss //
	//////////////////////////
	static int[] imageCacheSizes = new int[]{0, 5, 10, 20}; 
	static int[] partitionSizes = new int[]{2, 5, 10, 20, 50, 100, 2097151};
	static int[] imageColors = new int[]{1, 2, 15, 16, 63, 64, 255, 256};
	/**
	 * Setting slots are saved and loaded as ints in this order; startApp reads at most
	 * settings.length of them, so a shorter stored record keeps the defaults for the rest.
	 */
	static int[] settings = new int[]{1, 0, 1, 5, 1, 2, 0, 1, 2, 0};
	static boolean dirty = false;
	
	// global objects //
	////////////////////
	static BrowserCanvas canvas = null;
	
	static String userId, password, loginQuery; 
	static int pending = 0;
	static boolean isHttpsWarningShown = false;
	
	static String unsafeChars = " %&=\"'?\t\n+!,";
	
	public MicroWeb(){
		instance = this;
	}
	
	void exit(){
	
		Form f = new Form("Exiting");
		
		if(password.startsWith("try"))
			f.append("\nThank you for trying PocketWeb. Get your unlock key at www.unlock-key.example");
		else
			f.append("Saving application data...");
		show(f);
		
		// The work runs on a new thread so the "Exiting" form can appear. Page and image loading
		// are stopped before the stores are written, and notifyDestroyed comes last.
		new Thread(){ public void run(){

			if(canvas != null){
				
				canvas.renderThread.stopRequested = true;
				if(!canvas.currentPage.finished)
					canvas.currentPage.stop();
			}
			ImageItem.loaderThread.stopLoading();
			CookieJar.saveCookies();
			FavoritesStore.save();
			saveSettings();
			
			// When the stored password starts with "try", the exit message stays up for three
			// seconds before the MIDlet ends.
			if(password.startsWith("try")){
				try{ Thread.sleep(3000); }catch(Exception e){}
			}
			notifyDestroyed();
		}}.start();
	}
	
	protected void destroyApp(boolean unconditional){
	
		// A conditional destroy goes through exit, so data is saved; an unconditional one ends at
		// once without saving.
		if(!unconditional)
			exit();
		else
			notifyDestroyed();
	}
	
	protected void pauseApp(){
		
		canvas.currentPage.stop();
	}
	
	static int getCanvasWidth(){ return (canvas == null)? 0 : canvas.getWidth(); }
	
	static int getCanvasHeight(){ return (canvas == null)? 0 : canvas.getHeight(); }
	
	protected void startApp(){
	
		// startApp can run again after a pause; an existing canvas means setup is done and must
		// not be repeated.
		if(canvas != null) return;
		
		boolean terms = false;
		
		try{
			
			RecordStore rs = RecordStore.openRecordStore("id", false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			userId = dis.readUTF();
			password = dis.readUTF();
			rs.closeRecordStore();
			loginQuery= "id=" + userId + "&pw=" + password;
		}
		catch(RecordStoreNotFoundException e){
			terms = true;
		}
		catch(Exception e){}
		
		try{
			RecordStore rs = RecordStore.openRecordStore("settings", false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			int c = 0;
			while(dis.available() > 0 && c < settings.length)
				settings[c++] = dis.readInt();
			rs.closeRecordStore();
			
			rs = RecordStore.openRecordStore("formdata", false);
			dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			while(dis.available() > 0){
				// Form history is stored as name, value pairs, which saveSettings writes in the
				// same order.
				EntryTextBox.history[0].addElement(dis.readUTF());
				EntryTextBox.history[1].addElement(dis.readUTF());
			}
			rs.closeRecordStore();
		}
		catch(Exception e){}
		
		BaseItem.loadFonts();
		
		canvas = new BrowserCanvas();
		canvas.openPage(new PageLoader("/start", null, null, 0));

		if(terms)
			show(new TermsForm());
		else
			show(canvas);
	}
	
	protected void saveSettings(){
	
		RecordStore rs = null;
		
		try{
			try{ rs = RecordStore.openRecordStore("settings", false); }
			catch(Exception e){
				rs = RecordStore.openRecordStore("settings", true);
				// A new store gets a one-byte placeholder so that record 1 exists for setRecord.
				rs.addRecord(new byte[1], 0, 1);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for(int i = 0; i < settings.length; i++)
				dos.writeInt(settings[i]);
			rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			rs.closeRecordStore();
			
			try{ rs = RecordStore.openRecordStore("formdata", false); }
			catch(Exception e){
				rs = RecordStore.openRecordStore("formdata", true);
				rs.addRecord(new byte[1],0,1);
			}
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			for(int i = 0; i < EntryTextBox.history[0].size(); i++){
				dos.writeUTF((String)(EntryTextBox.history[0].elementAt(i)));
				dos.writeUTF((String)(EntryTextBox.history[1].elementAt(i)));
			}
			rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			rs.closeRecordStore();	
		}
		catch(Exception e){
		
			try{ if(rs != null) rs.closeRecordStore(); }
			catch(Exception e2){}
		}
	}
	

	static void show(Displayable nextScreen){
	
		if(instance != null)
			Display.getDisplay(instance).setCurrent(nextScreen);
	}
	
	static String urlEncode(String value){
	
		if(value == null) return null;
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < value.length(); i++){
		
			// Characters in unsafeChars become '%' and two hex digits, so ' ' gives "%20" and '\t'
			// gives "%09"; all others are copied unchanged.
			if(unsafeChars.indexOf(value.charAt(i)) == -1)
				 sb.append(value.charAt(i));
			else{
				String s = Integer.toHexString(value.charAt(i));
				sb.append('%');
				for(int j = s.length(); j < 2; j++)
					sb.append('0');
				sb.append(s);
			}
		}
		return sb.toString();
	}
	
	static String urlDecode(String value){
	
		if(value == null) return null;
		
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < value.length(); i++){
		
			// Each '%' takes the next two characters as a hex code, so "%41" gives 'A'; '+' is
			// left as it is, and a '%' too near the end makes substring throw.
			if(value.charAt(i) == '%'){
				i++;
				String s = value.substring(i, i + 2);
				sb.append((char)Integer.parseInt(s, 16));
				i++;
			}
			else sb.append(value.charAt(i));
		}
		
		return sb.toString();
	}
}
