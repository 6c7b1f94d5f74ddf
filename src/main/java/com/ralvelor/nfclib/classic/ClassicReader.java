package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over an Android MifareClassic tag technology.
 */
public class ClassicReader implements IReader {
    private final MifareClassic mifareClassic;
    private long timeout = 0;

    public ClassicReader(MifareClassic mifareClassic) {
        this.mifareClassic = mifareClassic;
    }

    @Override
    public void connect() throws ReaderException {
        try {
            mifareClassic.connect();
        } catch (IOException e) {
            throw new ReaderException(e);
        }
    }

    @Override
    public void close() throws ReaderException {
        try {
            mifareClassic.close();
        } catch (IOException e) {
            throw new ReaderException(e);
        }
    }

    @Override
    public byte[] transceive(byte[] buff) throws ReaderException {
        try {
            return mifareClassic.transceive(buff);
        } catch (IOException e) {
            throw new ReaderException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return mifareClassic.isConnected();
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
        details.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
        return details;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
        mifareClassic.setTimeout((int) timeout);
    }
}
