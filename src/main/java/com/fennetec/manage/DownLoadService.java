/*
 * Reads the url, ad_id and reg_id extras and downloads the file on a new thread. On success it
 * reports the download through AdManaage and asks the system to open the file as an APK. Each
 * start then stops the service by its own id.
 */
package com.fennetec.manage;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载广告中的应用, 完毕后交给安装程序
 */
public class DownLoadService extends Service {

	private static String TAG = "DownLoadService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		final String adId = intent.getStringExtra("ad_id");
		final String regId = intent.getStringExtra("reg_id");
		// The download runs off the main thread, where Android refuses network access.
		new Thread() {
			public void run() {
				File file = downLoad(url);
				if (file != null) {
					AdManaage.reportedResult(adId, regId, AdManaage.RESULT_TYPE_DOWN);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Needed because a service has no activity task to start in.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				// Stopping by startId stops the service only if no later start has arrived.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private File downLoad(String address) {
		HttpURLConnection httpURLConnection = null;
		File file = null;
		try {
			URL url = new URL(address);
			// The file is named after the last segment of the URL path, appended directly to
			// getDirectoryPaht(); a path ending in app.apk gives app.apk.
			file = new File(AdManaage.getDirectoryPaht() + new File(url.getPath()).getName());
			httpURLConnection = (HttpURLConnection) url.openConnection();
			long total = 0;
			// Resources open in order, so an HTTP error thrown by getInputStream comes before the
			// file is created.
			try (InputStream in = httpURLConnection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
				}
			}
			int length = httpURLConnection.getContentLength();
			// getContentLength gives -1 when the server sends no length, which skips this check. A
			// short body throws, so the partial file is deleted below.
			if (length >= 0 && total != length) {
				throw new IOException("got " + total + " of " + length + " bytes");
			}
			Log.i(TAG, "downloaded " + file);
			return file;
		} catch (IOException e) {
			Log.e(TAG, " download error " + address, e);
			if (file != null) {
				file.delete();
			}
			return null;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
}
