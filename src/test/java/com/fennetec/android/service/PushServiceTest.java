/*
 * Each test starts with PushService registered against the PushServer process on port 3000, after
 * a ten-minute interval is set and the device is unlocked. Tests type console lines to that server
 * and wait with DeviceRun.await. They call skip() before an action so that only server output
 * printed after it counts.
 */
package com.fennetec.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.fennetec.test.DeviceRun;
import com.fennetec.test.Stub;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final DeviceRun device = new DeviceRun();
	private Stub push;

	@Before
	public void unlockRegisters() throws Exception {
		// mInterval is static and counts seconds, so it is reset before every test.
		PushService.mInterval = 600;
		push = new Stub("PushServer");
		device.unlock();
		assertTrue(push.output(), device.await(() -> regId() != null));
	}

	@After
	public void stopStandIn() throws Exception {
		push.close();
	}

	private String regId() {
		return PreferenceManager.getDefaultSharedPreferences(device.app).getString("reg_id", null);
	}

	private PushService service() {
		return (PushService) device.services.get(PushService.class.getName()).get();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
	}

	private void fireAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void registrationSavesTheAccountAndGetsAChannel() {
		// The registered uid is cut from the server's output, so later lines can be matched to it.
		String uid = push.output().replaceAll("(?s).*registered uid (\\d+).*", "$1");
		assertTrue(push.output(), push.has("$$baseband$$") && push.has("login uid " + uid));
		assertTrue(push.has("channel uid " + uid + " com.fennetec.test sender@mail.example"));
		// Sixteen uppercase hex digits, two for each byte of the 8-byte reg id the server answers
		// with.
		assertTrue(regId().matches("[0-9A-F]{16}"));
		assertEquals(8 + 16, new File(device.app.getFilesDir(), "PrefsFile").length());
		assertEquals("127.0.0.1:3000", ServerAddressManager.GetAddress());
	}

	@Test
	public void pushesReachTheReceiverAndRtcSetsTheInterval() throws Exception {
		push.type("msg com.fennetec.test sender@mail.example hello there");
		assertTrue(device.await(() -> shadowOf(device.app).getBroadcastIntents().stream().anyMatch(intent ->
				"hello there".equals(intent.getStringExtra("message")) && intent.hasCategory("com.fennetec.test"))
				&& ShadowLog.getLogsForTag("UAReceiver").stream().anyMatch(log -> log.msg.equals("have msg"))));
		push.type("rtc 7");
		// The rtc value is in minutes: 7 gives 420 seconds.
		assertTrue(device.await(() -> PushService.mInterval == 420));
	}

	@Test
	public void alarmSendsAHeartbeatAndSetsTheNextAlarmAtTheInterval() throws Exception {
		push.type("rtc 2");
		assertTrue(device.await(() -> PushService.mInterval == 120));
		push.skip();
		fireAlarm();
		assertTrue(device.await(() -> push.has("heartbeat uid")));
		// The wake lock the alarm took must be released once the heartbeat has been sent.
		assertFalse(WakelockManager.getInstance().getWakelock().isHeld());
		// rtc 2 set 120 seconds, so the next alarm must be two minutes ahead, within one second of
		// test time.
		assertEquals(120_000, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);
	}

	@Test
	public void reconnectLogsInWithTheSavedAccountAndRegistersWhenRefused() throws Exception {
		push.type("drop");
		// drop closes the socket, and the service records no connection as 0, a value no handle
		// ever has.
		assertTrue(device.await(() -> service().mConnection == 0));
		push.skip();
		fireAlarm();
		assertTrue(device.await(() -> push.has("login uid")));
		assertFalse(push.has("registered"));

		// A new server process knows no earlier passwords, so the saved account's login is refused
		// and the service registers again.
		push.close();
		push = new Stub("PushServer");
		assertTrue(device.await(() -> service().mConnection == 0));
		fireAlarm();
		assertTrue(push.output(), device.await(() -> push.has("refused login uid") && push.has("registered uid")));
	}

	@Test
	public void networkLossCancelsTheAlarmAndItsReturnSetsIt() throws Exception {
		// Losing the network must cancel every alarm. The broadcast without the extra must bring a
		// heartbeat and exactly one alarm.
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		device.tick();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		push.skip();
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(device.await(() -> push.has("heartbeat uid")));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
}
