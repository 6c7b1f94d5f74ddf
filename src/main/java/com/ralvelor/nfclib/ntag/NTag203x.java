package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG203 and NTAG203F: 42 pages, user memory in pages 4 to 39. All operations are those of
 * {@link NTag}; the type stays NTAG203.
 */
public class NTag203x extends NTag implements INTag203x {

	NTag203x(CustomModules modules) {
		super(modules);
		// 168 bytes in 42 pages, of which the 36 user pages hold 144 bytes of NDEF data.
		dataStart = 168;
		maxNdefLength = 144;
		dataLength = 42;
		rawSize = 36;
		firstUserPage = 4;
		lastUserPage = 39;
		// maxPage is the last page number, one less than the 42 pages in dataLength.
		maxPage = 41;
	}
}
