/*
 * STAND-IN for the SDK of a hardware SAM reader, a device that is not attached here. Only the
 * members the library's SAM key store calls exist, and no reader is ever found.
 */
package android.smartcardio;

import java.util.Collections;
import java.util.List;

public final class CardTerminals {
	/**
	 * No reader is attached, so the list is empty.
	 */
	public List<CardTerminal> list() throws CardException {
		return Collections.emptyList();
	}
}
