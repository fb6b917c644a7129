/*
 * Walks the menu of one running MIDlet, started with a German locale, through its jobs in name
 * order, so each test begins on the screen the one before left and finds the settings and
 * highscores it stored. Screens are worked through Phone, and what the phone prints for light,
 * melodies and messages is read back from its printed output.
 */
package binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.BackgroundTask;
import unnamed.Dialog;
import unnamed.SettingsStore;

/**
 * The jobs of the menu, one test each, on one running MIDlet in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
	private static main midlet;

	@BeforeClass
	public static void start() {
		// no German texts ship, so English is loaded in their place
		midlet = Phone.start("de-DE");
	}

	@Test
	public void job1StartShowsTheMenuWithAllSettingsOn() {
		// The menu has five lines, an icon on the last one and an Exit key; the light prints on at
		// start.
		List menu = (List) Phone.current();
		assertEquals("Twins", menu.getTitle());
		assertEquals(5, menu.size());
		assertEquals("About", menu.getString(4));
		assertNotNull(menu.getImage(4));
		assertTrue(Phone.offers("Exit"));
		assertTrue(main.canvas.soundOn && main.canvas.vibrationOn);
		assertTrue(Phone.printed().contains("Light: on"));
	}

	@Test
	public void job2InstructionsAndAboutReturnToTheMenu() {
		Phone.select(3);
		assertEquals("Instructions", Phone.title());
		Phone.press("Back");
		assertEquals(midlet.menuList, Phone.current());

		Phone.select(4);
		// The About text names the language actually loaded, not the phone's locale.
		assertTrue(Phone.text().contains("Language: en\n"));
		Phone.press("Back");
		assertEquals(midlet.menuList, Phone.current());
	}

	@Test
	public void job3OptionsAreAppliedAndStored() {
		Phone.select(2);
		List options = (List) Phone.current();
		assertTrue(options.isSelected(0) && options.isSelected(1) && options.isSelected(2));
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(2, false);
		Phone.press("Back");

		assertEquals(midlet.menuList, Phone.current());
		assertTrue(Phone.printed().endsWith("Light: off\n"));
		assertFalse(main.canvas.soundOn);
		// A new store with keys 0 to 2 reads back the bytes written, 0, 1 and 0; the default 1 is
		// taken only for a key never stored.
		SettingsStore stored = new SettingsStore(midlet, new int[] {0, 1, 2});
		assertEquals(0, stored.getOrInit(0, (byte) 1));
		assertEquals(1, stored.getOrInit(1, (byte) 1));
		assertEquals(0, stored.getOrInit(2, (byte) 1));
		// a key that an update adds starts unset and takes its default
		assertEquals(1, new SettingsStore(midlet, new int[] {0, 1, 2, 3}).getOrInit(3, (byte) 1));
	}

	@Test
	public void job4HighscoresAreListedAndSent() {
		// An empty table shows a fixed text and offers no Send key.
		Phone.select(1);
		assertEquals("No entries yet.", Phone.text());
		assertFalse(Phone.offers("Send"));
		Phone.press("Back");

		// Adding straight to the midlet's table shows in the list the next time it opens.
		midlet.highscores.add("Ann", 300);
		Phone.select(1);
		assertEquals("1. Ann 300\n", Phone.text());
		// Send opens a number form; Send there with no number keeps the form, and Back returns to
		// the list.
		Phone.press("Send");
		assertEquals("Send highscores", Phone.title());
		Phone.press("Send");
		assertEquals("Send highscores", Phone.title());
		Phone.press("Back");
		assertEquals("Highscores", Phone.title());

		// With a number set, the printed message carries the table text and a Sent alert follows;
		// dismissing it returns to the list.
		Phone.press("Send");
		((TextField) ((Form) Phone.current()).get(0)).setString("0123");
		Phone.press("Send");
		assertTrue(Phone.printed().endsWith("SMS to 0123:\n1. Ann 300\n\n"));
		assertEquals("Sent", ((Alert) Phone.current()).getTitle());
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		assertEquals("Highscores", Phone.title());
		Phone.press("Back");
	}

	@Test
	public void job5AScoreAfterAGameIsEntered() {
		// A score of 500 after game over opens the name form; OK before a name is entered keeps
		// the form.
		main.canvas.score = 500;
		new BackgroundTask(BackgroundTask.GAME_OVER).start();
		Phone.waitFor("the name form", () -> "New highscore".equals(Phone.title()));
		Phone.press("OK");
		assertEquals("New highscore", Phone.title());
		((TextField) ((Form) Phone.current()).get(1)).setString(" Bob ");
		Phone.press("OK");
		Phone.waitFor("the list", () -> "Highscores".equals(Phone.title()));
		assertEquals("1. Bob 500\n2. Ann 300\n", Phone.text());

		// With score 0, game over leads straight to the list, without the name form.
		main.canvas.score = 0;
		Phone.press("Back");
		new BackgroundTask(BackgroundTask.GAME_OVER).start();
		Phone.waitFor("the list", () -> "Highscores".equals(Phone.title()));
		Phone.press("Back");
	}

	@Test
	public void job6DialogReturnsTheButtonPressed() throws Exception {
		// Dialog.show blocks until a button is pressed, so it runs on its own thread while the
		// test presses No; join waits 5 seconds at most.
		int[] result = {-1};
		Dialog dialog = new Dialog(Dialog.YES_NO, "Alert");
		dialog.addMessage("Really?");
		Thread shown = new Thread(() -> result[0] = dialog.show());
		shown.start();
		Phone.waitFor("the dialog", () -> "Alert".equals(Phone.title()));
		assertEquals("Really?", Phone.text());
		Phone.press("No");
		shown.join(5000);
		assertEquals(Dialog.NO, result[0]);
		assertEquals(midlet.menuList, Phone.current());
	}

	@Test
	public void job7ExitEndsTheMidlet() {
		// After Exit the host holds no context for the midlet.
		Phone.press("Exit");
		Phone.waitFor("the midlet's end", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
