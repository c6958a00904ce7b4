/*
 * Turns a pushed JSON message into a system notification that opens AdViewActivity, and reports
 * each outcome to a remote server on a background thread. initPush asks PushService to register
 * when a network is up, and prepares a download folder on external storage. showAdView parses the
 * JSON through processJsonObj. showNofitication then skips, notifies, or notifies as an update,
 * depending on whether the address ends in .apk and whether the named package is installed. The
 * static nofitiIdMap is shared with AdViewActivity, which removes an ad's entry on click, so
 * repeat messages for one ad reuse one notification id until then.
 */
package com.fennetec.manage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.fennetec.android.service.PushService;
import com.fennetec.utils.SimpleCrypto;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息处理类
 */
public class AdManaage {

	/**
	 * This is the only show_type that showAdView displays; any other value is logged and dropped.
	 */
	public static final int SHOW_TYPE_NOTIFICATION = 0;
	public static final int IS_NOT_UPDATE_APK = 0;
	public static final int IS_UPDATE_APK = 1;
	public static final String ACTION_TYPE_WEBURL = "weburl";

	/**
	 * Result codes passed to reportedResult. 999 is the default for a shown notification. 997 and
	 * 998 replace it when the target package is already installed, and AdViewActivity sends 1000
	 * on click.
	 */
	public static final int RESULT_TYPE_APK_FOUND_NOT_INSTAL = 997;
	public static final int RESULT_TYPE_ERROR = 996;/* error */
	public static final int RESULT_TYPE_APK_FOUND_INSTAL = 998;
	public static final int RESULT_TYPE_TARGET = 999;/* 用来触发通知栏显示 */
	public static final int RESULT_TYPE_CLICK = 1000;/* 通知栏被点击 */
	public static final int RESULT_TYPE_DOWN = 1001;/* 文件下载完毕 */
	public static final int RESULT_TYPE_ADD = 1002;

	private static String TAG = "AdManage";

	/**
	 * Maps ad_id to notification id. showNofitication fills it and AdViewActivity removes entries
	 * on click; a stored id of 0 is treated as absent and reassigned.
	 */
	static public HashMap<String, Integer> nofitiIdMap = new HashMap<String, Integer>();

	/**
	 * The -1 default only survives a null JSON object, because optInt yields 0 for a missing key.
	 * So a message without show_type is shown as a notification.
	 */
	public int show_type = -1;
	public String action_type = "";
	public String address = "";
	public String title = "";
	public String content = "";
	public String ad_id = "";
	public String apkname = "";
	public int update_apk = IS_NOT_UPDATE_APK;

	/**
	 * Registration is attempted only with an active connection, but the download folder is created
	 * either way.
	 */
	public static void initPush(Context context) {

		if (isConnected(context)) {
			Intent intent = new Intent(context, PushService.class);
			intent.setAction("com.fennetec.android.intent.REGISTER");
			intent.putExtra("app", context.getPackageName());
			intent.putExtra("sender", "sender@mail.example");
			context.startService(intent);
		}
		createPath();
	}

	/**
	 * A null NetworkInfo means no active network, so the result is false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}else{
			return false;
		}

	}

	/**
	 * Nothing is created when external storage is not mounted, and the result of mkdirs is not
	 * checked.
	 */
	public static void createPath() {

		String path = "/KKDownApps";

		if (sdIsFound()) {

			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String kkpath = sdPath + path;
			File file = new File(kkpath);
			if (!file.isDirectory()) {
				file.mkdirs();// 创建文件夹
			}
		} else {
			Log.e(TAG, "sd card is not found !");
		}
	}

	/**
	 * Returns "<external storage>/KKDownApps/" with a trailing slash, or an empty string (never
	 * null) when storage is not mounted.
	 */
	public static String getDirectoryPaht() {
		String dirPath = "";
		if (sdIsFound()) {

			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String kkpath = sdPath + "/KKDownApps";
			File file = new File(kkpath);
			if (!file.isDirectory()) {
				file.mkdirs();// 创建文件夹
			}
			dirPath = kkpath + "/";

		}
		return dirPath;
	}

	public static boolean sdIsFound() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	public String toString() {

		return "msg_type:" + show_type + ", ad_id:" + ad_id + ", action_type:" + action_type + ", address:" + address + ", title:" + title + ", txt:" + content + ", apkname:" + apkname + ",update_apk:" + update_apk;
	}

	/************************************************** core ***********************************************************************************/

	public static void showAdView(Context context, String json, String reg_id, String app_id) {

		// Null, empty or whitespace-only JSON is rejected before parsing.
		if (context == null || isEmpty(json)) {
			Log.e(TAG, "------------- error --------------");
			return;
		}
		try {

			JSONObject jsonObject = new JSONObject(json);

			// processJsonObj never returns null, so show_type can be read directly.
			AdManaage adManaage = processJsonObj(jsonObject);
			switch (adManaage.show_type) {
			case SHOW_TYPE_NOTIFICATION:
				Log.i(TAG, "show no");
				showNofitication(context, adManaage, reg_id, app_id);
				break;
			default:
				Log.e(TAG, "--- msg_type -- error ------" + adManaage.show_type);
			}

		} catch (JSONException e) {
			Log.e(TAG, "--- jsonObject -- error --------------");
			return;
		}

	}

	public static boolean isEmpty(String str) {

		// Whitespace-only strings such as "  " also count as empty.
		return str == null || str.length() == 0 || str.trim().length() == 0;
	}

	/**
	 * Missing keys become "" or 0 through optString and optInt, so no field is ever null. Note
	 * that the JSON key "apk_name" fills apkname.
	 */
	public static AdManaage processJsonObj(JSONObject jsonObject) {
		AdManaage adManaage = new AdManaage();
		if (jsonObject != null) {
			adManaage.show_type = jsonObject.optInt("show_type");
			adManaage.action_type = jsonObject.optString("action_type");
			adManaage.address = jsonObject.optString("address");
			adManaage.content = jsonObject.optString("content");
			adManaage.title = jsonObject.optString("title");
			adManaage.ad_id = jsonObject.optString("ad_id");
			adManaage.apkname = jsonObject.optString("apk_name");
			adManaage.update_apk = jsonObject.optInt("update_apk");
		} else {
			Log.e(TAG, " jsonObject ------------- error ----null------");
		}
		return adManaage;
	}

	/**
	 * 显示通知栏消息
	 * 
	 * @param context
	 * @param adManaage
	 */
	public static void showNofitication(Context context, AdManaage adManaage, String reg_id, String app_id) {
		if (context == null || adManaage == null) {
			Log.e(TAG, " showNofitication ------------- error --------------");
			return;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int reportedCode = RESULT_TYPE_TARGET;
		// Both title and content must be non-blank or nothing is shown or reported.
		if (isEmpty(adManaage.content) || isEmpty(adManaage.title)) {
			Log.e(TAG, " text is null");
			return;
		}
		// The package check runs only when the address ends in .apk; apkname is the package name
		// looked up through PackageManager.
		if (checkAPK(adManaage.address) && checkAPKNameIsFound(context, adManaage.apkname)) {// 如果是APK
			// update_apk 0 means the installed app should not be offered again, so only 997 is
			// reported. Any other value goes on as an update and reports 998.
			if (adManaage.update_apk == AdManaage.IS_NOT_UPDATE_APK) {// 不更新
				reportedResult(adManaage.ad_id, reg_id, RESULT_TYPE_APK_FOUND_NOT_INSTAL);
				Log.i(TAG, "application is found and not update");
				return;
			} else {// 更新
				reportedCode = RESULT_TYPE_APK_FOUND_INSTAL;
				Log.i(TAG, "application is found and update");
			}
		}

		String tickerString = adManaage.content;
		if (isEmpty(adManaage.content)) {
			tickerString = adManaage.title;
		}

		// A new id is the current time in milliseconds mod 100000, so it falls in 0..99999; for
		// example, 1700000012345 gives 12345. An id of 0 is replaced on the next message for that
		// ad.
		if (nofitiIdMap.size() == 0 || nofitiIdMap.get(adManaage.ad_id) == null || nofitiIdMap.get(adManaage.ad_id) == 0) {

			nofitiIdMap.put(adManaage.ad_id, (int) (System.currentTimeMillis() % 100000));
		}
		int notifiId = nofitiIdMap.get(adManaage.ad_id);
		Notification notification = new Notification(android.R.drawable.sym_action_email, tickerString, System.currentTimeMillis());
		// Auto-cancel removes the notification when tapped; DEFAULT_ALL turns on the default
		// sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		// For a weburl action, isFinish is false, so AdViewActivity goes on to open the address.
		// The other branch sets it true, so the activity only reports the click and closes.
		if (ACTION_TYPE_WEBURL.equals(adManaage.action_type) && !isEmpty(adManaage.address)) {
			Intent intent = new Intent();
			intent.setAction("com.fennetec.manage.AdViewActivity");
			intent.addCategory(context.getPackageName());
			intent.putExtra("url", adManaage.address);
			intent.putExtra("ad_id", adManaage.ad_id);
			intent.putExtra("reg_id", reg_id);
			intent.putExtra("isFinish", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Using notifiId as the request code keeps PendingIntents of different ads apart.
			// FLAG_UPDATE_CURRENT refreshes the extras when the same ad arrives again.
			PendingIntent pintent = PendingIntent.getActivity(context, notifiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			setLatestEventInfo(notification, adManaage.title, adManaage.content, pintent);

			// Posting with an id already used for this ad replaces the earlier notification
			// instead of adding another.
			nm.notify(notifiId, notification);
			reportedResult(adManaage.ad_id, reg_id, reportedCode);

		} else {
			Intent intent = new Intent();
			intent.setAction("com.fennetec.manage.AdViewActivity");
			intent.addCategory(context.getPackageName());
			intent.putExtra("url", adManaage.address);
			intent.putExtra("ad_id", adManaage.ad_id);
			intent.putExtra("reg_id", reg_id);
			intent.putExtra("isFinish", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pintent = PendingIntent.getActivity(context, notifiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			setLatestEventInfo(notification, adManaage.title, adManaage.content, pintent);

			nm.notify(notifiId, notification);
			reportedResult(adManaage.ad_id, reg_id, reportedCode);
		}
	}

	/** What Notification.setLatestEventInfo, gone since Android 6, set. */
	private static void setLatestEventInfo(Notification notification, String title, String text, PendingIntent pintent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = pintent;
	}

	/**
	 * Each call starts its own thread and returns at once. The response code is only logged, and
	 * failures are logged without retry. Values are appended to the query string without URL
	 * encoding.
	 */
	static public void reportedResult(final String adId, final String regId, final int result) {
		new Thread() {
			public void run() {
				HttpURLConnection httpURLConnection = null;
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://report.service.example:8070/cgi-bin/reportad.py?");
				stringBuffer.append("adid=").append(adId).append("&");
				stringBuffer.append("result=").append(result).append("&");
				stringBuffer.append("regid=").append(regId).append("&");
				stringBuffer.append("token=");
				String token = "";
				try {
					// The token is SimpleCrypto.encrypt(regId, adId); if that throws, the generic
					// catch logs it and no request is sent.
					token = SimpleCrypto.encrypt(regId, adId);
					stringBuffer.append(token);
					URL url = new URL(stringBuffer.toString());

					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("GET");

					httpURLConnection.connect();
					// getResponseCode makes the request complete, so the report reaches the server
					// even though the body is never read.
					Log.i(TAG, result + "," + httpURLConnection.getResponseCode() + "," + adId);

				} catch (MalformedURLException e) {
					Log.e(TAG, " up url error ", e);
				} catch (IOException e) {
					Log.e(TAG, " time out error ", e);
				} catch (Exception e) {
					Log.e(TAG, " simple error ", e);
				} finally {
					// The connection is released on every path, including failures after it was
					// opened.
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
				}
			}
		}.start();
	}

	public static boolean checkAPK(String str) {
		String ptn = ".*(\\.(a|A)(p|P)(k|K))$";
		return str.matches(ptn);
	}

	public static boolean checkUrl(String str) {
		// Requires a letter scheme followed by "://", so an address without "//" fails.
		String ptn = "^[a-zA-z]+://.*";
		return str.matches(ptn);
	}

	/**
	 * Returns true only when PackageManager knows the package; an unknown name is caught and gives
	 * false.
	 */
	public static boolean checkAPKNameIsFound(Context context, String apkName) {
		boolean bool = false;

		try {
			context.getPackageManager().getApplicationInfo(apkName, 0);
			bool = true;
		} catch (PackageManager.NameNotFoundException e) {
			bool = false;
		}

		return bool;
	}
}
