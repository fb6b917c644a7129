/*
 * Checks the text bundle and the highscore table directly, with the MIDlet started once so
 * resources load through it.
 */
package binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Highscores;
import unnamed.TextBundle;

/**
 * The rules the menu's jobs rest on: the texts and the highscore table.
 */
public class RulesTest {
	private static main midlet;

	@BeforeClass
	public static void start() {
		midlet = Phone.start("en");
	}

	@Test
	public void textsFallBackFillTheirPlaceholdersAndKeepLabelsApart() throws Exception {
		TextBundle texts = new TextBundle();
		assertTrue(texts.load(midlet, "/text/en.bin"));
		// A missing resource returns false and keeps the English texts, so the About lines are
		// still found, with app.locale replaced by xx.
		assertFalse(texts.load(midlet, "/text/xx.bin"));
		assertArrayEquals(new String[] {"About", "Twins", "Version 1.0", "Language: xx"},
				texts.get("frmAbout", new String[] {"app.locale"}, new String[] {"xx"}));
		// A set drops duplicates, so six keys must give six different labels.
		Set<String> labels = new HashSet<String>();
		String[] keys = {"cmdExit", "cmdOK", "cmdBack", "cmdSend", "cmdMenu", "cmdContinue"};
		for (int i = 0; i < keys.length; i++) {
			labels.add(texts.get(keys[i])[0]);
		}
		assertEquals(keys.length, labels.size());
	}

	@Test
	public void highscoresKeepTheBestFiveInOrder() {
		Highscores table = new Highscores();
		// Equal scores keep the earlier entry first, so p1 stays above p3; once five entries are
		// held, only a score above the last, 100, qualifies.
		int[] scores = {300, 500, 100, 500, 200};
		for (int i = 0; i < scores.length; i++) {
			assertTrue(table.qualifies(scores[i]));
			table.add("p" + i, scores[i]);
		}
		assertFalse(table.qualifies(100));
		assertTrue(table.qualifies(101));
		table.add("p5", 400);
		String expected = "1. p1 500\n2. p3 500\n3. p5 400\n4. p0 300\n5. p4 200\n";
		assertEquals(expected, table.sendMessage);
		// A new table reads the stored record back and builds the same message.
		assertEquals(expected, new Highscores().sendMessage);
	}
}
