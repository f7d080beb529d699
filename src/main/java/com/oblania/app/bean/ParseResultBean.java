/*
 * Static holder written by ConnectionManager.errorTest and read by callbacks right after it; each
 * reply read overwrites the previous outcome.
 */
package com.oblania.app.bean;

/**
 * The outcome of the last reply read by ConnectionManager.errorTest: the method's part of the
 * reply, or the error code the server sent. Static, so every screen reads the same outcome.
 */
public class ParseResultBean {
	/**
	 * The method's value as text, itself JSON when it is an object; null after an error.
	 */
	public static String resultDate;
	public static boolean isErrorExist;
	public static String errorCode;

	public static void setResultDate(String resultDate) {
		ParseResultBean.resultDate = resultDate;
	}

	public static String getResultDate() {
		return resultDate;
	}

	public static boolean getIsErrorExist() {
		return isErrorExist;
	}

	public static String getErrorCode() {
		return errorCode;
	}
}
