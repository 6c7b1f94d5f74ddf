/*
 * Marks a wrapped ICode as SLI_L and adds the two no-argument SLI_L operations, both of which
 * throw RuntimeException.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * The Class LiteSliL.
 */
final class LiteSliL extends LiteICodeWrapper implements IICodeSLIL {

	/**
	 * Records the type both in this wrapper and on the wrapped object, so the two report the same
	 * type.
	 */
	LiteSliL(ICode iCode) {
		super(iCode);
		this.icodeType = ICode.Icodetype.SLI_L;
		iCode.setmType(this.icodeType);
	}

	@Override
	public final byte[] destroy() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public final byte[] enablePrivacy() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}
}
