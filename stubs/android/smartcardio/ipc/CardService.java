/*
 * STAND-IN for the SDK of a hardware SAM reader, a device that is not attached here. Only the
 * members the library's SAM key store calls exist, and no reader is ever found.
 */
package android.smartcardio.ipc;

import android.content.Context;
import android.smartcardio.TerminalFactory;

public final class CardService implements ICardService {
	private CardService() {
	}

	public static ICardService getInstance(Context context) {
		return new CardService();
	}

	/**
	 * A factory whose terminal list is empty.
	 */
	@Override
	public TerminalFactory getTerminalFactory() {
		return new TerminalFactory();
	}

	@Override
	public void releaseService() {
	}
}
