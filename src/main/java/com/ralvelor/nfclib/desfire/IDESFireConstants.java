package com.ralvelor.nfclib.desfire;

/**
 * Constants shared by the DESFire card classes.
 */
public interface IDESFireConstants {

	/**
	 * The DESFire generation a card object speaks to.
	 */
	public enum Type {
		DESFIRE_EV1, DESFIRE_EV2
	}

	/**
	 * The storage size a card reports in its GetVersion data (0x16, 0x18 and 0x1A for 2, 4 and 8
	 * KiB).
	 */
	public enum MemSize {
		/**
		 * The sizes are listed in ascending order. UNKNOWN covers any other reported size.
		 */
		TwoK, FourK, EightK, UNKNOWN
	}
}
