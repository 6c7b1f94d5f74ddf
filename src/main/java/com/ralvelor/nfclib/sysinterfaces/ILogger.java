package com.ralvelor.nfclib.sysinterfaces;

/**
 * The logger the library writes its debug, info, warning and error messages to.
 */
public interface ILogger {

	/**
	 * Levels a message can be logged at; each level can be switched on and off.
	 */
	public enum LogLevel {
		/**
		 * Each level is switched on or off on its own, not as a threshold: disabling INFO leaves
		 * DEBUG as it was.
		 */
		DEBUG, INFO, WARNING, ERROR
	}

	/**
	 * Logs a message under a tag at the given level.
	 */
	public abstract void log(LogLevel level, String tag, String message);

	/**
	 * Logs a message and the throwable that caused it.
	 */
	public abstract void log(LogLevel level, String tag, String message, Throwable e);

	/**
	 * Logs the data as hex.
	 */
	public abstract void logHexValue(LogLevel level, String tag, byte[] data);

	/**
	 * Logs the data as ASCII characters.
	 */
	public abstract void logAsciiValue(LogLevel level, String tag, byte[] data);

	/**
	 * Logs the data as binary digits.
	 */
	public abstract void logBinaryValue(LogLevel level, String tag, byte[] data);

	/**
	 * Switches logging on for the level.
	 */
	public abstract void enableLogging(LogLevel level);

	/**
	 * Switches logging off for the level.
	 */
	public abstract void disableLogging(LogLevel level);

	/**
	 * True when messages of the level are logged.
	 */
	public abstract boolean isLoggingEnabled(LogLevel level);
}
