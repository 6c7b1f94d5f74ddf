/*
 * Probes whether the present card answers a fixed four-byte command with more than two bytes. When
 * it does, authentication is reset before the card is reported as Plus. Every failure is logged at
 * DEBUG under a tag that detectMemSize rebuilds from tagData on each call, and none of them
 * propagates.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class PlusX extends PlusCardProtocol implements IPlusX {
	
	private static final byte[] tagData = new byte[] { 33, -13, 88, -12, 12, 43, -43, 9, -4, 7 };
	
	protected PlusX(CustomModules customModules, ProtocolDetails presentCardDetails) {
		super(customModules, presentCardDetails);
	}

	@Override
	public boolean isCardPlus() {
				boolean plusCard = false;
				byte[] response = null;
				try {
					response = modules.getTransceive().apduExchange(new byte[] { (byte) 0x70, (byte) 0,
							(byte) 0x80, (byte) 0 });
				} catch (IOException e) {
					modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
				}
				// A reply of two bytes or fewer, or none because the exchange threw, leaves
				// plusCard false and skips resetAuth.
				if (response != null && response.length > 2) {
					plusCard = true;
					try {
						// A failing resetAuth is only logged; the result stays true.
						resetAuth();
					} catch (PlusException e) {
						modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
					} catch (IOException e) {
						modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
					}
				}
				return plusCard;
	}
	
	// Decodes the log tag from tagData
	private static String detectMemSize(){
		byte[] key = tagData;
        byte[] decoded = new byte[7];
        byte value = 77;
        int keyIndex = 4;
        int position = 0;

        // Each pass stores the current byte, then derives the next one from it by subtracting
        // key[keyIndex], adding 5 and truncating to a byte. The seventh store returns before
        // another key read, so only indices 4 to 9 of tagData are used.
        do {
            decoded[position] = value;

            if(position == 6) {
                return new String(decoded, 0);
            }

            value = (byte)((value - key[keyIndex] + 5));
            ++keyIndex;
            ++position;
        } while(true);
	}
}
