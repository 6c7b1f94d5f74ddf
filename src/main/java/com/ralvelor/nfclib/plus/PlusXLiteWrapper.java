/*
 * Exposes a PlusX through IPlusX for the Lite version. Reads, writes, multi-block transfers,
 * authentication, personalization, card details and detection are forwarded unchanged to the
 * wrapped object. Every value-block operation, as well as transfer, restore and changeKey, throws
 * a RuntimeException without touching it. Because that exception is unchecked, the refusal adds
 * nothing to the declared throws clauses. The class and all its methods are final, so the split
 * between forwarded and refused calls cannot be changed by subclassing.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * This class is used for implementation of<code>IPlusX</code> 
 * wrapping PlusX class object for Lite version.
 *
 */
final class PlusXLiteWrapper implements IPlusX {
	
	/**
	 * The PlusX object.
	 */
	private PlusX plusX = null;

	/**
	 * Constructor with PlusX object.
	 * 
	 * @param plusX the wrapped PlusX object
	 */
	PlusXLiteWrapper(PlusX plusX) {
		// The reference is stored without a null check; a null shows up only as a
		// NullPointerException on the first forwarded call.
		this.plusX = plusX;
	}

	/**
	 * All six arguments are passed through unchanged, arrays by reference, so the outcome and any
	 * effect on keyData or rndNumbers are entirely those of PlusX.authenticateSL3.
	 */
	@Override
	public final void authenticateSL3(boolean bAuthWithSAM, int keyNo,
			int keyVersion, final byte keyLocation, final byte[] keyData,
			byte[] rndNumbers) throws IOException, GeneralSecurityException, SmartCardException {
		plusX.authenticateSL3(bAuthWithSAM, keyNo, keyVersion, keyLocation,
				keyData, rndNumbers);
	}

	@Override
	public final IReader getReader() {
		return plusX.getReader();
	}

	/**
	 * The bIsValue flag is forwarded rather than checked, so multi-block reads of value blocks
	 * stay available even though readValue is refused.
	 */
	@Override
	public final byte[] multiBlockRead(boolean bSL3, boolean useSAM, boolean bIsValue, int nBlockNo, int nNumOfBlocks) throws IOException,
			PlusException, GeneralSecurityException, SAMException {
		return plusX.multiBlockRead(bSL3, useSAM, bIsValue, nBlockNo, nNumOfBlocks);
	}

	@Override
	public final void multiBlockWrite(boolean bSL3, boolean useSAM, int nBlockNo, int nNumOfBlocks,
			byte[] dataToWrite) throws PlusException, IOException,
			GeneralSecurityException, SAMException {
		plusX.multiBlockWrite(bSL3, useSAM, nBlockNo, nNumOfBlocks, dataToWrite);
	}

	@Override
	public final void write(boolean bSL3, boolean useSAM, int bBlockNo, byte[] dataToWrite)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		plusX.write(bSL3, useSAM, bBlockNo, dataToWrite);
	}

	@Override
	public final byte[] read(boolean bSL3, boolean useSAM, boolean bIsValue, int bBlockNo)
			throws IOException, GeneralSecurityException, PlusException,
			SAMException {
		return plusX.read(bSL3, useSAM, bIsValue, bBlockNo);
	}

	/**
	 * Forwarded, so a Lite caller can still clear the authentication state of the wrapped card.
	 */
	@Override
	public final void resetAuth() throws IOException, PlusException {
		plusX.resetAuth();
	}

	@Override
	public final boolean doOriginalityCheck() throws SmartCardException {
		return plusX.doOriginalityCheck();
	}

	@Override
	public final String getTagName() {
		return plusX.getTagName();
	}

	@Override
	public final String getTagDeliveryType() {
		return plusX.getTagDeliveryType();
	}

	@Override
	public final byte[] getUID() throws PlusException, SAMException, IOException,
			GeneralSecurityException {
		return plusX.getUID();
	}

	@Override
	public final IPlusS.CardDetails getCardDetails() {
		return plusX.getCardDetails();
	}

	@Override
	public final boolean isCardPlusX() {
		return plusX.isCardPlusX();
	}

	@Override
	public final int sectorNumberToBlockNumberForAESKeys(byte sectorNumber)
			throws SmartCardException {
		return plusX.sectorNumberToBlockNumberForAESKeys(sectorNumber);
	}

	/**
	 * writePerso and commitPerso are both forwarded. The wrapper imposes no order between them, so
	 * whatever sequence they need is enforced by PlusX, not here.
	 */
	@Override
	public final boolean writePerso(int blockNumber, byte[] dataToWrite)
			throws IOException, PlusException {
		return plusX.writePerso(blockNumber, dataToWrite);
	}

	@Override
	public final void commitPerso() throws IOException, PlusException {
		plusX.commitPerso();
	}

	@Override
	public final void writeValue(boolean bSL3, boolean useSAM, int nBlockNo, int value, byte addr)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		// The refusal comes before any argument is looked at, so invalid block numbers or a null
		// valueObject give the same RuntimeException as valid ones.
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void writeValue(boolean bSL3, boolean useSAM, int nBlockNo,
			ValueBlockInfo valueObject) throws GeneralSecurityException,
			IOException, PlusException, SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	/**
	 * Refused, although read with bIsValue set is forwarded, so value blocks are reachable here
	 * only through read or multiBlockRead.
	 */
	@Override
	public final ValueBlockInfo readValue(boolean bSL3, boolean useSAM, boolean isSL3value,  int nBlockNo)
			throws IOException, GeneralSecurityException, PlusException,
			SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final boolean isCardPlus() {
		return plusX.isCardPlus();
	}

	/**
	 * Refused while authenticateSL3 is forwarded, so keys can be used to authenticate but not
	 * replaced through this wrapper.
	 */
	@Override
	public final void changeKey(boolean bAuthWithSAM, int keyNo, int KeyVersion,
			byte keyLocation, byte[] keyData) throws GeneralSecurityException,
			IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	/**
	 * increment through restore all throw the same message and send nothing to the card, so none
	 * of them can leave a partial value change behind.
	 */
	@Override
	public final void increment(boolean useSAM, int bBlockNo, int incrValue)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void decrement(boolean useSAM, int bBlockNo, int decrValue)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void incrementTransfer(boolean useSAM, int nBlockNo, int value,
			int desBlockNo) throws GeneralSecurityException, IOException,
			PlusException, SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void decrementTransfer(boolean useSAM, int nBlockNo, int value,
			int desBlockNo) throws GeneralSecurityException, IOException,
			PlusException, SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void transfer(boolean useSAM, int nBlockNo)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
	}

	@Override
	public final void restore(boolean useSAM, int nBlockNo) throws GeneralSecurityException,
			IOException, PlusException, SAMException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Acme for full version");
		
	}

	/**
	 * Its SmartCardException comes straight from PlusX, with no translation in the wrapper.
	 */
	@Override
	public final byte[] getManufacturerData() throws SmartCardException {
		return plusX.getManufacturerData();
	}
}
