/*
 * Gives page-level access to Ultralight-family tags. Reads and writes are built as short command
 * byte arrays and sent through the transceiver from modules. On top of that sit lock-bit handling
 * in page 2, Type 2 formatting with a capability container in page 3, and NDEF TLV storage in the
 * user pages. The page-bound fields and the lockBytes cache are shared state that most operations
 * consult, and the bounds must be set before any page access. writeNDEF depends on a fixed order:
 * a size check by tag type, then formatT2T, then an isT2T check, and only then the page writes.
 * Every log line, tag name and exception message is produced by decodeString from the static byte
 * table.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Abstract base for concrete tag classes. It holds the page layout and the cached lock bytes, and
 * every method here reads these fields rather than querying the tag for its layout.
 */
public abstract class ULBase implements IUltralightBase {
    /**
     * Source table for every text the class produces, read only through decodeString. Many calls
     * also take their size or key arguments from entries of this table, so changing any entry can
     * alter several unrelated strings at once.
     */
    private static final byte[] stringData = {95, 114, -76, -94, -19, 4, -3, 68, -44, -21, -18, -1, 84, -48, -17, -6, 2, 69,
            -46, -39, 8, 11, -3, -13, 81, -25, 26, -9, 7, 4, -17, 13, 1, 36, -45, 8, -8, -2, -3, -7, -30, -17, 14, 68,
            -68, -5, 5, 68, -78, -1, -5, 84, -80, 15, -18, 0, 83, -46, -10, 8, 48, -47, -35, 9, 2, -2, -5, 13, -11, 3,
            -11, -5, 89, -67, -5, 3, 2, -8, 75, -72, 3, -9, 11, -2, 69, -89, 10, -6, 85, -67, 2, -13, 0, -1, -5, 84,
            -85, 2, 14, 69, -84, 12, -1, -10, 83, -76, 3, 7, -16, 17, -17, -7, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6,
            23, -35, 12, -8, 2, -5, 7, 71, 0, -73, -10, 83, -46, -33, -5, 84, -80, 1, -4, 0, 10, 7, -10, 7, 69, -70, -9,
            -3, 82, -84, 12, 3, 69, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -71, -11, 13, 4, -19, 15, -13,
            82, -84, 12, 7, -13, 78, -17, -4, 21, -79, -3, 82, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -19, 7, 12, -85,
            2, 14, 69, -66, -10, -3, 12, -8, 39, -53, 11, 13, -12, 4, 6, 23, -35, 12, -8, 2, -5, 7, 71, -65, -15, 7, 59,
            2, -15, -1, 12, 5, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6, 23, -35, 12, -8, 2, -5, 7, 71, 0, -50, 13, -14,
            -2, 9, -8, 1, -2, 18, 0, -2, -14, 0, -30, -15, 84, -52, -27, -5, 19, -11, 76, -45, -24, -8, -2, -3, -7, 13,
            4, -3, 36, -33, -11, 0, 44, -36, 3, -19, 19, -9, -3, 5, 12, -19, 52, -52, 34, -34, 5, 9, -11, 15, 69, -50,
            13, -14, -2, 9, -8, 26, 26, -51, -2, 18, 0, -2, -14, 0, 51, -42, 83, -54, -11, -11, 3, 5, 68, -50, -19, 4,
            -3, 68, -48, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, -1, 57, 26, -48, -17, -6, 2, 69, -46,
            -39, 8, 11, -3, -13, 56, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35, 35, -46, 10, -1, -1, 38, -51, -22,
            -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -17, -2, -4, 23, -34,
            -55, 5, 15, -14, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -38, -35, -9, -1, -1,
            84, -48, -17, -6, 2, 43, 26, -35, 12, -8, 27, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56,
            26, -48, -17, -6, 2, 23, -33, 53, 26, -30, -15, 32, -37, 9, 11, 69, -50, 13, -14, -2, 9, -8, 26, 26, -77,
            25, -13, -6, 19, -37, 9, 11, 43, 26, -27, -5, 19, -11, 76, -45, -24, -8, -2, -3, -7, 89, -51, -22, -17, 21,
            43, 26, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6, 23, -35, 12, -8, 2, -5, 7, 71, -48, 15, -17, 17, -12, 8,
            -15, 15, -13, -1, 25, 26, -65, -3, 0, -14, 13, -14, 0, 57, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35,
            -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, -42, 83, -48, -17, -6, 2, 25,
            -35, 12, -8, 6, 1, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56, 26, -48, -17, -6, 2, 23, -33, 53, 26,
            -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, 82, 2, -15, -1, 12, 5, 36, -50,
            13, -14, -2, 9, -8, 26, 26, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -44, -21,
            -18, -1, 84, -48, -17, -6, 2, 43, 26, -29, -19, 19, 65, -76, 7, -9, 7, -13, 12, 72, -51, -21, -7, -6, 9, 8,
            68, -66, -3, 69, -20, 20, -66, -23, 5, 15, -14, -12, 1, 8, -3, 2, 16, -27, 9, -11, 15, 43, 26, -36, -29,
            -19, 19, 65, -84, 5, 79, -66, -3, 69, -84, 2, 17, -13, -5, 16, -6, -13, 17, 1, 42, 26, 10, -1, -1, 38, -45,
            -24, -14, 0, 18, -6, 2, 69, -44, -25, -9, 7, -13, 12, 72, -84, 5, 79, -66, -3, 69, -50, -19, 4, -3, 68, -26,
            26, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -47, -23, 70, -52, -13, -6, 45, 26,
            -19, 4, -3, 68, -38, -35, -9, -1, -1, 84, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, 81, -25, 26, -19,
            4, -3, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -83, -1, 19, -17, -2, 36, -17, -6, 2, 43, 26,
            -19, 4, -3, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56, 26, -48, -17, -6, 2, 23, -33, 53, 26, -10, 51,
            -52, 34, -34, -27, 9, -11, 15, 23, 10, -1, -1, 38, -48, 15, -17, 17, -12, 8, -15, 15, -13, 24, 26, -46, -22,
            -1, -1, 25, -24, -14, 0, 18, -6, 2, 69, -77, -6, 12, 45, 26, -27, 9, -11, 11, -5, 7, 71, -84, 12, 3, 69,
            -67, -12, 1, 8, -3, 2, -14, 3, 17, -19, 11, -6, 1, 78, -73, -10, 83, -70, 5, -8, -3, 7, 1, 54, 0, 0, -42,
            83, -54, -11, -11, 3, 5, 68, -55, -27, 9, -11, 15, 69, -48, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15,
            15, -13, -1, 57, 26, -48, -17, -6, 2, 23, -33, 53, 26, 3, -19, 19, -27, -5, 19, -11, 76, -36, -29, -19, 19,
            65, -87, 5, 9, -11, 15, 69, -76, 7, -9, 7, -13, 12, 72, -73, -10, 0, -2, 16, 68, -9, 10, 20, -17, -6, 2, 43,
            26, -23, -8, 2, 17, -11, 3, 2, -1, -12, -27, 9, -11, 15, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, -1,
            57, 26, -48, -17, -6, 2, 23, -33, 53, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -37, -17, 37, 5, 9, -11,
            15, 69, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -65, -3, 0, -14, 13, -14, 0, 57, 26, -33, 79,
            -46, -22, -1, -1, 70, -45, -24, -14, 0, 18, -6, 2, 69, -52, 8, -10, 54, -73, -10, 83, -70, -9, -6, 7, 10,
            68, -12, 12, -35, -30, -17, 14, 68, -73, -10, 83, -78, -1, -5, 84, -78, 10, -1, -1, 70, -70, -9, -3, 5, 12,
            -19, 15, 0, 1, 54, -10, 5, -10, 8, -17, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -73, -10, 83, -78, -1,
            -5, 84, -86, 21, -11, 3, 5, 68, -12, 12, -54, -11, -11, 3, 5, 68, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13,
            -14, 0, 83, -73, -10, 83, -70, -12, 3, 2, 77, -5, -63, 68, -84, 5, 79, -5, -63, 68, -65, -13, 10, 15, -30,
            14, -13, 82, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -73, -10, 83, -70, -12, 3, 2, 77, -5, -63,
            68, -84, 5, 79, -5, -63, 3, -19, 19, 39, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -46, 10, -1, -1, 38,
            -51, -22, -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -20, -2,
            22, -34, -55, 5, 15, -14, -29, -19, 19, 65, -76, 7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3,
            69, -20, 20, -66, -23, 5, 15, -14, -12, 1, 8, -3, 2, 16, -27, 9, -11, 15, 43, 26, -36, -29, -19, 19, 65,
            -84, 5, 79, -66, -3, 69, -82, 13, 4, -3, 35, -38, 6, -8, -5, 52, 26, -29, -19, 19, 65, -44, -25, -9, 7, -13,
            12, 72, -73, -10, 83, -55, -27, 3, 1, 7, 9, 10, -31, -18, 14, 13, 4, -3, 68, -50, 13, -14, -2, 9, -8, 26,
            26, -68, 3, -19, 19, -42, 83, -52, 34, -34, 52, -38, -27, -8, -3, 7, 1, -23, -8, 2, 17, -11, 3, 2, -1, -12,
            84, -37, -17, 37, 17, -46, 10, -1, -1, 38, -51, -22, -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7,
            -14, 0, 83, -84, 12, 7, -13, 78, -20, -4, 24, -34, -55, 5, 15, -14, -41, -3, 5, 12, -19, 84, -38, -27, -8,
            -3, 7, 1, 54, -35, 9, 2, -2, -5, 13, -11, 3, -11, -5, 89, -35, -37, 3, 2, -8, 75, -73, -10, 83, -38, -27,
            -8, -3, 7, 1, 54, -6, 47, -37, -51, 21, -2, -11, -4, 11, -6, 1, 78, -47, -20, 0, -18, 3, 13, 1, 54, 0, 0};
    /**
     * Mixed by bitwise operations into the arguments of several decodeString calls. It is static
     * and not final, so changing it changes what those calls produce in every instance.
     */
    private static int decodeKey = 61;
    /**
     * Supplies the logger, the internal logger and the transceiver. The constructor leaves it
     * null, yet nearly every method dereferences it, so it must be assigned before use.
     */
    CustomModules modules;
    /**
     * Starts as UNKNOWN. getTagName also tolerates null here, and writeNDEF picks its size limit
     * from this value.
     */
    TagType tagType = TagType.UNKNOWN;

    /**
     * Cache of page 2, whose bytes 2 and 3 hold the lock bits. It is filled lazily by isPageLocked
     * or blockStaticLocking and refreshed after each successful lock write, so later lock checks
     * need not go back to the tag.
     */
    byte[] lockBytes = null;
    /**
     * Set to the same array as lockBytes on each isPageLocked call, and read only there.
     */
    private byte[] cachedLockBytes = null;

    private int reservedA = 0;
    private int reservedB = 0;
    int reservedC = 0;
    /**
     * All page bounds start at 0 and are not set by this class's constructor. isValidPage checks
     * against totalPages, isUserPage and checkUserRange use firstPage..lastPage, and clear,
     * formatT2T and readNDEF use userStartPage..userEndPage.
     */
    int totalPages = 0;
    int firstPage = 0;
    int lastPage = 0;
    int userStartPage = 0;
    int userEndPage = 0;

    /**
     * Package-private, so only classes in this package can create a subclass instance. It
     * initialises nothing beyond the field defaults.
     */
    ULBase() {
    }

    /**
     * Reaches the reader through the transceiver held by modules, so it fails if modules has not
     * been set.
     */
    @Override
    public IReader getReader() {
        return modules.getTransceive().getReader();
    }

    /**
     * Final, so subclasses cannot change how the type is reported. It logs the current value and
     * then returns the stored field without querying the tag.
     */
    @Override
    public final TagType getType() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)463, 91, (byte)stringData[60]) + this.tagType);
        return this.tagType;
    }

    /**
     * Maps the stored tag type to a display name. ULTRALIGHT, UNKNOWN, null and the default branch
     * all pass identical decodeString arguments, so they all yield the same name; only EV1 and C
     * get names of their own.
     */
    @Override
    public String getTagName() {
        String cardType;
        // Checked before the switch, because switching on a null enum would throw
        // NullPointerException.
        if (tagType == null) {
            cardType = decodeString((short)1015, 107, (byte)stringData[299]);
        } else {
            switch (tagType) {
                case ULTRALIGHT_EV1:
                    cardType = decodeString((short)1049, 103, (byte)stringData[299]);
                    break;
                case ULTRALIGHT:
                    cardType = decodeString((short)1015, 107, (byte)stringData[299]);
                    break;
                case ULTRALIGHT_C:
                    cardType = decodeString((short)545, 105, (byte)stringData[299]);
                    break;
                case UNKNOWN:
                    cardType = decodeString((short)1015, 107, (byte)stringData[299]);
                    break;
                default:
                    cardType = decodeString((short)1015, 107, (byte)stringData[299]);
            }
        }

        return cardType;
    }

    /**
     * Reads page 0 and tests only its first byte, which holds the first UID byte. A value of 4
     * counts as NXP, the same value getCardDetails stores as vendorID.
     */
    @Override
    public boolean isNXP() throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)1145, 112, (byte)-stringData[18]));
        boolean isNXP = false;
        byte[] block0 = this.read(0);
        // read returns the raw response, so an empty array here would fail with
        // ArrayIndexOutOfBoundsException instead of returning false.
        if (block0[0] == 4) {
            isNXP = true;
        }

        return isNXP;
    }

    /**
     * Builds the UID from the page-0 read. When the response is longer than 8 bytes, it joins
     * bytes 0..2 with bytes 4..7 into 7 bytes, skipping byte 3. Example: a 16-byte response gives
     * response[0..2] followed by response[4..7].
     */
    @Override
    public byte[] getUID() throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)223, 111, (byte)stringData[60]));
        byte[] block0 = this.read(0);
        byte[] uid = block0;
        // A null or short response is not an error here: it is logged as a dump and returned
        // unchanged, so callers may get null or fewer than 7 bytes.
        if (block0 != null && block0.length > 8) {
            uid = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(block0, 0, 3), Arrays.copyOfRange(block0, 4, 8)});
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)625, 102, (byte)stringData[60]) + CustomModules.getUtility().dumpBytes(block0));
        }

        return uid;
    }

    /**
     * Sends one read command and returns whatever the transceiver answers, without checking its
     * length. Callers such as readPages and readNDEF assume 16 bytes, that is four consecutive
     * pages starting at pageNo.
     */
    @Override
    public byte[] read(int pageNo) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)834, 93, (byte)stringData[1066]) + pageNo);
        // This only checks the page against 0..totalPages through checkRange. It is looser than
        // the user-page check that write applies.
        if (!this.isValidPage(pageNo)) {
            throw new IllegalArgumentException(decodeString((short)556, 98, (byte)-stringData[18]));
        } else {
            // The command is the byte 48 followed by the page number cast to a byte, so page
            // numbers above 127 become negative bytes.
            byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte)48, (byte)pageNo));
            return response;
        }
    }

    /**
     * Writes exactly one 4-byte page. The checks run in a fixed order: null data, then the
     * user-page range, then the length. The tag's response is ignored, so a write is not verified
     * here; writeVerified does that.
     */
    @Override
    public void write(int pageNo, byte[] data) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)1024, 91, (byte)stringData[470]) + pageNo + decodeString((short)975, (byte)(stringData[1]-1), (byte)stringData[118]) + CustomModules.getUtility().dumpBytes(data));
        // Tested first so that later checks can safely read data.length. The debug log line above
        // already calls dumpBytes on data before this check.
        if (data == null) {
            throw new NullPointerException();
        } else if (!this.isUserPage(pageNo)) {
            throw new IllegalArgumentException(decodeString((short)606, 97, (byte)-stringData[18]));
        } else if (data.length != 4) {
            throw new IllegalArgumentException(decodeString((short)1362, 97, (byte)stringData[321]));
        } else {
            // The frame is the byte -94, then the page byte, then the four data bytes.
            modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte)-94, (byte)pageNo, new byte[][]{data}));
        }
    }

    /**
     * Reports the static lock bit for a user page of 2 or above. Pages 2..7 map to bit pageNo of
     * lock byte 2, and pages 8 and up map to bit pageNo-8 of lock byte 3. Example: page 5 tests
     * 0x20 in byte 2, and page 10 tests 0x04 in byte 3.
     */
    @Override
    public boolean isPageLocked(int pageNo) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)574, (byte)stringData[12], (byte)-stringData[18]) + pageNo);
        // Pages below 2, or outside firstPage..lastPage, throw IllegalArgumentException rather
        // than returning a value.
        if (this.isUserPage(pageNo) && pageNo >= 2) {
            // Page 2 is read from the tag only on the first call. After that the cached copy is
            // used until lockPage or blockStaticLocking replaces it.
            if (this.lockBytes == null) {
                byte[] cmdAndParam = CustomModules.getUtility().append((byte) 48, (byte) 2);
                byte[] header = this.modules.getTransceive().apduExchange(cmdAndParam);
                this.lockBytes = Arrays.copyOfRange(header, 0, 4);
            }

            this.cachedLockBytes = this.lockBytes;
            boolean isLocked = true;
            // isLocked starts true and becomes false only when the selected bit is clear.
            if (pageNo < 8) {
                byte val = this.cachedLockBytes[2];
                if ((val & (byte) (1 << pageNo)) == 0) {
                    isLocked = false;
                }
            } else {
                byte val = this.cachedLockBytes[3];
                if ((val & (byte) (1 << pageNo - 8)) == 0) {
                    isLocked = false;
                }
            }

            return isLocked;
        } else {
            throw new IllegalArgumentException(decodeString((short)556, 98, (byte)-stringData[18]));
        }
    }

    /**
     * Sets the lock bit for one page, using the same bit mapping as isPageLocked. Unlike
     * isPageLocked it always re-reads page 2 from the tag, so it ORs into the current tag state
     * instead of a possibly stale cache.
     */
    @Override
    public void lockPage(int pageNo) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)436, (byte)stringData[72], (byte)stringData[439]) + pageNo);
        if (!this.isUserPage(pageNo) || pageNo < 2) {
            throw new IllegalArgumentException(decodeString((short)556, 98, (byte)-stringData[18]));
        } else {
            byte[] cmdAndParam = CustomModules.getUtility().append((byte) 48, (byte) 2);
            // Only the first four bytes of the 16-byte read belong to page 2, so the rest is
            // dropped before the write-back.
            byte[] lockBytes = Arrays.copyOfRange(modules.getTransceive().apduExchange(cmdAndParam), 0, 4);
            if (pageNo <= 7) {
                byte current = lockBytes[2];
                lockBytes[2] = (byte) (current | 1 << pageNo);
            } else {
                byte current = lockBytes[3];
                lockBytes[3] = (byte) (current | 1 << pageNo - 8);
            }

            // writeVerified reports a failed read-back as SmartCardException. Here that is
            // rewrapped as IOException to match this method's signature.
            try {
                writeVerified(2, lockBytes);
            } catch (SmartCardException e) {
                throw new IOException(e.getMessage(), e);
            }

            // The cache is updated only after a verified write, so a failed write leaves the
            // previous cache in place.
            this.lockBytes = lockBytes;
        }
    }

    /**
     * Sets one block-locking bit in byte 2 of page 2. Page 3 maps to 0x01, pages 4..9 to 0x02, and
     * pages 10..15 to 0x04. Example: page 7 sets 0x02. Any page outside 3..15 throws
     * SmartCardException with code 2.
     */
    @Override
    public void blockStaticLocking(int pageNo) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)506, (byte)stringData[1207], (byte)stringData[183]) + pageNo);
        if (pageNo <= 15 && pageNo >= 3) {
            int resMask = 0x0;
            // Fills the cache from a full page-2 read when it is empty. The copy below therefore
            // keeps whatever length that read returned.
            if (this.lockBytes == null) {
                this.lockBytes = this.read(2);
            }

            byte[] buff = Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
            if (pageNo == 3) {
                resMask = 1;
            } else if (pageNo <= 9 && pageNo > 3) {
                resMask = 2;
            } else {
                resMask = 4;
            }

            buff[2] |= resMask;
            // Only the first four bytes are written, because writeVerified rejects any other
            // length.
            writeVerified(2, Arrays.copyOfRange(buff, 0, 4));
            // The cache becomes the whole modified buffer, which may be longer than four bytes.
            // Only indexes 2 and 3 are read from it later.
            this.lockBytes = buff;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)228, (byte)stringData[12], (byte)stringData[183]));
        } else {
            throw new SmartCardException(decodeString((short)107, (byte)stringData[55], (byte)stringData[183]), 2);
        }
    }

    /**
     * Logs the range and delegates to readPages with totalPages, so the result is totalPages * 4
     * bytes starting at page 0.
     */
    @Override
    public byte[] readAll() throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)275, 104, (byte)stringData[1066]));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)783, 92, (byte)stringData[1066]) + 0);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString(((short)stringData[11]), (byte)(stringData[11]&(0x5d)), (byte)stringData[1066]) + totalPages);
        return this.readPages(this.totalPages);
    }

    /**
     * Zeroes each page from userStartPage to userEndPage inclusive and skips pages whose lock bit
     * is set. Every page in that range must also pass isPageLocked's checks, so a user start page
     * below 2 throws IllegalArgumentException on the first step.
     */
    @Override
    public void clear() throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)(stringData[1299]), 103, (byte)stringData[297]));
        byte[] buff = new byte[]{0, 0, 0, 0};

        int i = this.getUserStartPage();
        while (true) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)(decodeKey|(0x242)), (byte)((short)(decodeKey|(0x242))&(0x1da)), (byte)stringData[60]) + this.userEndPage);
            // The loop ends only here, once i passes userEndPage. If userStartPage is greater than
            // userEndPage, nothing is written.
            if (i > this.userEndPage) {
                return;
            }
            if (!this.isPageLocked(i)) {
                // The page number is cast to a byte and then widened back to int. This keeps the
                // value for pages up to 127.
                this.write((byte)i, buff);
            }
            ++i;
        }
    }

    /**
     * Prepares the tag for NDEF in three steps. It clears the user pages, writes the capability
     * container to page 3, and then writes an empty NDEF TLV (3, 0) followed by a terminator (-2)
     * into the first user page.
     */
    @Override
    public void formatT2T() throws IOException {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)287, 107, (byte)(decodeKey&(0xf3))));
        int endPage = this.userEndPage + 1;
        int NoOfNdefPages = endPage - this.userStartPage;
        // The user area in bytes divided by 8 equals the page count divided by 2. Example: user
        // pages 4..15 give 12 pages, which is 48 bytes, so MbLog is 6. writeNDEF later multiplies
        // this byte by 8 to get back 48.
        int MbLog = NoOfNdefPages / 2;
        // Clearing runs first, so the capability container and the empty TLV written next are not
        // overwritten by zeros.
        this.clear();
        // The container starts with -31, the value isT2T looks for in the first byte of page 3.
        // The third byte is the size computed above.
        this.writeOTPBytes(new byte[]{-31, 16, (byte)MbLog, 0});
        this.write(this.userStartPage, new byte[]{3, 0, -2, 0});
    }

    /**
     * Writes the four given bytes to page 3.
     */
    @Override
    public void writeOTPBytes(byte[] data) throws IOException {
        // A wrong length is only logged through the internal logger, because the exception is
        // caught straight away. The write below then goes ahead, and write throws
        // IllegalArgumentException for any length other than 4.
        if (data.length != 4) {
            try {
                throw new UltralightException(decodeString((short)1300, (byte)(stringData[72]-1), (byte)stringData[321]), 2);
            } catch (UltralightException e) {
                this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), e.getMessage(), e);
            }
        }

        this.write(3, data);
    }

    /**
     * Reads from page 3 and reports true only when the response is longer than 4 bytes and its
     * first byte is -31. A null or short response gives false.
     */
    @Override
    public boolean isT2T() throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)857, 111, (byte)-stringData[18]));
        boolean isT2T = false;
        byte[] capData = this.read(3);
        if (capData != null && capData.length > 4 && capData[0] == -31) {
            isT2T = true;
        }

        return isT2T;
    }

    /**
     * In this class it always reports 0 and logs 0, so getCardDetails fills totalMemory with 0.
     */
    @Override
    public int getTotalMemory() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)260, 101, (byte)stringData[60]));
        int total = 0;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)488, 98, (byte)stringData[376]) + 0);
        return total;
    }

    /**
     * In this class it always returns 0, so getCardDetails fills freeMemory with 0.
     */
    @Override
    public int getUserMemory() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)760, 93, (byte)stringData[60]));
        int freeMem = 0;
        return freeMem;
    }

    /**
     * Stores a message as a TLV: the byte 3, a one-byte length, the message bytes, then the
     * terminator -2. The TLV is written four bytes per page from page 4 onward, after formatting
     * the tag. Any IOException along the way becomes a SmartCardException with code 3.
     */
    @Override
    public void writeNDEF(INdefMessage message) throws SmartCardException {
        int nbrBytesForNDEF = message.toByteArray().length;
        // The byte limits are 46 for ULTRALIGHT, 48 for EV1 and 137 for C. An UNKNOWN type skips
        // the size check entirely and relies only on the capacity check below.
        switch (this.getType()) {
            case ULTRALIGHT:
                if (nbrBytesForNDEF > 46) {
                    throw new SmartCardException(decodeString((short)1254, (byte)stringData[782], (byte)stringData[299]), 2);
                }
                break;
            case ULTRALIGHT_EV1:
                // For EV1 the originality check must pass before anything is written. A failure
                // throws SmartCardException with code 1.
                if (!this.doOriginalityCheck()) {
                    throw new SmartCardException(decodeString((short)1477, (byte)stringData[72], (byte)(decodeKey&(0xea))), 1);
                }

                if (nbrBytesForNDEF > 48) {
                    throw new SmartCardException(decodeString((short)1414, (byte)(-stringData[204]), (byte)stringData[299]), 2);
                }
                break;
            case ULTRALIGHT_C:
                if (nbrBytesForNDEF > 137) {
                    throw new SmartCardException(decodeString((short)360, (byte)-stringData[73], (byte)stringData[299]), 2);
                }
        }

        try {
            this.formatT2T();
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)862, (byte)stringData[717], (byte)stringData[470]) + message);
            // The UltralightException thrown here is not an IOException, so the catch below does
            // not wrap it.
            if (!this.isT2T()) {
                throw new UltralightException(decodeString((short)1402, 104, (byte)-stringData[18]), 2);
            }

            // The length is stored in a single byte cast from int. Messages longer than 127 bytes
            // therefore get a negative length byte.
            byte[] ndefMessageTLV = CustomModules.getUtility().append(new byte[][]{{3, (byte)message.toByteArray().length}, message.toByteArray(), {-2}});
            // Pads the TLV to a whole number of pages. Example: a 10-byte message gives a 13-byte
            // TLV, and (4 - 13 % 4) % 4 is 3, so writeData is 16 bytes.
            byte[] writeData = CustomModules.getUtility().append(new byte[][]{ndefMessageTLV, new byte[(4 - ndefMessageTLV.length % 4) % 4]});
            int ccByte = this.read(3)[2];
            // The capacity is the page-3 size byte times 8. Example: a size byte of 6 gives 48
            // bytes. That byte is read as a signed value.
            int capacity = ccByte << 3;
            if (capacity < writeData.length) {
                UltralightException ule = new UltralightException(decodeString((short)978, (byte)-stringData[993], (byte)stringData[376]), 2);
                throw ule;
            }

            int i;
            // The loop writes from ndefMessageTLV, not writeData. When the length is not a
            // multiple of 4, copyOfRange fills the final chunk with zeros. Example: 13 bytes give
            // four writes to pages 4..7, with the last page holding byte 12 and three zeros.
            if (ndefMessageTLV.length % 4 == 0) {
                for(i = 0; i < ndefMessageTLV.length / 4; ++i) {
                    // The target page is i + 4, the page right after the capability container. It
                    // does not use userStartPage.
                    this.write(i + 3 + 1, Arrays.copyOfRange(ndefMessageTLV, i << 2, i + 1 << 2));
                }
            } else if (ndefMessageTLV.length % 4 != 0) {
                for(i = 0; i < ndefMessageTLV.length / 4 + 1; ++i) {
                    this.write(i + 3 + 1, Arrays.copyOfRange(ndefMessageTLV, i << 2, i + 1 << 2));
                }
            }
        } catch (IOException e) {
            throw new SmartCardException(e.getMessage() + decodeString((short)1504, (byte)-stringData[3], (byte)-stringData[18]), 3);
        }
    }

    /**
     * Reads the first TLV in the user area and rebuilds the message from it. Reads go four pages
     * (16 bytes) at a time from userStartPage, and the result is trimmed to the value bytes and
     * parsed as an NdefMessage.
     */
    @Override
    public INdefMessage readNDEF() throws SmartCardException, FormatException {
        try {
            INdefMessage ndefMsg = null;
            byte[] ndefMessageTLV = this.read(this.getUserStartPage());
            int ndefMessageLength;
            int ndefMessageIndex;
            // Byte 0 must be 3, the NDEF TLV tag. Any other value throws SmartCardException with
            // code 2.
            if (ndefMessageTLV[0] != 3) {
                throw new SmartCardException(decodeString((short)1088, (byte)stringData[227], (byte)-stringData[1469]), 2);
            }

            // A length byte of -1 selects the three-byte length form. The length is then taken
            // from bytes 2 and 3, passed to bytesToInt in reversed order.
            if (ndefMessageTLV[1] == -1) {
                ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{ndefMessageTLV[3], ndefMessageTLV[2]});
                ndefMessageIndex = ndefMessageLength >= 255 ? 4 : 2;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)728, (byte)stringData[12], (byte)-stringData[1469]) + ndefMessageLength);
            } else {
                ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{ndefMessageTLV[1]});
                // The offset of the value bytes is 4 when the length is 255 or more, and 2
                // otherwise.
                ndefMessageIndex = ndefMessageLength >= 255 ? 4 : 2;
            }

            byte[] data = null;
            ndefMessageTLV = null;

            int index;
            // Reads floor((length + offset) / 16) full 16-byte chunks, each starting four pages
            // after the previous one. Example: length 20 with offset 2 gives 22, so one full chunk
            // is read here.
            for(index = 0; index < (ndefMessageLength + ndefMessageIndex) / 16; ++index) {
                data = this.read(this.getUserStartPage() + (index << 2));
                ndefMessageTLV = CustomModules.getUtility().append(new byte[][]{ndefMessageTLV, data});
            }

            // Leftover bytes need one more 16-byte read. In the example, 22 % 16 is 6, so page
            // start+4 is read, giving 32 bytes in total.
            if ((ndefMessageLength + ndefMessageIndex) % 16 > 0) {
                data = this.read((index << 2) + this.getUserStartPage());
                ndefMessageTLV = CustomModules.getUtility().append(new byte[][]{ndefMessageTLV, data});
            }

            // Keeps only the value bytes. In the example this is indexes 2 to 21, which is 20
            // bytes.
            ndefMessageTLV = Arrays.copyOfRange(ndefMessageTLV, ndefMessageIndex, ndefMessageLength + ndefMessageIndex);
            ndefMsg = new NdefMessage(ndefMessageTLV);
            return (INdefMessage)ndefMsg;
        } catch (IOException e) {
            throw new SmartCardException(e.getMessage() + decodeString((short)1504, (byte)-stringData[3], (byte)-stringData[18]), 3);
        }
    }

    /**
     * Builds a CardDetails snapshot. It uses the stored tag name, the reader's protocol details
     * when they are present, and this class's delivery type and memory figures.
     */
    @Override
    public CardDetails getCardDetails() throws SmartCardException {
        CardDetails cdetails = new CardDetails();
        cdetails.cardName = this.getTagName();
        // The vendor ID is fixed to 4 without reading the tag, unlike isNXP, which checks page 0.
        cdetails.vendorID = 4;
        // When the reader gives no protocol details, uid, atqa, sak and maxTranscieveLength keep
        // the defaults set by the CardDetails constructor.
        ProtocolDetails protDetails = this.getReader().getProtocolDetails();
        if (protDetails != null) {
            cdetails.uid = protDetails.uid;
            cdetails.atqa = protDetails.atqa;
            cdetails.sak = protDetails.sak;
            cdetails.maxTranscieveLength = protDetails.maxTransceiveLength;
        }

        cdetails.deliveryType = this.getTagDeliveryType();
        cdetails.totalMemory = this.getTotalMemory();
        cdetails.freeMemory = this.getUserMemory();
        return cdetails;
    }

    /**
     * Only clears the user pages. It does not write a capability container or an NDEF TLV, unlike
     * formatT2T. An IOException is replaced by a SmartCardException with code 1, and the original
     * message is not carried over.
     */
    @Override
    public void format() throws SmartCardException {
        try {
            this.clear();
        } catch (IOException e) {
            throw new SmartCardException(decodeString((short)1464, 103, (byte)(decodeKey&(0xf3))), 1);
        }
    }

    /**
     * Logs and returns the stored start page. readNDEF calls it several times per read, so each
     * call adds a debug line.
     */
    private int getUserStartPage() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)409, (byte)stringData[72], (byte)stringData[60]) + this.userStartPage);
        return this.userStartPage;
    }

    /**
     * Bounds check for read, against 0..totalPages. The range semantics are those of the utility's
     * checkRange.
     */
    final boolean isValidPage(int pageNo) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString(((short)(decodeKey|(0x100))), (byte)-stringData[131], (byte)-stringData[18]) + pageNo);
        return CustomModules.getUtility().checkRange(0, this.totalPages, pageNo);
    }

    /**
     * Bounds check used by write, isPageLocked and lockPage, against firstPage..lastPage.
     */
    final boolean isUserPage(int pageNo) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)936, (byte)stringData[1207], (byte)-stringData[18]) + pageNo);
        return CustomModules.getUtility().checkRange(this.firstPage, this.lastPage, pageNo);
    }

    private void checkUserRange(int pageNo) throws SmartCardException {
        // Both bounds are inclusive. The message is formatted with all four bounds so the failure
        // shows the whole layout.
        if (pageNo < this.firstPage || pageNo > this.lastPage) {
            String msg = String.format(decodeString((short)(decodeKey|(0x440)), (byte)stringData[703], (byte)stringData[209]), this.firstPage, this.lastPage, this.userStartPage, this.userEndPage);
            throw new SmartCardException(msg, 2);
        }
    }

    // Writes a page and reads it back to verify the written content.
    final void writeVerified(int pageNo, byte[] data) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)1062, (byte)(stringData[72]+1), (byte)stringData[55]) + pageNo + decodeString((short)1249, 111, (byte)stringData[118]) + CustomModules.getUtility().dumpBytes(data));
        // Uses the SmartCardException-throwing range check rather than isUserPage, so callers get
        // a SmartCardException for a bad page instead of IllegalArgumentException.
        this.checkUserRange(pageNo);
        if (data.length != 4) {
            throw new SmartCardException(decodeString((short)665, (byte)(stringData[72]-1), (byte)stringData[321]), 2);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)693, (byte)stringData[24], (byte)stringData[692]) + CustomModules.getUtility().dumpBytes(data));
            // Sends the write frame directly instead of calling write, so write's null, range and
            // length checks do not apply here.
            this.modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte)-94, (byte)pageNo, new byte[][]{data}));
            byte[] header = this.modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte)48, (byte)pageNo));
            // Only the first four bytes of the 16-byte read-back belong to the written page. Any
            // difference from the data throws SmartCardException with code 2.
            byte[] verifyData = Arrays.copyOfRange(header, 0, 4);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)1328, (byte)stringData[150], (byte)stringData[692]) + CustomModules.getUtility().dumpBytes(verifyData));
            if (!Arrays.equals(data, verifyData)) {
                throw new SmartCardException(decodeString((short)899, (byte)stringData[717], (byte)stringData[470]), 2);
            } else {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)296, (byte)stringData[0], (byte)stringData[55]));
            }
        }
    }

    /**
     * Reads pages 0 to count-1 into one array of count * 4 bytes. Each read fills 16 bytes, that
     * is four pages.
     */
    private byte[] readPages(int _numberOfPages) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)807, (byte)stringData[72], (byte)stringData[1066]) + 0 + decodeString((short)1007, 108, (byte)stringData[260]) + _numberOfPages);
        byte[] allData = new byte[_numberOfPages << 2];

        int index;
        // Full four-page chunks are copied while index < count - 3. Example: for 42 pages, reads
        // start at pages 0, 4, ..., 36, covering pages 0..39.
        for(index = 0; index < _numberOfPages - 3; index += 4) {
            System.arraycopy(this.read(index), 0, allData, index << 2, 16);
        }

        // For a remainder, the last four pages are re-read from count-4 into the final 16 bytes,
        // overlapping data already copied. Example: for 42 pages this reads from page 38 into
        // bytes 152..167.
        if (_numberOfPages % 4 > 0) {
            System.arraycopy(this.read(_numberOfPages - 4), 0, allData, allData.length - 16, 16);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)1386, 100, (byte)stringData[46]) + CustomModules.getUtility().dumpBytes(allData));
        return allData;
    }

    /**
     * Returns true for every type other than EV1. For EV1 it connects the reader and calls
     * doOriginalityCheck on this same object viewed as UltralightEV1.
     */
    boolean doOriginalityCheck() {
        boolean result = true;
        if (this.getType() == TagType.ULTRALIGHT_EV1) {
            UltralightEV1 ultralightEV1 = (UltralightEV1)this;
            try {
                // A ReaderException from connecting or checking is logged and counts as a failed
                // check, not as an error thrown to the caller.
                ultralightEV1.getReader().connect();
                if (!ultralightEV1.doOriginalityCheck()) {
                    result = false;
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), decodeString((short)stringData[376], (byte)stringData[287], (byte)stringData[297]));
                }
            } catch (ReaderException e) {
                result = false;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short)1381, 111, (byte)stringData[299]), e.getMessage());
            }
        }

        return result;
    }

    /**
     * Sets all three block-locking bits (0x07) in byte 2 of page 2 in one verified write. These
     * are the same bits that blockStaticLocking sets one at a time.
     */
    @Override
    public void lockTheBlockingOfAllStaticPagesAndCCPage() throws IOException, SmartCardException {
        byte[] block = this.read(2);
        byte[] lockData = Arrays.copyOfRange(block, 0, block.length);
        // OR keeps any lock bits already set on the tag, because the value comes from a fresh read
        // of page 2.
        lockData[2] |= 7;
        this.writeVerified(2, Arrays.copyOfRange(lockData, 0, 4));
    }

    // Decodes a string from the encoded table by running subtraction over its bytes.
    private static String decodeString(short offset, int size, short key) {
        byte[] data = stringData;
        // The first output byte is 119 minus key, and reading of the table starts at offset + 5.
        int value = 119 - key;
        int index = offset + 4;
        int pos = -1;
        // The output length is 117 minus size, so each call's size argument picks the text length.
        int length = 117 - size;
        byte[] output = new byte[length];
        int last = length - 1;

        while (true) {
            pos++;
            index++;
            // Each byte is stored before the next table entry is subtracted. Each later byte is
            // the previous byte minus the next table entry, kept to its low 8 bits by the byte
            // cast.
            output[pos] = (byte) value;
            if (pos == last) {
                // The String(byte[], int) constructor with high byte 0 maps each byte to a char
                // from 0 to 255. Interning makes repeated calls return the same instance.
                return new String(output, 0).intern();
            }
            value -= data[index];
        }
    }

    /**
     * Tag variants that getTagName, writeNDEF and doOriginalityCheck switch or test on.
     */
    public static enum TagType {
        ULTRALIGHT,
        ULTRALIGHT_C,
        ULTRALIGHT_EV1,
        UNKNOWN;
    }
    /**
     * Non-static inner class, so it can only be created from a ULBase instance. A value of -1 in
     * its numeric fields means the field was not filled.
     */
    public class CardDetails {
        /**
         * Holds the instance that created the object, taken from the enclosing reference in the
         * constructor.
         */
        private ULBase owner;
        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength;
        public int totalMemory;
        public int freeMemory;
        public byte[] atqa;
        public short sak;

        /**
         * Sets the not-filled defaults that getCardDetails keeps whenever protocol details are
         * missing.
         */
        public CardDetails() {
            this.maxTranscieveLength = -1;
            this.totalMemory = -1;
            this.freeMemory = -1;
            this.atqa = null;
            this.sak = 0;
            this.owner = ULBase.this;
        }
    }
}
