/*
 * Wraps a Canvas with an off-screen image and turns key and soft-key events into a bit mask plus
 * onAction callbacks. Digit keys use bits 0x1 to 0x800 and game actions use 0x10000 to 0x100000.
 * The two soft-key commands use 0x200000 and 0x400000. Subclasses draw into getBuffer, read the
 * mask with pollKeys, and may override onAction for event-driven handling. paint copies the buffer
 * to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class subclasses Canvas and listens to command events, but it's not
// a wrapper for Canvas. It only checks for commands on the Canvas and passes
// key events in a predictable format.

public abstract class GameCanvas extends Canvas implements CommandListener {
	private boolean listening; //if actions are set to listen
	private Command leftCommand, rightCommand;

	/**
	 * Updated on the UI event thread by key and command events and read through pollKeys; a bit
	 * stays set from press until release.
	 */
	private int keys; //polled keys

	//double buffering image
	private Image buffer = Image.createImage(getWidth(), getHeight());


	/**
	 * Key 0 is the left soft key, as a BACK command, and key 1 the right one, as an OK command.
	 * The old command is removed first, and a null or empty label leaves that side without a
	 * command.
	 */
	public final void setSoftKey(int key, String label) {
		if (!listening) {
			this.setCommandListener(this);
		}
		
		//Remove old keys
		if (key == 0) {
			if (leftCommand != null) {
				this.removeCommand(leftCommand);
			}
			//Add softkey if a label is given
			if (label != null && !label.equals("")) {
				leftCommand = new Command(label, Command.BACK, 2);
				this.addCommand(leftCommand);
			}
		} else if (key == 1) {
			if (rightCommand != null) {
				this.removeCommand(rightCommand);
			}
			//Add softkey if a label is given
			if (label != null && !label.equals("")) {
				rightCommand = new Command(label, Command.OK, 1);
				this.addCommand(rightCommand);
			}
		}
	}

	public void onAction(int type, int key) {
	}

	/* poll the keys, releasing pressed soft keys
	 */
	public final int pollKeys() {
		int curKeys = keys;
		//check COMMANDS
		if ((keys & 0x200000) != 0) {
			keys &= ~0x200000;
			onAction(RELEASE, COMMAND_LEFT);
		}
		if ((keys & 0x400000) != 0) {
			keys &= ~0x400000;
			onAction(RELEASE, COMMAND_RIGHT);
		}
		return curKeys;
	}

	/* clear polled keys
	 */
	public final void clearKeys() {
		keys = 0;
	}

	public final Graphics getBuffer() {
		return buffer.getGraphics();
	}

	public final void keyPressed(int key) {
		handleKey(key, true);
	}

	public final void keyReleased(int key) {
		handleKey(key, false);
	}

	private void handleKey(int key, boolean press) {
		// Game actions are checked first and each case returns. A key the phone maps to a game
		// action, such as a digit used for UP, is reported only as that action and never as the
		// digit.
		switch (getGameAction(key)) {
			case Canvas.UP:
				if (press) {
					keys |= 0x20000;
					onAction(PRESS, UP);
				} else {
					keys &= ~0x20000;
					onAction(RELEASE, UP);
				}
				return;
	
			case Canvas.LEFT:
				if (press) {
					keys |= 0x10000;
					onAction(PRESS, LEFT);
				} else {
					keys &= ~0x10000;
					onAction(RELEASE, LEFT);
				}
				return;
	
			case Canvas.RIGHT:
				if (press) {
					keys |= 0x40000;
					onAction(PRESS, RIGHT);
				} else {
					keys &= ~0x40000;
					onAction(RELEASE, RIGHT);
				}
				return;
	
			case Canvas.DOWN:
				if (press) {
					keys |= 0x80000;
					onAction(PRESS, DOWN);
				} else {
					keys &= ~0x80000;
					onAction(RELEASE, DOWN);
				}
				return;
	
			case Canvas.FIRE:
				if (press) {
					keys |= 0x100000;
					onAction(PRESS, FIRE);
				} else {
					keys &= ~0x100000;
					onAction(RELEASE, FIRE);
				}
				return;
		}

		// test if this is a NON-GAME key
		switch (key) {
			case Canvas.KEY_NUM0:
				if (press) {
					keys |= 1;
					onAction(PRESS, NUM0);
				} else {
					keys &= ~1;
					onAction(RELEASE, NUM0);
				}
				return;
	
			case Canvas.KEY_NUM1:
				if (press) {
					keys |= 2;
					onAction(PRESS, NUM1);
				} else {
					keys &= ~2;
					onAction(RELEASE, NUM1);
				}
				return;
	
			case Canvas.KEY_NUM2:
				if (press) {
					keys |= 4;
					onAction(PRESS, NUM2);
				} else {
					keys &= ~4;
					onAction(RELEASE, NUM2);
				}
				return;
	
			case Canvas.KEY_NUM3:
				if (press) {
					keys |= 8;
					onAction(PRESS, NUM3);
				} else {
					keys &= ~8;
					onAction(RELEASE, NUM3);
				}
				return;
	
			case Canvas.KEY_NUM4:
				if (press) {
					keys |= 0x10;
					onAction(PRESS, NUM4);
				} else {
					keys &= ~0x10;
					onAction(RELEASE, NUM4);
				}
				return;
	
			case Canvas.KEY_NUM5:
				if (press) {
					keys |= 0x20;
					onAction(PRESS, NUM5);
				} else {
					keys &= ~0x20;
					onAction(RELEASE, NUM5);
				}
				return;
	
			case Canvas.KEY_NUM6:
				if (press) {
					keys |= 0x40;
					onAction(PRESS, NUM6);
				} else {
					keys &= ~0x40;
					onAction(RELEASE, NUM6);
				}
				return;
	
			case Canvas.KEY_NUM7:
				if (press) {
					keys |= 0x80;
					onAction(PRESS, NUM7);
				} else {
					keys &= ~0x80;
					onAction(RELEASE, NUM7);
				}
				return;
	
			case Canvas.KEY_NUM8:
				if (press) {
					keys |= 0x100;
					onAction(PRESS, NUM8);
				} else {
					keys &= ~0x100;
					onAction(RELEASE, NUM8);
				}
				return;
	
			case Canvas.KEY_NUM9:
				if (press) {
					keys |= 0x200;
					onAction(PRESS, NUM9);
				} else {
					keys &= ~0x200;
					onAction(RELEASE, NUM9);
				}
				return;
	
			case Canvas.KEY_STAR:
				if (press) {
					keys |= 0x400;
					onAction(PRESS, STAR);
				} else {
					keys &= ~0x400;
					onAction(RELEASE, STAR);
				}
				return;
	
			case Canvas.KEY_POUND:
				if (press) {
					keys |= 0x800;
					onAction(PRESS, POUND);
				} else {
					keys &= ~0x800;
					onAction(RELEASE, POUND);
				}
				return;
		}
	}

	public final void paint(Graphics g) {
		// Drawing into getBuffer shows up only when the canvas is next painted.
		g.drawImage(buffer,  0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// Only the canvas's own two soft-key commands set bits; any other command or screen is
		// ignored.
		if (disp == this) {
			if (cmd == leftCommand) {
				keys |= 0x200000;
				onAction(PRESS, COMMAND_LEFT);
			} else if (cmd == rightCommand) {
				keys |= 0x400000;
				onAction(PRESS, COMMAND_RIGHT);
			}
		}
	}

	/**
	 * Action codes for onAction: the digits, star and pound use 0x0 to 0xB, and the directions,
	 * fire and soft keys use 0x10 to 0x16. PRESS and RELEASE form a separate type argument, so
	 * NUM0 and PRESS both being 0 does not clash.
	 */
	public static final int 
		PRESS					= 0x0,
		RELEASE					= 0x1,

		NUM0					= 0x0,
		NUM1					= 0x1,
		NUM2					= 0x2,
		NUM3					= 0x3,
		NUM4					= 0x4,
		NUM5					= 0x5,
		NUM6					= 0x6,
		NUM7					= 0x7,
		NUM8					= 0x8,
		NUM9					= 0x9,
		STAR					= 0xA,
		POUND					= 0xB,
		LEFT					= 0x10,
		UP						= 0x11,
		RIGHT					= 0x12,
		DOWN					= 0x13,
		FIRE					= 0x14,
		COMMAND_LEFT			= 0x15,
		COMMAND_RIGHT			= 0x16;
}
