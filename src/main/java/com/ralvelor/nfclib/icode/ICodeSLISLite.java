/*
 * Adapts an ICode object to the SLI-S interface. The constructor records SLI_S as the type, and
 * the EPC read, destroy and privacy calls each throw without sending anything to a tag.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

final class ICodeSLISLite extends LiteICodeWrapper implements
        IICodeSLIS {

    ICodeSLISLite(ICode icodeNfcType) {
        super(icodeNfcType);
        // icodeType is set first because the next line passes it on, so the wrapper and the
        // wrapped ICode report the same type.
        icodeType = ICode.Icodetype.SLI_S;
        icodeNfcType.setmType(icodeType);
    }

    @Override
    public final byte[] readEPC(byte flags) throws IOException,
            SmartCardException {
        // This is an unchecked exception, so callers that catch only IOException or
        // SmartCardException will not catch it.
        throw new RuntimeException("Operation not supported in Lite version. Please contact Example Corp for full version");
    }

    @Override
    public final byte[] destroy() throws IOException, SmartCardException {
        throw new RuntimeException("Operation not supported in Lite version. Please contact Example Corp for full version");
    }

    @Override
    public final byte[] enablePrivacy() throws IOException, SmartCardException {
        throw new RuntimeException("Operation not supported in Lite version. Please contact Example Corp for full version");
    }

}
