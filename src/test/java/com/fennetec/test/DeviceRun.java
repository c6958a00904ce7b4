/*
 * Each tick first sleeps 100 ms of real time, so socket and download threads make progress and
 * wall-clock alarms come due. It then fires those alarms and idles the main looper 100 ms so
 * broadcasts are delivered. Finally it drains the services, activities and notifications that this
 * work produced. The constructor's network, permission and storage setup must exist before the app
 * first runs. Tests share services, asked and the tick loop with run().
 */
package com.fennetec.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start (start.sh): plays the device's part for the app under Robolectric, never in the test run.
 * The network is up, READ_PHONE_STATE granted and external storage mounted; then every tenth of a
 * second due alarms fire, broadcasts arrive, started services are created and
 * handed their intents, started activities are created, and posted notifications are printed and tapped.
 * The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name: a service is created once and then gets each intent as a new start, as
	 * Android keeps one instance per service.
	 */
	public final Map<String, ServiceController<?>> services = new HashMap<>();
	public final List<Intent> asked = new CopyOnWriteArrayList<>();
	/**
	 * An identity set, so each Notification object is printed and tapped once, however many ticks
	 * see it.
	 */
	private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Counts up across all services, so every start gets a new id.
	 */
	private int startId;

	public DeviceRun() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		unlock();
		// run.seconds defaults to 300, which makes 3000 ticks, about five minutes.
		for (long ticks = Long.getLong("run.seconds", 300) * 10; ticks > 0; ticks--) {
			tick();
		}
	}

	public void unlock() {
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
	}

	/** Ticks until the condition holds, for ten seconds at most; tells whether it held. */
	public boolean await(BooleanSupplier condition) throws Exception {
		// 100 ticks make the ten seconds. The condition is checked once more after the last tick,
		// so it counts if that tick made it true.
		for (int ticks = 100; ticks > 0 && !condition.getAsBoolean(); ticks--) {
			tick();
		}
		return condition.getAsBoolean();
	}

	public void tick() throws Exception {
		Thread.sleep(100);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only alarms whose trigger time has passed on the real clock fire.
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		// Idling the main looper runs broadcasts and posted work, which may start the services,
		// activities and notifications handled below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				// An intent without a component is resolved through the package manager. One that
				// resolves to nothing is printed and skipped.
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			if (component == null) {
				System.out.println("No service for " + intent);
				continue;
			}
			ServiceController<?> service = services.get(component.getClassName());
			if (service == null) {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				services.put(component.getClassName(), service);
			}
			// The intent given to withIntent is the one this start delivers, and startId rises
			// with every start.
			service.withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			// Activities of the app itself are only created. Any other, such as an installer or a
			// browser, is recorded and not run.
			if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
				Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create();
			} else {
				System.out.println("Android is asked to start " + intent);
				asked.add(intent);
			}
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			if (shown.add(notification)) {
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "; tapped");
				// Sending the content intent acts as the user's tap.
				notification.contentIntent.send();
			}
		}
	}
}
