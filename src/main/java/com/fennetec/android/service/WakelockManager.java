/*
 * One shared instance holds the last lock set. Both accessors lock on it, so a lock set on one
 * thread is seen on another, and each set replaces the previous reference.
 */
package com.fennetec.android.service;

import android.os.PowerManager;

/** Holds the wake lock that MyAlarmReceiver takes until PushService has done its keep-alive. */
public class WakelockManager {
	private static final WakelockManager sInstance = new WakelockManager();
	private PowerManager.WakeLock mWakelock;

	public static WakelockManager getInstance() {
		return sInstance;
	}

	public synchronized PowerManager.WakeLock getWakelock() {
		return mWakelock;
	}

	public synchronized void setWakelock(PowerManager.WakeLock wakelock) {
		mWakelock = wakelock;
	}
}
