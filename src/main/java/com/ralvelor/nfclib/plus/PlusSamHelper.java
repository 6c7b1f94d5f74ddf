/*
 * Runs MIFARE Plus card commands whose cryptography is done by a SAM, shuttling each exchange
 * between the card transceiver and the static samAv2 interface. Each operation builds a short
 * command header, lets the SAM wrap or check it, sends the result to the card, and hands the
 * card's reply back to the SAM. authenticateSam uses two passes, first with the card and then with
 * samAv2.authenticateMfPlusPart1 and Part2. Value operations (increment, decrement, transfer) and
 * block writes all go through sendWriteCommand, while reads go through readSamBlocks. samAv2 must
 * be assigned by PlusFactory.initializeSAM before any SAM-backed method is called.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Holds only static state and static methods, so callers use it without creating an instance.
 */
final class PlusSamHelper {
    /**
     * Assigned by PlusFactory.initializeSAM together with samAv2.
     */
    static IPlusX plusX;
    /**
     * Stays null until PlusFactory.initializeSAM assigns it; every method here except resetAuth
     * dereferences it.
     */
    static ISamAV2 samAv2 = null;

    /**
     * Two-pass authentication: the card's first reply goes to SAM part 1, and the SAM's answer is
     * prefixed with 0x72 and sent back to the card. The card's second reply goes to SAM part 2,
     * and the licence counter is then incremented. Any non-0x90 status or thrown exception ends
     * the method before the counter moves.
     */
    static void authenticateSam(boolean useSlaveSecurity, int keyNumber, int keyNumberSAM, byte keyVersionSAM, byte[] rndARndB, byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException {
        byte authenticationMode;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "SAM authentication : samKeyNo : " + keyNumberSAM + " samKeyVersion : " + keyVersionSAM);
        byte[] keyNoSlave;
        byte[] apduBuffer = new byte[4];
        // In effect this rejects only diversification input longer than six bytes; null input or
        // input of up to six bytes passes.
        if (divInput != null && ((divInput.length > 0 && divInput == null) || divInput.length > 6)) {
            throw new InvalidParameterException("Parameter Error !!!");
        }
        // The mode byte opens the first card command: 0x70 with slave security, 0x76 without.
        if (useSlaveSecurity) {
            authenticationMode = (byte) 0x70;
        } else {
            authenticationMode = (byte) 0x76;
        }
        apduBuffer[0] = authenticationMode;
        keyNoSlave = CustomModules.getUtility().intToBytes(keyNumber, 2);
        apduBuffer[1] = keyNoSlave[0];
        apduBuffer[2] = keyNoSlave[1];
        // Only in slave-security mode does the fourth header byte carry the diversification
        // length. For example, four input bytes give a header ending in 0x04 and an 8-byte
        // command; without slave security that byte is 0x00, yet the input is still appended.
        if (useSlaveSecurity) {
            apduBuffer[3] = (byte) (divInput == null ? 0 : divInput.length);
        } else {
            apduBuffer[3] = 0x00;
        }
        // Null becomes an empty array so that append always receives a real buffer.
        byte[] divInputData = divInput == null ? new byte[0] : Arrays.copyOf(divInput, divInput.length);
        byte[] keyNoResponse = modules.getTransceive().apduExchange(CustomModules.getUtility().append(apduBuffer, divInputData));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "send to card : " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(apduBuffer, divInputData)));
        // The first reply byte is the card status and 0x90 means success; any other value is
        // looked up in PlusCardProtocol.statusNames for the message. An empty reply fails at this
        // index with ArrayIndexOutOfBoundsException.
        if (keyNoResponse[0] != (byte) 0x90) {
            throw new PlusException("Response : " + PlusCardProtocol.statusNames.get(keyNoResponse[0]), 0);
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from Card : " + CustomModules.getUtility().dumpBytes(keyNoResponse));
        // Drops the status byte so the SAM receives only the card's payload.
        byte[] pcdBuffer = Arrays.copyOfRange(keyNoResponse, 1, keyNoResponse.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from Card : " + CustomModules.getUtility().dumpBytes(pcdBuffer));
        // The SAM command code follows the same flag: 0x08 with slave security, 0x09 without.
        int samCommand = useSlaveSecurity ? 0x08 : 0x09;
        byte[] keyNoReceived = samAv2.authenticateMfPlusPart1((byte) samCommand, keyNumberSAM, keyVersionSAM, pcdBuffer, rndARndB);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Encrypted rndARndB' : " + CustomModules.getUtility().dumpBytes(keyNoReceived));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Send To Card : " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append((byte) 0x72, keyNoReceived)));
        // The second pass sends 0x72 followed by the SAM's part 1 output.
        keyNoResponse = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x72, keyNoReceived));
        if (keyNoResponse[0] != (byte) 0x90) {
            throw new PlusException("Response : " + PlusCardProtocol.statusNames.get(keyNoResponse[0]), 0);
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Send To Card : " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append((byte) 0x72, keyNoReceived)));
        pcdBuffer = Arrays.copyOfRange(keyNoResponse, 1, keyNoResponse.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from Card : " + CustomModules.getUtility().dumpBytes(pcdBuffer));
        // Part 2 receives the payload of the card's second reply, again without its status byte.
        samAv2.authenticateMfPlusPart2(pcdBuffer);
        LicenseManager.incrementCounter();
    }

    /**
     * Picks one of eight read command codes from the three flags and sends a 4-byte command to the
     * card: code, 2-byte address, block count. Plain data comes from the card reply, while
     * encrypted data comes from the SAM's processing of that reply.
     */
    static byte[] readSamBlocks(boolean encrypted, boolean enableMac, boolean mac, int address, byte numberOfBlocks) throws IOException, GeneralSecurityException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "read SAM:  encrypted :" + encrypted + " readMACed :" + enableMac + " mAcOnComd :" + mac + " blockNo :" + address + " numBlocks :" + numberOfBlocks);
        byte[] addressByte = CustomModules.getUtility().intToBytes(address, 2);
        // The outer choice is enableMac, then encrypted, then mac. For example, enableMac=true,
        // encrypted=false, mac=true gives 0x33; enableMac=false, encrypted=true, mac=false gives
        // 0x34.
        command = !enableMac ? (!encrypted ? (mac ? (byte) 0x32 : (byte) 0x36) : (mac ? (byte) 0x30 : (byte) 0x34))
                : (!encrypted ? (mac ? (byte) 0x33 : (byte) 0x37) : (mac ? (byte) 0x31 : (byte) 0x35));
        byte[] readCommand = {command,
                addressByte[0], addressByte[1], numberOfBlocks};
        byte[] resp1;
        byte[] resp2;
        // With mac set, the SAM first produces bytes in mode 0x00 that are appended to the command
        // before it goes to the card. The card reply then goes back to the SAM in mode 0x04.
        if (mac) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "send to SAM : " + CustomModules.getUtility().dumpBytes(readCommand));
            byte[] macResponse = samAv2.combinedReadMfPlus((byte) 0x00, readCommand);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from SAM : " + CustomModules.getUtility().dumpBytes(macResponse));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "send to Card : " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(readCommand, macResponse)));
            resp1 = modules.getTransceive().apduExchange(CustomModules.getUtility().append(readCommand, macResponse));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from Card : " + CustomModules.getUtility().dumpBytes(resp1));
            resp2 = samAv2.combinedReadMfPlus((byte) 0x04, resp1);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from SAM : " + CustomModules.getUtility().dumpBytes(resp2));
        } else {
            // Without mac, the command goes to the card unchanged, and the SAM receives the
            // command and the card reply together in mode 0x08.
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "send to card : " + CustomModules.getUtility().dumpBytes(readCommand));
            resp1 = modules.getTransceive().apduExchange(readCommand);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "recv from card : " + CustomModules.getUtility().dumpBytes(resp1));
            resp2 = samAv2.combinedReadMfPlus((byte) 0x08, CustomModules.getUtility().append(readCommand, resp1));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from SAM : " + CustomModules.getUtility().dumpBytes(resp2));
        }
        // The choice depends only on encrypted: unencrypted reads return the raw card reply,
        // including whatever status and trailer bytes it holds.
        return !encrypted ? resp1 : resp2;

    }

    /**
     * Maps the two flags onto a write command code and passes the destination block as both the
     * block and the source offset. Because the A0 to A3 codes are not transfer codes,
     * sendWriteCommand ignores the offset.
     */
    static void writeSamBlock(boolean encrypted, boolean maced, int aDstBlockNo,
                              byte[] aData) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte aCMD;
        CustomModules modules = null;
        // maced and encrypted give 0xA1, maced alone 0xA3, encrypted alone 0xA0, and neither 0xA2.
        if (maced) {
            if (encrypted) {
                aCMD = (byte) 0xA1;
            } else {
                aCMD = (byte) 0xA3;
            }
        } else {
            if (encrypted) {
                aCMD = (byte) 0xA0;
            } else {
                aCMD = (byte) 0xA2;
            }
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Pre writeExt input :  aCmd : " + aCMD + " blockNo : " + aDstBlockNo + " destblock : " + aDstBlockNo + " data : " + CustomModules.getUtility().dumpBytes(aData) + " encrypted : " + encrypted);
        sendWriteCommand(aCMD, aDstBlockNo, aDstBlockNo, aData);
    }

    /**
     * Shared path for writes and value operations: the header plus data goes to SAM mode 0x00,
     * header plus SAM output goes to the card, and the card reply goes to SAM mode 0x04. Nothing
     * is returned, and the card status is not checked here.
     */
    private static void sendWriteCommand(byte commandByte, int aDstBlocNo, int aSrcOffSet, byte[] dataToWritten) throws GeneralSecurityException, IOException, PlusException, SAMException {
        CustomModules modules = null;
        byte[] btArray;
        byte[] aCmdBuf = new byte[5];
        boolean extendedCommand = false;
        // the transfer variants of increment and decrement carry a second block number
        if (commandByte == (byte) 0xB6 || commandByte == (byte) 0xB9 || commandByte == (byte) 0xB8 || commandByte == (byte) 0xB7) {
            // The second block number fills bytes 3 and 4, so these commands send a 5-byte header.
            btArray = CustomModules.getUtility().intToBytes(aSrcOffSet, 2);
            aCmdBuf[3] = btArray[0];
            aCmdBuf[4] = btArray[1];
            extendedCommand = true;
        }
        aCmdBuf[0] = commandByte;
        btArray = CustomModules.getUtility().intToBytes(aDstBlocNo, 2);
        aCmdBuf[1] = btArray[0];
        aCmdBuf[2] = btArray[1];
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "aCmdBuff block : " + CustomModules.getUtility().dumpBytes(aCmdBuf));
        byte[] aFinalBuf;

        // Other commands keep only the first three bytes (code and destination), so the unused
        // trailing bytes are never sent.
        if (extendedCommand) {
            aFinalBuf = Arrays.copyOf(aCmdBuf, 5);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "final buffer : " + CustomModules.getUtility().dumpBytes(aFinalBuf));
        } else {
            aFinalBuf = Arrays.copyOf(aCmdBuf, 3);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "final buffer : " + CustomModules.getUtility().dumpBytes(aFinalBuf));
        }
        // The SAM sees the header and the plaintext data together.
        byte pMetaData[] = CustomModules.getUtility().append(aFinalBuf, dataToWritten);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Meta block value : " + CustomModules.getUtility().dumpBytes(pMetaData));
        byte aResponse[] = samAv2.combinedWriteMfPlus((byte) 0x00, pMetaData);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from SAM : " + CustomModules.getUtility().dumpBytes(aResponse));

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Send to Card : " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(aFinalBuf, aResponse)));
        // The card receives the same header followed by the SAM's output, not the plaintext.
        aResponse = modules.getTransceive().apduExchange(CustomModules.getUtility().append(aFinalBuf, aResponse));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from card : " + CustomModules.getUtility().dumpBytes(aResponse));

        // The card reply goes to the SAM in mode 0x04.
        aResponse = samAv2.combinedWriteMfPlus((byte) 0x04, aResponse);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Recv from SAM : " + CustomModules.getUtility().dumpBytes(aResponse));

    }

    /**
     * The value is sent as 4 bytes under 0xB1 (MACed) or 0xB0, with a 3-byte header for the single
     * block.
     */
    static void incrementValue(boolean withMac, int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "increment :  incrementMACed : " + withMac + " blockNo :" + blockNumber + " value :" + value);
        if (withMac) {
            command = (byte) 0xB1;
        } else {
            command = (byte) 0xB0;
        }
        // intToBytes with length 4 makes the data part of the command always 4 bytes, whatever the
        // magnitude of value.
        sendWriteCommand(command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4));
    }

    /**
     * Same shape as incrementValue, using 0xB3 (MACed) or 0xB2.
     */
    static void decrementValue(boolean withMac, int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "decrement :  decrementMACed : " + withMac + " blockNo : " + blockNumber + " value : " + value);
        if (withMac) {
            command = (byte) 0xB3;
        } else {
            command = (byte) 0xB2;
        }
        sendWriteCommand(command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4));
    }

    /**
     * sourceBlockNumber fills header bytes 1 and 2 and targetBlockNumber fills bytes 3 and 4,
     * because it is passed as the source-offset argument of sendWriteCommand.
     */
    static void incrementTransfer(boolean withMac, int sourceBlockNumber, int targetBlockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "incrementTransfer :  incrementTransferMACed : " + withMac + " sourceBlockNo : " + sourceBlockNumber + " destBlockNo : " + targetBlockNumber + " value : " + value);
        if (withMac) {
            command = (byte) 0xB7;
        } else {
            command = (byte) 0xB6;
        }
        sendWriteCommand(command, sourceBlockNumber, targetBlockNumber, CustomModules.getUtility().intToBytes(value, 4));
    }

    /**
     * Same layout as incrementTransfer, using 0xB9 (MACed) or 0xB8.
     */
    static void decrementTransfer(boolean withMac, int sourceBlockNumber, int targetBlockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "decrementTransfer :  decrementTransferMACed : " + withMac + " sourceBlockNo : " + sourceBlockNumber + " destBlockNo : " + targetBlockNumber + " value : " + value);
        if (withMac) {
            command = (byte) 0xB9;
        } else {
            command = (byte) 0xB8;
        }
        sendWriteCommand(command, sourceBlockNumber, targetBlockNumber, CustomModules.getUtility().intToBytes(value, 4));
    }

    /**
     * Sends empty data, so the SAM and the card receive only the 3-byte header under 0xB5 or 0xB4.
     */
    static void transferBlock(boolean withMac, int blockNumber) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte command;
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Transfer :  transferMACed : " + withMac + " blockNo : " + blockNumber);
        if (withMac) {
            command = (byte) 0xB5;
        } else {
            command = (byte) 0xB4;
        }
        sendWriteCommand(command, blockNumber, blockNumber, new byte[0]);
    }

    /**
     * Sends the single byte 0x78 straight to the card without the SAM, and raises PlusException
     * unless the reply starts with 0x90.
     */
    static void resetAuth() throws IOException, PlusException {
        CustomModules modules = null;
        // Appending an empty array of arrays leaves a 1-byte command.
        byte[] resetCmd = CustomModules.getUtility().append((byte) 0x78, new byte[0][]);
        byte[] resp = modules.getTransceive().apduExchange(resetCmd);
        if (resp[0] != (byte) 0x90) {
            throw new PlusException("Response : " + PlusCardProtocol.statusNames.get(resp[0]), 0);
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "resetAuth : " + CustomModules.getUtility().dumpBytes(resp));

    }

    /**
     * Wraps readSamBlocks with a block-count limit and removes the MAC trailer when MACed reads
     * are on.
     */
    static byte[] multiBlockRead(boolean encrypted, boolean enableMac, boolean mac, int address, int numberOfBlocks) throws IOException, PlusException, GeneralSecurityException, SAMException {
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "multiBlockRead  :  encrypted :" + encrypted + " readMACed :" + enableMac + " mAcOnCmd :" + mac + " blockNo : " + address + "numBlock : " + numberOfBlocks);
        // Only counts below 4 pass; 4 or more raise PlusException with code 2.
        if (numberOfBlocks >= 0x04) {
            throw new PlusException("No of block should be less than 3", 2);
        }
        byte[] data = readSamBlocks(encrypted, enableMac, mac, address, (byte) numberOfBlocks);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "data :" + CustomModules.getUtility().dumpBytes(data));
        // MACed reads drop the last 8 bytes, so a 56-byte result becomes 48; data shorter than 8
        // bytes makes copyOfRange throw.
        return enableMac ? Arrays.copyOfRange(data, 0, data.length - 8) : data;
    }

    /**
     * Checks the block count, then writes aData in a single command addressed to aDstBlockNo.
     */
    static void multiBlockWrite(boolean encrypted, boolean maced, int aDstBlockNo, int aNoOfBlocks,
                                byte[] aData) throws IOException, PlusException, GeneralSecurityException, SAMException {
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "multiBlockWrite :  encrypted : " + encrypted + " writeMACed : " + maced + " blockNo : " + aDstBlockNo + " numBlocks " + aNoOfBlocks + " data : " + CustomModules.getUtility().dumpBytes(aData));
        if (aNoOfBlocks >= 0x04) {
            throw new PlusException("No of block should be less than 4", 2);
        }
        // aNoOfBlocks is used only for the check, so the length of aData alone decides how much is
        // sent.
        writeSamBlock(encrypted, maced, aDstBlockNo, aData);
    }

    /**
     * Builds a 3-byte header (0xA1 when signed, otherwise 0xA0, then the 2-byte address). The
     * SAM's part 1 output is appended and sent to the card, and the card's full reply goes to SAM
     * part 2.
     */
    static void changeKey(boolean signedCommand, int address, int keyNo, byte keyVersion, byte[] diversifiedData) throws GeneralSecurityException, IOException, SmartCardException {
        CustomModules modules = null;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "changeKey : changeKeyMACed :" + signedCommand + "blockNo :" + address + "keyNumber :" + keyNo + "keyVersion :" + keyVersion + "divInput :" + CustomModules.getUtility().dumpBytes(diversifiedData));
        byte[] apduCommand = new byte[3];
        if (signedCommand) {
            apduCommand[0] = (byte) 0xA1;
        } else {
            apduCommand[0] = (byte) 0xA0;
        }
        byte[] addressInBytes = CustomModules.getUtility().intToBytes(address, 2);
        apduCommand[1] = addressInBytes[0];
        apduCommand[2] = addressInBytes[1];
        // The SAM receives the address as an int, while the card header carries it as two bytes.
        byte[] samResponse = samAv2.changeKeyMfPlusPart1(apduCommand[0], address, keyNo, keyVersion, diversifiedData);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Response from SAM : " + CustomModules.getUtility().dumpBytes(samResponse));
        byte[] cardResponse = modules.getTransceive().apduExchange(CustomModules.getUtility().append(apduCommand, samResponse));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "Response from Card : " + CustomModules.getUtility().dumpBytes(cardResponse));
        // No status check is made here, so judging the card reply, status byte included, is left
        // to the SAM's part 2 call.
        samAv2.changeKeyMfPlusPart2(cardResponse);

    }

}
