/*
 * Builds a transaction tag by appending the current time in milliseconds to the given type.
 */
package com.oblania.app.tools;

public class Tools {
	/** A WeChat request's transaction: its type and the time, so each one differs. */
	public static String buildTransaction(String type) {
		return type + System.currentTimeMillis();
	}
}
