/*
 * Wraps an ICodeSLIX2 as an SLIX2 tag for the Lite build. Only three calls reach the tag:
 * setPasswordSignature, readSignature and doOriginalityCheck, which are forwarded unchanged to the
 * wrapped object. Every other SLIX2 operation throws an unchecked RuntimeException before any
 * command is sent. These include the password set, write and lock calls, the inventory,
 * page-protection, counter, privacy, destroy and EAS commands. All methods are final, so a
 * subclass cannot re-enable a blocked command.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE SLIX2 Lite version
 */
final class ICodeSLIX2Lite extends LiteICodeWrapper implements IICodeSLIX2{
	/**
	 * Keeps the wrapped object under its ICodeSLIX2 type so that the signature and originality
	 * calls can be forwarded; it is assigned once in the constructor and never reassigned.
	 */
	private ICodeSLIX2 delegate = null;
	/**
	 * The same object goes to the superclass and to delegate, and is marked as SLIX2 both in
	 * icodeType and through setmType.
	 */
	ICodeSLIX2Lite(ICodeSLIX2 icode) {
		super(icode);
		delegate = icode;
		icodeType = ICode.Icodetype.SLIX2;
		icode.setmType(icodeType);
	}
	/**
	 * Each blocked method throws RuntimeException rather than one of its declared checked
	 * exceptions, so a catch block for IOException or SmartCardException does not intercept it.
	 */
	@Override
	public final byte[] writeEasId(byte[] easid) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	/**
	 * All five setPassword variants with an xored password are blocked; only the signature
	 * password below may still be set.
	 */
	@Override
	public final void setPasswordEasAfi(byte[] xorPassword) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void setPasswordDestroy(byte[] xorPassword) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void setPasswordPrivacy(byte[] xorPassword) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void setPasswordRead(byte[] xorPassword) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void setPasswordWrite(byte[] xorPassword) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	/**
	 * Forwarded without any change, check or logging, so the wrapped object's behaviour on null or
	 * wrong-length input applies as is.
	 */
	@Override
	public final void setPasswordSignature(byte[] xorPassword)
			throws IOException, SmartCardException {
		delegate.setPasswordSignature(xorPassword);
	}

	/**
	 * Writing and locking the read and write passwords are blocked, as are the EAS/AFI, destroy
	 * and privacy variants further down.
	 */
	@Override
	public final void writePasswordRead(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void writePasswordWrite(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void lockPasswordRead() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void lockPasswordWrite() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void writePasswordEasAfi(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void writePasswordDestroy(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void writePasswordPrivacy(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void lockPasswordEasAfi() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void lockPasswordDestroy() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final void lockPasswordPrivacy() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	/**
	 * This inventoryRead takes an extra boolean handle argument compared with fastInventoryRead;
	 * both are blocked regardless of their arguments.
	 */
	@Override
	public final byte[] inventoryRead(byte flags, byte mode, boolean handle, byte afiVal,
			byte[] maskUidVal, byte maskLen1, byte tlvTagVal)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final byte[] fastInventoryRead(byte flags, byte mode, byte afiVal,
			byte[] maskUidVal, byte maskLen1, byte tlvTagVal)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final byte[] getMultipleBlockSecurityStatus(byte flags,
			int firstBlockNum, int noOfblocks) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final byte[] readMultipleBlocks(byte flags, int firstBlockNum,
			int noOfblocks) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");		
	}

	/**
	 * The AFI password protection, destroy and privacy commands all throw before reaching the tag,
	 * so a tag accessed through this wrapper cannot be destroyed or put into privacy mode by these
	 * calls.
	 */
	@Override
	public final byte[] passwordProtectAfi() throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final byte[] destroy(byte[] overrideSecMsg) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}

	@Override
	public final byte[] enablePrivacy(byte[] overrideSecMsg)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
		
	}
	/**
	 * The 64-bit password mode and the page-protection commands are blocked together, including
	 * the protection status query, which would otherwise only read state.
	 */
	@Override
	public final void sixtyfourbitPasswordProtection() throws IOException,
	SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	@Override
	public final void protectPage(byte pageNum, byte accessRights)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	@Override
	public final byte[] lockPageProtectionCondition(byte pageNum)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	@Override
	public final byte[] getMultipleBlockProtectionStatus(int firstBlockNum,
			int numBlocks) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	/**
	 * One of the three forwarded calls: the signature read result is returned exactly as the
	 * wrapped object produces it.
	 */
	@Override
	public final byte[] readSignature() throws IOException, SmartCardException {
		return delegate.readSignature();
	}
	/**
	 * Both counter operations throw, so neither reading nor incrementing is possible here.
	 */
	@Override
	public final int readCounter() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	@Override
	public final void incrementCounter(int incrValue) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
	/**
	 * Forwarded like readSignature; the boolean result comes directly from the wrapped object.
	 */
	@Override
	public final boolean doOriginalityCheck() throws IOException,
			SmartCardException {
		return delegate.doOriginalityCheck();
	}
	/**
	 * The EAS alarm command is blocked, as is writeEasId above, so no EAS command is available
	 * through this wrapper.
	 */
	@Override
	public final byte[] easAlarm(byte flags, byte numSlots, byte[] mask)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
}
