package unnamed;

import binary.HighscoreEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The highscore table, best first, with null where a place is free. Record 1 of the store holds
 * the number of entries, then the name and score of each.
 */
public class Highscores {
	private static final String STORE_NAME = "highscores";

	// five entries keep the text of sendMessage within one short message
	public HighscoreEntry[] entries = new HighscoreEntry[5];
	public String sendMessage;

	public Highscores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			// An empty store means no table was saved yet, so every place stays null.
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(rs.getRecord(1)));
				// add writes at most entries.length entries, so the count fits the array.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					entries[i] = new HighscoreEntry(in.readUTF(), in.readInt());
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
		// This runs even when reading the store fails, so sendMessage is never null after
		// construction.
		updateMessage();
	}

	/**
	 * A score qualifies when a place is free or it beats the last entry.
	 */
	public boolean qualifies(int score) {
		// The table is sorted with its free places at the end, so only the last place decides.
		HighscoreEntry last = entries[entries.length - 1];
		return last == null || score > last.score;
	}

	/**
	 * Inserts a qualifying score behind the entries that are at least as high, and stores the
	 * table.
	 */
	public void add(String name, int score) {
		int i = entries.length - 1;
		// This shifts lower entries down one place, and the last entry falls off. An equal score
		// stops the shift, so a new score goes behind older ones of the same value.
		while (i > 0 && (entries[i - 1] == null || entries[i - 1].score < score)) {
			entries[i] = entries[i - 1];
			i--;
		}
		// Callers check qualifies first. A lower score would still land here, in the last place.
		entries[i] = new HighscoreEntry(name, score);
		updateMessage();

		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int count = 0;
			// Entries are packed from the front, so the first null ends the table.
			while (count < entries.length && entries[count] != null) {
				count++;
			}
			out.writeInt(count);
			for (int j = 0; j < count; j++) {
				out.writeUTF(entries[j].name);
				out.writeInt(entries[j].score);
			}
			byte[] record = bytes.toByteArray();
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			// The table always lives in record 1, the ID that the first addRecord in an empty
			// store gets.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
	}

	private void updateMessage() {
		StringBuffer message = new StringBuffer();
		for (int i = 0; i < entries.length && entries[i] != null; i++) {
			message.append(i + 1).append(". ").append(entries[i].name).append(' ')
					.append(entries[i].score).append('\n');
		}
		sendMessage = message.toString();
	}
}
