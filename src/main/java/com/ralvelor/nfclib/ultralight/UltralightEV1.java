package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Ultralight EV1 tag. Byte 6 of its GET_VERSION answer (the storage size) picks the layout: 0x0B
 * gives 20 pages with user pages 4..15 and the configuration from page 16; the larger tag has 41
 * pages with user pages 4..35, the dynamic lock bytes in page 36 and the configuration from page
 * 37. The configuration pages are, in order, CFG0 (AUTH0 in byte 3), CFG1 (ACCESS in byte 0), PWD
 * and PACK.
 */
public class UltralightEV1 extends ULBase implements IUltralightEV1 {
    /**
     * Public key ("04" followed by x and y, in hex) that the originality signature is checked
     * against. The library holds no key for this tag type, so it is unset and the check fails.
     */
    private static final String ORIGINALITY_KEY = null;

    /**
     * First configuration page (CFG0).
     */
    private final int configPage;

    /**
     * version must hold at least 7 bytes, since byte 6 is read. totalPages and lastPage hold the
     * last page number (19 or 40), one less than the page count.
     */
    UltralightEV1(CustomModules modules, byte[] version) {
        this.modules = modules;
        this.tagType = TagType.ULTRALIGHT_EV1;
        boolean small = version[6] == 0x0B;
        this.totalPages = small ? 19 : 40;
        this.firstPage = 2;
        this.lastPage = this.totalPages;
        this.userStartPage = 4;
        this.userEndPage = small ? 15 : 35;
        this.configPage = small ? 16 : 37;
    }

    /**
     * The dynamic lock page of the larger tag; only its pages 16..35 have dynamic lock bits.
     */
    private int dynamicLockPage(int page) {
        // Pages 4 to 15 have only static lock bits, and pages past userEndPage have none. On the
        // small tag userEndPage is 15, so every page is refused.
        if (page < 16 || page > this.userEndPage) {
            throw new IllegalArgumentException("No dynamic lock bits for page " + page);
        }
        return this.userEndPage + 1;
    }

    /**
     * ORs the given bits into bytes 0, 1, ... of the dynamic lock page and writes it back verified.
     */
    private void setDynamicLockBits(int lockPage, int... bits) throws SmartCardException, IOException {
        // The read is cut to one 4-byte page before it is written back.
        byte[] lock = Arrays.copyOfRange(this.read(lockPage), 0, 4);
        for (int i = 0; i < bits.length; i++) {
            // OR keeps lock bits that are already set. With fewer than four bits given, the later
            // bytes are written back as read.
            lock[i] |= bits[i];
        }
        this.writeVerified(lockPage, lock);
    }

    @Override
    public byte[] authenticatePwd(byte[] password) throws IOException {
        // PWD_AUTH (0x1B) with the 4-byte password; the tag answers with its 2-byte PACK.
        return modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1B, password));
    }

    @Override
    public boolean checkTearingEvent(int counterNo) throws IOException {
        // CHECK_TEARING_EVENT (0x3E) answers 0xBD when the last write of the counter completed.
        return modules.getTransceive().apduExchange(new byte[]{0x3E, (byte) counterNo})[0] != (byte) 0xBD;
    }

    @Override
    public void counterIncrement(int counterNo, int value) throws IOException {
        // INCR_CNT (0xA5): the 24-bit increment, least significant byte first, then a zero byte.
        modules.getTransceive().apduExchange(new byte[]{(byte) 0xA5, (byte) counterNo, (byte) value, (byte) (value >> 8), (byte) (value >> 16), 0});
    }

    @Override
    public int counterRead(int counterNo) throws IOException, UltralightException {
        // READ_CNT (0x39) answers the 24-bit counter, least significant byte first. Any other answer,
        // such as the NAK to a counter number above 2, is refused.
        byte[] counter = modules.getTransceive().apduExchange(new byte[]{0x39, (byte) counterNo});
        if (counter == null || counter.length != 3) {
            throw new UltralightException("Invalid counter answer for counter " + counterNo, 0);
        }
        // For example, the answer 01 02 03 gives 0x030201.
        return (counter[0] & 0xFF) | (counter[1] & 0xFF) << 8 | (counter[2] & 0xFF) << 16;
    }

    /**
     * Checks the tag's signature over its 7-byte UID; a read or crypto failure gives false.
     */
    @Override
    public boolean doOriginalityCheck() {
        try {
            return modules.getCrypto().checkEcdaSignature(ORIGINALITY_KEY, this.readSignature(), this.getUID());
        } catch (IOException | NoSuchAlgorithmException e) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, this.getTagName(), e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void enablePasswordProtection(boolean readProtection, int startPage) throws SmartCardException, IOException {
        // PROT (bit 7 of ACCESS) extends the protection to reads. AUTH0 is written last, since it
        // switches the protection on from startPage.
        byte[] config = this.read(this.configPage);
        byte[] access = Arrays.copyOfRange(config, 4, 8);
        // Only bit 7 changes; the other ACCESS bits are written back as read.
        access[0] = (byte) (readProtection ? access[0] | 0x80 : access[0] & 0x7F);
        this.write(this.configPage + 1, access);
        byte[] cfg0 = Arrays.copyOfRange(config, 0, 4);
        // startPage is cut to a byte. The other CFG0 bytes are written back unchanged from the
        // read.
        cfg0[3] = (byte) startPage;
        this.write(this.configPage, cfg0);
    }

    @Override
    public byte[] fastRead(int startPage, int endPage) throws IOException {
        // FAST_READ (0x3A) returns the pages from startPage to endPage, both included.
        return modules.getTransceive().apduExchange(new byte[]{0x3A, (byte) startPage, (byte) endPage});
    }

    @Override
    public byte[] getVersion() throws IOException {
        // GET_VERSION (0x60). Byte 6 of its answer is what the constructor reads to choose the
        // layout.
        return modules.getTransceive().apduExchange(new byte[]{0x60});
    }

    /**
     * Pages below 16 answer their static lock bit. On the larger tag, bits 0-4 of byte 2 of the
     * dynamic lock page each block the locking of four pages from page 16 on.
     */
    @Override
    public boolean isBlockOfPageLocked(int page) throws IOException {
        if (page < 16) {
            return this.isPageLocked(page);
        }
        // Division binds before the shift, so this is 1 << ((page - 16) / 4). Page 20 gives bit 1,
        // and pages 32 to 35 share bit 4. On the small tag, pages from 16 on throw
        // IllegalArgumentException.
        return (this.read(this.dynamicLockPage(page))[2] & 1 << (page - 16) / 4) != 0;
    }

    @Override
    public boolean isTagUltralightEV1() {
        return this.tagType == TagType.ULTRALIGHT_EV1;
    }

    /**
     * Sets the bit that isBlockOfPageLocked reads for the page.
     */
    @Override
    public void lockBlockOfPage(int page) throws IOException {
        if (page < 16) {
            this.lockPage(page);
            return;
        }
        try {
            // The two leading zeros leave bytes 0 and 1 as read, so only byte 2 gains the bit.
            this.setDynamicLockBits(this.dynamicLockPage(page), 0, 0, 1 << (page - 16) / 4);
        } catch (SmartCardException e) {
            // The SmartCardException is wrapped because this method declares only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
        // Only the larger tag has dynamic pages; bits 0-4 of byte 2 block all of them.
        if (this.userEndPage > 15) {
            this.setDynamicLockBits(this.userEndPage + 1, 0, 0, 0x1F);
        }
    }

    @Override
    public void lockTheConfiguration() throws SmartCardException, IOException {
        // CFGLCK (bit 6 of ACCESS) freezes both configuration pages for good.
        byte[] access = Arrays.copyOfRange(this.read(this.configPage), 4, 8);
        // OR keeps PROT and the other ACCESS bits.
        access[0] |= 0x40;
        this.writeVerified(this.configPage + 1, access);
    }

    @Override
    public void programPack(byte[] pack) throws IOException {
        // The 2-byte PACK fills the first half of its page; the rest is written as zeros.
        this.write(this.configPage + 3, Arrays.copyOfRange(pack, 0, 4));
    }

    @Override
    public void programPwd(byte[] password) throws IOException {
        // PWD is the third configuration page, and the password is written as given.
        this.write(this.configPage + 2, password);
    }

    @Override
    public byte[] readSignature() throws IOException {
        // READ_SIG (0x3C) with address 0 returns the 32-byte originality signature.
        return modules.getTransceive().apduExchange(new byte[]{0x3C, 0x00});
    }

    @Override
    public byte readVCSL(byte[] installationId, byte[] pcdCapabilities) throws IOException {
        // VCSL (0x4B) answers the one-byte VCTID.
        return modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x4B, installationId, pcdCapabilities))[0];
    }

    @Override
    public void disableLockingAndConfiguration() throws SmartCardException, IOException {
        this.lockTheBlockingOfAllStaticPagesAndCCPage();
        // On the small tag this step writes nothing.
        this.lockTheBlockingOfAllDynamicPages();
        this.lockTheConfiguration();
    }

    /**
     * The library holds no delivery type text for this tag type, so it is empty.
     */
    @Override
    public String getTagDeliveryType() {
        return "";
    }

    @Override
    public void makeCardReadOnly() throws SmartCardException, IOException {
        // As for Ultralight: every static lock bit of page 2 is set, keeping those already set,
        // and the cached lock bytes change only after the verified write.
        if (this.lockBytes == null) {
            this.lockBytes = this.read(2);
        }
        byte[] lockPage = Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
        // 0xF8 sets bits 3 to 7 of byte 2 and keeps bits 0 to 2 as they were. Byte 3 is set in
        // full.
        lockPage[2] = (byte) (lockPage[2] | 0xF8);
        lockPage[3] = (byte) (lockPage[3] | 0xFF);
        // Only the four bytes of the page are written, although lockBytes may hold more from the
        // read.
        this.writeVerified(2, Arrays.copyOfRange(lockPage, 0, 4));
        this.lockBytes = lockPage;
        // The larger tag also locks pages 16 to 35: all of dynamic lock byte 0 and bits 0-1 of byte 1.
        if (this.userEndPage > 15) {
            // Bytes 0 and 1 are covered. Byte 2, which holds the blocking bits, is left as read.
            this.setDynamicLockBits(this.userEndPage + 1, 0xFF, 0x03);
        }
    }
}
