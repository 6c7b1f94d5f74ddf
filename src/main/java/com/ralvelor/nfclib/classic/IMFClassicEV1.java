package com.ralvelor.nfclib.classic;

/**
 * A Classic EV1 card: a Classic card that also carries an originality signature.
 */
public interface IMFClassicEV1 extends IMFClassic {
    /**
     * True only when the card's signature over its UID verifies; any failure gives false.
     */
    boolean doOriginalityCheck();
}
