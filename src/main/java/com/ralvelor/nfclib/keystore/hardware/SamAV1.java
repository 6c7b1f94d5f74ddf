/*
 * Sends commands to a SAM through a SamAV1Authenticator. getVersion sends one command, checks its
 * status and requires a response of at least 30 bytes. switchFromAV1ToAV2Mode loads the library
 * key store and writes key entry 0, first as 2K3DES and then twice as AES128. Those writes are
 * interleaved with getFirstReader, changeKey and lockUnlock on the channel, in a fixed order. Log
 * texts and error messages are built at run time by decodeString from the static encodedData
 * table.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SamAV1 {
	/**
	 * Every command goes through this one channel; a null authenticator is stored as is and fails
	 * on first use.
	 */
	private SamAV1Authenticator samChannel = null;
	
    public SamAV1(SamAV1Authenticator samAuthenticator) {
        samChannel = samAuthenticator;
    }
    
    public byte[] getVersion() throws SAMException{
        NxpLogUtils.d( decodeString((byte) encodedData[18], encodedData[17], (short) 262), decodeString((byte) -encodedData[33], (byte)(-encodedData[33] + 16), (short)122));
        
        // A fresh ResponseFrameBuffer per call receives the status word that checkStatus reads
        // below.
        SamCommand gv = new SamCommand((byte)0x60,(byte)0x00);
        ResponseFrameBuffer responseFrame = new ResponseFrameBuffer();
        // checkStatus must get the same buffer that was passed to transceiveChecked, since that is
        // where the status bytes were kept.
        byte[] resp = samChannel.transceiveChecked(gv, responseFrame);

        // Check the return code
        samChannel.checkStatus(responseFrame);

        // A response under 30 bytes is rejected with code 2 even after a passing status check;
        // longer responses are returned unchanged.
        if (resp.length < 30) {
            throw new SAMException(decodeString((byte)encodedData[51], encodedData[18], (short)(encodedData[18] + 179)), 2);
        }

        NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262), decodeString((byte) -encodedData[33], (byte)(-encodedData[33] + 16), (short)256));

        return resp;
    }
    
    public void switchFromAV1ToAV2Mode() throws SmartCardException, IOException, GeneralSecurityException {
    	// Each log call in this method passes the same decoded first argument; only the second one
    	// differs per step.
    	NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262),
                    decodeString((byte) encodedData[165], (byte) (encodedData[93] + 1), (short) (encodedData[87] - 1)));
        
         // These 16 bytes are written as the key value of entry 0 for each key type set below.
         final byte[] diversify={0x00,0x00,0x00,0x00,
		 						 0x00,0x00,0x00,0x00,
		 						 0x00,0x00,0x00,0x00,
		 						 0x00,0x00,0x00,0x00};
         
         IKeyStore keyStore = LibraryManager.getKeyStore();
         NxpNfcLib nxpNfcLib = NxpNfcLib.getInstance();
         // The store is loaded into the library before any entry is changed.
         nxpNfcLib.loadKeyStore(keyStore);
         
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262),
                  decodeString((byte) (encodedData[87] - 1), (byte) (encodedData[93] + 1), (short) (encodedData[93] + 1 + 200)));
         
         // Entry 0 holds 2K3DES until getFirstReader returns and is reformatted only after that.
         keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES);
		 keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES,
				 							diversify);
             
         final short Control_AuthLv1Srv=0x20;
         byte[] ReferenceKey={0x00,0x00,0x00};
         byte [] KeyVersionNumbers={0x00,0x01,0x02};
         // No step is checked or undone: any exception from the channel or key store propagates
         // and leaves entry 0 in the type last written.
         samChannel.getFirstReader();
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262),
                 decodeString((byte) (encodedData[8] + 1), (byte) (encodedData[93] + 1), (short) (blockLimit & 1008)));
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262),
                 decodeString((byte) encodedData[247], (byte) (encodedData[93] + 1), (short) encodedData[18]));
         keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);

         keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128,
                 diversify);

         // Three reference key bytes with key versions 0, 1 and 2; the flag comes from getSetFlag
         // applied to 0x20.
         samChannel.changeKey( ReferenceKey,samChannel.getSetFlag(Control_AuthLv1Srv),KeyVersionNumbers);
     
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262),
                   decodeString((byte) encodedData[87], (byte) (encodedData[93] + 1), (short) 105));

         // Here the length and first-character bases are literals rather than table entries.
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262), decodeString((byte) 42, (short) 39, (short) encodedData[49]));
         
         // Entry 0 is formatted and set as AES128 again before lockUnlock, although it already
         // holds that type.
         keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);

         keyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128,
                 diversify);
         
         final byte BCT_FW_KU=0x03;
         final byte Lock_None=0x00;
         // The first byte 0x03, six Lock_None bytes and three zero bytes are passed as written.
         samChannel.lockUnlock(BCT_FW_KU ,Lock_None,Lock_None,Lock_None,Lock_None,Lock_None,Lock_None,new byte[]{0x00,0x00,0x00});
         NxpLogUtils.d(decodeString((byte) encodedData[18], encodedData[17], (short) 262), decodeString((byte) 40, (short) 39, (short) 168));
    }

    /**
     * Signed steps for decodeString; each string reads a consecutive run, and a larger startIndex
     * starts that run earlier in the table.
     */
    private static final byte[] encodedData = {((byte)69), ((byte)77), ((byte)12), ((byte)77), ((byte)-17), ((byte)13), ((byte)-44), ((byte)34), ((byte)22), ((byte)-36), ((byte)-1), ((byte)16), ((byte)-29), ((byte)16), ((byte)14), ((byte)2), ((byte)-9), ((byte)7), ((byte)0), ((byte)-77), ((byte)52), ((byte)35), ((byte)-17), ((byte)1), ((byte)3), ((byte)15), ((byte)1), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)18), ((byte)-4), ((byte)-11), ((byte)81), ((byte)-10), ((byte)14), ((byte)-11), ((byte)10), ((byte)4), ((byte)-4), ((byte)-3), ((byte)6), ((byte)-6), ((byte)-70), ((byte)66), ((byte)22), ((byte)-68), ((byte)-16), ((byte)73), ((byte)8), ((byte)5), ((byte)2), ((byte)-83), ((byte)66), ((byte)21), ((byte)0), ((byte)-11), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)18), ((byte)-4), ((byte)-11), ((byte)66), ((byte)22),((byte)-68), ((byte)-16), ((byte)73), ((byte)8), ((byte)5), ((byte)2), ((byte)-83), ((byte)66), ((byte)21), ((byte)0), ((byte)-11), ((byte)-59), ((byte)-11), ((byte)84), ((byte)3), ((byte)-17), ((byte)1), ((byte)3), ((byte)15), ((byte)1), ((byte)26), ((byte)10), ((byte)-6), ((byte)14), ((byte)-11), ((byte)-71), ((byte)38), ((byte)46), ((byte)1), ((byte)-2), ((byte)4), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)20), ((byte)-6), ((byte)-11), ((byte)77), ((byte)4), ((byte)-11), ((byte)9), ((byte)-74), ((byte)86), ((byte)-6), ((byte)-1), ((byte)4), ((byte)-11), ((byte)9), ((byte)-74), ((byte)88), ((byte)-13), ((byte)12), ((byte)-11), ((byte)-71), ((byte)84), ((byte)-2), ((byte)-10), ((byte)-1), ((byte)7), ((byte)-2), ((byte)4), ((byte)-5), ((byte)-66), ((byte)78), ((byte)3), ((byte)-10), ((byte)2), ((byte)-56), ((byte)-11), ((byte)84), ((byte)3), ((byte)-17), ((byte)1), ((byte)3), ((byte)15), ((byte)1), ((byte)-1), ((byte)16), ((byte)-29), ((byte)16), ((byte)14), ((byte)2), ((byte)-9), ((byte)7), ((byte)0), ((byte)-77), ((byte)13), ((byte)-11), ((byte)84), ((byte)2), ((byte)-18), ((byte)18), ((byte)3), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)19), ((byte)-5), ((byte)-11), ((byte)68), ((byte)6), ((byte)-6), ((byte)14), ((byte)-6), ((byte)-1), ((byte)-68), ((byte)76), ((byte)-5), ((byte)21), ((byte)-88), ((byte)70), ((byte)10), ((byte)7), ((byte)-1), ((byte)8), ((byte)-76), ((byte)-11), ((byte)84), ((byte)3), ((byte)-17), ((byte)1), ((byte)3), ((byte)15), ((byte)1), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)20), ((byte)-6), ((byte)-11)
        , ((byte)81), ((byte)-10), ((byte)14), ((byte)-11), ((byte)10), ((byte)4), ((byte)-4), ((byte)-3), ((byte)6), ((byte)-6), ((byte)-70), ((byte)77), ((byte)4), ((byte)-11), ((byte)9), ((byte)-74), ((byte)86), ((byte)-6), ((byte)-1), ((byte)4), ((byte)-11), ((byte)9), ((byte)-74), ((byte)88), ((byte)-13), ((byte)12), ((byte)-11), ((byte)-71), ((byte)84), ((byte)-2), ((byte)-10), ((byte)-1),((byte)7), ((byte)-2), ((byte)4), ((byte)-5), ((byte)-66), ((byte)78), ((byte)3), ((byte)-10), ((byte)2), ((byte)5), ((byte)-13), ((byte)12), ((byte)-16), ((byte)6), ((byte)-19), ((byte)28), ((byte)-45), ((byte)54), ((byte)-67), ((byte)28), ((byte)35), ((byte)-10), ((byte)2), ((byte)-30), ((byte)45), ((byte)-2),((byte)-1), ((byte)-43), ((byte)54), ((byte)-68), ((byte)29), ((byte)35), ((byte)-10), ((byte)2), ((byte)2), ((byte)-14), ((byte)12), ((byte)-79), ((byte)19), ((byte)-5), ((byte)-11), ((byte)81),((byte)-10), ((byte)14), ((byte)-11), ((byte)10), ((byte)4), ((byte)-4), ((byte)-3), ((byte)6), ((byte)-6), ((byte)-70), ((byte)68), ((byte)6), ((byte)-6), ((byte)14), ((byte)-6), ((byte)-1), ((byte)-68), ((byte)76), ((byte)-5), ((byte)21), ((byte)-88), ((byte)70), ((byte)10), ((byte)7), ((byte)-1), ((byte)8)
    };

    /**
     * Read only through blockLimit & 1008 in switchFromAV1ToAV2Mode.
     */
    private static int blockLimit = 222;

    // Decodes a string from the encoded table
    private static String decodeString(byte lengthBase, short firstChar, short startIndex) {
        // size must be at least 1, so lengthBase must be at least -6; with lengthBase 3 and
        // startIndex 262 the result has 10 characters from the 9 entries at indices 4 to 12.
        int size = lengthBase + 7;
        int offset = firstChar + 76;
        // Indices count back from 266, so a startIndex above 266 gives a negative index and the
        // first read fails.
        int realOffset = 266 - startIndex;
        byte[] tempBuff = new byte[size];

        int i, j;

        for (i = 0, j = (size - 1); i != j; i++, realOffset++) {
            tempBuff[i] = (byte) offset;
            // Each step adds the table entry minus 1, unlike the SAMFactory version, which adds
            // the entry unchanged.
            offset = offset + (byte) (encodedData[realOffset]) - 1;

        }

        tempBuff[i] = (byte) offset;
        
        // A high byte of 0 maps each byte to a char from 0 to 255, and intern makes equal results
        // share one instance.
        String newString = new String(tempBuff, 0).intern();
      
        return newString;

    }
    
    
   
}
