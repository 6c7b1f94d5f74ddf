/*
 * Gives a MIFARE Plus SE card its value-block, transfer and UID operations by forwarding each call
 * to the inherited PlusS methods. Each forward fixes the boolean flags those methods take, so
 * callers supply only block numbers, amounts and addresses. Value changes pass true as their first
 * flag. Value reads and writes pass false and then true. getUID is built on the inherited block
 * read rather than on a card command of its own.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/* Represents MIFARE Plus SE card */
public class PlusSE extends PlusS implements IPlusSE {

	/**
	 * Package-private, so instances are created by code in this package; both arguments go
	 * straight to the PlusS constructor.
	 */
	PlusSE(CustomModules customModules, ProtocolDetails presentCardDetails) {
		super(customModules, presentCardDetails);
	}


	@Override
	public void increment(int blockNo, int incrValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.increment(true, blockNo, incrValue);
	}

	@Override
	public void decrement(int blockNo, int decValue) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.decrement(true, blockNo, decValue);
	}

	@Override
	public void incrementTransfer(int blockNo, int incrValue, int destBlockNo) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.incrementTransfer(true, blockNo, incrValue, destBlockNo);
	}

	@Override
	public void decrementTransfer(int blockNo, int decValue, int destBlockNo) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.decrementTransfer(true, blockNo, decValue, destBlockNo);
	}

	@Override
	public void restore(int blockNo) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.restore(true, blockNo);
	}

	@Override
	public void transfer(int blockNo) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.transfer(true, blockNo);
	}

	@Override
	public ValueBlockInfo readValue(int blockNo) throws IOException,
	GeneralSecurityException, PlusException, SAMException {
		// Unlike the increment family, the first flag here is false, and two true flags follow it
		// before the block number.
		return super.readValue(false, true, true, blockNo);
	}

	@Override
	public void writeValue(int blockNo, int value, byte addr) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		super.writeValue(false, true, blockNo, value, addr);
	}
	@Override
	public void writeValue(int blockNo, ValueBlockInfo valueObject) throws GeneralSecurityException,
	IOException, PlusException, SAMException {		
		// Null is rejected here, so the parent overload never sees it. The caller gets a
		// PlusException with code 2 before any card traffic.
		if (valueObject == null) {
			throw new PlusException("value block Object is null", 2);
		}
		super.writeValue(false, true, blockNo, valueObject);
	}

	@Override
	public String getTagName() {
		return "MIFARE Plus SE";
	}

	@Override
	public byte[] getUID() throws PlusException, SAMException,
	IOException, GeneralSecurityException {
		// Block 0 is read through the inherited read(int), and its first 7 bytes form the UID. If
		// fewer than 7 bytes come back, copyOfRange fills the missing tail with zeros rather than
		// failing.
		byte[] block0 = read(0);
		return Arrays.copyOfRange(block0, 0, 7);
	}
}
