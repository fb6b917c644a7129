package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

import java.io.IOException;

/**
 * Stand-in for the Siemens phone API: the GSM network's short messages. It prints the number and
 * the text that the phone would send.
 */
public class SMS {

	public static void send(String number, String text) throws IOException, NotAllowedException {
		System.out.println("SMS to " + number + ":\n" + text);
	}
}
