/*
 * The wake lock taken here has no timeout, so the device stays awake until the code that gets it
 * from WakelockManager releases it. The alarm is set again only when PushService.isRestartRtc() is
 * true.
 */
package com.fennetec.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/** The keep-alive alarm: wakes PushService for a heartbeat or a reconnect, and sets the next alarm. */
public class MyAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushService.DBG) Log.d(PushService.TAG, "Alarm fired");
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.TAG);
		wl.acquire();
		WakelockManager.getInstance().setWakelock(wl);

		Intent service = new Intent(context, PushService.class);
		service.putExtra("rtc", "rtc");
		context.startService(service);

		if (PushService.isRestartRtc()) {
			// The same request code and intent give the same PendingIntent each time, so set()
			// replaces any earlier alarm instead of adding one.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, MyAlarmReceiver.class), 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// mInterval counts seconds, so 600 puts the next alarm ten minutes ahead.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PushService.mInterval * 1000L, sender);
		}
	}
}
