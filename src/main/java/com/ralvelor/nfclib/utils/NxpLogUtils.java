/*
 * Sends the library's log messages to android.util.Log, either through static helpers that always
 * log or through the ILogger methods. The ILogger methods drop any message whose level is missing
 * from this instance's enabled set. Each level starts enabled. logHexValue, logAsciiValue and
 * logBinaryValue only format the bytes and then pass through the same level check.
 */
package com.ralvelor.nfclib.utils;

import android.util.Log;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.util.EnumSet;

/**
 * Logging to android.util.Log: static d/e/i/v helpers in Log's style, and an ILogger whose levels
 * can each be switched off.
 */
public class NxpLogUtils implements ILogger {

	/**
	 * The set belongs to each instance, so switching a level off affects only this logger and
	 * never the static helpers.
	 */
	private final EnumSet<LogLevel> enabledLevels = EnumSet.allOf(LogLevel.class);

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable e) {
		Log.d(tag, message, e);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	@Override
	public void log(LogLevel level, String tag, String message) {
		// Forwards with a null throwable so that the level check and the level-to-Log mapping live
		// in one method.
		log(level, tag, message, null);
	}

	@Override
	public void log(LogLevel level, String tag, String message, Throwable e) {
		// A disabled level returns before any Log call, so nothing is written for it.
		if (!enabledLevels.contains(level)) {
			return;
		}
		// WARNING maps to Log.w, which none of the static helpers offer.
		switch (level) {
		case DEBUG:
			Log.d(tag, message, e);
			break;
		case INFO:
			Log.i(tag, message, e);
			break;
		case WARNING:
			Log.w(tag, message, e);
			break;
		case ERROR:
			Log.e(tag, message, e);
			break;
		}
	}

	@Override
	public void logHexValue(LogLevel level, String tag, byte[] data) {
		// Utilities.dumpBytes turns null data into the text "null", so a null array is logged
		// rather than rejected.
		log(level, tag, Utilities.dumpBytes(data));
	}

	@Override
	public void logAsciiValue(LogLevel level, String tag, byte[] data) {
		log(level, tag, CustomModules.getUtility().dumpBytesAscii(data));
	}

	/**
	 * Each byte as eight binary digits, separated by spaces.
	 */
	@Override
	public void logBinaryValue(LogLevel level, String tag, byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// OR-ing 0x100 forces nine binary digits, and substring(1) then keeps eight with their
			// leading zeros; for example, 0x05 becomes "100000101" and then "00000101".
			sb.append(' ').append(Integer.toBinaryString((b & 0xFF) | 0x100).substring(1));
		}
		// trim removes the space added before the first byte. Empty data logs an empty message.
		log(level, tag, sb.toString().trim());
	}

	@Override
	public void enableLogging(LogLevel level) {
		enabledLevels.add(level);
	}

	@Override
	public void disableLogging(LogLevel level) {
		enabledLevels.remove(level);
	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {
		return enabledLevels.contains(level);
	}
}
