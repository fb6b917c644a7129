package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the midlet. It keeps the running instance for classes that have no reference to it and
 * runs init once, the first time the midlet is started.
 */
public abstract class MidletBase extends MIDlet {
	private static MidletBase instance;
	private boolean started;

	public MidletBase() {
		// Set when the MIDlet is constructed, so getInstance gives null before then.
		instance = this;
	}

	public static MidletBase getInstance() {
		return instance;
	}

	public abstract void init();

	protected void startApp() {
		// startApp runs again after every pause. The flag keeps init to the first start.
		if (!started) {
			started = true;
			// init runs on a thread of its own, so that it may wait for the user (Dialog.show)
			// while the event thread delivers commands and paints
			new Thread() {
				public void run() {
					init();
				}
			}.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
