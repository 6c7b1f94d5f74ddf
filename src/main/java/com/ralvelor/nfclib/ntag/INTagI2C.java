/*
 * Declares the NTAG I2C operations as a branch apart from INTag210. Because it extends INTag
 * directly, getVersion, fastRead, getConfigBytes, writeConfigBytes, makeCardReadOnly and
 * disableLockingAndConfiguration are declared again here, and getCardDetails returns
 * NTagI2C.CardDetails instead. Every method except getCardDetails declares SmartCardException and
 * IOException.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG I2C: sectors, SRAM, pass-through mode, session and configuration registers.
 */
public interface INTagI2C extends INTag {
	NTagI2C.CardDetails getCardDetails();

	byte[] getVersion() throws SmartCardException, IOException;

	byte[] fastRead(int fromPage, int toPage) throws SmartCardException, IOException;

	void sectorSelect(byte sectorId) throws SmartCardException, IOException;

	void lockBlockOfPage(int pageNum) throws SmartCardException, IOException;

	boolean isBlockOfPageLocked(int pageNum) throws SmartCardException, IOException;

	void blockDynamicLocking(int pageNum) throws SmartCardException, IOException;

	byte[] getConfigBytes() throws SmartCardException, IOException;

	void writeConfigBytes(byte[] confByte) throws SmartCardException, IOException;

	byte[] getSessionBytes() throws SmartCardException, IOException;

	void enableSoftResetI2cRepeatedStart(boolean enable) throws SmartCardException, IOException;

	void enableI2CClockStretching(boolean enable) throws SmartCardException, IOException;

	void enablePassMode(boolean enable) throws SmartCardException, IOException;

	void enableSRamMirroring(boolean enable) throws SmartCardException, IOException;

	void setSRamMirrorPage(int nfcPageId) throws SmartCardException, IOException;

	/**
	 * The field-detect on and off settings take separate enums nested in NTagI2C, so each one is
	 * chosen on its own.
	 */
	void setConfigFDON(NTagI2C.FieldDetectOnOptions options) throws SmartCardException, IOException;

	void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions options) throws SmartCardException, IOException;

	void enablePassModeDataDirection(boolean enable) throws SmartCardException, IOException;

	byte[] readFixedSramMirrorData() throws SmartCardException, IOException;

	void setLastNDEFPage(int pageNum) throws SmartCardException, IOException;

	/**
	 * The timeout is passed as two bytes, the low byte first in the argument list, so a 16-bit
	 * value v splits into (byte) v and (byte) (v >> 8).
	 */
	void setWatchDogTimer(byte timeOut_LSB, byte timeOut_MSB) throws SmartCardException, IOException;

	/**
	 * The lock options arrive as one raw byte rather than as an enum, so callers build the bit
	 * pattern themselves.
	 */
	void configRegLock(byte lockOptions) throws SmartCardException, IOException;

	void makeCardReadOnly() throws SmartCardException, IOException;

	void disableLockingAndConfiguration() throws SmartCardException, IOException;

	void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
}
