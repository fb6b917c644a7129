package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API: collects the tempo and the notes of a melody, each note
 * as its number and length.
 */
public class MelodyComposer {
	private int bpm;
	private StringBuffer notes = new StringBuffer();

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public void appendNote(int note, int length) {
		notes.append(' ').append(note).append('/').append(length);
	}

	public void resetMelody() {
		notes.setLength(0);
	}

	public Melody getMelody() {
		return new Melody(bpm, notes.toString());
	}
}
