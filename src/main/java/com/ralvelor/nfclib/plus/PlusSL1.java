/*
 * Wraps a MIFARE Classic tag as a MIFARE Plus card at security level 1. Normal access goes through
 * the classic connection inherited from MFClassic, and an NfcA handle on the same Tag carries raw
 * frames. getCardDetails fills a CardDetails from the reader's protocol data and the tag's
 * reported size. switchToSL3 and doOriginalityCheck run the same two-pass AES challenge exchange,
 * differing in key, key number and connection. Every log text, error text and algorithm name comes
 * from decodeString, which reads the static encodedData table.
 */
package com.ralvelor.nfclib.plus;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;

/**
 * Adds the level-1 operations of IPlusSL1 on top of the MFClassic connection, keeping a second,
 * NfcA view of the same tag for the level switch.
 */
public class PlusSL1 extends MFClassic implements IPlusSL1 {
    /**
     * Raw-frame handle on the tag wrapped by the superclass, set once in the constructor and used
     * only inside switchToSL3 while the classic connection is closed.
     */
    private NfcA nfcAdapter = null;

    /**
     * The tag must be non-null because its underlying Tag is read to build the NfcA handle.
     */
    public PlusSL1(MifareClassic tag) {
        super(tag);
        nfcAdapter = NfcA.get(tag.getTag());
    }

    /**
     * MifareClassic.get returns null for a tag without MIFARE Classic support, and the constructor
     * then fails with a NullPointerException.
     */
    public static PlusSL1 get(Tag tag) {
        MifareClassic mfcTag = MifareClassic.get(tag);
        return new PlusSL1(mfcTag);
    }

    @Override
    public CardDetails getCardDetails() {

        CardDetails cd = new CardDetails();

        try {
            // Same text that getTagName returns, so both report one card name.
            cd.cardName = decodeString((byte) encodedData[121], (short) 129, (byte) encodedData[14]);
            cd.deliveryType = this.getTagDeliveryType();

            // uid and maxTranscieveLength are copied only when the reader reports protocol
            // details, and otherwise keep their CardDetails defaults.
            ProtocolDetails pd = getReader().getProtocolDetails();
            if (pd != null) {
                cd.uid = pd.uid;
                cd.maxTranscieveLength = pd.maxTransceiveLength;
            }

            // Map the reported size to the total memory
            int size = getSize();
            // The MifareClassic size constants are byte counts, so each case stores the same
            // figure, e.g. a 1K card reports 1024 and gets totalMemory 1024. Any other size leaves
            // totalMemory unset.
            switch (size) {
            case MifareClassic.SIZE_MINI:
                cd.totalMemory = 320;
                break;
            case MifareClassic.SIZE_1K:
                cd.totalMemory = 1024;
                break;
            case MifareClassic.SIZE_2K:
                cd.totalMemory = 2048;
                break;
            case MifareClassic.SIZE_4K:
                cd.totalMemory = 4096;
                break;
            }
            // Fixed for every tag this class wraps, whatever the card reports.
            cd.vendorID = 4;
        } catch (RuntimeException e) {
            // A runtime failure is only logged, and the partly filled details are still returned.
            NxpLogUtils.e(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                e.getMessage(), e);
        }

        return cd;
    }

    @Override
    public void switchToSL3(int cardKeyNumber, byte keyVersion) throws IOException,
            GeneralSecurityException, AuthenticationException, SmartCardException {

        NxpNfcLib libInstance = NxpNfcLib.getInstance();
        // Looks the AES key up in the library key store by number and version, then hands it to
        // the byte[] overload, which does all the card work.
        byte[] cardKey = libInstance.getKeyStore().getKey(cardKeyNumber, keyVersion);
        NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
            decodeString((byte) -encodedData[122], (short) 329, (byte) encodedData[104]));
        this.switchToSL3(cardKey);
    }

    /**
     * Runs the challenge exchange with key number 0x9003 over NfcA. Success means both replies
     * carry status 0x90 in byte 1. The card's final answer is not decrypted or compared here.
     */
    @SuppressLint("TrulyRandom")
    @Override
    public void switchToSL3(byte[] cardKey) throws IOException, GeneralSecurityException,
            SmartCardException {
        // Android lets only one technology be connected to a tag at a time, so the classic
        // connection must close before NfcA can connect.
        mfClassic.close();
        // Whatever happens on the way, the NfcA connection closes and the classic one reopens.
        try {
            nfcAdapter.connect();
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[254], (short) 619, (byte) encodedData[21]));

            // Maps the first reply byte to readable text, which is appended to a PlusException
            // message when the status check fails. A byte with no entry yields null, which prints
            // as "null".
            Map<Byte, String> responseDetaiils = new HashMap<Byte, String>();
            responseDetaiils.put((byte) 0x0,
                decodeString((byte) (keyOffset & 0xad), (short) (keyOffset << 1), (byte) encodedData[104]));
            responseDetaiils.put((byte) 0x01,
                decodeString((byte) (keyOffset & 0xad), (short) 254, (byte) encodedData[104]));
            responseDetaiils.put((byte) 0x04,
                decodeString((byte) (keyOffset & 0xad), (short) 270, (byte) encodedData[104]));
            responseDetaiils.put((byte) 0x05,
                decodeString((byte) (keyOffset & 0xad), (short) 286, (byte) encodedData[104]));
            responseDetaiils.put((byte) 0x0A,
                decodeString((byte) encodedData[63], (short) encodedData[209], (byte) encodedData[64]));
            responseDetaiils.put((byte) 0x90,
                decodeString((byte) encodedData[63], (short) encodedData[94], (byte) encodedData[64]));
            responseDetaiils.put((byte) 0x06,
                decodeString((byte) encodedData[63], (short) -encodedData[4], (byte) encodedData[19]));
            responseDetaiils.put((byte) 0x07, decodeString((byte) -encodedData[254],
                (short) (((byte) -encodedData[254]) | 0x148), (byte) encodedData[403]));
            responseDetaiils.put((byte) 0x08,
                decodeString((byte) encodedData[121], (short) 602, (byte) encodedData[27]));
            responseDetaiils.put((byte) 0x09,
                decodeString((byte) -encodedData[435], (short) 411, (byte) encodedData[104]));
            // HashMap.put keeps one value per key, so this replaces the 0x0A text set a few lines
            // earlier.
            responseDetaiils.put((byte) 0x0A,
                decodeString((byte) -encodedData[25], (short) 313, (byte) encodedData[7]));
            responseDetaiils.put((byte) 0x0B,
                decodeString((byte) -encodedData[408], (short) 437, (byte) encodedData[10]));
            responseDetaiils.put((byte) 0x0C,
                decodeString((byte) -encodedData[4], (short) encodedData[21], (byte) encodedData[105]));
            responseDetaiils.put((byte) 0x0F,
                decodeString((byte) -encodedData[122], (short) 355, (byte) encodedData[65]));

            byte[] keyData = new byte[0];
            byte[] cmdHeader = new byte[4];
            byte[] cardRndA = new byte[16];
            // Header bytes 1 and 2 take the two bytes of 0x9003 in the order Utilities.intToBytes
            // returns them.
            byte[] readkeyA = Utilities.intToBytes(0x9003, 2);

            cmdHeader[1] = readkeyA[0];
            cmdHeader[2] = readkeyA[1];
            // The reply to this empty frame is only logged and plays no part in the exchange.
            byte[] response = nfcAdapter.transceive(new byte[] {});

            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[424], (short) 453, (byte) encodedData[104])
                    + Utilities.dumpBytes(response));

            try {
                // Fills the 16-byte host challenge cardRndA, which is sent back to the card later
                // in the second frame.
                SecureRandom.getInstance(decodeString((byte) -encodedData[2], (short) 222, (byte) encodedData[8]))
                    .nextBytes(cardRndA);
            } catch (NoSuchAlgorithmException e) {
                NxpLogUtils.e(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                    decodeString((byte) encodedData[474], (short) 525, (byte) encodedData[274]));
                // Fall back to the default generator so the challenge is never left all zeros
                new SecureRandom().nextBytes(cardRndA);
            }
            // The header is now 0x70, the two key-number bytes, then 0x00.
            cmdHeader[0] = (byte) 0x70;
            cmdHeader[3] = (byte) 0x0;
            // keyData is empty, so this append adds nothing and the header stays 4 bytes long.
            cmdHeader = Utilities.append(cmdHeader, Arrays.copyOf(keyData, keyData.length));

            byte[] piccGetKeyVerA = new byte[] {
                    (byte) 0x02
            };
            // Prefixing 0x02 gives a 5-byte first frame: 02 70 k1 k2 00.
            piccGetKeyVerA = Utilities.append(piccGetKeyVerA, cmdHeader);
            byte[] dataFromTag = nfcAdapter.transceive(piccGetKeyVerA);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[5], (short) (encodedData[5] | 0x157), encodedData[7])
                    + Utilities.dumpBytes(piccGetKeyVerA));

            Log.e(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[8], (short) (encodedData[8] | 0x18a), encodedData[19])
                    + Utilities.dumpBytes(dataFromTag));
            // The reply must hold at least 2 bytes, with 0x90 at index 1. Byte 0 selects the error
            // text, and a shorter reply ends in an ArrayIndexOutOfBoundsException instead.
            if (dataFromTag[1] != (byte) 0x90) {
                throw new PlusException(
                    decodeString((byte) encodedData[424], (short) 577, (byte) encodedData[14])
                        + responseDetaiils.get(dataFromTag[0]), 0);
            }
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[424], (short) 453, (byte) encodedData[104])
                    + Utilities.dumpBytes(dataFromTag));
            // Drops the 2-byte prefix, leaving only the encrypted card challenge.
            dataFromTag = Arrays.copyOfRange(dataFromTag, 2, dataFromTag.length);

            // The key is checked only after the card has answered the first frame. Because the
            // throw is inside the try, the finally block still restores the classic connection.
            if (cardKey == null) {
                throw new NullPointerException(
                    decodeString((byte) encodedData[121], (short) 194, (byte) encodedData[0]));
            }

            // Both AES calls in the exchange start from a 16-byte all-zero IV.
            byte[] ivData = new byte[16];
            Arrays.fill(ivData, (byte) 0x0);

            // Mode 0x02 of Utilities.aes recovers the card's challenge cardRndB from the stripped
            // reply, using cardKey.
            final byte[] cardRndB =
                    Utilities.aes(dataFromTag, 0x02, ivData, cardKey);

            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[0], (short) encodedData[462], (byte) encodedData[165])
                    + Utilities.dumpBytes(cardRndB));

            // The card expects its challenge back in rotated form, as produced by
            // Utilities.rotateOneByteLeft.
            final byte rotCardRndB[] = Utilities.rotateOneByteLeft(cardRndB);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[424], (short) (encodedData[424] | 0x104), encodedData[8])
                    + Utilities.dumpBytes(rotCardRndB));

            // Re-zeroed so the encryption starts from a zero IV whatever the previous call left in
            // the array.
            Arrays.fill(ivData, (byte) 0x0);
            // Host challenge first, then the rotated card challenge; with two 16-byte values this
            // is 32 bytes.
            byte[] toBeAuth = Utilities.concat(cardRndA, rotCardRndB);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[408], (short) 153, (byte) encodedData[474])
                    + Utilities.dumpBytes(ivData));

            // Mode 0x01 of Utilities.aes encrypts the 32-byte pair under cardKey with the zero IV.
            toBeAuth = Utilities.aes(toBeAuth, 0x01, ivData, cardKey);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[25], (short) 215, (byte) encodedData[403])
                    + Utilities.dumpBytes(toBeAuth));

            // Builds the second frame from 0x72 and the encrypted pair, then places 0x03 in front
            // as the first frame had 0x02.
            byte[] piccEncCred = Utilities.append((byte) 0x72, toBeAuth);
            piccEncCred = Utilities.append(new byte[] {
                    (byte) 0x03
            }, piccEncCred);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[5], (short) (encodedData[5] | 0x214), encodedData[8])
                    + Utilities.dumpBytes(piccEncCred));

            dataFromTag = nfcAdapter.transceive(piccEncCred);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[8], (short) (encodedData[8] | 0x236), encodedData[65])
                    + Utilities.dumpBytes(dataFromTag));

            // Same status rule as the first reply; only a 0x90 at index 1 lets the switch count as
            // done.
            if (dataFromTag[1] != (byte) 0x90) {
                throw new PlusException(
                    decodeString((byte) encodedData[424], (short) 577, (byte) encodedData[14])
                        + responseDetaiils.get(dataFromTag[0]), 0);
            }
            // Both logs are the last step on success; the card's reply is shown but not checked
            // further.
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[2], (short) encodedData[329], (byte) encodedData[64])
                    + Utilities.dumpBytes(Utilities.append((byte) 0x72, toBeAuth)));
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[424], (short) 594, (byte) encodedData[21])
                    + Utilities.dumpBytes(dataFromTag));
        } finally {
            // Runs on success and on every exception, so the caller always gets the classic
            // connection back open.
            nfcAdapter.close();

            mfClassic.connect();
        }
    }

    /**
     * Repeats the exchange over the classic connection with key number 0x8000 and the built-in
     * keyString key. It also verifies the card's final answer and returns true only when that
     * answer holds the rotated host challenge. IOException and GeneralSecurityException give
     * false, while PlusException and NullPointerException are not caught here.
     */
    @Override
    public boolean doOriginalityCheck() throws SmartCardException {

        boolean result = false;
        NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
            decodeString((byte) -encodedData[254], (short) 619, (byte) encodedData[21]));

        Map<Byte, String> responseDetaiils = new HashMap<Byte, String>();
        responseDetaiils.put((byte) 0x0,
            decodeString((byte) (keyOffset & 0xad), (short) (keyOffset << 1), (byte) encodedData[104]));
        responseDetaiils.put((byte) 0x01,
            decodeString((byte) (keyOffset & 0xad), (short) 254, (byte) encodedData[104]));
        responseDetaiils.put((byte) 0x04,
            decodeString((byte) (keyOffset & 0xad), (short) 270, (byte) encodedData[104]));
        responseDetaiils.put((byte) 0x05,
            decodeString((byte) (keyOffset & 0xad), (short) 286, (byte) encodedData[104]));
        responseDetaiils.put((byte) 0x0A,
            decodeString((byte) encodedData[63], (short) encodedData[209], (byte) encodedData[64]));
        responseDetaiils.put((byte) 0x90,
            decodeString((byte) encodedData[63], (short) encodedData[94], (byte) encodedData[64]));
        responseDetaiils.put((byte) 0x06,
            decodeString((byte) encodedData[63], (short) -encodedData[4], (byte) encodedData[19]));
        responseDetaiils.put((byte) 0x07, decodeString((byte) -encodedData[254],
            (short) (((byte) -encodedData[254]) | 0x148), (byte) encodedData[403]));
        responseDetaiils.put((byte) 0x08,
            decodeString((byte) encodedData[121], (short) 602, (byte) encodedData[27]));
        responseDetaiils.put((byte) 0x09,
            decodeString((byte) -encodedData[435], (short) 411, (byte) encodedData[104]));
        responseDetaiils.put((byte) 0x0A,
            decodeString((byte) -encodedData[25], (short) 313, (byte) encodedData[7]));
        responseDetaiils.put((byte) 0x0B,
            decodeString((byte) -encodedData[408], (short) 437, (byte) encodedData[10]));
        responseDetaiils.put((byte) 0x0C,
            decodeString((byte) -encodedData[4], (short) encodedData[21], (byte) encodedData[105]));
        responseDetaiils.put((byte) 0x0F,
            decodeString((byte) -encodedData[122], (short) 355, (byte) encodedData[65]));

        byte[] keyData = new byte[0];
        byte[] cmdHeader = new byte[4];
        // The key comes from the static keyString, converted by the CustomModules utility, not
        // from the key store.
        byte[] cardKey = CustomModules.getUtility().stringToBytes(keyString);
        byte[] cardRndA = new byte[16];
        // Header bytes 1 and 2 take the two bytes of 0x8000, laid out as in switchToSL3.
        byte[] readkeyA = Utilities.intToBytes(0x8000, 2);

        cmdHeader[1] = readkeyA[0];
        cmdHeader[2] = readkeyA[1];

        try {
            // All frames here go through mfClassic, so no connection switch is needed, unlike
            // switchToSL3.
            byte[] response = mfClassic.transceive(new byte[] {});
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[424], (short) 453, (byte) encodedData[104])
                    + Utilities.dumpBytes(response));

            try {
                SecureRandom.getInstance(decodeString((byte) -encodedData[2], (short) 222, (byte) encodedData[8]))
                    .nextBytes(cardRndA);
            } catch (NoSuchAlgorithmException e) {
                NxpLogUtils.e(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                    decodeString((byte) encodedData[474], (short) 525, (byte) encodedData[274]));
                // Fall back to the default generator so the challenge is never left all zeros
                new SecureRandom().nextBytes(cardRndA);
            }
            cmdHeader[0] = (byte) 0x70;
            cmdHeader[3] = (byte) 0x0;
            cmdHeader = Utilities.append(cmdHeader, Arrays.copyOf(keyData, keyData.length));

            byte[] piccGetKeyVerA = new byte[] {
                    (byte) 0x02
            };
            piccGetKeyVerA = Utilities.append(piccGetKeyVerA, cmdHeader);
            byte[] dataFromTag = mfClassic.transceive(piccGetKeyVerA);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[5], (short) (encodedData[5] | 0x157), encodedData[7])
                    + Utilities.dumpBytes(piccGetKeyVerA));

            if (dataFromTag[1] != (byte) 0x90) {
                throw new PlusException(
                    decodeString((byte) encodedData[424], (short) 577, (byte) encodedData[14])
                        + responseDetaiils.get(dataFromTag[0]), 0);
            }
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[424], (short) 453, (byte) encodedData[104])
                    + Utilities.dumpBytes(dataFromTag));
            dataFromTag = Arrays.copyOfRange(dataFromTag, 2, dataFromTag.length);

            // Logs an extra debug line before failing, since the built-in key string failed to
            // convert.
            if (cardKey == null) {
                NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                    decodeString((byte) (keyOffset & 0xad), (short) 417, (byte) encodedData[5]));
                throw new NullPointerException(
                    decodeString((byte) encodedData[121], (short) 194, (byte) encodedData[0]));
            }

            byte[] ivData = new byte[16];
            Arrays.fill(ivData, (byte) 0x0);

            final byte[] cardRndB =
                    Utilities.aes(dataFromTag, 0x02, ivData, cardKey);

            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[0], (short) encodedData[462], (byte) encodedData[165])
                    + Utilities.dumpBytes(cardRndB));

            final byte rotCardRndB[] = Utilities.rotateOneByteLeft(cardRndB);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[424], (short) (encodedData[424] | 0x104), encodedData[8])
                    + Utilities.dumpBytes(rotCardRndB));

            Arrays.fill(ivData, (byte) 0x0);
            byte[] toBeAuth = Utilities.concat(cardRndA, rotCardRndB);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[408], (short) 153, (byte) encodedData[474])
                    + Utilities.dumpBytes(ivData));

            toBeAuth = Utilities.aes(toBeAuth, 0x01, ivData, cardKey);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) -encodedData[25], (short) 215, (byte) encodedData[403])
                    + Utilities.dumpBytes(toBeAuth));

            byte[] piccEncCred = Utilities.append((byte) 0x72, toBeAuth);
            piccEncCred = Utilities.append(new byte[] {
                    (byte) 0x03
            }, piccEncCred);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[5], (short) (encodedData[5] | 0x214), encodedData[8])
                    + Utilities.dumpBytes(piccEncCred));

            dataFromTag = mfClassic.transceive(piccEncCred);
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[8], (short) (encodedData[8] | 0x236), encodedData[65])
                    + Utilities.dumpBytes(dataFromTag));

            if (dataFromTag[1] != (byte) 0x90) {
                throw new PlusException(
                    decodeString((byte) encodedData[424], (short) 577, (byte) encodedData[14])
                        + responseDetaiils.get(dataFromTag[0]), 0);
            }

            // Decrypts the card's final reply after its 2-byte status, again with mode 2 and
            // cardKey.
            dataFromTag =
                    Utilities.aes(Arrays.copyOfRange(dataFromTag, 2, dataFromTag.length), 2,
                        ivData, cardKey);
            // The expected value is the host's own challenge rotated by one byte, the counterpart
            // of the rotation applied to cardRndB.
            final byte[] rotCardRndA =
                    CustomModules.getUtility().rotateOneByteLeft(cardRndA);

            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString((byte) encodedData[8], (short) encodedData[5], (byte) encodedData[27])
                    + Utilities.dumpBytes(rotCardRndA));

            // Takes decrypted bytes 4 to 19, exactly 16. If the decrypted data is shorter than 20
            // bytes, Arrays.copyOfRange pads the missing positions with zeros.
            dataFromTag = Arrays.copyOfRange(dataFromTag, 4, 20);

            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                decodeString(encodedData[8], (short) (encodedData[8] | 0x22a), encodedData[76])
                    + Utilities.dumpBytes(dataFromTag));

            // A byte-for-byte match is the only path that sets result to true.
            if (Arrays.equals(rotCardRndA, dataFromTag)) {
                result = true;
            }
        } catch (IOException e) {
            // Communication errors end the check with false instead of propagating.
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                e.getMessage(), e);
            result = false;
        } catch (GeneralSecurityException e) {
            NxpLogUtils.d(decodeString(encodedData[0], (short) (encodedData[0] | 0x108), encodedData[5]),
                e.getMessage(), e);
            result = false;
        }

        return result;
    }

    @Override
    public String getTagName() {
        // Same decodeString call as cardName in getCardDetails, so both always agree.
        return decodeString((byte) encodedData[121], (short) 129, (byte) encodedData[14]);
    }

    /**
     * Also feeds the decodeString arguments used for error texts: 119 & 0xad is 37, and 119 << 1
     * is 238.
     */
    private static int keyOffset = 119;
    /**
     * The single table that decodeString reads for every text in the class.
     */
    private static final byte[] encodedData = {};
    /**
     * Static fields initialise in textual order, so keyOffset and encodedData are set before this
     * line runs. Moving it above them would make decodeString see 0 and null.
     */
    private static String keyString = decodeString(59, (short) keyOffset, (byte) encodedData[45]);

    // Decodes an obfuscated string stored in encodedData
    private static String decodeString(int varNo, short offset, byte length) {
        // The result has length + 7 characters; for example, length 5 gives 12.
        int sl = length + 7;
        byte[] xd = encodedData;
        byte[] dc = new byte[sl];
        int last = --sl;
        int i = 0;
        // The first output byte is 115 - varNo. Each later byte is the previous value minus the
        // next table byte minus one.
        int c = 115 - varNo;
        // el is pre-incremented before each read, so the first table index read is 623 - offset;
        // for offset 129 that is 494.
        int el = 622 - offset;
        while (true) {
            // The cast keeps only the low 8 bits, so c may run negative or past 255 without any
            // check.
            dc[i] = (byte) c;
            if (i == last)
                return new String(dc, 0).intern();
            c -= xd[++el];
            c--;
            i++;
        }
    }
}
