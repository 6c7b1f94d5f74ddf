/*
 * Wraps Android's MifareClassic and NfcA tag technologies behind IMFClassic. Most methods write a
 * debug log line, with text rebuilt by decodeString from the encodedData table, and then pass the
 * call on to the static mfClassic handle. get(Tag) fills the static nfcaTech, id and mfClassic
 * fields, builds the instance and then closes the MifareClassic connection. On top of the raw
 * block calls sits a small session. personalize, authenticate and updateApplicationMasterKey set
 * authenticated and currentSector, and the first two also set pendingData; write and read then
 * rely on these three fields. Key changes in a sector trailer go through writeTrailer.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

/**
 * The static fields are shared by every MFClassic object, so a later get() or isClassic() call
 * changes the tag seen by instances that already exist. The other fields hold per-instance session
 * state.
 */
public class MFClassic implements IMFClassic {

    /* encoded data */
    private static int seed = 117;
    /**
     * decodeString reads runs of consecutive entries from this table. Single entries are also cast
     * and passed in as decodeString arguments.
     */
    private static final byte[] encodedData = {92,-97,-45,91,13,-16,50,-53,0,11,28,-27,-21,53,-45,0,7,-4,1,70,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-84,13,1,-18,4,-4,40,-38,9,-2,-20,87,-27,3,2,4,-18,12,36,-49,-29,-10,1,82,-19,-26,-84,13,1,-18,4,-4,29,-28,44,-43,-4,11,-9,74,-1,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-84,13,1,-18,4,-4,40,-38,9,-2,-20,61,1,-16,38,-21,-24,35,-31,16,-14,-6,15,-3,-5,-14,16,24,-26,-10,6,-14,11,71,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-85,1,16,-14,-6,15,-3,-5,-14,16,24,-26,-10,6,-14,11,45,1,-16,49,-43,-4,11,-9,39,-45,-7,6,-7,83,-27,25,-53,0,11,2,-10,-7,10,5,1,-20,10,-7,0,77,-74,-11,82,-83,12,-13,-5,11,-10,12,0,67,-67,-4,-2,-10,-4,12,68,-88,4,8,-12,10,-6,6,70,-69,2,-20,18,50,1,-16,32,-19,1,-18,4,-4,46,-45,-7,6,-7,83,-27,25,6,20,-35,32,1,12,-15,-2,4,-4,12,68,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,66,-21,-24,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,66,-18,-27,-53,0,11,2,-10,-7,10,5,1,-20,10,-7,0,77,-39,-28,-9,-4,6,0,6,2,-4,-2,-9,8,3,2,4,-18,12,36,-49,-3,2,46,-21,-24,5,-21,54,33,-27,-1,-87,20,-12,-10,15,42,6,20,-35,27,6,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,66,-44,-27,-21,88,-45,-26,-10,6,-14,11,71,-78,-9,1,-2,83,-67,-4,68,-23,21,-67,-24,4,14,-15,82,-77,-4,0,6,56,-3,-1,-3,-15,-1,48,-56,4,14,68,-27,-1,-69,2,-20,18,38,12,3,-4,33,-43,-4,11,-9,74,-1,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,1,16,-14,-6,15,-3,-5,-14,16,68,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-85,1,16,-14,-6,15,-3,-5,-14,16,42,-53,0,11,2,-10,-7,10,5,1,-20,10,-7,0,77,-74,-11,82,-83,12,-13,-5,11,-10,12,0,67,-67,-4,-2,-10,-4,12,68,-83,12,3,-4,-6,-6,6,70,-69,2,-20,18,50,6,2,-42,10,-19,-1,9,5,1,16,-14,-6,12,0,-14,81,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,5,-21,55,32,-27,16,-14,8,2,-4,5,1,-20,10,-7,0,19,25,-21,4,67,-27,25,-2,1,-16,12,-9,7,-10,-7,83,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,-23,-18,20,68,-27,25,-19,1,-18,4,-4,81,-47,-40,7,10,-4,-14,81,-84,10,-8,-7,8,7,67,-67,-4,68,-67,-4,-16,-4,17,-1,-10,77,-18,16,-66,-14,9,67,-20,1,-20,85,-71,-13,2,1,76,-68,1,-18,13,67,-27,25,4,8,-12,14,34,-43,-4,11,-9,74,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,3,2,4,-18,12,36,-49,-29,-10,1,82,-21,-24,1,-16,31,-38,8,10,68,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-53,-38,8,10,42,1,-16,32,-23,-18,20,68,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-52,-23,-18,20,42,1,16,-14,-6,15,-7,3,-18,16,68,-70,-14,-1,2,-4,80,-1,-1,-21,0,11,2,-10,-7,10,5,1,-20,14,17,-19,1,-18,4,-4,26,-19,-12,11,28,-27,-21,55,32,-1,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-84,13,1,-18,4,-4,40,-38,9,-2,-20,61,1,-16,49,-43,-4,11,-9,39,-45,-7,6,-7,42,-38,26,-19,1,-18,4,-4,81,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-84,13,1,-18,4,-4,40,-38,9,-2,-20,87,-27,-66,-21,0,11,2,-10,-7,10,5,1,-20,14,17,-19,1,-18,4,-4,26,-19,-12,11,28,-27,-21,54,33,-1,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-84,13,1,-18,4,-4,40,-38,9,-2,-20,61,-11,-4,11,-9,22,-28,27,-19,1,-18,4,-4,81,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-69,2,-20,18,64,-67,-11,-4,11,-9,74,-27,-14,-7,70,-74,-6,10,-13,-4,-1,12,1,-18,7,-14,88,-70,-10,-8,7,7,-14,16,-20,14,0,67,-66,-19,82,-46,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,54,11,-52,17,-11,42,-30,28,-11,-4,11,-9,22,-28,27,-19,1,-18,4,-4,81,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,-1,-44,-27,-21,62,-28,2,0,6,70,-66,-16,-1,3,2,5,1,-20,10,-7,0,77,-42,4,21,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,66,-69,2,-20,18,64,-77,6,-10,6,-14,11,71,-78,-9,1,-2,83,-67,-4,68,-77,6,-15,-1,82,-85,11,6,-14,77,-21,-2,20,-67,-24,4,14,-15,68,-38,8,10,68,-27,25,-6,10,-16,12,-9,7,-10,-7,83,-49,14,-18,16,-13,7,-16,14,-14,-2,24,25,-67,-11,-4,11,-9,33,-38,9,-2,-20,61,11,4,35,-9,-44,-19,-10,9,67,-85,4,78,-68,1,-18,13,58,8,-27,25,3,2,4,-18,12,36,-36,-42,10,-19,-1,9,5,66,-46,-29,-6,4,6,20,-35,29,4,-7,46,-38,-52,20,-3,-12,-5,10,-7,0,77,-48,-21,-1,-19,2,12,0,53,-1,-1,-42,-4,0,8,68,-37,-34,-16,14,1,-18,14,0};
    /* encoded data */

    protected static MifareClassic mfClassic = null;
    /**
     * Taken from the tag behind NfcA in get() and handed out unchanged by getUID; because it is
     * static, the most recent get() decides its value.
     */
    protected static byte[] id = null; 	// tag id
    /**
     * Both isClassic and get assign this, so calling isClassic alone replaces the handle that
     * getTagName, getATQA, getSAK and personalizedUid use.
     */
    protected static NfcA nfcaTech = null;  //NfcA Technology instance
    /**
     * Assigned only as a side effect of getTagName and not read anywhere else in this class; it
     * stays 0 until getTagName has run.
     */
    int tagType;			// 0, 1 or 2, derived from the SAK
    int tagSize;			// 320, 1024, 2048, 4096
    /**
     * format() always overwrites this before use: 15 for sectors above 31, otherwise 3.
     */
    private int blocksToFormat = 3;

    /**
     * Gate checked by write and read. personalize, authenticate and updateApplicationMasterKey set
     * it to true on success. personalize clears it on entry, format clears it, and a header
     * mismatch in authenticate clears it.
     */
    private boolean authenticated = false;
    /**
     * Bytes placed in front of the caller's data in write. It holds a copy of cardData after
     * personalize or of msgHeader after authenticate, and is null until one of those succeeds.
     * updateApplicationMasterKey leaves it unchanged.
     */
    private byte[] pendingData = null;
    /**
     * Sector chosen by the last successful session call. write and read address their blocks as
     * offsets from sectorToBlock(currentSector).
     */
    private byte currentSector = 0;
    /**
     * Upper bound used in the session methods' range checks; sectorNo equal to sectorCount passes,
     * and 0 or below fails.
     */
    private byte sectorCount;
    /**
     * Built on the same MifareClassic object; getCardDetails reads its protocol details through
     * getReader().
     */
    private ClassicReader reader = null;

    /**
     *  Constructor.
     * @param mifareClassic MifareClassic
     */
    public MFClassic(MifareClassic mifareClassic) {
        // Assigns the shared static field, not a per-object one, so existing instances switch to
        // this tag as well.
        mfClassic = mifareClassic;
        // Cached as a byte. Sector counts up to 127 keep their value; a count of 40, for example,
        // stays 40.
        sectorCount = (byte) mfClassic.getSectorCount();
        reader = new ClassicReader(mifareClassic);
    }

    /**
     * Provides a means to check whether the tag is a Classic or not.
     * 
     * @param tag Tag
     * @return isClassic Returns true if the tag is a Classic, else false.
     */
    public static boolean isClassic(Tag tag) {
        // Stays false for a null tag or when either technology is missing.
        boolean isClassic = false;
        if (tag != null) {
            // Assigned even when the result ends up false; NfcA.get may return null here, which
            // replaces any handle stored earlier.
            nfcaTech = NfcA.get(tag);
            if (nfcaTech != null && MifareClassic.get(tag) != null) {
                isClassic = true;
            }
        }
        return isClassic;
    }

    /**
     * Return a new instance of this class for operating on a given {@link Tag} .
     *
     * @param tag the detected tag for which MFClassic is requested
     * @return the new instance, or null if the tag is not supported or no activity is registered
     */
    public static IMFClassic get(Tag tag) {
        MFClassic mfClassicSdkInstance = null;
        if (tag == null) {
            // A null tag fails at once, before the activity check and before any static field
            // changes.
            throw new NullPointerException();
        }

        // Without a registered activity the method returns null and leaves the static fields as
        // they were.
        if (NxpNfcLib.getInstance().isActivityRegistered()) {
            nfcaTech = NfcA.get(tag);
            if (nfcaTech != null) {
                id = nfcaTech.getTag().getId();
                mfClassic = MifareClassic.get(tag);
                if (mfClassic != null) {
                    // The constructor reads the sector count and creates the ClassicReader before
                    // the connection is closed below.
                    mfClassicSdkInstance = new MFClassic(mfClassic);
                    try {
                        // Leaves the MifareClassic connection closed. A failure to close is only
                        // logged, and the instance is still returned.
                        mfClassic.close();
                    } catch (IOException e) {
                        NxpLogUtils.e(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), e.getMessage(), e);
                    }
                }
            }
        }

        // null when no activity is registered, when the tag has no NfcA technology, or when
        // MifareClassic.get returned null.
        return mfClassicSdkInstance;
    }

    /**
     * @return type
     * @see IMFClassic
     */
    @Override
    public final int getType() {
        // The platform getter runs twice, once to build the log text and once for the return
        // value.
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[64], 520, (byte) encodedData[118]) + mfClassic.getType());
        return mfClassic.getType();
    }

    /**
     * @return size
     * @see IMFClassic
     */
    @Override
    public final int getSize() {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[64], 496, (byte) encodedData[118]) + mfClassic.getSize());
        return mfClassic.getSize();
    }

    /**
     * @return delivery type.
     */
    @Override
    public String getTagDeliveryType() {
        // Maps the reported size to a label. For 2048 the result is the empty string, and sizes
        // outside the four listed values get a separate default label.
        String deliveryType = "";
        switch (getSize()) {
            case 1024:
                deliveryType = (decodeString((byte) encodedData[398], (short) (encodedData[345]), (byte) encodedData[147]));
                break;

            case 2048:
                deliveryType = "";
                break;

            case 4096:
                deliveryType = (decodeString((byte) encodedData[398], 899, (byte) encodedData[147]));
                break;

            case 320:
                deliveryType = (decodeString((byte) encodedData[398], (short) (encodedData[398] | 968), (byte) encodedData[147]));
                break;

            default:
                deliveryType = (decodeString((byte) -encodedData[628], 929, (byte) encodedData[13]));
                break;
        }

        return deliveryType;
    }


    /**
     * @return sectorCount
     * @see IMFClassic
     */
    @Override
    public int getSectorCount() {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) -encodedData[1246], 1032, (byte) encodedData[118]) + mfClassic.getSectorCount());
        return mfClassic.getSectorCount();
    }

    /**
     * @return block count
     * @see IMFClassic
     */
    @Override
    public int getBlockCount() {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[99], 1093, (byte) encodedData[118]) + mfClassic.getBlockCount());
        return mfClassic.getBlockCount();
    }

    /**
     * @return block count of specified sector
     * @see IMFClassic
     */
    @Override
    public int getBlockCountInSector(int sectorIndex) {
        // Logs the requested index, not the resulting count.
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[16], 403, (byte) encodedData[118]) + sectorIndex);
        return mfClassic.getBlockCountInSector(sectorIndex);
    }

    /**
     * @return block to Sector conversion
     * @see IMFClassic
     */
    @Override
    public int blockToSector(int blockIndex) {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[649], (short) (encodedData[649] | 200), (byte) encodedData[273]) + blockIndex);
        return mfClassic.blockToSector(blockIndex);
    }

    /**
     * @return Sector to block conversion
     * @see IMFClassic
     */
    @Override
    public int sectorToBlock(int sectorIndex) {
        // Every session method adds a block offset to this first-block index; for example,
        // writeTrailer adds 3, or 15 for sectors above 31.
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[21], (short) (encodedData[21] | 1169), (byte) encodedData[8]) + sectorIndex);
        return mfClassic.sectorToBlock(sectorIndex);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) throws IOException, ClassicException, CloneDetectedException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[46], (short) (encodedData[46] | 452), (byte) (seed & 451)) + sectorIndex + decodeString((byte) encodedData[398], (short) (encodedData[398] | 133), (byte) encodedData[8]));
        // A false result becomes a ClassicException with code 2, so callers never see a false
        // return from this method.
        boolean authStatus = mfClassic.authenticateSectorWithKeyA(sectorIndex, key);
        if (!authStatus) {
            throw new ClassicException(decodeString((byte) encodedData[254], (short) (encodedData[254] | 916), (byte) encodedData[254]), 2);
        }
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[38], 675, (byte) encodedData[332]) + authStatus);
        // For sector 0 only, block 0 is read and passed to the clone check after authentication
        // has already succeeded. A positive result throws CloneDetectedException while the sector
        // is still authenticated.
        if (sectorIndex == 0 && ClassicCloneDetection.detectCloneCard(this.readBlock(0))) {
            throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
        }
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) throws IOException, ClassicException, CloneDetectedException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[18], (short) (encodedData[18] | 356), (byte) encodedData[8]) + sectorIndex + decodeString((byte) encodedData[398], (short) (encodedData[398] | 133), (byte) encodedData[8]));
        // Same flow as the Key A variant: a failure becomes ClassicException code 2, and sector 0
        // triggers the block 0 clone check.
        boolean authStatus = mfClassic.authenticateSectorWithKeyB(sectorIndex, key);
        if (!authStatus) {
            throw new ClassicException(decodeString((byte) encodedData[254], (short) (encodedData[254] | 916), (byte) encodedData[254]), 2);
        }
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[38], 675, (byte) encodedData[332]) + authStatus);
        if (sectorIndex == 0 && ClassicCloneDetection.detectCloneCard(this.readBlock(0))) {
            throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
        }
    }

    /**
     * @return byte array of block
     * @see IMFClassic
     */
    @Override
    public byte[] readBlock(int blockIndex) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[226], (short) (encodedData[226] | 811), (byte) encodedData[55]) + blockIndex);
        // The block's sector must already be authenticated, because the platform call does not
        // authenticate by itself.
        return mfClassic.readBlock(blockIndex);
    }

    /**
     * @param blockIndex the index of the block to write
     * @param data data to write
     * @see IMFClassic
     */
    @Override
    public void writeBlock(int blockIndex, byte[] data) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[226], (short) (encodedData[226] | 546), (byte) encodedData[43]) + blockIndex + decodeString((byte) -encodedData[628], 837, (byte) encodedData[8]) + Utilities.dumpBytes(data));
        // Only logs and delegates. The data is dumped to the log in full before the write is
        // attempted.
        mfClassic.writeBlock(blockIndex, data);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void increment(int blockIndex, int value) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[381], (short) -encodedData[1], (byte) (encodedData[71] - 1)) + blockIndex + decodeString((byte) encodedData[217], 906, (byte) encodedData[8]) + value);
        // Changes only the tag's internal value buffer; a transfer(blockIndex) call must follow to
        // store the result in a block.
        mfClassic.increment(blockIndex, value);
    }

    /**
     * @see  IMFClassic
     */
    @Override
    public void decrement(int blockIndex, int value) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[381], 657, (byte) encodedData[195]) + blockIndex + decodeString((byte) encodedData[217], 906, (byte) encodedData[8]) + value);
        // Like increment, the result stays in the internal buffer until transfer() is called.
        mfClassic.decrement(blockIndex, value);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void transfer(int blockIndex) throws IOException {
        NxpLogUtils.i(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[940], 711, (byte) -encodedData[32]) + blockIndex);
        // Writes the internal value buffer, filled by increment, decrement or restore, into the
        // given block.
        mfClassic.transfer(blockIndex);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void restore(int blockIndex) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) -encodedData[380], 1011, (byte) encodedData[55]) + blockIndex);
        // Loads the block's value into the internal buffer; a later transfer() can copy it to
        // another block.
        mfClassic.restore(blockIndex);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public byte[] transceive(byte[] data) throws IOException {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[226], (short) (encodedData[226] | 778), (byte) -encodedData[32]) + Utilities.dumpBytes(data));
        // Sends raw bytes over the MifareClassic connection with no framing added, and returns the
        // tag's reply unchanged.
        return mfClassic.transceive(data);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public int getMaxTransceiveLength() {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[46], 1144, (byte) encodedData[118]) + mfClassic.getMaxTransceiveLength());
        return mfClassic.getMaxTransceiveLength();
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void setAuthConfig(int sectorIndex, byte[] defaultKeyA, byte[] defaultAccessBits, byte[] defaultKeyB) throws IOException {
        // All three parts must be non-null; a missing one throws IllegalArgumentException before
        // anything is logged or written.
        if (defaultKeyA == null || defaultAccessBits == null || defaultKeyB == null) {
            throw new IllegalArgumentException();
        }
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[49], 1237, (byte) encodedData[160]) + sectorIndex + decodeString((byte) encodedData[398], 680, (byte) (encodedData[667] - 1)) + decodeString((byte) encodedData[341], 848, (byte) (seed & 451)) + Utilities.dumpBytes(defaultAccessBits) + decodeString((byte) encodedData[398], 911, (byte) (encodedData[667] - 1)));
        // The target block is the fourth block of the sector, at offset 3 from
        // sectorToBlock(sectorIndex).
        int blockIndex = this.sectorToBlock(sectorIndex) + 3;
        // The trailer is laid out as key A, then the access bits, then one fixed byte, then key B.
        // With 6, 3, 1 and 6 bytes the result is the 16 bytes that writeBlock expects.
        byte[] data = Utilities.append(new byte[][]{defaultKeyA, defaultAccessBits, new byte[]{105}, defaultKeyB});
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[23], (short) (encodedData[23] | 289), (byte) encodedData[273]));
        this.writeBlock(blockIndex, data);
    }

    /**
     * @see IMFClassic
     */
    @Override
    public String getTagName() {
        String name = null;
        // Chooses the name, tagType and tagSize from the SAK. Several SAK values share a result:
        // 0x01, 0x08, 0x28 and 0x88 give the same name with type 0 and size 1024. 0x18 and 0x38
        // both give type 0 and size 4096.
        switch (nfcaTech.getSak()) {
        case 0x09:
            name = decodeString((byte) encodedData[102], (short) (encodedData[147]), (byte) encodedData[147]);
            tagType = 0;
            tagSize = 320;
            break;

        case 0x01:
        case 0x08:
            name = decodeString((byte) -encodedData[1246], 965, (byte) encodedData[147]);
            tagType = 0;
            tagSize = 1024;
            break;

        case 0x11:
            name = (decodeString((byte) encodedData[38], 533, (byte) encodedData[147]));
            tagType = 1;
            tagSize = 4096;
            break;

        case 0x10:
            name = (decodeString((byte) encodedData[38], (short) (encodedData[38] | 1156), (byte) encodedData[147]));
            tagType = 1;
            tagSize = 2048;
            break;

        case 0x38:
            name = (decodeString((byte) -encodedData[1246], 981, (byte) encodedData[147]));
            tagType = 0;
            tagSize = 4096;
            break;

        case 0x18:
            name = (decodeString((byte) -encodedData[1246], 981, (byte) encodedData[147]));
            tagType = 0;
            tagSize = 4096;
            break;

        case 0x28:
            name = decodeString((byte) -encodedData[1246], 965, (byte) encodedData[147]);
            tagType = 0;
            tagSize = 1024;
            break;

        case 0x98:
        case 0xB8:
            name = (decodeString((byte) (encodedData[341] - 1), 923, (byte) encodedData[147]));
            // 0x98 and 0xB8 are the only SAK values that give tagType 2.
            tagType = 2;
            tagSize = 4096;
            break;

        case 0x88:
            name = decodeString((byte) -encodedData[1246], 965, (byte) encodedData[147]);
            tagType = 0;
            tagSize = 1024;
            break;

        default:
            // An unlisted SAK throws a RuntimeException with the SAK value appended to the
            // message; tagType and tagSize then keep their previous values.
            throw new RuntimeException(decodeString((byte) encodedData[46], 268, (byte) -encodedData[764]) + nfcaTech.getSak());
        }
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) -encodedData[628], 103, (byte) -encodedData[764]) + tagType);
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) -encodedData[628], 625, (byte) (encodedData[6] + 1)) + tagSize);
        return name;
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void personalizedUid(byte lastByteValue) throws IOException {
        byte[] response;
        // A two-byte frame: a fixed command byte followed by the caller's value.
        byte[] cmd = {(byte) 0x40, (byte) lastByteValue};
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[254], (short) (seed & 451), (byte) encodedData[13]) + Utilities.dumpBytes(cmd));
        // The MifareClassic connection is closed first because Android allows only one technology
        // of a tag to be connected at a time. The NfcA channel can then open.
        mfClassic.close();
        nfcaTech.connect();
        // If the NfcA connection did not come up, the command is skipped and only a log line is
        // written; no exception reaches the caller.
        if (nfcaTech.isConnected()) {
            // The response is only logged, not checked or returned. An IOException from connect or
            // transceive propagates before the close and reconnect steps below run.
            response = nfcaTech.transceive(cmd);
            NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) -encodedData[1246], 582, (byte) encodedData[6]) + Utilities.dumpBytes(response));
        }else {
            NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[102], 472, (byte) -encodedData[32]));
        }
        nfcaTech.close();
        // Reconnects MifareClassic so that later block calls have an open connection again.
        mfClassic.connect();
    }

    /**
     * @see IMFClassic
     */
    @Override
    public byte[] getUID() {
        NxpLogUtils.d(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), decodeString((byte) encodedData[398], 662, (byte) encodedData[13]) + Utilities.dumpBytes(id));
        // Returns the static array itself, not a copy, so it reflects the tag from the most recent
        // get().
        return id;
    }

    /**
     * @see IMFClassic
     */
    @Override
    public byte[] getATQA() {
        return nfcaTech.getAtqa();
    }

    /**
     * @see IMFClassic
     */
    @Override
    public short getSAK() {
        return nfcaTech.getSak();
    }

    @Override
    public IReader getReader() {
        return reader;
    }

    /**
     * @see IMFClassic
     */
    @Override
    public byte[] getManufacturerData() throws SmartCardException {
        try {
            // Block 0 lies in sector 0, so that sector has to be authenticated before this call.
            // An IOException is wrapped as SmartCardException with code 3.
            return this.readBlock(0);
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
        }
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void personalize(byte sectorNo, byte[] cardData, byte[] destinationKey) throws SmartCardException, CloneDetectedException {
        // Accepted sectors run from 1 to sectorCount inclusive, so sector 0 is always refused
        // here.
        if (sectorNo <= 0 || sectorNo > sectorCount) {
            throw new SmartCardException(decodeString((byte) encodedData[23], 619, (byte) (encodedData[6] + 1)) + sectorCount, 2);
        }
        if (destinationKey.length != 6) {
            throw new SmartCardException(decodeString((byte) encodedData[16], 894, (byte) encodedData[147]), 2);
        }
        try {
            // Cleared first so that a failure at any later step leaves write and read locked.
            authenticated = false;
            // Authenticates with the all-0xFF defaultKey field before changing anything on the
            // tag.
            this.authenticateSectorWithKeyA(sectorNo, defaultKey);
            // Key A is replaced before the re-authentication below. If a later step fails, the
            // sector already carries destinationKey.
            writeTrailer(sectorNo, destinationKey); // update the key for the sector
            this.authenticateSectorWithKeyA(sectorNo, destinationKey);  // authenticate sector with destination key
            byte[] emptyData = new byte[13];
            Arrays.fill(emptyData, (byte) 0x00);
            // Block 0 of the sector receives cardData followed by 13 zero bytes; a 3-byte cardData
            // therefore fills exactly 16 bytes.
            this.writeBlock(0 + sectorToBlock(sectorNo), Utilities.append(cardData, emptyData));  // write personal data in block#0
            // A copy is kept so that later changes by the caller do not affect the prefix that
            // write() adds.
            pendingData = Arrays.copyOfRange(cardData, 0, cardData.length);
            authenticated = true;
            currentSector = sectorNo;
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
        } catch (CloneDetectedException e) {
            // Rethrown as a new exception with a message from the table; the original exception
            // object is not passed on.
            throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
        }
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void write(byte[] data) throws SmartCardException {
        // Needs a prior successful personalize, authenticate or updateApplicationMasterKey call.
        if (!authenticated) {
            throw new SmartCardException(decodeString((byte) encodedData[16], 1078, (byte) encodedData[254]), 2);
        }
        if (data.length > 45) {
            throw new SmartCardException(decodeString((byte) encodedData[8], (short) (encodedData[8] | 156), (byte) encodedData[147]), 2);
        }
        // Writing starts again from the sector's first block, with pendingData placed first, so
        // the stored header is rewritten on every call.
        byte[] finaldata = Utilities.append(pendingData, data);
        // For example, a 3-byte prefix plus 20 bytes of data gives 23 bytes: one full block
        // (blockNum 1) and 7 remaining bytes.
        int blockNum = finaldata.length / 16;
        int remainderBytes = finaldata.length % 16;
        int addOffset = 0;
        int blkIndex = 0;

        byte[] block = new byte[16];
        if (blockNum > 0) {
            Arrays.fill(block, (byte) 0x00);
            try {
                for (blkIndex = 0; blkIndex < blockNum; blkIndex++) {
                    this.writeBlock(blkIndex + sectorToBlock(currentSector), Arrays.copyOfRange(finaldata, addOffset, addOffset + 16));
                    addOffset += 16;
                }
                // The remaining bytes go into the next block, padded with zeros; in the 23-byte
                // example this is block 1, holding 7 data bytes and 9 zeros.
                byte[] remainderArrBytes = Arrays.copyOfRange(finaldata, addOffset, addOffset + remainderBytes);
                System.arraycopy(remainderArrBytes, 0, block, 0, remainderArrBytes.length);
                this.writeBlock(blkIndex + sectorToBlock(currentSector), block);
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
            }
        } else {
            // Fewer than 16 bytes in total: a single zero-padded block is written at the sector's
            // first block.
            System.arraycopy(finaldata, 0, block, 0, finaldata.length);
            try {
                this.writeBlock(0 + sectorToBlock(currentSector), block);
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
            }
        }
    }

    /**
     * @see IMFClassic
     */
    @Override
    public byte[] read(int length) throws SmartCardException {
        // Same gate as write: a session must be open first.
        if (!authenticated) {
            throw new SmartCardException(decodeString((byte) encodedData[16], (short) (seed | 648), (byte) encodedData[254]), 2);
        }
        if (length > 45) {
            throw new SmartCardException(decodeString((byte) encodedData[8], (short) (encodedData[8] | 156), (byte) encodedData[147]), 2);
        }
        byte[] buffer = null;
        int remainderBytes = length % 16;
        int blkIndex = 0;
        // length / 16 > 1 holds only for lengths of 32 and above. Shorter requests read just the
        // sector's first block.
        if (length / 16 > 1) {
            // For example, length 40 reads blocks 0 and 1, then block 2 because of the 8 remaining
            // bytes, for 48 bytes in total.
            for (blkIndex = 0; blkIndex < length / 16; blkIndex++) {
                try {
                    buffer = Utilities.append(buffer, this.readBlock(blkIndex + sectorToBlock(currentSector)));
                } catch (IOException e) {
                    throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
                }
            }
            if (remainderBytes > 0) {
                try {
                    buffer = Utilities.append(buffer, this.readBlock(blkIndex + sectorToBlock(currentSector)));
                } catch (IOException e) {
                    throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
                }
            }
        } else {
            try {
                buffer = this.readBlock(0 + sectorToBlock(currentSector));
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
            }
        }
        // Drops the first 3 bytes, the header area that authenticate() compares. In the length 40
        // example, 48 bytes become 45 and are then cut to 40.
        buffer = Arrays.copyOfRange(buffer, 3, buffer.length);
        buffer = Arrays.copyOfRange(buffer, 0, length);
        return buffer;
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void authenticate(byte sectorNo, byte[] msgHeader, byte[] key) throws SmartCardException, CloneDetectedException {
        if (sectorNo <= 0 || sectorNo > sectorCount) {
            throw new SmartCardException(decodeString((byte) encodedData[23], 619, (byte) (encodedData[6] + 1)) + sectorCount, 2);
        }
        if (key.length != 6) {
            throw new SmartCardException(decodeString((byte) encodedData[16], 894, (byte) encodedData[147]), 2);
        }
        byte[] dataBlock = null;
        try {
            // A CloneDetectedException from this call is not caught here and reaches the caller
            // unchanged.
            this.authenticateSectorWithKeyA(sectorNo, key);
            dataBlock = this.readBlock(0 + sectorToBlock(sectorNo)); // read the block#0 of sector
            if(sectorNo == 0 && ClassicCloneDetection.detectCloneCard(this.readBlock(0))) {
    	    	throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
            }
            // Only the first 3 bytes are compared. Arrays.equals also compares lengths, so a match
            // requires msgHeader to be exactly 3 bytes long.
            dataBlock = Arrays.copyOfRange(dataBlock, 0, 3); // copy 1st 3 bytes of data
            if (!Arrays.equals(msgHeader, dataBlock)) {
                authenticated = false;
                // A mismatch locks the session; currentSector and pendingData keep their previous
                // values.
                throw new SmartCardException(decodeString((byte) encodedData[254], 176, (byte) encodedData[563]), 2);
            }
            // The header becomes the prefix that write() stores in front of the data.
            pendingData = Arrays.copyOfRange(msgHeader, 0, msgHeader.length);
            authenticated = true;
            currentSector = sectorNo;
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
        }
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void updateApplicationMasterKey(byte sectorNo, byte[] defaultKey, byte[] masterKey) throws SmartCardException, CloneDetectedException {
        if (sectorNo <= 0 || sectorNo > sectorCount) {
            throw new SmartCardException(decodeString((byte) encodedData[23], 619, (byte) (encodedData[6] + 1)) + sectorCount, 2);
        }
        // Both keys must be exactly 6 bytes.
        if (defaultKey.length != 6 || masterKey.length != 6) {
            throw new SmartCardException(decodeString((byte) encodedData[16], 894, (byte) encodedData[147]), 2);
        }
        try {
            // defaultKey here is the parameter, which hides the all-0xFF field of the same name.
            this.authenticateSectorWithKeyA(sectorNo, defaultKey);
            writeTrailer(sectorNo, masterKey);
            this.authenticateSectorWithKeyA(sectorNo, masterKey);
            // Opens the session without setting pendingData, so it keeps whatever the last
            // personalize or authenticate call stored.
            this.authenticated = true;
            currentSector = sectorNo;
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
        } catch (CloneDetectedException e) {
            throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
        }
    }

    /*
     * Complete vendor id, card name and card data.
     */
    @Override
    public CardDetails getCardDetails() {
        // An unknown SAK makes getTagName throw first. The exception is caught below and logged,
        // and the details come back with every field at its default, for example vendorID -1.
        CardDetails details = new CardDetails();
        try {
            details.cardName = getTagName();
            details.deliveryType = getTagDeliveryType();
            ProtocolDetails protocolDetails = getReader().getProtocolDetails();
            // uid and maxTranscieveLength stay null and -1 when the reader has no protocol
            // details.
            if (protocolDetails != null) {
                details.uid = protocolDetails.uid;
                details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            }
            // Only the four listed sizes are copied; any other size leaves totalMemory at -1.
            switch (getSize()) {
                case 1024:
                    details.totalMemory = 1024;
                    break;

                case 2048:
                    details.totalMemory = 2048;
                    break;

                case 4096:
                    details.totalMemory = 4096;
                    break;
                case 320:
                    details.totalMemory = 320;
                    break;
            }
            details.vendorID = 4;
        } catch (RuntimeException e) {
            NxpLogUtils.e(decodeString((byte) encodedData[147], 719, (byte) encodedData[147]), e.getMessage(), e);
        }

        return details;
    }

    /**
     * @see IMFClassic
     */
    @Override
    public void format(byte sectorNo, byte[] key) throws SmartCardException, CloneDetectedException {
        if (sectorNo <= 0 || sectorNo > sectorCount) {
            throw new SmartCardException(decodeString((byte) encodedData[23], 619, (byte) (encodedData[6] + 1)) + sectorCount, 2);
        }
        if (key.length != 6) {
            throw new SmartCardException(decodeString((byte) encodedData[16], 894, (byte) encodedData[147]), 2);
        }

        try {
            // Sectors above 31 get 15 data blocks cleared, the others 3; the trailer follows them
            // at offset 15 or 3.
            if (sectorNo > 31) {
                this.blocksToFormat = 15;
            } else {
                this.blocksToFormat = 3;
            }
            this.authenticateSectorWithKeyA(sectorNo, key);
            // A format always ends the read/write session, whether it succeeds or fails.
            this.authenticated = false;
            byte[] block = new byte[16]; // create empty block filled with 0x00
            Arrays.fill(block, (byte) 0x00);
            try {
                for (int blkIndex = 0; blkIndex < this.blocksToFormat; blkIndex++) {
                    // For example, sector 35 clears the blocks at offsets 0 to 14 from its first
                    // block.
                    this.writeBlock(blkIndex + sectorToBlock(sectorNo), block); // write block with empty data
                }
                // Writes the same key back, so key A stays the same while the rest of the trailer
                // is kept as read.
                writeTrailer(sectorNo, key);
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
            }
        } catch (IOException e) {
            // This handler covers IOException from authentication; the inner handler covers the
            // writes. Both use code 3.
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) encodedData[723], encodedData[940], (byte) (encodedData[341] - 1)), 3);
        } catch (CloneDetectedException e) {
            throw new CloneDetectedException(decodeString((byte) encodedData[38], encodedData[8], (byte) encodedData[102]));
        }
    }

    /**
     * Writes trailer block during personalize, updateApplicationMasterKey or format
     *
     * @param sectorNo - sector number to be personalize
     * @param key      - destination key
     * @throws IOException if reading or writing the trailer fails
     */

    private void writeTrailer(byte sectorNo, byte[] key) throws IOException {
        // sectors above 31 have 16 blocks, the others 4
        int trailerOffset = sectorNo > 31 ? 15 : 3;
        // Keeps bytes 6 to 15 of the current trailer and places the new key in front of them; 6
        // key bytes plus 10 kept bytes make 16.
        byte[] trailerData = Utilities.append(key, Arrays.copyOfRange(this.readBlock(trailerOffset + sectorToBlock(sectorNo)), 6, 16)); //create new trailer
        this.writeBlock(trailerOffset + sectorToBlock(sectorNo), trailerData);    //write trailer
    }

    /**
     * Plain result holder. The -1 and empty-string defaults mark fields that getCardDetails did
     * not fill.
     */
    public class CardDetails {
        private MFClassic owner = MFClassic.this;
        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int totalMemory = -1;
    }

    // Default Key A used during authentication
    private byte[] defaultKey = new byte[]{
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF
    };

    /**
     * Rebuilds a string from encodedData. The length is 54 - idx, and the first character is
     * subKey + 32. Each later character equals the previous one minus (table entry + 1), reading
     * consecutive entries that start at 1241 - xorKey. For example, idx 50 gives a 4-character
     * string that uses 3 table entries. idx must be below 54, and the run of entries read must
     * stay inside the table.
     */
    private static String decodeString(short idx, int xorKey, int subKey) {
        int offset = 54 - idx;
        byte[] data = encodedData;
        byte[] array = new byte[offset];
        int systemLength = offset - 1;
        int index = 1240 - xorKey;
        int lastByte = subKey + 32;
        int i = 0;
        while (true) {
            array[i] = (byte) lastByte;
            ++index;
            if (i == systemLength) {
                // The String(byte[], int) constructor with a high byte of 0 turns each byte into
                // one character from its low 8 bits. Interning makes repeated decodes return one
                // shared instance.
                return new String(array, 0).intern();
            }
            // The loop returns before this update for the last character, so a string of n
            // characters reads exactly n - 1 table entries.
            lastByte -= data[index] + 1;
            ++i;
        }
    }

}
