/*
 * Marks a wrapped ICode as SLIX and adds the SLIX-specific methods, each of which throws
 * RuntimeException. Only the forwarding members inherited from LiteICodeWrapper reach the tag. The
 * class and all its added methods are final, so subclassing cannot change this behaviour.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * The Class LiteSlix.
 */
final class LiteSlix extends LiteICodeWrapper implements IICodeSLIX {

	/**
	 * Sets the type on both the wrapper and the wrapped object before any call can go through the
	 * wrapper.
	 */
	LiteSlix(ICode iCode) {
		super(iCode);
		this.icodeType = ICode.Icodetype.SLIX;
		iCode.setmType(this.icodeType);
	}

	/**
	 * The EAS/AFI password set, write and lock methods throw without sending anything, whatever
	 * password is passed.
	 */
	@Override
	public final void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
		
	}

	@Override
	public final void writePasswordEasAfi(byte[] password) throws IOException,SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final void lockPasswordEasAfi() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * Multi-block reads and security status queries also throw; single blocks stay readable
	 * through the inherited readSingleBlock.
	 */
	@Override
	public final byte[] readMultipleBlocks(byte flags, int firstBlockNo,int noOfBlocks) throws IOException,SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final byte[] getMultipleBlockSecurityStatus(byte flags,int firstBlockNo, int noOfBlocks) throws IOException,SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final byte[] passwordProtectAfi() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * All parameters are ignored; the call throws before any payload is built.
	 */
	@Override
	public final byte[] inventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte pagecount, byte firstPageno) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte pagecount, byte firstPageno) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}
}
