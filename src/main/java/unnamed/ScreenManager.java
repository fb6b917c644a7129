/*
 * Holds the MIDlet's Display and switches screens on it. It also measures the screen size once, at
 * class load, with a blank canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ScreenManager {
	/**
	 * Fetched at class load, so the first use of this class must come after
	 * MidletBase.getInstance() can return the running MIDlet.
	 */
	private static Display display = Display.getDisplay(MidletBase.getInstance());

	private static int width, height;

	static {
		//measure the screen with a dummy canvas
		Canvas measureCanvas = new MeasureCanvas();
		width = measureCanvas.getWidth();
		height = measureCanvas.getHeight();
	}

	public static void show(Displayable screen) {
		display.setCurrent(screen);
	}

	public static Displayable getCurrent() {
		return display.getCurrent();
	}
}
