package binary;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MidletBase;
import unnamed.ScreenManager;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, in this JVM, and works its screens as
 * the phone's keys would. What the Siemens stand-ins print is kept for the tests to read.
 */
class Phone {
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Starts the MIDlet with the given phone language and waits for its main menu. */
	static main start(String locale) {
		// Set before the host starts, so the MIDlet sees this locale.
		System.setProperty("microedition.locale", locale);
		// Output builds up over all tests, so tests compare from printed().length() taken before
		// an action.
		System.setOut(new PrintStream(printed, true));
		// Headless.main runs the host, so it gets a thread of its own. The system class loader
		// lets the tests reach the MIDlet's statics, such as MidletBase.getInstance.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "binary.main"}))
				.start();
		waitFor("the main menu", () -> MidletBase.getInstance() != null
				&& ((main) MidletBase.getInstance()).menuList != null
				&& current() == ((main) MidletBase.getInstance()).menuList);
		return (main) MidletBase.getInstance();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// It waits 15 seconds at most and polls every 20 ms. A timeout fails the test and names
		// the screen then shown.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what + "; the screen is " + current());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String printed() {
		return printed.toString();
	}

	static Displayable current() {
		return ScreenManager.getCurrent();
	}

	static String title() {
		return current().getTitle();
	}

	/** Selects a line of the list on screen, as the select key does. */
	static void select(int index) {
		List list = (List) current();
		// Marks the line, then gives SELECT_COMMAND, as the select key would.
		list.setSelectedIndex(index, true);
		act(List.SELECT_COMMAND, list);
	}

	/** Presses the soft key that the screen shows with this label. */
	static void press(String label) {
		Displayable screen = current();
		Command command = command(screen, label);
		if (command == null) {
			fail("no soft key " + label + " on " + screen.getTitle());
		}
		act(command, screen);
	}

	/** Presses and releases a key, through the host's event thread. */
	static void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(MidletBase.getInstance())
				.getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	static boolean offers(String label) {
		return command(current(), label) != null;
	}

	private static Command command(Displayable screen, String label) {
		// Displayable has no public list of its commands, so the host's getCommands is called by
		// reflection.
		Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			// The first exact match wins, so the labels on one screen must differ, as RulesTest
			// checks for the commands.
			if (command.getLabel().equals(label)) {
				return command;
			}
		}
		return null;
	}

	/** Gives the command, then waits a second at most for the next screen to be set. */
	private static void act(Command command, Displayable screen) {
		MIDletBridge.getMIDletAccess(MidletBase.getInstance()).getDisplayAccess()
				.commandAction(command, screen);
		long end = System.currentTimeMillis() + 1000;
		// This returns after a second even if the screen stays, as when a form keeps its input, so
		// callers check the screen themselves.
		while (current() == screen && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	/** The text of the form on screen: its items' texts, and its fields' labels. */
	static String text() {
		Form form = (Form) current();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// A StringItem gives its text and any other item only its label, so a field's content
			// is left out.
			text.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
		}
		return text.toString();
	}

	static Object get(Object object, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not in its superclasses.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object call(Object object, Class type, String name) {
		try {
			// The method is looked up on the given type, so a superclass's method can be called on
			// a subclass's object.
			Method method = type.getDeclaredMethod(name);
			method.setAccessible(true);
			return method.invoke(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
