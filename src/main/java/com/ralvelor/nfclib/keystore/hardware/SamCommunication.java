/*
 * Talks to a SAM through Android smartcard I/O and wraps its APDU commands, key handling and
 * secure messaging. SamConnectTask finds the first card terminal in the background, detectVersion
 * reads the version reply to set samVersion, uid and crcEnabled, and the callback receives a
 * version-specific subclass that copies this connection state. Each command method builds a header
 * and data field, sends it through transceive, cuts the two status bytes off the reply and lets
 * checkStatus turn an unexpected status word into a SAMException. transceive protects frames by
 * samVersion: version 1 through getCmdProtection, CMAC, CRC and CBC framing, version 2 through
 * commandFlags/responseFlags, commandCounter and a MAC or encryption carried across chained
 * frames. The crypto helpers all read the shared fields sessionKey, macKey, iv and keyType, so
 * callers set these first, several methods swap sessionKey temporarily, and no locking guards this
 * state.
 */
package com.ralvelor.nfclib.keystore.hardware;

import android.content.Context;
import android.os.AsyncTask;
import android.smartcardio.Card;
import android.smartcardio.CardChannel;
import android.smartcardio.CardException;
import android.smartcardio.CardTerminal;
import android.smartcardio.CommandAPDU;
import android.smartcardio.ResponseAPDU;
import android.smartcardio.TerminalFactory;
import android.smartcardio.ipc.CardService;
import android.smartcardio.ipc.ICardService;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one SAM connection plus the state that transceive, the MAC helpers and the cipher helpers
 * share between calls; the version subclasses built in SamConnectTask receive copies of the
 * connection fields but start with their own crypto state.
 */
class SamCommunication extends SamConstants implements IKeyConstants {

    /**
     * Error texts for checkStatus keyed by both status bytes; StatusWord supplies equals and
     * hashCode so a freshly built key finds its entry. 90 00 and 90 AF are handled before the
     * lookup, and a status word missing from this map still throws, with its two bytes in hex.
     */
    private static HashMap<StatusWord, String> statusMessages = new HashMap<StatusWord, String>();

    static {
        statusMessages.put(new StatusWord((byte) 0x62, (byte) 0x82), "End of file reached before reading Le bytes");
        statusMessages.put(new StatusWord((byte) 0x64, (byte) 0x00), "Execution error");
        statusMessages.put(new StatusWord((byte) 0x64, (byte) 0x01), "Interface error");
        statusMessages.put(new StatusWord((byte) 0x65, (byte) 0x01), "Create key failed ");
        statusMessages.put(new StatusWord((byte) 0x65, (byte) 0x02), "SAM key reference invalid");
        statusMessages.put(new StatusWord((byte) 0x65, (byte) 0x03), "SAM key usage counter number invalid");
        statusMessages.put(new StatusWord((byte) 0x65, (byte) 0x81), "Memory failure (unsuccessful updating)");
        statusMessages.put(new StatusWord((byte) 0x67, (byte) 0x00), "Wrong length");
        statusMessages.put(new StatusWord((byte) 0x68, (byte) 0x83), "Final chained command expected");
        statusMessages.put(new StatusWord((byte) 0x69, (byte) 0x82), "Security Status not satisfied");
        statusMessages.put(new StatusWord((byte) 0x69, (byte) 0x84), "Reference data invalid");
        statusMessages.put(new StatusWord((byte) 0x69, (byte) 0x85), "Access conditions not satisfied/Host authentication KUC required");
        statusMessages.put(new StatusWord((byte) 0x69, (byte) 0x86), "Command not allowed (part1 of authentication procedure has to be executed first)");
        statusMessages.put(new StatusWord((byte) 0x6a, (byte) 0x80), "Incorrect data field in the command data field");
        statusMessages.put(new StatusWord((byte) 0x6a, (byte) 0x82), "Wrong parameters P1 and/or P2 / Application not found / File not found");
        statusMessages.put(new StatusWord((byte) 0x6a, (byte) 0x84), "SAM Host protection error,only valid in AV2 mode");
        statusMessages.put(new StatusWord((byte) 0x6a, (byte) 0x86), "Wrong parameters P1 and/or P2 / File not found");
        statusMessages.put(new StatusWord((byte) 0x6a, (byte) 0x87), "Wrong parameters Lc inconsistent with P1-P2");
        statusMessages.put(new StatusWord((byte) 0x6b, (byte) 0x00), "Wrong parameters P1 and/or P2 / Wrong length");
        statusMessages.put(new StatusWord((byte) 0x6c, (byte) 0x00), "File not found / Wrong Le field");
        statusMessages.put(new StatusWord((byte) 0x6d, (byte) 0x00), "Instruction not supported");
        statusMessages.put(new StatusWord((byte) 0x6e, (byte) 0x00), "Wrong CLA");
        statusMessages.put(new StatusWord((byte) 0x6f, (byte) 0x00), "No precise diagnostics");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0x1e), "Correct execution,Authentication failed");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xbe), "Mifare PICC sent incorrect amount of data,wrong length of CMAC");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xbf), "Mifare PICC returned error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe0), "No response from card");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe1), "ISO 14443 protocol error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe2), "Parity error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe3), "Buffer overflow");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe4), "ACK expected,CRC mismatch");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe5), "RF field inactive");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe6), "Temperature error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe7), "FIFO write error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe8), "Collision error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xe9), "transaction error");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xea), "Correct execution,Authentication failed");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xeb), "Correct execution,Authentication failed");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xec), "Correct execution,Authentication failed");
        statusMessages.put(new StatusWord((byte) 0x90, (byte) 0xed), "Correct execution,Authentication failed");
    }

    /**
     * Obtained in the context constructor; supplies the TerminalFactory and is released in close.
     */
    ICardService cardService = null;
    TerminalFactory terminalFactory = null;
    /**
     * connectReader only searches for a reader, after a one-second wait, while this is null.
     */
    CardTerminal cardTerminal = null;
    /**
     * Connected in connectReader; transceive refuses to send while it is null, and close and
     * onCancelled disconnect it.
     */
    Card card;
    /**
     * Set by onPostExecute once the version has been read; copied into the subclass handed to the
     * callback.
     */
    boolean connected = false;
    /**
     * For version-2 frames, 1 turns on MAC protection and 2 turns on MAC plus encryption in
     * transceive; changeKeyEntry also checks for 4, and killAuthentication resets it to 0.
     */
    byte authState = 0;
    /**
     * Set by detectVersion to 1 or 2; transceive and several commands branch on it, and any other
     * value leaves frames without protection.
     */
    byte samVersion;
    /**
     * When 1, encryptAv1Frame uses 8-byte blocks and a 2-byte CRC and skips encryption; written by
     * changeKUCEntry and by getCmdProtection from the key entry.
     */
    private int desMode = 0;
    /**
     * 1 when detectVersion or changeKeyEntry finds the CRC flag set; version-1 MACing in
     * getCmdProtection is only used while it is 1.
     */
    int crcEnabled = 0;
    /**
     * Set by the first connect and cancelled by close; because it stays set, later connect calls
     * on the same instance throw.
     */
    private SamConnectTask connectTask = null;
    /**
     * A value 0..3 folded into the class byte of every frame in transceive.
     */
    private int logicalChannel = 0;
    /**
     * 1 while the SAM answers 90 AF, meaning more reply data follows; makes the next frame a
     * continuation instead of a first frame.
     */
    private byte rspChaining = 0;
    /**
     * Seven bytes copied from offset 14 of the version reply in detectVersion.
     */
    private byte[] uid = new byte[7];
    /**
     * Version-2 protection for requests and replies: low nibble 0x0F means MAC, high nibble set
     * means encryption; recomputed on each first frame in transceive.
     */
    private byte commandFlags;
    private byte responseFlags;
    /**
     * Counts version-2 command sequences; written big-endian into MAC headers and into the counter
     * blocks that buildIv encrypts.
     */
    int commandCounter = 0;
    /**
     * 1 when the last command frame announced more data with 0xAF, so the next frame continues the
     * same sequence.
     */
    private byte cmdChaining;
    private byte[] pendingBuffer = null;
    /**
     * Last shortened CMAC appendMac computed for a version-2 command.
     */
    private byte[] macResult = new byte[16];
    private byte[] scratchBuffer = new byte[16];
    /**
     * MAC input collected by appendMac from the frames of a chained command until the final frame
     * is MACed.
     */
    private byte[] pendingCommand = null;
    /**
     * MAC input collected by verifyRespMac from the frames of a chained reply until the final
     * frame is checked.
     */
    private byte[] pendingHeader;
    private byte[] pendingRespMac = null;
    private byte[] tempBuffer = new byte[16];
    /**
     * Encrypted counter IV built on the first frame of an encrypted command and reused for the
     * frames that follow.
     */
    private byte[] loadedIv = new byte[16];
    /**
     * IV for the next reply frame to decrypt: the counter IV on the first frame, then the last
     * cipher block of the previous frame.
     */
    private byte[] pendingRespIv = new byte[16];
    private boolean initialized = true;
    private boolean busy = false;
    Context context = null;
    /**
     * Key entry whose keep-IV bit verifyMac and generateMac look up when keepIvCheck is true.
     */
    int keyNumber = 0;
    /**
     * Key for command and reply MACs; appendMac and verifyRespMac swap it into sessionKey only for
     * the CMAC.
     */
    byte[] macKey;
    /**
     * Key read by every cipher helper; lockUnlock and deriveSessionKey replace it while they run.
     */
    byte[] sessionKey;
    /**
     * When true, a final MAC frame asks the SAM for key entry keyNumber and sets 0x80 in P2 if its
     * keep-IV bit is on.
     */
    boolean keepIvCheck = false;
    /**
     * Read through getKeyParam(3); when it is 0, checkRecMac resets iv to a zero block after a MAC
     * check.
     */
    int cachedKeyLength;
    /**
     * Selects triple DES or AES in encryptData and decryptData, the padding size in computeCmac,
     * and the sizes from getKeyInfo; killAuthentication sets it to KEYSTORE_KEY_TYPE_INVALID.
     */
    KeyType keyType;
    /**
     * Starting chaining value read by cryptAes, cryptDesede and computeCmac; none of them advances
     * it, so each caller sets it, usually to zeros, before a call.
     */
    byte[] iv;
    /**
     * Receives the connection result from onPostExecute; it stays null when the no-argument
     * constructor is used.
     */
    SamConnectCallback callback = null;

    /**
     * Leaves cardService and callback null; the instances built in onPostExecute get their
     * connection fields assigned one by one afterwards.
     */
    SamCommunication() {
    }

    /**
     * Keeps the callback that onPostExecute reports to and takes the card service from the
     * context; nothing is connected until connect runs.
     */
    SamCommunication(Context context, SamConnectCallback callback) {

        NxpLogUtils.d("Sam", "SamCommunication  param constructor");
        this.callback = callback;
        this.context = context;
        cardService = CardService.getInstance(context);

    }

    /**
     * Lazily gets the TerminalFactory from cardService and returns the first listed terminal; it
     * returns null when the factory cannot be obtained, listing fails or no terminal exists, and
     * onPostExecute reports any of these as a failed connection.
     */
    private CardTerminal getFirstReader() {
        NxpLogUtils.d("Sam", "getFirstReader");

        if (terminalFactory == null) {
            try {

                terminalFactory = cardService.getTerminalFactory();
            } catch (Exception e) {
                NxpLogUtils.e("Sam", e.getMessage(), e);
                NxpLogUtils.e("Sam", "unable to get terminal factory. " + e.getMessage());
                return null;
            }
        }
        List<CardTerminal> terminalList = null;
        try {
            // Only the first listed terminal is used; with several readers attached the others are
            // ignored.
            terminalList = terminalFactory.terminals().list();
            NxpLogUtils.d("Sam", "type " + terminalFactory.getType());
        } catch (CardException e1) {
            NxpLogUtils.e("Sam", e1.toString());
            return null;
        }
        if (terminalList.size() == 0) {
            return null;
        } else {

            NxpLogUtils.d("Sam", "Reader " + terminalList.get(0).getName());
            return terminalList.get(0);

        }
    }

    /**
     * Starts the background connection; the result arrives later through callback.notifyConnected,
     * not from this call. Only the first call on an instance starts a task, because connectTask is
     * not cleared afterwards and later calls throw.
     */
    public void connect() throws CardException {

        NxpLogUtils.d("Sam", "connect ");
        if (connectTask == null) {
            connectTask = new SamConnectTask();
            connectTask.execute();
        } else {
            throw new CardException("Sam is already connected");
        }
    }

    /**
     * Combines any number of 16-bit flags by OR and returns the result low byte first; for example
     * 0x0004 and 0x0200 give 0x0204 and the array {0x04, 0x02}, and no arguments give {0x00,
     * 0x00}.
     */
    public final byte[] getSetFlag(short... setFlag) {
        short lFlag = 0;

        int i = 0;

        byte[] flag = new byte[2];
        NxpLogUtils.d("Sam", "getExtSetFlag, length of array is " + setFlag.length);

        while (i < setFlag.length) {
            lFlag = (short) (lFlag | setFlag[i]);
            i++;
        }

        flag[0] = (byte) lFlag;
        flag[1] = (byte) (lFlag >> 8);

        return flag;
    }

    /**
     * Sends instruction 0x60 with P1 0 and returns the reply without its status bytes; checkStatus
     * throws for an error status and a reply under 30 bytes throws a length error, so a returned
     * array has at least 30 bytes.
     */
    public byte[] getVersion() throws SAMException {

        NxpLogUtils.d("Sam", "getVersion ");

        byte ins = (byte) 0x60;
        byte p1 = 0x0;

        byte[] version;
        SamCommand command = new SamCommand(ins, p1);
        ResponseFrameBuffer responseFrameBuffer = new ResponseFrameBuffer();

        // transceive may add a MAC or encrypt the frame and may verify or strip protection on the
        // reply; addFrame records the reply so checkStatus can read statusWord1 and statusWord2,
        // and the copy drops those last two bytes.
        byte[] response = transceive(command.toBytes());
        responseFrameBuffer.addFrame(response);
        version = Arrays.copyOfRange(response, 0, response.length - 2);

        checkStatus(responseFrameBuffer);

        // detectVersion accepts 30 or 31 bytes, so this lower bound matches both reply forms.
        if (version.length < 30) {
            throw new SAMException("Length Error", 2);
        }

        NxpLogUtils.d("Sam", "getVersion Success");
        return version;
    }

    /**
     * Sends param as a two-byte data field with Lc 2, low byte first, so 0x0102 goes out as 02 01;
     * the reply data is only logged.
     */
    public void disableCrypto(short param) throws SAMException {

        NxpLogUtils.d("Sam", "disableCrypto PARAM: " + (int) param);

        byte[] bParam = {(byte) param, (byte) (param >> 8)};

        byte[] dataBuffer = new byte[]{(byte) 0x80, (byte) 0xdc, 0x00, 0x00, 0x02, bParam[0], bParam[1]};
        SamCommand command = new SamCommand(dataBuffer);
        ResponseFrameBuffer responseFrameBuffer = new ResponseFrameBuffer();

        byte[] response = transceive(command.toBytes());
        responseFrameBuffer.addFrame(response);
        byte[] test = Arrays.copyOfRange(response, 0, response.length - 2);
        NxpLogUtils.d("Sam", "" + Utilities.dumpBytes(test));
        checkStatus(responseFrameBuffer);

        NxpLogUtils.d("Sam", "disableCrypto Success");

    }

    /**
     * Runs a three-exchange handshake with the SAM using an AES key from the library key store.
     * Exchange one sends the header with mode and key numbers and gets 12 random bytes; exchange
     * two sends a CMAC over those bytes plus 12 own random bytes and gets the SAM's CMAC and 16
     * encrypted bytes; exchange three sends 32 encrypted bytes built from a fresh random value and
     * the decrypted SAM value, and checks the SAM's rotated echo. keyType keeps the store key's
     * type afterwards, and on the normal path sessionKey ends with its value from before the call.
     */
    public void lockUnlock(byte mode, int keyNo, int keyVer, int kxKuNo, int kuVer, int kUNo, int kUVer, byte[] cb)
            throws SmartCardException {

        NxpLogUtils.d("Sam", "lockUnlock PARAM: mode " + mode + "keyNo: " + keyNo + "keyVersion: " + keyVer + "samKeyNo: " + kxKuNo
                + "samKeyVersion: " + kuVer + "unlockKeyNo: " + kUNo + "unlockKeyV: " + kUVer + "maxChainBlocks: "
                + Utilities.dumpBytes(cb));

        byte[] dataBuffer = new byte[13];
        int lengthSend;
        byte[] rndB = new byte[12];
        byte[] blockRndABRotated = new byte[16];

        // keyNo must lie in 0..127, and cb must be exactly three bytes even for modes that do not
        // send it.
        if (keyNo > 0x7F | keyNo < 0x00) {
            throw new SAMException("lockUnlock - keyNo not between 0 and 127", 2);
        }

        if (cb.length < 3 | cb.length > 3) {
            throw new SAMException("lockUnlock - chain block not an 3 byte", 2);

        }

        Arrays.fill(dataBuffer, (byte) 0x00);

        IKeyStore ks;
        NxpNfcLib lib;
        lib = NxpNfcLib.getInstance();
        ks = lib.getKeyStore();
        // keyType is written to the field here, so encryptData, decryptData and computeCmac use
        // AES handling from this point on, also after the method returns.
        byte[] key = ks.getKey(keyNo, (byte) keyVer);
        keyType = ks.getKeyEntry(keyNo).getKeyType();

        // Only AES128 and AES192 store keys are accepted; any other type throws before anything is
        // sent.
        if (keyType == KeyType.KEYSTORE_KEY_TYPE_AES128 || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192) {
            if (key == null) {
                throw new NullPointerException("isoAuthenticate - authKey == null");
            }
        } else {
            throw new SAMException("lockUnlock - keytype must be AES128 or AES192", 2);
        }

        // Header bytes: class 0x80 (replaced with the logical channel in transceive), instruction
        // 0x10, P1 = mode, P2 0; byte 4 receives Lc below, and bytes 5 and 6 carry kxKuNo and
        // kuVer in every mode.
        dataBuffer[0] = (byte) 0x80;
        dataBuffer[1] = (byte) 0x10;
        dataBuffer[2] = mode;
        dataBuffer[3] = 0x00;
        dataBuffer[5] = (byte) kxKuNo;
        dataBuffer[6] = (byte) kuVer;

        // lengthSend is the data length: 2 for modes 0 and 1, 4 for mode 2, which adds kUNo and
        // kUVer, and 5 for mode 3, which adds cb in reverse order with cb[2] first; any other mode
        // throws.
        switch (mode) {

            case 0:
            case 1:
                lengthSend = 2;
                break;
            case 2:
                lengthSend = 4;
                dataBuffer[7] = (byte) kUNo;
                dataBuffer[8] = (byte) kUVer;
                break;
            case 3:
                lengthSend = 5;
                dataBuffer[7] = cb[2];
                dataBuffer[8] = cb[1];
                dataBuffer[9] = cb[0];
                break;
            default:
                throw new SAMException("lockUnlock - mode not supported", 2);
        }

        // header (4) + Lc + data + Le
        byte[] buffer = Arrays.copyOf(dataBuffer, lengthSend + 4 + 2);
        // For mode 2 the buffer is 10 bytes: 80 10 02 00 04 kxKuNo kuVer kUNo kUVer 00.
        buffer[4] = (byte) lengthSend;

        NxpLogUtils.d("Sam", "SAM lock Unlock command " + Utilities.dumpBytes(buffer));
        SamCommand command = new SamCommand(buffer);
        ResponseFrameBuffer responseFrameBuffer = new ResponseFrameBuffer();

        byte[] response = transceive(command.toBytes());
        responseFrameBuffer.addFrame(response);
        byte[] Rnd2a = Arrays.copyOfRange(response, 0, response.length - 2);
        NxpLogUtils.d("Sam", "SAM Resonse - " + Utilities.dumpBytes(Rnd2a));
        // P1 is zeroed in the local buffer once the first frame has gone out, because the later
        // two frames reuse buffer's first five bytes as their header with P1 0.
        buffer[2] = 0;
        checkStatus(responseFrameBuffer);

        // check response length
        if (2 * Rnd2a.length != 24) {
            NxpLogUtils.d("Sam", "Response length Error");
            throw new SAMException("invalidResponse: Response length Error", 0);
        }

        // The check above requires exactly 12 reply bytes. They fill blockRndABRotated[0..11],
        // mode goes to index 12 and the data after kxKuNo and kuVer follows from index 13: nothing
        // for modes 0 and 1, two bytes for mode 2 and three for mode 3, so the 16-byte block is
        // full only in mode 3 and ends in zeros otherwise.
        System.arraycopy(Rnd2a, 0, blockRndABRotated, 0, Rnd2a.length);
        NxpLogUtils.d("Sam", "rnd2 from the first response is " + Utilities.dumpBytes(blockRndABRotated));
        blockRndABRotated[Rnd2a.length] = mode;

        // append all the data sent to the SAM to this array
        System.arraycopy(buffer, 7, blockRndABRotated, 13, lengthSend - 2);

        // test holds the first five bytes of buffer, the header with P1 now 0 plus the Lc byte,
        // and becomes the header of the second frame.
        byte[] test = Utilities.truncate(buffer, 0, 5);

        NxpLogUtils.d("Sam", "SAM Resonse " + Utilities.dumpBytes(test));

        // The CMAC below must use the store key, so sessionKey is swapped for it and restored
        // right after.
        byte[] saveSessionKey = sessionKey;
        sessionKey = key;

        NxpLogUtils.d("Sam", "Rnd2 is  " + Utilities.dumpBytes(blockRndABRotated));

        try {
            // iv must be zero because computeCmac starts its chaining from a copy of this field;
            // the returned CMAC then replaces iv.
            iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            iv = generateCmac(blockRndABRotated);
            NxpLogUtils.d("Sam", "miv is  " + Utilities.dumpBytes(iv));

        } catch (GeneralSecurityException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            NxpLogUtils.d("Sam", "General Security exception occured. " + e.getMessage());
        }


        sessionKey = saveSessionKey;


        // The CMAC is shortened with Utilities.getOddBytes, and macLen, the length of that result,
        // feeds the second frame's Lc.
        byte[] mac = Utilities.getOddBytes(iv);
        byte macLen = (byte) mac.length;
        NxpLogUtils.d("Sam", "mac is  " + Utilities.dumpBytes(mac));
        NxpLogUtils.d("Sam", "maclength is  " + macLen);

        try {
            // The twelve own random bytes in rndB are used again for the reply MAC check and for
            // the session key derivation.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(rndB);
            NxpLogUtils.d("Sam", "rnd1 is  " + Utilities.dumpBytes(rndB));
        } catch (NoSuchAlgorithmException nsae) {
            NxpLogUtils.e("Sam", "> authenticateNative - NoSuchAlgorithmException when generating random numbers");
        }


        final byte BYTE_12 = 12;
        // Lc of frame two counts the shortened MAC plus the 12 random bytes; the frame is header,
        // MAC, rndB and a zero Le byte.
        test[4] = (byte) (macLen + BYTE_12);

        byte[] command1 = Utilities.append(test, mac);

        byte[] command2 = Utilities.append(rndB, (byte) 0x00);

        command1 = Utilities.append(command1, command2);


        NxpLogUtils.d("Sam", "cmd 2 is " + Utilities.dumpBytes(command1));

        command = new SamCommand(command1);
        responseFrameBuffer = new ResponseFrameBuffer();

        response = transceive(command.toBytes());
        responseFrameBuffer.addFrame(response);
        byte[] Rnd2b = Arrays.copyOfRange(response, 0, response.length - 2);

        NxpLogUtils.d("Sam", "SAM Resonse " + Utilities.dumpBytes(Rnd2b));

        checkStatus(responseFrameBuffer);

        // check response length
        if (Rnd2b.length != 24) {
            NxpLogUtils.e("Sam", "Response length Error");

            throw new SAMException("invalidResponse: Response length Error", 0);
        }

        // check rnd1

        byte[] sRndB = new byte[16];
        // The 24-byte reply is read as an 8-byte MAC followed by 16 encrypted bytes. The SAM's MAC
        // is expected over the same layout as the first block but with the own random bytes: rndB
        // in bytes 0..11, mode at 12 and the mode-specific data from 13.
        System.arraycopy(rndB, 0, sRndB, 0, BYTE_12);
        sRndB[BYTE_12] = mode;

        NxpLogUtils.d("Sam", "lclength -2 is " + (lengthSend - 2));

        System.arraycopy(buffer, 7, sRndB, 13, lengthSend - 2);

        // Same temporary swap as before: the expected MAC is computed with the store key and a
        // zero iv.
        saveSessionKey = sessionKey;

        sessionKey = key;

        try {
            Arrays.fill(iv, (byte) 0x00);
            iv = generateCmac(sRndB);

        } catch (GeneralSecurityException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            NxpLogUtils.d("Sam", "General Security exception occured. " + e.getMessage());
        }
        // Only the first 8 reply bytes are compared with the shortened CMAC; a mismatch throws
        // before any session key is derived.
        byte[] rcmac = Utilities.getOddBytes(iv);
        byte[] rcmacRx = Arrays.copyOfRange(Rnd2b, 0, 8);

        NxpLogUtils.d("Sam", "rnd1 was " + Utilities.dumpBytes(rndB));
        NxpLogUtils.d("Sam", "rnd1Mac is " + Utilities.dumpBytes(sRndB));
        NxpLogUtils.d("Sam", "miv is " + Utilities.dumpBytes(iv));
        NxpLogUtils.d("Sam", "mac is  " + Utilities.dumpBytes(rcmac));
        NxpLogUtils.d("Sam", "rcmac is  " + Utilities.dumpBytes(rcmacRx));

        // compare received mac and calculated mac
        if (!Arrays.equals(rcmac, rcmacRx)) {
            NxpLogUtils.d("Sam", "SAM Cmac verfication failed");
            throw new SAMException("lockUnlock SAM Cmac verfication failed", 2);
        }
        // next step
        try {
            Arrays.fill(iv, (byte) 0x00);

            // The own random bytes go in as deriveSessionKey's rndA and the SAM block as its rndB;
            // the derivation encrypts under the store key still held in sessionKey with a zero iv,
            // and also writes its result to the field. The local variable hides the field until
            // the assignment below.
            byte[] sessionKey = deriveSessionKey(rndB, blockRndABRotated, keyType);

            // The 16 bytes after the MAC are the SAM's encrypted random value.
            byte[] cryptData = Arrays.copyOfRange(Rnd2b, 8, Rnd2b.length);

            NxpLogUtils.d("Sam", "crypted rndB is " + Utilities.dumpBytes(cryptData));


            this.sessionKey = sessionKey;
            Arrays.fill(iv, (byte) 0x00);

            // Decrypted under the new session key with a zero iv; as a single 16-byte CBC block it
            // needs no chaining state.
            byte[] rndb = decryptData(cryptData);

            NxpLogUtils.d("Sam", "after decruption from response, rndB is " + Utilities.dumpBytes(rndb));

            // now create RndA
            byte[] rndaA = new byte[16];

            try {
                SecureRandom.getInstance("SHA1PRNG").nextBytes(rndaA);
            } catch (NoSuchAlgorithmException e) {
                NxpLogUtils.e("Sam", "> authenticateNative - NoSuchAlgorithmException when generating random numbers");
            }

            NxpLogUtils.d("Sam", "rndA is " + Utilities.dumpBytes(rndaA));


            // Frame three's plaintext is 32 bytes: the fresh 16-byte rndaA followed by the SAM
            // value passed through Utilities.rotateTwoByteLeft.
            blockRndABRotated = Utilities.append(rndaA, Utilities.rotateTwoByteLeft((rndb)));


            NxpLogUtils.d("Sam", "rndAB------->  " + Utilities.dumpBytes(blockRndABRotated));


            Arrays.fill(iv, (byte) 0x00);
            byte[] cryptoData = encryptData(blockRndABRotated);

            NxpLogUtils.d("Sam", "after encrypt, rndAB is " + Utilities.dumpBytes(cryptoData));

            // Lc becomes 32, the five-byte header is cut from buffer, and the 32 encrypted bytes
            // plus a zero Le byte are appended.
            buffer[4] = (byte) 32;
            buffer = Utilities.truncate(buffer, 0, 5);
            byte[] buffer1 = Utilities.append(buffer, Utilities.append(cryptoData, (byte) 0x00));

            NxpLogUtils.d("Sam", "Nxp :Part3---------------------------------------------");
            NxpLogUtils.d("Sam", "rndAB------->  " + Utilities.dumpBytes(buffer1));

            command = new SamCommand(buffer1);
            responseFrameBuffer = new ResponseFrameBuffer();

            response = transceive(command.toBytes());
            responseFrameBuffer.addFrame(response);
            Rnd2a = Arrays.copyOfRange(response, 0, response.length - 2);


            checkStatus(responseFrameBuffer);

            // The last reply must be one 16-byte block; after decryption it has to equal rndaA
            // passed through the same rotation, otherwise the handshake ends with a SAMException.
            if (Rnd2a.length != 16) {
                throw new SAMException("invalidResponse: Response length Error", 0);
            }

            NxpLogUtils.d("Sam", "Nxp :Part3 resp ------->" + Utilities.dumpBytes(Rnd2a));


            Arrays.fill(iv, (byte) 0x00);

            byte[] decryptIt = decryptData(Rnd2a);
            byte[] rndaa = Utilities.rotateTwoByteLeft(rndaA);

            NxpLogUtils.d("Sam", "after decryption rndAB is " + Utilities.dumpBytes(decryptIt));

            if (!Arrays.equals(rndaa, decryptIt)) {

                throw new SAMException("invalidResponse: response for RndA is not equal to sent RndA", 0);

            }

        } catch (GeneralSecurityException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            NxpLogUtils.d("Sam", "General Security exception occured. " + e.getMessage());
        }

        // Puts back the sessionKey saved at the second swap, which is the value from before the
        // call, so the derived session key does not stay in the field.
        this.sessionKey = saveSessionKey;


        NxpLogUtils.d("Sam", "lockUnlock Success");
    }


    /**
     * Accepts an 8- or 16-byte vector and sends it with instruction 0x71, the length going in as
     * the second SamCommand argument; the iv field of this class is not changed, since the local
     * iv below hides it.
     */
    public void loadInitVector(byte[] initVec) throws SAMException {

        NxpLogUtils.d("Sam", "loadInitVector PARAM:" + Utilities.dumpBytes(initVec));

        if (initVec.length != 8 && initVec.length != 16) {
            throw new SAMException("loadInitVector length error", 2);
        }

        SamCommand cmd = new SamCommand((byte) 0x71, (byte) initVec.length, initVec);
        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] iv = Arrays.copyOfRange(response, 0, response.length - 2);

        NxpLogUtils.d("Sam", "Response " + Utilities.dumpBytes(iv));

        checkStatus(resbuf);
        NxpLogUtils.d("Sam", "loadInitVector  Response " + Utilities.dumpBytes(iv));
        NxpLogUtils.d("Sam", "loadInitVector Success");
    }

    /**
     * Sends instruction 0xCA; only version 2 passes mode as P1, while version 1 always sends P1 0
     * but still uses mode below to decide the local reset.
     */
    public void killAuthentication(byte mode) throws SAMException {

        NxpLogUtils.d("Sam", "killAuthentication PARAMETERS:");

        byte[] dataBuffer = {(byte) 0x80, (byte) 0xca, 0x00, 0x00};

        if (samVersion == 2) {

            dataBuffer[2] = mode;
        }

        SamCommand cmd = new SamCommand(dataBuffer);

        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] kill = Arrays.copyOfRange(response, 0, response.length - 2);
        NxpLogUtils.d("Sam", "Killauth " + Utilities.dumpBytes(kill) + "4");
        checkStatus(resbuf);


        // After a successful reply an even mode, bit 0 clear, drops the local session state:
        // keyType becomes invalid, cachedKeyLength 0, iv zero, both flag bytes and authState 0, so
        // later version-2 frames go out without MAC or encryption. An odd mode keeps all of it.
        if ((mode & 0x01) == 0x00) {
            keyType = KeyType.KEYSTORE_KEY_TYPE_INVALID;
            cachedKeyLength = 0;
            if (iv != null) Arrays.fill(iv, (byte) 0x00);
            if (samVersion == 2) {
                keyType = KeyType.KEYSTORE_KEY_TYPE_INVALID;
                cachedKeyLength = 0;
                if (iv != null) Arrays.fill(iv, (byte) 0x00);
            }
            commandFlags = 0x00;
            responseFlags = 0x00;
            authState = 0;
        }

    }


    /**
     * Sends instruction 0x5A with Lc fixed at 3 followed by dfAid, matching the three-byte
     * application id that changeKeyEntry also requires; the reply data is only logged.
     */
    public void selectApplication(byte[] dfAid) throws SAMException {
        NxpLogUtils.d("Sam", "selectApplication PARAMETERS:dfAid " + Utilities.dumpBytes(dfAid));

        byte[] dataBuffer;

        dataBuffer = new byte[]{(byte) 0x80, (byte) 0x5a, 0x00, 0x00, 0x03};

        dataBuffer = Utilities.append(dataBuffer, dfAid);

        SamCommand cmd = new SamCommand(dataBuffer);

        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] selectApp = Arrays.copyOfRange(response, 0, response.length - 2);
        NxpLogUtils.d("Sam", "" + Utilities.dumpBytes(selectApp));

        checkStatus(resbuf);
        NxpLogUtils.d("Sam", "selectApplication Success");
    }

    /**
     * Asks for expLength random bytes with instruction 0x84 and Le = expLength, and rejects a
     * reply of any other length; for 8 the reply must carry exactly 8 bytes.
     */
    public byte[] isoGetChallenge(int expLength) throws SAMException {
        NxpLogUtils.d("Sam", "isoGetChallenge expLength is " + expLength);
        byte[] rnd;
        byte[] oExpectedRndLen = new byte[5];

        NxpLogUtils.d("Sam", "isoGetChallenge PARAMETERS:expLength " + expLength);

        oExpectedRndLen[0] = (byte) 0x80;
        oExpectedRndLen[1] = (byte) 0x84;
        oExpectedRndLen[2] = 0x00;
        oExpectedRndLen[3] = 0x00;
        oExpectedRndLen[4] = (byte) expLength;


        SamCommand cmd = new SamCommand(oExpectedRndLen);

        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] challenge = Arrays.copyOfRange(response, 0, response.length - 2);
        NxpLogUtils.d("Sam", "" + Utilities.dumpBytes(challenge));
        rnd = challenge;
        checkStatus(resbuf);

        if (rnd.length != (int) expLength) {
            throw new SAMException("SAM response is invalid", 2);
        }


        NxpLogUtils.d("Sam", "isoGetChallenge Success");
        return rnd;
    }

    /**
     * Sends instruction 0x51 without data; an error status throws from checkStatus.
     */
    public void sleep() throws SAMException {

        NxpLogUtils.d("Sam", "sleep ");
        byte[] buffer = {(byte) 0x80, (byte) 0x51, 0x00, 0x00};

        SamCommand cmd = new SamCommand(buffer);

        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] sleep = Arrays.copyOfRange(response, 0, response.length - 2);

        checkStatus(resbuf);

        if (sleep != null) {

            NxpLogUtils.d("Sam", "sleep success");
        } else {
            throw new SAMException("SAM response ", 3);
        }

    }

    /**
     * ORs the given bytes into one flag byte; no arguments give 0, and 0x01 with 0x04 give 0x05.
     */
    public final byte getPromasFlag(byte... mFlag) {
        byte lFlag = 0x00;

        int i = 0;

        NxpLogUtils.d("Sam", "getExtSetFlag, length of array is " + mFlag.length);


        while (i < mFlag.length) {
            lFlag = (byte) (lFlag | mFlag[i]);
            i++;
        }

        return lFlag;
    }

    /**
     * Writes a key entry with instruction 0xC1: P1 = oldKeyNo, P2 = programMask, data =
     * consecutive key versions read from the library key store for keyNo, then the entry settings.
     * The key type of store entry keyNo decides whether two or three versions are sent. On success
     * crcEnabled is refreshed from the written settings, or for version 1 with oldKeyNo 0 from a
     * fresh read of entry 0.
     */
    void changeKeyEntry(int keyNo, int keyVer, int oldKeyNo, byte programMask, byte[] dfAid, byte dfKeyNo,
                        byte keyNoCek, byte keyVerCek, byte refNoKuc, byte[] setBytes, byte[] versionBytes,
                        byte extSet)
            throws GeneralSecurityException, SmartCardException {

        NxpLogUtils.d("Sam", "changeKeyEntry PARAMETERS: swkeyNo " + keyNo + "s wkeyVer " + keyVer + " updateKeyNo " + oldKeyNo
                + " dfAid " + Utilities.dumpBytes(dfAid) + " dfKeyNo " + (int) dfKeyNo + " keyNoCek "
                + (int) keyNoCek + " keyNoCek " + (int) keyVerCek + " refNoKuc " + (int) refNoKuc
                + " setBytes " + Utilities.dumpBytes(setBytes) + " versionBytes "
                + Utilities.dumpBytes(versionBytes));

        NxpLogUtils.d("Sam", "changeKeyEntry param, extSet is " + (int) extSet);
        // Input shape checks: a three-byte application id, two setting bytes and two or three
        // version bytes; keyNo is then bounded to 0..127.
        if (dfAid.length != 3) {
            throw new SmartCardException("Invalid DESFire application id length", 3);
        }

        if (setBytes.length != 2) {
            throw new SmartCardException("Invalid configuration settings length", 3);
        }

        if (versionBytes.length < 2 | versionBytes.length > 3) {
            throw new SmartCardException("Invalid version bytes length", 3);
        }

        final IKeyStore ks;
        ks = LibraryManager.getKeyStore();
        KeyType authKeyType = ks.getKeyEntry(keyNo).getKeyType();
        NxpLogUtils.d("Sam", "Key type =" + ks.getKeyEntry(keyNo).getKeyType());

        if (keyNo > 0x7F | keyNo < 0x00) {
            throw new SAMException("ChangeKeyEntry - keyNo not between 0 and 127", 2);
        }

        // Settings order: dfAid (3), dfKeyNo, keyNoCek, keyVerCek, refNoKuc, setBytes (2),
        // versionBytes; a two-byte versionBytes gets one zero appended below, so the version field
        // is always three bytes.
        byte[] data = Utilities.append(dfAid, dfKeyNo);

        data = Utilities.append(data, keyNoCek);
        data = Utilities.append(data, keyVerCek);
        data = Utilities.append(data, refNoKuc);
        data = Utilities.append(data, setBytes);
        data = Utilities.append(data, versionBytes);
        // Store versions keyVer, keyVer + 1 and, for the three-key layout, keyVer + 2 are
        // concatenated ahead of the settings.
        byte[] KeyA = ks.getKey(keyNo, (byte) keyVer);
        byte[] KeyB = ks.getKey(keyNo, (byte) (keyVer + 1));
        byte[] keys;
        // AES192 and 3K3DES entries send two keys and every other type three; two 24-byte keys or
        // three 16-byte keys both make 48 key bytes.
        if (authKeyType == KeyType.KEYSTORE_KEY_TYPE_AES192 || authKeyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES) {
            if (versionBytes.length == 2)
                data = Utilities.append(data, new byte[]{0x00});
            keys = Utilities.append(KeyA, KeyB);

        } else {
            if (versionBytes.length == 2)
                data = Utilities.append(data, new byte[]{0x00});
            byte[] KeyC = ks.getKey(keyNo, (byte) (keyVer + 2));
            keys = Utilities.append(new byte[][]{KeyA, KeyB, KeyC});
        }

        // Only version 2 appends extSet after the settings. With three 16-byte keys: 48 key bytes
        // + 12 setting bytes + extSet = 61, which becomes Lc in the header below.
        byte[] entryData = Utilities.append(keys, samVersion == 2 ? Utilities.append(data, extSet) : data);

        byte[] newdata = new byte[]{(byte) 0x80, (byte) 0xC1, (byte) oldKeyNo, programMask, (byte) entryData.length};
        newdata = Utilities.append(newdata, entryData);

        SamCommand command = new SamCommand(newdata);

        ResponseFrameBuffer responseFrameBuffer = new ResponseFrameBuffer();

        byte[] rsp = transceive(command.toBytes());
        responseFrameBuffer.addFrame(rsp);
        byte[] response = Arrays.copyOfRange(rsp, 0, rsp.length - 2);
        NxpLogUtils.d("Sam", "response received is " + Utilities.dumpBytes(response));


        checkStatus(responseFrameBuffer);

        // Version 1 with oldKeyNo 0 re-reads entry 0 only when authState is 4 and takes crcEnabled
        // from its last byte; with any other authState crcEnabled is left as it was.
        if (oldKeyNo == 0 && samVersion == 1) {
            NxpLogUtils.d("Sam", "changeKeyEntry PARAMETERS:  Param1: " + samVersion);
            if (authState == 4) {
                byte[] keyEntry = null;
                try {
                    keyEntry = getKeyEntry(0);
                } catch (IOException ex) {
                    throw new SmartCardException(ex, "getKeyEntry API Failed..", 0);
                }
                if (keyEntry[keyEntry.length - 1] == 1) {
                    crcEnabled = 1;
                } else {
                    crcEnabled = 0;
                }
            }
        } else {
            // With 48 key bytes the settings start at index 48, so index 56 is setBytes[1]: dfAid
            // 48..50, dfKeyNo 51, keyNoCek 52, keyVerCek 53, refNoKuc 54, setBytes 55..56.
            if (entryData[56] == 1) {
                crcEnabled = 1;
            } else {
                crcEnabled = 0;
            }
        }

        NxpLogUtils.d("Sam", "changeKeyEntry Success");
    }

    /**
     * Writes a key usage counter entry with instruction 0xCC: P1 = kucNo, P2 = accessRights, data
     * = kuc with Lc taken from its length.
     */
    public void changeKUCEntry(byte option, int kucNo, byte accessRights, byte[] kuc) throws SAMException {

        byte[] dataBuffer = new byte[5];

        NxpLogUtils.d("Sam", "changeKUCEntry PARAMETERS:optionMode " + (int) option + "kucNo " + (int) kucNo
                + "proMask :" + (int) accessRights + "kucData " + Utilities.dumpBytes(kuc));

        dataBuffer[0] = (byte) 0x80;
        dataBuffer[1] = (byte) 0xCC;
        dataBuffer[2] = (byte) kucNo;
        dataBuffer[3] = accessRights;
        dataBuffer[4] = (byte) kuc.length;

        // desMode is set from option here, but for version 1 getCmdProtection in transceive reads
        // key entry P1 for instruction 0xCC and sets desMode again from that entry before the
        // frame is built.
        if (samVersion == 1 && option == 1) {

            desMode = 1;
        } else {
            desMode = 0;
        }

        dataBuffer = Utilities.append(dataBuffer, kuc);

        SamCommand cmd = new SamCommand(dataBuffer);

        ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resbuf.addFrame(response);
        byte[] kuk = Arrays.copyOfRange(response, 0, response.length - 2);

        NxpLogUtils.d("Sam", "Response " + Utilities.dumpBytes(kuk));

        checkStatus(resbuf);

        NxpLogUtils.d("Sam", "changeKUCEntry Success");

    }

    /**
     * Builds session key material by encrypting one or two derivation blocks under the current
     * sessionKey, keyType and iv, stores the result in sessionKey and returns it; rndA and rndB
     * need at least 12 bytes each. For AES128 the block is rndA[7..11] || rndB[7..11] ||
     * (rndA[0..4] XOR rndB[0..4]) || 0x91, 5 + 5 + 5 + 1 = 16 bytes, encrypted once. For key types
     * other than AES128 and AES192 nothing is computed and the current sessionKey is returned.
     */
    final byte[] deriveSessionKey(byte[] rndA, byte[] rndB, KeyType keyType) throws SAMException {
        NxpLogUtils.d("Sam", "generateAuthEnckey ");

        byte[] sv1 = Utilities.append(Utilities.truncate(rndA, 7, 5), Utilities.truncate(rndB, 7, 5));
        sv1 = Utilities.append(sv1, Utilities.truncate(rndA, 0, 5));

        NxpLogUtils.d("Sam", "Sv1a =" + Utilities.dumpBytes(sv1));

        // XORs the rndA[0..4] copy held at sv1[10..14] with rndB[0..4].
        for (int i = 0; i <= 4; i++) {
            sv1[i + 10] = (byte) (sv1[i + 10] ^ rndB[i]);
        }

        NxpLogUtils.d("Sam", "Sv1a after xor =" + Utilities.dumpBytes(sv1));

        if (keyType == KeyType.KEYSTORE_KEY_TYPE_AES128) {
            sv1 = Utilities.append(sv1, (byte) 0x91);

            this.sessionKey = encryptData(sv1);

        }

        // AES192 adds a second block rndA[6..10] || rndB[6..10] || (rndA[1..5] XOR rndB[1..5]) ||
        // 0x94 and ends sv1 with 0x93 instead of the AES128 tail; the two blocks are encrypted
        // separately.
        if (keyType == KeyType.KEYSTORE_KEY_TYPE_AES192) {
            byte[] rnd2 = Utilities.append(Utilities.truncate(rndA, 6, 5), Utilities.truncate(rndB, 6, 5));

            NxpLogUtils.d("Sam", "rnd2 = " + Utilities.dumpBytes(rnd2));

            byte[] sv1b = Utilities.append(rnd2, Utilities.truncate(rndA, 1, 5));

            NxpLogUtils.d("Sam", "sv1b = " + Utilities.dumpBytes(sv1b));


            for (int i = 1; i <= 5; i++) {
                sv1b[i + 9] = (byte) (sv1b[i + 9] ^ rndB[i]);
            }

            NxpLogUtils.d("Sam", "Before constant define sv1b=" + Utilities.dumpBytes(sv1b));

            sv1b = Utilities.append(sv1b, (byte) 0x94);
            sv1 = Utilities.append(sv1, (byte) 0x93);

            NxpLogUtils.d("Sam", "After constant define sv1a=" + Utilities.dumpBytes(sv1));
            NxpLogUtils.d("Sam", "After constant define sv1b=" + Utilities.dumpBytes(sv1b));

            byte[] kxea = encryptData(sv1);

            byte[] kxeb = encryptData(sv1b);

            // The 24-byte key is kxea[0..7], then kxea[8..15] XOR kxeb[0..7], then kxeb[8..15].
            sessionKey = Arrays.copyOf(kxea, 16);

            for (int i = 0; i <= 7; i++) {

                sessionKey[i + 8] = (byte) (sessionKey[i + 8] ^ kxeb[i]);
            }

            sessionKey = Utilities.append(sessionKey, Utilities.truncate(kxeb, 8, 8));
        }
        NxpLogUtils.d("Sam", "generateAuthEnckey Success");
        return sessionKey;

    }

    /**
     * Computes a CMAC over data with AES in ECB mode under sessionKey; chaining starts from a copy
     * of the iv field, and keyType picks the padding granularity in computeCmac. The result is the
     * last 16-byte cipher output, and callers shorten it with getOddBytes.
     */
    final byte[] generateCmac(byte[] data) throws GeneralSecurityException {

        NxpLogUtils.d("Sam", "generateCMACAES " + Utilities.dumpBytes(data));
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");

        SecretKeySpec k = new SecretKeySpec(sessionKey, "AES");
        c.init(Cipher.ENCRYPT_MODE, k);

        return computeCmac(c, data);
    }

    /**
     * Derives the two CMAC subkeys from the encryption of a zero block, zero-pads data to the key
     * type's block size, marks a partial last block with 0x80 and XORs the last block with subkey
     * 1 for a full block or subkey 2 for a padded one, then CBC-chains all blocks through the
     * cipher starting from the iv copy.
     */
    private byte[] computeCmac(Cipher cipher, byte[] data) throws GeneralSecurityException {
        NxpLogUtils.d("Sam", "generateCMACISOAES " + Utilities.dumpBytes(data));
        int blockSize = cipher.getBlockSize();
        byte[] iv = Arrays.copyOf(this.iv, this.iv.length);
        byte[] buffer;

        if (data == null || data.length == 0) {
            buffer = data;
        } else {
            int paddingSize;
            switch (keyType) {
                case KEYSTORE_KEY_TYPE_DES:
                case KEYSTORE_KEY_TYPE_2K3DES:
                case KEYSTORE_KEY_TYPE_3K3DES:
                    final int BLOCK_SIZE_DES = 8;
                    // paddingSize rounds data up to a multiple of 8 for the DES family: 13 bytes
                    // get 3 zero bytes, 16 bytes get none.
                    paddingSize = (BLOCK_SIZE_DES - (data.length % BLOCK_SIZE_DES)) % BLOCK_SIZE_DES;
                    buffer = new byte[data.length + paddingSize];
                    System.arraycopy(data, 0, buffer, 0, data.length);
                    break;
                case KEYSTORE_KEY_TYPE_AES128:
                case KEYSTORE_KEY_TYPE_AES192:
                    final int BLOCK_SIZE_AES = 16;
                    // Same with 16 for AES: 13 bytes get 3, 17 bytes get 15, 32 bytes get none.
                    paddingSize = (BLOCK_SIZE_AES - (data.length % BLOCK_SIZE_AES)) % BLOCK_SIZE_AES;
                    buffer = new byte[data.length + paddingSize];
                    System.arraycopy(data, 0, buffer, 0, data.length);
                    break;
                default:
                    buffer = null;
                    break;
            }
        }

        byte[] subkey1 = new byte[blockSize];
        byte[] subkey2 = new byte[blockSize];
        // Subkey 1 is the encrypted zero block shifted left one bit, with the reduction constant
        // XORed into its last byte when the shifted-out top bit was set; 0x87 is used for 16-byte
        // blocks and 0x1b otherwise.
        byte[] encryptReg = cipher.doFinal(new byte[blockSize]);
        System.arraycopy(Utilities.shiftOneBitLeft(encryptReg), 0, subkey1, 0, blockSize);


        if ((encryptReg[0] & 0x80) != 0) {
            byte xorRb;
            if (blockSize == 16) {
                xorRb = (byte) 0x87;
            } else {
                xorRb = (byte) 0x1b;
            }
            subkey1[blockSize - 1] ^= xorRb;
        }

        // A message that ends on a block boundary uses subkey 1 on its last block; a 32-byte AES
        // message is two blocks and only bytes 16..31 are XORed with subkey 1.
        if ((data.length % blockSize) == 0) {
            byte[] xorInBlock = Arrays.copyOfRange(buffer, buffer.length - blockSize, buffer.length);
            xorInBlock = Utilities.xor(xorInBlock, subkey1);
            System.arraycopy(xorInBlock, 0, buffer, buffer.length - blockSize, blockSize);
        } else {
            // message padding
            buffer[data.length] = (byte) 0x80;
            // For a partial last block the 0x80 written just above sits right after the data
            // inside the zero padding, and subkey 2 comes from subkey 1 by the same
            // shift-and-reduce step. Example: 13 data bytes give a 16-byte buffer with 0x80 at
            // index 13 and zeros at 14 and 15.
            System.arraycopy(Utilities.shiftOneBitLeft(subkey1), 0, subkey2, 0, blockSize);

            if ((subkey1[0] & 0x80) != 0) {
                byte xorRb;
                if (blockSize == 16) {
                    xorRb = (byte) 0x87;
                } else {
                    xorRb = (byte) 0x1b;
                }
                subkey2[blockSize - 1] ^= xorRb;
            }

            byte[] xorInBlock = Arrays.copyOfRange(buffer, buffer.length - blockSize, buffer.length);
            xorInBlock = Utilities.xor(xorInBlock, subkey2);
            System.arraycopy(xorInBlock, 0, buffer, buffer.length - blockSize, blockSize);
        }

        // Each block is XORed into the running value and encrypted, so a two-block buffer takes
        // two encryptions and the final value is the CMAC.
        for (int i = 0; i < buffer.length; i += blockSize) {
            byte[] block = Arrays.copyOfRange(buffer, i, i + blockSize);
            iv = Utilities.xor(iv, block);
            iv = cipher.doFinal(iv);
        }
        return iv;
    }


    /**
     * Encrypts with sessionKey and the current iv in CBC without padding, using triple DES for the
     * DES-family key types and AES for AES128/AES192; data must already be a whole number of
     * blocks. Any other keyType yields null, cipher errors become a SAMException with code 1, and
     * null data throws IllegalArgumentException.
     */
    final byte[] encryptData(byte[] data) throws SAMException {
        NxpLogUtils.d("Sam", "encrypt data " + Utilities.dumpBytes(data));
        byte[] encryptedData;

        if (data == null) {
            throw new IllegalArgumentException("encrypt - data == null");
        }
        try {
            switch (keyType) {
                case KEYSTORE_KEY_TYPE_DES:
                case KEYSTORE_KEY_TYPE_2K3DES:
                case KEYSTORE_KEY_TYPE_3K3DES:
                    encryptedData = cryptDesede(data, Cipher.ENCRYPT_MODE);
                    break;
                case KEYSTORE_KEY_TYPE_AES128:
                case KEYSTORE_KEY_TYPE_AES192:
                    encryptedData = cryptAes(data, Cipher.ENCRYPT_MODE);
                    break;
                default:
                    encryptedData = null;
                    break;
            }
        } catch (GeneralSecurityException e) {
            throw new SAMException(e, "encrypt", 1);
        }
        return encryptedData;
    }

    /**
     * Decrypts the same way; null or empty input is returned unchanged, which lets a null from
     * checkRecMac flow through verifyAv1Response as null.
     */
    final byte[] decryptData(byte[] data) throws GeneralSecurityException, SAMException {
        byte[] decrytedData;
        if (data == null || data.length == 0) {
            decrytedData = data;
        } else {
            try {
                switch (keyType) {
                    case KEYSTORE_KEY_TYPE_DES:
                    case KEYSTORE_KEY_TYPE_2K3DES:
                    case KEYSTORE_KEY_TYPE_3K3DES:
                        decrytedData = cryptDesede(data, Cipher.DECRYPT_MODE);

                        break;
                    case KEYSTORE_KEY_TYPE_AES128:
                    case KEYSTORE_KEY_TYPE_AES192:
                        decrytedData = cryptAes(data, Cipher.DECRYPT_MODE);
                        break;
                    default:
                        decrytedData = null;
                        break;
                }
            } catch (GeneralSecurityException e) {
                throw new SAMException(e, "encrypt", 1);
            }
        }
        return decrytedData;
    }

    /**
     * One-shot AES/CBC/NoPadding with sessionKey and iv; iv must be 16 bytes and is not updated,
     * so consecutive calls only chain when the caller sets iv to the previous last block, as
     * transceive does with pendingRespIv.
     */
    private byte[] cryptAes(byte[] data, int mode) throws GeneralSecurityException {
        NxpLogUtils.d("Sam", "Nxp :AES data Length" + data.length);
        NxpLogUtils.d("Sam", "IV " + Utilities.dumpBytes(iv));
        byte[] encipher;
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec k = new SecretKeySpec(sessionKey, "AES");
        c.init(mode, k, new IvParameterSpec(iv));
        encipher = c.doFinal(data);
        NxpLogUtils.d("Sam", "Nxp : After AES ");
        return encipher;
    }

    /**
     * Same with DESede/CBC/NoPadding; sessionKey is used as the DESede key, and iv must be 8 bytes
     * for this cipher.
     */
    private byte[] cryptDesede(byte[] data, int mode) throws GeneralSecurityException {
        byte[] encipher;

        NxpLogUtils.d("Sam", "IV: " + Utilities.dumpBytes(iv));
        NxpLogUtils.d("Sam", "Session Length " + sessionKey.length + " IV Length " + iv.length + "original Length: " + data.length);
        NxpLogUtils.d("Sam", "Before data is " + Utilities.dumpBytes(data));

        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        SecretKeySpec k = new SecretKeySpec(sessionKey, "DESede");
        c.init(mode, k, new IvParameterSpec(iv));
        encipher = c.doFinal(data);
        return encipher;

    }

    /**
     * Accepts 90 00 silently. 90 AF sets rspChaining and returns normally so the caller can read
     * the next frame; transceive also sets rspChaining for version 2 from the same status. Every
     * other status word throws a SAMException with code 0, using the statusMessages text when one
     * exists and the two bytes in hex otherwise.
     */
    final void checkStatus(ResponseFrameBuffer resp) throws SAMException {
        if (resp.statusWord1 != (byte) 0x90 || resp.statusWord2 != 0x00) {
            if (resp.statusWord1 == (byte) 0x90 && resp.statusWord2 == (byte) 0xAF) {
                rspChaining = 1;
            } else if (statusMessages.containsKey(new StatusWord(resp.statusWord1, resp.statusWord2))) {
                NxpLogUtils.e("Sam", "Response: " + statusMessages.get(new StatusWord(
                        resp.statusWord1, resp.statusWord2)));
                throw new SAMException("ISO invalidResponse: " + statusMessages.get(
                        new StatusWord(resp.statusWord1, resp.statusWord2)),
                        0);
            } else {
                throw new SAMException("ISO invalidResponse: " + Utilities.dumpBytes(
                        new byte[] { resp.statusWord1, resp.statusWord2 }), 0);
            }
        }
    }

    /**
     * Shorthand for the send, record and strip sequence the command methods repeat: it returns the
     * data without status bytes and leaves checkStatus to the caller.
     */
    final byte[] transceiveChecked(SamCommand cmd, ResponseFrameBuffer resp) throws SAMException {
        byte[] rsp = transceive(cmd.toBytes());
        resp.addFrame(rsp);
        return Arrays.copyOfRange(rsp, 0, rsp.length - 2);
    }


    /**
     * Sends one frame and returns the reply bytes, status word included, after applying and
     * removing the protection that samVersion and the current flags call for. The command array is
     * changed in place, the class byte always and for version 1 possibly Lc, so an array passed in
     * should not be reused. For version 2 it also tracks chaining: a frame is first unless the
     * previous command or reply was chained, and last unless its instruction uses 0xAF in P1 or P2
     * to announce more data.
     */
    public byte[] transceive(byte[] command) throws SAMException {
        NxpLogUtils.d("Sam", "Final Command  --->" + Utilities.dumpBytes(command) + "Length " + command.length);

        ResponseAPDU response = null;
        // The class byte becomes 0x80 plus the logical channel: channel 0 gives (byte) -128 = 0x80
        // and channel 3 gives (byte) -125 = 0x83, replacing the class byte the caller built.
        command[0] = (byte) (logicalChannel - 0x80);
        byte firstCmd = 1;
        byte lastCmd = 1;
        byte[] recAppendData;

        // cmd, p1 and p2 are read from the caller's frame before any wrapping, and the same values
        // drive both the request and the reply handling below.
        byte cmd = command[1];
        byte p1 = command[2];
        byte p2 = command[3];
        byte[] respBytes = null;

        if (cmd == (byte) 0x7E) {
            NxpLogUtils.d("Sam", "Sam command exchange ");
        } else {
            NxpLogUtils.d("Sam", "Sam command not a exchange");
        }

        // getCmdProtection returns {MAC flag, secure-messaging flag}. With the MAC flag a
        // shortened CMAC of the data field is appended; with secure messaging the frame sent is
        // encryptAv1Frame applied to the original command, which also rewrites command[4].
        if (samVersion == 1) {
            byte[] aCmdProtection = getCmdProtection(cmd, p1, p2, false);
            byte bEventCmdMac = aCmdProtection[0];
            byte bRespSm = aCmdProtection[1];

            if (bEventCmdMac == 1) {
                recAppendData = appendCmac(command);
            } else {
                recAppendData = command;
            }
            if (bRespSm == 1) {
                recAppendData = encryptAv1Frame(command);
            }

        } else if (samVersion == 2) {

            NxpLogUtils.d("Sam", " samAv2GetFirstLastCommand, sam cmd is " + cmd);
            NxpLogUtils.d("Sam", " samAv2GetFirstLastCommand, p1 is " + p1);
            NxpLogUtils.d("Sam", " samAv2GetFirstLastCommand, p2 is " + p2);

            byte[] firstLast = new byte[2];

            // Either kind of pending chaining makes this frame a continuation (firstCmd 0), so it
            // keeps the flags, IVs and MAC input of the frame that started the sequence.
            if (cmdChaining == 1) {
                firstCmd = 0;
            }

            if (rspChaining == 1) {
                firstCmd = 0;
            }

            // cmdChaining is cleared and only set again when this frame itself announces more
            // data.
            cmdChaining = 0;

            // P1 = 0xAF marks a non-final frame for the first instruction list and P2 = 0xAF for
            // the second; any other instruction carrying 0xAF is treated as complete.
            if (p1 == (byte) 0xAF) {

                switch (cmd) {
                    case (byte) 0xD3:
                    case (byte) 0xDD:
                    case (byte) 0xEC:
                    case (byte) 0xED:
                    case 0x0D:
                    case 0x0E:
                    case 0x5C:
                    case 0x7C:
                        cmdChaining = 1;
                        lastCmd = 0;
                        break;
                    default:
                        break;
                }
            }

            if (p2 == (byte) 0xAF) {

                switch (cmd) {
                    case 0x15:
                    case 0x17:
                    case 0x19:
                    case 0x1B:
                    case 0x1D:
                    case 0x33:
                        cmdChaining = 1;
                        lastCmd = 0;
                        break;
                    default:
                        break;
                }
            }

            // Flags are chosen on the first frame of a sequence: authState 1 gives MAC only
            // (0x0F), authState 2 gives MAC plus encryption (0xFF), anything else neither.
            if (firstCmd == 1) {

                if (authState == 1) {

                    commandFlags = (byte) 0x0F;
                    responseFlags = (byte) 0x0F;
                } else if (authState == 2) {

                    commandFlags = (byte) 0xff;
                    responseFlags = (byte) 0xff;
                } else {

                    commandFlags = 0x00;
                    responseFlags = 0x00;
                }

                // Per-instruction rules then narrow these defaults; for example 0x10 clears both
                // flag bytes, 0xC4 clears the reply flags, 0xDD and 0x0D keep only the command MAC
                // nibble, and 0xED and 0x0E keep only the reply MAC nibble.
                switch (cmd) {

                    case (byte) 0x8E:
                    case (byte) 0xA3:
                    case (byte) 0xFE:
                    case 0x0A:
                    case 0x1C:
                    case 0x43:

                        if (rspChaining == 0x0F) {
                            commandFlags = (byte) 0x00;
                        } else {
                            responseFlags = (byte) 0x00;
                        }
                        break;
                    case (byte) 0xC4:
                        responseFlags = (byte) 0x00;
                        break;
                    case (byte) 0xC5:

                        if (p2 == 0x01 && authState == 1) {

                            // OR-ing 0xFFFFFFF0 and casting to byte sets the high nibble, turning
                            // 0x0F into 0xFF and with it reply decryption for this frame when
                            // authState is 1.
                            responseFlags = (byte) (responseFlags | 0xFFFFFFF0);
                        }
                        break;
                    case (byte) 0xD5:
                    case (byte) 0xD6:

                        if (p1 == 0x01 && authState == 1) {

                            responseFlags = (byte) (responseFlags | 0xFFFFFFF0);
                        }
                        break;

                    case (byte) 0xDD:
                    case 0x0D:

                        commandFlags = (byte) (commandFlags & 0x0F);
                        break;

                    case (byte) 0xED:
                    case 0x0E:
                        responseFlags = (byte) (responseFlags & 0x0F);
                        break;

                    case 0x10:
                        commandFlags = (byte) 0x00;
                        responseFlags = (byte) 0x00;
                        break;

                    case 0x33:

                        if (p1 == 0) {
                            responseFlags = (byte) 0x00;
                        } else if (p1 == 0x01) {
                            commandFlags = (byte) 0x00;
                        } else {
                            NxpLogUtils.d("Sam", "No changed");
                        }
                        break;

                    case 0x34:
                    case 0x35:
                        if (p1 == 0x01) {
                            commandFlags = (byte) 0x00;
                        } else {
                            responseFlags = (byte) 0x00;
                        }

                        break;

                    default:
                        break;
                }

            }

            firstLast[0] = firstCmd;
            firstLast[1] = lastCmd;

            NxpLogUtils.d("Sam", "lastCmd " + lastCmd);

            firstCmd = firstLast[0];
            lastCmd = firstLast[1];

            NxpLogUtils.d("Sam", "first cmd is " + firstCmd);
            NxpLogUtils.d("Sam", "last cmd is " + lastCmd);

            // command encryption is on when the upper nibble of the flags is set
            if ((commandFlags & ~0xF) == -16) {
                // Reached when the high nibble of commandFlags is all ones: byte 0xFF widens to
                // int -1 and -1 & ~0xF is -16, while 0x0F gives 0 and skips encryption.
                try {

                    int length = command.length;

                    // parseCommandHeader yields {Lc value, Lc present, Le present}; a frame whose
                    // Lc value is 0 is sent as it is.
                    byte[] headerData = SamUtils.parseCommandHeader(command);
                    byte mLcLength = headerData[0];
                    byte mLcPresent = headerData[1];
                    byte mLePresent = headerData[2];

                    NxpLogUtils.d("Sam", " mLcLength " + mLcLength);
                    NxpLogUtils.d("Sam", " mLcPresent " + mLcPresent);
                    NxpLogUtils.d("Sam", " mLePresent " + mLePresent);

                    byte[] buffer;
                    if (mLcLength == 0x00) {
                        NxpLogUtils.d("Sam", "mLcLength " + mLcLength);
                        buffer = command;
                    } else {
                        byte leData = command[length - 1];
                        byte[] appendData;
                        if (firstCmd == 1) {

                            // The first frame of a sequence gets a fresh IV, the counter block
                            // from buildIv(1) encrypted under the session key, kept in loadedIv
                            // for the frames that follow.
                            loadedIv = buildIv(1);
                            NxpLogUtils.d("Sam", "Load Iv" + Utilities.dumpBytes(loadedIv));

                            if (mLcPresent == 1 && mLePresent == 1) {
                                NxpLogUtils.d("Sam", "Both present ");
                                appendData = Utilities.truncate(command, 5, length - 5 - 1);
                            } else if (mLcPresent == 1) {
                                appendData = Utilities.truncate(command, 5, length - 5);
                            } else {
                                appendData = command;
                            }

                            // A non-final first frame is encrypted without padding and its Lc
                            // rewritten, so its data must already fill whole cipher blocks; the
                            // final frame is padded below.
                            if (lastCmd == 0x00) {

                                iv = loadedIv;
                                appendData = encryptData(appendData);
                                command[4] = (byte) appendData.length;
                                buffer = Utilities.append(Utilities.truncate(command, 0, 5),
                                        appendData);
                            } else {
                                buffer = command;
                            }

                        } else {
                            NxpLogUtils.d("Sam", "Else Load Iv" + Utilities.dumpBytes(loadedIv));

                            if (mLcPresent == 1 && mLePresent == 1) {
                                NxpLogUtils.d("Sam", "Both present ");
                                appendData = Utilities.truncate(command, 5, length - 5 - 1);
                                buffer = command;
                            } else if (mLcPresent == 1) {
                                appendData = Utilities.truncate(command, 5, length - 5);
                                buffer = command;
                            } else {
                                buffer = command;
                                appendData = command;
                            }
                        }

                        NxpLogUtils.d("Sam", "Buffer: " + Utilities.dumpBytes(appendData));
                        NxpLogUtils.d("Sam", "Buffer legth " + appendData.length);

                        // The final frame is padded with 0x80 and zeros to a multiple of 16 and
                        // encrypted with iv = loadedIv. Example: 5 data bytes give mod 5 and
                        // mHelper 11, so 0x80 plus 10 zero bytes make 16; 16 data bytes give
                        // mHelper 16 and a whole extra block, 32 bytes in all.
                        if (lastCmd == 1) {
                            iv = loadedIv;
                            NxpLogUtils.d("Sam", "Update IV : " + Utilities.dumpBytes(iv));

                            int mod = appendData.length % 16;
                            int mHelper;

                            if (mod == 0) {
                                mHelper = 16;
                            } else {
                                mHelper = 16 - mod;
                            }

                            byte tmpData[] = Utilities.append(appendData, (byte) 0x80);
                            tmpData = Utilities.addZeroPadding(tmpData, mHelper - 1);

                            NxpLogUtils.d("Sam", "tmp : " + Utilities.dumpBytes(tmpData));
                            NxpLogUtils.d("Sam", "tmp length: " + tmpData.length);
                            byte[] returnByte = encryptData(tmpData);

                            buffer = Utilities.append(Utilities.truncate(buffer, 0, 5), returnByte);
                            // The new Lc is the ciphertext length, 16 for a 5-byte data field.
                            buffer[4] = (byte) returnByte.length;
                        }

                        // The original Le byte, read before encryption, goes back on the end.
                        if (mLePresent == 1) {
                            buffer = Utilities.append(buffer, (byte) leData);
                        }
                        NxpLogUtils.d("Sam", "encrypt data : " + Utilities.dumpBytes(buffer));
                        NxpLogUtils.d("Sam", "encrypt data length : " + buffer.length);
                    }
                    NxpLogUtils.d("Sam", "Encryption Mode after");
                    if (buffer != null) {
                        command = new byte[buffer.length];
                    }
                    NxpLogUtils.d("Sam", "Encryption Mode " + Utilities.dumpBytes(buffer));
                    command = buffer;
                } catch (SAMException e) {
                    // An encryption error is only logged, and command is sent without the result
                    // of this step.
                    NxpLogUtils.e("Sam", e.getMessage(), e);
                    NxpLogUtils.d("Sam", "SAM transceive failed. " + e.getMessage());
                }
            }
            // With the MAC nibble set, appendMac adds a MAC on the final frame or stores the MAC
            // input of an intermediate one; it runs after encryption, so the MAC covers the
            // encrypted data field.
            if ((commandFlags & 0x0F) == 0x0F) {


                NxpLogUtils.d("Sam", "MAC Mode " + Utilities.dumpBytes(command) + " Length "
                        + command.length);
                recAppendData = appendMac(command, firstCmd, lastCmd);

                NxpLogUtils.d("Sam", "MAC Mode after");
                NxpLogUtils.d("Sam", "recAppendData " + Utilities.dumpBytes(recAppendData));
                NxpLogUtils.d("Sam", "recAppendData " + Utilities.dumpBytes(recAppendData));
            } else {
                recAppendData = command;
            }

            // The counter advances once per sequence, after the request MAC and IV were built, so
            // the reply MAC and reply IV below use the incremented value; instructions 0xA4 and
            // 0x10 do not advance it. Example: a request protected with counter 5 expects its
            // reply protected with 6.
            if (firstCmd == 1) {
                switch (cmd) {
                    case (byte) 0xA4:
                    case 0x10:
                        break;
                    default:
                        commandCounter++;
                        break;
                }
            }
        } else {
            recAppendData = command;
        }

        NxpLogUtils.d("Sam", "Updated Final Command  --->" + Utilities.dumpBytes(recAppendData) + "Length "
                + recAppendData.length);
        // The frame goes out on the card's basic channel object, the logical channel appearing
        // only in the class byte; a missing card or a transport error becomes a SAMException with
        // code 3.
        try {
            if (card == null) {
                throw new CardException("Reader is not present");
            }
            response = card.getBasicChannel().transmit(new CommandAPDU(recAppendData));
            NxpLogUtils.d("Sam", "Sw = " + Integer.toHexString(response.getSW()));

            respBytes = response.getBytes();
            NxpLogUtils.d("Sam", "Response :" + Utilities.dumpBytes(respBytes));
        } catch (CardException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            NxpLogUtils.d("Sam", "SAM transcieve failed. " + e.getMessage());
            throw new SAMException(e, "SAM transceive failed. " + e.getMessage(), 3);
        }


        // Version 1 replies: a failed check in checkRecMac is logged and turns respBytes into
        // null, and with secure messaging verifyAv1Response decrypts and CRC-checks what remains,
        // returning null on a mismatch too.
        if (samVersion == 1) {
            byte[] aCmdProtection = getCmdProtection(cmd, p1, p2, true);
            byte bEventCmdMac = aCmdProtection[0];
            byte bRespSm = aCmdProtection[1];

            if (bEventCmdMac == 0x01) {
                try {
                    respBytes = checkRecMac(respBytes);
                } catch (SAMException e) {
                    NxpLogUtils.e("Sam", e.getMessage(), e);
                    NxpLogUtils.d("Sam", "SAM transcieve failed.." + e.getMessage());
                    respBytes = null;
                }

                NxpLogUtils.d("Sam", "Verified remove mac called");

            }

            if (bRespSm == 0x01) {
                respBytes = verifyAv1Response(respBytes);

            }

        } else if (samVersion == 2) {

            // Status 6A 84 clears both flag bytes, so the frames that follow go without protection
            // until the next first frame sets them again from authState.
            if (response.getSW1() == 0x6A && response.getSW2() == 0x84) {
                commandFlags = 0;
                responseFlags = 0;
            }


            int wSw1 = response.getSW1();
            int wSw2 = response.getSW2();

            NxpLogUtils.d("Sam", " samAv2GetFirstLastResponse, cmd chaining is " + cmdChaining);
            NxpLogUtils.d("Sam", " samAv2GetFirstLastResponse, rsp chaining is " + rspChaining);
            NxpLogUtils.d("Sam", "SW1SW2: " + wSw1 + " " + wSw2);

            // Reply position in a chained sequence: not first if the previous reply was 90 AF, not
            // last if this one is; any other error status resets all chaining so the next command
            // starts fresh. These values replace the request-side firstCmd and lastCmd.
            byte[] firstLast = {1, 1};

            if (rspChaining == 1) {
                firstLast[0] = 0x00;
            }

            rspChaining = 0;

            if (wSw1 != 0x90 || wSw2 != 0x00) {
                if (wSw1 == 0x90 && wSw2 == 0xAF) {
                    NxpLogUtils.d("Sam", "Chaining ");
                    rspChaining = 1;
                    NxpLogUtils.d("Sam", "Chaining " + rspChaining);
                    firstLast[1] = 0x00;
                } else {
                    rspChaining = 0;
                    firstLast[0] = 1;
                    cmdChaining = 0;
                }
            }

            firstCmd = firstLast[0];
            lastCmd = firstLast[1];

            if ((responseFlags & 0x0F) == 0x0F) {
                NxpLogUtils.d("Sam", "Response before MACing called");

                // verifyRespMac returns null when the reply MAC does not match, and otherwise the
                // reply with its 8 MAC bytes removed.
                respBytes = verifyRespMac(respBytes, firstCmd, lastCmd);
                NxpLogUtils.d("Sam", "Response After MACing called" + Utilities.dumpBytes(respBytes));


            }

            // response decryption is on when the upper nibble of the flags is set
            if ((responseFlags & ~0xF) == -16) {

                // Decryption runs after MAC removal, so it sees only cipher bytes and the status
                // word.
                NxpLogUtils.d("Sam", "Response decryption called");

                try {

                    int wRxLength = respBytes.length;

                    NxpLogUtils.d("Sam", "samAV2Decrypt :" + Utilities.dumpBytes(respBytes)
                            + "wRxLength " + wRxLength);

                    // A first reply frame gets its IV from buildIv(0), the encrypted counter block
                    // with 0x02 markers; later frames continue from pendingRespIv.
                    if (firstCmd == 1) {
                        pendingRespIv = buildIv(0);
                        NxpLogUtils.d("Sam", "pendingRespIv : " + Utilities.dumpBytes(pendingRespIv));
                    } else {
                        iv = new byte[16];
                        iv = pendingRespIv;
                    }

                    // Replies under 18 bytes, less than one block plus status, are not decrypted;
                    // longer ones must be whole 16-byte blocks plus the status word, so 34 bytes
                    // (32 cipher + 2 status) pass while 30 bytes throw.
                    if (wRxLength >= 18) {
                        if ((wRxLength - 2) % 16 != 0) {
                            throw new SAMException("SAM response length error", 1);
                        }

                        iv = pendingRespIv;

                        // More frames follow: the next one chains on this frame's last cipher block.
                        if (lastCmd == 0x00) {
                            NxpLogUtils.d("Sam", "last command");
                            // For a 34-byte reply this is bytes 16..31, the block right before the
                            // status word.
                            pendingRespIv = Arrays.copyOfRange(respBytes, wRxLength - 18, wRxLength - 2);
                        }

                        NxpLogUtils.d("Sam", "Before decrypt :" + Utilities.dumpBytes(respBytes));

                        recAppendData = decryptData(Utilities.truncate(respBytes, 0, wRxLength - 2));

                        NxpLogUtils.d("Sam", "After decrypt :" + Utilities.dumpBytes(recAppendData)
                                + "Length :" + wRxLength);

                        // Only the final frame carries padding; it is stripped and 90 00 is
                        // appended in place of the received status bytes, so the caller's
                        // checkStatus sees success.
                        if (lastCmd == 1) {

                            byte[] tmpin = SamUtils
                                    .removePadding(recAppendData);

                            NxpLogUtils.d("Sam", "removed padding " + Utilities.dumpBytes(tmpin)
                                    + "Removed length " + tmpin.length);

                            recAppendData = Utilities.append(Utilities.append(tmpin, (byte) 0x90),
                                    (byte) 0x00);
                            NxpLogUtils.d("Sam",
                                    "removed padding " + Utilities.dumpBytes(recAppendData));
                            NxpLogUtils.d("Sam", "bLast == STATUS_ON ");

                        }

                        NxpLogUtils.d("Sam", "After remove data:" + Utilities.dumpBytes(recAppendData));
                        respBytes = recAppendData;

                    }
                    NxpLogUtils.d("Sam", "respbytes " + Utilities.dumpBytes(respBytes));

                } catch (SAMException e) {
                    // Length and cipher errors here are only logged; respBytes then keeps the
                    // bytes it held after MAC removal.
                    NxpLogUtils.e("Sam", e.getMessage(), e);
                } catch (GeneralSecurityException e) {

                    NxpLogUtils.e("Sam", e.getMessage(), e);
                }
            }
        } else {
            // Any samVersion other than 1 or 2 only logs an internal error; the raw reply is
            // returned without protection handling.
            try {
                throw new SAMException("SAM response internal error", 2);
            } catch (SAMException e) {
                NxpLogUtils.e("Sam", e.getMessage(), e);
            }


        }

        return respBytes;

    }

    /**
     * Cancels the connection task, disconnects the card with reset and releases the card service.
     * It throws a CardException if connect was never called, if the service is null or if no card
     * was connected, and the task is already cancelled when the last two checks fail.
     */
    public void close() throws CardException {

        if (connectTask == null) {
            throw new CardException("Sam is not connected");
        }

        connectTask.cancel(true);
        if (cardService == null) {
            throw new CardException("Sam connection service is null");
        }

        if (card == null) {
            throw new CardException("Reader is not present");
        }

        card.disconnect(true);
        cardService.releaseService();
    }

    /**
     * Reads key usage counter entry kucNo, which must be 0..15, with instruction 0x6C and insists
     * on exactly 10 reply bytes.
     */
    public byte[] getKUCEntry(int kucNo) throws SAMException {

        NxpLogUtils.d("Sam", "getKUCEntry PARAMETERS:kucNo " + kucNo);

        if (kucNo > 0x0F | kucNo < 0x00) {
            throw new SAMException("getKUCEntry - keyNo has to be between 0 and 15.",
                    2);
        }

        SamCommand cmd = new SamCommand((byte) 0x6C, (byte) kucNo);
        ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resBuf.addFrame(response);
        byte[] kucEntry = Arrays.copyOfRange(response, 0, response.length - 2);
        checkStatus(resBuf);

        NxpLogUtils.d("Sam", "getKUCEntry response " + Utilities.dumpBytes(kucEntry) + " Length"
                + kucEntry.length);

        final byte LAST_KUC_INDEX = 10;

        if (kucEntry.length != LAST_KUC_INDEX) {
            throw new SAMException("SAM response Error", 3);
        }

        NxpLogUtils.d("Sam", "getKucEntry success!!");
        return kucEntry;
    }

    /**
     * Instruction 0xD8 with P1 = keyNo. Without a cryptogram the Lc byte is dropped, giving the
     * four-byte frame 80 D8 keyNo 00; with one, Lc = its length and the cryptogram follows.
     */
    public void disableKeyEntry(int keyNo, byte[] oCrypto) throws SAMException {
        NxpLogUtils.i("Sam", "disableKeyEntry PARAMETERS:keyNo " + keyNo + "offlineCryptogram "
                + Utilities.dumpBytes(oCrypto));

        SamCommand samCommand;
        byte oCryptoLen = 0;
        if (oCrypto != null) {
            oCryptoLen = (byte) oCrypto.length;
        }

        byte[] dataBuffer = new byte[]{(byte) 0x80, (byte) 0xD8, (byte) keyNo, 0x00, oCryptoLen};
        if (oCryptoLen == 0) {
            samCommand = new SamCommand(Arrays.copyOf(dataBuffer, dataBuffer.length - 1));
            ResponseFrameBuffer resBuffer = new ResponseFrameBuffer();

            byte[] response = transceive(samCommand.toBytes());
            resBuffer.addFrame(response);
            byte[] disablekeyentry = Arrays.copyOfRange(response, 0, response.length - 2);
            NxpLogUtils.d("Sam", "Response " + Utilities.dumpBytes(disablekeyentry));

            checkStatus(resBuffer);
        } else {

            byte[] buffer = Utilities.append(dataBuffer, oCrypto);
            samCommand = new SamCommand(buffer);
            ResponseFrameBuffer resBuf = new ResponseFrameBuffer();
            byte[] response = transceive(samCommand.toBytes());
            resBuf.addFrame(response);
            byte[] enablekeyEntry = Arrays.copyOfRange(response, 0, response.length - 2);

            checkStatus(resBuf);

        }

        NxpLogUtils.d("Sam", "disableKeyEntry Success");
    }

    /**
     * Instruction 0xD5 with P1 = mode and Le 0. The reply is returned as it is, except for mode 1
     * on version 1, where it is decrypted with a zero IV, trailing zero padding and the CRC are
     * located, and the bytes before the CRC are returned, or null when the CRC check fails.
     */
    public byte[] dumpSessionKey(byte mode) throws SAMException, IOException {
        NxpLogUtils.d("Sam", "dumpSessionKey PARAMETERS:crypto " + mode);
        byte[] buffer;

        byte[] dataBuffer = new byte[]{(byte) 0x80, (byte) 0xD5, mode, 0x00, 0x00};

        SamCommand cmd = new SamCommand(dataBuffer);
        ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resBuf.addFrame(response);
        byte[] sesionKey = Arrays.copyOfRange(response, 0, response.length - 2);

        checkStatus(resBuf);

        if (mode == 0x01 && samVersion == 1) {

            // Option is computed from mode but only logged.
            byte Option = (byte) (mode >> 1 & 3);
            int i2 = 0;

            NxpLogUtils.d("Sam", "logical channel input from the client is " + Option);

            // Zero IV sized by getKeyParam(2): 8 bytes for the DES family, 16 for AES.
            iv = new byte[getKeyParam((byte) 2)];

            try {
                sesionKey = decryptData(sesionKey);
            } catch (GeneralSecurityException e) {

                NxpLogUtils.e("Sam", e.getMessage(), e);
            }


            int keyLength;
            int macLength;
            int rndBLength;
            int crcLength;

            // getKeyInfo(keyType, 0) is read as {key length, random length, macLength, crcLength};
            // for AES128 that is 16, 16, 16, 4.
            int values[] = getKeyInfo(keyType, 0);
            keyLength = values[0];
            rndBLength = values[1];
            macLength = values[2];
            crcLength = values[3];
            int i = 0;

            NxpLogUtils.d("Sam", "keyLength " + keyLength);
            NxpLogUtils.d("Sam", "rndBLength " + rndBLength);

            // Counts trailing zero bytes from the end, at most macLength of them; the scan stops
            // at the first nonzero byte.
            for (i = sesionKey.length - 1; sesionKey[i] == 0x00 && i2 < macLength; i--, i2++) {
            }

            // i is where the CRC starts. Example: 32 decrypted bytes with 6 trailing zeros and a
            // 4-byte CRC give i = 32 - (6 + 4) = 22, so bytes 22..25 hold the CRC and bytes 0..21
            // are returned.
            i = (byte) sesionKey.length - (i2 + crcLength);


            // With crcEnabled 1, crcLength bytes are copied down from i + 2 to i, and 0x90 0x00 is
            // then written at i and i + 1 before the check.
            if (crcEnabled == 0x01) {
                System.arraycopy(sesionKey, i + 2, sesionKey, i, crcLength);
                sesionKey[i] = (byte) 0x90;
                sesionKey[i + 1] = 0;

                if (crcLength == 2) {
                    if (Utilities.checkCRC16(new byte[]{(byte) Utilities.crc16(sesionKey)})) {
                        return null;
                    }
                } else if (Utilities.checkCRC16(new byte[]{(byte) Utilities.crc32(sesionKey)})) {
                    return null;
                }
            } else {

                // Without crcEnabled the CRC bytes at i are compared low byte first, two for
                // crcLength 2 and four otherwise, against Utilities.crc16 or crc32 of the
                // decrypted array.
                if (crcLength == 2) {
                    int crc16 = Utilities.crc16(sesionKey);
                    if (sesionKey[i] != (byte) crc16 || sesionKey[i + 1] != (byte) (crc16 >> 8)) {
                        return null;
                    }
                } else {
                    int crc32 = Utilities.crc32(sesionKey);
                    if (sesionKey[i] != (byte) crc32 || sesionKey[i + 1] != (byte) (crc32 >> 8)
                            || sesionKey[i + 2] != (byte) (crc32 >> 16)
                            || sesionKey[i + 3] != (byte) (crc32 >> 24)) {
                        return null;
                    }
                }
            }
            buffer = new byte[i];
            System.arraycopy(sesionKey, 0, buffer, 0, i);
        } else {
            buffer = new byte[sesionKey.length];
            System.arraycopy(sesionKey, 0, buffer, 0, sesionKey.length);
        }

        NxpLogUtils.d("Sam", "dumpSessionKey Success");
        return buffer;
    }


    /**
     * Sends one verify frame with instruction 0x5C; an error status throws. Option bits: 0x01
     * marks a non-final frame (P1 0xAF, P2 = kucOption); 0x40 leaves the five header bytes zero;
     * 0x80 builds the frame but sends nothing. On a final frame with keepIvCheck set, P2 also gets
     * 0x80 when isKeepIvSet(keyNumber) finds the bit, which costs an extra key entry request.
     */
    public final void verifyMac(byte option, byte kucOption, byte[] inData)
            throws SAMException {

        NxpLogUtils.d("Sam", "verifyMac PARAMETERS: chainedFrameOption " + option + " num "
                + kucOption + "data " + Utilities.dumpBytes(inData));

        byte[] data;
        byte[] dataBuffer = new byte[5];
        if ((option & 0x40) == 0x40) {


        } else {
            dataBuffer[0] = (byte) 0x80;
            dataBuffer[1] = (byte) 0x5C;
            if ((option & 1) == 1) {
                dataBuffer[2] = (byte) 0xAF;
            } else {
                dataBuffer[2] = (byte) 0x00;
            }

            if ((option & 0x01) == 0x01) {
                dataBuffer[3] = kucOption;
            } else if (keepIvCheck) {

                dataBuffer[3] = (byte) (isKeepIvSet(keyNumber) ? 0x80 | kucOption
                        : kucOption);
            } else {

                dataBuffer[3] = kucOption;
            }

            // Lc is inData.length cast to one byte; the chunking caller keeps pieces at or below
            // 240 bytes.
            dataBuffer[4] = (byte) inData.length;
        }

        data = Utilities.append(dataBuffer, inData);


        if ((option & 0x80) == 0x80) {
        } else {

            SamCommand command = new SamCommand(data);

            ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

            byte[] response = transceive(command.toBytes());
            resBuf.addFrame(response);
            byte[] verifyMac = Arrays.copyOfRange(response, 0, response.length - 2);

            NxpLogUtils.d("Sam", "Response " + Utilities.dumpBytes(verifyMac));
            checkStatus(resBuf);
        }
        NxpLogUtils.d("Sam", "verifyMac Success");
    }

    /**
     * Splits inData into 240-byte pieces: each piece but the last is sent with option 1 (more
     * follows) and the last with option 0. Example: 500 bytes go as 240, 240 and 20; 480 bytes go
     * as 240 and then 240 as the final piece, since the loop runs only while more than 240 remain.
     * An empty array sends nothing, and the first failing frame's SAMException is rethrown.
     */
    public final void verifyMac(byte kuc, byte[] inData) throws SAMException {
        NxpLogUtils.d("Sam", "verifyMac PARAMETERS: num " + kuc + "data " + Utilities.dumpBytes(inData));

        int inputDataLength = inData.length;
        int idx = 0;

        // encBuffer is refilled in place for each piece; each frame is built and sent before the
        // next copy overwrites it.
        byte encBuffer[] = new byte[240];

        NxpLogUtils.d("Sam", "input data length is " + inputDataLength);
        while (inputDataLength > 240) {
            // copy data into encBuffer
            System.arraycopy(inData, idx, encBuffer, 0, 240);
            try {
                verifyMac((byte) 1, kuc, encBuffer);
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
                throw exc;
            }
            inputDataLength -= 240;
            idx += 240;
        }

        byte lastBuffer[] = new byte[inputDataLength];
        if (inputDataLength > 0) {
            System.arraycopy(inData, idx, lastBuffer, 0, inputDataLength);
            try {
                verifyMac((byte) 0, kuc, lastBuffer);
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
                throw exc;
            }
            NxpLogUtils.d("Sam", "verifyMac Success");
        }
    }

    /**
     * Sends one frame of instruction 0x7C and returns its reply data. Option bits work as in
     * verifyMac: 0x01 non-final (P1 0xAF), 0x40 zero header, 0x80 nothing sent and null returned.
     * Version 2 puts kuc in P2, plus 0x80 when keep-IV applies on a final frame; version 1 sends
     * P2 0. A final frame gets an Le byte of 0, a non-final frame none.
     */
    public final byte[] generateMac(byte option, byte kuc, byte[] data)
            throws SAMException {

        byte[] mac = null;
        byte[] dataBuffer = new byte[5];
        NxpLogUtils.d("Sam", "generateMac chainedFrameOption is " + option + ", num is " + kuc
                + ", data is " + Utilities.dumpBytes(data));

        if ((option & 0x40) == 0x40) {

            // header is left empty for this option
        } else {


            dataBuffer[0] = (byte) 0x80;
            dataBuffer[1] = (byte) 0x7C;
            if ((option & 1) == 1) {
                dataBuffer[2] = (byte) 0xAF;
            } else {
                dataBuffer[2] = (byte) 0x00;
            }

            if (samVersion == 2) {
                if ((option & 0x01) == 0x01) {
                    dataBuffer[3] = kuc;
                } else if (keepIvCheck) {

                    dataBuffer[3] = (byte) (isKeepIvSet(keyNumber) ? 0x80 | kuc
                            : kuc);
                } else {

                    dataBuffer[3] = kuc;
                }
            } else {
                dataBuffer[3] = (byte) 0x00;
            }


            dataBuffer[4] = (byte) data.length;
        }
        // append MAC input data
        byte[] buffer = Utilities.append(dataBuffer, data);

        if ((option & 0x80) == 0x80) {
        } else {

            if ((option & 0x01) == 0x01) {
                SamCommand command = new SamCommand(buffer);

                ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

                byte[] response = transceive(command.toBytes());
                resBuf.addFrame(response);
                mac = Arrays.copyOfRange(response, 0, response.length - 2);
                checkStatus(resBuf);

            } else {

                SamCommand command = new SamCommand(Utilities.append(buffer, (byte) 0));
                ResponseFrameBuffer resBuf = new ResponseFrameBuffer();
                byte[] response = transceive(command.toBytes());
                resBuf.addFrame(response);
                mac = Arrays.copyOfRange(response, 0, response.length - 2);

                checkStatus(resBuf);
            }
        }
        NxpLogUtils.d("Sam", "generateMac success!!");
        return mac;
    }

    /**
     * Chunked MAC generation in 240-byte pieces like the chunked verifyMac, but intermediate
     * frames go out with P2 0 instead of kuc, their replies are discarded and failures are only
     * logged. The MAC returned comes from the final frame and is null when data is empty or the
     * final frame fails.
     */
    public final byte[] generateMac(byte kuc, byte[] data)
            throws SAMException {

        byte[] mac = null;

        NxpLogUtils.d("Sam", "generateMac num is " + kuc + ", data is " + Utilities.dumpBytes(data));

        // divide input buffer
        int inputDataLength = data.length;
        int idx = 0;

        // defines how big (in bytes) are the input buffer for the mac
        // function when chaining
        byte encBuffer[] = new byte[240];

        NxpLogUtils.d("Sam", "input data length is " + inputDataLength);
        while (inputDataLength > 240) {
            // copy data into encBuffer
            System.arraycopy(data, idx, encBuffer, 0, 240);
            try {
                byte[] encryptedmac = generateMac((byte) 1, (byte) 0x00, encBuffer);
                NxpLogUtils.d("Sam",
                        "testchaining, inside while, generated mac is " + Utilities.dumpBytes(encryptedmac));
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }
            inputDataLength -= 240;
            idx += 240;
        }

        byte lastBuffer[] = new byte[inputDataLength];
        if (inputDataLength > 0) {
            System.arraycopy(data, idx, lastBuffer, 0, inputDataLength);
            try {
                mac = generateMac((byte) 0, kuc, lastBuffer);
                NxpLogUtils.d("Sam",
                        "testchaining, inside while, generated mac is " + Utilities.dumpBytes(mac));
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }

        }
        NxpLogUtils.d("Sam", "generateMac success!!!");
        return mac;

    }

    /**
     * Instruction 0xED, P2 = kuc and Le 0 on every frame; option bits as in generateMac. Returns
     * this frame's reply data, or null when bit 0x80 suppresses sending.
     */
    public byte[] encipherData(byte option, byte kuc, byte[] inData)
            throws SAMException {
        // define Buffer
        byte[] data;
        byte[] dataBuffer = new byte[5];
        byte[] response = null;

        NxpLogUtils.d("Sam",
                "encipherData PARAMETERS:chainedFrameOption" + option + "offset" + kuc
                        + "data " + Utilities.dumpBytes(inData));

        if ((option & 0x40) == 0x40) {
        } else {
            dataBuffer[0] = (byte) 0x80;
            dataBuffer[1] = (byte) 0xED;
            if ((option & 1) == 1) {
                dataBuffer[2] = (byte) 0xAF;
            } else {
                dataBuffer[2] = (byte) 0x00;
            }

            dataBuffer[3] = kuc;
            dataBuffer[4] = (byte) inData.length;
        }

        data = Utilities.append(dataBuffer, inData);

        if ((option & 0x80) == 0x80) {

        } else {

            byte[] buffer = Utilities.append(data, (byte) 0x00);

            SamCommand cmd = new SamCommand(buffer);

            ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

            byte[] rsp = transceive(cmd.toBytes());
            resBuf.addFrame(rsp);
            response = Arrays.copyOfRange(rsp, 0, rsp.length - 2);
            NxpLogUtils.d("Sam", "output of the encipher is " + Utilities.dumpBytes(response));
            checkStatus(resBuf);

        }


        NxpLogUtils.d("Sam", "encipherData Success");
        return response;

    }

    /**
     * Enciphers inData in 240-byte frames and concatenates each frame's reply in order. A failed
     * frame is logged and adds nothing, so the output can be shorter than the input implies; empty
     * input returns null.
     */
    public byte[] encipherData(byte kuc, byte inData[])
            throws SAMException {

        byte[] encipherData = null;

        NxpLogUtils.d("Sam", "encipherData PARAMETERS:  " + "offset " + kuc + " data "
                + Utilities.dumpBytes(inData));

        int inputDataLength = inData.length;
        int idx = 0;

        // defines how big (in bytes) are the input buffer for the enciphering
        // function when chaining
        byte encBuffer[] = new byte[240];

        NxpLogUtils.d("Sam", "input data length is " + inputDataLength);
        while (inputDataLength > 240) {
            // copy data into encBuffer
            System.arraycopy(inData, idx, encBuffer, 0, 240);
            try {
                byte[] result = encipherData((byte) 1, kuc, encBuffer);
                NxpLogUtils.d("Sam",
                        "testChainingFeature, result, ChainingVerifyMacCommand, inside while, is "
                                + Utilities.dumpBytes(result));
                // join result to encipherData
                if (encipherData != null) {
                    encipherData = Utilities.append(encipherData, result);
                } else {
                    encipherData = result;
                }

            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }
            inputDataLength -= 240;
            idx += 240;
        }

        byte lastBuffer[] = new byte[inputDataLength];
        if (inputDataLength > 0) {
            System.arraycopy(inData, idx, lastBuffer, 0, inputDataLength);
            try {
                byte[] result = encipherData((byte) 0, kuc, lastBuffer);
                NxpLogUtils.d("Sam",
                        "testChainingFeature, result, ChainingVerifyMacCommand, out of while, is "
                                + Utilities.dumpBytes(result));
                // join result to encipherData
                if (encipherData != null) {
                    encipherData = Utilities.append(encipherData, result);
                } else {
                    encipherData = result;
                }
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }
        }
        NxpLogUtils.d("Sam", "encipherData Success");
        return encipherData;
    }

    /**
     * Instruction 0xDD with P2 0 and Le 0. Bit 0x01 marks a non-final frame; bit 0x04 puts the
     * three bytes of lenEncInputData in front of the data and counts them in Lc, so 240 data bytes
     * give Lc 243. Bit 0x40 skips the header and 0x80 suppresses sending.
     */
    public byte[] decipherData(byte option, byte[] data, byte[] lenEncInputData) throws SAMException {

        byte[] dataBuffer = new byte[5];
        byte[] buffer = null;
        byte[] appendData = null;
        NxpLogUtils.d("Sam", "decipherData PARAMETERS:chainedFrameOption" + option + "data "
                + Utilities.dumpBytes(data) + "lenEncInputData" + Utilities.dumpBytes(lenEncInputData));

        if ((option & 0x40) == 0x40) {
            // header is left out for this option

        } else {

            dataBuffer[0] = (byte) 0x80;
            dataBuffer[1] = (byte) 0xDD;

            if ((option & 1) == 1) {
                dataBuffer[2] = (byte) 0xAF;
            } else {
                dataBuffer[2] = (byte) 0x00;
            }

            dataBuffer[3] = (byte) 0x00;
            if ((option & 4) == 4) {

                dataBuffer[4] = (byte) (data.length + 3);
                appendData = Utilities.append(dataBuffer, lenEncInputData);
                NxpLogUtils.d("Sam", "1. appendData is " + Utilities.dumpBytes(appendData));
            } else {
                dataBuffer[4] = (byte) (data.length);
                appendData = dataBuffer;
            }
        }
        appendData = Utilities.append(appendData, data);
        NxpLogUtils.d("Sam", "2. appendData is " + Utilities.dumpBytes(appendData));

        if ((option & 0x80) == 0x80) {

        } else {
            appendData = Utilities.append(appendData, (byte) 0x00);
            SamCommand command = new SamCommand(appendData);

            ResponseFrameBuffer resbuf = new ResponseFrameBuffer();

            byte[] response = transceive(command.toBytes());
            resbuf.addFrame(response);
            buffer = Arrays.copyOfRange(response, 0, response.length - 2);
            checkStatus(resbuf);
        }

        NxpLogUtils.d("Sam", "decipherData Success");
        return buffer;
    }

    /**
     * Deciphers data in 240-byte frames: the first frame carries preLengthSent as a three-byte
     * field, with option 5 when more frames follow and 4 when it is the only one, later frames use
     * 1 and the final one 0. Example: 300 bytes go as 240 with option 5 and 60 with option 0; 100
     * bytes go as one frame with option 4. Replies are concatenated, and failures are logged and
     * skipped.
     */
    public byte[] decipherData(byte[] data, int preLengthSent) throws SAMException {

        byte[] decipherData = null;
        NxpLogUtils.d("Sam", "decipherData data is " + Utilities.dumpBytes(data));
        int inputDataLength = data.length;
        int idx = 0;
        boolean flag = true;
        byte[] lenEncInputData = Utilities.intToBytes(preLengthSent, 3);
        byte encBuffer[] = new byte[240];

        while (inputDataLength > 240) {
            // copy data into encBuffer
            System.arraycopy(data, idx, encBuffer, 0, 240);
            try {
                byte[] result;
                if (flag) {
                    result = decipherData((byte) 5, encBuffer, lenEncInputData);
                    flag = false;
                } else {
                    result = decipherData((byte) 1, encBuffer, lenEncInputData);
                }
                NxpLogUtils.d("Sam",
                        "testChainingFeature, result, ChainingVerifyMacCommand, inside while, is "
                                + Utilities.dumpBytes(result));
                // join result to decipherData
                if (decipherData != null) {
                    decipherData = Utilities.append(decipherData, result);
                } else {
                    decipherData = result;
                }
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }
            inputDataLength -= 240;
            idx += 240;
        }

        byte lastBuffer[] = new byte[inputDataLength];
        if (inputDataLength > 0) {
            System.arraycopy(data, idx, lastBuffer, 0, inputDataLength);
            try {
                byte[] result;
                if (flag) {
                    result = decipherData((byte) 4, lastBuffer, lenEncInputData);
                } else {
                    result = decipherData((byte) 0, lastBuffer, lenEncInputData);
                }
                NxpLogUtils.d("Sam",
                        "testChainingFeature, result, ChainingVerifyMacCommand, out of while, is "
                                + Utilities.dumpBytes(result));
                if (decipherData != null) {
                    decipherData = Utilities.append(decipherData, result);
                } else {
                    decipherData = result;
                }
            } catch (SAMException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }
        }

        NxpLogUtils.d("Sam", "decipherData Success");

        return decipherData;
    }

    /**
     * Reads key entry keyNo with instruction 0x64; numbers outside 0..127 throw IOException before
     * sending, and replies under 12 bytes throw a SAMException. Internal side requests use it too:
     * crcEnabled detection, keep-IV checks and getCmdProtection.
     */
    public byte[] getKeyEntry(int keyNo) throws IOException, SAMException {
        NxpLogUtils.d("Sam", "getKeyEntry PARAMETERS:keyNo" + keyNo);

        if (keyNo > 0x7F | keyNo < 0x00) {
            throw new IOException("getKeyEntry - keyNo has to be between 0 and 127.");
        }

        SamCommand cmd = new SamCommand((byte) 0x64, (byte) keyNo);
        ResponseFrameBuffer resBuf = new ResponseFrameBuffer();

        byte[] response = transceive(cmd.toBytes());
        resBuf.addFrame(response);
        byte[] keyEntry = Arrays.copyOfRange(response, 0, response.length - 2);

        checkStatus(resBuf);

        if (keyEntry.length < 12) {
            throw new SAMException("SAM response is less then 13byte", 3);

        }

        NxpLogUtils.d("Sam", "getKeyEntry Success");
        return keyEntry;
    }

    /**
     * Parameter lookup on the current keyType: 1 = key length, 2 = cipher block size, 3 =
     * cachedKeyLength; an unknown parameter or key type yields 0.
     */
    private byte getKeyParam(byte type) {

        byte ret = 0;

        switch (type) {
            case 1: // key length
                switch (keyType) {
                    case KEYSTORE_KEY_TYPE_AES128:
                        ret = 16;
                        break;
                    case KEYSTORE_KEY_TYPE_AES192:
                        ret = 24;
                        break;

                    case KEYSTORE_KEY_TYPE_AES256:
                        ret = 32;
                        break;

                    case KEYSTORE_KEY_TYPE_DES:
                        ret = 8;
                        break;

                    case KEYSTORE_KEY_TYPE_2K3DES:
                        ret = 16;
                        break;

                    case KEYSTORE_KEY_TYPE_3K3DES:
                        ret = 24;
                        break;

                    default:
                        break;
                }
                break;
            case 2: // block size
                switch (keyType) {

                    case KEYSTORE_KEY_TYPE_DES:
                    case KEYSTORE_KEY_TYPE_2K3DES:
                    case KEYSTORE_KEY_TYPE_3K3DES:
                        ret = 8;
                        break;

                    case KEYSTORE_KEY_TYPE_AES128:
                    case KEYSTORE_KEY_TYPE_AES192:
                    case KEYSTORE_KEY_TYPE_AES256:
                        ret = 16;
                        break;

                    default:
                        break;
                }
                break;

            case 3: // cached key length
                ret = (byte) cachedKeyLength;
                break;

            default:
                break;
        }


        return ret;
    }


    /**
     * Returns {key length, random length, MAC block length, MAC burst length} for a key type; the
     * version-1 helpers read index 2 as the block length and index 3 as the CRC length. Only
     * 2K3DES looks at key_version: versions 0 and 1 get burst length 2, others 4. Types not
     * listed, AES256 among them, return null.
     */
    static int[] getKeyInfo(KeyType keyType, int key_version) {
        int[] aResultKeyLenBlockLenMacBurstLen = new int[4];
        int nKeyLength;
        int nRndABLength;
        int nMacBlockLength;
        int nMacBurstLength;

        switch (keyType) {
            case KEYSTORE_KEY_TYPE_DES:
                nKeyLength = 16;
                nRndABLength = 8;
                nMacBlockLength = 8;
                nMacBurstLength = 2;
                break;
            case KEYSTORE_KEY_TYPE_2K3DES:
                nKeyLength = 16;
                if (key_version == 0 || key_version == 1) {
                    nRndABLength = 8;
                    nMacBlockLength = 8;
                    nMacBurstLength = 2;
                } else {
                    nRndABLength = 8;
                    nMacBlockLength = 8;
                    nMacBurstLength = 4;
                }
                break;
            case KEYSTORE_KEY_TYPE_3K3DES:
                nKeyLength = 24;
                nRndABLength = 16;
                nMacBlockLength = 8;
                nMacBurstLength = 4;
                break;
            case KEYSTORE_KEY_TYPE_AES128:
                nKeyLength = 16;
                nRndABLength = 16;
                nMacBlockLength = 16;
                nMacBurstLength = 4;
                break;
            case KEYSTORE_KEY_TYPE_AES192:
                nKeyLength = 24;
                nRndABLength = 16;
                nMacBlockLength = 16;
                nMacBurstLength = 4;
                break;
            default:
                return null;
        }
        aResultKeyLenBlockLenMacBurstLen[0] = nKeyLength;
        aResultKeyLenBlockLenMacBurstLen[1] = nRndABLength;
        aResultKeyLenBlockLenMacBurstLen[2] = nMacBlockLength;
        aResultKeyLenBlockLenMacBurstLen[3] = nMacBurstLength;
        return aResultKeyLenBlockLenMacBurstLen;
    }

    /**
     * Builds the MAC for a version-2 command frame. The first frame starts the MAC input with a
     * header of class byte, instruction, commandCounter, P1, P2 and an Lc byte; continuation
     * frames add their data to pendingCommand. Only the final frame is MACed: CMAC with macKey
     * swapped into sessionKey and a zero iv, shortened by getOddBytes, placed before the Le byte,
     * with Lc raised by 8 to cover it. Intermediate frames are returned unchanged.
     */
    protected byte[] appendMac(byte[] buffer, byte firstCmd, byte lastCmd) {

        int length = buffer.length;
        NxpLogUtils.d("Sam", "appendMac PARAM : " + length);
        NxpLogUtils.d("Sam", "appendMAcing: firstCmd" + firstCmd);
        NxpLogUtils.d("Sam", "appendMAcing: lastCmd" + lastCmd);

        byte[] buff = null;
        byte[] recAppendData = null;
        int mLcLength = 0;
        byte mLcPresent = 0;
        byte mLePresent = 0;
        byte[] bHeader = new byte[16];
        byte[] headerData;
        int p1;
        int p2;

        headerData = SamUtils.parseCommandHeader(buffer);

        mLcLength = SamUtils.getUnsignedFirstByte(new byte[]{headerData[0]});
        mLcPresent = headerData[1];
        mLePresent = headerData[2];

        NxpLogUtils.d("Sam", "appendMAcing: mLcLength " + mLcLength);
        NxpLogUtils.d("Sam", "appendMAcing: mLcPresent " + mLcPresent);
        NxpLogUtils.d("Sam", "appendMAcing: mLePresent " + mLePresent);


        byte leData = 0;
        // leData is the last byte of the frame and only counts as Le when parseCommandHeader
        // reported Le present.
        leData = buffer[length - 1];

        if (firstCmd == 1) {

            iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);


            // Example: counter 0x00000102 and a final frame 80 7C 00 00 with 10 data bytes give
            // the MAC header 80 7C 00 00 01 02 00 00 12, where 0x12 = 10 + 8.
            bHeader[0] = buffer[0];
            bHeader[1] = buffer[1];
            // command counter, big endian
            bHeader[2] = (byte) (commandCounter >> 24);
            bHeader[3] = (byte) (commandCounter >> 16);
            bHeader[4] = (byte) (commandCounter >> 8);
            bHeader[5] = (byte) commandCounter;

            NxpLogUtils.d("Sam", "mTmpBuf " + Utilities.dumpBytes(bHeader));

            p1 = SamUtils.getUnsignedFirstByte(new byte[]{buffer[2]});
            p2 = SamUtils.getUnsignedFirstByte(new byte[]{buffer[3]});

            // On a non-final frame a P1 or P2 of 0xAF enters the MAC header as 0, so the header
            // does not carry the chaining marker.
            if (lastCmd == 0x00 && p1 == 0xAF) {
                bHeader[6] = 0;
            } else {
                bHeader[6] = buffer[2];
            }

            if (lastCmd == 0x00 && p2 == 0xAF) {
                bHeader[7] = 0;
            } else {
                bHeader[7] = buffer[3];
            }

            int length2 = 9;
            // On a final frame byte 8 and the sent Lc both become Lc + 8, the 8 being the MAC
            // bytes appended below; a 4-byte frame without Lc is first extended by a zero so byte
            // 4 exists. When only Le is present, the Le byte joins the header and length2 grows to
            // 10.
            if (lastCmd == 1) {
                bHeader[8] = (byte) (mLcLength + 8);

                if (buffer.length <= 4) {
                    buffer = Utilities.append(buffer, (byte) 0);
                }
                buffer[4] = (byte) (mLcLength + 8);
                if (mLcPresent == 0 && mLePresent != 0) {
                    bHeader[9] = (byte) leData;
                    length2++;
                }
            } else {
                bHeader[8] = 0;
            }

            NxpLogUtils.d("Sam", "mHelper : " + (16 - length2));

            // The MAC input is the header prefix plus the data field; the trailing Le byte is left
            // out here and added back below for frames with both Lc and Le.
            if (mLcPresent == 0x00) {
                buff = Utilities.append(new byte[][]{Utilities.truncate(bHeader, 0, length2)});
            } else if (mLePresent == 0) {
                buff = Utilities.append(Utilities.truncate(bHeader, 0, length2),
                        Utilities.truncate(buffer, 5, length - 5));

            } else {
                buff = Utilities.append(Utilities.truncate(bHeader, 0, length2),
                        Utilities.truncate(buffer, 5, length - 6));
            }

            NxpLogUtils.d("Sam",
                    "appendMAcing: buffer " + Utilities.dumpBytes(buff) + "Length " + buff.length);

        } else {

            // Continuation frames reset iv and add their data field, without Le, to
            // pendingCommand; on the final one Lc is recomputed from pendingCommand[4], mLcLength
            // and the 8 MAC bytes.
            iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);

            if (lastCmd == 1) {

                int leLen = SamUtils
                        .getUnsignedFirstByte(new byte[]{pendingCommand[4]});
                buffer[4] = (byte) (leLen + mLcLength + 8);

            }
            NxpLogUtils.d("Sam", "pendingCommandData: " + Utilities.dumpBytes(pendingCommand) + "Length "
                    + pendingCommand.length);
            buff = Utilities.append(pendingCommand, Utilities.truncate(buffer, 5, length - 5 - mLePresent));
        }

        if (lastCmd == 1) {
            byte[] returnByte;
            if (mLcPresent != 0x00 && mLePresent != 0x00) {
                NxpLogUtils.d("Sam", "lastCmd 3 ");
                returnByte = Utilities.append(buff, new byte[]{(byte) leData});

            } else {

                returnByte = buff;
            }
            try {
                NxpLogUtils.d("Sam", "buffer: " + Utilities.dumpBytes(returnByte));
                byte[] tempKey = null;
                // macKey is swapped into sessionKey only for this CMAC and put back right after.
                tempKey = sessionKey;
                sessionKey = macKey;

                macResult = generateCmac(returnByte);
                sessionKey = tempKey;
                macResult = Utilities.getOddBytes(macResult);

                NxpLogUtils.d("Sam", "Mac Calculated : " + Utilities.dumpBytes(macResult));
            } catch (GeneralSecurityException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }

            // The MAC goes after the data and before Le: with both Lc and Le the Le byte is cut,
            // the MAC appended and Le restored; with Le only, byte 4 now holds Lc, the MAC follows
            // and the original Le is appended.
            if ((mLcPresent == 0x01) && (mLePresent == 0x01)) {

                recAppendData = Utilities.append(Utilities.truncate(buffer, 0, buffer.length - 1), macResult);
                recAppendData = Utilities.append(recAppendData, (byte) leData);
            } else if (mLcPresent == 0x01) {
                recAppendData = Utilities.append(buffer, macResult);
            } else if (mLePresent == 0x01) {
                recAppendData = Utilities.append(buffer, macResult);
                recAppendData = Utilities.append(recAppendData, (byte) leData);
            } else {
                recAppendData = Utilities.append(buffer, macResult);
            }
        } else {

            // Not final: the MAC input so far waits in pendingCommand and the frame goes out
            // without a MAC.
            pendingCommand = buff;

            recAppendData = buffer;
        }

        return recAppendData;
    }


    /**
     * Checks the MAC of a version-2 reply. The MAC input starts with the status word, with SW2 set
     * to 0 for 90 AF, and the 4-byte commandCounter, followed by the reply data without status; on
     * the final frame the last 8 data bytes are the received MAC and are left out. Intermediate
     * frames only store the input in pendingHeader; the final frame computes a CMAC with macKey,
     * shortens it, and returns null on mismatch or the reply with the MAC cut out and the status
     * kept.
     */
    private byte[] verifyRespMac(byte[] respBytes, byte firstCmd, byte lastCmd) {
        byte[] buff = null;
        int respLen = respBytes.length;
        int macLen = 0;
        byte[] macBuffer = new byte[16];


        if (firstCmd == 1) {

            byte bCalculatePatialMACCMDR = respBytes[respLen - 2];
            int sw1 = respBytes[respLen - 2] & 0xFF;
            int sw2 = respBytes[respLen - 1] & 0xFF;

            macBuffer[0] = bCalculatePatialMACCMDR;

            if ((sw1 == 0x90 && sw2 == 0xAF)) {
                macBuffer[1] = 0x00;
            } else {
                NxpLogUtils.d("Sam", "Else");
                macBuffer[1] = respBytes[respLen - 1];
            }

            macBuffer[2] = (byte) (commandCounter >> 24);
            macBuffer[3] = (byte) (commandCounter >> 16);
            macBuffer[4] = (byte) (commandCounter >> 8);
            macBuffer[5] = (byte) (commandCounter);


            if (lastCmd == 1) {

                // Example: a single-frame reply of 20 bytes has 10 data bytes, an 8-byte MAC and 2
                // status bytes, so the MAC input is the 6 header bytes plus the 10 data bytes.
                buff = Utilities.truncate(macBuffer, 0, 6);
                buff = Utilities.append(buff, Utilities.truncate(respBytes, 0, respLen - 2 - 8));
            } else {

                buff = Utilities.append(Utilities.truncate(macBuffer, 0, 6),
                        Utilities.truncate(respBytes, 0, respLen - 2));
            }
        } else {

            // Continuation replies add their data, minus the 8 MAC bytes and the status, to
            // pendingHeader, and the CMAC then starts from a zero iv.
            buff = Utilities.append(pendingHeader,
                    Utilities.truncate(respBytes, 0, respLen - 8 - 2));

            iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
        }

        if (lastCmd == 1) {
            try {

                NxpLogUtils.d("Sam", "buffer: " + Utilities.dumpBytes(buff));
                NxpLogUtils.d("Sam", "buffer: " + buff.length);

                byte[] tmpKey = null;
                tmpKey = sessionKey;
                sessionKey = macKey;

                pendingRespMac = generateCmac(buff);
                sessionKey = tmpKey;

            } catch (GeneralSecurityException exc) {
                NxpLogUtils.e("Sam", exc.getMessage(), exc);
            }

            pendingRespMac = Utilities.getOddBytes(pendingRespMac);

            NxpLogUtils.d("Sam", "mPendingRespMac: " + Utilities.dumpBytes(pendingRespMac));

            macLen = pendingRespMac.length;

            byte[] mmacbyte = Utilities.truncate(respBytes,
                    respLen - macLen - 2, macLen);


            // The received MAC sits just before the status word; only an exact match with the
            // shortened CMAC keeps the reply.
            if (!(Arrays.equals(pendingRespMac, mmacbyte))) {
                NxpLogUtils.d("Sam", "Not equal ");
                respBytes = null;
            } else {

                byte[] byTemp = Utilities.truncate(respBytes, respLen - 2, 2);
                buff = Utilities.truncate(respBytes, 0, respLen - macLen - 2);
                respBytes = Utilities.append(buff, byTemp);
            }
        } else {

            pendingHeader = buff;
        }

        return respBytes;
    }

    /**
     * Decides version-1 protection for one frame and returns {MAC flag, secure-messaging flag};
     * bEvent false means the request, true the reply. Secure messaging is on for requests with
     * instruction 0xC1 or 0xCC and for replies to 0xC5 with P2 1. For 0xC1/0xCC it first reads key
     * entry P1 through transceive to set desMode; that nested 0x64 request matches neither case,
     * so it does not recurse.
     */
    private byte[] getCmdProtection(byte bINS, byte p1, byte p2, boolean bEvent) {
        int bRespSm = 0;
        int bEventCmdMac = 0;
        byte[] aRetValues = new byte[2];

        NxpLogUtils.d("Sam", "samAv1GetCmdProtection: " + bINS + "P1: " + p1 + "P2: " + p2 + "isResponse: " + bEvent);

        if (bEvent) {
            if (bINS == (byte) 0xC5 && p2 == 0x01) {
                bRespSm = 1;
            }

        } else {

            byte[] keyEntry = null;

            switch (bINS) {

                case (byte) 0xC1:
                case (byte) 0xCC:

                    try {
                        keyEntry = getKeyEntry(p1);

                        NxpLogUtils.d("Sam", "key entry is " + Utilities.dumpBytes(keyEntry));
                        int length = keyEntry.length;
                        // desMode becomes 1 only on version 1 when the byte five from the end of
                        // the entry is 0xFE; a failed read leaves desMode as it was.
                        if (samVersion == 1 && keyEntry[length - 5] == (byte) 0xFE) {
                            desMode = 1;
                        } else {
                            desMode = 0;
                        }

                    } catch (IOException ex) {
                        NxpLogUtils.e("Sam", ex.getMessage(), ex);
                    } catch (SAMException e) {
                        NxpLogUtils.e("Sam", e.getMessage(), e);
                    }
                    bRespSm = 1;

                    break;

                default:
                    break;
            }
        }
        // MACing needs a valid keyType and crcEnabled 1. Instructions 0x82, 0x84, 0x88, 0xA4 and
        // 0x10 are never MACed; 0xC5, 0xCA and 0xD5 skip only the reply under the listed
        // conditions; 0xCC and 0xC1 MAC only the reply; every other instruction is MACed both
        // ways.
        if ((keyType != KeyType.KEYSTORE_KEY_TYPE_INVALID) && (crcEnabled == 1)) {
            switch (bINS) {
                case (byte) 0x82:
                case (byte) 0x84:
                case (byte) 0x88:
                case (byte) 0xA4:
                case (byte) 0x10:

                    bEventCmdMac = 0;
                    break;
                case (byte) 0xC5:
                    if (p2 != 0x01 || !bEvent)
                        bEventCmdMac = 1;
                    break;
                case (byte) 0xCA:
                    if (authState != 2 || !bEvent)
                        bEventCmdMac = 1;
                    break;
                case (byte) 0xD5:
                    if (p1 != 0x01 || !bEvent)
                        bEventCmdMac = 1;
                    break;
                case (byte) 0xCC:
                case (byte) 0xC1:
                    if (bEvent)
                        bEventCmdMac = 1;
                    break;
                default:
                    bEventCmdMac = 1;
                    break;
            }
        }
        aRetValues[0] = (byte) bEventCmdMac;
        aRetValues[1] = (byte) bRespSm;

        return aRetValues;
    }

    /**
     * Builds a version-1 secure-messaging frame: Lc is rewritten in the caller's array to cover
     * data, CRC and padding, a CRC of the whole frame (crcEnabled 1) or of its data field is
     * appended low byte first, zero padding fills the last block, and outside desMode 1 the part
     * after the header is encrypted with a zero IV. The result starts with the five header bytes.
     */
    private byte[] encryptAv1Frame(byte[] data) {

        int DataLength = data.length;
        byte bMac = 0;

        cachedKeyLength = getKeyParam((byte) 3);

        // read command attributes
        int blockLength = 0;
        int crcLength = 0;

        // desMode 1 forces 8-byte blocks and a 2-byte CRC; otherwise getKeyInfo gives both, 16 and
        // 4 for AES128.
        if (desMode == 1) {
            blockLength = 8;
            crcLength = 2;
        } else {
            int values[] = getKeyInfo(keyType, 0);
            blockLength = values[2];
            crcLength = values[3];
        }


        int paddingLength = 0;
        iv = new byte[blockLength];
        Arrays.fill(iv, (byte) 0x00);

        NxpLogUtils.d("Sam", "samAV1Encrypt block length =" + blockLength + " and crclength is " + crcLength);

        // Padding makes data field plus CRC a whole number of blocks. Example: a 15-byte frame (10
        // data bytes) with AES128 gives (15 + 4 - 5) % 16 = 14, so 2 padding bytes and Lc = 15 + 4
        // + 2 - 5 = 16.
        paddingLength = (data.length + crcLength - 5) % blockLength;
        NxpLogUtils.d("Sam", "samAV1Encrypt padding length before " + paddingLength);

        if (paddingLength > 0) {
            paddingLength = blockLength - paddingLength;
        }

        NxpLogUtils.d("Sam", "samAV1Encrypt padding length after " + paddingLength);

        data[4] = (byte) (DataLength + crcLength + paddingLength - 5);

        NxpLogUtils.d("Sam", "samAV1Encrypt data =" + Utilities.dumpBytes(data) + " and length is " + data.length);

        byte[] tmpdata = null;
        int tmpdatalength = 0;
        int dwCrc = 0;
        if (crcEnabled == 1) {
            tmpdata = data;
        } else {
            tmpdata = Utilities.truncate(data, 5, data.length - 5);
        }

        NxpLogUtils.d("Sam", "crcInput: " + Utilities.dumpBytes(tmpdata) + "Length: " + tmpdata.length);

        if (crcLength == 2) {
            dwCrc = Utilities.crc16(tmpdata);
            tmpdata = Utilities.append(data, (byte) dwCrc);
            tmpdata = Utilities.append(tmpdata, (byte) (dwCrc >> 8));
            tmpdatalength = tmpdata.length;
        } else {
            dwCrc = Utilities.crc32(tmpdata);


            tmpdata = Utilities.append(data, (byte) dwCrc);
            tmpdata = Utilities.append(tmpdata, (byte) (dwCrc >> 8));
            tmpdata = Utilities.append(tmpdata, (byte) (dwCrc >> 16));
            tmpdata = Utilities.append(tmpdata, (byte) (dwCrc >> 24));
            tmpdatalength = tmpdata.length;

        }
        NxpLogUtils.d("Sam", "samAV1Encrypt appdata, after crc =" + Utilities.dumpBytes(tmpdata)
                + " and length is " + tmpdatalength + "Option: " + bMac);

        // add padding if required
        tmpdata = Utilities.addZeroPadding(tmpdata, paddingLength);

        if (desMode != 1) {
            try {
                tmpdata = Utilities.truncate(tmpdata, 5, tmpdata.length - 5);
                NxpLogUtils.d("Sam", "original: " + Utilities.dumpBytes(tmpdata));
                NxpLogUtils.d("Sam", "original Length: " + tmpdata.length);
                tmpdata = encryptData(tmpdata);
            } catch (SAMException e) {
                NxpLogUtils.e("Sam", e.getMessage(), e);
            }

        }

        NxpLogUtils.d("Sam", "after encryption :" + Utilities.dumpBytes(tmpdata));

        return Utilities.append(Utilities.truncate(data, 0, 5), tmpdata);

    }

    /**
     * Decrypts a version-1 secure-messaging reply with the current key and iv and checks it: bytes
     * 6..7, or 6..9 for a 4-byte CRC, are read low byte first and must equal the CRC of bytes
     * 0..5. Returns the whole decrypted buffer, CRC included, or null on mismatch, on a decryption
     * error or for null input.
     */
    private byte[] verifyAv1Response(byte[] data) {

        byte[] byDecryptedData = null;

        cachedKeyLength = getKeyParam((byte) 3);
        int crcLength = getKeyInfo(keyType, 0)[3];

        NxpLogUtils.d("Sam", "Option1");

        try {

            byDecryptedData = decryptData(data);
        } catch (SAMException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
        }

        if (byDecryptedData == null) {
            return null;
        }
        byte[] byData = null;
        int wCRC16Data = 0;
        int dwCRC32Data = 0;

        if (crcLength == 2) {
            wCRC16Data = (byDecryptedData[6] & 0xFF) | ((byDecryptedData[7] & 0xFF) << 8);
        } else {
            dwCRC32Data = (byDecryptedData[6] & 0xFF) | ((byDecryptedData[7] & 0xFF) << 8)
                    | ((byDecryptedData[8] & 0xFF) << 16) | (byDecryptedData[9] << 24);
        }

        byData = new byte[6];

        if (crcLength == 2) {
            System.arraycopy(byDecryptedData, 0, byData, 0, 6);
            // Calculate CRC-16
            if (Utilities.crc16(byData) != wCRC16Data) {
                byDecryptedData = null;
            }
        } else {
            System.arraycopy(byDecryptedData, 0, byData, 0, 6);

            if (Utilities.crc32(byData) != dwCRC32Data) {
                byDecryptedData = null;
            }
        }


        return byDecryptedData;
    }

    /**
     * Appends the getOddBytes-shortened CMAC of everything after the 5-byte header, computed with
     * the current sessionKey and iv; on a cipher error the frame is returned without a MAC.
     */
    private byte[] appendCmac(byte[] data) {
        try {
            data = Utilities.append(data,
                    Utilities.getOddBytes(generateCmac(Utilities.truncate(data, 5, data.length - 5))));
        } catch (GeneralSecurityException exc) {
            NxpLogUtils.e("Sam", exc.getMessage(), exc);
        }

        return data;
    }

    /**
     * Reads key entry keyNo from the SAM and tests bit 0x0004 of a two-byte setting taken low byte
     * first: version 2 takes the two bytes just before the last byte, version 1 the last two
     * bytes.
     */
    private boolean isKeepIvSet(int keyNo) {

        byte[] keyEntryResponse;
        boolean isKeepIvSet = false;

        NxpLogUtils.d("Sam", "getKeepIvStatus PARAMETERS: keyNo " + keyNo);

        try {
            keyEntryResponse = getKeyEntry(keyNo);
        } catch (SAMException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            keyEntryResponse = null;
        } catch (IOException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
            keyEntryResponse = null;
        }


        int len = 0;
        if (samVersion == 2) {
            len = keyEntryResponse.length;
            keyEntryResponse = Arrays.copyOfRange(keyEntryResponse, len - 3, len - 1);
        }
        if (samVersion == 1) {
            len = keyEntryResponse.length;
            keyEntryResponse = Arrays.copyOfRange(keyEntryResponse, len - 2, len);
        }
        isKeepIvSet = (((short) ((keyEntryResponse[1] << 8) + keyEntryResponse[0]) & 0x0004) != 0);

        return isKeepIvSet;
    }

    /**
     * Only values below 4 are accepted; transceive folds the stored value into each later class
     * byte.
     */
    public void setLogicalChannel(int logicalChannel) throws SAMException {

        if (logicalChannel >= 4) {
            throw new SAMException("Logical channel must be set 0-3", 2);
        }

        this.logicalChannel = logicalChannel;
    }

    /**
     * Sends the same version request as getVersion straight on the basic channel, without
     * transceive's protection, since samVersion is not known yet. A 31-byte reply selects version
     * 1 or 2 by its last byte, a 30-byte reply means version 1, and anything else, a failed
     * transmit included, throws. It then copies the uid and reads key entry 0 through transceive
     * to set crcEnabled.
     */
    final void detectVersion() throws SAMException, IOException {

        SamCommand cmd = new SamCommand((byte) 0x60, (byte) 0);
        CardChannel channel = card.getBasicChannel();
        CommandAPDU command = new CommandAPDU(cmd.toBytes());
        ResponseAPDU response = null;

        try {

            response = channel.transmit(command);

        } catch (CardException e) {
            NxpLogUtils.e("Sam", e.getMessage(), e);
        }
        byte[] aVersion = null;
        if (response != null) {
            NxpLogUtils.d("Sam", "Sw = " + Integer.toHexString(response.getSW()));

            // Stores the reponse
            byte[] respBytes = response.getBytes();
            // Remove the trailing SW
            aVersion = Arrays.copyOfRange(respBytes, 0, respBytes.length - 2);
        }

        int length = 0;
        if (aVersion != null) {
            length = aVersion.length;
        }

        if (length == 31) {
            switch (aVersion[30]) {
                case (byte) 0xA1:
                    samVersion = 1;
                    NxpLogUtils.d("Sam", "Corvan Response : AV1 Detected");
                    break;
                case (byte) 0xA2:
                    samVersion = 2;
                    break;
                default:
                    throw new SAMException("length error", 2);
            }
        } else if (length == 30) {
            samVersion = 1;
        } else {
            throw new SAMException("length error", 2);
        }

        // Seven bytes from offset 14 of the version data are kept as uid.
        System.arraycopy(aVersion, 14, uid, 0, 7);
        NxpLogUtils.d("Sam", "UID " + Utilities.dumpBytes(uid));

        int crcEnabledByte;
        byte[] response1 = getKeyEntry(0);

        length = response1.length;

        // The CRC flag is the last byte of entry 0 on version 1 and the byte before it on version
        // 2; only the value 1 changes crcEnabled, setting it to 1.
        if (samVersion == 1) {
            crcEnabledByte = response1[length - 1];
        } else {
            crcEnabledByte = response1[length - 2];
        }

        if (crcEnabledByte == 0x01) {
            crcEnabled = 1;
        }
    }

    /**
     * Builds a 16-byte counter block and encrypts it under the session key: four marker bytes,
     * 0x01 for dir 1 (used for commands) and 0x02 otherwise (used for replies), followed by
     * commandCounter big-endian three times. Example: counter 0x00000102 and dir 1 give 01 01 01
     * 01 00 00 01 02 00 00 01 02 00 00 01 02 before encryption. The iv field is zeroed first, so
     * the encryption uses a zero IV and iv stays zero afterwards.
     */
    private byte[] buildIv(int dir) throws SAMException {
        int i;

        byte[] tmpiv = new byte[16];
        iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);


        if (dir == 1) {
            for (i = 0; i < 4; i++) {
                tmpiv[i] = 0x01;
            }

            for (i = 1; i < 4; i++) {
                tmpiv[i * 4] = (byte) (commandCounter >> 24);
                tmpiv[i * 4 + 1] = (byte) (commandCounter >> 16);
                tmpiv[i * 4 + 2] = (byte) (commandCounter >> 8);
                tmpiv[i * 4 + 3] = (byte) commandCounter;
            }

        } else {

            for (i = 0; i < 4; i++) {
                tmpiv[i] = 0x02;
            }

            for (i = 1; i < 4; i++) {
                tmpiv[i * 4] = (byte) (commandCounter >> 24);
                tmpiv[i * 4 + 1] = (byte) (commandCounter >> 16);
                tmpiv[i * 4 + 2] = (byte) (commandCounter >> 8);
                tmpiv[i * 4 + 3] = (byte) (commandCounter);
            }
        }

        NxpLogUtils.d("Sam", "Before encrypt IV " + Utilities.dumpBytes(tmpiv));
        tmpiv = encryptData(tmpiv);

        NxpLogUtils.d("Sam", "After encrypt IV" + Utilities.dumpBytes(tmpiv));

        return tmpiv;
    }


    /**
     * Treats the last 8 bytes of a version-1 reply of at least 10 bytes as its MAC, compares them
     * with the first 8 bytes of the CMAC of everything before them, and returns the reply without
     * those 8 bytes; a 12-byte reply is checked over its first 4 bytes and returned as those 4.
     * Shorter replies are returned unchanged, and a mismatch throws SAMException. With
     * cachedKeyLength 0 iv is reset to a zero block; otherwise the CMAC is copied into iv when its
     * length equals the block size.
     */
    private byte[] checkRecMac(byte[] recbyte) throws SAMException {
        int macLen = recbyte.length;
        byte[] recMac = new byte[8];
        byte[] calMac = new byte[16];
        byte bCalcMacLen = 0;
        byte bRetIVLen = getKeyParam((byte) 2);
        byte bRetIVValue = getKeyParam((byte) 3);

        if (macLen >= 10) {
            System.arraycopy(recbyte, macLen - 8, recMac, 0, 8);
            macLen -= 8;

            try {
                calMac = generateCmac(Arrays.copyOf(recbyte, macLen));
            } catch (GeneralSecurityException e) {
                NxpLogUtils.e("Sam", e.getMessage(), e);
            }
            bCalcMacLen = (byte) calMac.length;
            NxpLogUtils.d("Sam", "bCalcMacLen " + bCalcMacLen);

            if (bRetIVValue == 0x00) {
                iv = new byte[bRetIVLen];
            } else {
                int len = calMac.length;
                byte ivLen = getKeyParam((byte) 2);
                if (len == ivLen) {
                    System.arraycopy(calMac, 0, iv, 0, ivLen);
                }
            }

            if (!Arrays.equals(Arrays.copyOfRange(recMac, 0, 8),
                    Arrays.copyOfRange(calMac, 0, 8))) {
                throw new SAMException("Crypto error", 2);
            }
        }

        NxpLogUtils.d("Sam", "pLengthOut " + macLen);
        NxpLogUtils.d("Sam", "bRecMac " + Utilities.dumpBytes(recMac));

        return Arrays.copyOf(recbyte, macLen);
    }


    /**
     * Value key for statusMessages built from the two status bytes.
     */
    static final class StatusWord {

        private byte sw1;
        private byte sw2;

        public StatusWord(byte ins, byte p1) {
            sw1 = ins;
            sw2 = p1;
        }

        @Override
        public final boolean equals(Object obj) {
            boolean isEqual = false;
            StatusWord other = (StatusWord) obj;
            if (obj != null) {
                isEqual = (sw1 == other.sw1 & sw2 == other.sw2);
            }
            return isEqual;
        }

        @Override
        public final int hashCode() {
            // Both bytes go into the hash, so 6A 82 gives 0x6A82; with sw1 0x90 the sign-extended
            // shift makes the hash negative, which still agrees with equals.
            int hashCode = (sw1 << 8) | (sw2 & 0xff);
            return hashCode;
        }
    }

    /**
     * Runs connectReader on a background thread and reports in onPostExecute on the UI thread; it
     * writes connected, cardTerminal and card on the outer object.
     */
    final class SamConnectTask extends AsyncTask {

        /**
         * Waits one second before the first reader lookup, then connects with protocol "*" (any
         * protocol) only if a card is present; any failure leaves card null, which onPostExecute
         * reports as no connection.
         */
        private Void connectReader() {
            connected = false;
            if (cardTerminal == null) {
                try {
                    Thread.sleep(1000);
                    cardTerminal = getFirstReader();
                } catch (InterruptedException e) {
                    e.getStackTrace();
                }
            }
            try {
                if (cardTerminal != null) {

                    if (cardTerminal.isCardPresent()) {

                        card = cardTerminal.connect("*");

                    }
                }
            } catch (CardException e1) {
                NxpLogUtils.e("Sam", e1.toString());
            }

            return null;
        }


        /**
         * Runs after close cancels the task and disconnects the card with reset; a CardException
         * is only logged.
         */
        @Override
        public final void onCancelled(Object result) {
            try {
                NxpLogUtils.d("Sam", "Card closeed");
                card.disconnect(true);
            } catch (CardException e1) {
                NxpLogUtils.e("Sam", e1.getMessage(), e1);
            }
        }

        @Override
        public final void onProgressUpdate(Object[] values) {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            return connectReader();
        }

        /**
         * A missing terminal or card, or a failed version read, is reported as
         * notifyConnected(null). On success a new version-1 authenticator or version-2 object is
         * filled with this object's connection fields and handed to the callback, so both objects
         * refer to the same card; with a null callback nothing is reported on success.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (cardTerminal == null || card == null) {
                callback.notifyConnected(null);
                connected = false;

            } else {

                try {
                    detectVersion();
                } catch (SAMException e) {
                    NxpLogUtils.e("Sam", e.getMessage(), e);
                    callback.notifyConnected(null);
                    return;
                } catch (IOException e) {
                    NxpLogUtils.e("Sam", e.getMessage(), e);
                    callback.notifyConnected(null);
                    return;
                }
                connected = true;

                if (callback != null) {

                    if (samVersion == 1) {

                        SamAV1Authenticator av1 = new SamAV1Authenticator();
                        av1.context = context;
                        av1.cardService = cardService;
                        av1.crcEnabled = crcEnabled;
                        av1.samVersion = samVersion;
                        av1.terminalFactory = terminalFactory;
                        av1.cardTerminal = cardTerminal;
                        av1.card = card;
                        av1.connected = connected;
                        callback.notifyConnected(av1);
                    } else {
                        SamAV2 av2 = new SamAV2();
                        av2.context = context;
                        av2.cardService = cardService;
                        av2.crcEnabled = crcEnabled;
                        av2.samVersion = samVersion;
                        av2.terminalFactory = terminalFactory;
                        av2.cardTerminal = cardTerminal;
                        av2.card = card;
                        av2.connected = connected;
                        callback.notifyConnected(av2);
                    }
                }
            }
        }
    }

    /**
     * Passes the connection result on to the factory's callback.
     */
    static final class SamConnectCallback {

        private SAMFactory factory;

        SamConnectCallback(SAMFactory factory) {

            this.factory = factory;
        }

        /**
         * A null result goes to the version-2 callback method with null; version 1 is wrapped in a
         * new version-1 object around the authenticator, and any other version is cast and passed
         * on as the version-2 object.
         */
        public final void notifyConnected(SamCommunication comm) {
            if (comm == null) {
                factory.callback.onSAMAv2Connected(null);
            } else if (comm.samVersion == 1) {
                SamAV1 av1 = new SamAV1((SamAV1Authenticator) comm);

                factory.callback.onSAMAv1Connected(av1);
            } else {
                SamAV2 av2 = (SamAV2) comm;
                factory.callback.onSAMAv2Connected(av2);
            }
        }
    }
}
