/*
 * Holds numeric parameter values for SAM commands as static constants, grouped by name prefix.
 * Most groups are single-bit values that combine with bitwise OR into one parameter byte or short.
 * The SAM_SET_PARAM_TYPE group is instead a multi-bit field whose values are multiples of 8.
 */
package com.ralvelor.nfclib.keystore.hardware;

/**
 * {@hide}
 */
/*package*/class SamConstants {
    /**
     * These are bits 0 and 8 to 15 of a short; e.g. allowing the session key dump with the host
     * auth key enabled gives 1 | 256 = 257.
     */
    public static final short SAM_SET_PARAM_ALLOW_DUMP_SESSION_KEY = 1;
    public static final short SAM_SET_PARAM_ENABLE_HOST_AUTH_KEY = 256;
    public static final short SAM_SET_PARAM_DISABLE_KEY_ENTRY = 512;
    public static final short SAM_SET_PARAM_ENABLE_KEY_AS_LOCK_KEY = 1024;
    public static final short SAM_SET_PARAM_DISABLE_CHANGE_KEY_PICC = 2048;
    public static final short SAM_SET_PARAM_DISABLE_DECRYPTION = 4096;
    public static final short SAM_SET_PARAM_DISABLE_ENCRYPTION = 8192;
    public static final short SAM_SET_PARAM_DISABLE_VERIFY_MAC = 16384;
    /**
     * 32768 does not fit in a short, so the cast stores bit 15 as -32768, and widening it to int
     * without & 0xFFFF gives a negative value.
     */
    public static final short SAM_SET_PARAM_DISABLE_GENERATE_MAC = (short)32768;
    /**
     * These multiples of 8 fill bits 3 to 5. getFirstReader reads the same bits with mask 0x38 and
     * shift 3, where 0 gives keyInfo 0, 8 gives 1 and 48 (6 after the shift) gives 2, while 32 (4)
     * falls back to 0.
     */
    public static final short SAM_SET_PARAM_TYPE_TDEA_NATIVE_DESFIRE = 0;
    public static final short SAM_SET_PARAM_TYPE_TDEA_STANDARD = 8;
    public static final short SAM_SET_PARAM_TYPE_3TDEA_STANDARD = 24;
    public static final short SAM_SET_PARAM_TYPE_MIFARE = 16;
    public static final short SAM_SET_PARAM_TYPE_AES128_STANDARD = 32;
    public static final short SAM_SET_PARAM_TYPE_TDEA_STANDARD_32BIT_CRC_8BYTE_MAC = 48;
    public static final short SAM_SET_PARAM_TYPE_AES192_STANDARD = 40;
    /**
     * These five are 0, so OR-ing them into a parameter leaves it unchanged.
     */
    public static final short SAM_DISABLE_CRYPTO_DISABLE_GENERATE_MAC = 0;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_ENCRYPTION = 0;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_DECRYPTION = 0;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_VERIFY_MAC = 0;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_PICC_CHANGE = 0;
    public static final byte SAM_EXCHANGE_DEFAULT = 0;
    public static final byte SAM_EXCHANGE_TXCHAINING = 1;
    public static final byte SAM_EXCHANGE_RXCHAINING = 2;
    /**
     * (byte)128 is stored as -128, which is bit 7 (0x80); with 64 and 32 these take the top three
     * bits of a byte.
     */
    public static final byte SAM_UPDATE_LIMIT_MASK = (byte)128;
    public static final byte SAM_UPDATE_KEYNO_CKUC_MASK = 64;
    public static final byte SAM_UPDATE_KEY_VCKUC_MASK = 32;
    public static final byte SAM_EXTSET_PARAM_HOST_CLASS = 0;
    public static final byte SAM_EXTSET_PARAM_OFFLINE_CHANGE_CLASS = 2;
    public static final byte SAM_EXTSET_PARAM_ALLOW_DUMP_SECRET_KEY = 8;
    public static final byte SAM_EXTSET_PARAM_DIVERSIFICATION_RESTRICTION = 16;
    public static final byte SAM_AV2_DUMP_SECRET_SET_DUMP_ENCIPHERED = 1;
    public static final byte SAM_AV2_DUMP_SECRET_SET_DIVERSIFY = 2;
    public static final byte SAM_AV2_COMBINED_WRITE_MFP_COMMAND = 0;
    public static final byte SAM_AV2_COMBINED_READ_MFP_COMMAND = 0;
    public static final byte SAM_AV2_AUTHENTICATE_MFP_NO_KDF = 0;
    public static final byte SAM_AV2_AUTHENTICATE_MFP_MF_ENCIPHERED = 2;
    public static final byte SAM_AV2_DUMP_SESSION_SET_DUMP_ENCIPHERED = 1;
    public static final byte SAM_AV2_PKI_IMPORT_KEY_DEFAULT = 0;
    public static final byte SAM_AV2_PKI_IMPORT_KEY_KEY_ENTRY = 0;
    public static final byte SAM_AV2_PKI_IMPORT_KEY_SETTINGS_ONLY = 1;
    /**
     * These are bits 0 to 6 of a short; e.g. including the private key and allowing its export
     * gives 1 | 2 = 3.
     */
    public static final short SAM_AV2_PKI_SET_INCLUDE_PRIVATE_KEY = 1;
    public static final short SAM_AV2_PKI_SET_ALLOW_PRIVATE_KEY_EXPORT = 2;
    public static final short SAM_AV2_PKI_SET_DISABLE_KEY_ENTRY = 4;
    public static final short SAM_AV2_PKI_SET_DISABLE_ENCRYPTION_HANDLING = 8;
    public static final short SAM_AV2_PKI_SET_DISABLE_SIGNATURE_HANDLING = 16;
    public static final short SAM_AV2_PKI_SET_ENABLE_UPDATE_KEY_ENTRIES = 32;
    public static final short SAM_AV2_PKI_SET_CRT_REPRESENTATION = 64;
    /**
     * These are bits 0 to 5 of one byte, so 2 | 4 = 6 sets both the NEW_KEY_DIVERSIFY and
     * CURRENT_KEY_DIVERSIFY bits.
     */
    public static final byte SAM_PICC_KEY_COMP_METHOD_KEY_IS_INVOLVE = 1;
    public static final byte SAM_PICC_KEY_COMP_NEW_KEY_DIVERSIFY = 2;
    public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_DIVERSIFY = 4;
    public static final byte SAM_PICC_KEY_COMP_NEW_KEY_ONE_ENCRYPTION_ROUND = 8;
    public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_ONE_ENCRYPTION_ROUND = 16;
    public static final byte SAM_PICC_KEY_COMP_DIVERSIFY_USING_AV2_MODE_KEY_DIV_METHOD = 32;
    /**
     * Each value is one bit from 0 to 7, and the top bit is written (byte)128, which is stored as
     * -128.
     */
    public static final byte SAM_PROMAS_PARAM_SEND_KEY_VERSIONS_SEPERATELY = 1;
    public static final byte SAM_PROMAS_PARAM_UPDATE_SET = 2;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KUC = 4;
    public static final byte SAM_PROMAS_PARAM_UPDATE_CEK = 8;
    public static final byte SAM_PROMAS_PARAM_UPDATE_DF_AID_KEYNO = 16;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VC = 32;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VB = 64;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VA = (byte)128;
    /**
     * getFirstReader appends NO_DIVERSIFY, 0, as the parameter byte of both authentication frames.
     */
    public static final byte SAM_AV1_AUTH_PARAM_NO_DIVERSIFY = 0;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY = 1;
    public static final byte SAM_AV1_AUTH_PARAM_USE_LOGICAL_CHANNEL_FOR_CMAC_CALCULATION = 2;
    public static final byte SAM_AV1_AUTH_PARAM_USE_SECRET_KEY_FOR_CRYPTO = 4;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = 8;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_SAM_AV2_DIVERSIFICATION = 16;
    /**
     * Logical channel numbers 0 to 3 are shifted left by one into bits 1 and 2, leaving bit 0 for
     * DUMP_ENCIPHERED; e.g. channel 3 enciphered is 6 | 1 = 7.
     */
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_0 = 0;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_1 = 2;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_2 = 4;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_3 = 6;
    public static final byte SAM_AV1_DUMP_SESSION_SET_DUMP_ENCIPHERED = 1;
    public static final byte SAM_PARAM_CHANGE_KUCENTRY_PLAIN = 1;
    /**
     * This group has the same values as the AV1 authentication group, except that 2 is named
     * KEY_SELECTION_BY_DESFIRE_KEY_NUMBER and there is no value 4.
     */
    public static final byte SAM_PICC_AUTH_PARAM_NO_DIVERSIFY = 0;
    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY = 1;
    public static final byte SAM_PICC_AUTH_PARAM_KEY_SELECTION_BY_DESFIRE_KEY_NUMBER = 2;
    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = 8;
    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY_USING_SAM_AV2_DIVERSIFICATION = 16;
    /**
     * The constructor is protected, so instances can only be created in this package or by a
     * subclass, and no instance is needed because every member is static.
     */
    protected SamConstants() {
    }
}
