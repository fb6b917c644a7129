package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Texts of one language, read from a UTF-8 resource. Each entry is a block of lines: its key,
 * then its lines, of which line 0 is the title or label. A blank line ends a block.
 */
public class TextBundle {
	private Hashtable entries = new Hashtable();

	/**
	 * Returns false, and keeps the texts already loaded, when the resource is missing.
	 */
	public boolean load(MIDlet midlet, String path) throws IOException {
		InputStream in = midlet.getClass().getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		int n;
		while ((n = in.read(chunk)) != -1) {
			bytes.write(chunk, 0, n);
		}
		in.close();

		String text = new String(bytes.toByteArray(), "UTF-8");
		String key = null;
		Vector lines = new Vector();
		int start = 0;
		// The test uses <= so that the text after the last newline is read as a line, even an
		// empty one. For example, "a\nb" gives "a", then "b".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			// A CR before the LF is dropped, so files with CR LF line ends read the same.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0) {
				// A blank line stores the block and clears the key, so further blank lines store
				// nothing.
				put(key, lines);
				key = null;
			} else if (key == null) {
				key = line;
			} else {
				lines.addElement(line);
			}
		}
		// This stores the last block when the text does not end in a blank line.
		put(key, lines);
		return true;
	}

	private void put(String key, Vector lines) {
		if (key != null) {
			String[] entry = new String[lines.size()];
			lines.copyInto(entry);
			// A later block or load with the same key replaces the earlier lines. A key with no
			// lines gives an empty array.
			entries.put(key, entry);
		}
		// The one Vector is reused for every block. copyInto keeps the stored array apart from it.
		lines.removeAllElements();
	}

	public String[] get(String key) {
		return (String[]) entries.get(key);
	}

	/**
	 * Returns the key's lines with each of names replaced by the value at the same index.
	 */
	public String[] get(String key, String[] names, String[] values) {
		// The key must exist, since get gives null for an unknown one.
		String[] lines = get(key);
		String[] filled = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			for (int j = 0; j < names.length; j++) {
				int at = line.indexOf(names[j]);
				while (at != -1) {
					line = line.substring(0, at) + values[j]
							+ line.substring(at + names[j].length());
					// The search resumes after the inserted value, so a value that contains its
					// name is not replaced again: "x" becomes "xx" once.
					at = line.indexOf(names[j], at + values[j].length());
				}
			}
			filled[i] = line;
		}
		return filled;
	}
}
