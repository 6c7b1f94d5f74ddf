/*
 * Declares byte codes for commands and card responses, two seven-byte ATS arrays, and the
 * operations an implementation provides: authentication, key change, single- and multi-block read
 * and write, personalisation write and commit, authentication reset, originality check and card
 * identification. Nested enums list security level, authentication type, memory size and card
 * type; all but AuthType include UNKNOWN. CardDetails carries identification fields. The constants
 * have the same values as IPlusX's, written here in decimal instead of hex, so 168 is 0xA8 and 170
 * is 0xAA.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IPlusS {
	byte CMD_WRITE_PERSO = (byte) 168;
	byte CMD_COMMIT_PERSO = (byte) 170;
	/**
	 * The read codes span 48 to 55 (0x30 to 0x37), and the write codes below span 160 to 163 (0xA0
	 * to 0xA3).
	 */
	byte CMD_READ_EMM = (byte) 49;
	byte CMD_READ_ENM = (byte) 48;
	byte CMD_READ_PNM = (byte) 50;
	byte CMD_READ_PMM = (byte) 51;
	byte CMD_READ_EMU = (byte) 53;
	byte CMD_READ_ENU = (byte) 52;
	byte CMD_READ_PNU = (byte) 54;
	byte CMD_READ_PMU = (byte) 55;
	byte CMD_WRITE_EN = (byte) 160;
	byte CMD_WRITE_EM = (byte) 161;
	byte CMD_WRITE_PN = (byte) 162;
	byte CMD_WRITE_PM = (byte) 163;
	byte CMD_INCR = (byte) 176;
	byte CMD_DECR = (byte) 178;
	byte CMD_TRANS = (byte) 180;
	byte CMD_INCRTR = (byte) 182;
	byte CMD_DECRTR = (byte) 184;
	byte CMD_REST = (byte) 194;
	/**
	 * Each _M code is its counterpart plus one, for example CMD_INCR 176 and CMD_INCR_M 177, or
	 * CMD_REST 194 and CMD_REST_M 195.
	 */
	byte CMD_INCR_M = (byte) 177;
	byte CMD_DECR_M = (byte) 179;
	byte CMD_TRANS_M = (byte) 181;
	byte CMD_INCRTR_M = (byte) 183;
	byte CMD_DECRTR_M = (byte) 185;
	byte CMD_REST_M = (byte) 195;
	byte CMD_VC_DESEL = (byte) 72;
	byte CMD_RAUTH = (byte) 120;
	byte CMD_AUTH1 = (byte) 118;
	byte CMD_AUTH2 = (byte) 114;
	byte CMD_AUTH1_FIRST = (byte) 112;
	/**
	 * RESP_ACK_ISO3 and RESP_ERR_EXT share 10, and RESP_COND_NOK and RESP_ERR_CMD_INVALID share
	 * 11. A response byte alone therefore cannot tell the two names of a pair apart, and a switch
	 * cannot use both names of a pair as case labels.
	 */
	byte RESP_ACK_ISO4 = (byte) 144;
	byte RESP_ACK_ISO3 = (byte) 10;
	byte RESP_NACK0 = (byte) 0;
	byte RESP_NACK1 = (byte) 1;
	byte RESP_NACK4 = (byte) 4;
	byte RESP_NACK5 = (byte) 5;
	byte RESP_ERR_AUTH = (byte) 6;
	byte RESP_ERR_BNR = (byte) 9;
	byte RESP_ERR_EXT = (byte) 10;
	byte RESP_ERR_CMD_OVERFLOW = (byte) 7;
	byte RESP_COND_NOK = (byte) 11;
	byte RESP_ERR_CMD_INVALID = (byte) 11;
	byte RESP_ERR_MAC_PCD = (byte) 8;
	byte RESP_ERR_FORMAT = (byte) 12;
	byte RESP_ERR_GEN_FAILURE = (byte) 15;
	String TAG = "MF PLUS";
	byte BYTE_KEY_ENC_LAST = (byte) 17;
	byte BYTE_KEY_MAC_LAST = (byte) 34;
	/**
	 * Both ATS arrays are seven bytes long and differ only in their last three bytes.
	 */
	byte[] MF_PLUS_X_ATS = new byte[]{(byte) -63, (byte) 5, (byte) 47, (byte) 47, (byte) 1, (byte) -68, (byte) -42};
	byte[] MF_PLUS_S_ATS = new byte[]{(byte) -63, (byte) 5, (byte) 47, (byte) 47, (byte) 0, (byte) 53, (byte) -57};

	void authenticateSL3(boolean isEv2, int keyType, int keyNo, byte keyVersion, byte[] data, byte[] sesAuthEnc) throws IOException, GeneralSecurityException, SmartCardException;

	void changeKey(int keyNumber, int keyVersion, byte keyType, byte[] newKey) throws GeneralSecurityException, IOException, SmartCardException;

	CardDetails getCardDetails();

	byte[] getManufacturerData() throws SmartCardException;

	byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException;

	String getTagName();

	IReader getReader();

	boolean isCardPlusS();

	byte[] read(int blockNumber) throws IOException, GeneralSecurityException, PlusException, SAMException;

	byte[] multiBlockRead(int firstBlockNumber, int numberOfBlocks) throws IOException, PlusException, GeneralSecurityException, SAMException;

	void write(int blockNumber, byte[] data) throws GeneralSecurityException, IOException, PlusException, SAMException;

	void multiBlockWrite(int firstBlockNumber, int numberOfBlocks, byte[] data) throws PlusException, IOException, GeneralSecurityException, SAMException;

	boolean doOriginalityCheck() throws SmartCardException;

	void commitPerso() throws IOException, PlusException;

	void resetAuth() throws IOException, PlusException;

	boolean writePerso(int blockNumber, byte[] data) throws IOException, PlusException;

	int sectorNumberToBlockNumberForAESKeys(byte keyNo) throws SmartCardException;

	public static enum SecurityLevel {
		SL0,
		SL3,
		UNKNOWN;

		private SecurityLevel() {
		}
	}

	public static enum AuthType {
		AES;

		private AuthType() {
		}
	}

	public static enum MemSize {
		OneK,
		TwoK,
		FourK,
		EightK,
		UNKNOWN;

		private MemSize() {
		}
	}

	public static enum Type {
		PLUS_S,
		PLUS_X,
		UNKNOWN;

		private Type() {
		}
	}

	/**
	 * Plain public fields with no checks; the defaults of -1, empty string and null remain until a
	 * caller sets a field.
	 */
	public static class CardDetails {
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int totalMemory = -1;
		public String securityLevel = "";
		public byte[] atqa = null;
		public short sak = 0;
		public byte[] historicalBytes = null;

		public CardDetails() {
		}
	}
}
