package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Creates simple buttonized dialogs with optional messages
// Once shown, show() blocks until a button is pressed and returns
// the result code of that button.

public class Dialog implements CommandListener {
	// Dialog types
	public static final int
		ALERT = 0, CONTENT = 1, CONFIRMATION = 2,
		YES_NO = 3, YES_NO_CANCEL = 4;

	// Result codes returned by show()
	public static final int
		
		CANCEL = 1,
		//yes/no/cancel
		YES = 2, NO = 3;

	public static String
		//these can be modified to support other languages
		okLabel = "OK",
		cancelLabel = "Cancel",
		yesLabel = "Yes",
		noLabel = "No";

	private Displayable previous;
	private Form form;
	private volatile int result = -1;


	/**
	 * Cases fall through on purpose: YES_NO_CANCEL also adds yes and no. The other types get only
	 * OK.
	 */
	public Dialog(int type, String title) {
		previous = ScreenManager.getCurrent();
		form = new Form(title);
		form.setCommandListener(this);

		switch (type) {
			case YES_NO_CANCEL:
				form.addCommand(new Command(cancelLabel, Command.CANCEL, 3));
			case YES_NO:
				form.addCommand(new Command(yesLabel, Command.OK, 1));
				form.addCommand(new Command(noLabel, Command.BACK, 2));
				break;
			case CONFIRMATION:
			case CONTENT:
			case ALERT:
				form.addCommand(new Command(okLabel, Command.OK, 1));
		}
	}

	public void addMessage(String message) {
		//replace a previous message
		if (form.size() == 1) {
			form.delete(0);
		}
		form.append(message);
	}

	/**
	 * Busy-waits on the calling thread until commandAction sets the result. It must not be called
	 * on the event thread, or no command can ever arrive. The form is shown from another thread
	 * after 150 ms.
	 */
	public int show() {
		this.result = -1;
		//show the form from another thread after a short delay
		new Thread() {
			public void run() {
				try { sleep(150); } catch (InterruptedException e) {
					//ignored
				}
				ScreenManager.show(form);
			}
		}.start();

		//wait for user to press button
		while (result == -1) {
			Thread.yield();
		}

		//show previous screen
		ScreenManager.show(previous);

		return result;
	}

	/**
	 * Results are matched by label, so the four labels must all be different. OK gives 0.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		String label = cmd.getLabel();
		if (label.equals(okLabel)) {
			this.result = 0;
		} else if (label.equals(yesLabel)) {
			this.result = YES;
		} else if (label.equals(noLabel)) {
			this.result = NO;
		} else if (label.equals(cancelLabel)) {
			this.result = CANCEL;
		}
	}
}
