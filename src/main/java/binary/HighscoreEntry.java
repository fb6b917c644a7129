package binary;

/**
 * One place in the highscore table.
 */
public class HighscoreEntry {
	/**
	 * Highscores stores the name with writeUTF, so a null name cannot be saved.
	 */
	public String name;
	public int score;

	public HighscoreEntry(String name, int score) {
		this.name = name;
		this.score = score;
	}
}
