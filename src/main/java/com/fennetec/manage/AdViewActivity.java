/*
 * Handles taps on an ad notification and never shows its own UI. It reports the click, clears the
 * ad's entry in nofitiIdMap, and then either closes, hands an .apk address to DownLoadService, or
 * opens the address with ACTION_VIEW. Every path ends in finish().
 */
package com.fennetec.manage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 处理广告通知的点击
 */
public class AdViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			String url = intent.getStringExtra("url");
			String id = intent.getStringExtra("ad_id");
			String regId = intent.getStringExtra("reg_id");
			boolean isFinish = intent.getBooleanExtra("isFinish", false);
			AdManaage.reportedResult(id, regId, AdManaage.RESULT_TYPE_CLICK);
			AdManaage.nofitiIdMap.remove(id);
			if (isFinish || !AdManaage.checkUrl(url)) {
				finish();
				return;
			}
			if (!AdManaage.isEmpty(url)) {
				if (AdManaage.checkAPK(url)) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					// setAction replaces ACTION_VIEW, so the service is found by this action and
					// category within the app's own package.
					it.setAction("com.fennetec.manage.DownLoadService");
					it.addCategory(getPackageName());
					it.setPackage(getPackageName());
					it.putExtra("url", url);
					it.putExtra("ad_id", id);
					it.putExtra("reg_id", regId);
					startService(it);
				} else {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
				}
			}
		}

		finish();
	}

}
