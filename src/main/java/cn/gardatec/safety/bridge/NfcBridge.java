/*
 * Reads NFC text tags while its activity is in the foreground and passes the decoded text to the
 * shared DeviceTag as an "nfc" reading. onCreate gets the adapter and a PendingIntent back to the
 * same activity class. onResume and onPause turn foreground dispatch on and off, and onNewIntent
 * parses the first record of the first NDEF message.
 */
package cn.gardatec.safety.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import cn.gardatec.safety.model.DeviceTag;
import cn.gardatec.safety.util.NFCTextRecord;

public class NfcBridge extends BaseBridge {
	private static final String TAG_TYPE = "nfc";

	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;

	private DeviceTag deviceTag;

	public NfcBridge(Context context) {
		super(context);
	}

	public NfcBridge(Context context, DeviceTag deviceTag) {
		super(context);

		this.deviceTag = deviceTag;
	}

	public void onCreate() {
		// getDefaultAdapter returns null on devices without NFC, and then pause and resume do
		// nothing.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(context);

		try {
			mPendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, context.getClass()), 0);
		} catch (Exception e) {
		}
	}

	public void onPause() {
		if (null != mNfcAdapter) {
			// The context must be an Activity, or this cast fails.
			mNfcAdapter.disableForegroundDispatch((Activity) context);
		}
	}

	protected void onResume() {
		if (null != mNfcAdapter) {
			// Null filters and tech lists send any tag found while in the foreground to this
			// activity.
			mNfcAdapter.enableForegroundDispatch((Activity) context,
					mPendingIntent, null, null);
		}
	}

	protected void onNewIntent(Intent intent) {
		try {
			Parcelable[] rawMessages = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			// Only the first record of the first message is read; an intent without NDEF data
			// throws here, and the catch below only prints the stack trace.
			NdefRecord[] records = ((NdefMessage) rawMessages[0]).getRecords();
			NdefRecord record = records[0];
			if (record != null) {
				NFCTextRecord nfcTextRecord = NFCTextRecord.parse(record);
				if (nfcTextRecord != null) {
					String code = nfcTextRecord.getText();
					deviceTag.tagDataChanged(context, code, TAG_TYPE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
