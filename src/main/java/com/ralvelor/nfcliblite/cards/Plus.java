/*
 * Wraps an Android tag that supports ISO-DEP in a sector-oriented card object, which authenticates
 * with AES-128 keys held in a software key store and reads and writes through the static plusCard
 * handle. getInstance must run first: it probes the tag, builds plusCard and keyStore, and returns
 * an instance only when the card reports itself as Plus. authenticate or personalizeSector then
 * records currentSector and caches the card MAC, and read and write work on that sector's first
 * blocks: writes put the cached MAC in front of the data, and reads drop the first three bytes.
 * plusCard, keyStore and nfcLib are static, so each successful getInstance replaces them for every
 * existing instance.
 */
package com.ralvelor.nfcliblite.cards;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.IsoDepReader;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.plus.PlusFactory;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthenticationException;

/**
 * Plus Card Operations API
 *
 *
 */
public final class Plus implements IPlus {

    /**
     * plus reference
     */
    private static IPlusX plusCard = null;

    /**
     * Instance of NxpNfcLib
     */
    private static NxpNfcLib nfcLib = null;

    /**
     * Keystore to retrieve the key
     */
    private static IKeyStore keyStore = null;

    /**
     * Application master key
     */
    private static final byte[] defaultKey = new byte[]{
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF
    };
    /**
     * Entries are used by decodeString as successive increments to a running value, and several
     * call sites also pass single entries from it as decodeString arguments.
     */
    private static final byte[] stringTable = {
            36, 44, -75, -16, -2, 11, 0, 14, -17, -1, //0
            13, -13, 20, 0, 19, -3, 5, -80, 48, 41, //10
            -6, -9, 5, 15, -80, 85, -9, 9, 8, -7, //20
            -6, -66, 68, 5, -67, 68, 5, 17, 5, -16, //30
            2, 11, -76, 19, -15, 67, 15, -8, -66, 21, //40
            8, -2, -1, -3, 19, -11, -35, 37, 43, -9, //50
            20, 2, -8, -4, -65, 45, 28, 22, -87, 46, //60
            27, 11, -5, 15, -10, -70, 79, 10, 0, 3, //70
            -82, 68, 5, -67, 24, -20, 68, 25, -3, -13, //80
            16, -81, 78, 5, 1, -5, -55, 31, 21, -17, //90
            -63, 82, 4, -11, -67, 75, -3, 22, -60, -24, //100 
            -2, -1, -3, 19, -11, -35, 50, 30, 11, 0, //110 
            -81, 70, -1, 21, -17, -63, 78, -5, 11, -5, //120 
            15, -10, -70, 79, 10, 0, 3, -82, 68, 5, //130 
            -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, //140 
            -76, 22, 3, -19, 68, 25, -3, -13, 16, -67, //150 
            -2, -1, -3, 19, -11, -35, 37, 43, -9, 20, //160 
            2, -8, -4, -65, 70, -1, 21, -17, -63, 78, //170 
            -5, 11, -5, 15, -10, -70, 79, 10, 0, 3, //180 
            -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, //190 
            -10, -5, 15, -76, 22, 3, -19, 68, 25, -3, //200 
            -13, 16, -67, 31, 21, -17, -63, 82, 4, -11, //210 
            -67, 28, -24, 31, 21, -17, -63, 28, -24, 20, //220 
            0, 19, -3, 5, -80, 80, 9, -6, -9, 5, //230 
            15, -80, 81, 8, 1, -82, 81, -7, -68, 84, //240 
            -15, 15, -5, 0, -53, 2, 2, -40, 52, -1, //250 
            2, -11, 11, 8, -31, 20, 0, 19, -3, 5, //260 
            -34, 41, -6, -9, 5, 15, -80, 28, -24, 29, //270 
            -1, 1, -5, -69, 67, 17, 2, -2, -1, -4, //280 
            0, 21, -9, 8, 1, -76, 43, -3, -20, 8, //290 
            -45, 39, 53, -19, 4, 13, 6, -9, 8, 1, //300 
            -76, 49, 22, 2, 20, -1, -11, 1, -52, 2, 2 //310 
    };

    /**
     * Builds a string of 54 - n bytes. The first byte is k + 68, and each following byte is the
     * previous one plus stringTable[l] - 2, where l starts at 299 - m and steps by one. n must be
     * below 54 so that at least one byte is produced, and 298 - m plus the output length must stay
     * inside the table.
     */
    private static String decodeString(short k, short m, int n) {
        byte[] blah = stringTable;
        int i = -1;
        int l = 298 - m;
        int j = 54 -n;
        int p = k+68;
        byte[] q = new byte[j];
        // The loop exits from inside after writing index o, the last slot, so the table is read
        // one time fewer than bytes are written.
        for(int o = j-1; ;){
            i += 1;
            q[i] = (byte)p;
            if(i == o) break;
            l += 1;
            p = p+blah[l]-2;
        }
        // The hibyte String constructor uses each byte as the low eight bits of a char with a zero
        // high byte, so negative bytes become chars 0x80 to 0xFF. intern returns the canonical
        // instance.
        return new String(q, 0).intern();
    }

    /**
     * Initialize the plus card
     *
     * @param tag
     * @return IPlus
     */
    public static IPlus getInstance(Tag tag) {
        // Stays null unless every step below succeeds, so callers must check for null.
        Plus handle = null;
        LibraryManager libMgr = new LibraryManager();

        // ATQA and SAK are read here through NfcA before any ISO-DEP session is opened, and they
        // are passed to the reader below.
        NfcA myNfcA = NfcA.get(tag);
        byte[] atqs = myNfcA.getAtqa();
        short sak = myNfcA.getSak();
        try {
            // A failure to close is only logged, so setup continues with the values already read.
            myNfcA.close();
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);
        }
        // Android returns null here for tags without ISO-DEP, and getInstance then returns null.
        IsoDep myIso14443_4 = IsoDep.get(tag);
        if (null != myIso14443_4) {
            IsoDepReader myIso = new IsoDepReader(myIso14443_4, atqs, sak);
            libMgr.setApduHandler(new AndroidApduHandler(myIso));
            libMgr.setLogger(new NxpLogUtils());
            ProtocolDetails protocolDetails = new ProtocolDetails();
            protocolDetails.historicalBytes = myIso14443_4.getHistoricalBytes();
            protocolDetails.uid = myIso14443_4.getTag().getId();
            // The SAK is read again through a fresh NfcA view of the same tag for the protocol
            // details.
            protocolDetails.sak = NfcA.get(myIso14443_4.getTag()).getSak();
            // The factory gets the library's support modules and the tag's historical bytes, UID
            // and SAK. The result goes to the static field, so any older instances now use this
            // card.
            plusCard = PlusFactory.getInstance().getPlusX(libMgr.getSupportModules(), protocolDetails);
            /**
             * Close the previous session and start a new one.
             */

            try {
                // Errors are only logged, so isCardPlus below runs even if the reconnect failed.
                myIso14443_4.close();
                myIso14443_4.connect();
            } catch (IOException e) {
                NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);
            }
            // Cards that do not report Plus leave handle null, although plusCard has already been
            // replaced.
            if (plusCard.isCardPlus()) {
                try {
                    myIso14443_4.close();
                } catch (IOException e) {
                    NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);
                }

                try {
                    // Key slot 1 is set to the all-0xFF default key. authenticate uses slot 0, and
                    // updateApplicationMasterKey later overwrites slots 1 and 2.
                    keyStore = KeyStoreFactory.getInstance().getSoftwareKeyStore();
                    keyStore.formatKeyEntry(1, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
                    keyStore.setKey(1, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, defaultKey);
                } catch (SmartCardException e) {
                    NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);
                    // A key store failure returns null, so no instance exists without a usable
                    // keyStore.
                    return handle;
                }

                // The constructor assigns nfcLib, so this must come before loadKeyStore. Reversing
                // the two lines would dereference a null nfcLib on the first call.
                handle = new Plus();
                nfcLib.loadKeyStore(keyStore);
            }

        }
        // Null when the tag lacks ISO-DEP, the card is not Plus, or the key store setup failed.
        return handle;
    }

    /**
     * Cache data
     */
    private byte[] cachedData = null;

    /**
     * Current operating sector
     */
    private byte currentSector = 0;

    /**
     * Auth type
     */
    private IPlusX.AuthType authType = IPlusX.AuthType.AES;

    /**
     * Private Constructor
     */
    private Plus() {
        // The static library handle is refreshed on every construction and is shared by all
        // instances.
        nfcLib = NxpNfcLib.getInstance();
    }

    /**
     * Personalize a Sector
     *
     * @param sectorNum
     * @param cardMac
     * @param newAmk
     * @throws SmartCardException
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws AuthenticationException
     */
    @Override
    public final void personalizeSector(byte sectorNum, byte[] cardMac, byte[] newAmk)
            throws SmartCardException,
            GeneralSecurityException,
            IOException,
            AuthenticationException {

        /**
         * Section 1 -------------------------------------------------------------------------
         *
         * Section 1 authenticates with the default key and writes the card MAC to the first block
         * */

        if (sectorNum <= 0 || 39 < sectorNum) {
            // Only sectors 1 to 39 may be personalized. Error code 2 marks invalid arguments
            // throughout, and code 3 marks I/O or range failures.
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) (stringTable[23] | 0x110), (byte) stringTable[7]),
                    2);
        }

        /** Fetch the AMK: Default */
        byte[] amk = Plus.defaultKey;

        /** validate the sector number and then calculate address */
        int logicalAddress = 0;
        // The same 1 to 39 range is checked again on the widened int value.
        int sector = (int) sectorNum;
        if (sector <= 0 || 39 < sector) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) (stringTable[23] | 0x110), (byte) stringTable[7]),
                    2);
        }

        /** Deriving 16 bit address from 1 Byte */
        byte[] msbLsbAddress = Utilities.intToBytes((sector << 1), 1);

        /** empty derivation data to pass during authentication */
        byte[] derivData = new byte[0];

        /** Address is 2 bytes in Lsb order like (msb, lsb) */
        logicalAddress = 0x4000 | (0x00FF & msbLsbAddress[0]);

        /** Update the keyStore object */
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        // Slot 0 holds the default key, and authenticateSL3 below is given key number 0 with
        // version 0x00.
        keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, amk);


        /** Authenticate */
        try {
            // The logical address pairs high byte 0x40 with the byte for sector * 2. For example,
            // sector 3 gives 0x4006, the same value sectorToAddress returns.
            plusCard.authenticateSL3(true, logicalAddress, 0, (byte) 0x00, null, derivData);
            currentSector = sectorNum;
        } catch (IOException e) {
            // The original IOException is kept as the cause, and its message is prefixed to the
            // appended text.
            throw new SmartCardException(e,
                    e.getMessage() +
                            decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                    3);
        }

        /** write CARDMAC to first block, write ZEROS to rest of the block */
        final byte[] paddingToAppend = new byte[13];
        Arrays.fill(paddingToAppend, (byte) 0x00);

        int startBlock = sectorToBlock(sectorNum);
        // When cardMac is 3 bytes, adding 13 zero bytes gives exactly one 16-byte block, which
        // matches the 3-byte MAC check in authenticate.
        byte[] firstBlockData = Utilities.append(cardMac, paddingToAppend);

        /** write the data to the block */
        plusCard.write(true, true, startBlock, firstBlockData);

        /** cache data for later write calls */
        cachedData = Arrays.copyOfRange(cardMac, 0, cardMac.length);
        // These updates let read and write target this sector straight after personalization,
        // without a separate authenticate call.
        currentSector = sectorNum;

        /** Personalization section 2 --------------------------------------------------------------------------
         *
         * Section 2 writes the new AMK to the sector address */
        int sectorAddress = sectorToAddress(sectorNum);
        // The new application master key is written to the sector's key address. For sector 5 that
        // is 0x400A, under the session opened with the default key.
        plusCard.write(true, true, sectorAddress, newAmk);

        /** cache data for later write calls */
        cachedData = Arrays.copyOfRange(cardMac, 0, cardMac.length);
        currentSector = sectorNum;
    }

    /**
     * Returns 0x4000 combined with the one-byte value of sector * 2. For example, sector 7 gives
     * 0x400E. Because the high byte is 0x40, the signed short from ByteBuffer is always positive
     * here.
     */
    private static int sectorToAddress(byte pNum) throws SmartCardException {
        byte[] logicalAddress = new byte[]{
                0x40, (byte) 0x00
        };

        int secNum = Utilities.bytesToInt(new byte[]{pNum});
        // Unlike the public methods, this check accepts sector 0.
        if (secNum > 39 || secNum < 0) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) stringTable[121], (byte) stringTable[87]), 3);
        }

        // The sector number is doubled and cut to one byte to form the low address byte.
        byte[] msbLsbAddress = Utilities.intToBytes((secNum << 1), 1);
        // Address is 2 bytes in Lsb order like (msb, lsb)
        return ByteBuffer.wrap(new byte[]{
                logicalAddress[0], msbLsbAddress[0]
        }).getShort();
    }

    /**
     * Converts a sector number to its first block as sector * 4, so sector 5 starts at block 20.
     * Sectors 0 to 39 are accepted.
     */
    private static int sectorToBlock(byte addr) throws SmartCardException {
        if (addr > 39 || addr < 0) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) stringTable[121], (byte) stringTable[87]), 3);
        }

        return (addr << 2);
    }

    @Override
    public final void personalizeCardToSL1()
            throws IOException, SmartCardException {
        // Writes KEY_CONFIG, a constant from IPlus, to the five perso addresses 0x9000 to 0x9004
        // in order.
        plusCard.writePerso(0x9000, KEY_CONFIG);
        plusCard.writePerso(0x9001, KEY_CONFIG);
        plusCard.writePerso(0x9002, KEY_CONFIG);
        plusCard.writePerso(0x9003, KEY_CONFIG);
        plusCard.writePerso(0x9004, KEY_CONFIG);
        // Commit runs only after all five writes succeed. An exception from any writePerso skips
        // it.
        plusCard.commitPerso();
    }

    /**
     * Reads up to 45 bytes from the current sector, starting at its first block. The first 3
     * bytes, where the card MAC sits, are dropped before the result is cut to the requested
     * length.
     */
    @Override
    public final byte[] read(int bytes)
            throws GeneralSecurityException,
            SmartCardException,
            ProtocolException {
        byte[] dataRead = null;

        /** Check the requested number of bytes */
        if (bytes > 45) {
            // The limit of 45 equals three 16-byte blocks (48 bytes) minus the 3-byte MAC prefix.
            throw new SmartCardException(decodeString((byte) stringTable[27], (short) (stringTable[27] | 0x82), (byte) stringTable[6]),
                    2);
        }

        /** Calculate the block to read based on sector:
         *          BLOCK = SECTOR * 4
         * */

        int writeBlock = sectorToBlock(currentSector);

        /** number of bytes requested; full blocks and remainder are derived from it */
        int dataSize = bytes;

        /** Read block by block and append data read from card */
        if ((dataSize / 16) > 1) {
            // This loop runs only for requests of 32 bytes or more. For 40 bytes it reads blocks
            // writeBlock and writeBlock + 1, and the remainder step below reads writeBlock + 2.
            for (int i = 0; i < (dataSize / 16); i++) {
                try {
                    dataRead = Utilities.append(dataRead,
                            plusCard.read(true, true, true, (writeBlock + i)));
                } catch (IOException e) {
                    throw new SmartCardException(e,
                            e.getMessage() +
                                    decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                            3);
                }
                // Logs the bytes collected so far after each block read.
                NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]),
                        decodeString((byte) stringTable[6], (short) stringTable[146], (byte) stringTable[58]) +
                                Utilities.dumpBytes(dataRead));
            }

            // A partial last block is fetched whole. For 40 bytes, 40 % 16 = 8, so one more block
            // is read.
            if ((dataSize % 16) > 0) {
                try {
                    dataRead = Utilities.append(dataRead,
                            plusCard.read(true, true, true,
                                    ((dataSize / 16) + writeBlock)));
                } catch (IOException e) {
                    throw new SmartCardException(e,
                            e.getMessage() +
                                    decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                            3);
                }
                NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]),
                        decodeString((byte) stringTable[6], (short) (stringTable[6] | 0xca), (byte) -stringTable[257]) +
                                Utilities.dumpBytes(dataRead));
            }
        } else {
            // Requests under 32 bytes read only the sector's first block.
            try {
                dataRead = plusCard.read(true, true, true, writeBlock);
            } catch (IOException e) {
                throw new SmartCardException(e,
                        e.getMessage() +
                                decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                        3);
            }
        }

        /** Copy bytes from byte array to output buffer */
        dataRead = Arrays.copyOfRange(dataRead, 3, dataRead.length);
        // Arrays.copyOfRange pads with zeros when bytes is larger than what remains after the
        // 3-byte strip. For example, a single 16-byte block leaves 13 bytes, so a request for 20
        // bytes ends in 7 zero bytes.
        dataRead = Arrays.copyOfRange(dataRead, 0, bytes);
        return dataRead;
    }

    /**
     * Writes data after the cached card MAC into the current sector's first blocks. It relies on
     * authenticate or personalizeSector having set cachedData and currentSector.
     */
    @Override
    public final void write(byte[] data)
            throws SmartCardException,
            AuthenticationException,
            GeneralSecurityException {

        /** Add the new data to cached data */
        if (data.length > 45) {
            // Data is limited to 45 bytes so that, after a 3-byte MAC prefix, it fits in three
            // blocks.
            throw new SmartCardException(decodeString((byte) stringTable[27], (short) (stringTable[27] | 0xb4), (byte) stringTable[79]),
                    2);
        }

        // The MAC is placed in front so that the layout matches read, which skips the first 3
        // bytes.
        data = Utilities.append(cachedData, data);
        // This counts only full 16-byte blocks. The loop below writes one block more to cover any
        // remainder.
        int dataSize = (data.length / 16);

        /** Calculate the block to write based on sector:
         *          BLOCK = SECTOR * 4
         * */
        int writeBlock = sectorToBlock(currentSector);

        // Capped at 2, so at most three blocks (writeBlock to writeBlock + 2) are written. For
        // example, 3 + 45 = 48 bytes gives 3, which is capped to 2.
        if (dataSize > 2) {
            dataSize = 2;
        }

        /**
         * Write block by block to the card
         */
        for (int i = 0; i < dataSize + 1; i++) {
            // copyOfRange pads with zeros past the end. For example, 3 + 10 = 13 bytes writes one
            // block whose last 3 bytes are zero.
            byte[] blockToWrite = Arrays.copyOfRange(data, i << 4, (i << 4) + 16);
            NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]),
                    decodeString((byte) stringTable[6], (short) -stringTable[42], (byte) (stringTable[18] - 1)) +
                            Utilities.dumpBytes(blockToWrite));
            NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]),
                    decodeString((byte) stringTable[19], (short) (stringTable[19] + 1), (byte) stringTable[97]) +
                            currentSector);

            try {
                // Data blocks are written with both flags false, unlike the key and MAC writes in
                // personalizeSector.
                plusCard.write(false, false, (writeBlock + i), blockToWrite);
            } catch (IOException e) {
                throw new SmartCardException(e,
                        e.getMessage() + decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                        3);
            }
        }
    }

    @Override
    public final IReader getReader() {
        // Returns the reader of the static plusCard, which is the card from the latest
        // getInstance.
        return plusCard.getReader();
    }

    @Override
    public final byte[] getUID()
            throws SmartCardException {
        byte[] uid = null;
        try {
            // IO and security failures are logged, not thrown, so callers get null instead of an
            // exception.
            uid = plusCard.getUID();
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);

        } catch (GeneralSecurityException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);

        }
        return uid;
    }

    @Override
    public final boolean doOriginalityCheck() {
        boolean isOriginal = false;
        try {
            // Any exception is logged and reported as false, so false can mean a failed check or a
            // failed call.
            isOriginal = plusCard.doOriginalityCheck();
        } catch (Exception e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);
        }
        return isOriginal;
    }

    /**
     * Authenticates a sector with amk in key slot 0, then confirms the session by reading the
     * sector's first block and comparing its first 3 bytes with cardMac. On success it sets
     * currentSector and caches the MAC for write.
     */
    @Override
    public final void authenticate(byte sectorNumber, byte[] cardMac, byte[] amk)
            throws SmartCardException,
            AuthenticationException,
            GeneralSecurityException {

        /** validate the sector number and then calculate address */
        int logicalAddress = 0;
        int sector = (int) sectorNumber;
        if (sector <= 0 || 39 < sector) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) (stringTable[23] | 0x110), (byte) stringTable[7]),
                    2);
        }

        /** Deriving 16 bit address from 1 Byte */
        byte[] msbLsbAddress = Utilities.intToBytes((sector << 1), 1);

        /** empty derivation data to pass during authentication */
        byte[] derivData = new byte[0];

        /** Address is 2 bytes in Lsb order like (msb, lsb) */
        logicalAddress = 0x4000 | (0x00FF & msbLsbAddress[0]);

        /** Set the Application master Key */
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, amk);


        /** Authenticate */
        try {
            plusCard.authenticateSL3(true, logicalAddress, 0, (byte) 0x00, null, derivData);
            // Set before the MAC check, so if the check fails, currentSector still names this
            // sector while cachedData keeps its old value.
            currentSector = sectorNumber;

            /**
             * Validate the authentication. Throw exception if the card MAC doesn't match
             *
             * Read the first block and see if the card MAC is same as expected
             */
            int blockNumber = sectorToBlock(sectorNumber);
            // Reading the sector's first block checks that the session can actually read data.
            byte[] rawData = plusCard.read(false, false, true, blockNumber);

            // Only the first 3 bytes are kept. Arrays.equals therefore also requires cardMac to be
            // exactly 3 bytes long.
            rawData = Arrays.copyOfRange(rawData, 0, 3);
            if (!Arrays.equals(cardMac, rawData)) {
                // A mismatching MAC is an invalid-argument error (code 2). It passes through the
                // IOException catch unchanged.
                throw new SmartCardException(decodeString((byte) stringTable[14], (short) stringTable[12], 33),
                        2);
            }
            /** cache data for later write calls */
            cachedData = Arrays.copyOfRange(cardMac, 0, cardMac.length);
            currentSector = sectorNumber;
        } catch (IOException e) {
            throw new SmartCardException(e,
                    e.getMessage() +
                            decodeString((byte) stringTable[16], (short) stringTable[6], (byte) stringTable[97]),
                    3);
        }
    }

    /**
     * Replaces a sector's application master key. It authenticates with existingAmk and then
     * writes newAmk, read back from key slot 2, to the sector key address.
     */
    @Override
    public final void updateApplicationMasterKey(byte sectorNumber, byte[] cardMac,
                                                 byte[] existingAmk, byte[] newAmk)
            throws SmartCardException,
            AuthenticationException,
            GeneralSecurityException {
        if (sectorNumber <= 0 || 39 < sectorNumber) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) (stringTable[23] | 0x110), (byte) stringTable[7]),
                    2);
        }

        /**
         * Check for length of the keys. It has to be 16. Otherwise throw invalid param
         * exception
         */
        if ((existingAmk.length != 16) || (newAmk.length != 16)) {
            // Both keys must be exactly 16 bytes, the AES-128 key size used by every key store
            // slot here.
            throw new SmartCardException(decodeString((byte) stringTable[27], (short) 248, (byte) -stringTable[29]),
                    2);
        }

        /** Update the keyStore with the new key */
        keyStore.formatKeyEntry(1, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.formatKeyEntry(2, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(1, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, existingAmk);
        // Slot 1 previously held the default key from getInstance and now holds existingAmk. Slot
        // 2 supplies the value written below.
        keyStore.setKey(2, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, newAmk);

        /** First authenticate with the existing key */
        authenticate(sectorNumber, cardMac, existingAmk);

        /** Now Update New key */
        int targetaddress = sectorToAddress(sectorNumber);
        try {
            // If this write throws IOException, the error is logged and the method returns
            // normally.
            plusCard.write(true, true, targetaddress, keyStore.getKey(2, (byte) 0x00));
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, (byte) stringTable[65]), e.getMessage(), e);

        }
    }

    /**
     * Resets a sector to 0xFF. It authenticates with amk, fills the sector's first three blocks,
     * then writes the same 0xFF block to the sector key address.
     */
    @Override
    public final void formatSector(byte sectorNum, byte[] cardMac, byte[] amk)
            throws SmartCardException,
            GeneralSecurityException,
            IOException,
            AuthenticationException {

        // The lower bound here is 2, so sectors 0 and 1 cannot be formatted, unlike the 1 to 39
        // range in authenticate.
        if (sectorNum <= 1 || 39 < sectorNum) {
            throw new SmartCardException(decodeString((byte) stringTable[23], (short) (stringTable[23] | 0x110), (byte) stringTable[7]),
                    2);
        }

        /** Authenticate the card */
        authenticate(sectorNum, cardMac, amk);

        // For sector 4 this gives block 16 and address 0x4008.
        int startBlock = sectorToBlock(sectorNum);
        int targetaddress = sectorToAddress(sectorNum);

        /** Update the keyStore object */
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        // This repeats the slot 0 setup that authenticate has just done with the same key.
        keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, amk);

        /** block data filled with 0xFF */
        final byte[] blockData = new byte[16];
        Arrays.fill(blockData, (byte) 0xFF);

        /**
         * Write 0xFF to the first 3 blocks
         */
        for (int i = 0; i < 3; i++) {
            // Only the three blocks that read and write use are cleared. These writes pass false
            // flags, while the key address write below passes true.
            plusCard.write(false, false, (startBlock + i), blockData);
        }

        /**
         * Write 0xFF to the sector address
         */
        plusCard.write(true, true, targetaddress, blockData);

    }

    @Override
    public final IPlusS.CardDetails getCardDetails()
            throws SmartCardException {
        // Delegates to the static card handle from the latest getInstance.
        return plusCard.getCardDetails();
    }
}
