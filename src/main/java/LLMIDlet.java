/*
 * Shows one MainCanvas, built when the MIDlet is constructed, each time the app starts, and asks
 * it to save when the app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LLMIDlet extends MIDlet { 
	private Display display = null;
	
	private MainCanvas canvas = new MainCanvas(this);
		
	public final void startApp() {   
		// The Display is fetched on the first start, so showScreen works only after startApp has
		// run once.
		if (display==null) display=Display.getDisplay(this);
		showScreen(canvas);
	}
	   
	public final void pauseApp() {
	}
	   
	public final void destroyApp(boolean unconditional) {  
		canvas.saveGame();
	}
	
	public final void showScreen(Displayable displayable) {  
		System.gc();
		display.setCurrent(displayable);
	}
	
}
