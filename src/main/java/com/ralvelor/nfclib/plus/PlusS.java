package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The PlusS class handles the interactions with a
 *  Mifare Plus S card
 */
public class PlusS extends PlusCardProtocol implements IPlusS{

    /**
     * Package-private; PlusFactory.getPlusS is the intended way to create instances.
     */
    PlusS(CustomModules aCustomModules, ProtocolDetails aProtocolDetails) {
        super(aCustomModules, aProtocolDetails);
    }
    
    @Override
    /**
     * To change a key on the plus card.
     * The function contains the implementation of the command 
     * to change a key on a Mifare Plus.
     * 
     *  @param keyInBlockNumber - Block number of the key 
     *  @param keyNumber - Key Number 
     *  @param keyVersion - Key Version 
     *  @param diversifiedData - Diversified KeyInputs
     * @throws GeneralSecurityException 
     * @throws IOException 
     * @throws SmartCardException 
    */

	public void changeKey(int keyInBlockNumber, int keyNumber, byte keyVersion, byte[] diversifiedData) throws GeneralSecurityException, IOException, SmartCardException {
			// Always sends the signed variant of change key.
			super.changeKey(true,keyInBlockNumber, keyNumber, keyVersion, diversifiedData);
	}

	/**
     * To read from a block on the plus card.
     * The function contains the implementation of the read command
     * to read the data from a Mifare Plus.
     *
     * @param blockNumber - block number to read from.
     * @return the data in the block, as a byte array.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws SAMException
	 * @throws PlusException
     */
	@Override
	public byte[] read(int blockNumber)
			throws IOException, GeneralSecurityException, PlusException, SAMException {
		// Flags are unencrypted, MAC on the response and MAC on the command.
		return super.read(false, true, true, blockNumber);
	}
	/**
	 * To read multiple blocks on the plus card.
	 * The function contains the implementation of the read command
	 *  to read the data from a Mifare Plus.
	 *
	 * @param blockNumber - block number to read from.
	 * @param noOfBlocks Number of blocks to be read.
	 * @return the data in the blocks, as a byte array.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws SAMException
	 * @throws PlusException
	 */
	@Override
	public byte[] multiBlockRead(int blockNumber, int noOfBlocks)
			throws IOException, PlusException, GeneralSecurityException, SAMException {
		return super.multiBlockRead(false, true, true,blockNumber, noOfBlocks);
	}

	@Override
	/**
	 * To write data to a block on the plus card.
	 * The function contains the implementation of the write command
	 * to write the data to a Mifare Plus.
	 * @param blockNumber - block number to write to.
	 * @param data - data to be written to the block.
	 * @throws PlusException
	 * @throws SAMException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void write(int blockNumber, byte[] data)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.write(false, true, blockNumber, data);
	}
	@Override
	/**
	 * To write data to multiple blocks on the plus card.
	 * The function contains the implementation of the write command
	 * to write the data to a Mifare Plus.
	 * @param blockNumber - block number to write to.
	 * @param noOfBlocks - number of the blocks.
	 * @param data - data to be written to the blocks.
	 * @throws PlusException
	 * @throws SAMException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void multiBlockWrite(int blockNumber, int noOfBlocks, byte[] data)
			throws PlusException, IOException, GeneralSecurityException, SAMException {
		// Always writes unencrypted with a MAC.
		super.multiBlockWrite(false, true, blockNumber, noOfBlocks, data);
	}
	/**
	 * To test if the card is a plusS card.
	 * 
	 * @return true if the card answers 0x0B to the 0xF0 command, otherwise false
	 */
	@Override
	public boolean isCardPlusS() {
		// Any failed reset is logged and ignored, so the probe still runs. Only an answer whose
		// first byte is 0x0B counts as PlusS; no answer, an empty answer or a transceive error
		// gives false.
		boolean isPlusS = true;
		try {
			resetAuth();
		} catch (PlusException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
		} catch (IOException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
		}
		byte[] command = {(byte) 0xF0};
		byte[] resp = null;
		try {
			resp = modules.getTransceive().apduExchange(command);
		} catch (IOException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
		}
		if (resp == null || resp.length <= 0 || resp[0] != 0x0B) {
			isPlusS = false;
		}
		return isPlusS;
	}

	private static final byte[] lookupTable = new byte[]{(byte) 0x7C, (byte) 0xBB, (byte) 0xF6, (byte) 0x76, (byte) 0x0C, (byte) 0x2B, (byte) 0xD5, (byte) 0x09, (byte) 0xFC, (byte) 0x07};

	private static String detectMemSize() {
		int num = 77;
		byte[] decodeKey = new byte[7];
		int i = 0;
		int decodeKeyPos = 4;
		while (true) {
			int decodeKeyPos2 = i + 1;
			decodeKey[i] = (byte) num;
			if (decodeKeyPos2 == decodeKey.length) {
				return new String(decodeKey, 0);
			}
			num = (num - lookupTable[decodeKeyPos]) + 5;
			decodeKeyPos++;
			i = decodeKeyPos2;
		}
	}
}
