/*
 * Runs the title menu on a full-screen canvas with five rows: continue, new game, high score,
 * instructions and exit. It also shows a high-score panel and a two-page instructions panel, and
 * keeps the high score and level in record 1 of the "aqchsc" record store. The constructor loads
 * that record first and then calls init, which builds and loads the GameScreen once and passes it
 * the high score. Key presses move a cursor, and handleMenuAction either switches the screen
 * number that paint draws or hands the display to the game through the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas {
	private LLMIDlet midlet = null;
	private GameScreen game = null;
	private Image splash = null;
	/**
	 * These defaults stay in place when loadScores finds no record or fails to read one.
	 */
	public int highScore = 1500;
	public int level = 3;
	public int screen = 0;
	public int cursor = 0;
	public boolean keyReady = false;
	/**
	 * When this is 0, CONTINUE is not drawn and UP cannot move the cursor above row 1.
	 */
	public int hasSave = 0;  // 0=no save, 1=save
	
	public MainCanvas(LLMIDlet m) {
		midlet = m;
  	// Scores must load before init, because init copies highScore into the game. The value
  	// loadScores returns is ignored.
  	loadScores();
  	init(m);
	}

	public final void saveGame() {
  	if(game!=null) {
  		game.saveGame();
  		saveScores();
  	}
	}

	public final void saveScores() {
		RecordStore aqchsc = null;
  	try {
			DataOutputStream dataOutputStream = null;
			ByteArrayOutputStream byteArrayOutputStream= null;
  		// Record 1 holds two ints, high score then level; any failure is swallowed, the store is
  		// still closed and the previous record stays.
  		aqchsc = RecordStore.openRecordStore("aqchsc",true);
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeInt(highScore);
			dataOutputStream.writeInt(level);
			dataOutputStream.close();
			byte[] b = byteArrayOutputStream.toByteArray();  				
			// A next ID of 1 means the store has never held a record, so addRecord creates record
			// 1. After that, setRecord overwrites it in place.
			if(aqchsc.getNextRecordID()==1) aqchsc.addRecord(b,0,b.length);
			else aqchsc.setRecord(1,b,0,b.length);			
  		aqchsc.closeRecordStore();
  	} catch (Exception ex) {
  		if(aqchsc!=null) try {
  			aqchsc.closeRecordStore();
  		} catch (Exception e) {}
    }
	}
	
	/**
	 * Returns 1 when the store is empty or when any step throws, leaving the current fields as
	 * they are. Returns 0 after reading both ints in the order saveScores wrote them.
	 */
	public final int loadScores() {
		RecordStore aqchsc;
 		try { 
  		aqchsc = RecordStore.openRecordStore("aqchsc",true);
  		if(aqchsc.getNextRecordID()==1){ // brand new game
  			aqchsc.closeRecordStore();
  			return 1;
  		}
			byte[] b = aqchsc.getRecord(1);				
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b); 
			DataInputStream dataInputStream				= new DataInputStream(byteArrayInputStream);
			highScore = dataInputStream.readInt();
			level = dataInputStream.readInt();
			dataInputStream.close();
  		aqchsc.closeRecordStore();
  	} catch (Exception ex) {
			return 1;
  	}
		System.gc();	
  	return 0;
  }
	
	public final void init(LLMIDlet m) {
		// Resets the menu to the main screen. The GameScreen is created and loaded from its save
		// only on the first call, so later calls reuse the same game.
		screen = 0;
		cursor = 0;
		if(game==null) {
			game = new GameScreen(m,this);
      game.loadGame();
		}
		game.highScoreMark = highScore; // the next game is measured against the current high score
		// A game state of 4 hides CONTINUE and starts the cursor on NEW GAME (row 1). Any other
		// state offers CONTINUE and starts the cursor on it (row 0).
		if(game.state==4) {
			hasSave = 0;
			cursor = 1;
		} else {
			hasSave = 1;
			cursor = 0;
		}
		System.gc();
		// The splash image is reloaded only after a menu action has dropped it. If loading fails,
		// it stays null and paint skips it.
		if(splash==null) try {
			splash = Image.createImage("/splash.png");
		} catch (Exception e) {}
	}

	/**
	 * Draws the text four times in black, shifted one pixel, and then once in white on top, giving
	 * it a dark outline.
	 */
	public final void drawOutlined(Graphics g, int x, int y, String text) {
		g.setColor(0,0,0);
		g.drawString(text, x-1, y-1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x-1, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x+1, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x+1, y+1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(255,255,255);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	public final void paint(Graphics g) {
  	Font myFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_SMALL);
  	g.setFont(myFont);
  	int canvasWidth = getWidth();
  	int canvasHeight = getHeight();
  	// All layout is clamped to at most 176x208, while the blue background still fills the whole
  	// screen.
  	if(canvasWidth>176) canvasWidth = 176;
  	if(canvasHeight>208) canvasHeight = 208;
  	int lineHeight = g.getFont().getHeight();
    g.setColor(58,88,172);
    g.fillRect(0,0,getWidth(),getHeight());
  	if(splash!=null) g.drawImage(splash,canvasWidth/2,0,Graphics.HCENTER | Graphics.TOP);
  	if(screen==0) {
    	g.setColor(0,0,0);
    	// The highlight bar for cursor c sits at canvasHeight - lineHeight*(5-c), the same row as
    	// its label. For example, with height 208, a line height of 12 and cursor 1, the bar is at
    	// 160, where NEW GAME is drawn (208-48). Row 0 is highlighted even when CONTINUE is
    	// hidden, but the cursor cannot reach it then.
    	g.fillRect(0,canvasHeight-lineHeight*5+cursor*lineHeight,canvasWidth,lineHeight);
    	if(hasSave==1) drawOutlined(g,canvasWidth/2,canvasHeight-lineHeight*5,"CONTINUE");
    	drawOutlined(g,canvasWidth/2,canvasHeight-lineHeight*4,"NEW GAME");
    	drawOutlined(g,canvasWidth/2,canvasHeight-lineHeight*3,"HIGH SCORE");
    	drawOutlined(g,canvasWidth/2,canvasHeight-lineHeight*2,"INSTRUCTIONS");
    	drawOutlined(g,canvasWidth/2,canvasHeight-lineHeight*1,"EXIT");
    }
  	if(screen==1) {
    	Font headerFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	Font contentFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	Font bigFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_LARGE);
    	int topMargin 		= headerFont.getHeight();
    	int lineHeight2 	= contentFont.getHeight();
    	int lineHeight3 	= bigFont.getHeight();
    	// The box holds a header line, a large score line and a small level line, with a 5-pixel
    	// margin at the top and bottom.
    	int msgBoxHeight 	= 5+topMargin+lineHeight3+lineHeight2+5;
			g.setColor(255,255,255);
			int msgBoxWidth = canvasWidth-10;
			if(msgBoxWidth>220) msgBoxWidth = 220;
			int msgBoxY 		= canvasHeight-msgBoxHeight-20;
			g.fillRoundRect(
				5,	// x
				msgBoxY,	// y
				msgBoxWidth,	// width
				msgBoxHeight,	// height
				10,
				10);
			// Three shrinking circles below the box's left edge form a speech-bubble tail. All
			// three panels use the same tail.
			g.fillArc(25,	msgBoxY+msgBoxHeight+2,10,10,0,360);
			g.fillArc(18,	msgBoxY+msgBoxHeight+9,7,7,0,360);
			g.fillArc(10,	msgBoxY+msgBoxHeight+14,5,5,0,360);
    	g.setColor(0,0,0);
    	g.setFont(headerFont);
    	g.drawString("High Score",canvasWidth/2,msgBoxY+5,Graphics.HCENTER | Graphics.TOP);
    	g.setFont(bigFont);
    	g.drawString(" "+highScore+" ",canvasWidth/2,msgBoxY+5+topMargin,Graphics.HCENTER | Graphics.TOP);
    	g.setFont(contentFont);
    	g.drawString("Level "+level,canvasWidth/2,msgBoxY+5+topMargin+lineHeight3,Graphics.HCENTER | Graphics.TOP);
		}
  	if(screen==2) {
    	Font headerFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	Font contentFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	int topMargin 		= headerFont.getHeight();
    	int lineHeight2 	= contentFont.getHeight();
    	int msgBoxHeight 	= 5+topMargin+lineHeight2*6+5;
			g.setColor(255,255,255);
			int msgBoxWidth = canvasWidth-2;
			if(msgBoxWidth>220) msgBoxWidth = 220;
			int msgBoxY 		= canvasHeight-msgBoxHeight-20;
			g.fillRoundRect(
				1,	// x
				msgBoxY,	// y
				msgBoxWidth,	// width
				msgBoxHeight,	// height
				10,
				10);
			g.fillArc(25,	msgBoxY+msgBoxHeight+2,10,10,0,360);
			g.fillArc(18,	msgBoxY+msgBoxHeight+9,7,7,0,360);
			g.fillArc(10,	msgBoxY+msgBoxHeight+14,5,5,0,360);
    	g.setColor(0,0,0);
    	g.setFont(headerFont);
    	g.drawString("Instructions"		,canvasWidth/2,msgBoxY+5,Graphics.HCENTER | Graphics.TOP);
    	g.setFont(contentFont);
    	g.drawString("Eat all cheese to",canvasWidth/2,msgBoxY+5+topMargin,Graphics.HCENTER | Graphics.TOP);
    	g.drawString("complete a level.",canvasWidth/2,msgBoxY+5+topMargin+lineHeight2,Graphics.HCENTER | Graphics.TOP);
    	g.drawString("There are 5 levels",canvasWidth/2,msgBoxY+5+topMargin+lineHeight2*2,Graphics.HCENTER | Graphics.TOP);
    	g.drawString("in each world."		,canvasWidth/2,msgBoxY+5+topMargin+lineHeight2*3,Graphics.HCENTER | Graphics.TOP);
    	g.drawString("Monsters get faster",canvasWidth/2,msgBoxY+5+topMargin+lineHeight2*4,Graphics.HCENTER | Graphics.TOP);
    	g.drawString("and smarter each level.",canvasWidth/2,msgBoxY+5+topMargin+lineHeight2*5,Graphics.HCENTER | Graphics.TOP);
		}
  	if(screen==3) {
    	Font headerFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	Font contentFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	int topMargin 		= headerFont.getHeight();
    	int msgBoxHeight 	= 5+topMargin+75+5;
			g.setColor(255,255,255);
			int msgBoxWidth = canvasWidth-10;
			if(msgBoxWidth>220) msgBoxWidth = 220;
			int msgBoxY 		= canvasHeight-msgBoxHeight-20;
			g.fillRoundRect(
				5,	// x
				msgBoxY,	// y
				msgBoxWidth,	// width
				msgBoxHeight,	// height
				10,
				10);
			g.fillArc(25,	msgBoxY+msgBoxHeight+2,10,10,0,360);
			g.fillArc(18,	msgBoxY+msgBoxHeight+9,7,7,0,360);
			g.fillArc(10,	msgBoxY+msgBoxHeight+14,5,5,0,360);
    	g.setColor(0,0,0);
    	g.setFont(headerFont);
    	g.drawString("Instructions"		,canvasWidth/2,msgBoxY+5,Graphics.HCENTER | Graphics.TOP);
    	// Each clip window shows one area of the sprite sheet, shifted into place by drawing the
    	// whole sheet at a negative offset. For example, a clip at x 10 with the sheet drawn at
    	// -118 shows sheet columns 128 to 136, and the y offset of -19 shows rows 19 to 27.
    	g.setClip(10,msgBoxY+5+topMargin,9,9);
			g.drawImage(game.spriteSheet,-118,msgBoxY+5+topMargin-19,Graphics.LEFT | Graphics.TOP);
    	g.setClip(10,msgBoxY+5+topMargin+15,15,12);
			g.drawImage(game.spriteSheet,-162,msgBoxY+5+topMargin+15-16,Graphics.LEFT | Graphics.TOP);
    	g.setClip(10,msgBoxY+5+topMargin+30,11,12);
			g.drawImage(game.spriteSheet,-151,msgBoxY+5+topMargin+30-16,Graphics.LEFT | Graphics.TOP);
    	g.setClip(10,msgBoxY+5+topMargin+45,12,12);
			g.drawImage(game.spriteSheet,-127,msgBoxY+5+topMargin+45-16,Graphics.LEFT | Graphics.TOP);
    	g.setClip(10,msgBoxY+5+topMargin+60,12,12);
			g.drawImage(game.spriteSheet,-139,msgBoxY+5+topMargin+60-16,Graphics.LEFT | Graphics.TOP);
    	g.setFont(contentFont);
    	// The clip is widened again to the clamped area before the labels are drawn, so the text
    	// is not cut to the last icon's window.
    	g.setClip(0,0,canvasWidth,canvasHeight);
    	g.drawString("Power up",30,msgBoxY+5+topMargin,Graphics.LEFT | Graphics.TOP);
    	g.drawString("Speed up",30,msgBoxY+5+topMargin+15,Graphics.LEFT | Graphics.TOP);
    	g.drawString("Extra life",30,msgBoxY+5+topMargin+30,Graphics.LEFT | Graphics.TOP);
    	g.drawString("+750",30,msgBoxY+5+topMargin+45,Graphics.LEFT | Graphics.TOP);
    	g.drawString("+1500",30,msgBoxY+5+topMargin+60,Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public final void keyPressed(int keyCode) {
		if(keyCode ==-11) {
			// key -11 is ignored
		} else {
			int gameAction = getGameAction(keyCode);
	  	if(screen==0) {
	  		if(keyCode ==-6) { // left soft key
	  			handleMenuAction(cursor);
	  			repaint();
	  			return;
	  		}
				switch(gameAction) {
					case DOWN 	: cursor++;
												// The cursor stops at row 4, which is EXIT.
												if(cursor>4) cursor=4;
												repaint();
												break;
					case FIRE 	: handleMenuAction(cursor);
												repaint();
												break;
					case UP	: cursor--;
										// The lower bound depends on whether CONTINUE is shown.
										if(hasSave==0 && cursor<1) cursor = 1;
										if(hasSave==1 && cursor<0) cursor = 0;
										repaint();
										break;
				}
	  	} else 
	  	if(screen==1 && keyReady) {
	  		screen = 0;
	  		repaint();
	  	} else 
	  	if(screen==2 && keyReady) {
	  		screen = 3;
	  		repaint();
	  	} else 
	  	if(screen==3 && keyReady) {
	  		screen = 0;
	  		repaint();
	  	}
  	}
  	System.gc();
	}
	public final void keyReleased(int keyCode) {
		keyReady = true;
	}

	/**
	 * Action numbers match the cursor rows 0 to 4. The callers repaint afterwards, so the screen
	 * changes here need no repaint of their own.
	 */
	public final void handleMenuAction(int action) {
		keyReady = false;
  	if(action==1) { // new game
  		// The splash image is dropped to free memory before the game takes over the display.
  		splash = null;
  		System.gc();
  		game.backgroundDirty = true;
			game.resetLevel();
  		midlet.showScreen(game);
  		return;
  	}
  	if(action==4) { // exit
  		splash = null;
			if(game!=null) {
				// Saving happens here because notifyDestroyed does not call destroyApp, so the
				// save in destroyApp would not run on this path.
				game.saveGame();
				saveScores();
			}
			midlet.notifyDestroyed();
  		return;
  	}
  	if(action==0) { // continue
  		splash = null;
  		System.gc();
  		// CONTINUE does nothing if no game exists.
  		if(game!=null) {
  			game.backgroundDirty = true;
  			midlet.showScreen(game);
  		}
  		return;
  	} 
  	if(action==2) { // high score
  		screen = 1;
  		return;
  	} 
  	// Opens the first instructions page. A key press after a release moves on to the item legend
  	// on screen 3.
  	if(action==3) { 
			screen = 2;
		}
	}

}
