/*
 * At boot completion, records an initial "unplugged" status row in a content provider, then starts
 * ExtDispService.
 */
package com.motorola.android.extdispservice;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ExtDispBootIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "ExtDispBootIntentReceiver";

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action is null-checked before comparing, and every broadcast other than boot
		// completion is ignored.
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "onReceive: ACTION_BOOT_COMPLETED");

			// init connection status of hdmi cable.
			initConnectionStatus(context);

			// The status row is inserted before the service is started.
			Intent extdispIntent = new Intent(context, ExtDispService.class);
			context.startService(extdispIntent);
		}

		return;
	}

	private void initConnectionStatus(Context context) {
		ContentValues values = new ContentValues();

		// initial for headset
		values.put("name", "headset");
		// The row written is the name/value pair name="headset", value="unplugged".
		values.put("value", "unplugged");

		context.getContentResolver().insert(Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"), values);

		return;
	}
}
