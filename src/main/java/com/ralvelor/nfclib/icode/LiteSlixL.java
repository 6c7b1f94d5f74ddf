/*
 * Marks a wrapped ICode as SLIX_L and adds the AFI protection, destroy and privacy operations,
 * each of which throws RuntimeException.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * The Class LiteSlixL.
 */
final class LiteSlixL extends LiteICodeWrapper implements IICodeSLIXL {

	/**
	 * Records the type the same way as the other wrappers: first in the field, then on the wrapped
	 * object through setmType.
	 */
	LiteSlixL(ICode iCode) {
		super(iCode);
		this.icodeType = ICode.Icodetype.SLIX_L;
		iCode.setmType(this.icodeType);
	}
	@Override
	public final byte[] passwordProtectAfi() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * The data passed to destroy or enablePrivacy is never read.
	 */
	@Override
	public final byte[] destroy(byte[] data) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final byte[] enablePrivacy(byte[] data) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

}
