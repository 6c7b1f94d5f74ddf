package com.ralvelor.nfclib.ntag;

/**
 * NTAG203 and NTAG203F; they add nothing to {@link INTag}.
 */
public interface INTag203x extends INTag {

}
