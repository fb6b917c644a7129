package unnamed;

/**
 * Packs colour components into the value that Graphics.setColor takes.
 */
public class ColorUtil {

	public static int rgb(int r, int g, int b) {
		// Each component must be in 0..255, or it spills into the next: rgb(0, 0, 256) equals
		// rgb(0, 1, 0).
		return (r << 16) | (g << 8) | b;
	}
}
