/*
 * Drives the game canvas of one running MIDlet through a whole game from the menu, then through
 * single rules of a round, with the midlet, its canvas and the canvas's buffer graphics shared by
 * all tests. Most tests set a round with newRound, put the twins where they are needed with place,
 * and then feed keys straight to the canvas, call checkCollisions or render one frame, reading and
 * writing private fields through Phone.get and Phone.set. Sound and vibration are checked by what
 * the printed output gains during one step, so such tests take its length first and compare only
 * what follows.
 */
package binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ScreenManager;
import unnamed.SpiderGameCanvas;

/**
 * A game played from the menu, then the rules of a round, each driven frame by frame on the
 * canvas while no game loop runs.
 */
public class GameTest {
	private static main midlet;
	private static SpiderGameCanvas canvas;
	private static Graphics g;

	@BeforeClass
	public static void start() {
		// Starts the MIDlet once for the class; render calls in the tests draw into the canvas's
		// own buffer graphics.
		midlet = Phone.start("en");
		canvas = main.canvas;
		g = canvas.getBuffer();
	}

	@Test
	public void aGameIsPlayedFromTheMenuToTheHighscores() {
		midlet.showMenu();
		Phone.waitFor("the menu", () -> Phone.current() == midlet.menuList);
		Phone.select(0);
		// Choosing the first menu line starts a game; state 3 is what the test waits for as round
		// 1 in play.
		Phone.waitFor("round 1", () -> canvas.state == 3);
		assertEquals(2, canvas.board[6]);
		for (int i = 0; i < 5; i++) {
			Phone.key(Canvas.KEY_NUM4);
		}
		// Phone.key goes through the host's event thread, so the test waits for heroDirection to
		// read 3 instead of reading it at once.
		Phone.waitFor("the twins to turn", () -> (Integer) Phone.get(canvas, "heroDirection") == 3);
		int time = (Integer) Phone.get(canvas, "timeLeft");
		// A drop of more than five in timeLeft shows the game loop is running.
		Phone.waitFor("the time to run", () -> (Integer) Phone.get(canvas, "timeLeft") < time - 5);
		// The score of 100 must not survive leaving by Menu: the next game starts at round 0,
		// score 0 and 2 lives.
		canvas.score = 100;
		Phone.press("Menu");
		Phone.waitFor("the menu", () -> Phone.current() == midlet.menuList);

		Phone.select(0);
		Phone.waitFor("round 1", () -> canvas.state == 3);
		assertEquals(0, canvas.round);
		assertEquals(0, canvas.score);
		assertEquals(2, Phone.get(canvas, "lives"));
		// With no lives left and 2 on the timer, running out of time ends the game on the screen
		// titled Highscores.
		Phone.set(canvas, "lives", 0);
		Phone.set(canvas, "timeLeft", 2);
		Phone.waitFor("the highscores", () -> "Highscores".equals(Phone.title()));
	}

	@Test
	public void theBoardIsTheLevelOfTheRound() throws Exception {
		// Board cells are indexed row * 13 + column, so 13 is the first cell of the second row and
		// 129 the last cell of a 10-row board.
		newRound(12);
		// level 1, as for round 1: its top row is "...##.?......", its last cell a block
		assertEquals(0, canvas.board[2]);
		assertEquals(1, canvas.board[3]);
		assertEquals(2, canvas.board[6]);
		assertEquals(3, canvas.board[13]);
		assertEquals(1, canvas.board[129]);
		assertEquals(1, ((int[]) Phone.get(canvas, "enemyType"))[0]);
	}

	@Test
	public void theTwinsTurnFirstThenMoveMirroredUntilAWall() throws Exception {
		// place writes each twin's column into heroUnit and row into heroY, here columns 1 and 9
		// of row 7.
		newRound(0);
		// row 7 of level 0 is "......#......", row 6 above it "##.##.#.##.##"
		place(1, 7, 9, 7);
		// The first press in a new direction only turns the twins, so they stay put.
		key(Canvas.KEY_NUM6);
		assertTwins(1, 7, 9, 7);
		key(Canvas.KEY_NUM6);
		// Twin 0 moves right from 1 to 4 while twin 1 moves left from 9 and stops at 7, beside the
		// block in column 6.
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM6);
		assertTwins(4, 7, 7, 7);
		// The first up press turns; the second moves only twin 1, as column 7 of row 6 is open and
		// column 4 is a block.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM2);
		assertTwins(4, 7, 7, 6);
	}

	@Test
	public void aThrowTakesAWebAndFiveWebsBringTheBonus() throws Exception {
		newRound(0);
		// Twins at columns 2 and 10 of row 7, turned up, with a 3 put in the cell above twin 0.
		place(2, 7, 10, 7);
		key(Canvas.KEY_NUM2);
		canvas.board[6 * 13 + 2] = 3;
		canvas.soundOn = true;
		int printed = Phone.printed().length();
		// The throw scores 100, leaves 7 in the cells above both twins and prints its melody.
		key(Canvas.KEY_NUM5);
		assertEquals(100, canvas.score);
		assertEquals(7, canvas.board[6 * 13 + 2]);
		assertEquals(7, canvas.board[6 * 13 + 10]);
		assertTrue(Phone.printed().substring(printed).startsWith("Melody: 120 bpm, 58/4 13/4"));
		canvas.soundOn = false;
		printed = Phone.printed().length();
		// With sound off, a throw prints nothing.
		key(Canvas.KEY_NUM5);
		assertEquals(printed, Phone.printed().length());

		// With websHit at 4 the next web taken is the fifth, and one frame later exactly one board
		// cell holds 4.
		Phone.set(canvas, "websHit", 4);
		canvas.board[6 * 13 + 2] = 3;
		key(Canvas.KEY_NUM5);
		canvas.render(g);
		assertEquals(1, count(4));

		// the bonus taken: 800 points, then webs and enemies cost nothing
		canvas.board[7 * 13 + 2] = 4;
		canvas.checkCollisions();
		assertEquals(1000, canvas.score);
		// A 3 under twin 1 and a type-2 enemy at its spot add 300, clear the cell and remove the
		// enemy, and the state stays 3 rather than a life being lost.
		canvas.board[7 * 13 + 10] = 3;
		((int[]) Phone.get(canvas, "enemyType"))[0] = 2;
		((int[]) Phone.get(canvas, "enemyUnit"))[0] = 2;
		((int[]) Phone.get(canvas, "enemyY"))[0] = 7;
		canvas.checkCollisions();
		assertEquals(1300, canvas.score);
		assertEquals(0, canvas.board[7 * 13 + 10]);
		assertEquals(0, ((int[]) Phone.get(canvas, "enemyType"))[0]);
		assertEquals(3, canvas.state);
	}

	@Test
	public void bothTwinsHomeClearTheRound() throws Exception {
		// Twins at columns 7 and 5 of row 0: the check and one frame bring 990 points, a melody,
		// round 1 and state 2.
		newRound(0);
		canvas.soundOn = true;
		place(7, 0, 5, 0);
		canvas.checkCollisions();
		int printed = Phone.printed().length();
		canvas.render(g);
		assertEquals(990, canvas.score);
		assertTrue(Phone.printed().substring(printed).startsWith("Melody: 120 bpm, 58/4 24/4"));
		assertEquals(1, canvas.round);
		assertEquals(2, canvas.state);
	}

	@Test
	public void anEnemyTwoWebbedTwinsOrTheTimeCostALife() throws Exception {
		// Enemy 0 put in twin 1's column on row 9 sets state 6; the next frame vibrates 500 ms,
		// takes a life and moves to state 2.
		newRound(1);
		canvas.vibrationOn = true;
		int[] twinUnit = (int[]) Phone.get(canvas, "heroUnit");
		((int[]) Phone.get(canvas, "enemyUnit"))[0] = twinUnit[1];
		((int[]) Phone.get(canvas, "enemyY"))[0] = 9;
		canvas.checkCollisions();
		assertEquals(6, canvas.state);
		int printed = Phone.printed().length();
		canvas.render(g);
		assertEquals("Vibrator: 500 ms\n", Phone.printed().substring(printed));
		assertEquals(1, Phone.get(canvas, "lives"));
		assertEquals(2, canvas.state);

		canvas.setState(3);
		// A 3 at columns 5 and 7 of row 9 also sets state 6.
		canvas.board[9 * 13 + 5] = 3;
		canvas.board[9 * 13 + 7] = 3;
		canvas.checkCollisions();
		assertEquals(6, canvas.state);

		canvas.vibrationOn = false;
		newRound(0);
		// A timer at 1 runs out in one frame; with vibration off the next frame prints nothing.
		Phone.set(canvas, "timeLeft", 1);
		canvas.render(g);
		assertEquals(6, canvas.state);
		printed = Phone.printed().length();
		canvas.render(g);
		assertEquals(printed, Phone.printed().length());
	}

	@Test
	public void theLastLifeOrTheLastRoundEndsTheGame() throws Exception {
		// The canvas must be on screen first; with no lives left, one loop step from state 6 ends
		// the game at the highscores.
		ScreenManager.show(canvas);
		Phone.waitFor("the game", () -> canvas.isShown());
		newRound(0);
		Phone.set(canvas, "lives", 0);
		canvas.setState(6);
		canvas.runLoop(g);
		Phone.waitFor("the highscores", () -> "Highscores".equals(Phone.title()));

		ScreenManager.show(canvas);
		Phone.waitFor("the game", () -> canvas.isShown());
		// One loop step from state 4 in round 33 brings round 34, which ends the game at the name
		// form.
		newRound(33);
		canvas.setState(4);
		canvas.runLoop(g);
		assertEquals(34, canvas.round);
		Phone.waitFor("the name form", () -> "New highscore".equals(Phone.title()));
	}

	/**
	 * resetGame keeps the round set just before, so the board is built from that round's level.
	 */
	private static void newRound(int round) throws Exception {
		canvas.round = round;
		canvas.resetGame();
		canvas.setState(3);
	}

	/**
	 * The arrays are the canvas's own, so writing them moves the twins at once.
	 */
	private static void place(int x0, int y0, int x1, int y1) {
		int[] unit = (int[]) Phone.get(canvas, "heroUnit");
		int[] y = (int[]) Phone.get(canvas, "heroY");
		unit[0] = x0;
		y[0] = y0;
		unit[1] = x1;
		y[1] = y1;
	}

	/**
	 * Compares all four coordinates as one string, so a failure shows both twins.
	 */
	private static void assertTwins(int x0, int y0, int x1, int y1) {
		int[] unit = (int[]) Phone.get(canvas, "heroUnit");
		int[] y = (int[]) Phone.get(canvas, "heroY");
		assertEquals(x0 + "," + y0 + " " + x1 + "," + y1,
				unit[0] + "," + y[0] + " " + unit[1] + "," + y[1]);
	}

	/**
	 * Calls the canvas's handlers on the test thread, unlike Phone.key, so the tests read the
	 * result right after.
	 */
	private static void key(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	private static int count(int cell) {
		int n = 0;
		for (int i = 0; i < canvas.board.length; i++) {
			if (canvas.board[i] == cell) {
				n++;
			}
		}
		return n;
	}
}
