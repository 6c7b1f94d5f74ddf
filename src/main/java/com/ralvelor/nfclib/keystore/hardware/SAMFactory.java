/*
 * Connects the application to the SAM through a shared factory object. getSAM first requires the
 * library's activity to be registered, then stores the caller's context and callback and checks
 * that a helper package is installed. If the package is missing, a non-cancelable alert is shown
 * and a SAMException with code 2 is thrown; otherwise a SamCommunication built around the
 * factory's own SamConnectCallback is asked to connect. The alert texts, error messages and
 * package name are all built at run time by decodeString from the static encodedData table.
 */
package com.ralvelor.nfclib.keystore.hardware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.smartcardio.CardException;

import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;

/**
 * Factory that connects to the SAM.
 */
public class SAMFactory {

    /**
     * Created by getInstance and null until its first call.
     */
    private static SAMFactory instance = null;

    private Context context = null;

    /**
     * Package-private and replaced on every getSAM call that passes the activity check, so it
     * holds the callback of the latest request.
     */
    ISamConnectedCallback callback = null;
    
    /**
     * This method provides the one and only instance (Singleton) of the {@linkplain SAMFactory}.
     *
     * @return the shared instance
     */
    public static SAMFactory getInstance() {
        // The first call creates the object and later calls return it, though the package-private
        // constructor still lets classes in this package make others.
        if (instance == null) {
            instance = new SAMFactory();
        }

        return instance;
    }

    SAMFactory() {

    }

    /**
     * Built with each factory object and given this factory, so one connector serves every getSAM
     * call on that instance.
     */
    private SamCommunication.SamConnectCallback connector = new SamCommunication.SamConnectCallback(this);

    public void getSAM(Context context ,ISamConnectedCallback callback) throws SAMException {
        
    	// Without a registered activity the call returns quietly: context and callback stay
    	// unchanged and nothing connects or throws.
    	if(!NxpNfcLib.getInstance().isActivityRegistered())
    		return;
        
        this.context = context;

        this.callback = callback;
        
        if (!isSamAppInstalled(this.context)) {
        	
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
            // Title, message and button label all come from decodeString, so editing encodedData
            // or stringKeyOffset changes this text.
            dialog.setTitle(decodeString(encodedData[9], encodedData[47], (short) (encodedData[47] | 0x70)));
            dialog.setMessage(decodeString((byte) -encodedData[107], encodedData[42], (short) (stringKeyOffset + 32)));
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            // Back press or an outside touch does not close it; only the positive button does.
            dialog.setCancelable(false);

            dialog.setPositiveButton(decodeString(encodedData[6],
                    encodedData[20], (short) encodedData[87]),
            new DialogInterface.OnClickListener() {

				@Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Nothing to do; the dialog is only dismissed
                }

            });

            // The dialog is shown before the throw, so the caller receives code 2 while the alert
            // is still on screen.
            dialog.show();

            throw new SAMException(decodeString((byte) (encodedData[116] - 1), encodedData[6], (short) (encodedData[6] + 136)), 2);

        } else {
            SamCommunication connect = new SamCommunication(context, connector);

            try {
                connect.connect();
            } catch (CardException e) {
                // A connection failure is wrapped with its cause and code 3, which tells it apart
                // from the missing-package code 2.
                throw new SAMException(e, decodeString((byte) stringKeyOffset,
                        encodedData[6],
                        encodedData[6]), 3);
            }
        }
    }

    /**
     * Checks whether the required helper package is installed.
     *
     * @param context context used to query the package manager
     * @return true if the package is found
     */
    private static boolean isSamAppInstalled(Context context) {

        // getPackageInfo throws NameNotFoundException when no package of that name exists, and
        // that maps to false; the returned info is discarded.
        try {  
            context.getPackageManager().getPackageInfo(
                    (decodeString((byte) (encodedData[69] - 1), (byte) (encodedData[69] + 2), (short) (encodedData[28]))), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Signed byte steps read by decodeString; each string reads a consecutive run, so inserting
     * entries shifts every run at or after that point.
     */
    private static final byte[] encodedData = {
            ((byte) 62), ((byte) 21), ((byte) -18), ((byte) 48), ((byte) 44), ((byte) -1), ((byte) 0), ((byte) -9), ((byte) -2), ((byte) 17), ((byte) -84), ((byte) 38), ((byte) 27), ((byte) 8), ((byte) 3), ((byte) -7), ((byte) -1), ((byte) -54), ((byte) 0), ((byte) 28), ((byte) 12), ((byte) -2), ((byte) -63), ((byte) 70), ((byte) -12), ((byte) -3), ((byte) 10), ((byte) -13), ((byte) 16), ((byte) -3), ((byte) -2), ((byte) -12), ((byte) -51), ((byte) 53), ((byte) -2), ((byte) 17), ((byte) -14), ((byte) 14), ((byte) -13), ((byte) -4), ((byte) 3), ((byte) 1), ((byte) 13), ((byte) -5), ((byte) -12), ((byte) 13), ((byte) -13), ((byte) 6), ((byte) -2), ((byte) 13), ((byte) 28), ((byte) -7), ((byte) -4), ((byte) 18), ((byte) -14), ((byte) -69), ((byte) 73), ((byte) 5), ((byte) 5), ((byte) 1), ((byte) -19), ((byte) 11), ((byte) 0), ((byte) -76), ((byte) 84), ((byte) -12), ((byte) -3), ((byte) -69), ((byte) 35), ((byte) 30), ((byte) 17), ((byte) -14), ((byte) -18), ((byte) 19), ((byte) -4), ((byte) 3), ((byte) 1), ((byte) 13), ((byte) -37), ((byte) 20), ((byte) 13), ((byte) -13), ((byte) 6), ((byte) -2), ((byte) 13), ((byte) -82), ((byte) 65), ((byte) 15), ((byte) 0), ((byte) -4), ((byte) -3), ((byte) -6), ((byte) -2), ((byte) 19), ((byte) -11), ((byte) 6), ((byte) -1), ((byte) -78), ((byte) 70), ((byte) 9), ((byte) 3), ((byte) -82), ((byte) 85), ((byte) -2), ((byte) -10), ((byte) 5), ((byte) -7), ((byte) -71), ((byte) 84), ((byte) -12), ((byte) -3), ((byte) -69), ((byte) 51), ((byte) -18), ((byte) 12), ((byte) -45), ((byte) 33), ((byte) 15), ((byte) -7), ((byte) 42), ((byte) -69), ((byte) -14), ((byte) 37), ((byte) 5), ((byte) 1), ((byte) -19), ((byte) 11), ((byte) 0), ((byte) -11), ((byte) 19), ((byte) -11), ((byte) 6), ((byte) -1), ((byte) -78), ((byte) 33), ((byte) 43), ((byte) -7), ((byte) 13), ((byte) 2), ((byte) -83), ((byte) 30), ((byte) 17), ((byte) -14), ((byte) -18), ((byte) 19), ((byte) -4), ((byte) 3), ((byte) 1), ((byte) 13), ((byte) -37), ((byte) 20), ((byte) 13), ((byte) -13), ((byte) 6), ((byte) -2), ((byte) 13), ((byte) -82), ((byte) 73), ((byte) 10), ((byte) -83), ((byte) 78), ((byte) 1), ((byte) 5), ((byte) -84), ((byte) 73), ((byte) 5), ((byte) 5), ((byte) 1), ((byte) -19), ((byte) 11), ((byte) 0), ((byte) -7), ((byte) -1)
    };

    /**
     * Static and mutable; it serves as the length base of the connection-failure text and, plus
     * 32, as the start index of the alert message.
     */
    private static int stringKeyOffset = 14;

    /**
     * This method returns a decoded string
     *
     * @param lengthBase  string length minus two
     * @param firstChar   value of the first character minus 67
     * @param startIndex  start index in the table minus four
     * @return the decoded string
     */
    private static String decodeString(byte lengthBase, int firstChar, short startIndex) {

        // size must be at least 1: a negative size fails at allocation and zero fails on the first
        // write below.
        int size = lengthBase + 2;
        int offset = firstChar + 67;
        // Worked example: lengthBase 3 and startIndex 10 give 5 characters built from the 4 steps
        // at indices 14 to 17.
        int realOffset = startIndex + 4;
        byte[] tempBuff = new byte[size];

        int i, j;

        // The loop reads size - 1 steps and stores the final running value after it ends.
        for (i = 0, j = (size - 1); i != j; i++, realOffset++) {
            tempBuff[i] = (byte) offset;
            // offset is an int and can leave the byte range; the cast on store keeps only its low
            // 8 bits.
            offset += encodedData[realOffset];

        }

        tempBuff[i] = (byte) offset;

        // A high byte of 0 maps each byte to a char from 0 to 255; intern returns the pooled copy,
        // so equal results share one instance.
        String newString = new String(tempBuff, 0).intern();

        return newString;
    }

}
