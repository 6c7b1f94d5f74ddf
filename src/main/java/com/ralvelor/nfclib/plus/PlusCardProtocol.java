/*
 * Implements the PLUS card command set for one card session. Most card operations either pass
 * their arguments to PlusSamHelper when mIsHardwareKeyStorePresent is set, or build the raw
 * command bytes themselves, exchange them through modules.getTransceive() and throw PlusException
 * when the first response byte is not 0x90. On the software path, authenticateInternal runs a
 * two-exchange AES challenge, keeps the card's 4-byte UID prefix and derives encKey and macKey.
 * writeEncryptedApdu and readBlocks then build IVs and 8-byte CMACs from those keys, the UID
 * prefix, readCounter and writeCounter, so secured commands need a prior first authentication on
 * the same instance. Identification methods fill tagType, memSize and securityLevel from the ATS
 * historical bytes and from probe commands, and decodeString produces every log and error text
 * from DECODE_TABLE.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

/**
 *
 * PlusCardProtocol class implements all required methods for all supported
 * PLUS cards
 *
 */
class PlusCardProtocol implements IPlus {

	/* Table the obfuscated strings are decoded from */
	private static final byte[] DECODE_TABLE = {86, -30, -111, -43, 5, -53, 52, -14, 1, 0, 14, -81, 67, 11, 4, -11, 9, -74, 27,
            -25, -6, -20, 32, -3, 10, -1, 38, -71, 9, -8, 9, -10, -38, 43, 4, -11, 9, -24, 20, -3, 4, -67, 1, 27, -25,
            1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, 13, -1, 1, -3, 12, -83, 81, -10, 14, 2, -3, -78, 67, 11, 4,
            -11, 9, -74, 45, -23, 7, -25, -3, -2, -4, 18, -12, -36, 49, -3, 42, -1, -82, 68, 6, -6, 14, -6, -1, -25, 27,
            21, -76, -11, 72, -1, 16, -47, 38, 14, -16, 14, 2, -9, -2, 4, -3, 0, -24, 27, 21, -88, 14, -12, 66, 21, 0,
            -11, -28, 27, 21, -88, 30, 1, -28, 79, 8, -8, 1, -11, 3, -34, 55, 16, 14, -8, -2, 4, -3, 0, -53, 67, 11, 4,
            -11, 9, -28, 34, -78, 27, -5, 21, -34, 16, 14, 2, -9, 7, 0, -77, 27, -11, 3, -34, 38, 46, 1, -2, 4, 20, -1,
            20, -85, 71, 13, -2, -1, -76, 36, 31, 18, -13, -67, 1, 27, -25, 10, -10, -66, 37, 30, 20, -18, -64, 27, -25,
            20, 15, -2, 0, 0, 6, -13, -68, 27, -25, 1, -27, 80, 7, 0, -83, 81, -12, 2, -32, 31, 16, -61, 30, 39, 0, -83,
            27, -25, -12, -3, 4, -13, 12, 12, 10, -15, -68, 1, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27,
            16, -12, -3, 20, -14, -14, 12, 12, 10, -15, -34, 43, 4, -11, 9, -74, 1, 27, -25, 1, 87, -20, 12, 10, -15,
            -42, 66, 4, 1, 15, -45, 30, 20, -18, -38, -6, -5, 1, -21, 72, -4, -65, 18, 19, -12, 2, -35, 38, -28, 36, 46,
            -75, -11, 53, -10, 52, 1, -41, 29, -9, -34, -25, 86, 1, -43, -6, -5, 1, 33, -1, 16, -61, 75, 1, -43, -12, 2,
            32, -1, 16, -61, -8, -8, 1, 27, -25, 25, 16, -18, -64, 67, 11, 4, -11, 9, -74, 87, -20, 12, 10, -15, -68,
            27, -25, 8, -7, -42, 43, 4, -11, 9, -74, 27, -25, 13, -1, 1, -3, 12, -83, 81, -10, 14, 2, -3, -78, 67, 11,
            4, -11, 9, -74, 45, -24, 8, -25, 42, -10, 13, -10, 2, 0, -67, 46, 21, 3, -66, 52, 19, 15, 1, -9, 7, 0, -77,
            76, -5, 21, -88, 27, -25, -12, -3, 4, -67, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, 11, -11,
            3, -34, 87, -20, 12, 10, -15, -68, 27, -25, 2, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, 88, -13, 12, -11,
            -71, 46, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 27, -25, 21, 0, -11, -2, 10, 7, -10,
            -5, -1, 20, -14, -35, 5, 15, -50, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6, -39,
            52, -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70, 83,
            -16, 14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13,
            -68, 68, -1, 12, -8, 19, -8, -10, 20, -14, 0, -67, 27, -25, 88, -4, -8, 12, -14, -23, -11, 3, 35, 0, -67,
            27, -25, 79, 8, -7, -42, 43, 4, -11, 9, 9, -82, 27, 13, -1, 1, -3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 20,
            -1, 20, -85, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 38, 9, -20, 12, -2, -4, -67, 36, 45, -1, 1,
            -11, 14, -9, -67, 38, 46, 1, -2, 4, 87, -20, 12, 10, -15, -68, 27, -4, -8, 12, -14, -14, 12, 12, 10, -15,
            -68, 1, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, -25, 6, -6, 14, -6, -1, -25, 27, 21, -88,
            27, -25, 68, 6, -6, 14, -6, -1, -25, 27, 21, -43, -11, 3, 35, 0, -67, 27, -6, -20, 35, -2, -3, 10, -1, 38,
            -71, 2, -1, 16, 8, -8, 5, -14, 0, -67, 51, 29, -9, -34, -15, -16, 1, 27, -25, 79, 8, -7, -42, 43, 4, -11, 9,
            9, -82, 77, -6, 10, -6, 14, -11, -71, 27, -25, 26, 10, -6, 14, -11, -71, 71, 10, 4, -4, -11, 20, -83, 74,
            11, -82, 79, 2, 6, -83, 66, 16, 1, 3, -2, 2, -6, -7, 20, -14, -29, 43, -8, -33, 52, -14, 1, -69, 67, 11, 4,
            -11, 9, -74, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 38, 46, 1, -2, 4, -81, 2, 1,
            1, 48, 8, -8, 5, -83, 27, -25, 19, -1, 19, -2, -8, 12, 6, -88, 45, 26, 18, -16, 8, -75, 17, 19, -1, 19, -2,
            -8, 12, 6, -88, 45, 26, 18, -16, 8, -75, 20, 16, -12, -3, 20, -14, -68, 87, -20, 12, 10, -15, -68, 67, 11,
            4, -11, 9, -74, 80, 7, 0, -3, 6, 0, -83, 27, -25, -11, 3, -34, 38, 46, 1, -2, 4, -81, 2, 1, 1, -12, 15, -2,
            0, 0, 6, -13, -68, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 2, -1, 16, -12, 9, -7, 10, 7, -31,
            31, -16, 14, 6, -12, 0, 14, -81, 27, -25, 1, 69, 2, -1, 16, -12, 9, -7, 10, 7, -31, 31, -16, 14, 6, -12, 0,
            14, -36, -11, 3, 35, 0, -67, 27, -25, 19, -1, 19, -2, -8, 12, 6, -88, 38, 52, -20, 3, 12, 5, -10, 7, 0, -77,
            48, 21, 1, 19, -2, -12, 0, -53, 1, 1, 29, -10, 9, 6, -77, 84, 2, -1, -12, -3, 13, -76, 69, -2, 20, -18, -64,
            1, 27, -25, 43, 4, -11, 9, 4, 8, -7, -10, 4, 14, -81, 38, 46, 1, -2, 4, 21, 0, -11, -2, 10, 7, -10, -5, -1,
            20, -14, -17, -6, -24, -18, 1, 14, 18, -29, 71, 4, 10, 2, 2, -50, 53, 0, -11, -71, 27, -25, 29, -10, 9, 6,
            -77, 53, -10, -40, 27, -25, 45, -1, 1, -11, 14, -9, -67, 48, 40, -16, 14, -11, 7, 4, 9, -86, 38, 46, 1, -2,
            4, 69, 6, 14, -44, 38, 3, 6, 0, -83, 27, -25, 76, -5, 21, -42, 40, -7, -10, 4, 14, -81, 27, -25, 69, 2, 15,
            2, -49, 43, 4, -11, 9, -28, 34, -78, 27, -25, 2, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, 27, -25, 10, -10,
            16, 8, -8, 5, -14, 0, -67, 84, 2, -1, -12, -3, 13, -76, 69, -2, 20, -18, -64, 1, 27, -25, 70, 10, -10, 16,
            8, -8, 5, -14, 0, -67, 27, -25, 34, -1, 16, 8, -8, 5, -83, 83, -12, 15, -2, 0, 0, 6, -13, -68, 1, 27, -25,
            69, -2, 20, -18, -64, 27, -25, -6, -20, 32, -3, 10, -1, -28, -5, 31, 10, -8, 14, -8, -5, -66, 38, 46, 1, -2,
            4, -12, -3, 4, -67, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12, 10, -15, -68, 27, -25, 29, -9, -34, -25,
            -6, 1, 27, -25, -6, -37, 49, -3, 10, -1, 27, 21, -51, 10, -10, -34, 1, 27, -25, 18, 18, -16, 13, -7, 16,
            -14, 14, -81, 38, 46, 1, -2, 4, -81, 2, 1, 1, -6, -20, 32, -3, 10, -1, -26, -7, 6, -10, 16, -12, 9, -7, 10,
            7, -31, 31, -16, 14, 6, -12, 0, 14, -81, 27, -25, 1, 74, 6, -10, 16, -12, 9, -7, 10, 7, -31, 31, -16, 14, 6,
            -12, 0, 14, -36, -11, 3, 35, 0, -67, 27, -25, -13, 10, -9, -67, 85, -4, -78, 68, -1, 18, -13, -67, 27, -25,
            87, -20, 12, 10, -15, -68, 27, -25, 35, -12, -68, 88, -4, -8, 12, -14, -31, 52, -3, -83, 74, 6, 3, 6, 0,
            -83, 27, -25, 1, 66, -29, 43, -8, -67, 27, -25, 11, 4, -11, 9, -28, 34, -78, 27, 52, -3, -14, 10, 6, -9, 7,
            0, -77, 38, 46, 1, -2, 4, 6, -10, 16, -12, 9, -7, 10, 7, -83, 27, -25, 1, 74, 6, -10, 16, -12, 9, -7, 10, 7,
            -38, -11, 3, 35, 0, -67, 27, -25, -3, -9, -1, -26, -6, 27, -25, 42, -10, 16, 8, -8, 5, -14, 0, -67, 84, 2,
            -1, -12, -3, 13, -68, 66, 6, -68, -8, 27, -25, 9, -8, 9, -10, -38, 43, 4, -11, 9, -19, 28, -8, 12, -14, -68,
            27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, -25, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4,
            -1, -68, 22, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 21, 34, 6, -83, 34, 35, 9, 4, 2, 9,
            -10, -6, 0, 4, -1, -68, 18, 69, -2, 20, -18, -64, 83, -12, -3, 4, -67, 27, -25, -6, -5, 1, -21, 72, -4, -65,
            18, 19, -12, 2, -35, 38, -28, 36, 46, -75, -11, 51, -3, -9, -1, -24, -8, 1, 27, -25, 88, -4, -8, 12, -14,
            -23, -11, 3, 35, 0, -67, 67, 11, 4, -11, 9, -28, 34, -78, 27, -25, 81, -12, 2, -32, 31, 16, -61, 24, 38,
            -77, 27, -25, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 17, 84, -3, 7, -2, -14, 3, -34, 43, 4,
            -11, 9, -28, 34, -78, 27, -25, 69, 16, 2, -49, 43, 4, -11, 9, -74, 27, -25, 78, -11, 3, -19, 32, -42, 43,
            -8, -67, 27, 4, -8, -1, 3, 6, -12, 12, -2, 12, 6, -53, 38, -2, -1, 9, -74, 1, 14, 18, -29, 1, 71, 4, 10, 2,
            2, -50, 53, 0, -11, -71, 27, -25, -10, -6, -15, 32, 3, -3, -6, 1, -27, 80, 7, 0, -83, 81, -11, -32, 31, 16,
            -61, -17, 27, -25, -4, -8, 12, -14, -68, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -23, 7, -25,
            67, 11, 4, -11, 9, -28, 40, -7, -10, 4, 14, -81, 27, -25, 34, -78, 46, -11, 3, -34, 48, 0, -45, 36, 11, -8,
            -35, 27, -25, 32, -1, 14, -88, 80, 0, -8, -68, 67, 11, 4, -11, 9, -74, 68, -1, 14, -77, 67, 4, -68, 88, -4,
            -8, 12, 1, -14, 10, -77, 66, 20, -83, 66, -64, 85, -10, 5, -7, -68, 67, 24, -88, 88, -4, -8, 12, -14, -68,
            34, 16, -6, -40, 4, 6, -12, 12, -75, 67, 20, -14, 1, 0, 14, -81, 27, -25, -4, -8, 12, -14, -20, 22, 14, 2,
            -3, -78, 27, -25, 1, 77, -10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25, -12, 15, -2, 0, 0, 6, -13, -68,
            71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 74, 6, -77, 68, -1, 19, -13, -68, 80, -8, -69, 47, 2, -46, 46,
            21, 3, -66, 80, 0, -77, 68, 13, -1, 1, -11, 14, -9, -41, -25, 42, -10, 16, 8, -8, 5, -14, 0, -67, 83, -3,
            -9, -34, 18, 29, -9, -33, -26, -6, 27, -25, 34, -78, 80, -8, -69, 67, 11, 4, -11, 9, -74, 84, -10, 8, 7, -8,
            -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 21, -3, -9, -2, -32, 1, 27, -25, -5, 21, -43,
            21, 3, -25, 38, -77, 27, -25, 34, -78, 80, -8, -69, 67, 11, 4, -11, 9, 9, -82, 84, -10, 8, 7, -8, -7, -67,
            67, 4, -68, 88, -13, 12, -11, 2, 6, -77, 83, -16, 14, -6, -1, -68, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10,
            -1, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -74, 27, -25, 29, -2,
            -4, 18, -12, -68, 49, 29, 10, -1, -82, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 14, -12, 66,
            21, 0, -11, -28, 27, 21, -88, 30, 1, -28, 79, 8, -8, 1, -3, -9, -34, 18, 29, -9, -33, -16, -16, 1, 27, -25,
            -7, 16, -18, -23, 14, -53, 1, 27, -25, -11, 3, -34, 68, -1, 12, -8, -66, 69, -2, 20, -18, -64, 27, -25, 27,
            21, -43, -11, 3, -34, 1, 27, -25, -11, 3, -34, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -74,
            27, -25, -14, 4, 1, 2, 0, -31, 30, 20, -18, -64, 27, -25, 3, -12, 18, -12, 7, 7, -1, -82, 46, -11, 3, -34,
            27, -25, 83, -12, -3, 4, -22, -11, 3, 35, 0, -67, 27, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1, -82, 57,
            -4, -8, 12, -14, -20, 22, 14, 2, -3, -78, 27, -25, 27, -11, 18, 3, -16, -1, 18, -13, -67, 38, 52, -20, 3,
            12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1,
            -82, 52, -1, 4, -6, -10, -1, 20, -14, 0, -67, 46, -11, 3, -34, 87, -20, 12, 10, -15, -68, 27, -25, 69, 2,
            15, 2, -17, 11, 4, -11, 9, -74, 27, -25, -2, 20, -18, -64, 67, 24, -4, -14, -68, 74, 11, -82, 27, -25, 42,
            -10, 13, -10, 2, 0, -67, 52, 19, 15, 1, -9, 7, 0, -77, 76, -5, 21, -88, 27, -25, 67, 11, 4, -11, 9, -48, 13,
            -1, 1, -3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 1, 77, -10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25,
            -17, 13, -44, 38, 52, -20, 3, 12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1, -4, -8, 12, -14,
            -68, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -24, -18, 27, -25, 19, -1, 18, -4, 4, -81, 79, 8,
            -7, -10, 4, 14, -81, 80, 7, 0, -83, 80, -8, -69, 83, -16, 14, -6, -1, -54, 1, 1, 21, 0, -11, -2, 10, 7, -10,
            -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -11, 10, -12, 0, -66, 1, 13, 1, 3, 1, -20, 5, -3, 17, -10, 16,
            2, -15, 12, -9, 16, 0, -14, 15, -19, 4, 1, 1, 15, -12, -1, 17, 4, -18, 0, 21, 1, 34, -1, 16, 8, -8, 5, -14,
            0, -67, 84, 2, -1, -12, -3, 13, -68, 72, 7, 0, -74, -8, 1, 27, -25, 29, -10, 9, 6, -77, 51, -3, -9, -1, -33,
            1, 27, -25, -12, 15, -13, 16, -50, 53, 0, -11, -71, 27, -25, -6, -20, 35, -2, -3, 10, -1, -28, -5, -12, 15,
            2, -4, 4, -12, -68, 27, -25, 1, 83, -12, 15, 2, -4, 4, -12, -23, -11, 3, 35, 0, -67, 27, -25, 53, 0, -11,
            -2, 10, 7, -10, -5, -1, 20, -14, -68, 1, 52, 35, -17, 1, 3, 15, 1, -12, 16, -8, -61, -13, 35, 9, 4, 2, 9,
            -10, -6, 0, 4, -1, -68, 42, 11, -3, -27, 28, -8, 12, -14, -68, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12,
            10, -15, -68, 27, -25, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 42, 11, -3, -26, -7, 16, -18, -64, 42, 14,
            -53, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 38, 46, 1, -2, 4, -6, -20, 35, -2, -3,
            10, -1, -26, -7, 19, 10, -9, -67, 53, 28, -78, 36, 31, 18, -13, -67, 1, 27, -25, -5, 21, -51, 42, -10, -25,
            38, -77, 27, -25, -5, 21, -42, 40, -7, -10, 4, 14, -81, 27, 78, -43, 35, -19, 32, -42, 43, -8, -67, 27, 14,
            -53, 1, 27, -25, 78, -43, 35, -19, 32, -42, 45, -1, -8, -67, 27, 6, 14, -44, 38, 3, 6, 0, -83, 27, 31, -16,
            14, 6, -12, 0, 14, -81, 27, -25, 1, 85, -1, -16, 14, 6, -12, 0, 14, -36, -11, 3, 35, 0, -67, 27, -25, 76,
            -5, 21, -34, 16, 14, 2, -9, 7, 0, -77, 27, -25, 42, 4, -4, -11, 20, -83, 38, 46, 1, -2, 4, 2, -1, 16, -12,
            9, -7, 10, 7, -83, 27, -25, 1, 69, 2, -1, 16, -12, 9, -7, 10, 7, -38, -11, 3, 35, 0, -67, 27, -25, 7, -46,
            38, 52, -20, 3, 12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1};

	/**
	 * Base value that some decodeString calls add to, or OR with, a constant to form their table
	 * position. It is only read, so changing it shifts every such position.
	 */
	private static int DECODE_OFFSET = 176;
	/**
	 * Decoded once during class initialisation. This works because DECODE_TABLE is declared above
	 * it and static initialisers run in textual order. doOriginalityCheck turns this text into the
	 * key bytes it installs in the key store.
	 */
	private static String originalityKeyText = decodeString((short) 63, 376, (byte) DECODE_TABLE[760]);

	/**
	 * Map to store the name of the error codes
	 */
	static HashMap statusNames = new HashMap();

	static {
		// Maps a status byte, boxed as a Byte, to a name. Failure paths append
		// statusNames.get(Byte.valueOf(response[0])) to their exception message, and a status with
		// no entry makes the message end in the text null, because string concatenation renders a
		// null reference that way.
		statusNames.put((byte) 0x00, decodeString((byte) -DECODE_TABLE[313], 1221, (byte) DECODE_TABLE[13]));
		statusNames.put((byte) 0x01, decodeString((byte) -DECODE_TABLE[313], 1309, (byte) DECODE_TABLE[13]));
		// The positions below are computed as seed OR a constant, so they depend on the value read
		// from DECODE_TABLE rather than being fixed numbers.
		byte seed = (byte) -DECODE_TABLE[313];
		statusNames.put((byte) 0x04, decodeString(seed, (short) (seed | 0x504), (byte) DECODE_TABLE[13]));
		statusNames.put((byte) 0x05, decodeString(seed, (short) (seed | 0x514), (byte) DECODE_TABLE[13]));
		statusNames.put((byte) 0x0a, decodeString((byte) -DECODE_TABLE[2440], 238, (byte) DECODE_TABLE[24]));
		statusNames.put((byte) 0x90, decodeString((byte) -DECODE_TABLE[2440], 202, (byte) DECODE_TABLE[24]));
		statusNames.put((byte) 0x06, decodeString((byte) -DECODE_TABLE[2440], (short) (DECODE_OFFSET + 2), (byte) DECODE_TABLE[10]));
		statusNames.put((byte) 0x07, decodeString((byte) DECODE_TABLE[6], 1768, (byte) DECODE_TABLE[49]));
		statusNames.put((byte) 0x08, decodeString((byte) DECODE_TABLE[87], 2675, (byte) DECODE_TABLE[137]));
		statusNames.put((byte) 0x09, decodeString((byte) DECODE_TABLE[309], 1825, (byte) DECODE_TABLE[13]));
		statusNames.put((byte) 0x0a, decodeString((byte) -DECODE_TABLE[495], 1443, (byte) DECODE_TABLE[16]));
		statusNames.put((byte) 0x0b, decodeString((byte) DECODE_TABLE[172], 2209, (byte) DECODE_TABLE[204]));
		statusNames.put((byte) 0x0c, decodeString((byte) DECODE_TABLE[85], (short) DECODE_TABLE[1083], (byte) DECODE_TABLE[91]));
		statusNames.put((byte) 0x0f, decodeString((byte) DECODE_TABLE[829], 1627, (byte) DECODE_TABLE[77]));
	}

	/**
	 * Selects the path for every secured operation. When true, the PlusSamHelper calls run and
	 * this object's session fields are not used. When false, the default, this class does the
	 * cryptography itself. The field is protected, so code in this package or a subclass can
	 * switch it.
	 */
	protected boolean mIsHardwareKeyStorePresent = false;

	/* Reference to ProtocolDetails Object */
	private ProtocolDetails protocolDetails = null;

	/* Instances of ECB and CBC Ciphers */
	private ICryptoGram ecbCipher = null;
	/**
	 * Both ciphers come from the crypto module once, in the constructor. cbcCipher handles
	 * padding, session encryption and decryption, and key derivation; ecbCipher is used only for
	 * getCMAC.
	 */
	private ICryptoGram cbcCipher = null;

	/**
	 * Stays null until detectCardType or isCardPlusX sets it; getTagName replaces a remaining null
	 * with UNKNOWN.
	 */
	private Type tagType ;
	/**
	 * Written only by detectMemSize, which getTagDeliveryType calls for PLUS_X and PLUS_S cards.
	 * getCardDetails reads it after calling getTagDeliveryType, so for other cards it keeps
	 * whatever value it had.
	 */
	private MemSize memSize ;
	/* Current AuthType in use */
	private AuthType authType = AuthType.AES;
	/**
	 * Key fetched from the key store by authenticateInternal. It encrypts and decrypts the
	 * challenge data and feeds both session key derivations, but later commands do not use it.
	 */
	private byte authKey[] = null;

	/* Current Encryption & MAC keys , IVs etc */
	private byte[] encKey = null;
	/**
	 * Session MAC key from deriveMacKey. Every command CMAC, and the response CMAC check in
	 * readBlocks, uses it, so it has meaning only after authenticateInternal completes.
	 */
	private byte[] macKey = null;
	/**
	 * Shared 16-byte IV buffer created by authenticateInternal. Methods overwrite it in place
	 * before a CBC step and clear it to zeros afterwards, so no value carries from one command to
	 * the next. It stays null until the first authentication, and writeEncryptedApdu checks for
	 * that.
	 */
	private byte[] iv = null;
	/**
	 * First four bytes of the plaintext of the card's second answer in a first authentication. It
	 * is part of every MAC input and IV built here, so secured reads and writes cannot proceed
	 * before that authentication.
	 */
	private byte[] cardUidPrefix = null;
	/**
	 * Both counters are cleared by a first authentication. writeCounter rises by one after each
	 * accepted write-type command and readCounter after each accepted software read. Each is fed
	 * as two bytes into IVs and MAC inputs, so the values of the next IV and MAC depend on exactly
	 * when they change.
	 */
	private int writeCounter = 0;
	private int readCounter = 0;
	/**
	 * Bytes 20 to 25 and 26 to 31 of the decrypted second answer of a first authentication. They
	 * are public and are written only there.
	 */
	public byte[] pcdCap2Out = null;
	public byte[] pdCap2 = null;

	/* Chaining state of the MAC input over consecutive reads */
	private int chainState = 1;
	private byte[] chainBuffer = null;
	/**
	 * Defaults to SL0 and is replaced only by detectSecurityLevel, which getCardDetails calls each
	 * time.
	 */
	private SecurityLevel securityLevel = SecurityLevel.SL0;
	/**
	 * Supplies the crypto provider, transceiver and loggers. The constructor dereferences it at
	 * once, so a null value fails there.
	 */
	CustomModules modules = null;

	/**
	 * Constructor
	 */
	PlusCardProtocol(CustomModules modules,ProtocolDetails protocol) {
		// protocol is kept for its historical bytes, which detectCardType compares against the ATS
		// constants.
		protocolDetails = protocol;
		this.modules = modules;
		// Both cipher objects are created once and reused by every command of this instance.
		ecbCipher = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		cbcCipher = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	/**
	 * Returns the reader behind the transceiver module; getCardDetails and isCardPlusX use it.
	 */
	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	/**
	 * Sends one personalisation write as the plain frame [0xA8][fileNo as two bytes][data], with
	 * no session key, MAC or counter. It returns true when the response is accepted and otherwise
	 * throws, so it never returns false.
	 */
	@Override
	public boolean writePerso(int fileNo, byte[] data) throws IOException,
			PlusException {
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[9], (short) ((byte) DECODE_TABLE[9] | 0x3e5), (byte) DECODE_TABLE[98]) + "true"
						+ decodeString((byte) DECODE_TABLE[276], 1092, (byte) DECODE_TABLE[16]) + fileNo
						+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137])
						+ CustomModules.getUtility().byteToHexString(data));
		// data is refused here because the frame below is built by appending it to the command
		// bytes.
		if (data == null) {
			throw new NullPointerException();
		}
		// fileNo becomes the two bytes that follow the 0xA8 command byte.
		byte[] wrCmd = CustomModules.getUtility().intToBytes(fileNo, 2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[9], (short) ((byte) DECODE_TABLE[9] | 0x459), (byte) DECODE_TABLE[49])
						+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA8}, wrCmd, data})));
		byte[] response = modules.getTransceive().apduExchange(
				CustomModules.getUtility().append(new byte[][] {
						{(byte) 0xA8}, wrCmd, data }));
		// The first response byte is the status. Anything other than 0x90 raises PlusException
		// with the mapped name, and an empty response fails here with
		// ArrayIndexOutOfBoundsException instead.
		if (response[0] != (byte) 0x90) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
					+ (String) statusNames.get(Byte.valueOf(response[0])), 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[9], (short) ((byte) DECODE_TABLE[9] | 0x274), (byte) DECODE_TABLE[77])
						+ CustomModules.getUtility().byteToHexString(response));
		return true;
	}

	/**
	 * Sends the single byte 0xAA with no parameters and no secure messaging, and throws
	 * PlusException on a status other than 0x90. Nothing is returned and no field of this object
	 * changes.
	 */
	@Override
	public void commitPerso() throws IOException, PlusException {
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[38], (short) ((byte) DECODE_TABLE[38] | 0x1e0), (byte) DECODE_TABLE[611]) + "true");
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[38], 2786, (byte) DECODE_TABLE[850])
						+ CustomModules.getUtility().byteToHexString(new byte[] { (byte) 0xAA }));

		// The same one-byte array is logged above and sent here; the reply is checked only by its
		// first byte.
		byte[] response = modules.getTransceive().apduExchange(new byte[] { (byte) 0xAA });
		if (response[0] != (byte) 0x90) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
					+ (String) statusNames.get(Byte.valueOf(response[0])), 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[38], (short) ((byte) DECODE_TABLE[38] | 0x8aa), (byte) DECODE_TABLE[50])
						+ CustomModules.getUtility().byteToHexString(response));
	}

	/**
	 * Arguments go to authenticateInternal by position, which shifts their meaning. useAES becomes
	 * the first-authentication flag (true sends 0x70 and resets the counters), keyNo becomes the
	 * card block number sent in the command, keyVersion the key store entry, and kdfAlgorithm the
	 * key version. systemIdentifier must be null on this path, because authenticateInternal
	 * fetches a key only then and otherwise throws NullPointerException.
	 */
	@Override
	public void authenticateSL3(boolean useAES, int keyNo, int keyVersion,
			byte kdfAlgorithm, byte[] systemIdentifier, byte[] kdfInput)
			throws IOException, GeneralSecurityException, SmartCardException {
		// With a hardware key store the whole exchange runs in PlusSamHelper, and this method
		// leaves this object's session fields unchanged.
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.authenticateSam(useAES, keyNo, keyVersion, kdfAlgorithm, systemIdentifier, kdfInput);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[611], 1809, (byte) DECODE_TABLE[760]) + useAES
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + keyNo
							+ decodeString((byte) DECODE_TABLE[276], 1736, (byte) DECODE_TABLE[77]) + keyVersion
							+ decodeString((byte) DECODE_TABLE[276], (short) DECODE_TABLE[309], (byte) DECODE_TABLE[50]) + (int) kdfAlgorithm
							+ decodeString((byte) DECODE_TABLE[276], 1747, (byte) DECODE_TABLE[91])
							+ CustomModules.getUtility().byteToHexString(systemIdentifier)
							+ decodeString((byte) DECODE_TABLE[276], 1233, (byte) DECODE_TABLE[77])
							+ CustomModules.getUtility().byteToHexString(kdfInput));
			authenticateInternal(useAES, keyNo, keyVersion, kdfAlgorithm, systemIdentifier, kdfInput);
		}
	}

	/**
	 * Reads blockCount blocks starting at blockNumber. On the software path chained is passed as
	 * readBlocks' macOnResponse and macProtected as its macOnCommand, so chained asks for a MAC on
	 * the response.
	 */
	@Override
	public byte[] multiBlockRead(boolean encrypted, boolean chained,
			boolean macProtected, int blockNumber, int blockCount)
			throws IOException, GeneralSecurityException, SAMException,
			PlusException {

		if (mIsHardwareKeyStorePresent) {
			return PlusSamHelper.multiBlockRead(encrypted, chained, macProtected, blockNumber, blockCount);
		}else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[24], (short) ((byte) DECODE_TABLE[24] | 0xaf5), (byte) DECODE_TABLE[1617]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 652, (byte) DECODE_TABLE[91]) + chained
							+ decodeString((byte) DECODE_TABLE[276], 115, (byte) DECODE_TABLE[4]) + macProtected
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[16], (short) (DECODE_OFFSET | 0x903), (byte) DECODE_TABLE[4]) + blockCount);
			// Counts below 0 or above 256 are rejected before any exchange.
			if (blockCount < 0 || blockCount > 256) {
				throw new PlusException(
						decodeString((byte) -DECODE_TABLE[313], 853, (byte) DECODE_TABLE[129]), 2);
			}
			// blockCount travels as one byte, so the cast keeps only its low eight bits; a count
			// of 3 goes out as 0x03.
			return readBlocks(encrypted, chained, macProtected, blockNumber,
					(byte) blockCount);
		}
	}

	/**
	 * Writes one or more blocks in a single command. The guard allows at most 3 blocks and 48
	 * bytes. Both the source and target block passed on are blockNumber; the target matters only
	 * for codes 0xB6 to 0xB9, so the 0xA0 to 0xA3 codes chosen here ignore it.
	 */
	@Override
	public void multiBlockWrite(boolean encrypted, boolean extended,
			int blockNumber, int blockCount, byte[] origData)
			throws IOException, PlusException, GeneralSecurityException,
			SAMException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.multiBlockWrite(encrypted, extended, blockNumber, blockCount, origData);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[24], (short) ((byte) DECODE_TABLE[24] | 0x551), (byte) DECODE_TABLE[342]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 2262, (byte) DECODE_TABLE[50]) + extended
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 2102, (byte) DECODE_TABLE[4]) + blockCount
							+ decodeString((byte) DECODE_TABLE[276], 1642, (byte) DECODE_TABLE[66])
							+ CustomModules.getUtility().byteToHexString(origData));
			byte apduCode;
			// origData must not be null, since its length is read here. The check runs before a
			// code is chosen, so nothing is sent for oversized input.
			if (blockCount >= 4 || origData.length >= 49) {
				throw new PlusException(decodeString((byte) -DECODE_TABLE[313], 902, (byte) DECODE_TABLE[18]), 2);
			}
			// extended and encrypted pick one of four codes: extended gives 0xA1 when encrypted or
			// 0xA3 when plain, otherwise 0xA0 when encrypted or 0xA2 when plain.
			if (extended) {
				if (encrypted) {
					apduCode = (byte) 0xA1;
				} else {
					apduCode = (byte) 0xA3;
				}
			} else {
				if (encrypted) {
					apduCode = (byte) 0xA0;
				} else {
					apduCode = (byte) 0xA2;
				}
			}
			byte[] data = origData;
			byte[] paddedData;

			// Data whose length is not a multiple of 16 is padded with METHOD1 so that
			// writeEncryptedApdu gets whole AES blocks; a 32-byte input is sent unchanged.
			if ((data.length % 16) != 0) {
				paddedData = cbcCipher.addPadding(data, ICryptoGram.PaddingMethod.METHOD1,
						0);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[77], 678, (byte) DECODE_TABLE[77])
								+ CustomModules.getUtility().byteToHexString(paddedData));
				data = paddedData;
			}
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[227], 1479, (byte) -DECODE_TABLE[76]) + apduCode
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 553, (byte) DECODE_TABLE[77]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 1642, (byte) DECODE_TABLE[66])
							+ CustomModules.getUtility().byteToHexString(origData)
							+ decodeString((byte) DECODE_TABLE[276], 1673, (byte) DECODE_TABLE[77]) + encrypted);
			// encrypted is passed on unchanged, so it controls both the code chosen above and
			// whether writeEncryptedApdu encrypts the payload.
			writeEncryptedApdu(apduCode, blockNumber, blockNumber, data,
					encrypted);
		}
	}

	/**
	 * Writes one block of up to 16 bytes. Padding is computed before the path is chosen, but only
	 * the software path uses the padded copy; PlusSamHelper receives origData as given.
	 */
	@Override
	public void write(boolean encrypted, boolean extended, int blockNumber,
			byte[] origData) throws GeneralSecurityException, IOException,
			PlusException, SAMException {

		byte paddedData[] = null;
		byte[] data = origData;
		// A null origData skips the length check and the padding and reaches the chosen path as
		// null.
		if (origData != null) {
			// More than 16 bytes cannot fit one block and is rejected before anything is sent.
			if (origData.length > 16) {
				throw new PlusException(decodeString((byte) DECODE_TABLE[1083], 1063, (byte) DECODE_TABLE[498]), 2);
			}

			// An empty array passes unpadded, since 0 % 16 is 0; lengths 1 to 15 are padded with
			// METHOD1.
			if ((origData.length % 16) != 0) {
				paddedData = cbcCipher.addPadding(origData, ICryptoGram.PaddingMethod.METHOD1, 0);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[77], 678, (byte) DECODE_TABLE[77])
								+ CustomModules.getUtility().byteToHexString(paddedData));
				data = paddedData;
			}
		}

		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.writeSamBlock(encrypted, extended, blockNumber, origData);
		} else {
			// Same code table as multiBlockWrite: 0xA1 or 0xA3 for extended, 0xA0 or 0xA2
			// otherwise, with the encrypted variant first.
			byte apduCode;
			if (extended) {
				if (encrypted) {
					apduCode = (byte) 0xA1;
				} else {
					apduCode = (byte) 0xA3;
				}
			} else {
				if (encrypted) {
					apduCode = (byte) 0xA0;
				} else {
					apduCode = (byte) 0xA2;
				}
			}
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[227], 1479, (byte) -DECODE_TABLE[76]) + apduCode
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 553, (byte) DECODE_TABLE[77]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 1642, (byte) DECODE_TABLE[66])
							+ CustomModules.getUtility().byteToHexString(origData)
							+ decodeString((byte) DECODE_TABLE[276], 1673, (byte) DECODE_TABLE[77]) + encrypted);
			// Source and target are both blockNumber; writeEncryptedApdu uses the target only for
			// the transfer codes.
			writeEncryptedApdu(apduCode, blockNumber, blockNumber, data,
					encrypted);
		}

	}

	/**
	 * Performs encryption and authentication procedure described in PLUS
	 * datasheet for write type commands
	 *
	 * @param plainData
	 * @throws PlusException
	 */
	private void writeEncryptedApdu(byte authByte, int blockNumber,
			int targetBlockNumber, byte[] plainData, boolean encrypt)
			throws GeneralSecurityException, IOException, PlusException {

		// command code, write counter (LSB) , tag UID, blockNumber (MSB),
		// targetBlockNumber(MSB)
		byte[] header = new byte[11];
		// The header doubles as the MAC input. Bytes 0 to 8 are used for plain write codes, and
		// all 11 bytes for codes 0xB6 to 0xB9, which also carry the target block.
		byte[] cmdApdu = null;
		boolean extendedMode = false;

		byte[] payload;

		// A 4-byte payload, as built by increment, decrement and the transfer variants, is padded
		// with METHOD2 before encryption and MAC. Other payloads arrive already sized by their
		// callers.
		if (plainData.length == 4) {
			payload = cbcCipher.addPadding(plainData, ICryptoGram.PaddingMethod.METHOD2, 0);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[77], 678, (byte) DECODE_TABLE[77])
							+ CustomModules.getUtility().byteToHexString(payload));
		} else {
			payload = plainData;
		}

		// Increment/decrement-transfer commands also carry the target block number
		if ((authByte == (byte) 0xB6)
				| (authByte == (byte) 0xB7)
				| (authByte == (byte) 0xB8)
				| (authByte == (byte) 0xB9)) {
			// Only these four codes put the target block into header bytes 9 and 10 and switch to
			// the 5-byte command prefix below; every other code ignores targetBlockNumber.
			byte[] targetBlockNo = CustomModules.getUtility().intToBytes(
					targetBlockNumber, 2);
			header[9] = targetBlockNo[0];
			header[10] = targetBlockNo[1];
			extendedMode = true;
		}
		// Both values are set only by authenticateInternal, so this check rejects any write made
		// before a first authentication.
		if (cardUidPrefix == null || iv == null) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[611], 400, (byte) DECODE_TABLE[299]), 2);
		}

		// Encryption IV: the UID prefix in bytes 0 to 3, then readCounter and writeCounter as two
		// bytes each, repeated three times in bytes 4 to 15. readBlocks uses the opposite
		// arrangement for decryption, counters first and UID last, so the two layouts are not
		// interchangeable.
		if (encrypt && payload != null) {
			System.arraycopy(cardUidPrefix, 0, iv, 0, 4);
			byte[] rCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			byte[] wCount = CustomModules.getUtility().intToBytes(writeCounter, 2);
			System.arraycopy(rCount, 0, iv, 4, 2);
			System.arraycopy(wCount, 0, iv, 6, 2);
			System.arraycopy(rCount, 0, iv, 8, 2);
			System.arraycopy(wCount, 0, iv, 10, 2);
			System.arraycopy(rCount, 0, iv, 12, 2);
			System.arraycopy(wCount, 0, iv, 14, 2);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[24], (short) ((byte) DECODE_TABLE[24] | 0x2d1), (byte) DECODE_TABLE[14])
							+ CustomModules.getUtility().byteToHexString(iv));
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[227], 1845, (byte) DECODE_TABLE[204]));
			// Encrypted with the session encKey. The ciphertext replaces payload, so the MAC below
			// covers the encrypted bytes, which are also the bytes the card receives.
			payload = cbcCipher.encrypt(encKey, iv, payload);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[82], 1697, (byte) DECODE_TABLE[299])
							+ CustomModules.getUtility().byteToHexString(payload));
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[82], (short) ((byte) DECODE_TABLE[82] | 0xa48), (byte) DECODE_TABLE[4])
							+ CustomModules.getUtility().byteToHexString(payload));
		}
		// iv is cleared after use whether or not encryption ran, so the next CBC step starts from
		// zeros.
		Arrays.fill(iv, (byte) 0x00);

		// Write counter as it stood before this command; it is incremented only after the card
		// accepts the frame.
		header[0] = authByte;
		byte[] writeCntBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);
		header[1] = writeCntBytes[0];
		header[2] = writeCntBytes[1];

		// The UID prefix sits in bytes 3 to 6 here and in the same place in the response MAC input
		// built further down.
		header[3] = cardUidPrefix[0];
		header[4] = cardUidPrefix[1];
		header[5] = cardUidPrefix[2];
		header[6] = cardUidPrefix[3];

		// Source block number in bytes 7 and 8, the same two bytes that follow the code in the
		// frame.
		byte[] blockNo = CustomModules.getUtility().intToBytes(blockNumber, 2);
		header[7] = blockNo[0];
		header[8] = blockNo[1];

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[611], 2053, (byte) DECODE_TABLE[13])
						+ CustomModules.getUtility().byteToHexString(header));

		byte[] macInputData;

		// Worked sizes: a transfer with an empty payload gives a CMAC over 9 header bytes, and a
		// 32-byte block write covers 9 + 32 = 41 bytes.
		if (extendedMode) {
			macInputData = Arrays.copyOf(header, 11);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[850], (short) ((byte) DECODE_TABLE[850] | 0x3e2), (byte) DECODE_TABLE[16])
							+ CustomModules.getUtility().byteToHexString(macInputData));
		} else {
			macInputData = Arrays.copyOf(header, 9);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[850], (short) ((byte) DECODE_TABLE[850] | 0x3e2), (byte) DECODE_TABLE[16])
							+ CustomModules.getUtility().byteToHexString(macInputData));
		}
		// The MAC input is the header slice followed by the payload exactly as it will be sent.
		byte[] macInput = CustomModules.getUtility().append(
				new byte[][] { macInputData, payload });

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[87], 2501, (byte) DECODE_TABLE[57])
						+ CustomModules.getUtility().byteToHexString(macInput));
		byte[] mac;

		if (payload != null) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[87], 722, (byte) DECODE_TABLE[24])
							+ CustomModules.getUtility().byteToHexString(macInput)
							+ decodeString((byte) DECODE_TABLE[276], 2092, (byte) DECODE_TABLE[14]) + macInput.length);

			// The 16-byte CMAC under macKey is reduced to 8 bytes by compactMac, and these are
			// appended after the payload.
			mac = compactMac(ecbCipher.getCMAC(macKey, macInput));
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[6], 2408, (byte) DECODE_TABLE[77])
							+ CustomModules.getUtility().byteToHexString(mac));
		} else {
			mac = null;
		}
		byte[] response;
		// Frame layouts: with a target block it is [code][block, 2 bytes][target, 2
		// bytes][payload][MAC], otherwise [code][block, 2 bytes][payload][MAC]. A transfer with
		// its empty payload comes to 3 + 0 + 8 = 11 bytes.
		if (extendedMode) {
			byte[] targetBlockNo = CustomModules.getUtility().intToBytes(
					targetBlockNumber, 2);
			if (payload != null) {

				cmdApdu = new byte[5 + payload.length];

				cmdApdu[0] = authByte;
				cmdApdu[1] = blockNo[0];
				cmdApdu[2] = blockNo[1];
				cmdApdu[3] = targetBlockNo[0];
				cmdApdu[4] = targetBlockNo[1];

				System.arraycopy(payload, 0, cmdApdu, 5, payload.length);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x5d9), (byte) DECODE_TABLE[16])
							+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{cmdApdu, mac})));

			response = modules.getTransceive().apduExchange(
					CustomModules.getUtility().append(new byte[][]{cmdApdu, mac}));
			// A status other than 0x90 throws before writeCounter moves, so a refused command
			// leaves the counter unchanged.
			if (response[0] != (byte) 0x90) {
				throw new PlusException(
						decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
								+ (String) statusNames.get(Byte
										.valueOf(response[0])), 0);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[196], (short) (DECODE_OFFSET | 0x801), (byte) DECODE_TABLE[13])
							+ CustomModules.getUtility().byteToHexString(response));

		} else {

			if (payload != null) {

				// Same frame without the two target bytes, so the payload starts at offset 3.
				cmdApdu = new byte[3 + payload.length];
				cmdApdu[0] = authByte;
				cmdApdu[1] = blockNo[0];
				cmdApdu[2] = blockNo[1];

				System.arraycopy(payload, 0, cmdApdu, 3, payload.length);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x5d9), (byte) DECODE_TABLE[16])
							+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{cmdApdu, mac})));

			response = modules.getTransceive().apduExchange(
					CustomModules.getUtility().append(new byte[][]{cmdApdu, mac}));
			if (response[0] != (byte) 0x90) {
				throw new PlusException(
						decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
								+ (String) statusNames.get(Byte
										.valueOf(response[0])), 0);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[196], (short) (DECODE_OFFSET | 0x801), (byte) DECODE_TABLE[13])
							+ CustomModules.getUtility().byteToHexString(response));

		}

		// Counted only after the status check, so the next command's IV and MAC use the
		// incremented value.
		writeCounter++;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[22], 223, (byte) DECODE_TABLE[49]) + writeCounter);
		// A one-byte answer carries only the status and ends the command here.
		if (response.length == 1) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x6aa), (byte) DECODE_TABLE[50])
							+ (int) response[0]);
			return;
		}

		// For a longer answer the header is reused as the response MAC input: the status byte, the
		// new writeCounter low byte first, then the UID prefix. Bytes 7 to 10 still hold the
		// command's block numbers and are included, because the whole 11-byte header goes to
		// getCMAC.
		header[0] = response[0];
		header[1] = (byte) (writeCounter);
		header[2] = (byte) (writeCounter >> 8);
		header[3] = cardUidPrefix[0];
		header[4] = cardUidPrefix[1];
		header[5] = cardUidPrefix[2];
		header[6] = cardUidPrefix[3];

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[87], (short) ((byte) DECODE_TABLE[87] | 0x290), (byte) DECODE_TABLE[204])
						+ CustomModules.getUtility().byteToHexString(header));
		Arrays.fill(iv, (byte) 0);
		// The response CMAC uses macKey and is reduced by compactMac in the same way as the
		// command MAC.
		byte[] calculatedmac = ecbCipher.getCMAC(macKey, header);
		calculatedmac = compactMac(calculatedmac);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x958), (byte) DECODE_TABLE[314])
						+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(response[0], calculatedmac)));
	}

	/**
	 * Builds a 16-byte value block from value and address and writes it as a normal block, through
	 * PlusSamHelper or write. value becomes four bytes through intToBytes before buildValueBlock
	 * lays them out.
	 */
	public void writeValue(boolean encrypted, boolean extended, int blockNumber, int value, byte address)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[9], (short) ((byte) DECODE_TABLE[9] | 0x886), (byte) DECODE_TABLE[98]) + encrypted
						+ decodeString((byte) DECODE_TABLE[276], 1254, (byte) DECODE_TABLE[91]) + extended
						+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
						+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137]) + value
						+ decodeString((byte) DECODE_TABLE[276], 1189, (byte) DECODE_TABLE[91]) + (int) address);
		byte[] block = new byte[16];
		// block is filled in place and returned, so valueBlock and block are the same array.
		byte[] valueBlock = buildValueBlock(CustomModules.getUtility().intToBytes(value, 4), address, block);
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.writeSamBlock(encrypted, extended, blockNumber, valueBlock);
		} else {
			write(encrypted, extended, blockNumber, valueBlock);
		}
	}

	/**
	 * Same as the other writeValue, but the value and address come from info; getDestBlockNo
	 * supplies the address stored in bytes 12 to 15.
	 */
	public void writeValue(boolean encrypted, boolean extended, int blockNumber, ValueBlockInfo info)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[9], (short) ((byte) DECODE_TABLE[9] | 0x886), (byte) DECODE_TABLE[98]) + encrypted
						+ decodeString((byte) DECODE_TABLE[276], 1254, (byte) DECODE_TABLE[91]) + extended
						+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + blockNumber
						+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137]) + info.getDataValue()
						+ decodeString((byte) DECODE_TABLE[276], 1189, (byte) DECODE_TABLE[91]) + info.getDestBlockNo());
		byte[] block = new byte[16];
		byte[] valueBlock = buildValueBlock(CustomModules.getUtility().intToBytes(info.getDataValue(), 4),
				info.getDestBlockNo(), block);
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.writeSamBlock(encrypted, extended, blockNumber, valueBlock);
		} else {
			write(encrypted, extended, blockNumber, valueBlock);
		}
	}

	/**
	 * Fills the 16 byte value block layout: value, inverted value, value,
	 * then address, inverted address, address, inverted address.
	 */
	private byte[] buildValueBlock(byte[] value, int address, byte[] block) throws PlusException {
		// Only a 4-byte value fits the layout; other lengths throw PlusException before block is
		// touched.
		if (value.length != 4) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[33], 2083, (byte) DECODE_TABLE[342]), 12, 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[38], 2587, (byte) DECODE_TABLE[98])
						+ CustomModules.getUtility().byteToHexString(value)
						+ decodeString((byte) DECODE_TABLE[276], 2561, (byte) DECODE_TABLE[14]) + address
						+ decodeString((byte) DECODE_TABLE[276], (short) (DECODE_OFFSET | 0x14a), (byte) DECODE_TABLE[8])
						+ CustomModules.getUtility().byteToHexString(block));
		// Example: value bytes 01 02 03 04 give 01 02 03 04 FE FD FC FB 01 02 03 04 in bytes 0 to
		// 11. readValue checks exactly these relations.
		block[0] = value[0];
		block[1] = value[1];
		block[2] = value[2];
		block[3] = value[3];
		block[4] = (byte) ~block[0];
		block[5] = (byte) ~block[1];
		block[6] = (byte) ~block[2];
		block[7] = (byte) ~block[3];
		block[8] = block[0];
		block[9] = block[1];
		block[10] = block[2];
		block[11] = block[3];
		// Address 0x10 gives 10 EF 10 EF in bytes 12 to 15; only the low eight bits of address are
		// stored.
		block[12] = (byte) address;
		block[13] = (byte) ~address;
		block[14] = (byte) address;
		block[15] = (byte) ~address;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[38], (short) (DECODE_OFFSET | 0x709), (byte) DECODE_TABLE[611])
						+ CustomModules.getUtility().byteToHexString(block));
		return block;
	}

	/**
	 * Reduces a 16 byte CMAC to 8 bytes by keeping the odd-indexed bytes.
	 */
	private static byte[] compactMac(byte[] fullMac) {
		// Keeps the bytes at odd indexes 1, 3 and so on up to 15, so a CMAC of 00 01 02 up to 0F
		// becomes 01 03 05 07 09 0B 0D 0F. The first eight positions of the input array are
		// overwritten, and the array must hold at least 16 bytes.
		int src = 1;
		int dst = 0;
		while (src < 16) {
			fullMac[dst] = fullMac[src];
			src += 2;
			dst++;
		}
		// The first eight positions now hold the compacted MAC, and a new 8-byte copy of them is
		// returned.
		return Arrays.copyOfRange(fullMac, 0, 8);
	}

	/**
	 * Writes a key into blockNumber as an encrypted write-type command. The key comes from key
	 * store entry keyNumber at version keyVersion, diversified when diversificationInput is given.
	 */
	public void changeKey(boolean encrypted, int blockNumber, int keyNumber, byte keyVersion,
			byte[] diversificationInput) throws GeneralSecurityException, IOException, SmartCardException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.changeKey(encrypted, blockNumber, keyNumber, keyVersion, diversificationInput);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[38], 2156, (byte) DECODE_TABLE[611]) + encrypted
							+ decodeString((byte) DECODE_TABLE[98], 1451, (byte) DECODE_TABLE[137]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[61], (short) ((byte) DECODE_TABLE[61] | 0x71), (byte) DECODE_TABLE[4]) + keyNumber
							+ decodeString((byte) DECODE_TABLE[61], (short) ((byte) DECODE_TABLE[61] | 0xa72), (byte) DECODE_TABLE[91]) + (int) keyVersion
							+ decodeString((byte) DECODE_TABLE[299], (short) (DECODE_TABLE[458] + 1), (byte) DECODE_TABLE[14])
							+ CustomModules.getUtility().byteToHexString(diversificationInput));
			// As bytes, -95 is 0xA1 and -96 is 0xA0, the codes write uses for encrypted extended
			// and encrypted non-extended data. The payload is encrypted in both cases because
			// encrypt is passed as true below.
			int apduCode = encrypted ? -95 : -96;
			byte[] diversifiedKey;
			if (diversificationInput != null) {
				// Diversification needs the software key store; the cast throws ClassCastException
				// if another key store type is installed.
				diversifiedKey = ((SoftwareKeyStore) CustomModules.getKeyStore()).getDiversifiedKey(keyNumber, keyVersion,
						(byte) 2, diversificationInput);
			} else {
				diversifiedKey = CustomModules.getKeyStore().getKey(keyNumber, keyVersion);
			}
			// A missing key stops the command before anything is sent.
			if (diversifiedKey == null) {
				throw new NullPointerException(decodeString((byte) DECODE_TABLE[87], 2764, (byte) DECODE_TABLE[6]));
			}
			writeEncryptedApdu((byte) apduCode, blockNumber, blockNumber, diversifiedKey, true);
		}
	}

	/**
	 * Reads one block through readBlocks with a count of 1, so the preconditions of readBlocks
	 * apply.
	 */
	public byte[] read(boolean encrypted, boolean macOnResponse, boolean macOnCommand, int blockNumber)
			throws IOException, GeneralSecurityException, PlusException, SAMException {
		return readBlocks(encrypted, macOnResponse, macOnCommand, blockNumber, (byte) 1);
	}

	/**
	 * Reads blockCount blocks, optionally with MAC on command, MAC on
	 * response and encrypted data.
	 */
	private byte[] readBlocks(boolean encrypted, boolean macOnResponse, boolean macOnCommand, int blockNumber,
			byte blockCount) throws IOException, GeneralSecurityException, PlusException, SAMException {
		// On the software path this holds either the decrypted data or the response bytes between
		// the status and the MAC.
		byte[] result;
		if (mIsHardwareKeyStorePresent) {
			result = PlusSamHelper.readSamBlocks(encrypted, macOnResponse, macOnCommand, blockNumber, blockCount);
		} else {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[4], 2426, (byte) DECODE_TABLE[57]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 652, (byte) DECODE_TABLE[91]) + macOnResponse
							+ decodeString((byte) DECODE_TABLE[276], 100, (byte) DECODE_TABLE[91]) + macOnCommand
							+ decodeString((byte) DECODE_TABLE[276], 2695, (byte) DECODE_TABLE[14]) + blockNumber
							+ decodeString((byte) DECODE_TABLE[276], 2249, (byte) DECODE_TABLE[91]) + (int) blockCount);
			// macInput is the command MAC input and responseMacInput the response one. Both are 10
			// bytes: code or status, two read counter bytes, UID prefix, block number and count.
			byte[] macInput = new byte[10];
			byte[] responseMacInput = new byte[10];
			// The counters are captured before the exchange. The response side later uses
			// readCounter after its increment, while wCount stays the write counter from before
			// the read.
			byte[] decryptIv = new byte[16];
			byte[] rCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			byte[] wCount = CustomModules.getUtility().intToBytes(writeCounter, 2);
			// The code is 0x30, plus 1 for a MAC on the response, plus 2 for plain data, and plus
			// 4 for no MAC on the command. Example: encrypted, MAC on response and no MAC on
			// command gives 0x30 + 1 + 4 = 0x35.
			int cmdCode;
			if (!macOnResponse) {
				if (!encrypted) {
					if (macOnCommand) {
						cmdCode = 0x32;
					} else {
						cmdCode = 0x36;
					}
				} else if (macOnCommand) {
					cmdCode = 0x30;
				} else {
					cmdCode = 0x34;
				}
			} else if (!encrypted) {
				if (macOnCommand) {
					cmdCode = 0x33;
				} else {
					cmdCode = 0x37;
				}
			} else if (macOnCommand) {
				cmdCode = 0x31;
			} else {
				cmdCode = 0x35;
			}
			// blockNumber becomes two bytes, reused in the command, the command MAC input and the
			// response MAC input.
			byte[] blockNo = CustomModules.getUtility().intToBytes(blockNumber, 2);
			byte[] response;
			// With a command MAC the frame is 12 bytes: code, block number, count and the 8-byte
			// compacted CMAC of macInput. Without one it is only the first four of these.
			if (macOnCommand) {
				macInput[0] = (byte) cmdCode;
				macInput[1] = rCount[0];
				macInput[2] = rCount[1];
				macInput[3] = cardUidPrefix[0];
				macInput[4] = cardUidPrefix[1];
				macInput[5] = cardUidPrefix[2];
				macInput[6] = cardUidPrefix[3];
				macInput[7] = blockNo[0];
				macInput[8] = blockNo[1];
				macInput[9] = blockCount;
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[137], (short) ((byte) DECODE_TABLE[137] | 0xb14), (byte) DECODE_TABLE[13])
								+ CustomModules.getUtility().dumpBytes(macInput));
				// iv is cleared although getCMAC does not take it. It must already exist, which
				// again requires a prior authentication.
				Arrays.fill(iv, (byte) 0);
				byte[] cmdMac = compactMac(ecbCipher.getCMAC(macKey, macInput));
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[137], 574, (byte) DECODE_TABLE[49])
								+ CustomModules.getUtility().dumpBytes(cmdMac));
				byte[] cmd = new byte[12];
				cmd[0] = (byte) cmdCode;
				cmd[1] = blockNo[0];
				cmd[2] = blockNo[1];
				cmd[3] = blockCount;
				System.arraycopy(cmdMac, 0, cmd, 4, cmdMac.length);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x5d9), (byte) DECODE_TABLE[16])
								+ CustomModules.getUtility().dumpBytes(cmd));
				response = modules.getTransceive().apduExchange(cmd);
				// A status other than 0x90 throws before readCounter moves.
				if (response[0] != (byte) 0x90) {
					throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
							+ (String) statusNames.get(Byte.valueOf(response[0])), 0);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[4], 1938, (byte) DECODE_TABLE[204])
								+ CustomModules.getUtility().dumpBytes(response));
			} else {
				byte[] cmd = {(byte) cmdCode, blockNo[0], blockNo[1], blockCount};
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) -DECODE_TABLE[313], 1078, (byte) DECODE_TABLE[24])
								+ CustomModules.getUtility().dumpBytes(cmd));
				response = modules.getTransceive().apduExchange(cmd);
				if (response[0] != (byte) 0x90) {
					throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
							+ (String) statusNames.get(Byte.valueOf(response[0])), 0);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[4], 971, (byte) DECODE_TABLE[33])
								+ CustomModules.getUtility().dumpBytes(response));
			}
			// readCounter advances only after the card's status is accepted. The response MAC
			// input and the decryption IV below use the new value.
			readCounter++;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[4], (short) ((byte) DECODE_TABLE[4] | 0x64a), (byte) DECODE_TABLE[204])
							+ readCounter);
			byte[] newRCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			// The response MAC input mirrors the command one but starts with the status byte and
			// uses the incremented read counter. It reads cardUidPrefix on every software read, so
			// reading before a first authentication throws NullPointerException.
			responseMacInput[0] = response[0];
			responseMacInput[1] = newRCount[0];
			responseMacInput[2] = newRCount[1];
			responseMacInput[3] = cardUidPrefix[0];
			responseMacInput[4] = cardUidPrefix[1];
			responseMacInput[5] = cardUidPrefix[2];
			responseMacInput[6] = cardUidPrefix[3];
			responseMacInput[7] = blockNo[0];
			responseMacInput[8] = blockNo[1];
			responseMacInput[9] = blockCount;
			if (encrypted) {
				// Decryption IV: the new read counter and the earlier write counter, repeated
				// three times in bytes 0 to 11, then the UID prefix in bytes 12 to 15.
				System.arraycopy(newRCount, 0, decryptIv, 0, 2);
				System.arraycopy(wCount, 0, decryptIv, 2, 2);
				System.arraycopy(newRCount, 0, decryptIv, 4, 2);
				System.arraycopy(wCount, 0, decryptIv, 6, 2);
				System.arraycopy(newRCount, 0, decryptIv, 8, 2);
				System.arraycopy(wCount, 0, decryptIv, 10, 2);
				System.arraycopy(cardUidPrefix, 0, decryptIv, 12, 4);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[24], (short) ((byte) DECODE_TABLE[24] | 0xb1), (byte) DECODE_TABLE[14])
								+ CustomModules.getUtility().dumpBytes(decryptIv));
			}
			// iv is zeroed here, but the decryption below uses decryptIv instead.
			Arrays.fill(iv, (byte) 0);
			// Without a response MAC there is nothing to check yet, so the response is only added
			// to chainBuffer for a later MAC-protected read.
			if (!macOnResponse) {
				byte[] data = Arrays.copyOfRange(response, 1, response.length);
				// A new chain starts with the first 7 bytes of this response's MAC input: status,
				// new read counter and UID prefix.
				if (chainState > 0 || chainBuffer == null) {
					chainState = 0;
					chainBuffer = Arrays.copyOfRange(responseMacInput, 0, 7);
				}
				// Each read then adds its block number, count and data, so the chain grows across
				// reads. Example: a 16-byte read adds 3 + 16 bytes to the 7-byte start, giving 26
				// bytes.
				byte[] tail = Arrays.copyOfRange(responseMacInput, 7, 10);
				chainBuffer = CustomModules.getUtility().append(new byte[][]{chainBuffer, tail, data});
				if (encrypted) {
					// Decrypted with encKey and decryptIv; the data must be whole AES blocks for
					// CBC.
					result = cbcCipher.decrypt(encKey, decryptIv, data);
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
							decodeString((byte) DECODE_TABLE[732], 345, (byte) DECODE_TABLE[299])
									+ CustomModules.getUtility().dumpBytes(result));
				} else {
					result = Arrays.copyOfRange(response, 1, response.length);
				}
			} else {
				// The last 8 bytes are the card's MAC, and the bytes between the status and the
				// MAC are the data. A response shorter than 9 bytes makes copyOfRange throw
				// IllegalArgumentException.
				byte[] data = Arrays.copyOfRange(response, 1, response.length - 8);
				// chainState is greater than 0 only before the first read, so this starts a chain
				// on that read. The null check below restarts a chain after an earlier MAC check
				// cleared the buffer.
				if (chainState > 0) {
					chainState = 0;
					chainBuffer = Arrays.copyOfRange(responseMacInput, 0, 7);
				}
				if (chainBuffer == null) {
					chainBuffer = Arrays.copyOfRange(responseMacInput, 0, 7);
				}
				// Bytes 7 onward of responseMacInput plus the data give block number, count and
				// data, and these join the chain. Example: a 16-byte read with no earlier
				// unverified read makes chainBuffer 7 + 3 + 16 = 26 bytes; one unverified 16-byte
				// read before it would make 45.
				byte[] fullMacInput = CustomModules.getUtility().append(new byte[][]{responseMacInput, data});
				byte[] tail = Arrays.copyOfRange(fullMacInput, 7, fullMacInput.length);
				chainBuffer = CustomModules.getUtility().append(new byte[][]{chainBuffer, tail});
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) -DECODE_TABLE[495], 1393, (byte) DECODE_TABLE[850])
								+ CustomModules.getUtility().dumpBytes(data));
				// The card's 8-byte MAC is the tail of the response.
				byte[] receivedMac = Arrays.copyOfRange(response, response.length - 8, response.length);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[77], 666, (byte) DECODE_TABLE[16])
								+ CustomModules.getUtility().dumpBytes(receivedMac));
				byte[] macPrefix = Arrays.copyOfRange(responseMacInput, 0, 7);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[87], 807, (byte) DECODE_TABLE[82])
								+ CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(new byte[][]{macPrefix, data})));
				// The expected MAC covers the whole chain, not only this response, so earlier
				// reads without a response MAC are checked here too.
				byte[] calculatedMac = compactMac(ecbCipher.getCMAC(macKey, chainBuffer));
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[87], (short) (DECODE_OFFSET | 0x842), (byte) -DECODE_TABLE[76])
								+ CustomModules.getUtility().dumpBytes(calculatedMac));
				// On a mismatch the data is not returned and chainBuffer keeps its content.
				if (!Arrays.equals(receivedMac, calculatedMac)) {
					throw new PlusException(decodeString((byte) DECODE_TABLE[87], 1950, (byte) DECODE_TABLE[77]), 0);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[87], 2707, (byte) DECODE_TABLE[77]));
				// After a matching MAC the chain is emptied, so the next read starts a new one.
				chainBuffer = null;
				if (encrypted) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
							decodeString((byte) DECODE_TABLE[732], 345, (byte) DECODE_TABLE[299])
									+ CustomModules.getUtility().dumpBytes(decryptIv));
					// Decryption happens only after the MAC check has passed.
					result = cbcCipher.decrypt(encKey, decryptIv, data);
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
							decodeString((byte) DECODE_TABLE[732], 345, (byte) DECODE_TABLE[299])
									+ CustomModules.getUtility().dumpBytes(result));
				} else {
					result = Arrays.copyOfRange(response, 1, response.length - 8);
				}
			}
		}
		return result;
	}

	/**
	 * Reads one block and returns its value when the bytes match the layout that buildValueBlock
	 * writes. Every exception is logged and swallowed, so null means either a failed read or a
	 * block that is not a value block.
	 */
	public ValueBlockInfo readValue(boolean encrypted, boolean macOnResponse, boolean macOnCommand, int blockNumber)
			throws IOException, GeneralSecurityException, PlusException, SAMException {
		try {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[4], 2611, (byte) DECODE_TABLE[299]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 652, (byte) DECODE_TABLE[91]) + macOnResponse
							+ decodeString((byte) DECODE_TABLE[276], 1178, (byte) DECODE_TABLE[4]) + macOnCommand
							+ decodeString((byte) DECODE_TABLE[276], 2695, (byte) DECODE_TABLE[14]) + blockNumber);
			// On the hardware path the layout is not checked: the value is bytes 0 to 3 and the
			// address is byte 12.
			if (mIsHardwareKeyStorePresent) {
				byte[] block = PlusSamHelper.readSamBlocks(encrypted, macOnResponse, macOnCommand, blockNumber, (byte) 1);
				byte address = block[12];
				byte[] value = Arrays.copyOfRange(block, 0, 4);
				return new ValueBlockInfo(CustomModules.getUtility().bytesToInt(value), address);
			}
			byte[] block = read(encrypted, macOnResponse, macOnCommand, blockNumber);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[299], 541, (byte) DECODE_TABLE[16])
							+ CustomModules.getUtility().byteToHexString(block));
			// Value block: value, inverted value, value, then address bytes with their inverses
			boolean isValueBlock = block.length >= 2
					&& (block[0] & 0xff) == (block[8] & 0xff)
					&& (block[1] & 0xff) == (block[9] & 0xff)
					&& (block[2] & 0xff) == (block[10] & 0xff)
					&& (block[3] & 0xff) == (block[11] & 0xff)
					&& (block[4] & 0xff) == ((block[0] & 0xff) ^ 0xff)
					&& (block[5] & 0xff) == ((block[1] & 0xff) ^ 0xff)
					&& (block[6] & 0xff) == ((block[2] & 0xff) ^ 0xff)
					&& (block[7] & 0xff) == ((block[3] & 0xff) ^ 0xff)
					&& (block[12] & 0xff) == (block[14] & 0xff)
					&& (block[13] & 0xff) == (block[15] & 0xff)
					&& (block[12] & 0xff) == ((block[13] & 0xff) ^ 0xff);
			// Example: 01 02 03 04 FE FD FC FB 01 02 03 04 10 EF 10 EF passes every check;
			// changing any inverted byte makes the method return null.
			if (isValueBlock) {
				byte[] value = Arrays.copyOfRange(block, 0, 4);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
						decodeString((byte) DECODE_TABLE[276], 1293, (byte) DECODE_TABLE[77])
								+ CustomModules.getUtility().byteToHexString(value));
				// The value is made from bytes 0 to 3 by bytesToInt.
				return new ValueBlockInfo(CustomModules.getUtility().bytesToInt(value), blockNumber);
			}
		} catch (Exception e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e.getMessage(), e);
		}
		// Reached when the layout check fails or an exception was caught.
		return null;
	}

	/**
	 * On the software path this sends the one-byte command 0x78 and checks only its status. The
	 * local session keys, counters and chain buffer are left as they are.
	 */
	public void resetAuth() throws IOException, PlusException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.resetAuth();
		} else {
			byte[] response = modules.getTransceive().apduExchange(new byte[]{0x78});
			if (response[0] != (byte) 0x90) {
				throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
						+ (String) statusNames.get(Byte.valueOf(response[0])), 0);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[4], 308, (byte) DECODE_TABLE[91])
							+ CustomModules.getUtility().byteToHexString(response));
		}
	}

	/**
	 * API to perform increment operation on the PLUS Card Value Block
	 *
	 * @param encrypted boolean flag indicating whether the command communication must be encrypted or not
	 * @param targetBlockNumber value block to increment
	 * @param incrValue value to be added to the PLUS Card Value Block
	 *
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws PlusException
	 */
	@Override
	public void increment(boolean encrypted, int targetBlockNumber,
			int incrValue) throws GeneralSecurityException, IOException,
			PlusException, SAMException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.incrementValue(encrypted, targetBlockNumber, incrValue);
		} else {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[10], 1429, (byte) DECODE_TABLE[1617]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 2695, (byte) DECODE_TABLE[14]) + targetBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], 2189, (byte) DECODE_TABLE[66]) + incrValue);

			byte authByte;
			// encrypted only selects between codes 0xB1 and 0xB0.
			if (encrypted) {
				authByte = (byte) 0xB1;
			} else {
				authByte = (byte) 0xB0;
			}
			// The amount becomes 4 bytes, which writeEncryptedApdu pads with METHOD2 before MAC
			// and frame.
			byte[] data = CustomModules.getUtility().intToBytes(incrValue, 4);
			// Source and target are the same block, so no target bytes are added to the header or
			// frame.
			writeEncryptedApdu(authByte, targetBlockNumber, targetBlockNumber, data,
					true);
		}
	}

	/**
	 * API to perform decrement operation on the PLUS Card Value Block
	 *
	 * @param encrypted boolean flag indicating whether the command communication must be encrypted or not
	 * @param targetBlockNumber value block to decrement
	 * @param decrValue value to be subtracted from the PLUS Card Value Block
	 *
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws PlusException
	 */
	@Override
	public void decrement(boolean encrypted, int targetBlockNumber,
			int decrValue) throws GeneralSecurityException, IOException,
			PlusException, SAMException {

		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.decrementValue(encrypted, targetBlockNumber, decrValue);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[299], (short) DECODE_TABLE[314], (byte) DECODE_TABLE[1617]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + targetBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137]) + decrValue);

			byte authByte;

			// encrypted selects 0xB3 or 0xB2; the rest of the exchange follows increment.
			if (encrypted) {
				authByte = (byte) 0xB3;
			} else {
				authByte = (byte) 0xB2;
			}
			// The amount is sent as 4 bytes and padded inside writeEncryptedApdu.
			byte[] data = CustomModules.getUtility().intToBytes(decrValue, 4);

			writeEncryptedApdu(authByte, targetBlockNumber, targetBlockNumber, data,
					true);
		}
	}

	/**
	 * API to perform increment and transfer operation on the PLUS Card Value Block
	 *
	 * @param encrypted
	 *            boolean flag indicating whether the command communication must be encrypted or not
	 * @param sourceBlockNumber (We can only increment PLUS card Value Block)
	 * @param targetBlockNumber
	 * @param incrValue
	 *
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws PlusException
	 */
	@Override
	public void incrementTransfer(boolean encrypted, int sourceBlockNumber,
			int targetBlockNumber, int incrValue)
			throws GeneralSecurityException, IOException, PlusException, SAMException {

		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.incrementTransfer(encrypted, sourceBlockNumber, targetBlockNumber, incrValue);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[10], 1546, (byte) DECODE_TABLE[1083]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], (short) (DECODE_OFFSET | 0x405), (byte) DECODE_TABLE[13]) + sourceBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], (short) (DECODE_OFFSET | 0x60c), (byte) DECODE_TABLE[16]) + targetBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137]) + incrValue);

			byte authByte;
			// 0xB7 and 0xB6 are among the codes that make writeEncryptedApdu add targetBlockNumber
			// to the header and the frame.
			if (encrypted) {
				authByte = (byte) 0xB7;
			} else {
				authByte = (byte) 0xB6;
			}
			byte[] data = CustomModules.getUtility().intToBytes(incrValue, 4);

			// Here source and target may differ, so the MAC input is the 11 header bytes plus the
			// padded value.
			writeEncryptedApdu(authByte, sourceBlockNumber, targetBlockNumber,
					data, true);
		}
	}

	/**
	 * API to perform decrement and transfer operation on the PLUS Card Value Block
	 *
	 * @param encrypted
	 *            boolean flag indicating whether the command communication must be encrypted or not
	 * @param sourceBlockNumber (We can only decrement PLUS card Value Block)
	 * @param targetBlockNumber
	 * @param decrValue
	 *
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws PlusException
	 */
	@Override
	public void decrementTransfer(boolean encrypted, int sourceBlockNumber,
			int targetBlockNumber, int decrValue)
			throws GeneralSecurityException, IOException, PlusException, SAMException {

		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.decrementTransfer(encrypted, sourceBlockNumber, targetBlockNumber, decrValue);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[299], 1918, (byte) DECODE_TABLE[1083]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], (short) (DECODE_OFFSET | 0x405), (byte) DECODE_TABLE[13]) + sourceBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], (short) (DECODE_OFFSET | 0x60c), (byte) DECODE_TABLE[16]) + targetBlockNumber
							+ decodeString((byte) DECODE_TABLE[276], 1487, (byte) DECODE_TABLE[137]) + decrValue);

			byte authByte;
			// 0xB9 and 0xB8 take the same target-carrying path as incrementTransfer.
			if (encrypted) {
				authByte = (byte) 0xB9;
			} else {
				authByte = (byte) 0xB8;
			}
			byte[] data = CustomModules.getUtility().intToBytes(decrValue, 4);

			// The source block goes into header bytes 7 and 8 and the target into bytes 9 and 10.
			writeEncryptedApdu(authByte, sourceBlockNumber, targetBlockNumber,
					data, true);
		}
	}

	/**
	 * Sends a write-type command with no data: the code, two block bytes and the 8-byte MAC over 9
	 * header bytes. writeCounter still advances on success.
	 */
	@Override
	public void transfer(boolean encrypted, int targetBlockNumber)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.transferBlock(encrypted, targetBlockNumber);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[501], (short) DECODE_TABLE[215], (byte) DECODE_TABLE[611]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + targetBlockNumber);

			// encrypted only picks 0xB5 or 0xB4. With an empty payload there is nothing to
			// encrypt, so false is passed for encryption.
			byte authByte;
			if (encrypted) {
				authByte = (byte) 0xB5;
			} else {
				authByte = (byte) 0xB4;
			}

			// For transfer command , targetBlockNumber is same.
			writeEncryptedApdu(authByte, targetBlockNumber, targetBlockNumber,
					new byte[] {}, false);
		}
	}

	/**
	 * Works like transfer, with code 0xC3 or 0xC2, an empty payload and no encryption.
	 */
	@Override
	public void restore(boolean encrypted, int targetBlockNumber)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		if (mIsHardwareKeyStorePresent) {
			PlusSamHelper.transferBlock(encrypted, targetBlockNumber);
		} else {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[4], 288, (byte) DECODE_TABLE[38]) + encrypted
							+ decodeString((byte) DECODE_TABLE[276], 1243, (byte) DECODE_TABLE[4]) + targetBlockNumber);

			// encrypted only picks the code; the frame is the code, two block bytes and the MAC.
			byte authByte;
			if (encrypted) {
				authByte = (byte) 0xC3;
			} else {
				authByte = (byte) 0xC2;
			}

			// For restore command , targetBlockNumber is same.
			writeEncryptedApdu(authByte, targetBlockNumber, targetBlockNumber,new byte[] {}, false);
		}
	}


	/**
	 * Performs the authentication to derive the session keys for further
	 * operations
	 *
	 * @param encrypted
	 *            - <code>true</code> for the first authentication, which resets
	 *            the counters, <code>false</code> for a following one
	 * @param slot
	 *            - key block number on the card
	 * @param keyNo
	 *            - key store entry of the key
	 * @param kdfAlgo
	 *            - key store version of the key
	 * @param systemIdentifier
	 *            - the key is only taken from the key store when this is null
	 * @param keyAddData
	 *            - additional data sent with the first authentication
	 *
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	private void authenticateInternal(boolean encrypted, int slot, int keyNo,
			byte kdfAlgo, byte[] systemIdentifier, byte[] keyAddData)
			throws IOException, GeneralSecurityException, SmartCardException {

		// A first authentication sends 4 command bytes (0x70, the slot as two bytes, and the
		// length of keyAddData) followed by keyAddData. A following authentication sends 3 bytes
		// (0x76 and the slot) and no data.
		byte[] authCmd = new byte[encrypted ? 4 : 3];
		byte[] authRndB = new byte[16];
		byte[] dataToSend = null;
		byte[] response1 = null;
		byte[] response2 = null;

		// keyAddData longer than 6 bytes is refused before anything is sent. For a first
		// authentication it must not be null, since its length is read below; doOriginalityCheck
		// passes an empty array.
		if (keyAddData != null && (keyAddData.length > 0 && keyAddData == null
				|| keyAddData.length > 6)) {
			throw new InvalidParameterException(
					decodeString((byte) DECODE_TABLE[227], 1572, (byte) DECODE_TABLE[57]));
		}

		try {
			// 16 random bytes form this side's challenge. If the named algorithm is unavailable,
			// the default SecureRandom is used instead.
			SecureRandom.getInstance(decodeString((byte) DECODE_TABLE[185], (short) ((byte) DECODE_TABLE[185] | 0x44b),
					(byte) DECODE_TABLE[66])).nextBytes(authRndB);
		} catch (NoSuchAlgorithmException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[611], 2362, (byte) DECODE_TABLE[12]));
			new SecureRandom().nextBytes(authRndB);
		}

		// Only a first authentication starts a new session. Both counters return to 0 and any
		// pending read chain is dropped, before the card has answered.
		if (encrypted) {
			authCmd[0] = 0x70;
			writeCounter = 0;
			readCounter = 0;
			chainBuffer = null;
		} else {
			authCmd[0] = 0x76;
		}

		// slot goes into bytes 1 and 2; for doOriginalityCheck it is 0x8000.
		byte[] slotNumber = CustomModules.getUtility().intToBytes(slot, 2);
		authCmd[1] = slotNumber[0];
		authCmd[2] = slotNumber[1];
		// Add Key Derivation input data if required.
		if (encrypted) {
			authCmd[3] = (byte) keyAddData.length;
			dataToSend = Arrays.copyOf(keyAddData, keyAddData.length);
		} else {
			dataToSend = new byte[] {};
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x5d9), (byte) DECODE_TABLE[16])
						+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{authCmd, dataToSend})));
		// The reply must be the status 0x90 followed by the card's encrypted challenge.
		response1 = modules.getTransceive().apduExchange(
				CustomModules.getUtility().append(
						new byte[][] { authCmd, dataToSend }));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[14], (short) ((byte) DECODE_TABLE[14] | 0x5d9), (byte) DECODE_TABLE[16])
						+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{authCmd, dataToSend})));
		if (response1[0] != (byte) 0x90) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
					+ (String) statusNames.get(Byte.valueOf(response1[0])), 0);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], 2667, (byte) DECODE_TABLE[61])
						+ CustomModules.getUtility().byteToHexString(response1));

		// Everything after the status byte is the encrypted card challenge, and decryptChained
		// below needs at least 16 bytes of it.
		byte[] rndB = Arrays.copyOfRange(response1, 1, response1.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], (short) (DECODE_OFFSET | 0x801), (byte) DECODE_TABLE[13])
						+ CustomModules.getUtility().byteToHexString(rndB));

		byte[] tmpKey = null;
		// The key is taken from the key store only when systemIdentifier is null. Otherwise tmpKey
		// stays null and the check below throws NullPointerException.
		if (systemIdentifier == null) {
			tmpKey = CustomModules.getKeyStore().getKey(keyNo, kdfAlgo);
		}
		if (tmpKey == null) {
			throw new NullPointerException(decodeString((byte) DECODE_TABLE[87], 784, (byte) DECODE_TABLE[185]));
		}
		authKey = tmpKey;
		// A new IV buffer replaces any earlier one, so all IV state starts here.
		iv = new byte[16];

		// A first authentication uses a zero IV. A following one uses readCounter and writeCounter
		// three times in bytes 0 to 11 and the UID prefix in bytes 12 to 15, the layout readBlocks
		// uses, so it needs the cardUidPrefix of an earlier first authentication.
		if (!encrypted) {
			System.arraycopy(cardUidPrefix, 0, iv, 12, 4);
			byte[] rCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			byte[] wCount = CustomModules.getUtility().intToBytes(writeCounter, 2);
			System.arraycopy(rCount, 0, iv, 0, 2);
			System.arraycopy(wCount, 0, iv, 2, 2);
			System.arraycopy(rCount, 0, iv, 4, 2);
			System.arraycopy(wCount, 0, iv, 6, 2);
			System.arraycopy(rCount, 0, iv, 8, 2);
			System.arraycopy(wCount, 0, iv, 10, 2);
		} else {
			Arrays.fill(iv, (byte) 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[172], 105, (byte) DECODE_TABLE[9])
						+ CustomModules.getUtility().byteToHexString(iv));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[227], 1281, (byte) DECODE_TABLE[611])
						+ CustomModules.getUtility().byteToHexString(rndB));

		// decryptChained uses authKey and then leaves the last ciphertext block in iv.
		byte[] rndBPlain = decryptChained(rndB);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[227], 321, (byte) DECODE_TABLE[50])
						+ CustomModules.getUtility().byteToHexString(rndBPlain));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], 870, (byte) DECODE_TABLE[66])
						+ CustomModules.getUtility().byteToHexString(authRndB));

		// The card challenge is rotated by rotateOneByteLeft, and the card's second answer is
		// later compared against the same rotation of authRndB.
		byte[] tmp = CustomModules.getUtility().rotateOneByteLeft(rndBPlain);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], 1400, (byte) DECODE_TABLE[66])
						+ CustomModules.getUtility().byteToHexString(tmp));

		// The IV is reset for the outgoing data: zeros for a first authentication, otherwise the
		// UID prefix first and the counters after it, the layout writeEncryptedApdu uses. This
		// discards the chained IV set by decryptChained.
		if (encrypted) {
			Arrays.fill(iv, (byte) 0);
		} else {
			System.arraycopy(cardUidPrefix, 0, iv, 0, 4);
			byte[] rCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			byte[] wCount = CustomModules.getUtility().intToBytes(writeCounter, 2);
			System.arraycopy(rCount, 0, iv, 4, 2);
			System.arraycopy(wCount, 0, iv, 6, 2);
			System.arraycopy(rCount, 0, iv, 8, 2);
			System.arraycopy(wCount, 0, iv, 10, 2);
			System.arraycopy(rCount, 0, iv, 12, 2);
			System.arraycopy(wCount, 0, iv, 14, 2);
		}

		// The outgoing data is authRndB followed by the rotated card challenge, 32 bytes when the
		// card challenge decrypts to 16.
		dataToSend = CustomModules.getUtility().append(
				new byte[][] { authRndB, tmp });

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[4], (short) ((byte) DECODE_TABLE[4] | 0x2e2), (byte) DECODE_TABLE[77])
						+ CustomModules.getUtility().byteToHexString(dataToSend));

		// Encrypted as one CBC chain under authKey.
		dataToSend = encryptChained(dataToSend);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) -DECODE_TABLE[495], 923, (byte) DECODE_TABLE[49])
						+ CustomModules.getUtility().byteToHexString(dataToSend));

		// The second command is 0x72 followed by the encrypted bytes.
		response2 = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x72, dataToSend));
		if (response2[0] != (byte) 0x90) {
			throw new PlusException(decodeString((byte) DECODE_TABLE[196], 2640, (byte) DECODE_TABLE[4])
					+ (String) statusNames.get(Byte.valueOf(response2[0])), 0);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[185], 150, (byte) DECODE_TABLE[24])
						+ CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append((byte) 0x72, dataToSend)));

		// The card's encrypted answer follows the status byte.
		byte[] rndA = Arrays.copyOfRange(response2, 1, response2.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], 2667, (byte) DECODE_TABLE[61])
						+ CustomModules.getUtility().byteToHexString(rndA));

		// The IV is reset once more before the answer is decrypted, using the same choice as for
		// the card challenge.
		if (!encrypted) {
			System.arraycopy(cardUidPrefix, 0, iv, 12, 4);
			byte[] rCount = CustomModules.getUtility().intToBytes(readCounter, 2);
			byte[] wCount = CustomModules.getUtility().intToBytes(writeCounter, 2);
			System.arraycopy(rCount, 0, iv, 0, 2);
			System.arraycopy(wCount, 0, iv, 2, 2);
			System.arraycopy(rCount, 0, iv, 4, 2);
			System.arraycopy(wCount, 0, iv, 6, 2);
			System.arraycopy(rCount, 0, iv, 8, 2);
			System.arraycopy(wCount, 0, iv, 10, 2);
		} else {
			Arrays.fill(iv, (byte) 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[172], 105, (byte) DECODE_TABLE[9])
						+ CustomModules.getUtility().byteToHexString(iv));

		byte[] rndAPlain = decryptChained(rndA);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[227], (short) (DECODE_OFFSET | 0x948), (byte) DECODE_TABLE[172])
						+ CustomModules.getUtility().byteToHexString(rndA));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[732], 1661, (byte) DECODE_TABLE[10])
						+ CustomModules.getUtility().byteToHexString(rndAPlain));

		// The expected answer is this side's challenge rotated by rotateOneByteLeft.
		byte[] tmpA = CustomModules.getUtility().rotateOneByteLeft(authRndB);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[196], 1595, (byte) DECODE_TABLE[137])
						+ CustomModules.getUtility().byteToHexString(tmpA));

		// The first authentication also returns the UID prefix and the capabilities
		if (encrypted) {
			// The plaintext of a first-authentication answer is split into the UID prefix in bytes
			// 0 to 3, the rotated challenge in bytes 4 to 19, and the two capability fields in
			// bytes 20 to 25 and 26 to 31. For a following authentication the whole plaintext is
			// compared.
			cardUidPrefix = Arrays.copyOfRange(rndAPlain, 0, 4);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[227], (short) (DECODE_OFFSET | 0x642), (byte) DECODE_TABLE[4])
							+ CustomModules.getUtility().byteToHexString(cardUidPrefix));
			pcdCap2Out = Arrays.copyOfRange(rndAPlain, 20, 26);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((short) 59, 2630, (byte) DECODE_TABLE[10])
							+ CustomModules.getUtility().byteToHexString(pcdCap2Out));
			pdCap2 = Arrays.copyOfRange(rndAPlain, 26, 32);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((short) 59, 1128, (byte) DECODE_TABLE[24])
							+ CustomModules.getUtility().byteToHexString(pdCap2));
			// Only the 16 challenge bytes remain for the comparison below.
			rndAPlain = Arrays.copyOfRange(rndAPlain, 4, 20);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					decodeString((byte) DECODE_TABLE[299], 2120, (byte) DECODE_TABLE[57])
							+ CustomModules.getUtility().byteToHexString(rndAPlain));
		}

		// A mismatch means the card did not return this side's challenge correctly rotated.
		// PlusException then carries keyNo, and no session keys are derived, but cardUidPrefix and
		// the capability fields have already been updated.
		if (!Arrays.equals(tmpA, rndAPlain)) {
			throw new PlusException(decodeString((byte) -DECODE_TABLE[2440], (short) (DECODE_OFFSET | 0x745),
					(byte) DECODE_TABLE[82]), keyNo);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) -DECODE_TABLE[2440], 263, (byte) DECODE_TABLE[38]));

		// Both derivations call cbcCipher.encrypt with iv, so it is cleared to zeros before each
		// of them. authRndB is passed as rndA and the decrypted card challenge as rndB.
		Arrays.fill(iv, (byte) 0x00);

		// Derive session keys
		encKey = deriveEncKey(authRndB, rndBPlain);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) -DECODE_TABLE[495], 527, (byte) DECODE_TABLE[49]));

		Arrays.fill(iv, (byte) 0x00);

		// macKey comes from the same two challenges, using different byte positions and a
		// different final byte.
		macKey = deriveMacKey(authRndB, rndBPlain);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) -DECODE_TABLE[495], 2451, (byte) DECODE_TABLE[38]));

		// Runs only after every check has passed, so only completed authentications are counted.
		LicenseManager.incrementCounter();
	}

	/**
	 * API to derive CMAC key from the session keys after the successfull
	 * authentication
	 *
	 */
	private byte[] deriveMacKey(byte[] rndA, byte[] rndB)
			throws GeneralSecurityException {
		byte[] macKeyLocal = new byte[16];
		byte[] x = new byte[16];
		byte macXtra = 0x22;

		// Input block: bytes 7 to 11 of rndA, bytes 7 to 11 of rndB, the XOR of bytes 0 to 4 of
		// both, then 0x22. For i = 0 this sets x[0] = rndA[7], x[5] = rndB[7] and x[10] = rndA[0]
		// ^ rndB[0].
		for (int i = 0; i < 5; i++) {
			x[i] = rndA[i + 7];
			x[i + 5] = rndB[i + 7];
			x[i + 10] = (byte) ((rndA[i]) ^ rndB[i]);
		}

		x[15] = macXtra;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[61], (short) ((byte) DECODE_TABLE[61] | 0x353), (byte) DECODE_TABLE[4])
						+ CustomModules.getUtility().byteToHexString(x));

		// The block is encrypted under authKey with the current iv, which authenticateInternal has
		// zeroed, and the result becomes the MAC key.
		byte[] macKeyTemp = cbcCipher.encrypt(authKey, iv, x);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[6], 2014, (byte) DECODE_TABLE[66]));

		// The result is copied into a new 16-byte array; a longer result would overflow it and
		// throw.
		System.arraycopy(macKeyTemp, 0, macKeyLocal, 0,
				macKeyTemp.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[505], 707, (byte) DECODE_TABLE[14]));

		return macKeyLocal;
	}

	/**
	 * API to derive ENC key from the session keys after the successfull
	 * authentication
	 *
	 */
	private byte[] deriveEncKey(byte[] rndA, byte[] rndB) throws GeneralSecurityException {
		byte[] encKeyLocal = new byte[16];
		byte[] x = new byte[16];
		byte encXtra = 0x11;

		// Same scheme as deriveMacKey at other positions: rndA bytes 11 to 15, rndB bytes 11 to
		// 15, the XOR of bytes 4 to 8 of both, then 0x11. For i = 0 this sets x[0] = rndA[11],
		// x[5] = rndB[11] and x[10] = rndA[4] ^ rndB[4]. Both inputs need at least 16 bytes.
		for (int i = 0; i < 5; i++) {
			x[i] = rndA[i + 11];
			x[i + 5] = rndB[i + 11];
			x[i + 10] = (byte) ((rndA[i + 4]) ^ rndB[i + 4]);
		}
		x[15] = encXtra;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[61], 135, (byte) DECODE_TABLE[4])
						+ CustomModules.getUtility().byteToHexString(x));

		// Encrypted under authKey with the zeroed iv, as for the MAC key. The last input byte
		// differs from the MAC key's, so the two inputs always differ and the derived keys do too.
		byte[] encKeyTemp = cbcCipher.encrypt(authKey, iv, x);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[6], 2014, (byte) DECODE_TABLE[66]));

		System.arraycopy(encKeyTemp, 0, encKeyLocal, 0, encKeyTemp.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[505], (short) ((byte) DECODE_TABLE[505] | 0x601), (byte) DECODE_TABLE[14]));

		return encKeyLocal;
	}

	/**
	 * Handles the chained encryption for particular card
	 *
	 * @param plainBytes
	 *            text bytes
	 * @return encrypted bytes
	 * @throws GeneralSecurityException
	 */
	private byte[] encryptChained(byte[] plainBytes)
			throws GeneralSecurityException {
		// Encrypts with authKey, not a session key, so it serves only the authentication exchange.
		byte[] encData = cbcCipher.encrypt(authKey, iv, plainBytes);
		// The last 16 ciphertext bytes become the next IV, which continues one CBC chain across
		// calls. Data shorter than 16 bytes makes copyOfRange throw.
		iv = Arrays.copyOfRange(encData, (encData.length - 16), encData.length);
		return encData;
	}

	/**
	 * Handles the chained decryption for particular card
	 *
	 * @param encryptedBytes
	 *            bytes
	 * @return plain text bytes
	 * @throws GeneralSecurityException
	 */
	private byte[] decryptChained(byte[] encryptedBytes)
			throws GeneralSecurityException {
		// Decrypts with authKey under the current iv.
		byte[] decryptedData = cbcCipher.decrypt(authKey, iv, encryptedBytes);
		// For decryption the chain continues from the last block of the input ciphertext, not of
		// the plaintext.
		iv = Arrays.copyOfRange(encryptedBytes, (encryptedBytes.length - 16),
				encryptedBytes.length);
		return decryptedData;
	}

	/**
	 * Refreshes tagType from the historical bytes first, then maps PLUS_X, PLUS_S or any other
	 * type to a display name.
	 */
	@Override
	public String getTagName() {
		detectCardType();
		// When the historical bytes have the right length but match neither constant,
		// detectCardType leaves tagType as it was, which may be null, so it is set to UNKNOWN
		// here.
		if (tagType == null) {
			tagType = Type.UNKNOWN;
		}

		String card;
		switch (tagType) {
		case PLUS_X:
			card = decodeString((byte) DECODE_TABLE[276], 641, (byte) DECODE_TABLE[50]);
			break;

		case PLUS_S:
			card = decodeString((byte) DECODE_TABLE[276], 587, (byte) DECODE_TABLE[50]);
			break;

		default:
			card = decodeString((byte) DECODE_TABLE[276], 818, (byte) DECODE_TABLE[91]);

		}
		return card;
	}

	/**
	 * Reads block 0 with no encryption and no MACs and returns its first 7 bytes. The software
	 * read still needs cardUidPrefix from a first authentication.
	 */
	@Override
	public byte[] getUID() throws PlusException, SAMException, IOException,
			GeneralSecurityException {

		byte[] response = read(false, false, false, 0);
		// If the read returns fewer than 7 bytes, copyOfRange pads the result with zeros.
		byte[] uid = Arrays.copyOfRange(response, 0, 7);
		return uid;
	}

	/**
	 * Check whether the card is Plus X 2k or 4K
	 *
	 * @return MemSize MemSize.TwoK or MemSize.FourK
	 *
	 */
	private MemSize detectMemSize() {
		byte[] responseIncrCmd = null;
		try {
			// The probe frame has the shape of authenticateInternal's first command: 0x70, the
			// slot bytes 0x40 0x40, a length of 1 and one data byte 0x00.
			responseIncrCmd = modules.getTransceive().apduExchange(
				new byte[]{0x70, (byte) 0x40, 0x40, 0x01, 0x00});

		} catch (IOException e1) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e1.getMessage(), e1);
		}
		// Only the exact one-byte answer 0x09 means TwoK. Any other answer, or null after an
		// IOException, gives FourK, because Arrays.equals returns false when one side is null.
		if (Arrays.equals(responseIncrCmd, new byte[] { 0x09 })) {
			memSize = MemSize.TwoK;
		} else {
			memSize = MemSize.FourK;
		}
		return memSize;
	}

	/**
	 * Collects identification data. getTagDeliveryType runs first because it refreshes memSize for
	 * PLUS_X and PLUS_S cards, and the memory size below depends on that field.
	 */
	@Override
	public IPlusS.CardDetails getCardDetails() {

		IPlusS.CardDetails cardDetails = new IPlusS.CardDetails();

		// vendorID is the fixed value 4.
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getTagDeliveryType() ;
		cardDetails.cardName = getTagName();

		// UID, ATQA, SAK, transceive limit and historical bytes come from the reader's current
		// ProtocolDetails, not from the object given to the constructor; a null result leaves
		// those fields unset.
		ProtocolDetails pd = getReader().getProtocolDetails();
		if (pd != null) {
			cardDetails.uid = pd.uid;
			cardDetails.atqa = pd.atqa;
			cardDetails.sak = pd.sak;
			cardDetails.maxTranscieveLength = pd.maxTransceiveLength;
			cardDetails.historicalBytes = pd.historicalBytes;
		}

		// For a memSize other than FourK or TwoK, totalMemory keeps its default.
		if (memSize == MemSize.FourK) {
			cardDetails.totalMemory = 4096;
		} else if (memSize == MemSize.TwoK) {
			cardDetails.totalMemory = 2048;
		}

		// Sends a probe on each call. SL3 and SL0 each get a decoded name, and any other level
		// leaves the field unset.
		securityLevel = detectSecurityLevel();
		if (securityLevel == SecurityLevel.SL3) {
			cardDetails.securityLevel = decodeString((byte) DECODE_TABLE[185], 1992, (byte) DECODE_TABLE[24]);
		} else if (securityLevel == SecurityLevel.SL0) {
			cardDetails.securityLevel = decodeString((byte) DECODE_TABLE[185], 2007, (byte) DECODE_TABLE[24]);
		}

		return cardDetails;
	}

	/**
	 * Sends the single byte 0x48. Only the exact answer 0x0B counts as SL0; any other answer,
	 * including none after an IOException, is taken as SL3. The result is stored in securityLevel
	 * and returned.
	 */
	private SecurityLevel detectSecurityLevel(){
		byte[] response = null;
		byte[] apdu = new byte[]{0x48};
		byte[] expectedResponse = new byte[]{0x0B};
		try {
			response = modules.getTransceive().apduExchange(apdu);
		} catch (IOException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e.getMessage(), e);
		}

		if(Arrays.equals(response, expectedResponse)){
			securityLevel = SecurityLevel.SL0;
		}else {
			securityLevel = SecurityLevel.SL3;
		}
		return securityLevel;
	}

	/**
	 * API to calculate the actual block number to read/write Plus AES keys from
	 * sector number as passed by the application.
	 *
	 * @param keySector
	 *            : Sector number where key is to be read from/writen to
	 *
	 * @return Raw block number of the key sector.
	 *
	 * @throws SmartCardException
	 */
	public int sectorNumberToBlockNumberForAESKeys(byte keySector)
			throws SmartCardException {
		// The byte becomes an int through bytesToInt. Only results from 0 to 39 are accepted;
		// others throw SmartCardException.
		int realSector = CustomModules.getUtility().bytesToInt(
				new byte[] { keySector });
		if (realSector > 39 || realSector < 0) {
			throw new SmartCardException(decodeString((byte) DECODE_TABLE[185], (short) ((byte) DECODE_TABLE[185] | 0x188),
					(byte) -DECODE_TABLE[76]), 3);
		}

		// Sectors are two blocks apart: sector 5 becomes 10, or 0x0A, which fits the single byte
		// requested.
		byte[] realSecnumBytes = CustomModules.getUtility().intToBytes(
				(realSector << 1), 1);
		byte[] rawBlockBytes = { (byte) 0x40, realSecnumBytes[0] };
		// ByteBuffer reads big-endian by default, so 0x40 is the high byte. Sector 5 gives 0x400A,
		// which is 16394, and sector 39 gives 0x404E.
		ByteBuffer bb = ByteBuffer.wrap(rawBlockBytes);
		return bb.getShort();
	}

	/**
	 * Function to perform Card Originality check
	 *
	 *@return <code>true</code> if the card is Original NXP Card otherwise <code>false</code>
	 *
	 * @throws SmartCardException
	 *
	 */
	@Override
	public boolean doOriginalityCheck() throws SmartCardException {
		// Authenticates with a fixed key against card block 0x8000 and reports whether that
		// succeeds.
		byte[] options = new byte[]{};
		byte[] ORIG_KEY_AES =  CustomModules.getUtility().stringToBytes(originalityKeyText);
		// Key store entry 0, version 0, is reformatted and overwritten with that key, replacing
		// whatever the application kept there.
		CustomModules.getKeyStore().formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
		CustomModules.getKeyStore().setKey(0, (byte)0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, ORIG_KEY_AES);
		CustomModules.getKeyStore().getKey(0, (byte)0);
		boolean result = false;
		try{
			// This is a first authentication. It resets the counters and, on success, replaces
			// cardUidPrefix and the session keys, so any earlier secured state is gone afterwards.
			// The empty options array passes its keyAddData checks.
			authenticateInternal(true, 0x8000, 0, (byte)0, null, options);
		}catch (IOException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e.getMessage(), e);
			// IOException and GeneralSecurityException give false; exceptions of other types from
			// the authentication pass through to the caller.
			return result;
		} catch (GeneralSecurityException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e.getMessage(), e);
			return result;
		}
		// Reached only when authenticateInternal returned normally.
		result = true;
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
				decodeString((byte) DECODE_TABLE[50], 1168, (byte) DECODE_TABLE[1482]) + result
						+ decodeString((byte) DECODE_TABLE[276], 1747, (byte) DECODE_TABLE[91])
						+ CustomModules.getUtility().byteToHexString(null)
						+ decodeString((byte) DECODE_TABLE[276], 1233, (byte) DECODE_TABLE[77])
						+ CustomModules.getUtility().byteToHexString(options));

		return result;
	}

	/**
	 * Check whether detected TAG is PLUSX
	 *
	 * @return <code>true</code> if PLUSX is detected, otherwise <code>false</code>
	 */
	@Override
	public boolean isCardPlusX() {
		// Starts as true and is cleared only when the probe gets no answer or the ATS check
		// disagrees.
		boolean result = true;

		try {
			// The reader is closed before the probe, and a ReaderException from closing is
			// ignored.
			getReader().close();
		} catch (ReaderException e) {
		}
		byte response[] = null;
		byte[] getVersionCode = {(byte) 0xF0};

		try {
			response = modules.getTransceive().apduExchange(
					getVersionCode);
		} catch (IOException e) {
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) DECODE_TABLE[87], 1587, (byte) DECODE_TABLE[8]),
					e.getMessage(), e);
		}

		// No answer, whether from an IOException or an empty array, gives false.
		if ((response != null) && (response.length > 0)) {
			// Any first byte other than 0x0b marks the card PLUS_X at once; 0x0b defers the
			// decision to the historical bytes.
			if (response[0] != 0x0b) {
				tagType = Type.PLUS_X;
			} else {
				// detectCardType may leave an earlier tagType in place, and that value then
				// decides the result.
				detectCardType();
				if (tagType != Type.PLUS_X){
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * @return the delivery type of the detected PLUS X or PLUS S card,
	 *         NULL for any other card
	 */
	@Override
	public String getTagDeliveryType() {
		// tagType is refreshed first. Only PLUS_X and PLUS_S cards probe the memory size, and each
		// pair of type and size maps to its own name.
		detectCardType();

		String deliveryType = null;

		if (tagType == Type.PLUS_X) {
			// detectMemSize sends a probe and also updates the memSize field, which getCardDetails
			// reads afterwards.
			MemSize memSize = detectMemSize();
			switch (memSize) {
				case TwoK:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 1635, (byte) DECODE_TABLE[137]);
					break;

				case FourK:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 1554, (byte) DECODE_TABLE[137]);
					break;

                case UNKNOWN:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 2823, (byte) DECODE_TABLE[137]);
                    break;

                default:
                    break;
			}

		}else if (tagType == Type.PLUS_S) {
			MemSize memSize = detectMemSize();
			switch (memSize) {
				case TwoK:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 297, (byte) DECODE_TABLE[14]);
					break;

				case FourK:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 159, (byte) DECODE_TABLE[14]);
					break;

                case UNKNOWN:
                    deliveryType = decodeString((byte) DECODE_TABLE[87], 2129, (byte) DECODE_TABLE[14]);
                    break;

                default:
                    break;
			}
		}
		// null for any type other than PLUS_X or PLUS_S.
		return deliveryType ;
	}


	/**
	 * Identify PlusX and PlusS from the historical bytes of the ATS.
	 */
	private void detectCardType() {

		// Only historical bytes of the same length as MF_PLUS_X_ATS are compared. An equal-length
		// value that matches neither constant leaves tagType as it was.
		if (protocolDetails.historicalBytes != null
				&& protocolDetails.historicalBytes.length == MF_PLUS_X_ATS.length) {
			if (Arrays.equals(protocolDetails.historicalBytes, MF_PLUS_X_ATS)) {
				tagType = Type.PLUS_X;
			} else if (Arrays.equals(protocolDetails.historicalBytes,
					MF_PLUS_S_ATS)) {
				tagType = Type.PLUS_S;
			}
		} else if (tagType == null) {
			// Missing or wrong-length historical bytes give UNKNOWN only when no type was set
			// before, so a type set by isCardPlusX is kept.
			tagType = Type.UNKNOWN;
		}
	}

	/**
	 * Reads block 0 with encryption and MACs on both command and response. Each failure is wrapped
	 * in SmartCardException, with the original exception kept as its cause and a decoded suffix
	 * added to its message.
	 */
	@Override
	public byte[] getManufacturerData() throws SmartCardException {
		byte[] result = null;
		try {
			result = read(true, true, true, 0);
		} catch (PlusException e) {
			throw new SmartCardException(
					e,
					e.getMessage()
							+ decodeString((byte) DECODE_TABLE[185], 616, (byte) DECODE_TABLE[1617]),
					3);
		} catch (SAMException e) {
			throw new SmartCardException(
					e,
					e.getMessage()
							+ decodeString((byte) DECODE_TABLE[185], 473, (byte) DECODE_TABLE[82]),
					3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString((byte) DECODE_TABLE[185], 1873, (byte) -DECODE_TABLE[76]),
					3);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString((byte) DECODE_TABLE[172], (short) DECODE_TABLE[9], (byte) DECODE_TABLE[850]),
					3);
		}
		return result;
	}

	/**
	 * Decodes a string of size + 6 characters from DECODE_TABLE, starting
	 * with the character 119 - seed.
	 */
	private static String decodeString(short seed, int position, short size) {
        // The result has size + 6 characters, one per byte. Callers mostly pass byte values, which
        // widen to short here.
        byte[] outputBytes = new byte[size + 6];
        int lastIndex = outputBytes.length - 1;

        // The first byte is 119 minus seed. Each later byte adds the next table entry minus 1 to
        // the previous byte, so DECODE_TABLE holds differences, not characters.
        int key = 119 - seed;
        // index starts at 2842 - position and is pre-incremented before each read, so entries from
        // 2843 - position onward are used; position must keep them inside DECODE_TABLE.
        int  index = 2842 - position;

        for (int i = 0; ; i++) {
            outputBytes[i] = (byte) key;

            // The loop stops right after writing the last byte, so the table is read size + 5
            // times.
            if (i == lastIndex) {
                break;
            }

            // key is an int, and only its low 8 bits are kept when it is stored as a byte.
            key = DECODE_TABLE[++index] + key - 1;
        }

        // The String(byte[], int) constructor builds each character from the byte's unsigned value
        // with a high byte of 0, and intern returns the shared instance for equal text.
        return new String(outputBytes, 0).intern();
    }
}
