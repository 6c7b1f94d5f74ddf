/*
 * Extends IPlusS with value-block operations: increment and decrement by an amount, variants of
 * both that also take a target block, transfer, and restore. It also adds reading and writing a
 * value, either as a ValueBlockInfo or as an int value with an address byte. Every method here
 * declares the same four checked exception types.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IPlusSE extends IPlusS {
	void increment(int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void decrement(int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void incrementTransfer(int sourceBlockNo, int value, int targetBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void decrementTransfer(int sourceBlockNo, int value, int targetBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void transfer(int blockNumber) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void restore(int sourceBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

	ValueBlockInfo readValue(int blockNumber) throws IOException, GeneralSecurityException, PlusException, SAMException;

	void writeValue(int blockNumber, ValueBlockInfo valueBlockInfo) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void writeValue(int blockNumber, int value, byte address) throws GeneralSecurityException, IOException, PlusException, SAMException;
}
