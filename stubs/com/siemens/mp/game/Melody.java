package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API: a melody made by MelodyComposer. Playing it prints the
 * tempo and the notes that the phone would play.
 */
public class Melody {
	private int bpm;
	private String notes;

	Melody(int bpm, String notes) {
		this.bpm = bpm;
		this.notes = notes;
	}

	public void play() {
		System.out.println("Melody: " + bpm + " bpm," + notes);
	}
}
