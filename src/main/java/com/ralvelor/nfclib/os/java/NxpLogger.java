/*
 * Adapts ILogger to java.util.logging, mapping INFO, WARNING and ERROR to Level.INFO, WARNING and
 * SEVERE. Three static flags, all true at start, gate the levels; enableLogging and disableLogging
 * set them and isLoggingEnabled reads them. Because the flags are static, a change made through
 * any instance applies to all instances.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 *	Logger will be used to print the App Debug Information in a Console or through Phone Logcat.
 */
public class NxpLogger implements ILogger {

	private static boolean infoLoggingEnabled = true;
    private static boolean warningLoggingEnabled = true;
    private static boolean errorLoggingEnabled = true;
    private Logger logger;
    
    
    public NxpLogger() {
    	// Logger.getLogger returns the same logger for the same name, so all instances write
    	// through one logger.
    	logger = Logger.getLogger(NxpLogger.class.getName());
    }

	
	/**
	 * This will be used to Log the Data in Android Phone OR in Console Window
	 * 
	 * @param level
	 * @param tag
	 * @param message
	 */
   
	public void log(LogLevel level, String tag, String message) {
		switch (level) {
		case INFO:
			if (infoLoggingEnabled) {
				// The tag is passed as the record's parameter, so it appears only where the
				// formatter substitutes it, such as a {0} in message.
				logger.log(Level.INFO, message, String.valueOf(tag));
			}
			break;
		case WARNING:
			if (warningLoggingEnabled) {
				logger.log(Level.WARNING, message, String.valueOf(tag));
				logger.warning(message);
			}
			break;
		case ERROR:
			if (errorLoggingEnabled) {
				// For errors the tag is also prefixed to the text, so it shows even without a
				// placeholder.
				logger.log(Level.SEVERE, tag + " " + message, String.valueOf(tag));
			}
			break;
		}
	}

	@Override
	public void logHexValue(LogLevel level, String tag, byte[] data) {

	}

	@Override
	public void logAsciiValue(LogLevel level, String tag, byte[] data) {

	}

	@Override
	public void logBinaryValue(LogLevel level, String tag, byte[] data) {

	}

	@Override
	public void enableLogging(LogLevel level) {
		switch (level) {
			case INFO:
				infoLoggingEnabled = true;
				break;
			case WARNING:
				warningLoggingEnabled = true;
				break;
			case ERROR:
				errorLoggingEnabled = true;
				break;
		}
	}

	@Override
	public void disableLogging(LogLevel level) {
		switch (level) {
			case INFO:
				infoLoggingEnabled = false;
				break;
			case WARNING:
				warningLoggingEnabled = false;
				break;
			case ERROR:
				errorLoggingEnabled = false;
				break;
		}
	}

	@Override
	public void log(LogLevel level, String tag, String message, Throwable e) {
		// e must be non-null because its message is read; a null message is appended as "null".
		log(level, tag, message + " " + e.getMessage());
	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {
		// A level outside these three cases reports false.
		boolean isLoggingEnabled = false;
		switch (level) {
		case INFO:
			isLoggingEnabled = infoLoggingEnabled;
			break;
		case WARNING:
			isLoggingEnabled = warningLoggingEnabled;
			break;
		case ERROR:
			isLoggingEnabled = errorLoggingEnabled;
			break;
		}
		return isLoggingEnabled;
	}


	public static void save() {

	}
}
