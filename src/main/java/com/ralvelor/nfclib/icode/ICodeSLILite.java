/*
 * Wraps an ICode object as an SLI tag for the Lite build. The constructor passes the wrapped
 * object to LiteICodeWrapper and marks it with the SLI type. The multi-block read, multi-block
 * security status and both inventory-read commands are blocked: each throws an unchecked
 * RuntimeException.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * This is ICODE Layer class. It provides access to ICODE SLI layer functions. This is implementation of Decorator pattern 
 
 */
final class ICodeSLILite extends LiteICodeWrapper implements IICodeSLI{


	/**
	 * The SLI type is stored both in the inherited icodeType field and on the wrapped object
	 * through setmType, so both carry the same type.
	 */
	ICodeSLILite(ICode icode) {
		super(icode);
		icodeType = ICode.Icodetype.SLI;
		icode.setmType(icodeType);
	}

	/**
	 * RuntimeException is unchecked, so a caller that catches only IOException or
	 * SmartCardException will not catch it; the declared checked exceptions are never thrown here.
	 */
	@Override
	public final byte[] readMultipleBlocks(byte flags, int firstBlockNum, int noOfblocks)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNum, int noOfblocks)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] inventoryRead(byte flags, byte mode, byte afiVal,
			byte[] maskUidVal, byte maskLenVal, byte tlvTagVal) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] fastInventoryRead(byte flags, byte mode, byte afiVal,
			byte[] maskUidVal, byte maskLenVal, byte tlvTagVal)
			throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

}
