/*
 * Works out which kind of contactless card an Android Tag is and reports it through exactly one
 * method of an Inxpnfcliblitecallback, or through onCardNotSupported when no branch reports. A tag
 * arrives by one of three paths: reader mode, which stores it and posts a Handler message; an NFC
 * Intent; or a Tag passed in directly. Each path clears cardDetected, runs detectCard and, if
 * detection throws a NullPointerException or an ArrayIndexOutOfBoundsException, closes the tag's
 * connections. detectCard handles tags without NfcA as ICode over NfcV, then checks in turn for
 * MIFARE Classic (with a Plus SL1 probe), DESFire EV1, Plus, the NTAG types and Ultralight,
 * running clone and originality checks along the way. State lives in a singleton and in static
 * fields, so registerActivity has to come before the reader-mode and foreground-dispatch methods.
 */
package com.ralvelor.nfcliblite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NfcAReader;
import com.ralvelor.nfclib.NfcVReader;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.clonedetection.UltralightCloneDetection;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.NTAGI2Cplus;
import com.ralvelor.nfclib.ntag.NTag203x;
import com.ralvelor.nfclib.ntag.NTag210;
import com.ralvelor.nfclib.ntag.NTag213215216;
import com.ralvelor.nfclib.ntag.NTag213F216F;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ntag.NTagI2C;
import com.ralvelor.nfclib.plus.PlusSL1;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.ultralight.Ultralight;
import com.ralvelor.nfclib.ultralight.UltralightC;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightFactory;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;
import com.ralvelor.nfcliblite.cards.DESFireEV1;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;
import com.ralvelor.nfcliblite.cards.Plus;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Singleton class required for all the operations to be performed on the Nfc Cards.
 * <p>To get the instance of this class use {@link #getInstance()}.</p>
 * */
public final class NxpNfcLibLite {

	/**
	 * Source of every decodeString result: log tags, messages, option and extra keys, and the key
	 * passed at registration. Several entries are also read directly as decodeString arguments,
	 * for example entry 278 as an offset and entry 26 as a length. Changing or moving any value
	 * therefore alters both decoded text and call arguments elsewhere in the class.
	 */
	private static final byte[] encodedTable = {34, -70, 59, -100, 6, -19, 6, -21, -2, 3, 41, -11, 18, 0, -10, -6, -14, -12, -5,
            23, 8, -2, -17, 11, -3, -2, 1, 12, -47, 17, -37, -17, 68, 1, 15, -15, -2, 17, -15, -1, 6, -19, 6, -21, -1,
            5, 6, -19, 6, -21, -1, 4, 6, -19, 6, -21, -1, 2, 6, -19, 6, -21, -1, -1, 30, 17, -14, -68, 68, 5, -5, -68,
            78, 1, 5, -84, 80, -15, 18, 0, -83, 46, 10, -8, -48, 47, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89, 67, 5,
            -3, -2, 8, -75, 72, -3, 9, -11, 2, -69, 89, -10, 6, -85, 67, -2, 13, 0, 1, 5, -84, 85, -2, -14, -69, 84,
            -12, 1, 10, -83, 76, -3, -7, 16, -17, 17, 7, -7, -3, -30, 17, -37, -17, 79, -13, 8, -5, -2, 17, -84, 73, 10,
            -83, 78, 7, -9, 0, 6, -19, 6, 2, -23, 17, -35, 80, -4, 9, -2, 6, -19, 6, 2, -23, 17, -4, -3, -5, 17, -13,
            -37, 53, 23, 8, -2, -17, 11, -3, -2, 1, 12, 28, 7, 2, -85, 51, -7, -27, -4, -3, -5, 17, -13, -37, 53, 23, 8,
            -2, -17, 11, -3, -2, 1, 12, -84, 35, 41, -11, 18, 0, -10, -6, -67, 37, 17, -37, -17, 17, 26, -43, 35, 30,
            17, -14, -68, 68, 1, 15, -15, -2, 17, -15, -1, -4, -3, -5, 17, -13, -37, 36, 1, 14, -13, 35, 9, -13, -69,
            37, 17, -37, -6, 12, -11, 1, -37, 51, -7, -3, 15, -38, -6, 12, -11, 1, -37, 51, -7, -3, 15, -43, 38, -6, 12,
            -11, 1, -37, 51, -7, -3, 15, -43, 31, 10, -8, -2, -8, -3, 9, -3, -7, 10, -3, 11, -15, 28, -7, -4, 18, -14,
            -69, 50, 19, 2, 2, 10, 1, -15, 13, -82, 89, -10, 6, -3, -82, 33, 34, 17, -11, 13, -13, 11, 5, -89, 66, 3, 1,
            9, 3, -13, -69, 67, -2, 11, 0, -3, 5, -7, -71, 65, 13, 11, -89, 33, 15, -7, 42, -69, -6, 3, -3, 3, 4, 0, -3,
            23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35, -35, 0, 67, 5, -3, -2, 8, 2, -13, 14, -14, 9, -11, 2, 13, -10,
            14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 38, -15, -2, 5, 23, -27, 5, 10, -16, 12,
            7, -17, 13, -13, -1, -4, -3, -5, 17, -13, -37, 35, 41, -11, 18, 0, -10, -6, -67, 8, 37, 28, -2, 1, 12, -84,
            78, 1, 5, -84, 66, 3, -69, 83, 2, -5, 0, -1, 3, 2, -15, -1, -68, 73, 5, -78, 78, 1, -1, -65, 33, 10, -8,
            -48, 67, 12, -1, 6, -2, -3, -3, 0, -7, 13, -73, 0, 0, 1, -1, 1, -7, 7, -6, 6, -3, 1, 46, -48, 3, -1, 43, 3,
            -51, 3, 5, 40, -49, 7, -1, 46, -46, 45, -2, 2, -51, 0, -6, 12, -11, 1, -37, 51, -7, -3, -6, 12, -11, 1, -37,
            51, -7, -3, -28, 38, 41, -11, 18, 0, -10, -6, -67, 37, 17, -37, -17, 20, 23, -43, 35, 30, 17, -14, -68, 68,
            1, 15, -15, -2, 17, -15, -1, -6, 12, -11, 1, -37, 51, -7, -3, -28, 31, 13, -10, 14, -3, -6, -5, -54, 64, -8,
            -3, -53, 51, 2, 17, -11, 6, -1, -64, 32, -10, 1, 1, 25, -27, 5, 10, -16, 12, 7, -17, 13, -13, -1, 9, -13, 1,
            10, -7, -19, 19, -4, 3, 1, 13, -37, 34, -11, 1, -69, 33, 15, -7, -41, 73, 10, -83, 46, 33, 5, -84, 51, 34,
            -5, 0, -1, 3, 2, -15, -1, -68, 66, 3, 7, 3, 8, -87, 33, 15, -7, -41, 44, -7, 17, -17, 7, -44, 17, 8, -4, -3,
            -5, 17, -13, -37, 48, 28, 9, -2, -4, -3, -5, 17, -13, -37, 53, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37,
            17, -37, 6, -19, 6, -21, -1, 2, 19, -6, 12, -11, 1, -37, 51, -7, -3, 15, 6, -19, 6, -21, -2, 3, 19, 13, -10,
            14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 38, -19, 6, 24, -27, 5, 10, -16, 12, 7,
            -17, 13, -13, -1, 41, 3, -1, -9, -69, 36, 33, 15, -15, -2, 17, -15, -1, 6, -19, 6, -21, -1, 5, 16, -19, 6,
            -71, 79, -13, 8, -5, -2, 17, -84, 67, -2, 13, 0, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, 13, -10, 14, -3, -6,
            -5, -54, 64, -8, -3, -53, 55, 19, -4, -2, -17, -51, 38, -19, 6};
	/**
	 * Bit-ORed with constants to form start indexes; for example 169|0x44 gives 237 in
	 * getSupportedCards and 169|0x10 gives 185 for the Plus probe log tag.
	 */
	private static int baseOffset = 169;
	/**
	 * Created on the first getInstance call and never replaced.
	 */
	private static NxpNfcLibLite instance = null;
	/**
	 * Obtained when the class loads; registerActivity forwards the activity and activityKey to it.
	 */
	private static NxpNfcLib nfcLib = NxpNfcLib.getInstance();
	/**
	 * Shared by the NFC-V and Plus SL1 paths of detectCard, which each install a fresh APDU
	 * handler and logger on it before use. The NTAG and Ultralight paths use a local
	 * LibraryManager instead.
	 */
	private static LibraryManager libraryManager = null;
	/**
	 * Must stay below encodedTable: static fields initialise in text order, and decodeString reads
	 * the table, so a table that is not yet set would be null here.
	 */
	private static String activityKey = decodeString(61,476,(byte) encodedTable[588]);
	/**
	 * The tag currently being classified, written by the reader callback and by both filterIntent
	 * methods, and read by detectCard and closeTagConnections.
	 */
	private Tag tag = null;
	private Activity activity = null;
	/**
	 * Static flag: cleared before each detectCard call and set to true just before a detection
	 * callback fires, so a false value afterwards makes the caller report onCardNotSupported.
	 */
	private static boolean cardDetected = false;
	/**
	 * Used by the Handler path and by the onNewTagDetected notifications, which cast it to
	 * Nxpnfcliblitecallback; it is set by the deprecated setNfcControllerMode and by
	 * filterIntent(Tag).
	 */
	private Inxpnfcliblitecallback callback = null;
	/**
	 * Built with messageCallback in setNfcControllerMode, so it is tied to the Looper of the
	 * thread that enabled reader mode, and detection runs there rather than inside
	 * onTagDiscovered.
	 */
	private Handler handler = null;
	/**
	 * True after either setNfcControllerMode or filterIntent(Tag), false after
	 * resetNfcControllerMode. filterIntent(Intent) only sends onNewTagDetected while it is false.
	 */
	private boolean readerModeEnabled = false;
	private Handler.Callback messageCallback;

	/**
	 * Private constructor
	 * */
	private NxpNfcLibLite(){
		super();
		// Runs once for each message that onTagDiscovered posts, using the tag stored just before
		// the message was sent.
		messageCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered and Got Message...");
				try {
					// Cleared first so that a result from an earlier tag cannot hide an
					// unsupported one.
					cardDetected = false;
					// Passes the field callback, so this path reports to whichever callback
					// setNfcControllerMode stored last.
					detectCard(callback);
					
				} catch(NullPointerException npe) {
					// A null technology object or a short card reply surfaces here; open handles
					// are closed, and because cardDetected is still false the tag is then reported
					// as unsupported.
					closeTagConnections();
				} catch (ArrayIndexOutOfBoundsException e) {
					closeTagConnections();
				} catch (CloneDetectedException e) {
					// A clone found during the Mikron check is only logged on this path;
					// cardDetected stays false, so the same tag is also reported through
					// onCardNotSupported.
					NxpLogUtils.e("NXPNFCLIBLITE", e.getMessage(), e);
				}
				
				if(!cardDetected) {
					callback.onCardNotSupported(tag);
				}
				
				// Returning false lets the Handler's own handleMessage run as well, which does
				// nothing for a plain Handler.
				return false;
			}
		};
	}// End of constructor

	/**
	 * This is a Singleton method to get the instance of the class
	 * @return NxpNfcLibInstance
	 * */
	public static NxpNfcLibLite getInstance(){
		// The shared LibraryManager is created together with the instance, so the two exist from
		// the same first call onward.
		if(instance == null){
			instance = new NxpNfcLibLite();
			libraryManager = new LibraryManager();
		}
		return instance;
	}// End of getInstance method
	
	/**
	 * This method returns the string array with supported cards
	 * @return supported cards
	 * */
	public String[] getSupportedCards() {
		// Builds a new array on every call, so callers may change it freely. Entries 0 to 5, 6 to
		// 15 and 16 to 22 share the first-byte offset taken from table entries 500 (minus one),
		// 278 and 495, while start and length vary per entry.
		String[] arr = new String[23];
		arr[0]= decodeString((byte)(encodedTable[500]-1),(short)(baseOffset| 0x44),(byte)encodedTable[23]);
		arr[1]= decodeString((byte)(encodedTable[500]-1),650,(byte)encodedTable[51]);
		arr[2]= decodeString((byte)(encodedTable[500]-1),(short)baseOffset,(byte)encodedTable[82]);
		arr[3]= decodeString((byte)(encodedTable[500]-1),192,(byte)encodedTable[27]);
		arr[4]= decodeString((byte)(encodedTable[500]-1),660,(byte)encodedTable[249]);
		arr[5]= decodeString((byte)(encodedTable[500]-1),416,(byte)-encodedTable[393]);
		arr[6]= decodeString((byte)encodedTable[278],(short)encodedTable[13],(byte)encodedTable[13]);
		arr[7]= decodeString((byte)encodedTable[278],696,(byte)encodedTable[26]);
		arr[8]= decodeString((byte)encodedTable[278],(short)-encodedTable[393],(byte)encodedTable[13]);
		arr[9]= decodeString((byte)encodedTable[278],(short)encodedTable[660],(byte)encodedTable[13]);
		arr[10]= decodeString((byte)encodedTable[278],(short)encodedTable[353],(byte)encodedTable[13]);
		arr[11]= decodeString((byte)encodedTable[278],(short)encodedTable[247],(byte)encodedTable[13]);
		arr[12]= decodeString((byte)encodedTable[278],680,(byte)encodedTable[26]);
		arr[13]= decodeString((byte)encodedTable[278],748,(byte)encodedTable[26]);
		arr[14]= decodeString((byte)encodedTable[278],163,(byte)encodedTable[13]);
		// Here the start index is four times the value of table entry 278, shifted left by two.
		arr[15]= decodeString((byte)encodedTable[278],(short)(encodedTable[278]<<2),(byte)encodedTable[45]);
		arr[16]= decodeString((byte)encodedTable[495],(short)(encodedTable[495]|0x1d0),(byte)encodedTable[57]);
		arr[17]= decodeString((byte)encodedTable[495],552,(byte)encodedTable[51]);
		arr[18]= decodeString((byte)encodedTable[495],515,(byte)encodedTable[51]);
		arr[19]= decodeString((byte)encodedTable[495],(short)(encodedTable[495]|0x284),(byte)encodedTable[9]);
		arr[20]= decodeString((byte)encodedTable[495],275,(byte)encodedTable[45]);
		arr[21]= decodeString((byte)encodedTable[495],264,(byte)encodedTable[45]);
		arr[22]= decodeString((byte)encodedTable[495],254,(byte)encodedTable[51]);
		return arr;	
	}//End of getSupportedCards method

	/**
	 * This method enables the reader mode for NFC-A and NFC-V tags and sets the callback
	 * for the detected cards.
	 * @param flags(value put into the reader mode options)
	 * @param libCallback(Callback for all the detected cards)
	 * @throws SmartCardException
	 * @see Inxpnfcliblitecallback
	 * */
	@Deprecated
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setNfcControllerMode(int flags,Inxpnfcliblitecallback libCallback) throws SmartCardException{
		// enableReaderMode needs API level 19; on older systems a SmartCardException with code 2
		// is thrown instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// registerActivity must have been called first; without an activity a RuntimeException
			// is thrown and nothing is changed.
			if(activity != null){
				// Each call replaces the callback and creates a new Handler, so only the latest
				// registration receives results.
				callback = libCallback;
				handler = new Handler(messageCallback);
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
				Bundle options = new Bundle();
				// The caller's flags are stored in the options Bundle under a decoded key.
				options.putInt(decodeString((byte)encodedTable[51],376,(byte)encodedTable[26]),flags);
				// The reader callback does no detection itself. It notifies onNewTagDetected,
				// stores the tag and posts message 0, and the Handler then runs detectCard through
				// messageCallback.
				adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
					@Override
					public void onTagDiscovered(Tag newtag) {
						NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered from ReaderCallBack...");
						if(callback!=null){
							((Nxpnfcliblitecallback) callback).onNewTagDetected(newtag);
						}
						tag = newtag;
						handler.sendEmptyMessage(0);
					}
				}, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_V, options);
				// Marks reader mode as on, so later Intent deliveries skip the onNewTagDetected
				// notification.
				readerModeEnabled = true;
			}else{
				throw new RuntimeException(decodeString((byte)encodedTable[247],298,(byte)encodedTable[85]));
			}
		} else{
			// Error code 2 is used for the unsupported API level, the same as in the
			// three-argument setNfcControllerMode.
			throw new SmartCardException(decodeString((byte)encodedTable[34],595,(byte)-encodedTable[501]), 2);
		}
	}//End of setNfcControllerMode method
	
	/**
	 * This method disables the reader mode set for the registered activity.
	 * */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void resetNfcControllerMode(){
		
		// Below API 19 the method returns without doing anything, and the flag is left as it was.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(activity != null){
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
				adapter.disableReaderMode(activity);
				// The callback and handler are kept, but no new tags reach them until reader mode
				// is enabled again.
				readerModeEnabled = false;
			}else{
				throw new RuntimeException(decodeString((byte)encodedTable[247],298,(byte)encodedTable[85]));
			}
		}
	}
	
	/**
	 * This method will filter out the Intent and detect the card from it<br/>
	 * For more detail visit reference {@link Inxpnfcliblitecallback}
	 * @param intent
	 * @see Inxpnfcliblitecallback
	 * */
	public void filterIntent(Intent intent, Inxpnfcliblitecallback libCallback) throws CloneDetectedException{

		// Only the three actions compared below are handled; any other Intent, or one without the
		// tag extra, returns with no callback at all.
		String intentAction = intent.getAction();
		if(decodeString((byte)encodedTable[309],(short)(encodedTable[309] | 0x2ac),(byte)encodedTable[226]).equals(intentAction) ||
				decodeString((byte)encodedTable[309],(short)( encodedTable[309] | 0x16c),(byte)-encodedTable[195]).equals(intentAction) ||
				decodeString((byte)encodedTable[309],562,(byte)-encodedTable[195]).equals(intentAction)) {
			// The same decoded key is used both to test for the extra and to read it, and the
			// value is cast to Tag.
			if(intent.hasExtra(decodeString((byte)encodedTable[309],779,(byte)encodedTable[249]))) {
				tag = (Tag) intent.getParcelableExtra(decodeString((byte)encodedTable[309],779,(byte)encodedTable[249]));
				// Uses the field callback from an earlier registration, not libCallback, and is
				// skipped while reader mode is on so that a tag is not announced twice.
				if(!readerModeEnabled && callback!=null){
					((Nxpnfcliblitecallback) callback).onNewTagDetected(tag);
				}
				try {
					cardDetected = false;
					// A CloneDetectedException propagates to the caller from here, in which case
					// onCardNotSupported is not called.
					detectCard(libCallback);
				} catch (NullPointerException e) {
					closeTagConnections();
				} catch (ArrayIndexOutOfBoundsException e) {
					closeTagConnections();
				}
				if(!cardDetected){
					libCallback.onCardNotSupported(tag);
				}
			}
		}
	}//End of filterIntent method
	
	/**
	 * This method will close all the connections of the Tag.
	 * */
	private void closeTagConnections() {
		// The NfcA, NfcV and IsoDep handles are closed independently, so an IOException from one
		// is logged and the others are still closed; a technology the tag lacks yields null and is
		// skipped.
		NfcA reader = NfcA.get(tag);
		if(reader != null)
        { 			
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);	
			}
        }
		
		NfcV reader2 = NfcV.get(tag);
		if(reader2 != null)
		{
			try
			{
				reader2.close();
			}
			catch (IOException e)
			{
				Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			}
		}
		
		IsoDep reader3 = IsoDep.get(tag);
		if(reader3 != null)
		{
			try
			{
				reader3.close();
			}
			catch (IOException e)
			{
				Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			}
		}
	}
	

	/**
	 * Classifies the stored tag and calls at most one detection method on callback, setting
	 * cardDetected first. Each branch closes the reader it opened before handing over the card
	 * object. Returning without a report leaves cardDetected false, which the callers turn into
	 * onCardNotSupported.
	 */
	private void detectCard(Inxpnfcliblitecallback callback) throws CloneDetectedException {
		NTagFactory factory = NTagFactory.getInstance();
		ICodeFactory iCodeFactory = ICodeFactory.getInstance();
		NfcA nfca = NfcA.get(tag);
		// NFC-A card
        if(nfca != null) {
        	boolean detected = false;
        	// Every NFC-A tag goes through the Mikron check before any classification; a match
        	// aborts detection with CloneDetectedException.
        	detected = UltralightCloneDetection.detectMikron(nfca);
        	if(detected) {
        		throw new CloneDetectedException(decodeString((byte)-encodedTable[501],735,(byte)encodedTable[135]));
        	}
        } else {
        	// NFC-V card
        	NfcV nfcv = NfcV.get(tag);
        	// A tag with neither NfcA nor NfcV returns at once with nothing reported.
        	if(nfcv == null) {
        		return;
        	}
        	NfcVReader reader = new NfcVReader(nfcv);
        	// Replaces whatever handler an earlier detection left on the shared manager.
        	libraryManager.setApduHandler(new AndroidApduHandler(reader));
        	libraryManager.setLogger(new NxpLogUtils());
        	ProtocolDetails protocol = new ProtocolDetails();
        	// Only the UID is filled in for the ICode factory.
        	protocol.uid = tag.getId();
        	IICode iCode = iCodeFactory.get(libraryManager.getSupportModules(), protocol);
        	if(iCode != null) {
        		try {
					// The factory's connection is closed before any callback, whichever type is
					// found.
					iCode.getReader().close();
				} catch (ReaderException e1) {
					Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e1.getMessage(),e1);
				}
        		switch (iCode.getType()) {
        		case SLI_S:
        			// Each case breaks only out of the switch, so after the callback control still
        			// reaches the Classic, DESFire and NTAG checks below.
        			cardDetected = true;
        			callback.onICodeSLISDetected((IICodeSLIS) iCode);
        			break;
        		case SLIX_S:
        			cardDetected = true;
        			callback.onICodeSLIXSDetected((IICodeSLIXS) iCode);
        			break;
        		case SLIX_L:
        			cardDetected = true;
        			callback.onICodeSLIXLDetected((IICodeSLIXL) iCode);
        			break;
        		case SLIX:
        			cardDetected = true;
        			callback.onICodeSLIXDetected((IICodeSLIX) iCode);
        			break;
        		case SLI_L:
        			cardDetected = true;
        			callback.onICodeSLILDetected((IICodeSLIL) iCode);
        			break;
        		case SLI:
        			cardDetected = true;
        			callback.onICodeSLIDetected((IICodeSLI) iCode);
        			break;
				// An SLIX2 is reported only if the originality check passes; on a failed check or
				// an exception nothing is reported for this type.
				case SLIX2:
					IICodeSLIX2 iCodeSLIX2 = (IICodeSLIX2) iCode;
					boolean originalCard = false;
					try {
						iCodeSLIX2.getReader().connect();
						originalCard = iCodeSLIX2.doOriginalityCheck();
						if (originalCard) {
							// Closed before the callback; the finally block closes again and
							// ignores any error from the second close.
							iCodeSLIX2.getReader().close();
							cardDetected = true;
							callback.onICodeSLIX2Detected((IICodeSLIX2) iCode);
						}
					} catch (ReaderException e) {
	                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
	                } catch (SmartCardException e) {
	                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
	                } catch (IOException e) {
	                	Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
	                } finally {
						try {
							iCodeSLIX2.getReader().close();
						} catch (Exception e) {
							//ignore
						}
					}
					break;
				// Unknown ICode types end detection here without a report.
				default:
					return;
        		}
	        }
        }
       	
        // The MIFARE Classic branch; every other NFC-A card goes to the else branch below.
        if(MFClassic.get(tag) != null) {
        	try {
        		 nfca.connect();
        		 /*Plus Detection*/		    		
        		 byte[] transeiveCommand = new byte[]{0x76,0x04,(byte) 0x90};
				 byte[] response = nfca.transceive(transeiveCommand);
				 // An empty reply throws ArrayIndexOutOfBoundsException at response[0], which the
				 // catch below turns into the Classic path.
				 NxpLogUtils.d(decodeString((byte)encodedTable[247],(short)(baseOffset| 0x10),(byte)encodedTable[26]),Utilities.dumpBytes(new byte[]{response[0]}));
				 
				 if (response[0] == (byte) 0x90) {
					 NxpLogUtils.d(decodeString((byte)encodedTable[247],(short)(baseOffset| 0x10),(byte)encodedTable[26]),Utilities.dumpBytes(response));
					 // The raw connection is closed before the library reader wraps the same NfcA
					 // object.
					 nfca.close();
					 
					 NfcAReader reader = new NfcAReader(nfca);
					 libraryManager.setApduHandler(new AndroidApduHandler(reader));
					 libraryManager.setLogger(new NxpLogUtils());
					 
					 cardDetected = true;
		        	 callback.onPlusSL1CardDetected(PlusSL1.get(tag));
				 } else {
					 nfca.close();
					 IMFClassic mifareClassic = MFClassic.get(tag);
        	         // May throw CloneDetectedException, which stops this path before any Classic
        	         // callback.
        	         checkClassicClone(mifareClassic);
                     // Returns null unless the card is confirmed as EV1, in which case the plain
                     // Classic callback is used instead.
                     IMFClassicEV1 classicEV1 = detectClassicEV1(nfca,tag);
                     if (classicEV1!=null) {
                    	 cardDetected = true;
                    	 callback.onClassicEV1CardDetected(classicEV1);
                     } else {
                    	 cardDetected = true;
                    	 callback.onClassicCardDetected(mifareClassic);
                     }
				 }
        	} catch (Exception e) {
        		// Any Exception from the try block, such as an IOException from transceive or an
        		// empty reply, lands here, and the Classic path is run again from the start. A
        		// CloneDetectedException from the first checkClassicClone call is caught here too,
        		// and the second call is what lets it reach the caller.
        		try {
					nfca.close();
				} catch (IOException e1) {
					Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
				}
        		IMFClassic mifareClassic = null;
        		mifareClassic = MFClassic.get(tag);
                checkClassicClone(mifareClassic);
                IMFClassicEV1 classicEV1 = detectClassicEV1(nfca,tag);
                if(classicEV1!=null) {
                	cardDetected = true;
                	callback.onClassicEV1CardDetected(classicEV1);
                } else {
                	cardDetected = true;
                    callback.onClassicCardDetected(mifareClassic);
                }
        	}
        } else {

        	// DesFireEV1
             IDESFireEV1 desFireEV1 = DESFireEV1.getInstance(tag);
             if (desFireEV1 != null) {
            	 // A non-null object of another DESFire type ends detection with nothing reported,
            	 // and Plus and NTAG are not tried.
            	 if (desFireEV1.getType() == IDESFireConstants.Type.DESFIRE_EV1) {
	            	 try {
						desFireEV1.getReader().close();
					} catch (ReaderException e) {
						Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
					}
	            	 cardDetected = true;
	            	 callback.onDESFireCardDetected(desFireEV1);
            	 }
             } else {
            	 IPlus plusEV1SL3C = Plus.getInstance(tag);
            	 if (plusEV1SL3C != null) {
            		try {
						// A Plus is reported only after a passing originality check; a failure is
						// logged at error level. The reader is closed again afterwards in both
						// cases.
						if (plusEV1SL3C.doOriginalityCheck()) {
							plusEV1SL3C.getReader().close();
							cardDetected = true;
		                    callback.onPlusCardDetected(plusEV1SL3C);
						} else {
							NxpLogUtils.e(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],(short)(encodedTable[2]+1),(byte)encodedTable[331]));
						}
						plusEV1SL3C.getReader().close();
					} catch (ReaderException e) {
						Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
					}
            	}else {
            		// A local manager is used here, so the NTAG and Ultralight paths do not touch
            		// the shared libraryManager.
            		LibraryManager manager = new LibraryManager();
            		NfcA tech = NfcA.get(tag);
            		try {
        				// Close then connect gives a fresh connection even if one was left open;
        				// an IOException is only logged and detection goes on.
        				tech.close();
        				tech.connect();
        			} catch (IOException e1) {
        				Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e1.getMessage(),e1);
        			}
            		// Two handlers wrap the same reader: the local one sends the raw commands
            		// below, and the manager's copy is used by the factories.
            		NfcAReader reader = new NfcAReader(tech);
            		AndroidApduHandler handler = new AndroidApduHandler(reader);
           		 	manager.setApduHandler(new AndroidApduHandler(reader));
           		 	manager.setLogger(new NxpLogUtils());
            		ProtocolDetails protocol = new ProtocolDetails();
            		// A null type skips the NTAG switch and goes straight to the Ultralight check.
            		INTag.NTagType nTagType = NTagFactory.getNTagType(manager.getSupportModules(), protocol);
            		
            		if(nTagType!=null) {
            			INTag nTag = factory.getNTAG(manager.getSupportModules(), protocol, nTagType);
            			byte[] memResponse = null;
            			switch (nTagType) {
						case NTAG203:
						case NTAG203F:
							 // NTAG203 and NTAG203F are told apart from Ultralight C by probing.
							 // If 0x1A 0x00 returns exactly 9 bytes starting with 0xAF, the card
							 // is an Ultralight C. If that command fails or returns under 2 bytes,
							 // 0x30 0x20 is sent, and any reply of 2 or more bytes means NTag203x.
							 // For example, a 1-byte first reply followed by a 4-byte second reply
							 // gives NTag203x.
							 try{
				                 reader.close();					            	
				                 reader.connect();
				                 
				                 try{
				                	 memResponse = handler.apduExchange(CustomModules.getUtility().append((byte) 0x1A,(byte)0x00));
				                 }catch(IOException e){
				                	reader.close();
				     				reader.connect();
				     				try{			        	
				     					memResponse = handler.apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte)0x20));
				                	}catch(IOException e1){
				    					reader.close();
				    					reader.connect();
				    					// Each break here leaves the switch, and the tag then
				    					// falls through to the Ultralight check.
				    					break;
				     				}
				                	if (memResponse!=null && memResponse.length>=2) {
				                		reader.close();
										cardDetected = true;
				                 		callback.onNTag203xCardDetected((NTag203x)nTag);
				                 		return;
				                	}
				                	reader.close();
				                	break;
				                 }
				                 
				                 // Logged at error level every time the first probe returns
				                 // without an IOException.
				                 Log.e(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)encodedTable[289],358,(byte)encodedTable[27]));
				                 // A reply of 2 or more bytes that is not the 9-byte 0xAF form
				                 // reaches neither callback here and falls through to the
				                 // Ultralight check.
				                 if(memResponse!=null && memResponse.length>=2){
				                	 if(memResponse.length == 9 && memResponse[0] == (byte)0xAF){
				                			UltralightFactory factoryl = UltralightFactory.getInstance();
				                			UltralightC ulightc = factoryl.getUltralightC(manager.getSupportModules());
											reader.close();
											cardDetected = true;
				                			callback.onUltraLightCCardDetected(ulightc);
				                			return;
				                	 }		                	 
				                 }else{
					                	reader.close();
					     				reader.connect();
					     				try{			        	
					     					memResponse = handler.apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte)0x20));
					                	}catch(IOException e1){
					    					reader.close();
											break;
					     				}
					                	if (memResponse!=null && memResponse.length>=2) {
					                		reader.close();
											cardDetected = true;
					                 		callback.onNTag203xCardDetected((NTag203x)nTag);
					                 		return;
					                	}
					                	reader.close();
					                	break;

									
				                 }	
							 } catch (ReaderException e) {
			                   	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							 }
							break;
							
						case NTAG210:
							NTag210 ntag210 = (NTag210) nTag;
							try{
								// NTAG210 is reported only after a passing originality check. The
								// case always returns, so a failed check ends detection without
								// trying Ultralight.
								if (ntag210.doOriginalityCheck()) {
									ntag210.getReader().close();
									cardDetected = true;
		            				callback.onNTag210CardDetected((NTag210) nTag);
								} else {
									NxpLogUtils.e(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],(short)(encodedTable[2]+1),(byte)encodedTable[331]));
								}
							} catch (NoSuchAlgorithmException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (SmartCardException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (IOException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (ReaderException e) {
			                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							}
							
							// The extra close is needed because an exception in the check can
							// leave the reader connected.
							if (ntag210.getReader().isConnected()) {
								try {
									ntag210.getReader().close();
								} catch (ReaderException e) {
									Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
								}
							}

							return;

						case NTAG212:
							// NTAG212 is recognised but never reported, so it ends up as
							// unsupported.
							return;
							
						case NTAG213F:
						case NTAG216F:
							NTag213F216F ntag213F216F = (NTag213F216F) nTag;
							try{
								// Same rule as NTAG210: report only on a passing originality
								// check, close in both branches, then close once more and return.
								if (ntag213F216F.doOriginalityCheck()) {
									ntag213F216F.getReader().close();
									cardDetected = true;
									callback.onNTag213F216FCardDetected((NTag213F216F) nTag);
								} else {
									ntag213F216F.getReader().close();
									NxpLogUtils.e(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],(short)(encodedTable[2]+1),(byte)encodedTable[331]));
								}
							} catch (NoSuchAlgorithmException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (SmartCardException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (ReaderException e) {
			                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			                } catch (IOException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							}
							
							try {
								ntag213F216F.getReader().close();
							} catch (ReaderException e) {
			                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			                }
							return;
							
							
						case NTAG213:
						case NTAG215:
						case NTAG216:
							NTag213215216 ntag213215216 = (NTag213215216) nTag;
							try{
								// Same originality rule and closing order as the NTAG213F and
								// NTAG216F case.
								if (ntag213215216.doOriginalityCheck()) {
									ntag213215216.getReader().close();
									cardDetected = true;
									callback.onNTag213215216CardDetected((NTag213215216) nTag);
								} else {
									ntag213215216.getReader().close();
									NxpLogUtils.e(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],(short)(encodedTable[2]+1),(byte)encodedTable[331]));
								}
							} catch (NoSuchAlgorithmException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (SmartCardException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							} catch (ReaderException e) {
			                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			                } catch (IOException e) {
								Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							}
							
							try {
								ntag213215216.getReader().close();
							} catch (ReaderException e) {
			                    Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
			                }
							return;
							/*I2C */
						case NTAGI2C1K:
						case NTAGI2C2K:
							 try{
								// NTAG I2C and I2C plus are reported without an originality check.
								nTag.getReader().close();
					         } catch (ReaderException e1) {
					           	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e1.getMessage(),e1);
					         }
							cardDetected = true;
							callback.onNTagI2CCardDetected((NTagI2C)nTag);
							return;
							/*NTAGI2C PLUS */
						case NTAGI2CPLUS_1K:
						case NTAGI2CPLUS_2K:
							 try{
						         nTag.getReader().close();
							 } catch (ReaderException e) {
			                   	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							 }
							cardDetected = true;
							callback.onNTagI2CplusCardDetected((NTAGI2Cplus)nTag);
							return;
							
						default:
							// Types not listed here continue to the Ultralight check.
							break;
            			}
            		}
            		// Reached for a null NTAG type, a failed NTAG203 probe or an unlisted type; a
            		// tag without the MifareUltralight technology ends with nothing reported.
            		if(MifareUltralight.get(tag) != null) {
            			// A new handler on the same reader replaces the one installed above.
            			IApduHandler apduHandler = new AndroidApduHandler(reader);
            			manager.setApduHandler(apduHandler);
            			manager.setLogger(new NxpLogUtils());
            			protocol = new ProtocolDetails();
            			try {
            				// A non-null result is reported as Ultralight EV1; a null result or
            				// any of the caught exceptions falls through to the plain Ultralight
            				// report.
            				UltralightEV1 ulightev1 = UltralightFactory.getInstance().getUltralightEV1(manager.getSupportModules());
            				if(ulightev1!=null){
            					NxpLogUtils.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)encodedTable[289],(short)(encodedTable[34]),(byte)encodedTable[34]));
                				ulightev1.getReader().close();
								cardDetected = true;
                				callback.onUltraLightEV1CardDetected(ulightev1);
                				return;
            				}
						} catch (UltralightException e) {
							 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
						} catch (IOException e) {
							 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
						} catch (ReaderException e) {
			                   	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
						}
                		
            			// Closed only if still connected, so that the plain Ultralight factory
            			// starts from a closed reader.
            			if(apduHandler.getReader().isConnected()) {
	            			try {
								apduHandler.getReader().close();
							} catch (ReaderException e) {
			                   	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
							}
            			}
            			
            			//Not an Ultralight EV1: report the card as a plain Ultralight.
            			UltralightFactory factoryl = UltralightFactory.getInstance();
            			// Any tag that reaches this point with the Ultralight technology is
            			// reported as a plain Ultralight.
            			Ultralight ulight = factoryl.getUltralight(manager.getSupportModules());
            			try {
							reader.close();
						} catch (ReaderException e) {
			                   	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
						}
						cardDetected = true;
            			callback.onUltraLightCardDetected(ulight);
            		}//Ultralight Check Ends.
        		}
             }
        }  
	}//End of detectCard method
	
	/**
	 * Returns the EV1 object only when the card is confirmed, and null otherwise. 1K cards are
	 * confirmed by the originality check. 4K cards are confirmed by a byte of block 0 read after
	 * authenticating sector 0. Any other size gives null.
	 */
	private static IMFClassicEV1 detectClassicEV1(NfcA nfca,Tag tag) {
		
		IMFClassicEV1 classicEV1 = null;
		IMFClassicEV1 detectedEV1 = null;
        boolean originalCard = false;
        // The six 0xFF bytes are used as key A for sector 0 on the 4K path.
        byte [] key_NewRamdom6={(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
        classicEV1 = MFClassicEV1.getClassicEV1(tag);

        try {			
            if(classicEV1 != null) {
            	int size = classicEV1.getSize();
               	if(size == 1024) {
               		// A false result leaves detectedEV1 null, and the card is then treated as
               		// plain Classic.
               		originalCard = classicEV1.doOriginalityCheck();
                    if(originalCard) {
                       	NxpLogUtils.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],210,(byte)-encodedTable[7]));
                       	detectedEV1 = classicEV1;
                    }
               	} else if(size == 4096) {
               		// The flag is true when the UID is 4 bytes long; in that case offset 8 of
               		// block 0 is checked, and otherwise offset 10.
               		boolean isSevenByteUidCard = (nfca.getTag().getId().length == 4)?true:false;
	                 //Authenticate sector 0 with ff:ff:ff:ff:ff:ff
	                 ((MFClassicEV1)classicEV1).getReader().connect();
	                 		                    
	                 ((MFClassicEV1) classicEV1).authenticateSectorWithKeyA(0, key_NewRamdom6);
	                 byte[] blockData = classicEV1.readBlock(0);
                     // Because the catch below takes every Exception, a clone found here is only
                     // logged and the method returns null.
                     boolean returnVal = ClassicCloneDetection.detectCloneCard(blockData);
                     if(returnVal) {
                    	 throw new CloneDetectedException(decodeString((byte)-encodedTable[501],735,(byte)encodedTable[135]));
                     }
                     int sakinsection0;
                     // A block shorter than 16 bytes yields 0, which matches neither accepted
                     // value.
                     if(blockData != null && blockData.length >= 16){
                    	 if(isSevenByteUidCard){
                    		 // The mask turns the signed byte into 0 to 255, so a stored 0xE3
                    		 // compares as 227 rather than -29.
                    		 sakinsection0 = blockData[8] & 0xFF;
                    	 }else{
                    		 sakinsection0 = blockData[10] & 0xFF;
                     	 }
                     }else{
                    	 sakinsection0 = 0x00;
                     }
	                 // Only 0xE3 or 0xE5 at the chosen offset confirm a 4K EV1.
	                 if(sakinsection0 == 0xE3 || sakinsection0 == 0xE5){
	                	 NxpLogUtils.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), decodeString((byte)-encodedTable[501],525,(byte)-encodedTable[7]));
	                	 detectedEV1 = classicEV1;
                 	}
                     
                     		
                     try{
	                   	 ((MFClassicEV1) classicEV1).getReader().close();
                     }catch(ReaderException e){
                    	 Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
                     }
               	} 
            } else {
               	NxpLogUtils.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]),decodeString((byte)encodedTable[135],132,(byte)encodedTable[249]));
            }
    		
		} catch (Exception e) {
			// Authentication, read and reader errors all end here; the card then counts as not
			// EV1.
			Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);				
		}
		try{
			// Closed once more whatever the outcome, since an exception can skip the close above.
			if(classicEV1 != null){
				((MFClassicEV1) classicEV1).getReader().close();
       		}
       	}catch(Exception e){
       		Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e.getMessage(),e);
       	}
		return detectedEV1;
	}
	
	/**
	 * This method will detect the card from the given Tag<br/>
	 * For more detail visit reference {@link Inxpnfcliblitecallback}
	 * @param tagI
	 * @see Tag
	 * */
	public void filterIntent(Tag tagI, Inxpnfcliblitecallback libCallback) throws CloneDetectedException{
		// The tag is stored before the null check, so a null argument clears the field and then
		// throws IllegalArgumentException.
		tag = tagI;
		// Set even though reader mode was not enabled, so a later filterIntent(Intent) skips
		// onNewTagDetected.
		readerModeEnabled = true;
		if(tag==null){
			throw new IllegalArgumentException(decodeString((byte)encodedTable[13],(short)(encodedTable[13]| 0x2f3),(byte)encodedTable[12]));
		}else{
			tag = tagI;
		}
		// Replaces the field callback, so later Handler messages also report to libCallback.
		callback = libCallback;
		if(callback!=null){
			((Nxpnfcliblitecallback) callback).onNewTagDetected(tag);
		}
		try {
			cardDetected = false;
			// As with the Intent variant, a CloneDetectedException propagates to the caller here
			// without an onCardNotSupported call.
			detectCard(libCallback);
		} catch (NullPointerException e) {
			closeTagConnections();
		} catch (ArrayIndexOutOfBoundsException e) {
			closeTagConnections();
		}
		if(!cardDetected){
			libCallback.onCardNotSupported(tag);
		}
	}//End of filterIntent method
	
	/**
	 * This method can used to register an {@link Activity} which will be be used for 
	 * the foreground dispatch for the {@link Tag}.
	 * @param activityitemp
	 * */
	public void registerActivity(Activity activityitemp){
		// Must come before the reader-mode and foreground-dispatch methods, which do nothing or
		// throw while activity is null.
		activity = activityitemp;
		// The library needs the activity together with the decoded key.
		nfcLib.registerActivity(activity, activityKey);
	}

	/**
	 * This method is used to start foreground dispatch for the activity.
	 * Call this method from {@code onResume}
	 * */
	public void startForeGroundDispatch() {
		if(activity!=null){
			// Targets the activity's own class with SINGLE_TOP, so a discovered tag is delivered
			// to the running instance as a new Intent instead of starting another one.
			Intent intent = new Intent(activity, activity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// The checker runs on its own thread; the adapter is read from it immediately after
			// start, and a null adapter skips dispatch.
			NfcStateChecker nfcstatechecker = new NfcStateChecker(activity);
			Thread checkerThread = new Thread(nfcstatechecker);
			checkerThread.start();
			
			NfcAdapter nfcAdapter = nfcstatechecker.getAdapter();
			if(nfcAdapter != null) {
				// Request code 0 and flags 0 are used.
				PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
	            // Null filters and tech lists send every discovered tag to this activity while it
	            // is in the foreground.
	            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	        }
		}
	}//End of startForegroundDispatch method

	/**
	 * This method is used to stop foreground dispatch for the activity.
	 * Call this method from {@code onPause}.
	 * */
	public void stopForeGroundDispatch() {
		if(activity!=null){
			// The adapter is looked up again from the application context, and nothing is done
			// when there is none.
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
	        if(nfcAdapter != null) { 
	            nfcAdapter.disableForegroundDispatch(activity);
	        }        
		}
	}//End of stopForegroundDispatch method

	/**
	 * This method is used to get the Library version.
	 * @return the library version
	 * */
	public static String getLibraryVersion(){
		// Decoded on every call and interned, so repeated calls return the same String instance.
		return decodeString((byte)encodedTable[394],(short)(encodedTable[394]| 0x11f),(byte)encodedTable[26]);
	}//End of getLibraryVersion method
	
	/**
	 * Throws only for a suspected clone. Authentication, read and reader errors are logged and the
	 * method returns normally, so detection carries on as Classic.
	 */
	private static void checkClassicClone(IMFClassic mifareClassic) throws CloneDetectedException{
		Exception ex = null;
		try {
			mifareClassic.getReader().connect();
			byte[] defaultKey = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
			try {
	               // Sector 0 is tried with the six 0xFF bytes as key A; on any failure the same
	               // bytes are tried as key B, and a second failure ends up in ex.
	               mifareClassic.authenticateSectorWithKeyA(0, defaultKey);
			} catch (Exception e) {
				// Key A failed, retry with key B
				mifareClassic.authenticateSectorWithKeyB(0, defaultKey);
			}
            byte[] blockData =  mifareClassic.readBlock(0);
            byte [] uid=mifareClassic.getUID();
            NxpLogUtils.d(decodeString((byte)-encodedTable[501],(short)encodedTable[4],(byte)encodedTable[9]),Utilities.dumpBytes(uid));
            // Only a 7-byte UID goes through checkNxpCard; 4-byte UIDs skip this test.
            if(uid.length==7 && ClassicCloneDetection.checkNxpCard(uid)){
				 throw new CloneDetectedException(decodeString((byte)-encodedTable[501],735,(byte)encodedTable[135]));
            }
            // The block 0 check applies to every UID length.
            boolean whiteCardDetected = ClassicCloneDetection.detectCloneCard(blockData);
            if(whiteCardDetected){
				 throw new CloneDetectedException(decodeString((byte)-encodedTable[501],735,(byte)encodedTable[135]));
            }
		} catch (Exception e) {
             // Every failure, a clone included, is kept so that the reader is closed before
             // anything is rethrown.
             ex = e;
		}
		try {
			mifareClassic.getReader().close();
        } catch (ReaderException e1) {
        	Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), e1.getMessage(), e1);
        }
		// A new CloneDetectedException is thrown after the close, so the original exception's
		// stack is not passed on.
		if (ex instanceof CloneDetectedException) {
			throw new CloneDetectedException(decodeString((byte)-encodedTable[501],735,(byte)encodedTable[135]));
		}
		if (ex != null) {
			Log.d(decodeString((byte)encodedTable[278],286,(byte)encodedTable[4]), ex.getMessage(), ex);
		}
	}
	/**
	 * This method can be used to enable the reader mode with the given callback.
	 * @param flags(value put into the reader mode options)
	 * @param callback(Callback invoked when a tag is discovered)
	 * @param flag(reader mode flags)
	 * @throws SmartCardException
	 * */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setNfcControllerMode(int flags, NfcAdapter.ReaderCallback callback, int flag) throws SmartCardException{
		// The caller supplies its own ReaderCallback and technology flags. No handler or library
		// callback is installed, so detectCard is not run for tags found this way.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(activity != null){				
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
				Bundle options = new Bundle();
				options.putInt(decodeString((byte)encodedTable[51],376,(byte)encodedTable[26]),flags);
				adapter.enableReaderMode(activity,callback,flag, options);
				// Still marks reader mode as on, so filterIntent(Intent) skips onNewTagDetected
				// afterwards.
				readerModeEnabled = true;
			}else{
				throw new RuntimeException(decodeString((byte)encodedTable[247],298,(byte)encodedTable[85]));
			}
		} else{
			throw new SmartCardException(decodeString((byte)encodedTable[34],595,(byte)-encodedTable[501]), 2);
		}
	}//End of setNfcControllerMode method

	// Decodes a string stored in the table as a running sum of byte deltas.
	private static String decodeString(int offset, int start, int length) { 

		// The result is always seven bytes longer than the length argument.
		length = length + 7;
		// Reading starts four entries after the given start index; the entries read must stay
		// inside the table.
		start = start + 4;
		// The first output byte comes only from the offset; every later byte adds one more table
		// entry. For example, offset x, start 10 and length 2 give 9 bytes: 116 minus x, then sums
		// over entries 14 to 21.
		int firstKey = 116 - offset;
		byte[] decoded = new byte[length];
		decoded[0] = (byte) firstKey;
		int primaryOffset = 0;

		for (primaryOffset = 0; primaryOffset < length - 1; primaryOffset++) {
			firstKey = firstKey + encodedTable[start];
			start++;
			// The running sum is kept in an int, and only its low 8 bits are stored for each byte.
			decoded[primaryOffset + 1] = (byte) firstKey;
		}

		// The hibyte constructor with 0 maps each byte to one char from 0 to 255. Interning makes
		// equal decodes share one instance.
		String decodedString = new String(decoded, 0).intern();
		return decodedString;

	}

}// End of NxpNfcLibLite class
