package com.ralvelor.nfclib.ultralight;

/**
 * A plain Ultralight tag; it adds nothing to {@link IUltralightBase}.
 */
public interface IUltralight extends IUltralightBase {
}
