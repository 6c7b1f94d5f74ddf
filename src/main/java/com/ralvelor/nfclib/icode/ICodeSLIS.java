/*
 * SLI-S tag class that adds three commands sent through the inherited rawCmd with empty payloads.
 * readEPC (0xA8) passes the caller's flags, while destroy (0xB9) and enablePrivacy (0xBA) always
 * send flags 0x20.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public class ICodeSLIS extends ICodeSCommonBase implements IICodeSLIS{
	
	public ICodeSLIS(CustomModules modules, ProtocolDetails params) {
		super(modules, params);
        // Marks the tag as SLI_S once the base constructor has run.
        mType= Icodetype.SLI_S;
	}
	
	@Override
	public byte[] readEPC(byte inOpt) throws IOException, SmartCardException {
		return rawCmd((byte) 0xA8, inOpt, new byte[0]);
	}

	@Override
	public byte[] destroy() throws IOException, SmartCardException {
		return rawCmd((byte) 0xB9, (byte)0x20, new byte[0]);
	}

	@Override
	public byte[] enablePrivacy() throws IOException, SmartCardException {
		return rawCmd((byte) 0xBA, (byte)0x20, new byte[0]);
	}
}
