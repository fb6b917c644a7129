package com.siemens.mp;

/**
 * Stand-in for the Siemens phone API: thrown when the phone does not allow an action.
 */
public class NotAllowedException extends Exception {
}
