/*
 * Feeds ad JSON to AdManaage.showAdView with reg id REG and the test package. It checks what
 * reaches the notification manager, the ReportServer process and the intents DeviceRun records.
 * DeviceRun.tick taps every new notification, so a posted ad is opened within the same await that
 * waits for its report.
 */
package com.fennetec.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fennetec.test.DeviceRun;
import com.fennetec.test.Stub;
import com.fennetec.utils.SimpleCrypto;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManaageTest {
	private final DeviceRun device = new DeviceRun();
	private Stub report;

	@Before
	public void startStandIn() throws Exception {
		report = new Stub("ReportServer");
	}

	@After
	public void stopStandIn() throws Exception {
		report.close();
	}

	/**
	 * show() always sends show_type 0 and action_type weburl. more appends further fields and must
	 * start with a comma.
	 */
	private void show(String adId, String address, String more) {
		AdManaage.showAdView(device.app, "{\"show_type\":0,\"action_type\":\"weburl\",\"title\":\"Title " + adId
				+ "\",\"content\":\"Text\",\"address\":\"" + address + "\",\"ad_id\":\"" + adId + "\"" + more + "}", "REG", "com.fennetec.test");
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void webAdIsPostedReportedAndOpensItsAddressOnTap() throws Exception {
		show("w1", "http://www.example.com/page", "");
		device.tick();
		assertEquals("Title w1", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The report token is the ad id encrypted with the reg id as seed. A 2-byte id pads to one
		// AES block, which gives 32 lowercase hex digits.
		String token = SimpleCrypto.encrypt("REG", "w1");
		assertTrue(token.matches("[0-9a-f]{32}"));
		// Both the 999 and the 1000 report must arrive, in either order.
		assertTrue(report.output(), device.await(() -> report.has("adid=w1 result=999 regid=REG token=" + token)
				&& report.has("adid=w1 result=1000 regid=REG token=" + token)));
		assertTrue(device.await(() -> device.asked.stream().anyMatch(intent ->
				Intent.ACTION_VIEW.equals(intent.getAction()) && "http://www.example.com/page".equals(intent.getDataString()))));

		// An address without a scheme is still reported with 1000, but it must not add a second
		// request to open anything.
		show("w2", "www.example.com/page", "");
		assertTrue(report.output(), device.await(() -> report.has("adid=w2 result=1000")));
		device.tick();
		assertEquals(1, device.asked.size());
	}

	@Test
	public void apkAdIsDownloadedOnTapAndAFailedDownloadReportsNothing() throws Exception {
		byte[] apk = "an apk".getBytes();
		// Port 0 picks a free port, and the handler sends the same 6 bytes with a matching length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		String site = "http://localhost:" + server.getAddress().getPort();
		try {
			show("a1", site + "/app.apk", ",\"apk_name\":\"com.example.absent\"");
			// 1001 is taken as the download report, since DownLoadService reports only after a
			// complete download.
			assertTrue(report.output(), device.await(() -> report.has("adid=a1 result=1001 regid=REG")));
			File file = new File(AdManaage.getDirectoryPaht(), "app.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertTrue(device.await(() -> device.asked.stream().anyMatch(intent ->
					"application/vnd.android.package-archive".equals(intent.getType()) && Uri.fromFile(file).equals(intent.getData()))));

			// No context serves this path, so the server answers 404 and getInputStream throws.
			// DownLoadService then logs the address and reports nothing.
			show("a2", site + "/missing.apk", "");
			assertTrue(device.await(() -> ShadowLog.getLogsForTag("DownLoadService").stream().anyMatch(log -> log.msg.contains("missing.apk"))));
			assertTrue(!report.has("adid=a2 result=1001"));
			// asked still holds only the first ad's installer request.
			assertEquals(1, device.asked.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void adForAnInstalledPackageIsPostedOnlyToUpdateIt() throws Exception {
		// apk_name is the app's own package, which is installed. With update_apk 0 the ad must
		// report 997 and post nothing; with update_apk 1 it must report 998 and post one
		// notification.
		show("i0", "http://localhost:1/test.apk", ",\"apk_name\":\"com.fennetec.test\",\"update_apk\":0");
		assertTrue(report.output(), device.await(() -> report.has("adid=i0 result=997")));
		assertTrue(notifications().isEmpty());
		show("i1", "http://localhost:1/test.apk", ",\"apk_name\":\"com.fennetec.test\",\"update_apk\":1");
		assertTrue(report.output(), device.await(() -> report.has("adid=i1 result=998")));
		assertEquals(1, notifications().size());
	}

	@Test
	public void textThatIsNoAdPostsNothing() throws Exception {
		// Neither text that isn't JSON nor JSON lacking title and address may post a notification.
		AdManaage.showAdView(device.app, "not json", "REG", "com.fennetec.test");
		AdManaage.showAdView(device.app, "{\"show_type\":0,\"content\":\"Text\",\"ad_id\":\"n1\"}", "REG", "com.fennetec.test");
		device.tick();
		assertTrue(notifications().isEmpty());
	}
}
