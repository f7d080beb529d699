/*
 * Holds one static flag that any screen may read or set; it is false until set.
 */
package com.oblania.app;

public class UserHelper {
	/** True once the launch screen is gone (MainActivity.onDestroy). */
	public static boolean hasdestoryApp;
}
