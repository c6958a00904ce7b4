/*
 * Dispatches push broadcasts by action. REGISTRATION stores the registration id in default
 * SharedPreferences, and RECEIVE passes the message with that stored id to AdManaage.showAdView.
 * ERROR is only logged, and USER_PRESENT re-runs initPush when the screen is unlocked.
 */
package com.fennetec.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 消息广播处理类
 */
public class UAReceiver extends BroadcastReceiver {

	private static final String TAG = "UAReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals("com.fennetec.android.intent.REGISTRATION")) {
			String registrationId = intent.getExtras().getString("registration_id");
			Log.i(TAG, String.format("registration id: %s", registrationId));
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor editor = sp.edit();
			editor.putString("reg_id", registrationId);
			// commit writes synchronously, so the id is stored before the receiver returns and
			// later messages can read it.
			editor.commit();
		}

		else if (intent.getAction().equals("com.fennetec.android.intent.RECEIVE")) {
			String msg = intent.getExtras().getString("message");
			Log.i(TAG, "have msg");
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Before any registration arrives, "0" is used as the id, and it is sent as regid in
			// reports.
			String reg_id = sp.getString("reg_id", "0");
			AdManaage.showAdView(context, msg, reg_id, context.getPackageName());

		}

		else if (intent.getAction().equals("com.fennetec.android.intent.ERROR")) {
			Log.i(TAG, " error =================== ");
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// The application context is passed, so the startService call in initPush is not tied
			// to this receiver's short-lived context.
			AdManaage.initPush(context.getApplicationContext());
			
		}
	}
}
