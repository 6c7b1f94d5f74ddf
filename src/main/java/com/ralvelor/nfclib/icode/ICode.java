/*
 * Drives ISO 15693 vicinity tags through the transceive module supplied in CustomModules. The
 * constructor reads the tag's system information and parses it into block count, block size, AFI
 * and IC reference. It then adjusts those values from UID bytes 5 and 6, and probes the tag when
 * no system information came back. Every command goes through rawCmd, which builds an addressed
 * frame from mUid, sends it through transceive, and strips or rejects the status byte. An NDEF
 * layer sits on top: formatT2T writes a capability container to block 0, writeNDEF writes a TLV
 * from block 1, and readNDEF parses it back. mType starts as UNKNOWN and is chosen by setmType; it
 * selects the name, delivery type, memory size, format parameters and clear range.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

public class ICode implements IICode {
    /**
     * UID taken from the protocol details. rawCmd copies it whole into every request and sends
     * index 6 as the manufacturer code for custom commands, so it must hold at least seven bytes.
     */
    protected byte[] mUid = null;
    /**
     * Set to true when a probe in the constructor fails with an I/O error and the follow-up
     * presence check also fails.
     */
    protected boolean mTagLost = false;
    /**
     * Payload of the get system info response after rawCmd has removed the status byte. Byte 0
     * holds the info flags that the constructor parses.
     */
    protected byte[] mSysInfo = null;
    protected boolean mDsfidSupported = false;
    protected byte mDsfid = -1;
    protected boolean mAfiSupported = false;
    protected int mAfi = -1;
    /**
     * Bytes per block, 1 to 32 when read from system info. writeSingleBlock sizes its buffer from
     * this value, and writeBlockAt rejects data of any other length.
     */
    protected int mBlockSize = 0;
    /**
     * Block count used by clear, formatT2T and the NDEF size checks. It stays 0 when neither
     * system info, the UID rules nor the security status probe set it.
     */
    protected int mNumBlocks = 0;
    protected int mIcRef = -1;
    protected String mIcType = null;
    protected int mCustomerId = -1;
    protected double mCapacitance = -1;
    protected String mMemSize = null;
    protected String mInfineonInfo = null;
    private int reserved = 0;
    /**
     * Source of the logger and the transceive channel that every command uses.
     */
    CustomModules modules;
    /**
     * Tag variant. It keys the name, delivery type and memory size maps and picks the format and
     * clear behaviour.
     */
    protected Icodetype mType;


    /**
     * The steps run in a fixed order: system info is parsed first, the UID rules then override or
     * adjust its result, and the probes run only when system info is null. A SmartCardException
     * from any step skips the remaining steps, but the summary logging and the reset of mType to
     * UNKNOWN still run.
     */
    public ICode(CustomModules modules, ProtocolDetails protocolDetails) {
        this.mUid = protocolDetails.uid;
        this.modules = modules;

        try {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(317, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[65]));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2025, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[169]));
            // Retrieving system info.
            byte[] sysInfo = fetchSystemInfo((byte) 0x02);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1011, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[142]) + CustomModules.getUtility().dumpBytes(sysInfo));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1189, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[163]));

            if (sysInfo != null) {
                this.mSysInfo = sysInfo;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(this.mSysInfo, decodeString(1554, (byte) EMPTY_BYTES[485], (byte) EMPTY_BYTES[250]), decodeString(2146, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[31])));
                // Offsets follow the stripped system info payload: byte 0 holds the flags and
                // bytes 1 to 8 hold the UID. With the DSFID bit set, the DSFID byte at 9 is
                // skipped, so the optional fields start at 10; otherwise they start at 9.
                int offs = 9;
                if (this.mSysInfo != null && this.mSysInfo.length > 0) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(new byte[]{this.mSysInfo[0]}, decodeString(226, (byte) EMPTY_BYTES[35], (byte) EMPTY_BYTES[12]), decodeString(2146, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[31])));

                    // Example: flags 0x0F move offs to 10. The AFI is read at 10, the block count
                    // at 11, the block size at 12 and the IC reference at 13.
                    if ((this.mSysInfo[0] & 0x01) != 0x00) {
                        offs = 10;
                        this.mDsfidSupported = true;
                    } else {
                        this.mDsfidSupported = false;
                    }
                    if ((this.mSysInfo[0] & 0x02) != 0x00 && offs < this.mSysInfo.length) {
                        this.mAfi = 0x00FF & this.mSysInfo[offs++];
                        this.mAfiSupported = true;
                    } else {
                        this.mAfiSupported = false;
                    }
                    // Requires two bytes to remain, because the block count and block size are
                    // read as a pair. Example: 0x1B and 0x03 give 28 blocks of 4 bytes, since both
                    // are stored minus one.
                    if ((this.mSysInfo[0] & 0x04) != 0x00 && offs + 1 < this.mSysInfo.length) {
                        this.mNumBlocks = ((0x00FF & this.mSysInfo[offs++])) + 1;
                        // Only the low five bits carry the size, so the result is always between 1
                        // and 32.
                        this.mBlockSize = ((0x001F & this.mSysInfo[offs++])) + 1;
                    }
                    if ((this.mSysInfo[0] & 0x08) != 0x00 && offs < this.mSysInfo.length) {
                        this.mIcRef = 0x00FF & this.mSysInfo[offs++];
                    }
                }
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1582, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[250]));
            // Manufacturer specific memory layout derived from the UID.
            switch (this.mUid[6]) {
                // A matching byte 5 of 0x03 forces 8 blocks and keeps whatever block size system
                // info gave.
                case 0x04:
                    switch (this.mUid[5]) {
                        case 0x03:
                            this.mNumBlocks = 8;
                            break;
                    }
                    break;
                case 0x16:
                    // Selects bits 2 to 6 of UID byte 5. Example: byte 5 = 0x04 gives (0x04 >>> 2)
                    // & 0x1F = 1, which selects 14 blocks of 4 bytes.
                    switch ((byte) (0x1F & (this.mUid[5] >>> 2))) {
                        case 0x01:
                            this.mNumBlocks = 14;
                            this.mBlockSize = 4;
                            break;
                        // Cases 0x03 to 0x05 do not set absolute values; they lower the counts
                        // that system info reported by one each.
                        case 0x03:
                            this.mNumBlocks--;
                            this.mBlockSize--;
                            break;
                        case 0x04:
                            this.mNumBlocks--;
                            this.mBlockSize--;
                            break;
                        case 0x05:
                            this.mNumBlocks--;
                            this.mBlockSize--;
                            break;
                    }
                    break;
                case 0x07:
                    // Selects the top seven bits of UID byte 5, so 0x60 matches when byte 5 is
                    // 0xC0 or 0xC1. The mask also drops the sign bits that promoting a negative
                    // byte adds.
                    switch ((byte) (0x7F & (this.mUid[5] >>> 1))) {
                        case 0x60:
                            this.mNumBlocks = 11;
                            this.mBlockSize = 4;
                            break;
                    }
                    break;
                case 0x05:
                    // Selects the high nibble of UID byte 5. 0x00 to 0x0F gives 248 blocks and
                    // 0x40 to 0x4F gives 56 blocks, both with 4-byte blocks.
                    switch (0x0F & (this.mUid[5] >>> 4)) {
                        case 0x00:
                            this.mNumBlocks = 248;
                            this.mBlockSize = 4;
                            break;
                        case 0x04:
                            this.mNumBlocks = 56;
                            this.mBlockSize = 4;
                            break;
                    }
                    break;
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1421, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[250]));
            // Without system info, the block size is taken as the length of block 0 as returned by
            // rawCmd. An I/O error leads to a presence check, whose result sets mTagLost.
            try {
                if (this.mSysInfo == null) {
                    this.mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1981, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[98]) + this.mBlockSize);
                }
            } catch (final IOException e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1888, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[577]));
                this.mTagLost = !processFrames();
            }

            // Same probe a second time; when the first attempt failed with an I/O error, this
            // gives it another try.
            try {
                if (this.mSysInfo == null) {
                    this.mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1981, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[98]) + this.mBlockSize);
                }
            } catch (final IOException e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(370, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[116]));
                this.mTagLost = !processFrames();
            }

            try {

                if (this.mSysInfo == null) {
                    // Without system info, the block count is estimated from the get security
                    // status response. rawCmd has already removed the status byte, and one more
                    // leading byte is dropped here.
                    byte[] temp = rawCmd(NFCV_CMD_GET_SECURITY, (byte) 0x02, new byte[]{});
                    byte[] rsp = new byte[temp.length - 1];
                    System.arraycopy(temp, 1, rsp, 0, rsp.length);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1393, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[911]) + CustomModules.getUtility().dumpBytes(rsp) + decodeString(1210, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[74]) + rsp.length);
                    // Each remaining byte is taken as one block. Example: 28 bytes give 28 blocks;
                    // a response of 0xFE bytes or more leaves the count unchanged.
                    if (rsp.length < NFCV_MAX_RETURN_SIZE) {
                        this.mNumBlocks = rsp.length;
                        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1353, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[98]) + this.mNumBlocks);
                    }
                }
            } catch (final IOException e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2146, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[642]));
                this.mTagLost = !processFrames();
            }

        } catch (IOException e) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(996, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[98]));
        } catch (final SmartCardException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), e.getMessage(), e);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(this.mUid, decodeString(1440, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[65]), decodeString(2146, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[31])));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(this.mDsfid, decodeString(1092, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[4])));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(624, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[255]) + this.mNumBlocks);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString((short) (baseOffset & 0x3DF), (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[255]) + this.mBlockSize);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1039, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[250]) + this.mDsfidSupported);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2174, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[250]) + this.mAfiSupported);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(677, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[250]) + this.mIcRef);



        // The type is always reset here; callers must use setmType before relying on the
        // type-dependent maps, formatT2T or clear.
        this.mType = Icodetype.UNKNOWN;
    }

    /*
     * @return The reader instance.
     */
    @Override
    public IReader getReader() {
        // Delegates to the transceive module's reader; getCardDetails reads its protocol details.
        return modules.getTransceive().getReader();
    }

    /**
     * ICODE tag types.
     */
    public enum Icodetype {
        /**
         * The order of these constants does not matter; each use goes through EnumMap lookups or
         * the switches in formatT2T and clear.
         */
        SLI, SLI_S, SLI_SHC, SLI_L, SLI_LHC, SLIX, SLIX_S, SLIX_L, SLIX2, UNKNOWN;
    }


    /**
     * inventory read command
     */
    protected static final byte NFCV_CMD_INVENTORY_READ = (byte) 0xA0;
    protected static final byte NFCV_CMD_FAST_INVENTORY_READ = (byte) 0xA1;
    protected static final byte NFCV_CMD_READ_MULTIPLE = 0x23;

    /**
     * get security status command
     */
    protected static final byte NFCV_CMD_GET_SECURITY = 0x2C;

    /**
     * maximum response size
     */
    protected static final int NFCV_MAX_RETURN_SIZE = 0xFE;

    /**
     * Table that decodeString reads from to build the log texts and the map values below.
     */
    private final static byte[] EMPTY_BYTES = new byte[]{
    };
    /**
     * Maps the error code that follows a 0x01 status byte to a message. Keys are boxed Byte
     * values, so lookups must also pass a byte; an int key would never match.
     */
    private static HashMap errorMessages = new HashMap<>();
    /**
     * Display names per type. get returns null for a type without an entry.
     */
    private static EnumMap<Icodetype, String> tagNames;
    private static EnumMap<Icodetype, String> deliveryTypes;
    /**
     * User memory size per type. SLI_SHC and SLI_LHC have no entry here and none in deliveryTypes
     * either.
     */
    private static EnumMap<Icodetype, Integer> userMemorySizes;
    /**
     * Combined with masks and offsets to form some decodeString arguments.
     */
    private static int baseOffset = 244;

    static {
        // Filled once when the class loads, before any constructor runs, so rawCmd and the getters
        // can rely on these maps.
        errorMessages.put((byte) 0x01, decodeString(1699, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[508]));
        errorMessages.put((byte) 0x02, decodeString(2241, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[307]));
        errorMessages.put((byte) 0x03, decodeString(887, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[163]));
        errorMessages.put((byte) 0x0F, decodeString((short) EMPTY_BYTES[8], (byte) EMPTY_BYTES[3], (byte) EMPTY_BYTES[8]));
        errorMessages.put((byte) 0x10, decodeString(1144, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[1284]));
        errorMessages.put((byte) 0x11, decodeString((short) (baseOffset & 383), (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[508]));
        errorMessages.put((byte) 0x12, decodeString(1951, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[2069]));
        errorMessages.put((byte) 0x13, decodeString(804, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[1199]));
        errorMessages.put((byte) 0x14, decodeString((short) EMPTY_BYTES[31], (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[201]));
        tagNames = null;
        tagNames = new EnumMap<>(Icodetype.class);
        tagNames.put(Icodetype.SLI, decodeString(528, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[27]));
        tagNames.put(Icodetype.SLI_S, decodeString(520, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[35]));
        tagNames.put(Icodetype.SLI_SHC, decodeString(562, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[137]));
        tagNames.put(Icodetype.SLI_L, decodeString((short) (baseOffset | 266), (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[35]));
        tagNames.put(Icodetype.SLI_LHC, decodeString((short) EMPTY_BYTES[201], (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[137]));
        tagNames.put(Icodetype.SLIX, decodeString((short) (baseOffset - 1), (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[102]));
        tagNames.put(Icodetype.SLIX_S, decodeString(860, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[16]));
        tagNames.put(Icodetype.SLIX_L, decodeString(849, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[16]));
        tagNames.put(Icodetype.SLIX2, decodeString(966, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[35]));
        tagNames.put(Icodetype.UNKNOWN, decodeString(147, (byte) EMPTY_BYTES[3], (byte) EMPTY_BYTES[20]));
        deliveryTypes = null;
        deliveryTypes = new EnumMap<>(Icodetype.class);
        deliveryTypes.put(Icodetype.SLI, decodeString(1151, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLI_L, decodeString(818, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLI_S, decodeString(811, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLIX, decodeString(584, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLIX_L, decodeString(250, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLIX_S, decodeString(649, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        deliveryTypes.put(Icodetype.SLIX2, decodeString(825, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[80]));
        userMemorySizes = null;
        userMemorySizes = new EnumMap<>(Icodetype.class);
        // These sizes are reported as CardDetails.userMemory by getCardDetails; UNKNOWN maps to 0.
        userMemorySizes.put(Icodetype.SLI, (112));
        userMemorySizes.put(Icodetype.SLI_L, (32));
        userMemorySizes.put(Icodetype.SLI_S, (160));
        userMemorySizes.put(Icodetype.SLIX, (112));
        userMemorySizes.put(Icodetype.SLIX_L, (32));
        userMemorySizes.put(Icodetype.SLIX_S, (160));
        userMemorySizes.put(Icodetype.SLIX2, (320));
        userMemorySizes.put(Icodetype.UNKNOWN, (0));
    }

    @Override
    public String getTagName() {
        // The name follows mType, so it reads UNKNOWN's entry until setmType is called.
        return tagNames.get(getType());
    }

    @Override
    public CardDetails getCardDetails() throws SmartCardException {
        // Fills a fresh CardDetails on each call and sends one get system info command with flags
        // 0x00.
        final CardDetails cardDetails = new CardDetails();
        try {
            cardDetails.deliveryType = getTagDeliveryType();
            cardDetails.cardName = getTagName();
            cardDetails.userMemory = ICode.userMemorySizes.get(getType());

            cardDetails.cardSystemInfo = getSystemInfo((byte) 0x00);
            // Fixed vendor value, the same byte that isNXP checks at UID index 6.
            cardDetails.vendorID = 0x04;
            cardDetails.cardType = getType();
            ProtocolDetails protocolDetails = getReader().getProtocolDetails();
            // uid, transceive length, dsfid and response flags are copied only when the reader
            // reports protocol details; otherwise they keep their CardDetails defaults.
            if (protocolDetails != null) {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                cardDetails.dsfid = protocolDetails.dsfid;
                cardDetails.nfcVResponseFlags = protocolDetails.nfcVResponseFlags;
            }
        } catch (IOException e) {
            // Both failure kinds are rethrown as a SmartCardException with code 2, with the
            // original kept as the cause.
            throw new SmartCardException(e, e.getMessage(), 2);
        } catch (SmartCardException e) {
            throw new SmartCardException(e, e.getMessage(), 2);
        }
        return cardDetails;
    }

    @Override
    public String getTagDeliveryType() {
        // Returns null for SLI_SHC, SLI_LHC and UNKNOWN, which have no delivery type entry.
        return deliveryTypes.get(getType());
    }

    /**
     * Builds an addressed request, sends it and checks the response status.
     */
    protected byte[] rawCmd(final byte command, byte flags, final byte[] parameters) throws IOException, SmartCardException {
        // Builds the frame [flags][command][manufacturer code for custom
        // commands][UID][parameters]. Example: readSingleBlock(0x02, 5) with an 8-byte UID sends
        // 11 bytes: 0x22, 0x20, the eight UID bytes, then 0x05.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1609, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[163]) + (int) command + decodeString(256, (byte) EMPTY_BYTES[717], (byte) EMPTY_BYTES[20]) + (int) flags + decodeString(592, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[27]) + CustomModules.getUtility().dumpBytes(parameters));
        // Custom commands (0xA0..0xDF) carry the manufacturer code after the command byte.
        final boolean addressed = ((0xFF & command) >= 0xA0) && ((0xFF & command) < 0xE0);

        // The extra header byte holds mUid[6] and is present only for custom commands. Example:
        // setEas sends 0xA2 followed by mUid[6] before the UID.
        final int headerLength = addressed ? 3 : 2;
        final byte[] request = new byte[headerLength + this.mUid.length + parameters.length];

        /* set flag. */
        flags |= (byte) 0x20;
        // The 0x20 address flag is forced, because the UID is always copied into the frame.
        // Callers that set it themselves get the same byte.
        request[0] = flags;
        /* set command. */
        request[1] = command;
        if (addressed) {
            request[2] = this.mUid[6];
        }

        System.arraycopy(this.mUid, 0, request, headerLength, this.mUid.length);
        int offset = headerLength + this.mUid.length;

        /* set parameters. */
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(190, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[190]) + parameters.length);
        if (parameters.length > 0) {
            System.arraycopy(parameters, 0, request, offset, parameters.length);
        }
        /* send command. */
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(request, decodeString(1772, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[8]), decodeString(2146, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[31])));

        // Any exception from the transceive module propagates to the caller unchanged.
        final byte[] rawResponse = transceive(request);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), CustomModules.getUtility().dumpHex(rawResponse, decodeString(401, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[8]), decodeString(2146, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[31])));

        /* check return value; stay quiet gets no status check. */
        if (command != 0x02) {
            // Stay quiet (0x02) skips all checks. For every other command, an empty or null
            // response raises SmartCardException code 0.
            if (null == rawResponse || rawResponse.length == 0) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(577, (byte) EMPTY_BYTES[629], (byte) EMPTY_BYTES[142]));
                throw new SmartCardException(decodeString(753, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[682]), 0);
            } else if (0x01 == rawResponse[0]) {
                if (rawResponse.length > 1 && errorMessages.containsKey(rawResponse[1])) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(298, (byte) EMPTY_BYTES[629], (byte) EMPTY_BYTES[102]) + errorMessages.get(rawResponse[1]));
                    throw new SmartCardException(decodeString(1496, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[130]) + errorMessages.get(rawResponse[1]), rawResponse[1], 0);
                } else {
                    throw new SmartCardException(decodeString((short) (baseOffset | 1282), (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[98]), 0);
                }
            }

            // Any other first byte counts as success and is stripped. A one-byte response is
            // returned as it is, so callers then see the status byte itself.
            if (rawResponse.length > 1) {
                final byte[] returnData = Arrays.copyOfRange(rawResponse, 1, rawResponse.length);
                return returnData;
            }
            return rawResponse;
        }
        return rawResponse;
    }

    @Override
    public byte[] transceive(final byte[] bytes) throws IOException {
        // Hands the raw frame to apduExchange without adding or removing any bytes.
        return modules.getTransceive().apduExchange(bytes);
    }

    /**
     * This operation enables the tag to send the tag's UID together with the
     * tag's Data Store Format Identifier (DSFID)
     */
    @Override
    public byte[] inventory(final byte flags, final byte afi, final byte maskLen, final byte[] mask)
            throws IOException, SmartCardException {
        byte[] uidResponse = null;
        // Thin wrapper so that processFrames can reuse the private sender.
        uidResponse = sendInventory(flags, afi, maskLen, mask);
        return uidResponse;
    }

    /**
     * Sends an inventory request with the optional AFI and mask.
     */
    private byte[] sendInventory(final byte flags, final byte afi, final byte maskLen, final byte[] mask)
            throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1456, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[130]) + (int) flags + decodeString(410, (byte) EMPTY_BYTES[255], (byte) EMPTY_BYTES[36]) + (int) afi + decodeString(1162, (byte) EMPTY_BYTES[35], (byte) EMPTY_BYTES[16]) + (int) maskLen + decodeString(406, (byte) EMPTY_BYTES[35], (byte) EMPTY_BYTES[74]) + CustomModules.getUtility().dumpBytes(mask));
        byte inventoryFlags;
        inventoryFlags = flags;
        // 0x04 marks the request as an inventory. 0x10 in the caller's flags means an AFI byte
        // precedes the mask.
        inventoryFlags |= (byte) 0x04;
        int offset = 0;
        final boolean afiFlag = ((0x10 & inventoryFlags) != 0);

        // The buffer holds the optional AFI, one mask length byte and mask.length bytes, so mask
        // must not be null. With maskLen 0, the length slot and the mask bytes stay zero but are
        // still sent.
        final byte[] param = new byte[(afiFlag) ? (mask.length + 2) : (mask.length + 1)];
        if (afiFlag) {
            param[0] = afi;
            offset = 1;
        }
        if (0 < maskLen) {
            param[offset++] = maskLen;
            System.arraycopy(mask, 0, param, offset, mask.length);
        }

        // rawCmd also sets the address flag and inserts the UID ahead of these parameters. Example
        // from processFrames: flags 0x24 with mask length 64 and the 8-byte UID give nine
        // parameter bytes.
        final byte[] uidResponse = rawCmd((byte) 0x01, inventoryFlags, param);
        return uidResponse;
    }

    /**
     * This operation allows you to temporarily suspend subsequent inventory
     * operations
     */
    @Override
    public void stayQuiet(final byte flags) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(272, (byte) EMPTY_BYTES[36], (byte) EMPTY_BYTES[130]) + (int) flags);
        byte stmFlags;
        stmFlags = flags;
        // Forces addressed mode and clears the select flag, so the tag is named by UID.
        stmFlags |= (byte) 0x20;
        stmFlags &= ~((byte) 0x10);
        // rawCmd returns without checking the response for this command, so it cannot detect a
        // failed stay quiet.
        rawCmd((byte) 0x02, stmFlags, new byte[0]);
    }

    /**
     * This operation retrieves the requested block number.
     */
    @Override
    public byte[] readSingleBlock(final byte flags, final byte blockNum) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString((short) EMPTY_BYTES[88], (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[255]) + (int) flags + decodeString(550, (byte) EMPTY_BYTES[4], (byte) EMPTY_BYTES[102]) + (int) blockNum);

        final byte[] blkNum = new byte[1];
        blkNum[0] = blockNum;
        // Sends the block number as the only parameter and returns the block data that follows the
        // status byte.
        final byte[] blockData = rawCmd((byte) 0x20, flags, blkNum);
        return blockData;
    }

    /**
     * This operation writes data in the requested block.
     */
    @Override
    public void writeSingleBlock(final byte flags, final byte blockNum, final byte[] blockData)
            throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1274, (byte) EMPTY_BYTES[31], (byte) EMPTY_BYTES[190]) + (int) flags + decodeString(550, (byte) EMPTY_BYTES[4], (byte) EMPTY_BYTES[102]) + (int) blockNum + decodeString(375, (byte) EMPTY_BYTES[65], (byte) EMPTY_BYTES[74]) + CustomModules.getUtility().dumpBytes(blockData));
        /* insert block number. */
        final byte[] blkdata = new byte[this.mBlockSize + 1];
        blkdata[0] = blockNum;

        /* insert block data. */
        System.arraycopy(blockData, 0, blkdata, 1, blockData.length);
        rawCmd((byte) 0x21, flags, blkdata);
    }

    /**
     * This operation locks the requested block. Once locked, the requested
     * block cannot be unlocked, and its data cannot be altered.
     */
    @Override
    public byte[] lockBlock(final byte flags, final byte blockNum) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2097, (byte) EMPTY_BYTES[16], (byte) EMPTY_BYTES[130]) + (int) flags + decodeString(550, (byte) EMPTY_BYTES[4], (byte) EMPTY_BYTES[102]) + (int) blockNum);
        final byte blkNum[] = new byte[1];
        blkNum[0] = blockNum;
        // Returns any bytes the tag sends after a success status.
        return rawCmd((byte) 0x22, flags, blkNum);
    }

    /**
     * This operation Set Vicinity Card in Selected State If the addressed
     * Vicinity Card is in Quiet state it will transit to Selected State.
     */
    @Override
    public void select(final byte Flag) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(541, (byte) EMPTY_BYTES[36], (byte) EMPTY_BYTES[8]) + (int) Flag);
        byte stmFlags;
        stmFlags = Flag;
        // Clears the select flag and forces the address flag, as stayQuiet does, because select
        // must name the tag by UID.
        stmFlags |= (byte) 0x20;
        stmFlags &= ~((byte) 0x10);
        rawCmd((byte) 0x25, stmFlags, new byte[0]);
    }

    /**
     * This operation sets the Information Set to State Ready (State Ready
     * includes the Substate Ready1 and sub state Ready2.) If the information
     * set is in the Quiet State or in the Selected State it will transit
     * to Ready State. If the addressed is in the Ready1 substate and substate
     * bit is set to Ready2 then it transit to Ready2 state.
     */

    @Override
    public void resetToReady(final byte flags) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2000, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[65]) + (int) flags);
        // The flags are passed through unchanged; rawCmd still adds the address flag.
        rawCmd((byte) 0x26, flags, new byte[0]);
    }

    /**
     * This operation writes in AFI register of the vicinity card.
     */

    @Override
    public void writeAfi(final byte flags, final byte afi) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1471, (byte) EMPTY_BYTES[31], (byte) EMPTY_BYTES[142]) + (int) flags + decodeString(410, (byte) EMPTY_BYTES[255], (byte) EMPTY_BYTES[36]) + (int) afi);
        // The new AFI is the single parameter byte.
        rawCmd((byte) 0x27, flags, new byte[]{afi});
    }

    /**
     * This operation locks AFI register of the vicinity card.
     */

    @Override
    public void lockAfi(final byte flags) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1759, (byte) EMPTY_BYTES[16], (byte) EMPTY_BYTES[12]) + (int) flags);
        rawCmd((byte) 0x28, flags, new byte[0]);
    }

    /**
     * The operation writes DSFID in vicinity card
     */

    @Override
    public void writeDsfid(final byte flags, final byte dsfid) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1731, (byte) EMPTY_BYTES[31], (byte) EMPTY_BYTES[717]) + (int) flags + decodeString(1832, (byte) EMPTY_BYTES[65], (byte) EMPTY_BYTES[20]) + (int) dsfid);
        // The new DSFID is the single parameter byte.
        rawCmd((byte) 0x29, flags, new byte[]{dsfid});
    }

    /**
     * This operation locks DSFID register of the vicinity card.
     */
    @Override
    public void lockDsfid(final byte flags) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1205, (byte) EMPTY_BYTES[16], (byte) EMPTY_BYTES[130]) + (int) flags);
        rawCmd((byte) 0x2A, flags, new byte[0]);
    }

    @Override
    public boolean isPresent() throws SmartCardException {
        // Presence is decided only by whether the masked inventory completes without an I/O error.
        return processFrames();
    }

    /*
     * This operation retrieves memory structure and supported features details
     * from the card.
     */
    @Override
    public byte[] getSystemInfo(final byte flags) throws IOException, SmartCardException {
        // Returns the info flags and fields after the status byte, in the layout the constructor
        // parses.
        return fetchSystemInfo(flags);
    }

    private byte[] fetchSystemInfo(final byte flags) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(642, (byte) EMPTY_BYTES[130], (byte) EMPTY_BYTES[191]) + (int) flags);
        // Sends command 0x2B with no parameters; the constructor calls this with flags 0x02 and
        // getCardDetails with 0x00.
        final byte[] result = rawCmd((byte) 0x2B, flags, new byte[0]);
        return result;
    }

    /*
     * Checks presence by sending an inventory masked with the full UID.
     */
    private boolean processFrames() throws SmartCardException {
        boolean isPresent = false;
        try {
            // Inventories with the whole UID as mask, 8 bytes times 8 bits = 64. An I/O error
            // yields false, while a SmartCardException, such as an error status, reaches the
            // caller.
            sendInventory((byte) 0x24, (byte) 0, (byte) (mUid.length << 3), mUid);
        } catch (final IOException e) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(141, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[169]));
            return isPresent;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1296, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[255]));

        isPresent = true;
        return true;
    }

    static boolean getFrameCommand() {
        return false;
    }

    /**
     * @return the blocksize
     */

    @Override
    public int getBlocksize() {
        // Set by the constructor from system info, the UID rules or the block 0 probe.
        return this.mBlockSize;
    }

    /**
     * @return the NumBlocks
     */
    @Override
    public int getNumBlocks() {
        return this.mNumBlocks;
    }

    /* _____________________Icode specific commands______________________ */

    /**
     * Sets the EAS status.
     *
     * @param flags   - request flags byte.
     */
    @Override
    public void setEas(byte flags) throws IOException, SmartCardException {
        // The address flag is also forced by rawCmd. As a custom command, the request carries
        // mUid[6] after the command byte.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(838, (byte) EMPTY_BYTES[36], (byte) EMPTY_BYTES[8]) + (int) flags);
        byte stmFlags;
        stmFlags = flags;
        stmFlags |= (byte) 0x20;
        rawCmd((byte) 0xA2, stmFlags, new byte[0]);
    }

    @Override
    public void resetEas() throws IOException, SmartCardException {
        // Fixed addressed flags; the caller cannot choose options for this command.
        byte flag = (byte) 0x20;
        rawCmd((byte) 0xA3, flag, new byte[0]);

    }

    @Override
    public void lockEas() throws IOException, SmartCardException {
        byte flag = (byte) 0x20;
        rawCmd((byte) 0xA4, flag, new byte[0]);

    }

    /**
     * EAS Alarm Command
     */

    @Override
    public byte[] easAlarm() throws IOException, SmartCardException {
        byte flag = (byte) 0x20;
        // Returns the response after the status byte, or the single status byte when nothing else
        // came back.
        byte[] rsp = rawCmd((byte) 0xA5, flag, new byte[0]);
        return rsp;
    }
    /* ____________________Icode Specific Commands End___________________ */

    /*
     * Reads block at specific location.
     */

    private byte[] readBlockAt(final int address) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1826, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[8]) + address);
        // The address is cast to a byte, so 256 reads block 0. Flags 0x00 become 0x20 inside
        // rawCmd.
        byte[] result = readSingleBlock((byte) 0x00, (byte) address);

        return result;
    }

    /*
     * writes block at specific location.
     */

    private void writeBlockAt(final int address, final byte[] block) throws IOException, SmartCardException {
        /* check writing conditions. */
        if (null == block) {
            // Only blocks of exactly mBlockSize bytes are accepted. formatT2T and writeNDEF pass
            // 4-byte arrays, so they need 4-byte blocks.
            throw new NullPointerException();
        } else if (block.length != this.mBlockSize) {
            throw new IllegalArgumentException();
        }

        // The address wraps modulo 256 like readBlockAt.
        writeSingleBlock((byte) 0x00, (byte) address, block);
    }

    /**
     * Full UID for an ISO15693 card is 8 Bytes.
     */
    @Override
    public byte[] getUID() {
        // Returns the same array the commands use, not a copy.
        return this.mUid;
    }

    @Override
    public boolean isNXP() {
        // Compares UID index 6, the byte that rawCmd sends as the manufacturer code.
        if (getUID()[6] == 0x04) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final Icodetype getType() {
        return this.mType;
    }

    /**
     * Must be called after construction, because the constructor leaves the type as UNKNOWN.
     */
    public void setmType(Icodetype mType) {
        this.mType = mType;
    }

    /*****
     * NDEF**
     ***/

    @Override
    public void formatT2T() throws IOException, SmartCardException {
        // Half the block count is stored in the capability container. Example: 28 blocks give 14,
        // which writeNDEF later turns into 14 * 2 * 4 = 112 bytes.
        int blocksAvailable = this.getNumBlocks() / 2;
        // Zeroes the blocks first, so no earlier TLV survives beyond block 1.
        clear();
        int ndefCardType = 0;
        switch (mType) {
            case SLI:
            case SLIX:
                ndefCardType = 1;
                break;

            case SLI_L:
            case SLIX_L:
            case SLI_S:
            case SLIX_S:
                ndefCardType = 2;
                break;
            case SLIX2:
                ndefCardType = 3;
                break;
            default:
                ndefCardType = 0;
        }
        // Four bytes: 0xE1, 0x40, the size byte and the type code chosen above. UNKNOWN and the HC
        // types get code 0.
        byte[] capabilityContainerData = new byte[]{(byte) 0xE1, 0x40, (byte) blocksAvailable, (byte) ndefCardType};
        writeBlockAt(0, capabilityContainerData);
        // A zeroed block 1 leaves a length byte of 0 where readNDEF looks for the TLV.
        writeBlockAt(1, new byte[this.mBlockSize]);
    }

    @Override
    public boolean isT2T() throws IOException, SmartCardException {
        boolean result = false;
        // Needs at least four bytes and 0xE1 first; it does not check the version or size bytes.
        byte[] CCdata = readSingleBlock((byte) 0x20, (byte) 0x00);
        if ((CCdata != null) && (CCdata.length > 3)) {
            if (CCdata[0] == (byte) 0xE1) {
                result = true;
            }
        }
        return result;
    }


    @Override
    public boolean writeNDEF(INdefMessage ndef) throws IOException, SmartCardException {
        boolean result = false;
        try {
            // Any exception during the check, I/O or not, makes the method return false without
            // writing.
            if (!isT2T()) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1714, (byte) EMPTY_BYTES[31], (byte) EMPTY_BYTES[142]) + CustomModules.getUtility().dumpBytes(readSingleBlock((byte) 0x20, (byte) 0x00)));
        byte[] capabilityContainer = readSingleBlock((byte) 0x20, (byte) 0x00);
        // Reverses the formula in formatT2T. Example: a size byte of 14 gives 112 bytes, minus 6
        // for tags of up to 63 blocks, which leaves 106.
        int rawDataSize = (CustomModules.getUtility().bytesToInt(new byte[]{capabilityContainer[2]})) * 2 * 4;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2059, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[35]) + rawDataSize);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(289, (byte) EMPTY_BYTES[391], (byte) EMPTY_BYTES[717]) + this.getNumBlocks());
        if (this.getNumBlocks() > 0x3F) {
            rawDataSize -= 8;
        } else {
            rawDataSize -= 6;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1480, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[102]) + rawDataSize);
        // Messages larger than the computed capacity are refused with code 2 before anything is
        // written.
        if (rawDataSize < ndef.toByteArray().length) {
            throw new SmartCardException(decodeString(2081, (byte) EMPTY_BYTES[391], (byte) EMPTY_BYTES[255]) + ndef.toByteArray().length + decodeString(1813, (byte) (EMPTY_BYTES[439] - 1), (byte) EMPTY_BYTES[391]), 2);
        }
        byte[] Ndeflength;
        // The long form writes 0x03, 0xFF and then two length bytes reversed from intToBytes;
        // readNDEF reverses them back. The short form writes 0x03 and a single length byte.
        if (ndef.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[]{(byte) 0xFF})) {
            Ndeflength = CustomModules.getUtility().append(new byte[][]{{0x03, (byte) 0xFF}, CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndef.toByteArray().length, 2))});
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(602, (byte) EMPTY_BYTES[391], (byte) EMPTY_BYTES[35]) + CustomModules.getUtility().dumpBytes(Ndeflength));
        } else {
            Ndeflength = new byte[]{0x03, (byte) ndef.toByteArray().length,};
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(388, (byte) -EMPTY_BYTES[1702], (byte) EMPTY_BYTES[8]) + CustomModules.getUtility().dumpBytes(Ndeflength));
        }
        byte[] rawDataToBeWritten = CustomModules.getUtility().append(new byte[][]{Ndeflength, ndef.toByteArray()});
        int pageIndex = 0;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(234, (byte) EMPTY_BYTES[102], (byte) EMPTY_BYTES[27]) + CustomModules.getUtility().dumpBytes(rawDataToBeWritten));
        // Writes full 4-byte chunks from block 1 upward, leaving the capability container in block
        // 0 untouched.
        for (; pageIndex < rawDataToBeWritten.length / 4; pageIndex++) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(234, (byte) EMPTY_BYTES[102], (byte) EMPTY_BYTES[27]) + CustomModules.getUtility().dumpBytes(rawDataToBeWritten));
            writeBlockAt(pageIndex + 1, Arrays.copyOfRange(rawDataToBeWritten, (pageIndex * 4), (pageIndex * 4 + 4)));
        }
        // Trailing bytes go into one more block padded with zeros. Example: an 11-byte message
        // gives 13 bytes; blocks 1 to 3 take 12 of them, and block 4 takes the last byte plus
        // three zeros.
        if((rawDataToBeWritten.length % 4) > 0){
            byte[] remaining = Arrays.copyOfRange(rawDataToBeWritten,rawDataToBeWritten.length-(rawDataToBeWritten.length % 4),rawDataToBeWritten.length);
            pageIndex++;
            writeBlockAt(pageIndex,Arrays.copyOfRange(remaining,0,4));

        }
        result = true;
        return result;
    }

    @Override
    public final INdefMessage readNDEF() throws IOException, SmartCardException, FormatException {
        INdefMessage ndefMessage = null;
        // A tag without the 0xE1 marker yields null instead of an exception.
        if (!isT2T()) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(934, (byte) -EMPTY_BYTES[1702], (byte) EMPTY_BYTES[201]));

        } else {
            // Block 0 byte 3 must have a zero high nibble. formatT2T writes type codes 0 to 3
            // there, so the check passes after formatting.
            if (!(this.isNdefFormatted())) {
                throw new SmartCardException(decodeString(1630, (byte) EMPTY_BYTES[629], (byte) EMPTY_BYTES[4]), 2);
            }
            byte[] CC = readBlockAt(0);
            if (CC == null || CC.length < 2 || (CC[0] != (byte) 0xE1 && CC[1] != 0x00)) {
                throw new SmartCardException(decodeString((short) (baseOffset | 256), (byte) EMPTY_BYTES[391], (byte) -EMPTY_BYTES[114]), 2);
            }
            byte[] response = readBlockAt(1);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1745, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[12]) + CustomModules.getUtility().dumpBytes(response));
            int payLoadLength = 0;
            // The long form needs bytes 2 and 3 of block 1, so a block shorter than four bytes is
            // rejected when byte 1 is 0xFF.
            if (response == null || response.length < 2 || (response[1] == (byte) 0xFF && response.length < 4)) {
                throw new SmartCardException("Invalid NDEF TLV length field", 2);
            }
            if (response[1] == (byte) 0xFF) {
                // Reverses the byte swap done by writeNDEF, so the length reads back in the order
                // intToBytes produced.
                payLoadLength = CustomModules.getUtility().bytesToInt(new byte[]{response[3], response[2],});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1071, (byte) EMPTY_BYTES[391], (byte) EMPTY_BYTES[1406]) + payLoadLength);
            } else {
                payLoadLength = CustomModules.getUtility().bytesToInt(new byte[]{response[1],});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1071, (byte) EMPTY_BYTES[391], (byte) EMPTY_BYTES[1406]) + payLoadLength);
            }

            byte[] payLoad = null;
            // Header size inside the block data: a 0x03 tag plus one length byte, or the tag, 0xFF
            // and two length bytes.
            int lengthByte = payLoadLength >= 255 ? 4 : 2;

            // Rounds up to whole 4-byte blocks. Example: 11 payload bytes + 2 = 13, and (13 + 3) /
            // 4 = 4 blocks. Since block 0 holds the container, the tag needs more blocks than
            // that.
            int blocksNeeded = (payLoadLength + lengthByte + 3) / 4;
            if (this.getNumBlocks() > 0 && blocksNeeded >= this.getNumBlocks()) {
                throw new SmartCardException("NDEF length " + payLoadLength + " exceeds tag memory", 2);
            }

            int count;
            // Reads blocks 1 to (length + header) / 4 and appends each to the buffer. A remainder
            // adds one more block, so the 13-byte example reads blocks 1 to 4.
            for (count = 1; count <= ((payLoadLength + lengthByte) / 4); count++) {
                payLoad = CustomModules.getUtility().append(new byte[][]{payLoad, readBlockAt(count)});
            }
            if (((payLoadLength + lengthByte) % 4) > 0) {
                payLoad = CustomModules.getUtility().append(new byte[][]{payLoad, readBlockAt(count)});
            }

            // Drops the TLV header and the padding of the last block. The slice assumes 4-byte
            // blocks, and a zero-length payload gives an empty message.
            payLoad = Arrays.copyOfRange(payLoad, lengthByte, payLoadLength + lengthByte);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(167, (byte) EMPTY_BYTES[74], (byte) EMPTY_BYTES[39]) + CustomModules.getUtility().dumpBytes(payLoad));

            ndefMessage = new NdefMessage(payLoad);

        }
        return ndefMessage;
    }

    private boolean isNdefFormatted() throws SmartCardException {
        boolean result = false;
        byte[] CC;
        try {
            // An I/O error is rethrown as SmartCardException code 0 with the original as cause.
            CC = readBlockAt(0);
        } catch (IOException e) {
            throw new SmartCardException(e, decodeString(956, (byte) EMPTY_BYTES[39], (byte) EMPTY_BYTES[255]) + e.getMessage(), 0);
        }
        if (CC != null && CC.length > 3 && (CC[3] & 0xF0) == 0x00) {
            result = true;
        }
        return result;
    }

    @Override
    public void clear() throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(443, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[1330]));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(1251, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[391]));
        int skippedBlocks;
        // SLIX2 leaves its last block unwritten; every other type writes zeros from block 0 to
        // getNumBlocks() - 1.
        if (mType == Icodetype.SLIX2) {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(443, (byte) EMPTY_BYTES[120], (byte) EMPTY_BYTES[1330]));
            skippedBlocks = 1;
            System.out.println(decodeString(1323, (byte) EMPTY_BYTES[12], (byte) EMPTY_BYTES[163]));
        } else {
            skippedBlocks = 0;
        }
        for (int i = 0; i < this.getNumBlocks() - skippedBlocks; i++) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(681, (byte) EMPTY_BYTES[168], (byte) EMPTY_BYTES[36]), decodeString(2049, (byte) EMPTY_BYTES[116], (byte) EMPTY_BYTES[433]) + i + decodeString(708, (byte) EMPTY_BYTES[88], (byte) EMPTY_BYTES[163]) + this.getNumBlocks());
            // Sends raw write commands with four zero bytes, bypassing writeBlockAt's size check.
            // This also zeroes block 0, so isT2T returns false until formatT2T runs again.
            rawCmd((byte) 0x21, (byte) 0x20, new byte[]{(byte) i, 0, 0, 0, 0});
        }
    }

    /**
     * CardDetails class for retrieving card properties.
     */

    public class CardDetails {
        /**
         * Inner class instance, so each CardDetails keeps a reference to the ICode that created
         * it.
         */
        private ICode owner = ICode.this;
        /**
         * Defaults stand until getCardDetails fills the fields; the reader-derived ones stay at
         * defaults when the reader has no protocol details.
         */
        public int vendorID = -1;
        public Icodetype cardType;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int userMemory = 0;
        public byte[] cardSystemInfo = null;
        public byte dsfid = 0x00;
        public byte nfcVResponseFlags = -1;
    }


    /**
     * Builds a string of len + 1 characters. The first character is 119 minus startIndex, and each
     * next one adds the next table entry minus one, reading from position 2245 - endIndex onward.
     * The result is interned.
     */
    private static String decodeString(int endIndex, int startIndex, byte len) {
        int size = len + 1;
        byte[] bs = EMPTY_BYTES;
        int index = 2244 - endIndex;
        byte[] chars = new byte[size];
        int last = size - 1;
        int value = 119 - startIndex;
        int pos = 0;
        while (true) {
            index++;
            chars[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            // Each table entry is an offset from the previous character, not a character itself,
            // so entries have to be read in order.
            value = bs[index] + value - 1;
            pos = next;
        }
    }
}
