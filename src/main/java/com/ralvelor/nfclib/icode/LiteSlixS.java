/*
 * Lite wrapper for an SLIX-S tag. The constructor marks both the wrapper and the wrapped ICode as
 * SLIX_S. Each of the three password-related operations here throws a RuntimeException instead of
 * sending a command.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

final class LiteSlixS extends LiteICodeWrapper implements IICodeSLIXS {

    LiteSlixS(ICode tag) {
        super(tag);
        super.icodeType =ICode.Icodetype.SLIX_S;
        // Sets the type on the wrapped ICode too, so it reports SLIX_S as well as the wrapper.
        tag.setmType(ICode.Icodetype.SLIX_S);

    }

	@Override
	public byte[] passwordProtectAfi() throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public byte[] destroy(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public byte[] enablePrivacy(byte[] password) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact NXP for full version");
	}
}
