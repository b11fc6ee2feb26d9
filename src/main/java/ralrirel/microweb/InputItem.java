/*
 * A text input on a page: open shows an editor, which may offer a remembered value, and layout
 * draws the field as a framed box across the content width.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * An Item representing an Input Element on a Web Page.
 */ 
 
class InputItem extends HiddenField{

	int inputType;
	static final String MASK = "**************************";
	
	public InputItem(String type, String name, String value, FormItem parent){
	
		super(name, value, parent);
		inputType = type.equals("password")? TextField.PASSWORD : TextField.ANY;
	}
	
	public void open(){
	
		// History is offered only when settings[7] is above zero and the field is empty. The value
		// stored for this name is passed on, and password fields use it only when settings[7] is
		// 2.
		if(MicroWeb.settings[7] > 0 && value.equals("")){
			
			int hi = EntryTextBox.history[0].indexOf(name);
			if(hi != -1 && (inputType != TextField.PASSWORD || MicroWeb.settings[7] == 2))
				MicroWeb.show(new HistoryChoiceList(this, inputType, EntryTextBox.history[1].elementAt(hi)));
			else
				MicroWeb.show(new EntryTextBox(this, inputType));
		}
		else MicroWeb.show(new EntryTextBox(this, inputType));
	}
	
	void layout(BrowserCanvas screen){
	
		Font f = plainFont;
		
		int h = f.getHeight();
		// With scrollBarX 176, width is 170, the frames are drawn with widths 172 and 173, and the
		// item ends up 174 wide and h+4 tall.
		width = screen.scrollBarX - 6;
		
		screen.offscreenGraphics.setColor(0xaaaaaa);
		screen.offscreenGraphics.drawRect(2, screen.layoutMaxY + 1, width + 2, h + 2);	
		screen.offscreenGraphics.setColor(0x000000);
		screen.offscreenGraphics.setFont(plainFont);
		// Password values are drawn as one '*' per character, up to MASK's length, never as plain text.
		String s = (inputType == TextField.PASSWORD)? MASK.substring(0, Math.min(value.length(), MASK.length())) : value;
		screen.offscreenGraphics.drawString(s, 3, screen.layoutMaxY + 2, Graphics.TOP|Graphics.LEFT);
		screen.offscreenGraphics.drawRect(1, screen.layoutMaxY, width + 3, h + 3);
		screen.offscreenGraphics.setColor(0xffffff);
		screen.offscreenGraphics.drawRect(screen.scrollBarX - 1, screen.layoutMaxY + 2, 1, h);
			
		posX = 1;
		posY = screen.layoutMaxY;
		height = h + 4;
		width += 4;
		screen.layoutX = 1;
		// The next item starts on a new line, 2 pixels below this box.
		screen.layoutMaxY = screen.layoutY = posY + height + 2;
	}
}
