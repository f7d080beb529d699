/*
 * A single static switch, off unless something sets it.
 */
package com.oblania.app.log;

public class LogUtil {
	/** Whether every log line is written. */
	public static boolean logAll = false;
}
