package com.ralvelor.nfcliblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runnable which checks the presence of a NFC Adapter and if the NFC is ON. If NFC is OFF, or the check
 * times out, it shows a dialog box with a button to switch to the wireless Settings, which gives the user an
 * option to turn the NFC ON.
 */
final class NfcStateChecker implements Runnable {

	/**
	 * Message codes sent to the handler; each result goes through the main-thread handler so the
	 * dialog is built there.
	 */
	private final static int STATECHECK_OK = 0;
	private final static int STATECHECK_OFF = 1;
	private final static int STATECHECK_TIMEOUT = 2;

	private NfcAdapter adapter = null;
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Static, so every instance shares the last Activity passed to a constructor.
	 */
	private static Activity activity;
	/**
	 * Set by the handler after the first message; later messages then show no dialog, so only one
	 * of the result and timeout can raise it.
	 */
	private boolean responded = false;
	private boolean active = true;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public final void handleMessage(final Message msg) {
			// A message still queued when the activity finishes finds no window for a dialog.
			if (activity.isFinishing()) {
				active = false;
			}
			// Code -1, sent when there is no adapter, matches no case and only marks the check as
			// answered.
			switch (msg.what) {
			case STATECHECK_OK:
				break;

			case STATECHECK_OFF:
				if (active && !responded) {
					showNfcDialog(msg.what);
				}
				break;

			case STATECHECK_TIMEOUT:
				if (active && !responded) {
					showNfcDialog(msg.what);
				}
				break;
			}
			responded = true;
		}
	};

	/**
	 * Constructor of NfcStateChecker.
	 * @param act - Activity used for the adapter lookup and the dialog
	 */
	public NfcStateChecker(final Activity act) {
		NfcStateChecker.activity = act;
		active = true;
	}

	@Override
	public final void run() {
		Message m = new Message();
		m.what = STATECHECK_TIMEOUT;
		// Timeout message fires after 1000 ms unless a result message was handled first and set
		// responded.
		handler.sendMessageDelayed(m, 1000);

		adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null)
			handler.sendEmptyMessage(-1);
		else if (!adapter.isEnabled())
			handler.sendEmptyMessage(STATECHECK_OFF);
		else
			handler.sendEmptyMessage(STATECHECK_OK);
		// Releases getAdapter, which otherwise waits up to 3000 ms.
		latch.countDown();
	}

	/**
	 * To display the NFC off or timeout dialog box.
	 * @param i
	 */
	final void showNfcDialog(final int i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (i == STATECHECK_OFF) {
			builder.setTitle("NFC off").setMessage("NFC off");
		} else {
			builder.setTitle("NFC timeout").setMessage("NFC timeout");
		}

		builder.setPositiveButton(
				"Settings",
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(intent);
						dialog.dismiss();
						// Clearing responded lets the next pending message show the dialog again.
						responded = false;
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Method points to the current Nfc Adapter.
	 * @return NfcAdapter, or null if the wait was interrupted
	 */
	public final NfcAdapter getAdapter() {
		// Skips the wait once the handler has answered; the latch may still be closed if only the
		// timeout message arrived.
		if (!responded) {
			try {
				latch.await(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return adapter;
	}
}
