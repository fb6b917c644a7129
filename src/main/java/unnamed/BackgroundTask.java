/*
 * Runs one job on its own thread, chosen by the id passed to the constructor. Each job reaches the
 * MIDlet through the MidletBase instance and the game through the static canvas. An unknown id
 * does nothing.
 */
package unnamed;

import binary.main;

import javax.microedition.lcdui.List;

public class BackgroundTask extends Thread {

	public static final int
		GAME_RUNNING	= 2,
		SPLASH			= 4,
		GAME_OVER		= 6,
		FINISH_GAME		= 3,
		STARTUP			= 1;


	private int taskId;

	public BackgroundTask(int taskId) {
		this.taskId = taskId;
	}

	public void run() {
		main midlet = (main) MidletBase.getInstance();
		switch (taskId) {
			case GAME_RUNNING:
				try {
					main.canvas.runLoop(main.canvas.getBuffer());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case STARTUP:
				main.canvas.runStartup();
				break;

			case FINISH_GAME:
				// The score is saved first so that the table shown next already includes it.
				midlet.highscores.add(midlet.playerName, main.canvas.score);
				midlet.menuList.setSelectedIndex(1, true);
				midlet.commandAction(List.SELECT_COMMAND, midlet.menuList);
				break;

			case SPLASH:
				System.out.println("notifying splash");
				midlet.showMenu();
				break;

			case GAME_OVER:
				midlet.onGameOver();
				break;
		}
	}
}
