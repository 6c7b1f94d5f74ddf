/*
 * Pairs an APDU class byte with an instruction byte as an immutable value whose equality and hash
 * code depend on both bytes, which suits it for keying hash-based lookups.
 */
package com.ralvelor.nfclib.desfire;

final class ApduCodePair
{
    private final byte cla;
    private final byte ins;

    @Override
    public final boolean equals(final Object obj) {
        boolean rv;
        ApduCodePair acp = (ApduCodePair) obj;
        rv = acp != null ? (ins == acp.ins & cla == acp.cla) : false;
        return rv;
    }
    @Override
    public final int hashCode()
    {
        // The class byte goes above the low eight bits and is sign-extended; e.g. cla 0x90 and ins
        // 0xAF give 0xFFFF90AF.
        return (cla << 8) | (ins & 0xff);
    }
    public ApduCodePair(byte cla, byte ins)
    {
        this.cla= cla;
        this.ins= ins;
    }
    public final byte getCla()
    {
        return cla;
    }
    public final byte getIns()
    {
        return ins;
    }
}
