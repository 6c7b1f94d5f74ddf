/*
 * Drives a secure access module with command frames. Each public method builds a header of class
 * byte 0x80, an instruction, two parameter bytes and a length byte, then appends its data. It
 * sends the frame through the inherited transceiveChecked and passes the response buffer to
 * checkStatus, which can throw SAMException. authenticateHost runs a three-frame challenge and
 * response with a key-store key and, only on success, sets the session key, MAC key, IV, command
 * counter and auth state. Each Part1 method returns the module's reply, and its Part2 partner
 * sends the follow-up under the same instruction byte.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SamAV2 extends SamCommunication implements ISamAV2 {
   /**
    * Byte source for decodeString: each text is read as a start value plus a run of deltas taken
    * from consecutive entries here. Many call sites also pass single entries, such as
    * STRING_TABLE[61] or STRING_TABLE[335], as the numeric arguments themselves. Editing or
    * reordering any entry therefore changes every text whose run or arguments touch that index.
    */
   private static final byte[] STRING_TABLE = new byte[]{28, 74, -2, -123, 18, 18, 3, -65, -4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -17, 13, -44, 34,
            22, -35, -17, 13, -33, 27, 21, -34, 16, 14, 2, -9, 7, 0, -51, -25, -12, 15, -2, 0, 0, 6, -13, -68, 67, 24,
            -4, -14, 15, -82, 66, 18, -12, -68, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, 26, 11, -31, 18, 18,
            3, -66, -16, 52, 35, -17, 1, 3, 15, 1, -17, 13, -33, 27, 21, -42, 34, -52, -25, -4, -1, -33, 31, 10, -8, 14,
            -16, 20, -14, -25, 27, 21, -40, 18, 9, 10, -81, 80, 2, 5, -10, 7, 0, -32, 21, 19, -7, -36, 42, 4, -43, 36,
            16, -18, 0, -30, -36, 74, 11, -82, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18, 11, -2, -5, -23, 27, 21, -88,
            83, -12, 15, -2, 0, 0, 6, -13, -68, -11, 81, -4, -1, -35, -36, 74, 11, -82, 10, -10, 7, 8, -7, -2, 14, -34,
            24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 69, -2, 20, -18, -64, 74, 11, -82, -11, 81, -4, -1, -29, 27, 21,
            -34, -18, 3, 7, -42, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -17, 23, -1, 8, -12, 20, 2, -2,
            -12, -68, 52, 35, -17, 1, 3, 15, 1, -11, 52, -10, -6, -32, 34, 44, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11,
            -82, 10, -10, 7, 8, -7, -2, 14, -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 52, 35, -17, 1, 3, 15, 1,
            -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 36, 38, -2, -1, 9, -74, 71, 10, 4, -81, 74, 6, 7, -14, 14,
            -3, -12, 12, -75, 70, 14, 1, -2, 4, 21, -4, -67, 21, 2, 11, -82, 74, 11, -82, 85, -11, -2, -68, 77, -10, 19,
            2, -83, 71, 13, -16, 13, -7, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -66, -16,
            27, 54, 2, 5, -10, 7, 0, 13, -1, -10, 8, 6, -8, 0, -12, 28, -8, 12, -14, -23, 26, 11, -79, 52, 35, -17, 1,
            3, 15, 1, -11, 73, -6, 19, -10, -71, 46, 25, 15, 1, -17, 7, -1, -68, 69, -2, 20, -18, -64, 74, 11, -82, -12,
            15, -2, -13, 24, -4, -14, 15, -13, 16, -35, 26, -5, 1, -23, 27, 21, -53, 45, -1, 4, -34, 25, 16, -11, 8,
            -10, -55, -11, 77, -6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, 27, 21, -88,
            85, 6, -8, -10, -68, 30, -5, 21, -42, 34, -52, -25, -1, 16, -46, 52, -3, -32, 19, 16, -45, 39, -10, 7, -58,
            -11, 77, -6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, -11, 81, -4, -1, 3,
            -5, 21, -34, -18, 3, 7, -42, 74, 11, -82, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18, 11, -2, -5, -23, 27,
            21, -88, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5, -10, 7, 0, -77, 74, 11, -82, 18, 18, 3,
            -66, -3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -11, 74, 11, -37, 21, 19, 2, -14, 14, -38, 27, 21, -53, 38, -6, 14, -6, -1,
            0, -67, 74, 11, -82, -14, 15, 2, -48, 38, -6, 9, 6, -4, 6, -6, -32, 32, -3, 20, 2, -2, -12, -56, -11, 83,
            -12, 15, 3, -8, 9, -71, -11, 36, 38, -6, 9, 6, -4, 6, -6, -16, 16, 14, -8, -2, 20, -43, 21, 3, -31, 45, -1,
            1, -11, 14, -9, -55, -11, 80, 7, 0, -83, 80, -8, -69, 88, -14, 2, 4, -6, -56, -11, 74, 11, -82, 38, 3, 6, 0,
            -83, 16, 65, 7, 0, -3, 6, 0, -83, 70, 14, 1, -2, 4, -11, 81, -4, -1, -29, 27, 21, -42, 34, -78, 74, 11, -82,
            -11, 81, -4, -1, -23, -48, 74, 11, -82, 4, 6, -12, 12, -75, 83, -12, 15, -2, 0, 0, 6, -13, -68, 74, 11, -82,
            -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 52, 19, -1, 13, 0, -9, -67, 81, -14, 18, 3, -83, 66, 21,
            0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 6, -77, 77, -6, 10, -6, 14, -11, -71, 70, 14, 1, -2, 4, 21, 0, -11,
            -2, 10, 7, -10, -5, -1, 20, -14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -4, -1, -19, 28, -11, -2, 20, -14, -25,
            27, 21, -51, 42, 7, -1, -8, -3, 15, -82, 52, 35, -17, 1, 3, 15, 1, -4, -1, -18, 16, 14, -8, -2, 20, -37, 23,
            -1, 8, -12, 20, 2, -2, -12, -56, -11, 81, -4, -1, -29, 27, 21, -88, 79, 8, -7, -10, 4, 14, -81, 74, 11, -82,
            -6, 19, -10, -71, 69, -2, 20, -18, -64, 77, -6, 10, -77, 74, 11, -82, -17, 13, -44, 34, 22, -35, 9, 26, 19,
            15, 1, -9, 7, 0, -34, 27, 21, -88, 45, 26, 10, -6, 14, -11, -71, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18,
            11, -2, -5, -23, 27, 21, -88, 84, 3, -17, 1, 3, 15, 1, -11, 76, -5, 21, -34, -53, 74, 11, -82, 34, 5, -10,
            7, 0, -77, 87, -20, 12, 10, -15, -68, 78, 9, -1, 2, -83, 67, 4, -68, 70, 5, 12, -11, -2, 14, -81, 17, 73,
            -71, 1, -15, 80, 4, -81, 17, 73, -71, 2, -11, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 74, 11, -82, 21, 0,
            -11, -2, 10, 7, -10, -5, -1, 20, -14, -28, 40, 5, 2, -83, 52, 35, -17, 1, 3, 15, 1, 21, 0, -11, -2, 10, 7,
            -10, -5, -1, 20, -14, -23, 26, 11, -31, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -66, -16,
            51, 20, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 1, 1, 1, 18, -29, 81, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14,
            -17, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, -10, -6, -32, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11,
            -82, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 71, 4, 10, 2, 2, -83, 81, -14, 18, 3, -83, 66, 21, 0,
            -11, -2, 10, 7, -10, -5, -1, 20, -10, 6, -77, 77, -6, 10, -6, 14, -11, -71, 70, 14, 1, -2, 4, 11, -3, -45,
            53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 14, -12, 66, 21, 0, -11, -28, 27, 21, -88, 30, 1, -28, 79,
            8, -8, 1, -1, -16, 14, 6, -5, -3, 12, -83, 69, -2, 20, -18, -64, 74, 11, -82, 6, -6, 14, -6, -1, -25, 27,
            21, -43, 29, -2, -4, 18, -12, -68, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -26, 31, -6, 10, -77, 74, 11,
            -82, 28, -1, -72, 77, -6, 10, -6, 14, -11, -71, 1, 14, 65, 9, -1, 2, -83, 79, -8, 1, 0, -67, 85, -4, -78,
            84, -2, -10, -1, 7, -2, 20, -88, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 2, -2, -5, 21, -34, 16, 14,
            2, -9, 7, 0, -51, -25, 48, 1, -10, 10, -9, -67, -29, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -22,
            20, 20, -10, 14, -16, -68, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6, -39, 52,
            -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70, 83, -16,
            14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, -11, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 77, -6, 10, -6,
            14, -11, -71, 74, 11, -82, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 37, 38,
            14, -85, 77, -6, 10, -6, 14, -11, -71, -11, 76, -5, 21, -42, 34, -78, 74, 11, -82, 53, 0, -11, -2, 10, 7,
            -10, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -4, 6, -8, -10, -68, 78, 9, -1, 2, -83, 67, 4, -68, 34, 5, 15,
            -33, 2, 7, -23, 80, 4, -81, 34, 5, 15, -33, 9, -6, -11, 81, -4, -1, -29, 27, 21, -42, 34, -43, 3, 7, -42,
            74, 11, -82, 2, -1, 7, 8, -7, -2, 14, -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 69, -2, 20, -18, -64,
            74, 11, -82, -11, 76, -5, 21, -88, 71, 13, -16, 13, -7, -68, 74, 11, -82, 21, 0, -11, -2, 10, 7, -10, -5,
            -1, 20, -14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, -11, 73, -6, 19, -10, 2, 6,
            -6, -70, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -28,
            26, 19, -10, -71, 68, 6, -6, 9, 6, -8, 0, -67, 39, 45, -16, 13, -7, -68, 48, 34, 5, -10, 7, 0, -77, 74, 11,
            -82, -1, 16, -35, 26, -5, 1, -23, 27, 21, -53, 45, 0, -7, 4, -1, -58, -11, 68, 6, -6, 14, -6, -1, -25, 27,
            21, -42, 34, -78, 74, 11, -82, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 52,
            35, -17, 1, 3, 15, 1, -11, 78, -7, 15, 1, -17, 7, -1, -68, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 3, 18,
            -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 36, 43, -8, -67, 19, 15, 1, -9, 7, 0,
            -77, 76, 3, -76, 1, 14, 1, 1, 1, 18, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -28, 40, 5, 2, -83, 49,
            -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 1, 68, 13, -1, 1, 9, -6, -4, -5, -1, 20, -10, 7, 0, -32, 35,
            -10, 2, -42, -25, -4, -1, -21, 19, 10, -9, -16, 23, -1, 8, -12, 20, 2, -2, -12, 10, -10, 7, 8, -7, -2, 14,
            -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5,
            -10, 7, 0, -77, 74, 11, -82, -4, -1, 23, -16, -45, 80, 4, -81, 49, -4, -1, 23, -25, -36, 77, -6, 10, -6, 14,
            -11, -71, 74, 11, -82, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 4, 2, -21, 67, 24, -4, -14, -11, 81,
            -4, -1, -29, 27, 21, -42, 34, -41, 42, -10, -66, 74, 11, -82, 11, -3, -45, 53, 0, -11, -2, 10, 7, -10, -5,
            -1, 20, -14, -68, 14, -12, 76, -5, 21, -42, 34, -78, 79, 2, 6, -83, 67, 4, 16, 4, -17, 1, 10, -77, 17, -15,
            66, 14, -9, -67, 18, 2, 6, -11, 81, -4, -1, -24, 2, -48, 74, 11, -82, 2, -1, 7, 8, -7, -2, 14, -34, 24, 1,
            7, -2, 6, -8, -32, 30, 20, -18, -64, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5, -10, 7, 0,
            -77, 74, 11, -82, -1, 16, -35, 26, -5, 1, -33, 53, 0, -11, -26, 35, -10, 2, -30, 39, -10, 7, -58, -11, 77,
            -6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, 18, -7, 4, -28, 19, -1, 16,
            -12, 16, -40, 27, 21, -88, 84, 3, -17, 1, 3, 15, 1, -81, 1, -4, -1, -29, 27, 21, -42, 34, -78, -11, 81, -4,
            -1, -22, 20, 2, -23, 34, -35, 11, -17, -34, 74, 11, -82, 18, 18, 3, -64, -5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -4,
            -1, -35, 52, -7, 0, 4, 3, -35, 35, -8, 14, -20, 20, -14, -25, 27, 21, -88, 68, 6, -6, 9, 6, -8, 0, -29, 45,
            -16, 13, -7, -21, 34, 5, -10, 7, 0, 43, -11, 3, -66, 35, 36, 2, 10, 4, -12, -68, 34, 48, -11, 18, -84, -10,
            -6, -15, 32, 3, -3, -6, -11, 73, -6, 19, -10, -71, 69, -2, 20, -18, -64, 74, 11, -82, 1, -27, 80, 7, 0, -83,
            81, -11, -32, 31, 16, -61, -17, 27, -25, 1, -27, 80, 7, 0, -83, 81, -12, 2, -32, 1, 31, 16, -61, 30, 39, 0,
            -83, 27, -25, 20, 15, -2, 0, 0, 6, -13, -68, 14, -12, 13, -1, -10, 8, 6, -8, 0, -17, 20, -3, 4, -22, 26, 11,
            -79, 52, 35, -17, 1, 3, 15, 1, -5, 21, -42, 34, -33, -44, -4, -1, 23, -14, -47, 80, 4, -81, 49, -4, -1, 23,
            -25, -36, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 4, 2,
            -21, 67, 24, -4, -14, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 45, 26, 10, -6, 14, -11, -71, 70,
            14, 1, -2, 4, -4, -1, -18, 16, 14, -8, -2, 20, -37, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, 35, -17, 1, 3,
            15, 1, 53, 0, -11, -71, 76, -5, 21, -11, 81, -4, -1, -26, -45, 74, 11, -82, 18, -7, 4, -28, 19, -1, 16, -12,
            16, -40, 27, 21, -88, 68, 16, 8, -8, 5, -4, -78, 74, 11, -82, -11, 69, -2, 20, -18, -64, 74, 11, -82, 20,
            15, -2, 0, 0, 6, -13, -68, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -30, 26, 10,
            -6, 14, -11, -71, 70, 14, 1, -2, 4, 6, 14, -44, 38, 3, 6, 0, -57, -25, -11, 83, -9, 12, -82, 74, 11, -82,
            21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -66, -16, 52, 35, -17, 1, 3, 15, 1,
            -4, -1, -21, 19, 10, -9, -16, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, 35, -17, 1, 3, 15, 1, 38, 3, 6, 0,
            -83, 48, 39, 0, -3, 6, 0, -83, 70, 14, 1, -2, 4, -11, 73, -6, 19, -10, 2, 6, -6, -70, 34, 44, -4, 9, 4, -8,
            12, -11, 6, -76, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -28, 26, 19, -10, -71, 52, 35, -17,
            1, 3, 15, 1, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, -17, 13, -44, 83,
            -12, 15, -2, 0, 0, 6, -13, -68, 74, 11, -82, 74, 6, 9, -20, 12, -2, -4, -4, -1, -31, 37, 4, 0, 4, 3, -40,
            27, 21, -88, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -64, -18, 83, -12, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 18,
            6, -6, 14, -6, -1, -25, 27, 21, -43, 26, 11, -31, 18, 18, 3, -65, -17, 27, 23, -14, 18, -16, 13, -7, 16,
            -14, 14, 2, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 71, 10, 4, -81, 51, 29, -9, -34, -32, 74, 11,
            -82, 79, 2, 6, -83, 70, 13, 5, -19, 12, -75, 85, -4, -78, 84, -13, 10, 7, -83, 51, 29, -9, -34, 19, 15, 1,
            -9, 7, 0, -77, 76, -5, -68, 1, 14, 1, 1, 1, 18, 27, 21, -88, 52, 5, -54, 30, -4, -1, -33, 31, 10, -8, 14,
            -16, 20, -14, -25, 27, 21, -40, 18, 9, 10, -81, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -24, -47, 74, 11,
            -82, -11, 81, -4, -1, -35, 8, 26, 10, -77, 74, 11, -82, 11, -3, -45, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20,
            -14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 21, 0, -11, -2, 10, 7, -10, -5, -1,
            20, -14, -23, 26, 11, -31, 18, 18, 3, -65, -17, 70, 10, -10, -30, 30, 20, -18, -64, 2, -1, 7, 8, -7, -2, 14,
            -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 52, 35, -17, 1, 3, 15, 1, 6, -6, 14, -6, -1, -25, 27, 21,
            -43, 26, 11, -31, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 6, 3, 6, 0, -83, 69, -2, 20, -18, -64, 77,
            -6, 10, -6, 14, -11, -71, 74, 11, -82, -14, 15, 2, -48, 38, -6, 9, 6, -4, 6, -6, -32, 32, -3, 20, 2, -2,
            -12, -56, -11, 83, -12, 15, 3, -8, 9, -71, -11, 36, 38, -6, 9, 6, -4, 6, -6, -16, 16, 14, -8, -2, 20, -43,
            21, 3, -31, 45, -1, 1, -11, 14, -9, -55, -11, 74, 6, 6, -9, -4, 2, -68, 88, -14, 2, 4, -6, -56, -11, 74, 11,
            -82, -11, 81, -4, -1, -29, 27, 21, -42, 34, -43, 3, 39, -74, 74, 11, -82, -4, -1, -19, 28, -11, -2, 20, -14,
            -25, 27, 21, -51, 42, 7, -1, -8, -3, 15, -82, 79, 2, -31, 24, -26, 27, 21, -51, 42, 7, -1, -8, -3, 15, -82,
            74, 11, -82, -4, -1, -31, 37, 4, 0, 4, 3, -40, 27, 21, -88, 81, -4, -1, -21, 19, 16, 1, -10, 6, -6, -23, 34,
            5, -10, 7, 0, -77, 74, 11, -82, -11, 69, 6, 14, -44, 38, 3, 6, 0, -83, 74, 11, -82, 18, 18, 3, -65, -17, 68,
            11, -11, 3, -66, 87, -16, 14, -11, 4, -5, -1, 20, -10, 7, 0, -77, 71, -4, 9, 4, -6, 0, -4, -1, -35, 52, -7,
            0, 4, 3, -35, 35, -8, 14, -20, 20, -14, -25, 27, 21, -88, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -65, -17, 83,
            -12, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 18, -11, 81, -4, -1, -4, -19, -47, 74, 11, -82, 21, 0, -11, -2, 10,
            7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -21,
            19, 16, -83, 74, 11, -82, -11, 77, -3, 12, -82, 74, 11, -82, -11, 81, -4, -1, -29, 27, 21, -42, 34, -27, 23,
            -1, 8, -77, 74, 11, -82, -11, 81, -4, -1, -72, 76, -5, 21, -88, 79, 8, -7, -10, 4, 14, -81, 74, 11, -82,
            -11, 81, -4, -1, -4, -18, -48, 74, 11, -82};
   /**
    * Only ever ANDed with small constants, as in flagMask & 114, to produce arguments for
    * decodeString, and once passed directly as a table offset. It is static and not final, so
    * assigning it would change those rebuilt texts throughout the class.
    */
   private static int flagMask = 191;
   /**
    * Within this class only authenticateMfPlusPart2 assigns it: bytes 6 to 11 of a 12-byte reply
    * to 32 bytes of data. It stays null until such a reply arrives. Nothing here clears it, so
    * after a later call that gets an empty reply it still holds the earlier value.
    */
   public byte[] pcdCap2Out = null;
   /**
    * Assigned in the same place as pcdCap2Out, from bytes 0 to 5 of the same 12-byte reply. It
    * follows the same rules: null until a matching reply arrives, and never cleared afterwards.
    */
   public byte[] pdCap2 = null;
   /**
    * Set at the start of each authenticateHost call from the library singleton. It is read only
    * inside that method, both for the key bytes and for the key entry's type.
    */
   private IKeyStore keyStore = null;

   /**
    * Package-private, so instances can be created only from within this package.
    */
   SamAV2() {
   }

   /**
    * Combines option bits by OR-ing every argument into one byte. For example, 0x01 and 0x04 give
    * 0x05, a repeated bit adds nothing, and a call with no arguments returns 0. The log line reads
    * flags.length first, so an explicit null array throws NullPointerException before the loop
    * runs.
    */
   @Override
   public final byte getExtSetFlag(byte... flags) {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[54], (byte)STRING_TABLE[279], 507) + flags.length);
      byte result = 0;

      for(int index = 0; index < flags.length; ++index) {
         result = (byte)(result | flags[index]);
      }

      return result;
   }

   /**
    * Authenticates the host in three frames under instruction 0xA4. Frame one names the module key
    * and communication type, and the module answers 12 bytes. Frame two sends a CMAC-derived value
    * over that answer plus 12 host random bytes; the module answers 24 bytes, whose first 8 must
    * match a CMAC over those random bytes. Frame three sends a 32-byte encrypted challenge, and
    * the 16-byte answer must decrypt to the host random shifted by two bytes. keyNo must be 0 to
    * 127 and name an AES128 or AES192 entry.
    */
   public void authenticateHost(CommunicationType type, int keyNo, int keyVersion, int samKeyNo, int samKeyVersion, byte[] data) throws IOException, SmartCardException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1275], 1802) + type.value + decodeString((byte)STRING_TABLE[142], (byte)STRING_TABLE[335], 501) + keyNo + decodeString((byte)STRING_TABLE[142], (byte)STRING_TABLE[87], 1342) + keyVersion + decodeString((byte)STRING_TABLE[9], (byte)STRING_TABLE[577], 114) + samKeyNo + decodeString((byte)STRING_TABLE[9], (byte)((byte)STRING_TABLE[9] | 62), (short)(-STRING_TABLE[475])) + samKeyVersion + decodeString((byte)STRING_TABLE[65], (byte)STRING_TABLE[577], (short)((byte)STRING_TABLE[577] | 2448)) + Utilities.dumpBytes(data));
      // firstCommand is the 9-byte opening frame and macRandom holds the 12 host random bytes of
      // frame two. authRandom holds the 16 host random bytes of frame three. header is reused as
      // the 5-byte header for frames two and three.
      byte[] firstCommand = new byte[9];
      byte[] macRandom = new byte[12];
      byte[] authRandom = new byte[16];
      byte[] header = new byte[5];
      this.keyStore = NxpNfcLib.getInstance().getKeyStore();
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[1961], (byte)STRING_TABLE[348], 2810));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[1961], (byte)STRING_TABLE[577], (short)((byte)STRING_TABLE[577] | 424)) + this.keyStore.getKeyEntry(keyNo).getKeyType());
      // Both comparisons are evaluated and OR-ed as integers, so any keyNo below 0 or above 127 is
      // rejected with code 2 before key bytes are read. For example, 128 and -1 both fail, while 0
      // and 127 pass.
      if (((keyNo > 127 ? 1 : 0) | (keyNo < 0 ? 1 : 0)) != 0) {
         throw new SAMException(decodeString((byte)STRING_TABLE[104], (byte)-STRING_TABLE[61], 1964), 2);
      } else {
         // The version is narrowed to a byte for the lookup, so only its low 8 bits select the
         // key; a version of 256 looks up version 0.
         byte[] key = this.keyStore.getKey(keyNo, (byte)keyVersion);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1114], (byte)STRING_TABLE[348], (short)((byte)STRING_TABLE[348] | 2361)));
         this.keyType = this.keyStore.getKeyEntry(keyNo).getKeyType();
         // authState is cleared before any frame is sent and set to the type value only at the
         // very end. Any exception thrown along the way therefore leaves authState at 0.
         this.authState = 0;
         // Only the two AES key types continue; any other type reaches the final else branch and
         // throws code 2 before a frame is sent. A null key for an accepted type raises
         // NullPointerException rather than SAMException.
         if (this.keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128 || this.keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
            if (key == null) {
               throw new NullPointerException(decodeString((byte)STRING_TABLE[104], (byte)STRING_TABLE[466], 1214));
            }

            // Opening frame: class 0x80, instruction 0xA4, P1 and P2 zero and length 3. The data
            // is the module key number, the module key version and the communication type byte,
            // followed by a zero expected-length byte. Each number is narrowed to a byte, so only
            // its low 8 bits are sent.
            firstCommand[0] = -128;
            firstCommand[1] = -92;
            firstCommand[2] = 0;
            firstCommand[3] = 0;
            firstCommand[4] = 3;
            firstCommand[5] = (byte)samKeyNo;
            firstCommand[6] = (byte)samKeyVersion;
            firstCommand[7] = type.value;
            firstCommand[8] = 0;
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[0], 595));
            // A fresh all-zero 16-byte IV is installed before the first cryptographic step. Later
            // steps zero this same array with Arrays.fill instead of allocating a new one.
            this.iv = new byte[16];

            byte[] paddedData;
            byte[] oddBytes;
            try {
               SamCommand command = new SamCommand(firstCommand);
               ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
               // If checkStatus reports a failure, the IV is cleared, the session and MAC keys are
               // set to null, and the error is rethrown as SmartCardException with code 0. The
               // same cleanup follows the status checks of frames two and three.
               byte[] firstResponse = this.transceiveChecked(command, responseBuffer);

               try {
                  this.checkStatus(responseBuffer);
               } catch (SAMException e) {
                  Arrays.fill(this.iv, (byte)0);
                  this.sessionKey = null;
                  this.macKey = null;
                  throw new SmartCardException(e, e.getMessage(), 0);
               }

               // The opening reply must be exactly 12 bytes, because all of it goes into the MAC
               // input built next; any other length throws with code 2.
               if (firstResponse.length != 12) {
                  throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[0], 1165), 2);
               }

               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)-STRING_TABLE[475], 1105) + Utilities.dumpBytes(firstResponse));
               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1114], (byte)STRING_TABLE[335], 1353) + Utilities.dumpBytes(Utilities.append(macRandom, type.value)));
               // MAC input for frame two: the 12 reply bytes plus the communication type byte, 13
               // bytes in all, zero-padded by Utilities.addZeroPadding. The same padded array is
               // later passed to deriveSessionKey, so both steps see identical bytes.
               paddedData = Utilities.addZeroPadding(Utilities.append(firstResponse, type.value), 3);
               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1822], (byte)(-STRING_TABLE[2282]), 2230) + Utilities.dumpBytes(paddedData));
               Arrays.fill(this.iv, (byte)0);
               // sessionKey holds a fresh copy of the stored key while generateCmac runs, so no
               // in-place change to sessionKey can reach the array returned by getKey.
               this.sessionKey = Arrays.copyOf(key, key.length);
               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[111], 943), "" + this.sessionKey.length);
               // Utilities.getOddBytes reduces the CMAC to the value sent in frame two. Its length
               // goes into the frame-two length byte, and the matching check after frame two
               // compares against 8 reply bytes. That check can pass only when this helper yields
               // 8 bytes.
               oddBytes = Utilities.getOddBytes(this.generateCmac(paddedData));
            } catch (GeneralSecurityException e) {
               throw new SmartCardException(e, e.getMessage(), 1);
            }

            try {
               // The 12 host random bytes come from a SecureRandom of a named algorithm. If the
               // platform lacks that algorithm, the default SecureRandom constructor is used
               // instead, so the handshake continues either way.
               SecureRandom.getInstance(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[348], (short)((byte)STRING_TABLE[348] | 2176))).nextBytes(macRandom);
            } catch (NoSuchAlgorithmException e) {
               NxpLogUtils.v(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[397], (byte)STRING_TABLE[70], (short)((byte)STRING_TABLE[70] | 1359)));
               new SecureRandom().nextBytes(macRandom);
            }

            // Frame two keeps the class, instruction and parameter bytes of frame one and changes
            // only the length: the MAC value plus 12 random bytes, for example 8 + 12 = 20.
            header[0] = -128;
            header[1] = -92;
            header[2] = 0;
            header[3] = 0;
            header[4] = (byte)(oddBytes.length + 12);
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[0], (short)STRING_TABLE[70]));
            // Frame two layout: header, MAC value, the 12 host random bytes, then a zero
            // expected-length byte.
            SamCommand secondCommand = new SamCommand(Utilities.append(new byte[][]{header, oddBytes, macRandom, {0}}));
            ResponseFrameBuffer secondBuffer = new ResponseFrameBuffer();
            byte[] secondResponse = this.transceiveChecked(secondCommand, secondBuffer);

            try {
               this.checkStatus(secondBuffer);
            } catch (SAMException e) {
               Arrays.fill(this.iv, (byte)0);
               this.sessionKey = null;
               this.macKey = null;
               throw new SmartCardException(e, e.getMessage(), 0);
            }

            // The second reply must be 24 bytes. Bytes 0 to 7 are checked against a MAC computed
            // here, and bytes 8 to 23 are decrypted to get the module's random number.
            if (secondResponse.length != 24) {
               throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[62], (short)((byte)STRING_TABLE[62] | 768)), 2);
            } else {
               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)(flagMask & 123), 3215) + Utilities.dumpBytes(secondResponse));
               NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1114], (byte)STRING_TABLE[335], 1353) + Utilities.dumpBytes(Utilities.append(macRandom, type.value)));

               byte[] expectedOddBytes;
               try {
                  // The expected value is built like the one sent in frame two, but over the
                  // host's own 12 random bytes plus the type byte. sessionKey still holds the
                  // stored key here, so a match shows the module used the same key.
                  expectedOddBytes = Utilities.getOddBytes(this.generateCmac(Utilities.addZeroPadding(Utilities.append(macRandom, type.value), 3)));
               } catch (GeneralSecurityException e) {
                  throw new SmartCardException(e, e.getMessage(), 1);
               }

               if (!Arrays.equals(expectedOddBytes, Arrays.copyOfRange(secondResponse, 0, 8))) {
                  NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[1822], 3161));
                  throw new SAMException(decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[1822], 3161), 2);
               } else {
                  try {
                     // sessionKey is replaced by the result of deriveSessionKey, computed from the
                     // host random bytes and the padded first reply, before the decrypt and
                     // encrypt calls that follow. The IV is zeroed before each of those calls, so
                     // none starts from the IV left by the previous step.
                     this.sessionKey = this.deriveSessionKey(macRandom, paddedData, this.keyType);
                     Arrays.fill(this.iv, (byte)0);
                     // Decrypting the last 16 bytes of the second reply gives the module's random
                     // number. It is used twice: inside the challenge after rotation, and as rndB
                     // for generateSessionKeys.
                     byte[] samRandom = this.decryptData(Arrays.copyOfRange(secondResponse, 8, secondResponse.length));

                     try {
                        // Sixteen fresh host random bytes form the first half of the challenge,
                        // and frame three's answer is checked against them. The same algorithm
                        // fallback applies, this time logged at error level.
                        SecureRandom.getInstance(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[348], (short)((byte)STRING_TABLE[348] | 2176))).nextBytes(authRandom);
                     } catch (NoSuchAlgorithmException e) {
                        NxpLogUtils.e(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[397], (byte)STRING_TABLE[70], (short)((byte)STRING_TABLE[70] | 1359)));
                        new SecureRandom().nextBytes(authRandom);
                     }

                     // Challenge = 16 host random bytes followed by the module random after
                     // Utilities.rotateTwoByteLeft. It is encrypted from a zero IV and sent as 32
                     // bytes, which is why the length byte is set to 32. Frame three reuses the
                     // rest of the frame-two header.
                     byte[] challenge = Utilities.append(authRandom, Utilities.rotateTwoByteLeft(samRandom));
                     Arrays.fill(this.iv, (byte)0);
                     byte[] encryptedChallenge = this.encryptData(challenge);
                     header[4] = 32;
                     NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[0], 2144));
                     SamCommand thirdCommand = new SamCommand(Utilities.append(new byte[][]{header, encryptedChallenge, {0}}));
                     ResponseFrameBuffer thirdBuffer = new ResponseFrameBuffer();
                     byte[] thirdResponse = this.transceiveChecked(thirdCommand, thirdBuffer);

                     try {
                        this.checkStatus(thirdBuffer);
                     } catch (SAMException e) {
                        Arrays.fill(this.iv, (byte)0);
                        this.sessionKey = null;
                        this.macKey = null;
                        throw new SmartCardException(e, e.getMessage(), 0);
                     }

                     // The third reply must be exactly 16 bytes, one block, before it is decrypted
                     // and compared.
                     if (thirdResponse.length != 16) {
                        throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[0], 1165), 2);
                     } else {
                        NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[159], (byte)(flagMask & 123), 2702) + Utilities.dumpBytes(thirdResponse));
                        Arrays.fill(this.iv, (byte)0);
                        byte[] decryptedResponse = this.decryptData(thirdResponse);
                        // Decrypted reply bytes 0 to 12 are compared with host random bytes 2 to
                        // 14, and reply bytes 14 and 15 with host bytes 0 and 1. For host bytes
                        // h0..h15, a passing reply starts h2, h3 … h14 and ends h0, h1. Either
                        // mismatch throws code 2 with the same message.
                        if (!Arrays.equals(Arrays.copyOfRange(decryptedResponse, 0, 13), Arrays.copyOfRange(authRandom, 2, 15))) {
                           throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[130], 2748), 2);
                        } else if (authRandom[0] != decryptedResponse[14] || authRandom[1] != decryptedResponse[15]) {
                           throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[130], 2748), 2);
                        } else {
                           // sessionKey is reset to a fresh copy of the stored key before
                           // generateSessionKeys, replacing the value from deriveSessionKey.
                           // generateSessionKeys then overwrites both sessionKey and macKey with
                           // its results.
                           this.sessionKey = Arrays.copyOf(key, key.length);
                           this.generateSessionKeys(this.keyType, authRandom, samRandom);
                           NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[61], (byte)(-STRING_TABLE[2282]), 2794));
                           NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[61], (byte)(-STRING_TABLE[2282]), 1786));
                        }
                     }
                  } catch (GeneralSecurityException e) {
                     throw new SmartCardException(e, e.getMessage(), 1);
                  }
               }
            }
         } else {
            // Non-AES key types end here with code 2, after authState has already been cleared to
            // 0.
            throw new SAMException(decodeString((byte)STRING_TABLE[1114], (byte)STRING_TABLE[130], 1496), 2);
         }
      }

      // Reached only when every check has passed, because each failing path throws. The session
      // starts with a zero IV and commandCounter 0. authState records the type value, the same
      // byte that was sent in frame one and mixed into both MAC inputs.
      Arrays.fill(this.iv, (byte)0);
      this.commandCounter = 0;
      this.authState = type.value;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[397], 1055));
   }

   /**
    * Passes all twelve arguments unchanged to SamCommunication.changeKeyEntry; the override adds
    * no behaviour of its own.
    */
   @Override
   public void changeKeyEntry(int keyNo, int param2, int param3, byte param4, byte[] param5, byte param6, byte param7, byte param8, byte param9, byte[] param10, byte[] param11, byte param12) throws GeneralSecurityException, SmartCardException {
      super.changeKeyEntry(keyNo, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12);
   }

   // Builds the session and MAC keys from both random numbers of the host authentication.
   private void generateSessionKeys(IKeyConstants.KeyType type, byte[] rndA, byte[] rndB) throws GeneralSecurityException, SAMException {
      // rndA and rndB must each hold at least 16 bytes, since indexes up to 15 are read from both.
      // authenticateHost passes its 16-byte host random and the decrypted 16-byte module random.
      byte[] newSessionKey = null;
      byte[] sessionInput1 = new byte[16];
      byte[] sessionInput2 = new byte[16];
      byte[] macInput1 = new byte[16];
      byte[] macInput2 = new byte[16];
      // sessionInput1 takes bytes 0–4 from rndA[11..15], bytes 5–9 from rndB[11..15] and bytes
      // 10–14 from rndA[4..8]. The loop then XORs rndB[4..9] into bytes 10 to 15. Byte 15 receives
      // rndB[9] here but is overwritten below by a constant for the key type, 0x81 for AES128.
      System.arraycopy(rndA, 11, sessionInput1, 0, 5);
      System.arraycopy(rndB, 11, sessionInput1, 5, 5);
      System.arraycopy(rndA, 4, sessionInput1, 10, 5);

      for(int index = 4; index <= 9; ++index) {
         sessionInput1[index + 6] ^= rndB[index];
      }

      // macInput1 follows the same pattern, four positions lower: rndA[7..11], rndB[7..11] and
      // rndA[0..4], then rndB[0..5] XORed into bytes 10 to 15. Byte 15 is again overwritten by a
      // constant.
      System.arraycopy(rndA, 7, macInput1, 0, 5);
      System.arraycopy(rndB, 7, macInput1, 5, 5);
      System.arraycopy(rndA, 0, macInput1, 10, 5);

      for(int index = 0; index <= 5; ++index) {
         macInput1[index + 10] ^= rndB[index];
      }

      // A new all-zero IV is installed before the first encryptData call below.
      this.iv = new byte[16];
      // AES128 needs one 16-byte block per key. The inputs are tagged in their last byte with 0x81
      // for the session key and 0x82 for the MAC key, and each is encrypted once.
      if (type == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
         sessionInput1[15] = -127;
         macInput1[15] = -126;
         newSessionKey = this.encryptData(sessionInput1);
         this.macKey = this.encryptData(macInput1);
      } else if (type == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
         // AES192 needs 24-byte keys, so two blocks are built for each key. They are tagged 0x83
         // and 0x84 for the session key, and 0x85 and 0x86 for the MAC key.
         sessionInput1[15] = -125;
         macInput1[15] = -123;
         // sessionInput2 is rndA[10..14], rndB[10..14] and rndA[5..9], with rndB[5..10] XORed into
         // bytes 10 to 15 before byte 15 is set to 0x84.
         System.arraycopy(rndA, 10, sessionInput2, 0, 5);
         System.arraycopy(rndB, 10, sessionInput2, 5, 5);
         System.arraycopy(rndA, 5, sessionInput2, 10, 5);

         for(int index = 5; index <= 10; ++index) {
            sessionInput2[index + 5] ^= rndB[index];
         }

         sessionInput2[15] = -124;
         // macInput2 is rndA[6..10], rndB[6..10] and rndA[1..5], with rndB[1..6] XORed into bytes
         // 10 to 15 before byte 15 is set to 0x86.
         System.arraycopy(rndA, 6, macInput2, 0, 5);
         System.arraycopy(rndB, 6, macInput2, 5, 5);
         System.arraycopy(rndA, 1, macInput2, 10, 5);

         for(int index = 1; index <= 6; ++index) {
            macInput2[index + 9] ^= rndB[index];
         }

         macInput2[15] = -122;
         byte[] sessionPart1 = this.encryptData(sessionInput1);
         byte[] sessionPart2 = this.encryptData(sessionInput2);
         byte[] macPart1 = this.encryptData(macInput1);
         byte[] macPart2 = this.encryptData(macInput2);
         // The 24-byte key overlaps the two encrypted blocks. Bytes 0–15 come from the first
         // block, bytes 8–15 are then XORed with the second block's bytes 0–7, and bytes 16–23 are
         // the second block's bytes 8–15. For example, key[9] = part1[9] XOR part2[1] and key[20]
         // = part2[12].
         newSessionKey = new byte[24];
         System.arraycopy(sessionPart1, 0, newSessionKey, 0, 16);

         for(int index = 0; index <= 7; ++index) {
            newSessionKey[index + 8] ^= sessionPart2[index];
         }

         System.arraycopy(sessionPart2, 8, newSessionKey, 16, 8);
         // The MAC key is assembled from macPart1 and macPart2 with the same overlap as the
         // session key.
         this.macKey = new byte[24];
         System.arraycopy(macPart1, 0, this.macKey, 0, 16);

         for(int index = 0; index <= 7; ++index) {
            this.macKey[index + 8] ^= macPart2[index];
         }

         System.arraycopy(macPart2, 8, this.macKey, 16, 8);
      }

      // Only the two AES types set newSessionKey; any other type would store null here and leave
      // macKey unchanged. authenticateHost calls this method only after checking for those two
      // types.
      this.sessionKey = newSessionKey;
   }

   /**
    * First half of a two-step exchange under instruction 0x1C. It sends the card UID, key number
    * and version, a key-type byte, the block number and the reader data. It returns the module's
    * 9-byte reply, to be used before authenticateMFpart2.
    */
   public final byte[] authenticateMFpart1(byte mode, byte[] uid, int keyNo, int keyVersion, int keyType, int blockNo, byte[] readerData, int divBlockNo) throws IOException, SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1114], 373) + mode + decodeString((byte)STRING_TABLE[130], (byte)STRING_TABLE[1], 349) + Utilities.dumpBytes(uid) + decodeString((byte)STRING_TABLE[142], (byte)STRING_TABLE[335], 2334) + keyNo);
      byte[] header = new byte[5];
      byte[] keyData = new byte[4];
      header[0] = -128;
      header[1] = 28;
      header[2] = 0;
      header[3] = 0;
      // The length byte is fixed rather than computed: 13, or 14 when mode 1 appends the block
      // number. uid plus readerData must therefore total 9 bytes for the length to describe the
      // data, for example a 4-byte UID with 5 bytes of reader data.
      if (mode == 1) {
         header[4] = 14;
      } else {
         header[4] = 13;
      }

      keyData[0] = (byte)keyNo;
      keyData[1] = (byte)keyVersion;
      // Only key-type values 10 and 11 are accepted, and they are sent unchanged. Any other value
      // throws IOException before anything is sent.
      if (keyType != 10) {
         if (keyType == 11) {
            keyData[2] = 11;
         } else {
            throw new IOException(decodeString((byte)STRING_TABLE[390], (byte)((byte)STRING_TABLE[390] | 16), 738));
         }
      } else {
         keyData[2] = 10;
      }

      keyData[3] = (byte)blockNo;
      byte[] command = Utilities.append(new byte[][]{header, uid, keyData, readerData});
      // Only mode 1 adds divBlockNo, narrowed to one byte, placed before the trailing zero
      // expected-length byte.
      if (mode == 1) {
         command = Utilities.append(command, (byte)divBlockNo);
      }

      command = Utilities.append(command, (byte)0);
      SamCommand samCommand = new SamCommand(command);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(samCommand, responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[56], (byte)STRING_TABLE[223], 2479) + Utilities.dumpBytes(response));
      // Status is checked before length. A module error therefore surfaces as SAMException from
      // checkStatus, while a successful reply of the wrong size raises IOException.
      this.checkStatus(responseBuffer);
      if (response.length != 9) {
         throw new IOException(decodeString((byte)STRING_TABLE[390], (byte)(flagMask & 124), 2582));
      } else {
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1114], 2533));
         return response;
      }
   }

   /**
    * Second half of the 0x1C exchange: data goes through SamCommand's three-argument constructor
    * with 28 (0x1C) and 5, which builds the frame itself. The reply is logged and status-checked
    * but not returned.
    */
   public final void authenticateMFpart2(byte[] data) throws SAMException {
      SamCommand command = new SamCommand((byte)28, (byte)5, data);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), "" + Utilities.dumpBytes(response));
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1114], 3243));
   }

   /**
    * Builds an 8-byte header: class 0x80, instruction 0xC5, P1, P2, a length byte and three key
    * bytes. Modes 2 and 4 set P1 bit 0x02 or 0x04 and start the length at 5. Mode 1 sends only the
    * header, with length 3. Every other mode appends data, with the length raised by 7; for
    * example, mode 2 gives P1 0x02 and length 12.
    */
   public final void changeKeyMifare(int mode, int keyNo, int keyVersionA, int keyVersionB, byte[] data, byte[] optionalData, int optionalByte, byte[] reserved) throws SAMException {
      byte[] header = new byte[]{-128, -59, 0, 0, 0, (byte)keyNo, (byte)keyVersionA, (byte)keyVersionB};
      if (mode == 2) {
         header[2] |= 2;
         header[4] = 5;
      }

      if (mode == 4) {
         header[2] |= 4;
         header[4] = 5;
      }

      byte[] command;
      if (mode == 1) {
         if (mode == 8) {
            header[3] |= 1;
         }

         header[4] += 3;
         command = header;
      } else {
         header[4] += 7;
         command = Utilities.append(header, data);
      }

      // A non-zero P1, which only modes 2 and 4 produce, adds optionalData and the one-byte
      // optionalByte after the data.
      if (header[2] != 0) {
         command = Utilities.append(Utilities.append(command, optionalData), (byte)optionalByte);
      }

      // A zero expected-length byte closes the frame; the reply is only logged and status-checked.
      command = Utilities.append(command, (byte)0);
      SamCommand samCommand = new SamCommand(command);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(samCommand, responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[56], (byte)STRING_TABLE[81], 2302) + Utilities.dumpBytes(response));
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)-STRING_TABLE[475], 1262));
   }

   /**
    * First half of a two-step exchange under instruction 0xA3. The header carries the key number
    * and version after the length byte, and keyNo is recorded in the inherited keyNumber field.
    * The reply must be exactly 40 bytes when option bit 0x02 is set and 32 otherwise; any other
    * size throws code 2.
    */
   @Override
   public final byte[] authenticateMfPlusPart1(byte option, int keyNo, int keyVersion, byte[] data, byte[] pcdCaps) throws SAMException {
      byte[] header = new byte[7];
      int dataLength = 16;
      this.keyNumber = keyNo;
      int capsLength;
      if (pcdCaps != null) {
         capsLength = pcdCaps.length;
      } else {
         capsLength = 0;
      }

      // Length byte = 16 data bytes, or 22 with option bit 0x02, plus 2 for the key bytes, plus
      // any pcdCaps bytes. It is computed from option rather than data.length. Example: option
      // 0x02 with 6 caps bytes gives 22 + 2 + 6 = 30.
      if ((option & 2) == 2) {
         dataLength = 22;
      }

      header[0] = -128;
      header[1] = -93;
      header[2] = 0;
      header[3] = 0;
      dataLength += 2;
      header[4] = (byte)(dataLength + capsLength);
      header[5] = (byte)keyNo;
      header[6] = (byte)keyVersion;
      // P1 bits: 0x01 when pcdCaps is non-empty; 0x02 when option bit 0x01 is clear, the inverse
      // of that bit; 0x04 for option bit 0x04; 0x0C for option bit 0x08. Example: option 0x02 with
      // caps gives P1 0x03.
      if (capsLength != 0) {
         header[2] |= 1;
      }

      if ((option & 1) != 1) {
         header[2] |= 2;
      }

      if ((option & 4) == 4) {
         header[2] |= 4;
      }

      if ((option & 8) == 8) {
         header[2] |= 12;
      }

      byte[] command;
      // When caps are present they follow the data and carry the trailing zero byte; otherwise the
      // zero byte follows the data directly. An empty caps array takes the first branch but adds
      // no bytes.
      if (pcdCaps != null) {
         command = Utilities.append(new byte[][]{header, data, Utilities.append(pcdCaps, (byte)0)});
      } else {
         command = Utilities.append(header, Utilities.append(data, (byte)0));
      }

      SamCommand samCommand = new SamCommand(command);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(samCommand, responseBuffer);
      int responseLength = response.length;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), "" + Utilities.dumpBytes(response));
      this.checkStatus(responseBuffer);
      byte[] result;
      // After the length check, the reply is copied into a new array of exactly 40 or 32 bytes,
      // which is returned.
      if ((option & 2) == 2) {
         if (responseLength != 40) {
            throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)-STRING_TABLE[475], 2661), 2);
         }

         result = new byte[40];
         System.arraycopy(response, 0, result, 0, responseLength);
      } else {
         if (responseLength != 32) {
            throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)-STRING_TABLE[475], 2661), 2);
         }

         result = new byte[32];
         System.arraycopy(response, 0, result, 0, responseLength);
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)(flagMask & 114), (short)STRING_TABLE[1012]));
      return result;
   }

   /**
    * Second half of the 0xA3 exchange. It accepts either an empty reply or, when data is 32 bytes,
    * a 12-byte reply that is split into pdCap2 and pcdCap2Out. Any other non-empty reply throws
    * code 0. keepIvCheck is set to true only after one of the accepted replies.
    */
   @Override
   public final void authenticateMfPlusPart2(byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1822], 2894) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      int dataLength = data.length;
      header[0] = -128;
      header[1] = -93;
      header[2] = 0;
      header[3] = 0;
      // The length byte is data.length narrowed to a byte, so data longer than 255 bytes wraps;
      // for example, 256 becomes 0.
      header[4] = (byte)dataLength;
      byte[] command = Utilities.append(header, Utilities.append(data, (byte)0));
      SamCommand samCommand = new SamCommand(command);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(samCommand, responseBuffer);
      int responseLength = response.length;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), "" + Utilities.dumpBytes(response));
      this.checkStatus(responseBuffer);
      if (responseLength == 12 && dataLength == 32) {
         this.pdCap2 = Arrays.copyOfRange(response, 0, 6);
         NxpLogUtils.i(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[689], (byte)((byte)-STRING_TABLE[689] | 6), 2267) + Utilities.dumpBytes(this.pdCap2));
         this.pcdCap2Out = Arrays.copyOfRange(response, 6, 12);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)-STRING_TABLE[689], (byte)-STRING_TABLE[2527], 2282) + Utilities.dumpBytes(this.pcdCap2Out));
      } else if (responseLength != 0) {
         throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[1221], 2382), 0);
      }

      this.keepIvCheck = true;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)(flagMask & 114), (short)((byte)(flagMask & 114) | 1028)));
   }

   /**
    * Wraps data in an instruction 0x33 frame and returns the raw reply after the status check. The
    * header is filled only when option bit 0x40 is clear. When it is set, the five header bytes
    * stay zero but are still placed before the data.
    */
   @Override
   public byte[] combinedReadMfPlus(byte option, byte[] data) throws SAMException {
      byte[] header = new byte[5];
      int dataLength = data.length;
      if ((option & 64) != 64) {
         header[0] = -128;
         header[1] = 51;
         header[2] = 0;
         // Option bit 0x04 sets P1 0x01 and option bit 0x08 sets P1 0x02. Both may be set
         // together: option 0x0C gives P1 0x03.
         if ((option & 4) == 4) {
            header[2] |= 1;
         }

         if ((option & 8) == 8) {
            header[2] |= 2;
         }

         header[3] = 0;
         header[4] = (byte)dataLength;
      }

      SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, data, {0}}));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)-STRING_TABLE[475], 2312));
      return response;
   }

   /**
    * Same framing as combinedReadMfPlus but under instruction 0x34, with only option bit 0x04
    * mapped to P1 0x01.
    */
   @Override
   public byte[] combinedWriteMfPlus(byte option, byte[] data) throws SAMException {
      byte[] header = new byte[5];
      int dataLength = data.length;
      if ((option & 64) != 64) {
         header[0] = -128;
         header[1] = 52;
         header[2] = 0;
         if ((option & 4) == 4) {
            header[2] |= 1;
         }

         header[3] = 0;
         header[4] = (byte)dataLength;
      }

      // option is sign-extended when compared with -128, so the test holds exactly when bit 0x80
      // is set. For example, 0x80 becomes 0xFFFFFF80, and ANDing with -128 leaves -128, while 0x7F
      // gives 0. Such options throw code 2 before anything is sent.
      if ((option & -128) == -128) {
         throw new SAMException(decodeString((byte)STRING_TABLE[683], (byte)-STRING_TABLE[689], 352), 2);
      } else {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, data, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         byte[] response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)STRING_TABLE[397], 399));
         return response;
      }
   }

   /**
    * First half of a key change under instruction 0x35. It sends option, a two-byte block number,
    * the key number and version, and any diversification input. The reply is returned without a
    * length check.
    */
   @Override
   public byte[] changeKeyMfPlusPart1(byte option, int blockNumber, int keyNo, int keyVersion, byte[] divInput) throws SAMException {
      byte[] header = new byte[5];
      byte[] keyData = new byte[5];
      int divLength = 0;
      if (divInput != null) {
         divLength = divInput.length;
      }

      header[0] = -128;
      header[1] = 53;
      header[2] = 0;
      header[3] = 0;
      header[4] = (byte)(divLength + 5);
      // P1 bit 0x02 marks that diversification input follows. The length byte counts the five key
      // bytes plus that input; for example, 8 input bytes give 13.
      if (divLength != 0) {
         header[2] |= 2;
      }

      keyData[0] = option;
      // The block number is sent low byte first, so 0x4002 goes out as 0x02 then 0x40; bits above
      // 16 are dropped.
      keyData[1] = (byte)blockNumber;
      keyData[2] = (byte)(blockNumber >> 8);
      keyData[3] = (byte)keyNo;
      keyData[4] = (byte)keyVersion;
      byte[] response;
      // The two branches differ only in whether divInput sits between the key bytes and the
      // trailing zero byte.
      if (divLength != 0) {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, divInput, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      } else {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      return response;
   }

   /**
    * Second half of the 0x35 exchange, with P1 fixed at 0x01, whereas part 1 uses 0 or 0x02. The
    * reply is logged at info level and not returned.
    */
   @Override
   public void changeKeyMfPlusPart2(byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)STRING_TABLE[1822], 2720) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      int dataLength = data != null ? data.length : 0;
      header[0] = -128;
      header[1] = 53;
      header[2] = 1;
      header[3] = 0;
      header[4] = (byte)dataLength;
      SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, data, {0}}));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.i(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)STRING_TABLE[1822], 2720) + Utilities.dumpBytes(response));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[1033], (byte)STRING_TABLE[1221], 2948));
   }

   /**
    * Same OR-combination as getExtSetFlag: every flag byte is OR-ed in, and a call with no
    * arguments yields 0.
    */
   @Override
   public final byte getPiccAuthModeFlag(byte... flags) {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[54], (byte)STRING_TABLE[177], 2059) + flags.length);
      byte result = 0;

      for(int index = 0; index < flags.length; ++index) {
         result = (byte)(result | flags[index]);
      }

      return result;
   }

   /**
    * First half of a card exchange under instruction 0x0A, with mode as P1. The data is the key
    * number, key version and cardData. divInput is inserted after cardData only when mode is
    * exactly 1 and divInput is non-empty. A reply other than 16 or 32 bytes throws code 2.
    */
   @Override
   public byte[] authenticatePICCPart1(byte mode, int keyNo, int keyVersion, byte[] cardData, byte[] divInput) throws SAMException {
      byte[] header = new byte[5];
      byte[] keyData = new byte[2];
      int cardDataLength;
      if (cardData != null) {
         cardDataLength = cardData.length;
      } else {
         cardDataLength = 0;
      }

      int divLength;
      if (divInput != null) {
         divLength = divInput.length;
      } else {
         divLength = 0;
      }

      header[0] = -128;
      header[1] = 10;
      header[2] = mode;
      header[3] = 0;
      // The length byte counts the two key bytes, cardData and divInput, with a null array
      // counting as 0. Example: 8 bytes of cardData and 16 of divInput give 2 + 8 + 16 = 26.
      cardDataLength += 2;
      header[4] = (byte)(cardDataLength + divLength);
      keyData[0] = (byte)keyNo;
      keyData[1] = (byte)keyVersion;
      byte[] response;
      if (mode == 1 && divLength != 0) {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, cardData, divInput, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      } else {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, cardData, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      if (response.length != 16 && response.length != 32) {
         throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[1357], (short)((byte)STRING_TABLE[1357] | 2439)), 2);
      } else {
         return response;
      }
   }

   /**
    * Sends data under instruction 0x0A with P1 zero and the data length as the length byte. Unlike
    * part 1, no trailing zero byte is appended, and the reply is only logged after the status
    * check.
    */
   @Override
   public void authenticatePICCPart2(byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)-STRING_TABLE[2527], 845) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      int dataLength = data != null ? data.length : 0;
      header[0] = -128;
      header[1] = 10;
      header[2] = 0;
      header[3] = 0;
      header[4] = (byte)dataLength;
      SamCommand command = new SamCommand(Utilities.append(header, data));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)-STRING_TABLE[2527], 845) + Utilities.dumpBytes(response));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1822], (short)((byte)STRING_TABLE[1822] | 1550)));
   }

   /**
    * Counterpart of authenticatePICCPart1 under instruction 0x8E, also with mode as P1. When mode
    * is 1 and divInput is non-empty, divInput goes before cardData instead of after it. The reply
    * must be 24 or 48 bytes.
    */
   @Override
   public byte[] isoAuthenticatePICCPart1(int mode, int keyNo, int keyVersion, byte[] cardData, byte[] divInput) throws SAMException {
      byte[] header = new byte[5];
      byte[] keyData = new byte[2];
      int divLength;
      if (divInput != null) {
         divLength = divInput.length;
      } else {
         divLength = 0;
      }

      int cardDataLength;
      if (cardData != null) {
         cardDataLength = cardData.length;
      } else {
         cardDataLength = 0;
      }

      header[0] = -128;
      header[1] = -114;
      header[2] = (byte)mode;
      header[3] = 0;
      cardDataLength += 2;
      header[4] = (byte)(cardDataLength + divLength);
      keyData[0] = (byte)keyNo;
      keyData[1] = (byte)keyVersion;
      byte[] response;
      if (mode == 1 && divLength != 0) {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, divInput, cardData, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      } else {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, cardData, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      if (response.length != 24 && response.length != 48) {
         throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[1357], (short)((byte)STRING_TABLE[1357] | 2439)), 2);
      } else {
         return response;
      }
   }

   /**
    * Second half of the 0x8E exchange, framed like authenticatePICCPart2: header plus data with no
    * trailing zero byte. The reply is logged but not returned.
    */
   @Override
   public void isoAuthenticatePICCPart2(byte[] data) throws SAMException {
      byte[] header = new byte[5];
      int dataLength = data != null ? data.length : 0;
      header[0] = -128;
      header[1] = -114;
      header[2] = 0;
      header[3] = 0;
      header[4] = (byte)dataLength;
      SamCommand command = new SamCommand(Utilities.append(header, data));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)-STRING_TABLE[2527], 845) + Utilities.dumpBytes(response));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[104], (byte)STRING_TABLE[432], (short)((byte)STRING_TABLE[432] | 2817)));
   }

   /**
    * Another OR-combiner of flag bytes, giving the same result as getExtSetFlag and
    * getPiccAuthModeFlag; only the logged text differs.
    */
   @Override
   public final byte getPiccKeyCompMethod(byte... flags) {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[9], (byte)STRING_TABLE[1479], 452) + flags.length);
      byte result = 0;

      for(int index = 0; index < flags.length; ++index) {
         result = (byte)(result | flags[index]);
      }

      return result;
   }

   /**
    * Keeps only the low four bits of keyConfig and sets bit 0x10 when enabled. Example: 0x3A gives
    * 0x1A when enabled and 0x0A when not; the input's upper nibble is always dropped.
    */
   @Override
   public final byte getPiccKeyConfig(byte keyConfig, boolean enabled) {
      byte lowBits = (byte)(keyConfig & 15);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[54], (byte)STRING_TABLE[466], 1688) + keyConfig + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[397], 644) + enabled);
      return enabled ? (byte)(lowBits | 16) : (byte)(lowBits | 0);
   }

   /**
    * Sends instruction 0xC4 with mode as P1 and config as P2. The data is the current key number
    * and version and the new key number and version, one byte each, followed by divInput. The
    * length byte is 4 plus divInput's length. Replies of up to 32 bytes, including empty ones, are
    * returned; longer ones throw code 2.
    */
   @Override
   public byte[] changeKeyPICC(int mode, int config, int currentKeyNo, int currentKeyVersion, int newKeyNo, int newKeyVersion, byte[] divInput) throws SAMException {
      byte[] header = new byte[5];
      byte[] keyData = new byte[4];
      int divLength = 0;
      if (divInput != null) {
         divLength = divInput.length;
      }

      header[0] = -128;
      header[1] = -60;
      header[2] = (byte)mode;
      header[3] = (byte)config;
      header[4] = (byte)(divLength + 4);
      keyData[0] = (byte)currentKeyNo;
      keyData[1] = (byte)currentKeyVersion;
      keyData[2] = (byte)newKeyNo;
      keyData[3] = (byte)newKeyVersion;
      byte[] response;
      if (divLength != 0) {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, divInput, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      } else {
         SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, keyData, divInput, {0}}));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(command, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      if (response.length > 32) {
         throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[1357], (short)((byte)STRING_TABLE[1357] | 2439)), 2);
      } else {
         return response;
      }
   }

   /**
    * Sends instruction 0xD6 with a 7-byte header: option as P1, the length byte, the key number
    * and the key version. Any non-null divInput, even an empty one, forces option bit 0x02 on. The
    * length byte is divInput's length plus 2 for the key bytes. The raw reply is returned without
    * a length check.
    */
   public final byte[] dumpSecretKey(byte option, int keyNo, int keyVersion, byte[] divInput) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)STRING_TABLE[397], 2447) + option + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[81], 1486) + keyNo + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 993) + keyVersion + decodeString((byte)STRING_TABLE[1415], (byte)-STRING_TABLE[222], (short)((byte)-STRING_TABLE[222] | 3084)) + Utilities.dumpBytes(divInput));
      byte[] header = new byte[7];
      header[0] = -128;
      header[1] = -42;
      int divLength;
      if (divInput != null) {
         option |= 2;
         divLength = divInput.length;
      } else {
         divLength = 0;
      }

      header[2] = option;
      header[3] = 0;
      divLength += 2;
      header[4] = (byte)divLength;
      header[5] = (byte)keyNo;
      header[6] = (byte)keyVersion;
      SamCommand command = new SamCommand(Utilities.append(new byte[][]{header, divInput, {0}}));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)-STRING_TABLE[475], 2098));
      return response;
   }

   /**
    * Sends instruction 0x01 with P1 set to 1 when divInput is non-null and 0 otherwise. The length
    * byte is divInput's length plus 2, and the key number and version follow in the header. No
    * trailing zero byte is added, and the reply is discarded after the status check.
    */
   public void activateOfflineKey(int keyNo, int keyVersion, byte[] divInput) throws SAMException {
      byte[] header = new byte[7];
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)((byte)STRING_TABLE[153] | 40), 2643) + keyNo);
      header[0] = -128;
      header[1] = 1;
      int divLength;
      if (divInput != null) {
         header[2] = 1;
         divLength = divInput.length;
      } else {
         header[2] = 0;
         divLength = 0;
      }

      header[3] = 0;
      header[4] = (byte)(divLength + 2);
      header[5] = (byte)keyNo;
      header[6] = (byte)keyVersion;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)-STRING_TABLE[475], 1764) + Utilities.dumpBytes(header));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[1357], (short)((byte)STRING_TABLE[1357] | 1409)) + divLength);
      SamCommand command = new SamCommand(Utilities.append(header, divInput));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[153], (byte)STRING_TABLE[111], 1720));
   }

   /**
    * Sends one frame under instruction 0x0E. Option bit 0x01 puts 0xAF into P1, which the chunked
    * overload uses for every frame except the last. Bit 0x40 leaves the header all zeros, and bit
    * 0x80 skips sending and returns null. The length byte is data.length narrowed to a byte, and
    * the overload below keeps each frame at 240 bytes or fewer.
    */
   public final byte[] encipherOfflineData(byte option, byte[] data) throws SAMException {
      NxpLogUtils.i(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[74], (byte)STRING_TABLE[159], 1865) + option + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 2470) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      byte[] response = null;
      if ((option & 64) != 64) {
         header[0] = -128;
         header[1] = 14;
         if ((option & 1) == 1) {
            header[2] = -81;
         } else {
            header[2] = 0;
         }

         header[3] = 0;
         header[4] = (byte)data.length;
      }

      byte[] command = Utilities.append(header, data);
      // Because option is sign-extended, this test is true only when bit 0x80 is clear. When it is
      // set, the frame is built but never sent, and response stays null.
      if ((option & -128) != -128) {
         SamCommand samCommand = new SamCommand(Utilities.append(command, (byte)0));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(samCommand, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[74], (byte)STRING_TABLE[1114], 287));
      return response;
   }

   /**
    * Splits data into frames of 240 bytes. While more than 240 bytes remain, a full chunk goes out
    * with option 1; the last 1 to 240 bytes go with option 0. Replies are concatenated in order.
    * Example: 500 bytes send 240, 240 and 20; exactly 240 bytes send one frame with option 0.
    * Empty data sends nothing and returns null.
    */
   public final byte[] encipherOfflineData(byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[74], (byte)(flagMask & 114), (short)((byte)(flagMask & 114) << 2)) + Utilities.dumpBytes(data));
      int remaining = data.length;
      byte[] result = null;
      byte[] chunk = new byte[240];
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[104], (byte)-STRING_TABLE[2527], 2972) + remaining);
      int offset = 0;
      while (remaining > 240) {
         System.arraycopy(data, offset, chunk, 0, 240);
         byte[] chunkResult = encipherOfflineData((byte)1, chunk);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[70], (byte)STRING_TABLE[78], 2992) + Utilities.dumpBytes(chunkResult));
         if (result != null) {
            chunkResult = Utilities.append(result, chunkResult);
         }

         remaining -= 240;
         offset += 240;
         result = chunkResult;
      }

      // lastChunk is sized to exactly what remains, so the final frame's length byte matches its
      // data.
      byte[] lastChunk = new byte[remaining];
      byte[] output;
      if (remaining > 0) {
         System.arraycopy(data, offset, lastChunk, 0, remaining);
         output = encipherOfflineData((byte)0, lastChunk);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[70], (byte)STRING_TABLE[78], 667) + Utilities.dumpBytes(output));
         if (result != null) {
            output = Utilities.append(result, output);
         }
      } else {
         output = result;
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[74], (byte)STRING_TABLE[1114], 287));
      return output;
   }

   /**
    * Single-frame counterpart of encipherOfflineData under instruction 0x0D, with the same option
    * bits. Bit 0x01 puts 0xAF in P1, bit 0x40 leaves the header zero, and bit 0x80 returns null
    * without sending.
    */
   public final byte[] decipherOfflineData(byte option, byte[] data) throws SAMException {
      NxpLogUtils.i(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)STRING_TABLE[159], 2018) + option + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 2470) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      byte[] response = null;
      if ((option & 64) != 64) {
         header[0] = -128;
         header[1] = 13;
         if ((option & 1) == 1) {
            header[2] = -81;
         } else {
            header[2] = 0;
         }

         header[3] = 0;
         header[4] = (byte)data.length;
      }

      byte[] command = Utilities.append(header, data);
      if ((option & -128) != -128) {
         SamCommand samCommand = new SamCommand(Utilities.append(command, (byte)0));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         response = this.transceiveChecked(samCommand, responseBuffer);
         this.checkStatus(responseBuffer);
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)STRING_TABLE[1114], 2922));
      return response;
   }

   /**
    * Same 240-byte chunking as the enciphering overload: full chunks go with option 1, then the
    * remaining 1 to 240 bytes with option 0. Replies are joined in order, and empty input returns
    * null without sending anything.
    */
   public final byte[] decipherOfflineData(byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)((byte)STRING_TABLE[65] | 34), 1558) + Utilities.dumpBytes(data));
      int remaining = data.length;
      byte[] result = null;
      byte[] chunk = new byte[240];
      int offset = 0;
      while (remaining > 240) {
         System.arraycopy(data, offset, chunk, 0, 240);
         byte[] chunkResult = decipherOfflineData((byte)1, chunk);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[70], (byte)STRING_TABLE[78], 2992) + Utilities.dumpBytes(chunkResult));
         if (result != null) {
            chunkResult = Utilities.append(result, chunkResult);
         }

         remaining -= 240;
         offset += 240;
         result = chunkResult;
      }

      byte[] lastChunk = new byte[remaining];
      byte[] output;
      if (remaining > 0) {
         System.arraycopy(data, offset, lastChunk, 0, remaining);
         output = decipherOfflineData((byte)0, lastChunk);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[70], (byte)STRING_TABLE[78], 667) + Utilities.dumpBytes(output));
         if (result != null) {
            output = Utilities.append(result, output);
         }
      } else {
         output = result;
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[65], (byte)STRING_TABLE[1114], 2922));
      return output;
   }

   /**
    * Sends instruction 0x15 with 10 entry bytes: entryNo, two keySettings bytes, the three entry
    * bytes, and the two lengths in big-endian order. Without option bit 0x01, only those 10 bytes
    * are sent and the reply is logged. With it, payload follows, either in one frame or split at
    * 230 bytes across two.
    */
   public final void pkiGenerateKeyPair(byte option, int entryNo, byte[] keySettings, byte entryByte3, byte entryByte4, byte entryByte5, byte[] firstLength, byte[] secondLength, byte[] payload) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[159], (short)-STRING_TABLE[3]) + option + decodeString((byte)STRING_TABLE[1415], (byte)-STRING_TABLE[222], (short)((byte)-STRING_TABLE[222] | 692)) + entryNo + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[87], 3269) + Utilities.dumpBytes(keySettings) + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[2282]), 3063) + entryByte3 + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 126), 540) + entryByte4 + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[2282]), 2128) + entryByte5 + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[748], 1284) + Utilities.dumpBytes(firstLength) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[748], 2851) + Utilities.dumpBytes(secondLength) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], (short)flagMask) + Utilities.dumpBytes(payload));
      byte[] header = new byte[5];
      byte[] entryData = new byte[10];
      header[0] = -128;
      header[1] = 21;
      // Both lengths are read big-endian with each byte masked by 0xFF, so bytes above 0x7F are
      // not sign-extended; {0x01, 0x2C} gives 300.
      int firstValue = ((firstLength[0] & 0xFF) << 8) + (firstLength[1] & 0xFF);
      int secondValue = ((secondLength[0] & 0xFF) << 8) + (secondLength[1] & 0xFF);
      // With option bit 0x01, up to 229 payload bytes fit beside the 10 entry bytes, and the
      // length byte is secondValue + 10. From 230 bytes on, P2 becomes 0xAF and the length byte
      // becomes 0xF0, which is 240 = 10 entry bytes plus the first 230 payload bytes.
      if ((option & 1) == 1) {
         header[2] = 1;
         if (secondValue >= 230) {
            header[3] = -81;
            header[4] = -16;
         } else {
            header[3] = 0;
            header[4] = (byte)(secondValue + 10);
         }
      } else {
         header[2] = 0;
         header[3] = 0;
         header[4] = 10;
      }

      entryData[0] = (byte)entryNo;
      entryData[1] = keySettings[0];
      entryData[2] = keySettings[1];
      entryData[3] = entryByte3;
      entryData[4] = entryByte4;
      entryData[5] = entryByte5;
      entryData[6] = (byte)(firstValue >> 8);
      entryData[7] = (byte)firstValue;
      entryData[8] = (byte)(secondValue >> 8);
      entryData[9] = (byte)secondValue;
      byte[] command = Utilities.append(header, entryData);
      if (header[3] == -81) {
         if (secondValue < 230) {
            throw new SAMException(decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[130], 1296), 2);
         }

         // payload must hold secondValue bytes, because length bytes are computed from
         // secondLength while the bytes sent come from payload itself. Example: secondValue 300
         // sends the entry bytes and payload bytes 0–229 first. A second frame with P1 and P2 zero
         // and length 70 then carries bytes 230–299.
         SamCommand firstCommand = new SamCommand(Utilities.append(command, Arrays.copyOfRange(payload, 0, 230)));
         ResponseFrameBuffer firstBuffer = new ResponseFrameBuffer();
         this.transceiveChecked(firstCommand, firstBuffer);
         this.checkStatus(firstBuffer);
         header[2] = 0;
         header[3] = 0;
         header[4] = (byte)(secondValue - 230);
         byte[] secondPart = Utilities.append(header, Arrays.copyOfRange(payload, 230, payload.length));
         SamCommand secondCommand = new SamCommand(Utilities.append(new byte[][]{secondPart}));
         ResponseFrameBuffer secondBuffer = new ResponseFrameBuffer();
         this.transceiveChecked(secondCommand, secondBuffer);
         this.checkStatus(secondBuffer);
      } else if ((option & 1) == 1) {
         byte[] fullCommand = Utilities.append(command, payload);
         SamCommand samCommand = new SamCommand(fullCommand);
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         this.transceiveChecked(samCommand, responseBuffer);
         this.checkStatus(responseBuffer);
      } else {
         SamCommand samCommand = new SamCommand(command);
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         byte[] response = this.transceiveChecked(samCommand, responseBuffer);
         this.checkStatus(responseBuffer);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[66], (byte)(flagMask & 124), 778) + Utilities.dumpBytes(response));
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[111], 2817));
   }

   /**
    * Sends instruction 0x1F as a bare 5-byte header. P1 is entryNo, or 0 when option bit 0x02 is
    * set, and the last header byte is 0. The reply is returned as received.
    */
   public final byte[] pkiExportPrivateKey(int option, byte entryNo) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[1071], 2193) + option + decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[223], 2120) + entryNo);
      byte[] header = new byte[5];
      header[0] = -128;
      header[1] = 31;
      if ((option & 2) == 2) {
         header[2] = 0;
      } else {
         header[2] = entryNo;
      }

      header[3] = 0;
      header[4] = 0;
      SamCommand command = new SamCommand(header);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[1114], 3189));
      return response;
   }

   /**
    * Same bare-header layout as pkiExportPrivateKey but under instruction 0x18. P1 is 0 when
    * option bit 0x02 is set and entryNo otherwise. The reply is logged and returned.
    */
   public final byte[] pkiExportPublicKey(byte option, byte entryNo) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[1479], 555) + option + decodeString((byte)STRING_TABLE[1415], (byte)-STRING_TABLE[222], (short)((byte)-STRING_TABLE[222] | 692)) + entryNo);
      byte[] header = new byte[5];
      header[0] = -128;
      header[1] = 24;
      if ((option & 2) == 2) {
         header[2] = 0;
      } else {
         header[2] = entryNo;
      }

      header[3] = 0;
      header[4] = 0;
      SamCommand command = new SamCommand(header);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)(flagMask & 114), (short)(flagMask & 996)) + Utilities.dumpBytes(response));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[111], 968));
      return response;
   }

   /**
    * Sends a key entry under instruction 0x19. Option 1 sends only the first six entry bytes, with
    * P1 0x01 and length 6. Option 0 sends the entry bytes with the key parts' lengths, then the
    * parts themselves in frames of up to 224 bytes. Any other option throws code 2.
    */
   public final void pkiImportKey(int option, int entryNo, byte[] keySettings, int entryByte3, int entryByte4, int entryByte5, byte[] keyPart1, byte[] keyPart2, byte[] keyPart3, byte[] keyPart4, byte[] keyPart5, byte[] keyPart6, byte[] keyPart7) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[466], 3116) + option + decodeString((byte)STRING_TABLE[1415], (byte)-STRING_TABLE[222], (short)((byte)-STRING_TABLE[222] | 692)) + entryNo + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[87], 3269) + Utilities.dumpBytes(keySettings) + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[2282]), 1542) + entryByte3 + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 126), 227) + entryByte4 + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[2282]), 2128) + entryByte5 + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 2438) + Utilities.dumpBytes(keyPart1) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], (short)flagMask) + Utilities.dumpBytes(keyPart2) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 2842) + Utilities.dumpBytes(keyPart3) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 769) + Utilities.dumpBytes(keyPart4) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[81], 3233) + Utilities.dumpBytes(keyPart5) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[81], 3324) + Utilities.dumpBytes(keyPart6) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[81], 2008) + Utilities.dumpBytes(keyPart7));
      byte[] header = new byte[5];
      byte[] entryData = new byte[14];
      // settingsValue is built without masking, so each keySettings byte is sign-extended. {0x00,
      // 0x01} gives 1, which selects the layout with four extra length bytes, while a first byte
      // of 0x80 makes the value negative.
      int settingsValue = (keySettings[0] << 8) + keySettings[1];
      if (option != 1 && option != 0) {
         throw new SAMException(decodeString((byte)STRING_TABLE[1479], (byte)STRING_TABLE[177], 1002), 2);
      }

      // With that layout and option 0, parts 3 and 4 are limited to 252 bytes each; parts 1 and 2
      // are limited to 256 bytes further down. For option 0, keyPart1 through keyPart4 must all be
      // non-null, because their lengths are read.
      if (settingsValue == 1 && option != 1 && (keyPart3.length > 252 || keyPart4.length > 252)) {
         throw new SAMException(decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[112], 2340), 2);
      } else {
         header[0] = -128;
         header[1] = 25;
         header[2] = 0;
         header[3] = 0;
         header[4] = 0;
         entryData[0] = (byte)entryNo;
         entryData[1] = keySettings[0];
         entryData[2] = keySettings[1];
         entryData[3] = (byte)entryByte3;
         entryData[4] = (byte)entryByte4;
         entryData[5] = (byte)entryByte5;
         if (option == 1) {
            header[2] |= 1;
            header[4] = 6;
            byte[] command = Utilities.append(header, Utilities.truncate(entryData, 0, 6));
            SamCommand samCommand = new SamCommand(command);
            ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
            byte[] response = this.transceiveChecked(samCommand, responseBuffer);
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[67], (byte)STRING_TABLE[223], 444) + Utilities.dumpBytes(response));
            this.checkStatus(responseBuffer);
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)-STRING_TABLE[523], (short)((byte)-STRING_TABLE[523] | 2625)));
         } else {
            int length1 = keyPart1.length;
            int length2 = keyPart2.length;
            int length3 = keyPart3.length;
            int length4 = keyPart4.length;
            if (keyPart1.length > 256 || keyPart2.length > 256) {
               throw new SAMException(decodeString((byte)STRING_TABLE[159], (byte)STRING_TABLE[112], 1906), 2);
            }

            // With the extended layout, four more length bytes follow, and totalLength adds 2 ×
            // length3 + 3 × length4. This is because parts 5, 6 and 7 are counted with the lengths
            // of parts 3, 4 and 4. Example: length1 128 and length2 3 give 136, and lengths 64 and
            // 64 add 320, for 456.
            int withPrivateParts = settingsValue == 1 ? 1 : 0;
            entryData[6] = (byte)(length1 >> 8);
            entryData[7] = (byte)length1;
            entryData[8] = (byte)(length2 >> 8);
            entryData[9] = (byte)length2;
            int totalLength = length1 + 5 + length2;
            int entryLength;
            if (withPrivateParts == 1) {
               entryData[10] = (byte)(length3 >> 8);
               entryData[11] = (byte)length3;
               entryData[12] = (byte)(length4 >> 8);
               entryLength = 14;
               entryData[13] = (byte)length4;
               totalLength = (length3 << 1) + totalLength + length4 * 3;
            } else {
               entryLength = 10;
            }

            // remainingLength counts the header, the entry bytes and every part. When it is above
            // 224, P2 becomes 0xAF to mark that more frames follow.
            int remainingLength = totalLength + entryLength;
            if (remainingLength > 224) {
               header[3] = -81;
            }

            byte[] command = Utilities.append(header, entryData);
            // frameLength counts the bytes already in the current frame, starting with the 5
            // header bytes plus the entry bytes: 19 with the extended layout, 15 without.
            int frameLength = entryLength + 5;
            int partOffset = 0;
            int partIndex = 0;
            int partRemaining;
            do {
               byte[] keyPart;
               // Parts are visited in order 1 to 7, with parts 5 to 7 read at the lengths of parts
               // 3, 4 and 4. The loop stops at the first part whose remaining length is zero or
               // less. Without the extended layout, keyPart3 must therefore be empty for sending
               // to end after part 2.
               switch(partIndex) {
               case 0:
                  keyPart = keyPart1;
                  partRemaining = length1 - partOffset;
                  break;
               case 1:
                  keyPart = keyPart2;
                  partRemaining = length2 - partOffset;
                  break;
               case 2:
                  keyPart = keyPart3;
                  partRemaining = length3 - partOffset;
                  break;
               case 3:
                  keyPart = keyPart4;
                  partRemaining = length4 - partOffset;
                  break;
               case 4:
                  keyPart = keyPart5;
                  partRemaining = length3 - partOffset;
                  break;
               case 5:
                  keyPart = keyPart6;
                  partRemaining = length4 - partOffset;
                  break;
               case 6:
                  keyPart = keyPart7;
                  partRemaining = length4 - partOffset;
                  break;
               default:
                  keyPart = null;
                  partRemaining = 0;
                  break;
               }

               if (partRemaining > 0) {
                  // A part that fits under 224 together with the current frame is sent whole, and
                  // the loop moves on to the next part. frameLength grows by the part's size,
                  // except on the final piece, where the counts match exactly.
                  if (frameLength + partRemaining < 224) {
                     if (remainingLength - (frameLength + partRemaining) == 0) {
                        SamCommand samCommand = new SamCommand(Utilities.append(command, Arrays.copyOfRange(keyPart, partOffset, partOffset + partRemaining)));
                        ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
                        this.transceiveChecked(samCommand, responseBuffer);
                        this.checkStatus(responseBuffer);
                     } else {
                        SamCommand samCommand = new SamCommand(Utilities.append(command, Arrays.copyOfRange(keyPart, partOffset, partOffset + partRemaining)));
                        ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
                        this.transceiveChecked(samCommand, responseBuffer);
                        this.checkStatus(responseBuffer);
                        frameLength += partRemaining;
                     }

                     ++partIndex;
                     partOffset = 0;
                  } else {
                     // A part that does not fit is cut: only 224 - frameLength bytes go out, and
                     // partOffset advances by that amount. remainingLength drops by the full
                     // frame, P2 is set from what is left, and frameLength restarts at 0. Example:
                     // frameLength 15 and a 250-byte part send 209 bytes, then 41 on the next
                     // round.
                     partRemaining = 224 - frameLength;
                     partOffset += partRemaining;
                     SamCommand samCommand = new SamCommand(Utilities.append(command, Arrays.copyOfRange(keyPart, partOffset - partRemaining, partOffset)));
                     ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
                     this.transceiveChecked(samCommand, responseBuffer);
                     this.checkStatus(responseBuffer);
                     int sentLength = frameLength + partRemaining;
                     // If remainingLength is smaller than the frame just counted, the length
                     // bookkeeping no longer adds up, and the method stops with code 0.
                     if (remainingLength < sentLength) {
                        throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)-STRING_TABLE[1961], (short)((byte)-STRING_TABLE[1961] | 272)), 0);
                     }

                     remainingLength -= sentLength;
                     if (remainingLength > 224) {
                        header[3] = -81;
                     } else {
                        header[3] = 0;
                     }

                     frameLength = 0;
                  }
               }
            } while(partRemaining > 0);

            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)-STRING_TABLE[523], (short)((byte)-STRING_TABLE[523] | 2625)));
         }
      }
   }

   /**
    * Sends instruction 0x16 with the algorithm value as P1. The length byte is hash.length + 1
    * because entryNo, stored in the header array, is the first data byte. The reply is only
    * logged; pkiSendSignature issues the 0x1A command that returns reply bytes.
    */
   public final void pkiGenerateSignature(ShaAlgo algo, int entryNo, byte[] hash) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[990], (byte)STRING_TABLE[520], (short)((byte)STRING_TABLE[520] | 1088)) + algo.getValue() + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[523]), 3305) + entryNo + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[475]), 422) + Utilities.dumpBytes(hash));
      byte[] header = new byte[]{-128, 22, algo.getValue(), 0, (byte)(hash.length + 1), (byte)entryNo};
      SamCommand command = new SamCommand(Utilities.append(header, hash));
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), "" + Utilities.dumpBytes(response));
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)(flagMask & 114), (short)((byte)(flagMask & 114) | 192)));
   }

   /**
    * Sends entryNo, hash and signature under instruction 0x1B with the algorithm value as P1. When
    * 1 + hash + signature fits in 240 bytes, one frame carries everything. Otherwise the first
    * frame is filled to exactly 240 data bytes with P2 0xAF, and a second frame with P1 and P2
    * zero carries the rest of the signature.
    */
   public final void pkiVerifySignature(int entryNo, ShaAlgo algo, byte[] hash, byte[] signature) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)-STRING_TABLE[1961], (short)((byte)-STRING_TABLE[1961] | 850)) + entryNo + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 123), 269) + algo.getValue() + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 127), 2253) + Utilities.dumpBytes(hash) + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 127), 1041) + Utilities.dumpBytes(signature));
      int hashLength = hash.length;
      int signatureLength = signature.length;
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[284], (byte)(-STRING_TABLE[2282]), 927) + hashLength + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[689]), 1436) + signatureLength + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[223], 3280) + (signatureLength + hashLength + 1) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[223], (short)((byte)STRING_TABLE[223] | 2456)) + "240");
      byte[] header = new byte[5];
      header[0] = -128;
      header[1] = 27;
      header[2] = algo.getValue();
      if ((short)(signatureLength + 1 + hashLength) <= 240) {
         header[3] = 0;
         header[4] = (byte)(hashLength + 1 + signatureLength);
      } else {
         header[3] = -81;
         header[4] = -16;
      }

      byte[] command = Utilities.append(Utilities.append(header, (byte)entryNo), hash);
      if (header[3] == 0) {
         SamCommand samCommand = new SamCommand(Utilities.append(command, signature));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         byte[] response = this.transceiveChecked(samCommand, responseBuffer);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[67], (byte)((byte)STRING_TABLE[67] | 57), (short)STRING_TABLE[223]) + Utilities.dumpBytes(response));
         this.checkStatus(responseBuffer);
      } else {
         // First frame: 1 entry byte + hash + (239 - hashLength) signature bytes = 240. Example: a
         // 32-byte hash and a 256-byte signature total 289, so 207 signature bytes go first and
         // the second frame has length 49.
         int firstPartLength = 239 - hashLength;
         SamCommand samCommand = new SamCommand(Utilities.append(command, Arrays.copyOfRange(signature, 0, firstPartLength)));
         ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
         byte[] response = this.transceiveChecked(samCommand, responseBuffer);
         NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[67], (byte)((byte)STRING_TABLE[67] | 57), (short)STRING_TABLE[223]) + Utilities.dumpBytes(response));
         this.checkStatus(responseBuffer);
         header[2] = 0;
         header[3] = 0;
         header[4] = (byte)(signatureLength - firstPartLength);
         SamCommand secondCommand = new SamCommand(Utilities.append(header, Arrays.copyOfRange(signature, firstPartLength, signatureLength)));
         ResponseFrameBuffer secondBuffer = new ResponseFrameBuffer();
         this.transceiveChecked(secondCommand, secondBuffer);
         this.checkStatus(secondBuffer);
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[111], 2406));
   }

   /**
    * Sends a bare header under instruction 0x1A whose last byte is 0 and returns the reply as
    * received.
    */
   public final byte[] pkiSendSignature() throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)((byte)STRING_TABLE[157] | 58), 1850));
      byte[] header = new byte[]{-128, 26, 0, 0, 0};
      SamCommand command = new SamCommand(header);
      ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
      byte[] response = this.transceiveChecked(command, responseBuffer);
      this.checkStatus(responseBuffer);
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[397], (short)((byte)STRING_TABLE[397] | 2505)));
      return response;
   }

   /**
    * Sends data under instruction 0x1D across as many frames as needed. P1 packs the algorithm
    * value in its low bits and option shifted left by two; SHA256 (3) with option 1 gives 0x07.
    * The first frame carries the two entry numbers and has room for 238 data bytes. Later frames
    * use a header with P1 and P2 zero, length 0xF0 and room for 240.
    */
   public final void pkiUpdateKeyEntries(byte option, ShaAlgo algo, int entryNo1, int entryNo2, byte[] data) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[1071], 3079) + option + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[475]), 1627) + algo.getValue() + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[2282]), 1948) + entryNo1 + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 124), 3288) + entryNo2 + decodeString((byte)STRING_TABLE[1415], (byte)(flagMask & 127), 1585) + Utilities.dumpBytes(data));
      byte[] header = new byte[5];
      int dataLength = data.length;
      byte[] entries = new byte[2];
      header[0] = -128;
      header[1] = 29;
      header[2] = (byte)(algo.getValue() | option << 2);
      header[3] = 0;
      header[4] = 2;
      entries[0] = (byte)entryNo1;
      entries[1] = (byte)entryNo2;
      int headerExtra = 2;
      int sent = 0;
      int chained = 0;
      byte[] prefix = Utilities.append(header, entries);
      // sent tracks progress: with 600 bytes it advances to 238, then to 478, and the third frame,
      // with 122 left, sets it to 600 and ends the loop. chained swaps in the follow-up header on
      // the next round, and headerExtra drops to 0 after the first frame.
      do {
         if (chained == 1) {
            header[2] = 0;
            header[3] = 0;
            header[4] = -16;
            chained = 0;
            prefix = header;
         }

         if (dataLength - sent > 240 - headerExtra) {
            byte[] command = Utilities.append(prefix, Utilities.append(data, (byte)sent));
            SamCommand samCommand = new SamCommand(command);
            ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
            byte[] response = this.transceiveChecked(samCommand, responseBuffer);
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[67], (byte)((byte)STRING_TABLE[67] | 57), (short)STRING_TABLE[223]) + Utilities.dumpBytes(response));
            this.checkStatus(responseBuffer);
            chained = 1;
            sent += 240 - headerExtra;
            headerExtra = 0;
         } else {
            byte[] command = Utilities.append(prefix, Utilities.append(data, (byte)sent));
            SamCommand samCommand = new SamCommand(command);
            ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
            byte[] response = this.transceiveChecked(samCommand, responseBuffer);
            NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[67], (byte)((byte)STRING_TABLE[67] | 57), (short)STRING_TABLE[223]) + Utilities.dumpBytes(response));
            this.checkStatus(responseBuffer);
            sent = dataLength;
         }
      } while(sent < dataLength);

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[1114], 865));
   }

   /**
    * Sends instruction 0x17; the header is filled only when option bit 0x40 is set. Bit 0x04 puts
    * the algorithm in P1 and prepends prefix, whose length is added to the length byte. Bit 0x01
    * sets P2 to 0xAF, and bit 0x80 returns null without sending. Example: option 0x44 with a
    * 2-byte prefix and 100 message bytes gives length 102.
    */
   public final byte[] pkiGenerateHash(byte option, ShaAlgo algo, byte[] prefix, byte[] message) throws SAMException {
      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)STRING_TABLE[177], 1649) + option + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[475]), 2599) + algo.getValue() + decodeString((byte)STRING_TABLE[1415], (byte)(-STRING_TABLE[523]), 1745) + Utilities.dumpBytes(prefix) + decodeString((byte)STRING_TABLE[1415], (byte)STRING_TABLE[577], 2470) + Utilities.dumpBytes(message));
      byte[] header = new byte[5];
      byte[] command = null;
      // The message length is held in one byte for the header; the message itself is appended
      // whenever it is not empty.
      byte messageLength = (byte)message.length;
      if ((option & 64) == 64) {
         header[0] = -128;
         header[1] = 23;
         if ((option & 4) == 4) {
            header[2] = algo.getValue();
         } else {
            header[2] = 0;
         }

         if ((option & 1) == 1) {
            header[3] = -81;
         } else {
            header[3] = 0;
         }

         header[4] = messageLength;
         command = header;
         if ((option & 4) == 4) {
            header[4] = (byte)((byte)prefix.length + messageLength);
            command = Utilities.append(header, prefix);
         }
      }

      // An empty message adds nothing, so a frame can carry the header and prefix alone.
      if (message.length > 0) {
         command = Utilities.append(command, message);
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[70], (byte)-STRING_TABLE[2282], 1246) + Utilities.dumpBytes(command));
      byte[] response;
      if ((option & -128) != -128) {
         // A frame marked with 0xAF in P2 gets no trailing zero byte, and any reply length is
         // accepted. A final frame gets the zero byte, and its reply must be 32 bytes or fewer;
         // otherwise code 2 is thrown.
         if ((option & 1) == 1) {
            SamCommand samCommand = new SamCommand(command);
            ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
            response = this.transceiveChecked(samCommand, responseBuffer);
            this.checkStatus(responseBuffer);
         } else {
            SamCommand samCommand = new SamCommand(Utilities.append(command, (byte)0));
            ResponseFrameBuffer responseBuffer = new ResponseFrameBuffer();
            response = this.transceiveChecked(samCommand, responseBuffer);
            this.checkStatus(responseBuffer);
            if (response.length > 32) {
               throw new SAMException(decodeString((byte)-STRING_TABLE[61], (byte)-STRING_TABLE[475], 2661), 2);
            }
         }
      } else {
         response = null;
      }

      NxpLogUtils.d(decodeString((byte)-STRING_TABLE[61], (byte)STRING_TABLE[335], (short)STRING_TABLE[1822]), decodeString((byte)STRING_TABLE[157], (byte)-STRING_TABLE[475], 2621));
      return response;
   }

   // Rebuilds a string stored as a chain of deltas in STRING_TABLE.
   private static String decodeString(short start, byte lengthOffset, int tableOffset) {
      byte[] table = STRING_TABLE;
      // The text length is 78 minus lengthOffset, so lengthOffset must be below 78. At 78 the
      // array is empty and the first write fails; above 78 the array size is negative.
      int length = 78 - lengthOffset;
      byte[] chars = new byte[length];
      int last = length - 1;
      // The first character is 116 minus start. Each later character is the previous value plus
      // the next table entry minus 1, with entries read from tableOffset + 4 onward. For example,
      // a start of 50 gives 66, and entries of 3 and 1 then give 68 and 68.
      int current = 116 - start;
      int position = tableOffset + 4;
      int index = 0;

      while(true) {
         chars[index] = (byte)current;
         if (index == last) {
            // Each byte becomes one char through the String constructor with a high byte of 0, so
            // values map to characters 0 to 255. intern makes repeated calls with the same
            // arguments share one String instance.
            return (new String(chars, 0)).intern();
         }

         ++index;
         current = current + table[position] - 1;
         ++position;
      }
   }

   /**
    * The byte value is sent as the last data byte of authenticateHost's first frame and appended
    * to both MAC inputs there. It is also stored in authState after a successful handshake.
    */
   public static enum CommunicationType {
      Plain((byte)0),
      MACed((byte)1),
      Enciphered((byte)2);

      /**
       * Package-visible and read directly as type.value, with no getter.
       */
      byte value;

      private CommunicationType(byte value) {
         this.value = value;
      }
   }

   /**
    * The byte value becomes P1 of the signature and hash frames, and the low bits of P1 in
    * pkiUpdateKeyEntries.
    */
   public static enum ShaAlgo {
      SHA1((byte)0),
      SHA224((byte)1),
      SHA256((byte)3);

      private byte value = 0;

      private ShaAlgo(byte value) {
         this.value = value;
      }

      public final byte getValue() {
         return this.value;
      }
   }
}
