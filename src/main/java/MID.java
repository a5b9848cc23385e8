/*
 * MIDlet entry point that keeps itself and its Display in static fields and shows a new
 * MainCanvas. It forwards start, pause and destroy to that canvas's engine.
 */
import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

public class MID extends MIDlet {

	public static boolean midp2Enabled;
	public static MID instance;
	public static Display display;

	public MID() {
		instance = this;

		String midpVersion = System.getProperty("microedition.profiles");
		MID.midp2Enabled = (midpVersion != null) && (midpVersion.indexOf("2") != -1);

		// midp2Enabled is set before this line because the MainCanvas constructor reads it to
		// choose full-screen mode.
		display = Display.getDisplay(this);
		display.setCurrent(new MainCanvas());
	}

	protected void startApp() {
		MainCanvas.instance.gameController.resume();
	}

	protected void pauseApp() {
	    MainCanvas.instance.gameController.pause();
	}

	protected void destroyApp(boolean unconditional) {
	    MainCanvas.instance.gameController.destroy();
	}
}
