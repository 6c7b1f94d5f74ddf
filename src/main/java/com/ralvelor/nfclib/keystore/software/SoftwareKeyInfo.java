/*
 * Holds a software key entry as parallel lists of key bytes and version numbers that share the
 * same indexes. The key type fixes how many versions exist and how long each key is. The
 * constructor creates zero-filled keys numbered from 0, and setKeyType later resizes both lists
 * and every key. getKey and setKey find entries by version number, not by position.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * This class is an abstraction of a Key container in Software.
 *
 */
public class SoftwareKeyInfo extends KeyInfo {

	protected ArrayList<byte[]> mKeys = null;
	protected ArrayList<Byte> mVersions = null;

	public SoftwareKeyInfo(IKeyConstants.KeyType kType, int kucSize, int KeyNo) {
		super(kType, kucSize, KeyNo);
		mKeys = new ArrayList<byte[]>();
		mVersions = new ArrayList<Byte>();
		// AES192 and 3K3DES get 2 versions of 24 bytes, MIFARE gets 3 of 6, and any other type
		// gets 3 of 16.
		switch (mKType) {
		case KEYSTORE_KEY_TYPE_AES192:
		case KEYSTORE_KEY_TYPE_3K3DES:
			mNoOfVersions = 2;
			mKeySize = 24;
			break;

		case KEYSTORE_KEY_TYPE_MIFARE:
			mNoOfVersions = 3;
			mKeySize = 6;
			break;

		case KEYSTORE_KEY_TYPE_DES:
		case KEYSTORE_KEY_TYPE_2K3DES:
		case KEYSTORE_KEY_TYPE_AES128:
		default:
			mNoOfVersions = 3;
			mKeySize = 16;
			break;
		}
		for (byte i = 0; i < mNoOfVersions; i++) {
			byte[] b = new byte[mKeySize];
			Arrays.fill(b, (byte) 0x00);
			mKeys.add(b);
			mVersions.add(i);
		}
	}

	public void setKey(int version, byte[] b) {
		for (int i = 0; i < mVersions.size(); i++) {
			// The Byte unboxes, so this is a numeric compare. A version not in the list is
			// ignored, and the array is stored without a length check.
			if (mVersions.get(i) == version) {
				mKeys.set(i, b);
				break;
			}
		}
	}

	public byte[] getKey(int version) {

		for (int i = 0; i < mVersions.size(); i++) {
			if (mVersions.get(i) == version) {
				// Returns the stored array itself, so changes made by the caller alter the key.
				return mKeys.get(i);
			}
		}
		return null;
	}

	public void setKeyType(IKeyConstants.KeyType kType) {
		switch (kType) {
		case KEYSTORE_KEY_TYPE_AES192:
		case KEYSTORE_KEY_TYPE_3K3DES:
			mNoOfVersions = 2;
			mKeySize = 24;
			break;

		case KEYSTORE_KEY_TYPE_MIFARE:
			mNoOfVersions = 3;
			mKeySize = 6;
			break;

		case KEYSTORE_KEY_TYPE_DES:
		case KEYSTORE_KEY_TYPE_2K3DES:
		case KEYSTORE_KEY_TYPE_AES128:
		default:
			mNoOfVersions = 3;
			mKeySize = 16;
			break;
		}
		this.mKType = kType;
		// Trims from the end or appends versions; appended versions continue the numbering after
		// the existing ones.
		if (mVersions.size() != mNoOfVersions) {
			// For example, going from AES128 to AES192 drops version 2, then the loop below pads
			// both remaining keys from 16 to 24 bytes with zeros.
			if (mVersions.size() > mNoOfVersions) {
				int nDiff = mVersions.size() - mNoOfVersions;
				while (nDiff > 0) {
					mVersions.remove(mVersions.size() - 1);
					mKeys.remove(mKeys.size() - 1);
					nDiff--;
				}
			} else {
				int nDiff = mNoOfVersions - mVersions.size();
				int i = mVersions.size();
				while (nDiff > 0) {
					mVersions.add(Byte.valueOf((byte) i));
					byte[] b = new byte[mKeySize];
					Arrays.fill(b, (byte) 0x00);
					mKeys.add(b);
					i++;
					nDiff--;
				}
			}
		}
		// Sync all keys with Key size.
		for (int i = 0; i < mKeys.size(); i++) {
			// Arrays.copyOf cuts longer keys and zero-pads shorter ones to mKeySize.
			mKeys.set(i, Arrays.copyOf(mKeys.get(i), mKeySize));
		}
	}

	public void setKuc(int newKUCContent) {
		mRefKucNo = newKUCContent;
	}

}
