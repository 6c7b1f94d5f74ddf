/*
 * Reports whether the device has an active, connected network. When it does not, it shows an alert
 * dialog on the given context and then returns false. The caller passes an activity, because a
 * dialog is shown whenever the check fails.
 */
package pt.telnotec.accesscontrolapp.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.telnotec.accesscontrolapp.R;

public abstract class NetworkUtils {
    public static boolean checkInternetConnection(Context ctx) {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first.
        if (networkInfo != null && connMgr.getActiveNetworkInfo().isConnected())
            result = true;

        // The OK button only closes the dialog; the caller still gets false and decides what to
        // skip.
        if (!result)
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.internet_error_title)
                    .setMessage(R.string.internet_error_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        return result;
    }
}
