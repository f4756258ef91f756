/*
 * Forwards the MIDlet lifecycle to the static GameCanvas state: construction builds and
 * initialises the canvas once, start shows it, pause hides it and destroy runs the exit sequence.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
	
	public MainApp() {
		if (GameCanvas.instance == null) {
			GameCanvas.instance = new GameCanvas(this);
			GameCanvas.init();
			GameCanvas.display = null;
		}
	}


	public void startApp() {
		if (GameCanvas.display == null) {
			GameCanvas.display = Display.getDisplay(this);
			GameCanvas.display.setCurrent(GameCanvas.instance);
		}
		GameCanvas.instance.showNotify();
	}
	

	public void destroyApp(boolean unconditional) {
		GameCanvas.exit();
	}


	public void pauseApp() {
		GameCanvas.instance.hideNotify();
	}
}
