/*
 * SLI-L tag class that adds two commands, each sent through rawCmd with flags 0x20 and an empty
 * payload: 0xB9 for destroy and 0xBA for enablePrivacy.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public class ICodeSLIL extends ICodeLCommon implements IICodeSLIL{

	public ICodeSLIL(CustomModules modules, ProtocolDetails params) {
		super(modules, params);
		mType= Icodetype.SLI_L;
	}

	@Override
	public byte[] destroy() throws IOException, SmartCardException {
		return rawCmd(((byte) 0xB9), (byte)0x20, new byte[0]);
	}

	@Override
	public byte[] enablePrivacy() throws IOException, SmartCardException {
		return rawCmd(((byte) 0xBA), (byte)0x20, new byte[0]);
	}

}
