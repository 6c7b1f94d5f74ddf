/*
 * Presents an existing ICode through the IICode interface but passes only part of it on. Reader
 * access, tag name, card details, delivery type, raw transceive, single-block read and write,
 * system info, UID and the isNXP check are forwarded unchanged to the wrapped object. getType
 * answers from this wrapper's own icodeType field, which subclasses fill in. Every other operation
 * throws a RuntimeException with a fixed message and never reaches the tag. The wrapper keeps no
 * other state, so each forwarded call sees the wrapped object's current state.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * The Class LiteICodeWrapper.
 */
class LiteICodeWrapper implements IICode {

	/**
	 * The target of every forwarded call, set once in the constructor.
	 */
	private ICode wrappedCode = null;
	
	/**
	 * Left null here and assigned by the subclass constructors, so a bare LiteICodeWrapper reports
	 * a null type.
	 */
	protected ICode.Icodetype icodeType = null;
	
	/**
	 * There is no null check: a null ICode only shows up as a NullPointerException on the first
	 * forwarded call.
	 */
	LiteICodeWrapper(ICode iCode) {
		this.wrappedCode = iCode;
	}
	@Override
	public IReader getReader() {
		return wrappedCode.getReader();
	}

	@Override
	public String getTagName() {
		return wrappedCode.getTagName();
	}

	
	@Override
	public ICode.CardDetails getCardDetails() throws SmartCardException {
		return wrappedCode.getCardDetails();
	}

	@Override
	public String getTagDeliveryType() {
		return wrappedCode.getTagDeliveryType();
	}

	/**
	 * Raw bytes go to the wrapped object untouched; no framing or checking is added here.
	 */
	@Override
	public byte[] transceive(byte[] cmd) throws IOException {
		return wrappedCode.transceive(cmd);
	}

	/**
	 * Arguments and results pass through unchanged, and exceptions from the wrapped call propagate
	 * as they are.
	 */
	@Override
	public byte[] readSingleBlock(byte flags, byte blockno)
			throws IOException, SmartCardException {
		return wrappedCode.readSingleBlock(flags, blockno);
	}

	@Override
	public void writeSingleBlock(byte flags, byte blockno, byte[] data)
			throws IOException, SmartCardException {
		wrappedCode.writeSingleBlock(flags, blockno, data);
	}

	@Override
	public byte[] getSystemInfo(byte flags) throws IOException, SmartCardException {
		return wrappedCode.getSystemInfo(flags);
	}

	@Override
	public byte[] getUID() {
		return wrappedCode.getUID();
	}

	@Override
	public boolean isNXP() {
		return wrappedCode.isNXP();
	}

	/**
	 * Returns this wrapper's field rather than asking the wrapped object. The subclass
	 * constructors push the same value to the wrapped object through setmType.
	 */
	@Override
	public ICode.Icodetype getType() {
		return icodeType;
	}

	/**
	 * From here on each operation throws RuntimeException. Because it is unchecked, handlers
	 * written only for IOException or SmartCardException do not catch it.
	 */
	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength,
			byte[] maskValue) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void stayQuiet(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public byte[] lockBlock(byte flags, byte blockNumber) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void select(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void resetToReady(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void writeAfi(byte flags, byte afiValue) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");		
	}

	@Override
	public void lockAfi(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void writeDsfid(byte flags, byte dsfid) throws IOException,SmartCardException{
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void lockDsfid(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * This query also throws rather than returning false, so callers cannot use it as a presence
	 * test.
	 */
	@Override
	public boolean isPresent() throws SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * Size queries throw instead of returning a number.
	 */
	@Override
	public int getBlocksize() {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public int getNumBlocks() {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void setEas(byte flags) throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void resetEas() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void lockEas() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public byte[] easAlarm() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public void formatT2T() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public boolean isT2T() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	/**
	 * NDEF write, read and clear all throw before anything is sent, so nothing is written to the
	 * tag.
	 */
	@Override
	public boolean writeNDEF(INdefMessage message) throws IOException,
			SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}

	@Override
	public INdefMessage readNDEF() throws IOException, SmartCardException,
			FormatException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}
	
	@Override
	public void clear() throws IOException, SmartCardException {
		throw new RuntimeException("Operation not supported in Lite version. Please contact Examplesoft for full version");
	}
}
