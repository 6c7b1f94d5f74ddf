/*
 * Builds payloads for password, random-number and EAS protection commands and sends each through
 * rawCmd as command code, flag byte 0x20, then payload. The password helpers are protected, so
 * subclasses supply a one-byte identifier for each password kind.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

abstract class ICodeCommands extends ICode implements IICodeBase2 {

	/**
	 * Keeps the passed module set in modules, which subclasses read for the logger and byte
	 * utility.
	 */
	public ICodeCommands(CustomModules customModules, ProtocolDetails param) {
		super(customModules,param);
		modules = customModules;
	}
	
	/**
	 * The payload is the identifier followed by the password bytes. For example, identifier 0x04
	 * with a 4-byte password gives 5 bytes. A null password throws NullPointerException.
	 */
	protected void setPassword(byte passwordType,byte password[]) throws IOException,SmartCardException{
		byte cmdData[]=new byte[1+password.length];
		cmdData[0]=passwordType;
		System.arraycopy(password, 0, cmdData, 1, password.length);
		rawCmd((byte) 0xB3, (byte) 0x20, cmdData);
	}

	protected void writePassword(byte passwordType,byte password[]) throws IOException,SmartCardException{
		byte cmdData[]=new byte[1+password.length];
		cmdData[0]=passwordType;
		System.arraycopy(password, 0, cmdData, 1, password.length);
		rawCmd((byte) 0xB4, (byte) 0x20, cmdData);
	}
	
	protected void lockPassword(byte passwordType) throws IOException,SmartCardException{
		byte[] cmdData=new byte[1];
		cmdData[0]=passwordType;
		rawCmd((byte) 0xB5, (byte) 0x20, cmdData);
	}

	/**
	 * Sends an empty payload and returns the raw response unparsed.
	 */
	public byte[] getRandomNumber() throws IOException,SmartCardException{
		return rawCmd((byte) 0xB2, (byte) 0x20, new byte[]{});
	}

	public byte[] passwordProtectEas() throws IOException,SmartCardException{
		return rawCmd((byte) 0xA6, (byte) 0x20, new byte[]{});
	}
}
