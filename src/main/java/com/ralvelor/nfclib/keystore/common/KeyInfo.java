package com.ralvelor.nfclib.keystore.common;

/**
 * A key entry of a key store: its key type, key size, number of versions and key usage counter
 * reference. The entry number is not kept here; the store indexes its entries itself.
 */
public class KeyInfo {
	protected IKeyConstants.KeyType mKType;
	protected int mKeySize;
	protected int mNoOfVersions;
	protected int mRefKucNo;

	public KeyInfo(IKeyConstants.KeyType kType, int kucSize, int keyNo) {
		mKType = kType;
		mRefKucNo = kucSize;
	}

	/**
	 * This is the type given at construction. The fields are protected so that subclasses can set
	 * the rest.
	 */
	public IKeyConstants.KeyType getKeyType() {
		return mKType;
	}

	public int getKeySize() {
		return mKeySize;
	}
}
