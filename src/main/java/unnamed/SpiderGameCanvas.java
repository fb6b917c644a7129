/*
 * Runs a grid game in which two mirrored hero pieces must both reach the top row while enemies
 * roam and webs trap them, drawing everything into an off-screen buffer. The game is a state
 * machine: setState prepares each state once, runLoop calls render repeatedly until finish is set,
 * and onAction turns key presses into hero moves and stone throws between frames. State 2 unpacks
 * a level into the 130-cell board, state 3 plays one frame per call (moveEnemies, incremental
 * redraw, then checkCollisions), and states 4 to 7 show results and choose the next state. Shared
 * state such as board, the hero and enemy arrays, score and the timers is read and written by all
 * of these methods.
 */
package unnamed;

import binary.main;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpiderGameCanvas extends GameCanvas {

	/**
	 * Slots follow the name order in loadImages. The game-over picture goes to gameOverImage
	 * instead, so the last slot stays empty.
	 */
	private Image images[] = new Image[19];
	private Image gameOverImage;
	private int polledKeys = 0;
	
	private Font font;
	private int fontBaseline;
	private int textY;
	
	private Random random;
	
	private int screenWidth;
	private int screenHeight;
		
	private int boardLeft;
	/**
	 * Pixel row of the board's top edge; each cell is 6 pixels, so row y starts at y*6+boardTop.
	 */
	private int boardTop = 16;
	
	/**
	 * Frame counter for the title wipe in state 0, reset to 0 by every setState call.
	 */
	private int wipeStep;
	
	public int round;
	private int lives;
	public int score;
	private int timeLeft;
	private int websHit;
	/**
	 * Lifetime of a spawned bonus, counted down as bonus cells are drawn in state 3.
	 */
	private int bonusTimer;
	/**
	 * Power-up frames left after a bonus is collected; while positive, heroes flash, webs and
	 * enemies can be walked into for points, and swapping is blocked.
	 */
	private int pwTimer;
	
	private int clearColor = ColorUtil.rgb(0, 0, 0);
	
	private long roundScreenStart = -1;
	private long gameoverScreenStart = -1;	
	
	private boolean finish;
		
	public boolean soundOn = true;
	public boolean vibrationOn = true;
	
	private Melody roundClearMelody;
	private Melody throwMelody;
	
	private int heroUnit[] = new int[2];
	private int heroY[] = new int[2];
	/**
	 * 1 while a hero stands on a web: it can neither move nor throw, and the round fails when both
	 * are 1.
	 */
	private int heroDead[] = new int[2];
	private int heroDirection;
	
	private int prevHeroUnit[] = new int[2]; 
	private int prevHeroY[] = new int[2]; 
	
	private int enemyUnit[] = new int[8];
	private int enemyY[] = new int[8];
	private int prevEnemyUnit[] = new int[8];
	private int prevEnemyY[] = new int[8];
	private int enemyType[] = new int[8];
	private int enemyDirection[] = new int[8];
	private int enemyDuration[] = new int[8];
	private int enemyTimer[] = new int[8];
	
	/**
	 * Set to 1 when a type 3 enemy takes a step and cleared after it swaps the heroes, so one step
	 * causes at most one swap.
	 */
	private int swap;
	
	public int state;
	
	   public int nextState = 0; 
	   /**
	    * 13 columns by 10 rows, row-major (index = y*13 + x). Values: 0 empty, 1 block, 3 web, 4
	    * bonus, 5 and above a thrown stone counting down.
	    */
	   public int[] board = new int[130];
	   // per level: 8 ints of 16 two-bit cells each, then the value of the last cell
	   public int[][] levels = {{524309, 353702980, 1413791760, 1393749, 66309, 340071424, 268440917, 1426063616, 0, }, {21495860, 286331351, 1145323548, 320164948, 1304494084, 1196708113, 471036996, 1146097920, 1, }, {524293, 356992068, 1967964176, 1091912977, 1086439428, 1145396416, -804514475, 1145045248, 3, }, {21495828, 21250321, 1364395216, 55592020, 1170325696, 1163153872, -603765692, 1413480716, 0, }, {13156549, 1158746385, 1162096656, -1069202159, -1055849404, 1146966028, 470553684, 1145356565, 1, }, {1279787009, 491015492, 1162875100, 7685205, 1074855997, 1431654448, 469783876, 1430307072, 0, }, {574212, 1158955345, 1163329552, -1068415660, 1124188609, 1162102528, -787394236, 1950400784, 1, }, {574724, 1360019792, 1976566864, 1129387285, 852033, 1416975552, 281232469, 1426063667, 0, }, {4718609, 286331972, 1162088668, 13976901, 12651717, 1162155792, -603765691, 1158676739, 0, }, {527441, 491853140, 1950810140, 320165189, 905413, 1413826304, 269686100, 1145045264, 0, }, {723972, 1360281924, 1146556432, -1018931875, 901121, 1413764096, 318784597, 1371537667, 0, }, {50857745, 1372656709, 1145319453, 22299733, 1073807617, -716946240, 487674996, 1950400784, 1, }};
	   public int loopRunning;
	   private boolean hidden;
	   
	   public void initScreen() throws Exception {
		
		Graphics g = getBuffer();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontBaseline = font.getBaselinePosition();
		textY = (getHeight() - font.getHeight()) / 2 + fontBaseline;
		g.setFont(font);
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Centers the 78-pixel-wide board (13 cells of 6 pixels); for example, a 101-pixel screen
		// gives (101-78)/2 = 11.
		boardLeft = (screenWidth - (30*2)-18) / 2;
				
		fillArea(g, 0, 0, screenWidth, screenHeight);
		repaint();
		serviceRepaints();
		
		MelodyComposer composer = new MelodyComposer();
		composer.setBPM(120);
		composer.appendNote(58, 4);
		composer.appendNote(24, 4);
		composer.appendNote(28, 4);
		composer.appendNote(58, 4);
		composer.appendNote(36, 4);
		composer.appendNote(40, 4);
		composer.appendNote(58, 4);
		composer.appendNote(48, 4);
		composer.appendNote(52, 9);
		// Create the Melody
		roundClearMelody = composer.getMelody();
		composer.resetMelody(); // Reuse the MelodyComposer
		composer.setBPM(120);
		composer.appendNote(58, 4);
		composer.appendNote(11 + 2, 4);
		composer.appendNote(11 + 2, 4);
		throwMelody = composer.getMelody();
	}

	
	
	public void runStartup() {
		Graphics g = getBuffer();	
		try {
			loadImages(g, 0);
			setState(0);
			
			random = new Random();
			runLoop(g);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawCenteredText(String s, Graphics g, int y) {
		fillArea(g, 0, (screenHeight - font.getHeight()) / 2 - 2, getWidth(),
				font.getHeight() + 6);
		g.setColor(ColorUtil.rgb(128, 128, 128));
		g.drawString(s, screenWidth / 2 + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.drawString(s, screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0x000000);
	}

	/**
	 * Returns a value from 0 to max-1. The remainder of a negative nextInt is negative, so abs
	 * folds it back, e.g. -7 % 4 = -3 becomes 3. A max of 0 yields 0 instead of dividing by zero.
	 */
	private int randomInt(int max) {
		if (max != 0)
			return Math.abs(random.nextInt() % max);
		else
			return 0;
	}
	

	
	private void setSoftKeys(String left, String right) {
		setSoftKey(0, left);
		setSoftKey(1, right);
	}

	/**
	 * Loads every image in a fixed order and advances a progress bar after each one, repainting so
	 * the bar is visible during loading.
	 */
	public void loadImages(Graphics g, int progress) throws Exception {
		
		String imageNames[] = { "title", "bg", "block", "ma0", "ma3", "ma2",
				"ma1", "gu0", "gu1", "gu2", "gu3", "spider", "fire", "bird",
				"web", "sp", "heart", "kujira", "gameover" };
		int lastImage = imageNames.length - 1;
		int x = 0;
		// Per-image bar width, e.g. a 101-pixel screen gives (101-8)/2/18 = 2 pixels, making the
		// full bar wLine2 = 2*18+3 = 39 wide; it is kept at least 1.
		int wLine = (getWidth() - 4 - 4) / 2 / lastImage;
		if (wLine == 0)
			wLine = 1;
		int wLine2 = wLine * lastImage + 1 + 2;

		int border = 2;
		int yLine = 5;

		int y = (getHeight() - g.getFont().getHeight() - border - yLine) / 2;
		int dist = 6;
		
		int yStatus = g.getFont().getHeight();
		int x2;
		int y2;
		
		x2 = (screenWidth - wLine2 - 9) / 2;
		y2 = y + yStatus + dist;
		
		fillArea(g, 0, 0, screenWidth, screenHeight);
		
		g.setColor(0x000000);

		// load the images
		for (int i = 0; i < imageNames.length; i++) {
			if (imageNames[i].equals("gameover") == false) {
				images[i] = Image.createImage("/images/" + imageNames[i]
						+ ".png");
			} 
			else {
				gameOverImage = Image.createImage("/images/" + imageNames[i] + ".png");
			}
			x++;

			g.setFont(font);
			g.setColor(0xde005a);
			g.drawString("Loading ...", screenWidth / 2, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawRect(x2, y2, wLine2 + 1 + border, yLine + 1);
			g.fillRect(x2 + border, y2 + border, x * wLine, yLine - 3);

			repaint();
			serviceRepaints();
		}
		
		System.gc();
	}

	public void resetGame() throws Exception {
		// start a new game with 2 spare lives and 0 points
		lives = 2;
		score = 0;
		polledKeys = 0;
		setState(2);
	}

	/**
	 * Draws one frame of the current state. Most cases fall through to the repaint at the end,
	 * while cases 4, 6 and 12 return because they either repaint themselves or draw nothing.
	 */
	public synchronized void render(Graphics g) throws Exception {
		int centerX = getWidth() / 2;
		
		switch (state) {
		
		case 0: {
			
			Thread.sleep(100);
			g.drawImage(images[0], centerX, 0, Graphics.TOP | Graphics.HCENTER);
			
			// wipe in
			g.setColor(0x000000);
			// Each 8-pixel strip keeps a black bar of width 8-wipeStep over the title, so after
			// eight frames the picture is fully revealed and state 1 begins.
			for (int i = 0; i < screenWidth/8+1; i++) {
			g.fillRect(i*8, 0, 8-wipeStep, screenHeight);
			}

			wipeStep++;
			
			if (wipeStep==8) {
				setState(1);
			}
			
		} break;
		
		case 1: {
					
		   	g.drawImage(images[0], centerX, 0, Graphics.TOP | Graphics.HCENTER);
			if (roundScreenStart == -1) roundScreenStart = System.currentTimeMillis();
			
			// Leaves the title after any key press recorded by onAction or after 4 seconds.
			if (polledKeys != 0 || System.currentTimeMillis() > roundScreenStart + 4000) {
				setState(12);
				break;
			}
			
			Thread.sleep(50);

		} break;

		case 2: {
			
			// round start screen
			polledKeys = 0;
			clearKeys();
			
			fillArea(g, 0, 0, screenWidth, screenHeight);
			
			drawCenteredText("Round " + (round+1) + "", g, textY);
			repaint();
			serviceRepaints();
			Thread.sleep(1000);
			setState(3);
			// State 2 runs only once per round: switch to play and do one full redraw, after which
			// state 3 redraws only what changes.
			drawBoard(g);
			
		} break;
		
		case 3: {
			Thread.sleep(100);
			
			/*
			 * Bonus		
			 */
			if (pwTimer>0) pwTimer--;		
				
			// A stone set to 7 by a throw drops to 6 and then to 5 on the next frames; on reaching
			// 5 it is cleared to 0 and its cell erased, so a stone lasts three frames.
			for (int i=0;i<130;i++) {
				
				if (board[i]>5) {
					board[i]--;
				}
				else {
				if (board[i]==5) {
					board[i] = 0;
					int x = i%13;
					int y = i/13;
					fillArea(g, x*6+boardLeft, y*6+boardTop, 5, 5);
				} 
				}
			}
			// Every five webs hit by stones spawn a bonus on a random cell that is not the
			// home-marker cell 6, a block, a web or a hero.
			if (websHit>=5) {
				int[] pos = new int[130];
				int z = 0;
				for (int y=0;y<10;y++) {

					int yL = y*13;
					for (int x=0;x<13;x++) {
						// conditions under which bonus does not appear
						if (yL+x==0x06 
								|| (board[yL+x])==0x01 || (board[yL+x])==0x03 
								|| (heroUnit[0]==x && heroY[0]==y) || (heroUnit[1]==x && heroY[1]==y) 
						) continue;
						pos[z] = yL+x;
						z++;
					}
				}
				// z counts the candidate cells collected above, and randomInt(z) picks one of them.
				board[pos[randomInt(z)]] = 0x04;
				websHit = 0;
				bonusTimer = 50;
			}
			
			moveEnemies();

			// field 
			
			g.drawImage(images[1], boardLeft, boardTop - 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[1], boardLeft, 76, Graphics.TOP | Graphics.LEFT);
			
			// delete old enemies
			
			for (int i = 0; i < 8; i++) {
				switch (enemyType[i]) {
				case 0:
					break;
				// Type 3 enemies fly over blocks, so a block they leave is redrawn; other types
				// never enter block cells, so their old cell is simply cleared.
				case 3:
					if (board[prevEnemyY[i] * 13 + prevEnemyUnit[i]] == 0x01)
						g.drawImage(images[2], prevEnemyUnit[i] * 6 + boardLeft, prevEnemyY[i] * 6 + boardTop, Graphics.TOP | Graphics.LEFT);
					else
						fillArea(g, prevEnemyUnit[i] * 6 + boardLeft,
								prevEnemyY[i] * 6 + boardTop, 5, 5);
					break;
				default:
					fillArea(g, prevEnemyUnit[i] * 6 + boardLeft,
								prevEnemyY[i] * 6 + boardTop, 5, 5);
					break;
				}
			}
			
			g.drawImage(images[16], boardLeft+36, boardTop, Graphics.TOP | Graphics.LEFT);
			
			// board

			for (int y = 0; y < 10; y++) {
				int yL = y * 13;
				for (int i = 0; i < 13; i++) {
					int s = board[yL + i];
					// Stones are drawn over anything, including a hero on that cell, which the
					// hero drawing below then skips.
					if (s >= 5) {
						g.drawImage(images[15], boardLeft+i*6, (y)*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					} else { 
					switch (s) { 
					case 0:
						break;
					case 1:
						break;
					case 3:
						g.drawImage(images[14], boardLeft+i*6, y*6 + boardTop, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						// bonusTimer drops once for every bonus cell drawn in a frame; when it goes
						// below zero the cell is cleared back to 0.
						bonusTimer--;
						if (bonusTimer>=0) {
							g.drawImage(images[17], boardLeft+i*6, y*6 + boardTop, Graphics.TOP | Graphics.LEFT);
						}
						else {
							board[yL + i] = 0;
							fillArea(g, boardLeft+i*6, y*6 + boardTop, 5, 5);
						}
						break;
						}
					}
				}
		    }
			
			// enemies

			for (int i = 0; i < 8; i++) {
				switch (enemyType[i]) {
				case 0:
					break;
				case 1:
					g.drawImage(images[11], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawImage(images[12], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawImage(images[13], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}

			// players (twins)

			if ((pwTimer & 1) == 0) {
				if (board[heroY[0]*13+heroUnit[0]]<5)
					g.drawImage(images[7+heroDirection], boardLeft+heroUnit[0]*6, 
							heroY[0]*6+boardTop, Graphics.TOP | Graphics.LEFT);
				if (board[heroY[1]*13+heroUnit[1]]<5)
					g.drawImage(images[3+heroDirection], boardLeft+heroUnit[1]*6, 
						heroY[1]*6+boardTop, Graphics.TOP | Graphics.LEFT);
			}
			else {
				fillArea(g, heroUnit[0]*6+boardLeft, heroY[0]*6+boardTop, 5, 5);
				fillArea(g, heroUnit[1]*6+boardLeft, heroY[1]*6+boardTop, 5, 5);
			}
			// infobar

			fillArea(g, 0, 2, screenWidth, 8);
			g.setColor(ColorUtil.rgb(255, 255, 255));
			g.setFont(font);
			g.drawString("SC:" + score + " T:" + (timeLeft / 10) + " R:" + lives, 0, fontBaseline + 2, Graphics.LEFT | Graphics.BASELINE);
			g.setColor(0x000000);
			
			// check for player killed

			checkCollisions();
			// timeLeft starts at 999 and drops by one per play frame; the bar shows it divided by
			// 10, and reaching 0 fails the round with the "Time up..." message.
			timeLeft--;
			if (timeLeft == 0)
				setState(6);
			
		} break;
		
		case 4: { // round cleared
			// Rounds the remaining time down to tens, e.g. 537 left adds 530 points.
			score += timeLeft / 10 * 10;
			drawCenteredText("Round Clear!", g, textY);
			if (soundOn) roundClearMelody.play();
			repaint();
			serviceRepaints();
			Thread.sleep(2000);
			round++;
			// Rounds 0 to 33 each have a row in spawnEnemies' table, so clearing round 33 ends the
			// game with the congratulation screen.
			if (round == 34)
				setState(5);
			else
				setState(2);
			
		} return;
		
		case 5: {
			
			Thread.sleep(150);

			fillArea(g, 0, 0, screenWidth, screenHeight);
			
			g.setColor(0, 0, 0);
			g.drawImage(images[5], 0, 31, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[9], screenWidth - 9, 31,
					Graphics.TOP | Graphics.LEFT);
			drawCenteredText("Congratulations", g, 40);
			
			repaint();
			serviceRepaints();
			Thread.sleep(4000);
			finish = true;

			fillArea(g, 0, 0, screenWidth, screenHeight);
			new BackgroundTask(BackgroundTask.GAME_OVER).start();
			
		} break;
			
		case 6: { // round failed
			
			if (vibrationOn) {
			 	Vibrator.triggerVibrator (500);
			}
			
			if (timeLeft == 0) {
				drawCenteredText("Time up...", g, textY);
			} else {
				drawCenteredText("Sorry!", g, textY);
			}
			repaint();
			serviceRepaints();
			Thread.sleep(1500);
			// Lives start at 2 in resetGame, so the game ends on the third failed round, when
			// lives becomes negative.
			lives--;
			if (lives < 0)
				setState(7);
			else
				setState(2);

		} return;
		
		case 7: { // game over

			// The start time doubles as a first-frame flag: the screen is cleared once, then the
			// picture is redrawn for 3 seconds.
			if (gameoverScreenStart == -1) {
				gameoverScreenStart = System.currentTimeMillis();
				fillArea(g, 0, 0, screenWidth, screenHeight);
			}
			
			int yL = (getHeight() / 2);
			int xL = (getWidth() / 2);
			g.drawImage(gameOverImage,xL, yL, Graphics.HCENTER | Graphics.VCENTER);
						
			if (System.currentTimeMillis() > gameoverScreenStart + 3000) {
				gameoverScreenStart = -1;
				finish = true;

				fillArea(g, 0, 0, screenWidth, screenHeight);
				new BackgroundTask(BackgroundTask.GAME_OVER).start();

			}

		} break;
		
		// State 12 is left by setState(12), which already cleared the screen and set finish, so
		// nothing is drawn.
		case 12: return;
		
		default:
			break;
		}

		repaint();
		serviceRepaints();

	}

	/**
	 * Repaints the whole play screen from current state: blocks, webs, bonuses, the home marker at
	 * column 6, enemies, heroes not covered by a stone, and the status line.
	 */
	public void drawBoard(Graphics g) {
		fillArea(g, 0, 0, screenWidth, screenHeight);
		int yL;
		// Board
		for (int y = 0; y < 10; y++) {
			yL = y * 13;
			for (int i = 0; i < 13; i++) {
				int s = board[yL + i];
				switch (s) {
				case 0:
					break;
				case 1:
					g.drawImage(images[2], boardLeft+(yL+i)%13*6, 
							(yL+i)/13*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g.drawImage(images[14], boardLeft+(yL+i)%13*6, 
							(yL+i)/13*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawImage(images[17], boardLeft+(yL+i)%13*6, 
							(yL+i)/13*6 + boardTop, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
		

		g.drawImage(images[16], boardLeft+36, boardTop, Graphics.TOP | Graphics.LEFT);

		// enemies

		for (int i = 0; i < 8; i++) {
			switch (enemyType[i]) {
			case 0:
				break;
			case 1:
				g.drawImage(images[11], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawImage(images[12], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				g.drawImage(images[13], boardLeft+enemyUnit[i]*6, enemyY[i]*6 + boardTop, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}

		// Spieler (Zwilling)
		if (board[heroY[0]*13+heroUnit[0]]<5)
			g.drawImage(images[7+heroDirection], boardLeft+heroUnit[0]*6, 
					heroY[0]*6+boardTop, Graphics.TOP | Graphics.LEFT);
		if (board[heroY[1]*13+heroUnit[1]]<5)
			g.drawImage(images[3+heroDirection], boardLeft+heroUnit[1]*6, 
				heroY[1]*6+boardTop, Graphics.TOP | Graphics.LEFT);
		
		// status line

		fillArea(g, 0, 2, screenWidth, 8);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.setFont(font);
		g.drawString("SC:" + score + " T:" + (timeLeft / 10) + " R:" + lives, 0, fontBaseline + 2, Graphics.LEFT | Graphics.BASELINE);
		g.setColor(0x000000);
    }
	
	/**
	 * Prepares state s and then stores it. Case 2 resets heroes, loads the board for the current
	 * round, resets the round timers and spawns enemies; case 12 also ends the loop and starts the
	 * splash task.
	 */
	public void setState(int s) {

		// Every transition except 12 clears finish, so runLoop keeps running after it.
		finish = false;
		switch (s) {
		case 2: {
			
			// initialize positions

			heroUnit[0] = 7;
			heroUnit[1] = 5;
			heroY[0] = 9;
			heroY[1] = 9;
			heroDead[0] = 0;
			heroDead[1] = 0;
			heroDirection = 2;
			int i = 0;
			
			// copy board

			int level = 0;
			
			// Round 0 uses level 0, and later rounds cycle through levels 1 to 11, e.g. round 12
			// gives ((12-1)%11)+1 = 1.
			for (int yL = 0; yL < 8; yL++) {
				int dist = 0x1e;
				if (round==0) {
					level = 0;
				}
				else {
					level = (((round-1)%11)+1);
				}
				int v = levels[level][yL];
				for (int x = 0; x < 16; x++) {
					// Takes two bits per cell from the highest bits down, so cell x of an int is
					// (v >> (30-2x)) & 3. The 16 cells per int run straight across the 13-column
					// rows.
					board[i]=(((v>>dist)) & 0x03);
					dist = dist - 2;
					i++;
					
				}
			}
			
			// Cell 128 is not in the level data and starts empty.
			board[128]=0;
			// The ninth int of a level holds the value of the last cell, index 129.
			board[129]=levels[level][8];			
			

			
			timeLeft = 999;
			websHit = 0;
			pwTimer = 0;
			spawnEnemies();

			setSoftKeys("", "");
		} break;
		case 3: {
			setSoftKeys(main.texts.get("cmdMenu")[0], main.texts.get("cmdContinue")[0]);			
		} break;
		case 4:
		case 5:
		case 6: {
			setSoftKeys("", "");
		} break;
		case 12: {
			finish = true;
			state = 12;

			Graphics g = getBuffer();
			g.setColor(0x000000);
						
			g.fillRect(0, 0, getWidth(), getHeight()); // wipe out
			repaint();
			serviceRepaints();
			new BackgroundTask(BackgroundTask.SPLASH).start();

		} break;
			
		default:
			break;
		}
		state = s;
		
		wipeStep=0;
	}

	/**
	 * Calls render until a state sets finish; while hidden it only yields, so no frames are drawn.
	 */
	public void runLoop(Graphics g) throws Exception {
		loopRunning = 1;
		while (!finish) {
			if (!hidden)
				render(g);
			else
				Thread.yield();
		}
	}

	/**
	 * Handles input only in the title-wait and play states. In play, the first press in a new
	 * direction only turns the heroes and the next one moves them, throws may follow, and both
	 * heroes' cells are redrawn at once instead of waiting for the next frame.
	 */
	public void onAction(int action, int command) {
		if ((state == 3) || (state == 1) ) {
			
			switch (action) {
			case PRESS: {
				Graphics graphics = getBuffer();
				polledKeys = pollKeys();
				
				// This key leaves the game at once through state 12, skipping movement.
				if ((polledKeys & 0x200000) != 0) {
					setState(12);
					return;
				}
			
				
				// Old positions are kept so the cells the heroes leave can be erased below.
				prevHeroUnit[0] = heroUnit[0];
				prevHeroY[0] = heroY[0];
				prevHeroUnit[1] = heroUnit[1];
				prevHeroY[1] = heroY[1];
				
				// move player units: the first key press only turns them, the twins move mirrored

				if ((polledKeys & 0x10) != 0 || (polledKeys & 0x10000) != 0) { // left
				    if (heroDirection != 3) heroDirection = 3;
				    else{
					    if ((heroUnit[0] > 0)
								&& (board[heroY[0] * 13 + heroUnit[0] - 1] != 1) && (heroDead[0] == 0))
							heroUnit[0]--;
					    if ((heroUnit[1] < 12)
								&& (board[heroY[1] * 13 + heroUnit[1] + 1] != 1) && (heroDead[1] == 0)) 
							heroUnit[1]++;
					 }
				} else if ((polledKeys & 0x40) != 0 || (polledKeys & 0x40000) != 0) { // right
					if (heroDirection != 1) heroDirection = 1;
				    else {
				    	if ((heroUnit[0] < 12)
								&& (board[heroY[0] * 13 + heroUnit[0] + 1] != 1) && (heroDead[0] == 0))
							heroUnit[0]++;
					    if ((heroUnit[1] > 0)
								&& (board[heroY[1] * 13 + heroUnit[1] - 1] != 1) && (heroDead[1] == 0))
							heroUnit[1]--;
				    }
				} else if ((polledKeys & 4) != 0 || (polledKeys & 0x20000) != 0) { // up
				    if (heroDirection != 0) heroDirection = 0;
				    else{
					    if ((heroY[0] > 0)
								&& (board[(heroY[0] - 1) * 13 + heroUnit[0]] != 1) && (heroDead[0] == 0)) 
							heroY[0]--;
					    if ((heroY[1] > 0)
								&& (board[(heroY[1] - 1) * 13 + heroUnit[1]] != 1) && (heroDead[1] == 0)) 
							heroY[1]--;
				    }
				} else if ((polledKeys & 0x100) != 0 || (polledKeys & 0x80000) != 0) { // down
					if (heroDirection != 2) heroDirection = 2;
				    else{
					    if ((heroY[0] < 9)
								&& (board[(heroY[0] + 1) * 13 + heroUnit[0]] != 1) && (heroDead[0] == 0)) 
							heroY[0]++;
					    if ((heroY[1] < 9)
								&& (board[(heroY[1] + 1) * 13 + heroUnit[1]] != 1) && (heroDead[1] == 0))
						    heroY[1]++;
				    }
				}

				
				int throwedStone = 0;
						
				// Relative direction (player direction -> stonething direction)
					
				if ((polledKeys & 0x20)!=0 || (polledKeys & 0x100000)!=0) {
					int relative[] = {0, 1, 0, -1};
					int relativeVertical[] = {1, 0, -1, 0};
					int newX = relative[heroDirection]+heroUnit[0];
					int newY = heroY[0]-relativeVertical[heroDirection];
					if (newX >= 0 && newX < 13 && newY >= 0 && newY < 10  && heroDead[0] == 0) {	

						int target = board[newY*13+newX];
				
						if (target == 3) {
							score += 100;
							websHit++;
							board[newY*13+newX] = 7;
							throwedStone = 1;
						}
						// Any cell that is not a block becomes a stone, including an empty or
						// bonus cell; a web also scores 100 and counts toward the next bonus.
						if (target != 1) {
							board[newY*13+newX] = 7;
							throwedStone = 1;
						}	
					}
					// Relative direction (player direction -> stonething direction)
					newX = relative[(heroDirection+2)&3]+heroUnit[1];
					newY = heroY[1]-relativeVertical[heroDirection];
					if (newX >= 0 && newX < 13 && newY >= 0 && newY < 10  && heroDead[1] == 0) {
						int target = board[newY*13+newX];
						if (target == 3) {
							score += 100;
							websHit++;
							board[newY*13+newX] = 7;
							throwedStone = 1;
						}
						if (target != 1) {
							board[newY*13+newX] = 7;
							throwedStone = 1;
						}	
					}
				} // end throw
							
				if (throwedStone!=0 && soundOn == true) {
				    throwMelody.play();				    
				}
				
				fillArea(graphics, prevHeroUnit[0] * 6 + boardLeft, prevHeroY[0] * 6 + boardTop, 5, 5);
				fillArea(graphics, prevHeroUnit[1] * 6 + boardLeft, prevHeroY[1] * 6 + boardTop, 5, 5);

				if ((pwTimer & 1) == 0) {
				if (board[heroY[0]*13+heroUnit[0]]<5)
					graphics.drawImage(images[7+heroDirection], boardLeft+heroUnit[0]*6, 
							heroY[0]*6+boardTop, Graphics.TOP | Graphics.LEFT);
				if (board[heroY[1]*13+heroUnit[1]]<5)
					graphics.drawImage(images[3+heroDirection], boardLeft+heroUnit[1]*6, 
						heroY[1]*6+boardTop, Graphics.TOP | Graphics.LEFT);
				}
			} break;

			}
		}
		
	}

	public void showNotify() {
		hidden = false;
	}

	public void hideNotify() {
		hidden = true;
	}

	/**
	 * Fills enemy slots by type from the current round's row of counts for types 1, 2 and 3; the
	 * largest row sums to 8, matching the slot count.
	 */
	public void spawnEnemies() {
		int enemiesPerType[][] = { { 0, 0, 0 },  
				{ 1, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 },
				{ 3, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 },{ 1, 0, 1 }, 
				{ 2, 0, 1 }, { 2, 0, 1 }, { 3, 0, 1 }, { 4, 0, 1 }, { 5, 0, 1 },
				{ 1, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 },
				{ 3, 1, 1 }, { 3, 1, 1 }, { 4, 1, 1 }, { 4, 1, 1 }, { 5, 1, 1 },
				{ 2, 2, 1 }, { 3, 2, 1 }, { 3, 2, 1 }, { 3, 2, 1 }, { 4, 2, 1 },
				{ 4, 2, 1 }, { 4, 2, 1 }, { 5, 2, 1 }, { 5, 2, 1 }, { 5, 2, 1 } };

		// spawn positions 

		int freeUnits[] = new int[13];
		int nextUnit = 0;
		// Collects the top-row columns that are not blocks, where types 1 and 2 start.
		for (int i = 0; i < 13; i++) {
			if (board[i] != 1)
				freeUnits[nextUnit++] = i;
		}

		// create enemies of each type

		for (int i = 0; i < 8; i++)
			enemyType[i] = 0;
		int z = 0;
		for (int i = 0; i < 3; i++) {
			int number = enemiesPerType[round][i];
			for (int j = 0; j < number; j++) {
				enemyType[z] = i + 1;
				if (enemyType[z] == 3) {
					enemyUnit[z] = 6;
					enemyDirection[z] = 1;
					enemyDuration[z] = 1;
				} else {
					// a free column of the top row
					enemyUnit[z] = freeUnits[randomInt(nextUnit)];
					enemyDirection[z] = 0;
					enemyDuration[z] = 0;
				}
				enemyY[z] = 0;
				enemyTimer[z] = 0;
				z++;
			}
		}
	}

	/**
	 * Advances every live enemy by one frame. Types 1 and 2 walk the grid around blocks in random
	 * runs, while type 3 moves diagonally across the board and bounces off its edges.
	 */
	public void moveEnemies() throws Exception {
		int[] availableDirections = new int[7];
		int relative[] = {0, 1, 0, -1};
		int relativeVertical[] = {1, 0, -1, 0};
		
		for (int i = 0; i < 8; i++) {
			switch (enemyType[i]) {
			case 0:
				break;

			case 1:
			case 2:  
				enemyTimer[i] = enemyTimer[i] - 1;
				if (enemyTimer[i] < 0) {
					int k = 0;
					// pick a new direction, other directions than the current one count twice
					if (enemyDuration[i] == 0) {
						if (enemyY[i] > 0) { // up
 							if (board[(enemyY[i] - 1) * 13 + enemyUnit[i]] != 1) {
								availableDirections[k] = 0;
								k++;
								if (enemyDirection[i] != 0) {
									availableDirections[k] = 0;
									k++;
								}
							}
						}
						if (enemyUnit[i] < 12) { // right
							if (board[enemyY[i] * 13 + enemyUnit[i] + 1] != 1) {
								availableDirections[k] = 1;
								k++;
								if (enemyDirection[i] != 1) {
									availableDirections[k] = 1;
									k++;
								}
							}
						}
						if (enemyY[i] < 9) { // down
							if (board[(enemyY[i] + 1) * 13 + enemyUnit[i]] != 1) {
								availableDirections[k] = 2;
								k++;
								if (enemyDirection[i] != 2) {
									availableDirections[k] = 2;
									k++;
								}
							}
						}
						if (enemyUnit[i] > 0) { // left
							if (board[enemyY[i] * 13 + enemyUnit[i] - 1] != 1) {
								availableDirections[k] = 3;
								k++;
								if (enemyDirection[i] != 3) {
									availableDirections[k] = 3;
									k++;
								}
							}
						}
						// randomInt(k) picks any entry. If k is 0, the index is 0 and a stale value
						// may be used; the step is then blocked.
						enemyDirection[i] = availableDirections[randomInt(k)];
						enemyDuration[i] = randomInt(4) + 1;
					}

					int newX = relative[enemyDirection[i]]+enemyUnit[i];
					int newY = enemyY[i]-relativeVertical[enemyDirection[i]];
					
					if (newX >= 0 && newX <= 12 && newY >= 0 && newY <= 9) {
						if (board[newY * 13 + newX] != 1) {
							prevEnemyUnit[i] = enemyUnit[i];
							prevEnemyY[i] = enemyY[i];
							enemyUnit[i] = newX;
							enemyY[i] = newY;
							enemyDuration[i]--;
							// After a step the timer waits 3, so the enemy moves every fourth
							// frame; a blocked step sets the duration to 0 and leaves the timer
							// negative, so a new direction is tried next frame.
							enemyTimer[i] = 3;
						} 
						else
							enemyDuration[i] = 0;
					} 
					else
						enemyDuration[i] = 0;

				}	
				break;

			// For this type enemyDirection holds the x step and enemyDuration the y step, each +1
			// or -1; a step that would leave the board is reversed first.
			case 3:
				// deflections at the border

				if (enemyUnit[i] + enemyDirection[i] > 12)
					enemyDirection[i] = -1;
				if (enemyUnit[i] + enemyDirection[i] < 0)
					enemyDirection[i] = 1;
				if (enemyY[i] + enemyDuration[i] > 9)
					enemyDuration[i]  = -1;
				if (enemyY[i] + enemyDuration[i] < 0)
					enemyDuration[i] = 1;

				prevEnemyUnit[i] = enemyUnit[i];
				prevEnemyY[i] = enemyY[i];

				enemyTimer[i] = enemyTimer[i] - 1;
				if (enemyTimer[i] < 0) {
					enemyUnit[i] = enemyUnit[i] + enemyDirection[i];
					enemyY[i] = enemyY[i] + enemyDuration[i];
					// Timer 5 means one step per six frames; each step arms swap for
					// checkCollisions.
					enemyTimer[i] = 5;
					swap = 1;
				}
				break;
			}
		}
	}

	/**
	 * Checks, in order, for reaching home, webs, two trapped heroes, bonuses and enemy contact;
	 * any change of state returns at once, so later checks see the state before the transition.
	 */
	public void checkCollisions() throws Exception {

		// both players at home

		if (heroY[0] == 0 && heroY[1] == 0 &&
				((heroUnit[0] == 5 && heroUnit[1] == 7)|| (heroUnit[0] == 7 && heroUnit[1] == 5))
				) {
			setState(4);
			return;
		}

		// caught in a web

		if (board[heroY[0] * 13 + heroUnit[0]] == 3) {
			// During a power-up a web under a hero is removed for 100 points; otherwise the hero
			// is stuck, vibrating only on the frame it gets caught.
			if (pwTimer > 0) {
				heroDead[0] = 0;
				board[heroY[0] * 13 + heroUnit[0]] = 0;
				score += 100;
			}
			else {
				if ((heroDead[0] == 0) && (vibrationOn == true)) Vibrator.triggerVibrator(100);
				heroDead[0] = 1; // is in danger
			}
		} else
			heroDead[0] = 0;
		if (board[heroY[1] * 13 + heroUnit[1]] == 3) {
			if (pwTimer > 0) {
				heroDead[1] = 0;
				board[heroY[1] * 13 + heroUnit[1]] = 0;
				score += 100;
			}
			else {
				if ((heroDead[1] == 0) && (vibrationOn == true)) Vibrator.triggerVibrator(100);
				heroDead[1] = 1; // is in danger
			}
		} else
			heroDead[1] = 0;

			if (board[heroY[1] * 13 + heroUnit[1]] == 3)
				heroDead[1] = 1; // is in danger
			else
				heroDead[1] = 0;

		// The round fails only when both heroes are stuck at once.
		if ((heroDead[0] + heroDead[1]) == 2) {
			setState(6);
			return;
		}
		
		// collected bonus
		
		if ((board[heroY[0]*13+heroUnit[0]])==4){
			pwTimer = 100;
			score += 800;
			board[heroY[0]*13+heroUnit[0]] = 0;
		}
			
		if ((board[heroY[1]*13+heroUnit[1]])==4){
			pwTimer = 100;
			score += 800;
			board[heroY[1]*13+heroUnit[1]] = 0;
		}

		// collision with enemy

		for (int i = 0; i < 8; i++) {
			// Touching a hero that is not stuck exchanges the two heroes' positions.
			if (enemyType[i] == 3) { // swaps the twins
				if (((enemyUnit[i] == heroUnit[0] && enemyY[i] == heroY[0] && heroDead[0] == 0)|| 
					 (enemyUnit[i] == heroUnit[1] && enemyY[i] == heroY[1] && heroDead[1] == 0)) && swap == 1 && pwTimer == 0) {
					
					int tmp = heroUnit[0];
					heroUnit[0] = heroUnit[1];
					heroUnit[1] = tmp;
					tmp = heroY[0];
					heroY[0] = heroY[1];
					heroY[1] = tmp;
					swap = 0;
				}
			}

			else if (enemyType[i] != 0)
				
				if (((enemyUnit[i] == heroUnit[0] && enemyY[i] == heroY[0] && heroDead[0] == 0)|| 
					  (enemyUnit[i] == heroUnit[1] && enemyY[i] == heroY[1] && heroDead[1] == 0))) {
					// Without a power-up contact fails the round; with one the enemy is removed
					// for 200 points.
					if (pwTimer <= 0) {
						setState(6);
						return;
					} else {
						enemyType[i] = 0;
						score += 200;
					}
				}

				// A type 1 enemy standing on a stone is removed for 200 points.
				if (enemyType[i] == 1 &&
						(board[enemyY[i]*13+enemyUnit[i]]>=5)) {
					enemyType[i] = 0;
					score +=200;
				}
			}
		}

	/**
	 * Erases a rectangle with clearColor and restores the caller's drawing color afterwards.
	 */
	private void fillArea(Graphics g, int left, int top, int width, int height) {
		int origColor = g.getColor();
		g.setColor(clearColor);
		g.fillRect(left, top, width, height);
		g.setColor(origColor);
	}
}
