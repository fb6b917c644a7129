package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores one byte per key. Record i+1 holds keys[i], so the key array order must never change
 * between runs. The value -1 means unset.
 */
public class SettingsStore {
	private String storeName;
	private int[] keys;
	private byte[] values;


	public SettingsStore(MIDlet midlet, int[] keys) {
		this.storeName = midlet.getAppProperty("MIDlet-Name");
		this.keys = keys;
		this.values = new byte[keys.length];

		//open settings store in read/write mode
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName +"_settings", true);

			//start reading existing options or set defaults
			for (int i = 0; i < keys.length; i++) {
				//Record indices start with 1; a key with no record yet (a new store, or a key
				//added since the store was written) gets an unset record
				if (i < rs.getNumRecords()) {
					values[i] = rs.getRecord(i + 1)[0];
				} else {
					rs.addRecord(new byte[]{(byte) -1}, 0, 1);
					values[i] = (byte) -1;
				}
			}

		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
	}

	public byte getOrInit(int key, byte defaultValue) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				if (this.values[i] == -1) {
					values[i] = defaultValue;
					saveRecord(i);
					return values[i];
				}
				return values[i];
			}
		}
		// An unknown key returns the default without storing anything.
		return defaultValue;
	}

	public void setValue(int key, byte value) {
		//write value to recordstore, and in memory
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				values[i] = value;
				saveRecord(i);
			}
		}
	}

	private void saveRecord(int index) {
		RecordStore rs = null;
		try {
			// The store is opened with no create flag, since the constructor already made it.
			rs = RecordStore.openRecordStore(storeName +"_settings", false);
			//Record indices start with 1
			rs.setRecord(index + 1, new byte[] {values[index]}, 0, 1);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
		}
	}
}
