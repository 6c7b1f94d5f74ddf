/*
 * Adapts an Android MifareClassic handle to the library's reader. Classic card code can send raw
 * frames through MifareClassic.transceive, while TagTechnologyReader connects before each exchange
 * and turns IOExceptions into ReaderExceptions.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TagTechnologyReader;

import java.io.IOException;

/**
 * IReader over an Android MifareClassic tag technology.
 */
public class ClassicReader extends TagTechnologyReader {
    private final MifareClassic mifareClassic;

    public ClassicReader(MifareClassic mifareClassic) {
        super(mifareClassic);
        this.mifareClassic = mifareClassic;
    }

    @Override
    protected byte[] exchange(byte[] buff) throws IOException {
        return mifareClassic.transceive(buff);
    }

    /**
     * ATQA and SAK come from the tag's NfcA view, which needs no connection.
     */
    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = new ProtocolDetails();
        NfcA nfcA = NfcA.get(mifareClassic.getTag());
        details.uid = mifareClassic.getTag().getId();
        details.atqa = nfcA.getAtqa();
        details.sak = nfcA.getSak();
        // This reader leaves the historical bytes at their default, as the NfcA reader does.
        details.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
        return details;
    }

    @Override
    public void setTimeout(long timeout) {
        super.setTimeout(timeout);
        // The base class remembers the value for getTimeout, and the MifareClassic handle gets it
        // narrowed to int.
        mifareClassic.setTimeout((int) timeout);
    }
}
