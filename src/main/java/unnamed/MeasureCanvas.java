/*
 * A blank canvas used only to read the screen size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MeasureCanvas extends Canvas {
	public void paint(Graphics g) {
		return; //dummy paint
	}
}
