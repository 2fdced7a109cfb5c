/*
 * Creates one SplashCanvas on the first start and shows it on every start, so a resumed MIDlet
 * reuses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private SplashCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new SplashCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
