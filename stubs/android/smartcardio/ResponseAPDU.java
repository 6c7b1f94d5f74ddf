/*
 * STAND-IN for the SDK of a hardware SAM reader, a device that is not attached here. Only the
 * members the library's SAM key store calls exist, and no reader is ever found.
 */
package android.smartcardio;

public abstract class ResponseAPDU {
	public abstract byte[] getBytes();

	public abstract int getSW();

	public abstract int getSW1();

	public abstract int getSW2();
}
