package com.ralvelor.nfclib.keystore.hardware;

/**
 * Base of the SAM AV1 authenticator: the SAM communication it works through.
 */
/*package*/ abstract class SamAV1Base extends SamCommunication {
}
