/*
 * Models a 1K or 2K NTAG I2C tag on top of NTag, adding sector switching, lock bits, configuration
 * and session register access, and NDEF reading and writing that can span sectors. The constructor
 * sets the page layout for the type, and sectorSelect updates currentSector and reloads the page
 * limits for it. Most other methods save currentSector, switch to the sector they need (0 for NDEF
 * and the capability container, 1 for lock and config pages on 2K, 3 for session registers), do
 * their work, and switch back only if they switched. Configuration edits share the 8-byte
 * cachedBytes copy, and lock edits share cachedPageData: each is read from the tag once, changed
 * in a copy, written back page by page, then kept as the new cache. Exception and log text is
 * rebuilt at run time by decodeString from encodedTable.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.util.Arrays;

/**
 * NTAG I2C 1K/2K tag with sector selection and I2C configuration support.
 */
public class NTagI2C extends NTag implements INTagI2C {

    /**
     * FieldDetectOn options supported by I2C
     *
     */
    public enum FieldDetectOnOptions {

        /**
         * Each value is a two-bit code; setConfigFDON shifts it left by 2 into bits 2 and 3 of
         * config byte 0, so this one (0x00) clears both bits.
         */
        BY_FIELD_PRESENCE((byte) 0x00),

        /**
         * After the shift by 2 this sets bit 2 of config byte 0: 0x01 << 2 = 0x04.
         */
        BY_VALID_SOF((byte) 0x01),

        /**
         * After the shift by 2 this sets bit 3 of config byte 0: 0x02 << 2 = 0x08.
         */
        BY_SELECTION_OF_TAG((byte) 0x02),

        /**
         * if data is ready to read
         */
        IF_DATA_IS_READY_TO_READ((byte) 0x03);

        /**
         * The raw two-bit code, always replaced by the constructor argument; it is
         * package-visible, and setConfigFDON reads it directly.
         */
        byte value = 0x00;

        FieldDetectOnOptions(byte value) {
            this.value = value;
        }
    }

    /**
     * FieldDetectOFF options supported by I2C
     *
     */
    public enum FieldDetectOFFOptions {

        /**
         * if the field is switched off
         */
        IF_FIELD_SWITHCED_OFF((byte) 0x00),

        /**
         * if the tag is set to HALT state
         */
        IF_TAG_IS_SET_TO_HALT((byte) 0x01),

        /**
         * if a full NDEF message is read from the tag
         */
        FULL_NDEF_MESG_READ((byte) 0x02),

        /**
         * setConfigFDOFF shifts each code left by 4 into bits 4 and 5 of config byte 0, so 0x03
         * becomes 0x30.
         */
        DATA_READ_WRITE_BY_I2C((byte) 0x03),

        IF_FD_ON_EQUAL_TO_00_01_10((byte) 0x03);

        /**
         * The raw two-bit code that setConfigFDOFF places in bits 4 and 5 of config byte 0.
         */
        byte value = 0x00;

        FieldDetectOFFOptions(byte value) {
            this.value = value;
        }
    }

    /**
     * The difference table read only by decodeString. Each message is fixed by a start value and
     * an offset into this array, so editing any entry changes every message whose range covers it.
     */
    private static final byte[] encodedTable = {62, 21, -18, 48, -37, -12, 11, 2, -14, 81, -51, -20, 3, -4, 67, -80, -4, 81, -56,
            -28, 8, -12, 14, 68, -66, -3, -1, -3, -15, -1, 82, -69, -2, -10, 4, 3, 0, 67, -74, -6, 77, -36, -31, -16,
            14, -2, -8, -4, 2, -12, -6, 88, -36, -45, 0, -7, 18, -9, -6, 8, -14, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8,
            -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70, -36, -31, -18, 13, 67, -51, -20, 3,
            -4, 67, -48, -32, 1, -14, 88, -27, 9, -2, -2, 37, -46, -25, -15, -1, 17, -7, 1, 68, -51, -20, 3, -4, 67,
            -37, -30, -20, 18, 64, -45, -26, -10, 6, -14, 11, 71, -34, -38, -15, 1, 12, -14, 81, -68, -13, -2, -10, 62,
            25, -28, 8, -12, 14, 68, -34, -35, -1, -3, -15, -1, 82, -74, -11, 82, -37, -34, -10, 4, 3, 0, 53, -20, 3,
            -4, 67, -34, -35, -1, -3, -15, -1, 82, -74, -11, 82, -37, -34, -10, 4, 3, 0, 53, -31, -18, 13, 67, -74, -11,
            82, -47, -34, -6, 83, -47, -23, -2, -2, 69, -39, -42, -4, 4, 11, -20, 14, 0, 53, -42, 6, 3, -18, 8, -6, 6,
            70, -19, 17, -66, -14, 9, 67, -20, -64, 13, 67, -67, -8, -12, 0, 82, -68, -13, 0, 7, -4, 1, 36, -56, 4, 14,
            -15, 23, 42, -46, 60, -27, 25, -7, 18, -7, -43, -4, 11, -9, 74, -80, 8, 69, -49, -18, -7, 1, 68, -74, -11,
            82, -80, 0, 1, -14, 88, -81, 0, -5, -1, 9, 6, -11, 6, 68, -71, -10, -4, 81, -81, 14, -7, 1, 68, -66, -4, -1,
            -15, 12, -15, -1, 82, -71, -13, 2, 1, 76, -18, -6, 21, -85, 4, 78, -7, 32, -22, 22, -2, 1, -2, -39, 38, -23,
            -22, 18, -4, 27, -38, -1, -10, -18, -19, -1, 82, -85, 11, -11, 2, -7, 13, -2, 71, -46, -35, 10, -2, 68, -74,
            -11, 82, -38, -42, 12, -2, -11, 9, -4, 0, 67, -66, -14, 9, 67, -46, -29, -10, -1, 2, 78, -49, -18, -7, 1,
            68, -66, -4, -1, -15, 12, -15, -1, 82, -74, -11, 82, -39, -36, -16, 18, 0, 67, -85, 4, 78, -39, 21, 15, -85,
            4, 78, -39, -1, -3, 39, -74, -6, 77, -52, -19, 1, -18, 4, -4, 81, -17, 15, -74, -6, 77, -42, 22, -18, 17,
            -27, 42, -48, -36, 81, -52, -19, 1, -18, 4, -4, 81, -18, 16, -74, -6, 77, -42, 22, -18, 16, -26, -37, 13,
            -12, 16, -6, -2, -6, 6, 70, -85, 4, 78, -84, 13, 1, -18, 4, -4, 81, -80, -6, 11, 2, -14, 81, -85, 11, 6,
            -14, 77, -17, 15, -66, -14, 9, 67, -20, 18, -74, -11, 82, -47, -34, -6, 83, -87, 20, -12, 2, 4, 53, -23, -2,
            -2, 24, -25, -15, -1, 17, -7, 1, 68, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68,
            -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -6, -64, 67, -67, -24, 4, 14, -15, 68, -32, 1, -14, 88, -25, 23,
            -35, -56, 4, 14, 68, -9, 7, -19, 17, -49, -18, -7, 1, -15, 82, -10, 8, -68, -13, 0, 7, -4, 1, -15, 2, 16,
            -20, 10, -7, 0, 77, -67, -24, 4, 14, -15, 82, -66, -18, 12, 68, -66, -12, -1, -4, -9, 17, 0, 53, 9, -2, -2,
            37, -46, -25, -15, -1, 17, -7, 1, 68, -45, -26, -10, 6, -14, 11, 71, -85, 4, 78, -67, -4, 68, -51, -20, 3,
            -4, 67, -27, 25, -13, 11, -70, -20, 20, -10, -10, 16, -6, -6, 6, 9, -2, -2, 37, -46, -25, -15, -1, 17, -7,
            1, 68, -51, -20, 3, -4, 67, -37, -30, -20, 18, 64, -45, -26, -10, 6, -14, 11, 71, -27, 25, 9, -2, -2, 37,
            -53, 7, -11, 53, -27, 25, -49, -18, -7, 1, 68, -47, -34, 78, -1, -45, 0, 7, -4, 1, -15, 2, 8, -6, 6, 70,
            -19, 17, -66, -14, 9, 67, -20, -64, 13, 67, -67, -8, -12, 0, 82, -68, -13, 0, 7, -4, 1, 36, -56, 4, 14, -15,
            23, 42, -46, 60, -27, 25, -34, 78, -47, -23, -2, -2, 69, -46, -25, -15, -1, 17, -7, 1, 68, -53, 7, -11, 53,
            -74, -11, 82, -71, -10, -7, 6, 9, 67, -13, 11, -36, -31, -18, 13, 67, -74, -11, 82, -79, -2, -6, 83, -79, 9,
            -2, -2, 69, -71, -10, -4, 4, 11, -20, 14, -1, 0, 53, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8,
            -9, 0, -3, 17, -1, -3, -15, -1, -38, 2, 1, -9, 1, -6, 6, 70, -35, -43, -4, 11, -9, 74, -80, 8, 69, -49, -18,
            -7, 1, 68, -52, -34, 18, -20, -2, 1, 82, -74, -11, 82, -80, 0, 1, -14, 88, -81, 0, -5, -1, 9, 6, -11, 6, 68,
            -71, -10, -4, 81, -81, 14, -7, 1, 68, -66, -4, -1, -15, 12, -15, -1, 82, -71, -13, 2, 1, 76, -18, -6, 21,
            -85, 4, 78, -37, 13, -12, 16, -6, -2, -6, 6, 70, -85, 4, 78, -84, 13, 1, -18, 4, -4, 81, -80, -6, 11, 2,
            -14, 81, -85, 11, 6, -14, 77, -17, 15, -13, 11, -20, 18, -66, -14, 9, 67, -18, 16, -74, -11, 82, -47, -34,
            -6, 83, -87, 20, -12, 2, 4, 53, -42, 6, 3, -18, 8, -6, 6, 70, -21, 19, -66, -14, 9, 67, -22, 20, -85, 11,
            71, -67, -8, -12, 0, 82, -68, -13, 0, 7, -4, 1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, 4, 8, -12,
            14, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -47, -23, -2, -2, 24, -25, -15, -1, 17, -7, 1,
            42, 25, 4, 8, -12, 14, 22, 9, -2, -2, 37, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50,
            -45, 0, 7, -4, 1, -15, 2, 8, -6, 6, 70, -21, 19, -66, -14, 9, 67, -22, 20, -85, 11, 71, -67, -8, -12, 0, 82,
            -68, -13, 0, 7, -4, 1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, -7, 32, -22, 22, -1, 0, -2, -39, 38,
            -23, -22, 18, -4, 27, -38, -1, -10};

    /**
     * Used only in arithmetic that builds decodeString arguments: seedValue >>> 2 is 0x37 (55) and
     * seedValue | 0x20 is 0xFD (253). It is a non-final static, so reassigning it would change
     * those messages.
     */
    private static int seedValue = 0xdd;


	/**
     * The Class CardDetails.
     */
    public class CardDetails {
        /**
         * CardDetails is an inner (non-static) class, so each instance is tied to the NTagI2C that
         * created it, and this field holds that tag.
         */
        private NTagI2C owner = NTagI2C.this;

        /**
         * Vendor ID of the card manufacturer.
         */
        public int vendorID = -1;
        /**
         * Name of the card type/variant.
         */
        public String cardName = "";
        /**
         * Delivery Type of the card.
         */
        public String deliveryType = "";
        /**
         * UID bytes of the card
         */
        public byte[] uid = null;
        /**
         * Maximum transceieve length supported by the card
         */
        public int maxTranscieveLength = -1;
        /**
         * Total memory on the card in bytes.
         */
        public int totalMemory = -1;
        /**
         * Bytes representing card version.
         */
        public byte[] version = null;
        /**
         * The total memory available for user pages on the card. (= Max ndef
         * data length).
         */
        public int userMemory = 0;
        /**
         * ATQA bytes replied by the card during anti-collision.
         */
        public byte[] atqa = null;
        /**
         * SAK byte of this card.
         */
        public short sak = 0;
    }

    /**
     * Static and assigned in each constructor, so every NTagI2C shares it, and getCardDetails
     * reports the value set by the most recently constructed tag.
     */
    static private byte[] cardVersion = null;

    /**
     * Page 2 holds the static lock bytes that makeCardReadOnly sets, at indexes 2 and 3 of that
     * page.
     */
    private int staticLockPage = 2;
    /**
     * makeCardReadOnly ORs this into byte 0 of the dynamic lock page; 0xFF sets all eight bits.
     */
    private byte dynamicLockLowMask = (byte) 0xFF;
    /**
     * makeCardReadOnly ORs this into byte 1 of the dynamic lock page; the constructor sets 0x3F
     * for 1K and 0x7F for 2K.
     */
    byte dynamicLockHighMask = (byte) 0x3F;
    /**
     * The page-2 data is read on the first makeCardReadOnly call and reused afterwards; the write
     * in that method does not refresh it.
     */
    private byte[] staticLockCache = null;


    /**
     * The page address of the two configuration pages (8 bytes), 0xE8 on both types. On 2K it is
     * reached after selecting sector 1.
     */
    int configPage = 0;
	/**
	 * getSessionBytes reads it only after switching to sector 3.
	 */
	int sessionPage = 0;	// Address of Session Registers page

    /**
     * With 16, page p falls in lock block (p - 16) / 16, so pages 16..31 are block 0 and pages
     * 32..47 are block 1.
     */
    int lockBlockSize = 0; // Variable used by lockBlockOfPage and
    // isBlockOfPageLocked for DLock
    int lockBlockGroup = 0; // Variable used by blockDynamicLocking for DLock
    /**
     * The page holding the dynamic lock bytes: 0xE2 on 1K, and 0xE0 on 2K, where it lies in sector
     * 1.
     */
    int dynamicLockPage = 0;
    /**
     * The sector this object takes to be selected on the tag. Sector-switching methods read it
     * first so they can reselect it when done.
     */
    int currentSector = 0;

    /**
     * Instantiates a new n tag i2 c.
     *
     * @param modules the modules
     * @param type    : set NTagType
     */
    NTagI2C(CustomModules modules, NTagType type) {
        // Each field set below depends on type. A type other than the two handled leaves the
        // inherited defaults and the zero values of this class in place.
        super(modules);
        this.type = type;

        // On 1K the user area is pages 0x04..0xE1: 222 pages (rawSize 0xDE) of 4 bytes, giving
        // maxNdefLength 0x378 = 888 bytes.
        if (this.type == NTagType.NTAGI2C1K) {
            this.currentSector = 0;
            this.lockBlockSize = 16;
            this.lockBlockGroup = 2;
            this.dynamicLockPage = 0xE2;
            this.dynamicLockHighMask = (byte) 0x3F;
            this.dataStart = 0x0400;
            this.maxNdefLength = 0x0378;
            this.dataLength = 0xE3;
            this.rawSize = 0xDE;
            this.firstUserPage = 0x04;
            this.lastUserPage = 0xE1;
            this.maxPage = 0xE9;
            this.configPage = 0xE8;
            this.sessionPage = 0xF8;

            // The delivery type text comes from decodeString; the two types differ only in the
            // offset passed.
            cardVersion = NTagFactory.sigNTAGI2C1KVariantB;
            this.deliveryType = decodeString((byte)(encodedTable[22]), 1079, (byte)-(encodedTable[108]));
        } else if (this.type == NTagType.NTAGI2C2K) {
            // On 2K, sector 0 gives pages 0x04..0xFF (252 pages) and sector 1 gives 0x00..0xDF
            // (224 pages). That is 476 pages (rawSize 0x1DC), or 1904 bytes (maxNdefLength 0x770).
            this.currentSector = 0;
            this.lockBlockSize = 16;
            this.lockBlockGroup = 2;
            this.dynamicLockHighMask = (byte) 0x7F;
            this.dataStart = 0x0800;
            this.maxNdefLength = 0x0770;
            this.dataLength = 0x200;
            this.dynamicLockPage = 0xE0;
            this.configPage = 0xE8;
            this.sessionPage = 0xF8;
            this.rawSize = 0x01DC;
            this.firstUserPage = 0x04;
            this.lastUserPage = 0xFF;
            this.maxPage = 0xFF;

            // The same static field is overwritten here, so whichever constructor ran last
            // determines the version.
            cardVersion = NTagFactory.sigNTAGI2C2KVariantB;
            this.deliveryType = decodeString((byte)(encodedTable[22]), 311, (byte)-(encodedTable[108]));
        }
    }

    /**
     * Returns get card details.
     */
    @Override
    public CardDetails getCardDetails() {
        // Builds a new snapshot on each call, so changing the returned object does not touch the
        // tag or this instance.
        CardDetails details = new CardDetails();

        // userMemory is 888 on 1K and 1904 on 2K; totalMemory comes from dataStart, 0x400 (1024)
        // on 1K and 0x800 (2048) on 2K.
        details.userMemory = this.maxNdefLength;
        details.totalMemory = this.dataStart;
        details.version = cardVersion;
        details.cardName = getTagName();
        details.deliveryType = getTagDeliveryType();
        // The vendor ID is the fixed value 4 for every NTagI2C.
        details.vendorID = 4;

        // When the reader reports no protocol details, uid, atqa, sak and maxTranscieveLength keep
        // their defaults (null, null, 0, -1).
        ProtocolDetails pd = this.getReader().getProtocolDetails();
        if (pd != null) {
            details.uid = pd.uid;
            details.atqa = pd.atqa;
            details.sak = pd.sak;
            details.maxTranscieveLength = pd.maxTransceiveLength;
        }

        return details;
    }

    /**
     * Returns get version.
     */
    @Override
    public byte[] getVersion() throws SmartCardException, java.io.IOException {
        // Sends the single command byte 0x60 and returns the reply as transceiveChecked delivers
        // it, with no parsing.
        return transceiveChecked(new byte[]{(byte) 0x60});
    }


    /**
     * Reads fromPage through toPage with a single 0x3A command instead of one READ per four pages.
     */
    @Override
    public byte[] fastRead(int fromPage, int toPage) throws SmartCardException, java.io.IOException {

        // Both ends go through checkPageIndex before the command is built. Each page number is
        // then cast to one byte, so only 0..255 pass unchanged.
        checkPageIndex(fromPage);
        checkPageIndex(toPage);

        return (transceiveChecked(new byte[]{(byte) 0x3A, (byte) fromPage, (byte) toPage}));
    }


    /**
     * Selects sectorId on the tag with a two-command exchange, then reloads firstUserPage,
     * lastUserPage, maxPage, minPage and minWritablePage for the sector recorded in currentSector.
     */
    @Override
    public void sectorSelect(byte sectorId) throws SmartCardException, java.io.IOException {

        // A request for the sector already recorded costs no tag exchange. This depends on
        // currentSector matching the tag.
        if (this.currentSector != sectorId) {

            // 1K accepts sectors 0 and 3 only, and 2K also accepts 1. Other types are not
            // validated here.
            if (this.getType() == NTagType.NTAGI2C1K) {
                if ((sectorId != 0x00) && (sectorId != 0x03))
                    throw new SmartCardException(
                            decodeString((byte)(encodedTable[3]), 443, (byte)-(encodedTable[10])),
                            2);
            } else if (this.getType() == NTagType.NTAGI2C2K) {
                if ((sectorId != 0x00) && (sectorId != 0x03) && (sectorId != 0x01))
                    throw new SmartCardException(
                            decodeString((byte)(-encodedTable[74]), 884, (byte)-(encodedTable[10])),
                            2);
            }


            // First step: command 0xC2 with argument 0xFF. If this throws, the exception
            // propagates and currentSector and the limits are unchanged.
            transceiveChecked(new byte[]{(byte) 0xC2, (byte) 0xFF});


            // Second step: the sector number followed by three zero bytes. The catch takes any
            // Throwable, so a reply that comes back without error leaves currentSector, and the
            // limits chosen below, at the earlier sector.
            try {
                // The current sector is updated only when this command fails
                transceiveChecked(new byte[]{(byte) sectorId, (byte) 0x00, (byte) 0x00, (byte) 0x00});
            } catch (Throwable e) {
                this.currentSector = sectorId;
            }

            // The limits are chosen from currentSector, not from sectorId. For example, after a 2K
            // tag moves to sector 1, the user pages become 0x00..0xDF and minWritablePage drops to
            // 0.
            if (this.getType() == NTagType.NTAGI2C2K) {
                switch (this.currentSector) {
                    case 0:
                        this.firstUserPage = 0x04;
                        this.lastUserPage = 0xFF;
                        this.maxPage = 0xFF;
                        this.minPage = 0;
                        this.minWritablePage = 2;
                        break;

                    case 1:
                        this.firstUserPage = 0x000;
                        this.lastUserPage = 0x000 + 0xDF;
                        this.maxPage = 0xE9;
                        this.minPage = 0;
                        this.minWritablePage = 0;
                        break;

                    // Sector 3 narrows every limit to pages 0xF8..0xF9, the range getSessionBytes
                    // reads.
                    case 3:
                        this.firstUserPage = 0xF8;
                        this.lastUserPage = 0xF9;
                        this.maxPage = 0xF9;
                        this.minPage = 0xF8;
                        this.minWritablePage = 0xF8;
                        break;

                    // Any other recorded sector number raises the same message as the 2K
                    // validation above.
                    default:
                        throw new SmartCardException(
                                decodeString((byte)(-encodedTable[74]), 884, (byte)-(encodedTable[10])),
                                2);
                }
            } else if (this.getType() == NTagType.NTAGI2C1K) {
                switch (this.currentSector) {
                    case 0:
                        this.firstUserPage = 0x04;
                        this.lastUserPage = 0xE1;
                        this.maxPage = 0xE9;
                        this.minPage = 0;
                        this.minWritablePage = 2;
                        break;

                    case 3:
                        this.firstUserPage = 0xF8;
                        this.lastUserPage = 0xF9;
                        this.maxPage = 0xF9;
                        this.minPage = 0xF8;
                        this.minWritablePage = 0xF8;
                        break;

                    default:
                        throw new SmartCardException(
                                decodeString((byte)(encodedTable[3]), 443, (byte)-(encodedTable[10])),
                                2);
                }
            }
        }
    }


    /**
     * On 2K, sectors 0 and 1 are wiped in turn and the caller's sector is selected again. On 1K
     * only the current sector's pages are wiped.
     */
    @Override
    public void clear() throws SmartCardException, java.io.IOException {

        if (this.type == NTagType.NTAGI2C2K) {

            // Saved before the first sectorSelect, because that call changes currentSector.
            int currentSec = this.currentSector;
            sectorSelect((byte) 0x00);

            // clearAllPages works from the limits sectorSelect has just loaded, so the sector
            // switch must come before it.
            super.clearAllPages();

            sectorSelect((byte) 0x01);

            super.clearAllPages();

            sectorSelect((byte) currentSec);

        } else {

            // On 1K no sector switch happens, so the pages cleared are those of whatever sector is
            // selected.
            super.clearAllPages();

        }
    }

    /**
     * Lock block of page, for Dynamic Locking.
     *
     * @param pageNum page to be locked.
     */
    @Override
    public void lockBlockOfPage(int pageNum) throws SmartCardException, java.io.IOException {

        // Saved so the caller's sector can be selected again after the lock page is written in
        // sector 1.
        int sec = this.currentSector;
        int sectorBasePageNum = 0;

        // On 2K, pages are numbered across both sectors: page p in sector 1 becomes 256 + p, so
        // each lock bit covers one range of that combined numbering.
        if (this.getType() == NTagType.NTAGI2C2K) {
            sectorBasePageNum = 0xFF + 1;
            if (this.currentSector == 0x01) {
                pageNum = pageNum + sectorBasePageNum;
            }
        }

        // Rejects the lock page itself, pages 0..15, and pages past the current sector's last user
        // page, all shifted by 256 on 2K. On 1K, page 0xE2 and page 0x0F both throw, and page 0x20
        // passes.
        if ((pageNum == (this.dynamicLockPage + sectorBasePageNum)) || (pageNum < 16)
                || (pageNum > (this.lastUserPage + sectorBasePageNum))) {
            // The message joins decodeString pieces with lastUserPage and dynamicLockPage, so it
            // shows the valid bounds.
            throw new SmartCardException(
                    decodeString((byte)(seedValue >>> 2), (short) (seedValue | 0x20), (byte)-(encodedTable[133]))
                            + this.lastUserPage
                            + decodeString((byte)(encodedTable[20]), 628, (byte)(encodedTable[36]))
                            + decodeString((byte)(encodedTable[86]), 680, (byte)(encodedTable[36]))
                            + this.dynamicLockPage,
                    2);
        }

        boolean switchSector = false;
        // On a 2K tag the lock page is in sector 1, which is selected first. The lock page is
        // read only when nothing is cached.
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
            sectorSelect((byte) 0x01);
            switchSector = true;
        }
        // After the first read, cachedPageData is reused for every later lock call, and each write
        // below replaces it with the updated copy.
        if (cachedPageData == null) {
            cachedPageData = read(this.dynamicLockPage);
        }

        byte[] tempReadData = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // Block number is (p - 16) / 16. Page 0x40 (64) gives block 3, so bit 3 of byte 0 (mask
        // 0x08) is set. Page 0xA0 (160) gives block 9, so bit 1 of byte 1 (mask 0x02) is set.
        int blockNumber = (pageNum - 16) / this.lockBlockSize;

        int byteCord = blockNumber / 8;
        tempReadData[byteCord] = (byte) (tempReadData[byteCord] | (0x01 << (blockNumber % 8)));

        // All four bytes are written in one page write, so the bits not being set are written back
        // with their cached values.
        writePage(this.dynamicLockPage, Arrays.copyOfRange(tempReadData, 0, 4), true);

        // The cache takes the new bits only after the write returns. If writePage throws, the
        // cache keeps the old ones.
        cachedPageData = tempReadData;
        if (this.getType() == NTagType.NTAGI2C2K) {
            // The sector is restored only if this call switched it.
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Check if a given page is locked.Covers Static and Dynamic locks.
     *
     * @param pageNum
     * @return true if the said page is locked.
     */
    @Override
    public boolean isPageLocked(int pageNum) throws SmartCardException, java.io.IOException {
        // Pages 3..15 go to the base class's static-lock check. Every other page goes to the
        // dynamic check, which throws for pages 0..2 and for pages past the last user page.
        if ((pageNum <= 15) && (pageNum >= 3)) {
            return super.isPageLocked(pageNum);
        } else {
            return isBlockOfPageLocked(pageNum);
        }
    }

    /**
     * Checks if block of a given page is locked. For Dynamic locking supported
     * only.
     *
     * @param pageNum
     * @return true if the block containing the given page is locked.
     */
    @Override
    public boolean isBlockOfPageLocked(int pageNum) throws SmartCardException, java.io.IOException {
        // Uses the same page renumbering and bounds as lockBlockOfPage, so the same page numbers
        // throw here.
        int sec = this.currentSector;
        int sectorBasePageNum = 0;
        if (this.getType() == NTagType.NTAGI2C2K) {
            sectorBasePageNum = 0xFF + 1;
            if (this.currentSector == 0x01) {
                pageNum = pageNum + sectorBasePageNum;
            }
        }

        if ((pageNum == (this.dynamicLockPage + sectorBasePageNum)) || (pageNum < 16)
                || (pageNum > (this.lastUserPage + sectorBasePageNum))) {
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[132]), 810, (byte)-(encodedTable[152]))
                            + this.lastUserPage
                            + decodeString((byte)(encodedTable[20]), 628, (byte)(encodedTable[36]))
                            + decodeString((byte)(encodedTable[86]), 680, (byte)(encodedTable[36]))
                            + this.dynamicLockPage,
                    2);
        }

        boolean switchSector = false;
        // Unlike the lock writers, this switches sector only when the lock page must be read. A
        // cached copy answers without any tag exchange.
        if (cachedPageData == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }

            cachedPageData = read(this.dynamicLockPage);
        }

        byte[] tempReadData = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // The same block formula as lockBlockOfPage: page 0x40 tests mask 0x08 in byte 0.
        int blockNumber = (pageNum - 16) / this.lockBlockSize;
        byte mask = (byte) (0x01 << (blockNumber % 8));

        boolean isLocked;
        int byteCord = blockNumber / 8;
        // The page counts as locked only when that single bit is set. Other bits in the byte do
        // not matter.
        if ((tempReadData[byteCord] & mask) == mask)
            isLocked = true;
        else
            isLocked = false;

        // Restores the caller's sector only if the read above switched away from it.
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }

        return isLocked;
    }


    /**
     * Sets the byte-2 bit for the group of lockBlockGroup × lockBlockSize pages that contains
     * pageNum. The bounds check and sector handling match lockBlockOfPage.
     */
    @Override
    public void blockDynamicLocking(int pageNum) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        int sectorBasePageNum = 0;
        if (this.getType() == NTagType.NTAGI2C2K) {
            sectorBasePageNum = 0xFF + 1;
            if (this.currentSector == 0x01) {
                pageNum = pageNum + sectorBasePageNum;
            }
        }

        if ((pageNum == (this.dynamicLockPage + sectorBasePageNum)) || (pageNum < 16)
                || (pageNum > (this.lastUserPage + sectorBasePageNum))) {
            throw new SmartCardException(
                    decodeString((byte)(seedValue >>> 2), (short) (seedValue | 0x20), (byte)-(encodedTable[133]))
                            + this.lastUserPage
                            + decodeString((byte)(encodedTable[20]), 628, (byte)(encodedTable[36]))
                            + decodeString((byte)(encodedTable[86]), 680, (byte)(encodedTable[36]))
                            + this.dynamicLockPage,
                    2);
        }

        boolean switchSector = false;
        // On 2K the sector switch happens even when the lock page is cached, because the write
        // below must reach sector 1.
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
            sectorSelect((byte) 0x01);
            switchSector = true;
        }
        if (cachedPageData == null) {
            cachedPageData = read(this.dynamicLockPage);
        }

        byte[] tempReadData = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // 2 × 16 = 32 pages per bit. Page 0x40 (64) gives (64 - 16) / 32 = 1, mask 0x02. Page 0xE0
        // (224) gives 208 / 32 = 6, mask 0x40.
        int pages = this.lockBlockGroup * this.lockBlockSize;
        int blockNumber = (pageNum - 16) / pages;
        int mask = 0x01 << blockNumber;

        // Only byte 2 changes. Bytes 0, 1 and 3 are written back from the cache as they were.
        tempReadData[2] = (byte) (tempReadData[2] | mask);

        writePage(this.dynamicLockPage, Arrays.copyOfRange(tempReadData, 0, 4), true);

        cachedPageData = tempReadData;

        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }


    /**
     * Returns the 8 configuration bytes, reading the tag only while cachedBytes is empty.
     */
    @Override
    public byte[] getConfigBytes() throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;
        // With cachedBytes already loaded, no sector switch and no tag exchange take place.
        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            // The READ reply covers four pages. Only the first 8 bytes, pages configPage and
            // configPage + 1, are kept.
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
            // 0x30 is the "command"; configPage is the page no. whose data we want to read.
        }


        // A copy is returned, so a caller changing the result does not change cachedBytes.
        byte[] confbytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
        return confbytes;
    }

    /**
     * Replaces all 8 configuration bytes across the two configuration pages.
     */
    @Override
    public void writeConfigBytes(byte[] confByte) throws SmartCardException, java.io.IOException {
        // The length check runs before any sector switch or tag exchange, so a bad length leaves
        // the tag and the cache untouched.
        if (confByte.length != 8) {
            throw new SmartCardException(
                    decodeString((byte)-(encodedTable[74]), 541, (byte)-(encodedTable[196])),
                    2);
        }

        int sec = this.currentSector;
        boolean switchSector = false;
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
            sectorSelect((byte) 0x01);
            switchSector = true;
        }
        // Two separate page writes. If the second throws, the first page has already changed on
        // the tag while cachedBytes still holds the earlier bytes.
        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);
        writePage(this.configPage + 1, Arrays.copyOfRange(confByte, 4, 8), true);

        // The caller's array itself becomes the cache, so later changes the caller makes to it
        // also change cachedBytes.
        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }



    /**
     * Reads 8 session bytes from sector 3 on every call, with no caching, then selects the
     * previous sector again.
     */
    @Override
    public byte[] getSessionBytes() throws SmartCardException, java.io.IOException {
        int prevSector = this.currentSector;
        // When the previous sector is already 3, this call and the reselect below both return
        // without contacting the tag.
        sectorSelect((byte) 0x03);

        byte[] readData = Arrays.copyOfRange(
                transceiveChecked(new byte[]{(byte) 0x30, (byte) this.sessionPage}), 0,
                8);
        sectorSelect((byte) prevSector);

        return readData;
    }



    /**
     * Sets or clears bit 7 of config byte 0.
     */
    @Override
    public void enableSoftResetI2cRepeatedStart(boolean enable)
            throws SmartCardException, java.io.IOException {

        int sec = this.currentSector;
        boolean switchSector = false;

        // The pattern shared by the config setters: load cachedBytes if needed (switching to
        // sector 1 on 2K only for that read), change a copy, write the affected page, then make
        // the copy the cache.
        if (cachedBytes == null) {

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            // 1000 0000 => 80
            confByte[0] = (byte) (confByte[0] | 0x80);
        } else {
            // 0111 1111 => 7f
            confByte[0] = (byte) (confByte[0] & 0x7f);
        }
        // Byte 0 lies in the first configuration page, so only that page is written.
        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Sets bit 0 of config byte 5 to enable. Disabling writes 0x00 to the whole byte.
     */
    @Override
    public void enableI2CClockStretching(boolean enable) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);

        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            confByte[5] = (byte) (confByte[5] | 0x01);
        } else {
            // This clears every bit of byte 5, not only bit 0.
            confByte[5] = (byte) 0x00;
        }

        // Byte 5 lies in the second page, so configPage + 1 is written with bytes 4..7.
        writePage(this.configPage + 1, Arrays.copyOfRange(confByte, 4, 8), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Sets or clears bit 6 (0x40) of config byte 0. setSRamMirrorPage throws while this bit is set
     * in the cached bytes.
     */
    @Override
    public void enablePassMode(boolean enable) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            confByte[0] = (byte) (confByte[0] | 0x40);
        } else {
            // 0xbf keeps every bit except bit 6, e.g. 0xC3 & 0xBF = 0x83.
            confByte[0] = (byte) (confByte[0] & 0xbf);
        }

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Sets or clears bit 1 (0x02) of config byte 0.
     */
    @Override
    public void enableSRamMirroring(boolean enable) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }
        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            // 0xfd keeps every bit except bit 1 when disabling, e.g. 0x03 & 0xFD = 0x01.
            confByte[0] = (byte) (confByte[0] | 0x02);
        } else {
            confByte[0] = (byte) (confByte[0] & 0xfd);
        }

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);
        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Stores the mirror page number in config byte 2. The check that follows runs on the cached
     * value of byte 0.
     */
    @Override
    public void setSRamMirrorPage(int nfcPageId) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;
        if (cachedBytes == null) {

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        // Only the low 8 bits are kept, e.g. 0x1F8 becomes 0xF8.
        confByte[2] = (byte) nfcPageId;

        byte confByte0 = (byte) (confByte[0] & (byte) 0x40);
        // This rejects the write while pass-through mode (bit 6) is on. The sector is restored
        // before the exception is thrown, and the cache is left untouched.
        if ((confByte0) != 0) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
            throw new SmartCardException(
                    decodeString(112, 328, (byte)(encodedTable[3])),
                    2);
        }

        // Byte 2 lies in the first page, so only that page is written.
        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Replaces bits 2 and 3 of config byte 0 with the option code. Example: byte 0 = 0x0D with
     * BY_SELECTION_OF_TAG gives 0x0D & 0xF3 = 0x01, then 0x01 | 0x08 = 0x09.
     */
    @Override
    public void setConfigFDON(FieldDetectOnOptions options) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        confByte[0] = (byte) (confByte[0] & 0xf3);
        // Logs byte 0 at DEBUG level after the clear and again after the set, so both steps can be
        // checked.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[107]), 210, (byte)-(encodedTable[152]))
                        + CustomModules.getUtility().dumpBytes(new byte[]{confByte[0]}));
        confByte[0] = (byte) (confByte[0] | (options.value << 2));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[405] + 1), 689, (byte)-(encodedTable[152]))
                        + CustomModules.getUtility().dumpBytes(new byte[]{confByte[0]}));

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        // No type check here, but switchSector can only be true on 2K, as it is set only inside
        // the 2K branch.
        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }

    /**
     * Replaces bits 4 and 5 of config byte 0. Example: 0xFF & 0xCF = 0xCF; FULL_NDEF_MESG_READ
     * (0x02 << 4 = 0x20) then gives 0xEF.
     */
    @Override
    public void setConfigFDOFF(FieldDetectOFFOptions options) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        confByte[0] = (byte) (confByte[0] & 0xcf);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[323]), 939, (byte)-(encodedTable[152]))
                        + CustomModules.getUtility().dumpBytes(new byte[]{confByte[0]}));
        confByte[0] = (byte) (confByte[0] | (options.value << 4));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[249] - 1), 1035, (byte)-(encodedTable[152]))
                        + CustomModules.getUtility().dumpBytes(new byte[]{confByte[0]}));

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }

    /**
     * Sets or clears bit 0 of config byte 0; 0xfe keeps the other seven bits.
     */
    @Override
    public void enablePassModeDataDirection(boolean enable) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            confByte[0] = (byte) (confByte[0] | 0x01);
        } else {
            confByte[0] = (byte) (confByte[0] & 0xfe);
        }

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }

    /**
     * On 2K this always switches to sector 1, whatever the cache state. It returns the bytes of
     * pages 0xF0..0xFF.
     */
    @Override
    public byte[] readFixedSramMirrorData() throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
            sectorSelect((byte) 0x01);
            switchSector = true;
        }

        byte[] sramData = null;
        // The loop runs with page 0xF0, 0xF4, 0xF8 and 0xFC: four READs of four pages each, 64
        // bytes in page order.
        for (int page = 0xF0; page < 0xFF; page += 4) {
            sramData = CustomModules.getUtility().append(new byte[][]{sramData,
                    transceiveChecked(new byte[]{(byte) 0x30, (byte) page})});
        }

        if (switchSector) {
            sectorSelect((byte) sec);
        }
        return sramData;
    }

    /**
     * Writes the low 8 bits of pageNum to config byte 1.
     */
    @Override
    public void setLastNDEFPage(int pageNum) throws SmartCardException, java.io.IOException {
        // The page is checked against the limits of the sector current at entry, before any switch
        // to sector 1.
        checkWritablePage(pageNum);
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        confByte[1] = (byte) pageNum;

        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);

        cachedBytes = confByte;
        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }

    /**
     * Writes the watchdog timeout: LSB to config byte 3, the last byte of the first page, and MSB
     * to byte 4, the first byte of the second page.
     */
    @Override
    public void setWatchDogTimer(byte timeOut_LSB, byte timeOut_MSB) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;

        if (cachedBytes == null) {

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        confByte[3] = timeOut_LSB;
        confByte[4] = timeOut_MSB;

        // Bytes 3 and 4 fall on both configuration pages, so both pages are written.
        writePage(this.configPage, Arrays.copyOfRange(confByte, 0, 4), true);
        writePage(this.configPage + 1, Arrays.copyOfRange(confByte, 4, 8), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }

    /**
     * Stores lockOptions in config byte 6, which lies in the second configuration page.
     */
    @Override
    public void configRegLock(byte lockOptions) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;
        if (cachedBytes == null) {
            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x01)) {
                sectorSelect((byte) 0x01);
                switchSector = true;
            }
            cachedBytes = Arrays
                    .copyOfRange(
                            transceiveChecked(new byte[]{(byte) 0x30, (byte) this.configPage}),
                            0, 8);
        }

        byte[] confByte = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        confByte[6] = lockOptions;

        // Only configPage + 1 (bytes 4..7) is written; the first page is left as it is.
        writePage(this.configPage + 1, Arrays.copyOfRange(confByte, 4, 8), true);

        cachedBytes = confByte;
        if (this.getType() == NTagType.NTAGI2C2K) {
            if (switchSector) {
                sectorSelect((byte) sec);
            }
        }
    }



    /**
     * Reads the NDEF TLV that starts at the first user page and returns its value part as an
     * NdefMessage.
     */
    @Override
    public INdefMessage readNDEF() throws SmartCardException, java.io.IOException, FormatException {
        int sec = this.currentSector;
        boolean switchSector = false;

        // On 2K the NDEF data begins in sector 0, so that sector is selected first.
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x00)) {
            sectorSelect((byte) 0x00);
            switchSector = true;
        }

        // Both checks run after the switch to sector 0, so they read that sector's data.
        if (!isT2T())
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[318]), 185, (byte)-(encodedTable[152])),
                    2);


        if (!tryLoadCapabilityContainer(true, false))
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[56]), 164, (byte)(encodedTable[81])),
                    2);


        // Each read covers four pages (16 bytes); byte 0 must be TLV type 0x03.
        byte[] firstPageData = read(this.firstUserPage);


        if (firstPageData[0] != 0x03) {
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[167] + 1), 732, (byte)-(encodedTable[108])),
                    2);
        }

        int ndefLength;

        // Length byte 0xFF marks the three-byte length form. Bytes 2 and 3 are passed to
        // bytesToInt in reverse order, matching writeNDEF, which reverses the output of
        // intToBytes.
        if (firstPageData[1] == (byte) 0xFF) {
            ndefLength = CustomModules.getUtility()
                    .bytesToInt(new byte[] { firstPageData[3], firstPageData[2] });
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                    decodeString((byte)-(encodedTable[366]), 596, (byte)-(encodedTable[108])) + ndefLength);
        } else {
            ndefLength = CustomModules.getUtility()
                    .bytesToInt(new byte[] { firstPageData[1] });
        }

        byte[] messageTLV = new byte[] {};
        int tlvLength;
        // The header is 4 bytes (0x03, 0xFF and two length bytes) from length 255 up, and
        // otherwise 2 bytes (0x03 and one length byte). A 300-byte message gets 4 and a 100-byte
        // one gets 2.
        if (ndefLength >= 255) {
            tlvLength = 4;
        } else {
            tlvLength = 2;
        }


        // The shift binds before the comparison: (256 - 4) << 2 = 1008 bytes, the space in sector
        // 0 from page 4. Longer TLVs read all of sector 0 and then continue in sector 1.
        if ((ndefLength + tlvLength) > (256 - this.firstUserPage) << 2) {
            // From 0x04 to 0xFF in steps of 4 is 63 reads of 16 bytes, 1008 bytes in all.
            for (int i = this.firstUserPage; i <= this.lastUserPage; i += 4) {
                messageTLV = CustomModules.getUtility().append(new byte[][]{messageTLV, read(i)});
            }


            // switchSector is set so the sector recorded at entry is selected again at the end.
            sectorSelect((byte) 0x01);
            switchSector = true;
        }


        // The bytes still to read: the whole length for short messages, or ndefLength minus 1008
        // after the sector-0 sweep.
        int remainMsg = ndefLength - messageTLV.length;
        int currentPage = 0;
        // Example: ndefLength 100 and tlvLength 2 give 102 / 16 = 6 full reads. Then 102 % 16 = 6
        // > 0 adds a seventh, for 112 bytes.
        int totalPages = (remainMsg + tlvLength) / 16;
        int nextPage = 0;

        for (currentPage = 0; currentPage < totalPages; currentPage++) {
            // Reads start at firstUserPage of the selected sector, which is page 0x00 after a
            // switch to sector 1 on 2K.
            nextPage = this.firstUserPage + (currentPage << 2); // each read returns 4 pages of 4 bytes each
            messageTLV = CustomModules.getUtility().append(new byte[][]{messageTLV, read(nextPage)});
        }

        if (((remainMsg + tlvLength) % 16) > 0) {
            nextPage = this.firstUserPage + (currentPage << 2);
            messageTLV = CustomModules.getUtility().append(new byte[][]{messageTLV, read(nextPage)});
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)-(encodedTable[19]), 639, (byte)-(encodedTable[108])) + messageTLV.length);


        // Drops the header and any bytes after the message. For the 100-byte case this keeps
        // indexes 2..101.
        byte[] ndefMsg = Arrays.copyOfRange(messageTLV, tlvLength, ndefLength + tlvLength);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[405]), 100, (byte)-(encodedTable[108])) + ndefMsg.length);


        // Restores the sector that was current on entry if any switch happened above.
        if (switchSector) {
            sectorSelect((byte) sec);
        }

        return new NdefMessage(ndefMsg);
    }





    /**
     * Writes the message as an NDEF TLV (0x03, length, data) from the first user page. On 2K it
     * continues into sector 1 when it passes page 0xFF.
     */
    @Override
    public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException, java.io.IOException {
        int sec = this.currentSector;
        boolean switchSector = false;
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x00)) {
            sectorSelect((byte) 0x00);
            switchSector = true;
        }

        // Logs the message bytes at DEBUG level before any checks, so rejected messages are logged
        // too.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[328]), 980, (byte)-(encodedTable[492]))
                        + CustomModules.getUtility().dumpBytes(ndefMessage.toByteArray()));


        // flags & checks
        if (!isT2T()) {
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[318]), 185, (byte)-(encodedTable[152])),
                    2);
        }

        if (!tryLoadCapabilityContainer(false, true)) {
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[952]), 142, (byte)(seedValue >>> 2)),
                    2);
        }

        // Messages over maxNdefLength (888 bytes on 1K, 1904 on 2K) are rejected before anything
        // is written.
        if (ndefMessage.toByteArray().length > this.maxNdefLength) {
            throw new SmartCardException(String.format(
                    decodeString(44, 494, (byte)-(encodedTable[108])),
                    this.maxNdefLength), 2);
        }

        byte[] messageHeader;

        // Lengths at or above bytesToInt({0xff}) get header 0x03 0xFF and two length bytes;
        // shorter ones get 0x03 and a one-byte length.
        if (ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] { (byte) 0xff })) {
            // The two length bytes come from intToBytes and are reversed. readNDEF undoes this by
            // passing them to bytesToInt in swapped order.
            messageHeader = CustomModules.getUtility()
                    .append(new byte[][] { { 0x03, (byte) 0xff },
                            CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndefMessage
                                    .toByteArray().length, 2)) });
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                    decodeString((byte)(encodedTable[240]), 670, (byte)-(encodedTable[108]))
                            + CustomModules.getUtility().dumpBytes(messageHeader));
        } else {
            messageHeader = new byte[] { 0x03,
                    (byte) ndefMessage.toByteArray().length };
        }
        // The header followed by the message, e.g. 2 + 10 = 12 bytes for a 10-byte message.
        byte[] messageNLEN = CustomModules.getUtility().append(new byte[][] { messageHeader,
                ndefMessage.toByteArray() });
        int currentPage = 0;
        int i = 0;


        // Writes one 4-byte page per step: the 12-byte example fills pages 4, 5 and 6.
        while (i < (messageNLEN.length / 4)) {
            // Past page 0xFF the tag moves to sector 1, and currentPage restarts at 0. Since
            // sectorSelect sets firstUserPage to 0x00 there, writing continues at page 0.
            if (this.firstUserPage + currentPage > 0xFF) {
                sectorSelect((byte) 1);
                switchSector = true;
                currentPage = 0;
            }

            write(this.firstUserPage + currentPage,
                    Arrays.copyOfRange(messageNLEN, i * 4, (i * 4) + 4));

            i = i + 1;
            currentPage = currentPage + 1;
        }


        // A trailing partial page: the last length % 4 bytes are taken, and copyOfRange pads them
        // with zeros to 4. A 13-byte TLV writes its last byte to page 7 as b, 0, 0, 0.
        if ((messageNLEN.length % 4) > 0) {
            messageNLEN = Arrays.copyOfRange(messageNLEN, messageNLEN.length
                    - (messageNLEN.length % 4), messageNLEN.length);
            write(currentPage + this.firstUserPage,
                    Arrays.copyOfRange(messageNLEN, 0, 4));
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[318]), 1010, (byte)-(encodedTable[492])));

        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }




    /**
     * Requires a capability container, clears the user pages, then writes an empty NDEF TLV (0x03,
     * length 0) to the first user page.
     */
    @Override
    public void formatT2T() throws SmartCardException, java.io.IOException {
        boolean switchSector = false;
        int sec = this.currentSector;
        if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x00)) {
            sectorSelect((byte) 0x00);
            switchSector = true;
        }

        // Called with forceReadFromTag and verifyTagType both true; a false result stops the
        // format before anything is cleared.
        if (!tryLoadCapabilityContainer(true, true)) {
            throw new SmartCardException(
                    decodeString((byte)(encodedTable[167] + 1), (short) encodedTable[36], (byte)(encodedTable[107])),
                    2);
        }


        // On 2K, clear() selects the sector current when it was called, here sector 0, so the
        // write below lands at page 0x04 on either type.
        clear();
        write(this.firstUserPage, new byte[] { 0x03, 0x00, 0x00, 0x00 });

        if (switchSector) {
            sectorSelect((byte) sec);
        }
    }




    /*
     * (non-Javadoc)
     *
     * @see
     * com.ralvelor.nfclib.ntag.NTag#tryLoadCapabilityContainer(boolean
     * , boolean)
     */
    @Override
    boolean tryLoadCapabilityContainer(boolean forceReadFromTag, boolean verifyTagType) {
        // On 2K, when no container is cached, the base-class load runs in sector 0 and the
        // previous sector is then selected again. An exception from it or from a sector switch
        // gives false.
        boolean bRetVal = true;
        int sec = this.currentSector;

        if (this.cachedCapabilityContainer == null) {
            try {
                boolean switchSector = false;

                if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x00)) {
                    sectorSelect((byte) 0x00);
                    switchSector = true;
                }

                bRetVal = super.tryLoadCapabilityContainer(forceReadFromTag, verifyTagType);

                if (switchSector) {
                    sectorSelect((byte) sec);
                }
            } catch (Exception e) {
                bRetVal = false;
            }
        } else {
            // With a cached container no sector switch is needed, and the base-class call runs
            // without the try.
            bRetVal = super.tryLoadCapabilityContainer(forceReadFromTag, verifyTagType);
        }

        return bRetVal;
    }



    /**
     * Runs the base-class check in sector 0 on 2K. Any exception, including one from a sector
     * switch, gives false.
     */
    @Override
    public boolean isT2T() {
        boolean bRetVal = true;
        int sec = this.currentSector;

        try {
            boolean switchSector = false;

            if ((this.getType() == NTagType.NTAGI2C2K) && (this.currentSector != 0x00)) {
                sectorSelect((byte) 0x00);
                switchSector = true;
            }
            bRetVal = super.isT2T();

            if (switchSector) {
                sectorSelect((byte) sec);
            }
        } catch (Exception e) {
            bRetVal = false;
        }

        return bRetVal;
    }


    /**
     * Sets the static lock bits in page 2 and then bytes 0 and 1 of the dynamic lock page. No
     * sectorSelect is called, so both pages are addressed in the sector currently selected.
     */
    @Override
    public void makeCardReadOnly() throws SmartCardException, java.io.IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[952]), (short) encodedTable[314], (byte)-(encodedTable[53])));
        // Page 2 is read only when nothing is cached, so a second call reuses the data from the
        // first.
        if (staticLockCache == null) {
            staticLockCache = read(this.staticLockPage);
        }

        byte[] tempReadData = Arrays.copyOfRange(staticLockCache, 0, staticLockCache.length);
        // On a byte, compound |= narrows the int result back to a byte, so the upper four bits of
        // byte 2 are set and byte 3 becomes 0xFF.
        tempReadData[2] |= 0xf0;
        tempReadData[3] |= 0xff;


        writePage(this.staticLockPage, Arrays.copyOfRange(tempReadData, 0, 4), true);


        // Shares cachedPageData with the dynamic lock methods, so lock bits set earlier through
        // them are kept in this write.
        if (cachedPageData == null) {
            cachedPageData = read(this.dynamicLockPage);
        }

        tempReadData = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // Byte 0 becomes 0xFF on both types. Byte 1 gets 0x3F on 1K and 0x7F on 2K.
        tempReadData[0] = (byte)(tempReadData[0] | this.dynamicLockLowMask);
        tempReadData[1] = (byte)(tempReadData[1] | this.dynamicLockHighMask);

        writePage(this.dynamicLockPage, Arrays.copyOfRange(tempReadData, 0, 4), true);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[56]), 57, (byte)-(encodedTable[492]))
                        + "true");
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(encodedTable[36]), 250, (byte)-(encodedTable[108])),
                decodeString((byte)(encodedTable[56]), 789, (byte)(encodedTable[308])));

    }

    /**
     * Sets the static part first, through the inherited method, then the dynamic part.
     */
    @Override
    public void disableLockingAndConfiguration() throws SmartCardException, java.io.IOException {
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
    }

    /**
     * Sets bits in byte 2 of the dynamic lock page, the byte blockDynamicLocking uses.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, java.io.IOException {
        // Always reads the page from the tag. cachedPageData is neither used nor updated here.
        byte[] pageData = read(this.dynamicLockPage);

        byte[] tempReadData = Arrays.copyOfRange(pageData, 0, pageData.length);


        // On 1K, 0x7F sets bits 0..6, the bits blockDynamicLocking can reach there, since (0xE1 -
        // 16) / 32 = 6. On 2K all eight bits are set.
        if (this.type == NTagType.NTAGI2C1K)
            tempReadData[2] = (byte) (tempReadData[2] | 0x7f);
        else if (this.type == NTagType.NTAGI2C2K)
            tempReadData[2] = (byte) (tempReadData[2] | 0xff);


        writePage(this.dynamicLockPage, Arrays.copyOfRange(tempReadData, 0, 4), true); //Lock Bytes

    }

    // Rebuilds a string from the encoded table: each character differs from the previous one by a table entry.
    private static String decodeString(int length, int offset, int start) {

        // The output holds length + 4 bytes.
        byte[] out = new byte[length + 4];
        // The loop fills every slot but the last, using length + 3 table entries; the value after
        // the final step goes into the last slot.
        int last = out.length - 1;
        // The first output byte is start + 32.
        int value = start + 4 + 28;
        // Table reading begins four entries past offset.
        int index = offset + 4;

        int pos;
        for(pos = 0; pos != last; ++pos) {
            out[pos] = (byte)value;
            // Each step subtracts (entry + 1): a value of 100 with entry -3 gives 100 + 3 - 1 =
            // 102. Only the low 8 bits reach the output, so the running int may leave byte range.
            value = value + (-encodedTable[index]) - 1;
            ++index;
        }

        out[last] = (byte)value;

        // The String(byte[], int hibyte) constructor turns each byte into a char with high byte 0,
        // so each char is the byte read as 0..255, with no charset decoding. The result is
        // interned.
        return (new String(out, 0)).intern();

    }



}
