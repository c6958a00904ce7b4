package com.fennetec.android.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennetec.android.ClientProtocol;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	private static int mDefaultInterval = 600;
	private static final String FENNETEC_SERVICE = "com.fennetec.android.service";
    private static final String PREFS_NAME = "PrefsFile";
	public static final String TAG = "UAService";
    private static final String FENNETEC_INTENT_RECEIVE = "com.fennetec.android.intent.RECEIVE";
    private static final String FENNETEC_INTENT_REGISTRATION = "com.fennetec.android.intent.REGISTRATION";
    private static final String FENNETEC_INTENT_ERROR = "com.fennetec.android.intent.ERROR";
    private static final int UAPUSHMESSAGE = 3;
	private static final int UAPUSHGETCHANNELID = 6;
	public static int mInterval = mDefaultInterval;
	public static boolean DBG = false;
	private static boolean mRestartRtc = false;

	private NotificationManager mNM;
	private ConnectThread mThread;
    private String mIP = "203.0.113.88";
    private String mHost = "im.push.example";
    private int mPort = 3000;
    private boolean mIsKkpushServiceInstalled;
    private boolean mIsStandaloneService;
    
    // Network related members.
    protected long mId = 0;
    protected String mPassword = null;
    protected int mConnection = 0;
    protected byte[] mRecvBuffer = new byte[2048];
    Queue<String> mRequestQueue = new ConcurrentLinkedQueue<String>();
    
    public boolean isConnected() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();  
        return info != null && info.isConnected();
    }

	public class ConnectThread extends Thread {
		public ConnectThread() {
		}

		@Override
		public void run() {
			if (DBG) Log.i(TAG, "Enter connection thread.");

        	if (!isConnected()) {
        		Log.i(TAG, "ConnectThread: No network connection.");
        		return;
        	}
			
			try {
				mConnection = ClientProtocol.CreateConnection();
				String address = ServerAddressManager.GetAddress();
				mHost = address.substring(0, address.lastIndexOf(':'));
				mPort = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
		        
                // Perform DNS here (On non-blocking io. Android does not like
                // network operation in the main thread of an app).
				try {
					mIP = InetAddress.getByName(mHost).getHostAddress();
					Log.d(TAG, "DNS: -> " + mIP);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
	    		
		        int ret = ClientProtocol.Init(mConnection, mIP, mPort);
				if (DBG) Log.d(TAG, String.format("Init=%d\n", ret));
				
                boolean gotSavedUserInfo = CheckSavedUserInfo();
	    		if (gotSavedUserInfo == false) {
	    			Log.d(TAG, "No saved user info found");
	    			RegisterPushClient();
	    		}
	    		if (mId != 0) {
	    			if (DBG) Log.d(TAG, String.format("Login: mId=%d", mId));
	    			MessageDigest md = MessageDigest.getInstance("MD5");
		    		byte[] passwdMd5 = md.digest(mPassword.getBytes());
		    		StringBuilder passwd = new StringBuilder(passwdMd5.length * 2);
		    		for (byte b : passwdMd5) {
		    			passwd.append(String.format("%02X", b));
		    		}
	    			ret = ClientProtocol.Login(mConnection, mId, passwd.toString());
	    			if (DBG) Log.d(TAG, String.format("Login=%d\n", ret));
	    			
	    			if (ret == 0) {
	    				onLoggedIn();

	    				while (true) {
	    					ret = ClientProtocol.Recv(mConnection, mRecvBuffer, 86400);
	    					Log.d(TAG, String.format("Recv=%d",ret));
	    					if (DBG && ret > 0) Log.d(TAG, Arrays.toString(Arrays.copyOf(mRecvBuffer, Math.min(ret, mRecvBuffer.length))));
	    					if (ret > 0) {
	    						onRecv(ret);
	    						continue;
	    					}
	    					// Keep waiting on -994; any other result ends the connection.
	    					if (ret != -994) break;
	    				}
	    			}
	    			else {
	    				Log.d(TAG, "Login failed: " + ClientProtocol.GetErrmsg(mConnection));
	    				RegisterPushClient();
	    			}
	    		}
	    		
	    		ClientProtocol.Deinit(mConnection);
	        	mConnection = 0;

				onDisconnected();
			}
			catch (Exception e) {
				e.printStackTrace();
				ClientProtocol.Deinit(mConnection);
				mConnection = 0;
			}
		}
	}
	
	protected void onLoggedIn() {
		Log.d(TAG, "onLoggedIn");
		while (true) {
			String request = mRequestQueue.poll();
			if (request == null) break;
			
			if (DBG) Log.d(TAG, "Handling request: " + request);
			if (request.startsWith("register")) {
				String[] registerRequest = request.split(",");
				ClientProtocol.GetChannel(mConnection, mId, registerRequest[1], registerRequest[2]);
			}
		}
	}
	
	protected void SendPushMessage(String app, String sender, String message) {
		if (DBG) Log.d(TAG, "SendPushMessage");
		Intent msgIntent = new Intent(FENNETEC_INTENT_RECEIVE);
    	msgIntent.putExtra("sender", sender);
    	msgIntent.putExtra("message", message);
    	msgIntent.addCategory(app);
    	sendBroadcast(msgIntent, String.format("%s.permission.FENNETEC_MESSAGE", app));
	}
	
	protected void SendRegistrationID(String app, String sender, String regID) {
    	Intent regIntent = new Intent(FENNETEC_INTENT_REGISTRATION);
    	regIntent.putExtra("sender", sender);
    	regIntent.putExtra("registration_id", regID);
    	regIntent.addCategory(app);
    	sendBroadcast(regIntent, String.format("%s.permission.FENNETEC_MESSAGE", app));
	}
	
	protected void SendErrorMessage(String app, String sender, String errMsg) {
		SendPushMessage(app, sender, errMsg);
	}
	
	public static String getHexString(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++) {
        	result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
     }
	
	protected boolean CheckSavedUserInfo() {
		boolean gotSavedUserInfo = false;
		
		try {
			// Retrieve saved user info: ID and password.
			byte[] idArray = new byte[8];
			FileInputStream fis = openFileInput(PREFS_NAME);
            fis.read(idArray, 0, 8);
            mId = 0;
            for (int i = 0; i < 8; i++) {
            	mId = (mId << 8) + (idArray[i] & 0xFF);  
            }

            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = fis.read()) != -1) {
               sb.append((char) c);
            }
            fis.close();
            mPassword = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			mId = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mId != 0) {
			Log.d(TAG, "Found saved user information.");
			gotSavedUserInfo = true;
		}
		
		return gotSavedUserInfo;
	}
	
	protected void RegisterPushClient() {
		if (mConnection == 0) return;
		
		String key = GetKey();
		if (DBG) Log.d(TAG, "Register: " + key);
		String apkVersion = GetApkVersion();
		String clientInfo = GetClientInfo();
		ClientProtocol.Register(mConnection, key, apkVersion, clientInfo);
		int ret = ClientProtocol.Recv(mConnection, mRecvBuffer, 30);

		if (ret > 0) {
			// Parse the registration response that follows the 6-byte header.
			int start = 6;
			// result -> Next Offset
			int respCode = 0;			
			for (int index = 0; index < 2; index++) {
				respCode = (respCode << 8) + (mRecvBuffer[start++] & 0xff);
			}
			// Uid -> Next Offset
			long uid = 0;			
			for (int index = 0; index < 4; index++) {
				uid = (uid << 8) + (mRecvBuffer[start++] & 0xff);
			}
			// password length -> Next Offset
			int passwordLen = 0;			
			for (int index = 0; index < 2; index++) {
				passwordLen = (passwordLen << 8) + (mRecvBuffer[start++] & 0xff);
			}
			if (start + passwordLen > Math.min(ret, mRecvBuffer.length)) {
				Log.e(TAG, String.format("Register response too short: %d", ret));
				return;
			}
			// password -> Next Offset
			byte[] arrPassword = new byte[passwordLen];
			for (int index = 0; index < arrPassword.length; index++) {
				arrPassword[index] = mRecvBuffer[start++];			
			}
			String password = new String(arrPassword);

			if (respCode == 0) {
				if (DBG) Log.i(TAG, String.format("register succeed: uid=%d", uid));
				
				SaveAccount(uid, password);
			}
			else {
				Log.e(TAG, String.format("Register failed: %d", respCode));
			}
		}
		else {
			Log.e(TAG, String.format("Register Recv failed %d", ret));
		}
	}
	
	private void SaveAccount(long uid, String password) {
		mId = uid;
		mPassword = password;

		try {
			FileOutputStream fos = openFileOutput(PREFS_NAME, Context.MODE_PRIVATE);
			fos.write(ByteBuffer.allocate(8).putLong(mId).array());
			fos.write(mPassword.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String GetClientInfo() {
		String version = Build.VERSION.RELEASE + "," + Integer.toString(Build.VERSION.SDK_INT);
		String model = Build.MODEL;
		String baseband = SystemPropertiesProxy.get(PushService.this, "gsm.version.baseband", "baseband");
		String device = Build.DEVICE;

		return version + "$$" + model + "$$" + baseband + "$$" + device;
	}
	
	private String GetApkVersion() {
		String versionName = "Unknown";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	private String GetKey() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		String subscriberId = telephonyManager.getSubscriberId();
		if (deviceId == null && subscriberId == null)
			deviceId = UUID.randomUUID().toString();
		deviceId = (deviceId == null ? " " : deviceId);
		subscriberId = (subscriberId == null ? " " : subscriberId);
		
		String packageName = getPackageName();
		
		return deviceId + "$$" + subscriberId + "$$" + packageName;
	}

	protected void onRecv(int len) {
		Log.i(TAG, "OnRecv()");
		if (len > mRecvBuffer.length) {
			len = mRecvBuffer.length;
		}
		
		int type = ClientProtocol.GetRespCmd(mConnection);
		if (type == UAPUSHMESSAGE) {
			if (DBG) Log.d(TAG, "PUSHMESSAGE");
			char msgType = (char) mRecvBuffer[10];
			if (DBG) Log.d(TAG, "msgType = " + Byte.toString((byte) msgType));

			String appid = null;
			String senderid = null;
			String msg = null;
			if (msgType == '\u0000' || msgType == '\u0002') {
				if (len > 6) {
					// Payload from offset 17: appid '\n' senderid '\n' message.
					int index, start;
					index = start = 17;
					for (index = start; index < len; index++) {
						if (mRecvBuffer[index] == '\n') break;
					}
					appid = new String(mRecvBuffer, start, index - start);
					if (DBG) Log.d(TAG, String.format("appid: %s", appid));

					start = ++index;
					for (index = start; index < len; index++) {
						if (mRecvBuffer[index] == '\n') break;
					}
					senderid = new String(mRecvBuffer, start, index - start);
					if (DBG) Log.d(TAG, String.format("senderid: %s", senderid));

					start = ++index;
					if (start < len) {
						if (DBG) Log.d(TAG, String.format("message len: %d", len - start));
						msg = new String(mRecvBuffer, start, len - start);
						if (DBG) Log.d(TAG, String.format("message: %s", msg));
					}
					
					if (appid != null && senderid != null && msg != null) {
						SendPushMessage(appid, senderid, msg);
					}
				}
			}
			else if (mRecvBuffer[10] == '\u0003') {
				int start = 15;

				int messageLength = 0;
				for (int index = 0; index < 2; index++) {
					messageLength += (0xff & mRecvBuffer[start + index]) << (2 - 1 - index) * 8;
				}
				start += 2;
				if (start + messageLength > len) {
					Log.e(TAG, String.format("Message length out of range: %d", messageLength));
					return;
				}
				
				String json = new String(mRecvBuffer, start, messageLength);
				if (DBG) Log.d(TAG, "Got dd json: " + json);
				
				try {
					JSONObject jsonObj = new JSONObject(json);
					int rtcInterval = jsonObj.getInt("rtc");
					if (DBG) Log.d(TAG, "Update rtc interval to " + Integer.toString(rtcInterval) + "m");
					mInterval = rtcInterval * 60;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// PUSHGETCHANNELID
		else if (type == UAPUSHGETCHANNELID) {
			if (DBG) Log.d(TAG, "PUSHGETCHANNELID");

			// Collect returned info from received message.
			int index, start = 6;
			
			// result -> Next Offset
			int respCode = 0;			
			for (index = 0; index < 2; index++) {
				respCode = (respCode << 8) + (mRecvBuffer[start + index] & 0xff);
			}
			if (DBG) Log.d(TAG, String.format("respCode=%d", respCode));
			start += 2;

			// Uid -> Next Offset
			long uid = 0;			
			for (index = 0; index < 4; index++) {
				uid = (uid << 8) + (mRecvBuffer[start + index] & 0xff);
			}
			if (DBG) Log.d(TAG, String.format("uid=%d", uid));
			start += 4;
			
			// registrationID -> Next Offset
			byte[] arrRegID = new byte[8];
			for (index = 0; index < arrRegID.length; index++) {
				arrRegID[index] = mRecvBuffer[start + index];			
			}
			StringBuilder hex = new StringBuilder(arrRegID.length * 2);
			for (byte b : arrRegID) {
				hex.append(String.format("%02X", b & 0xff));
			}
			String regID = hex.toString();
			if (DBG) Log.d(TAG, "registration ID: " + regID);
			start += arrRegID.length;

			// packageName -> Next Offset
			byte[] arrAppName = new byte[100];
			for (index = 0; index < arrAppName.length; index++) {
				if (mRecvBuffer[start + index] == 0) break;
				arrAppName[index] = mRecvBuffer[start + index];			
			}
			String appName = new String(arrAppName, 0, index);
			if (DBG) Log.d(TAG, "package name: " + appName);
			start += arrAppName.length;

			// senderID -> Next Offset
			byte[] arrSenderID = new byte[30];
			for (index = 0; index < arrSenderID.length; index++) {
				if (mRecvBuffer[start + index] == 0) break;
				arrSenderID[index] = mRecvBuffer[start + index];			
			}
			String senderID = new String(arrSenderID, 0, index);
			if (DBG) Log.d(TAG, "sender ID: " + senderID);

			if (DBG) Log.d(TAG, appName + ", " + senderID + ", " + regID);

			if (respCode == 0) {
				SendRegistrationID(appName, senderID, regID);
			}
			else {
				SendErrorMessage(appName, senderID, String.format("registration failed: %d", respCode));
			}
		}
	}
	
	protected void onDisconnected() {
		Log.d(TAG, "onDisconnected");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (DBG) Log.i(TAG, "PushService onCreate()");
		
		CheckIfStandaloneService();
		CheckIfStandaloneServiceInstalled();
		MoniterNetworkStatus();
		
		if (isConnected()) {
			mThread = new ConnectThread();
			mThread.start();
			
			startRtc();
		}
		else {
	    	Log.i(TAG, "onCreate: No network connection.");
		}
	}
	
	private void CheckIfStandaloneServiceInstalled() {
		try {
			getPackageManager().getPackageInfo(FENNETEC_SERVICE, PackageManager.GET_META_DATA);
			mIsKkpushServiceInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			mIsKkpushServiceInstalled = false;
		}
	}
    
    private void CheckIfStandaloneService() {
    	if (getPackageName().equals(FENNETEC_SERVICE)) {
    		mIsStandaloneService = true;
    	}
    	else {
    		mIsStandaloneService = false;
    	}
    }
    
    private void MoniterNetworkStatus() {
    	IntentFilter mNetworkStateChangedFilter = new IntentFilter();
    	mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	   boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            	   onNetworkToggle(connected);
               }
           }
        };
        registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
    }
    
    protected void onNetworkToggle(boolean enabled) {
    	Log.d(TAG, "onNetworkToggle: " + Boolean.toString(enabled));
    	
    	if (enabled) {
    		rtcKeepAlive();
			startRtc();
    	}
    	else {
    		stopRtc();
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "Received start id " + startId + ": " + intent);
    	
    	Bundle bundle = null;
    	String action = null;
    	if (intent != null) {
	    	bundle = intent.getExtras();
	        action = intent.getAction();
    	}
        
        if (action != null) {
        	Log.i(TAG, String.format("onStartComand: %s", action));
        	if ("com.fennetec.android.intent.REGISTER".equals(action)) {
        		handleRegisterRequest(bundle);
        	}
        	else if ("com.fennetec.android.intent.UNREGISTER".equals(action)) {
        		String app = bundle.getString("app");
        		Log.i(TAG, app);
        	}
        }

        if (bundle != null) {
	        String rtc = bundle.getString("rtc");
	        if (rtc != null) {
	        	rtcKeepAlive();
	        }
        }
        
        return START_STICKY;
    }
    
    private void handleRegisterRequest(Bundle bundle) {
    	String app = bundle.getString("app");
    	String sender = bundle.getString("sender");
    	if (DBG) Log.i(TAG, String.format("app, sender: %s %s", app, sender));
    	
    	if (mConnection == 0) {
    		enqueRegisterRequest(app, sender);
    		restartConnectThread();
    	}
    	else {
    		int ret = ClientProtocol.GetChannel(mConnection, mId, app, sender);
			if (ret <= 0) {
				enqueRegisterRequest(app, sender);
				restartConnectThread();
			}
    	}
    }
    
    private void enqueRegisterRequest(String app, String sender) {
    	mRequestQueue.offer("register," + app + "," + sender);
    }
    
    private void restartConnectThread() {
		if (mThread != null) {
			if (!mThread.isAlive()) {
				try {
					mThread.join();
		    		mThread = new ConnectThread();
		    		mThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			try {
				mThread = new ConnectThread();
	    		mThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    private void startRtc(int interval, boolean restartRtc) {
        mRestartRtc = restartRtc;
        if (DBG) Log.d(TAG, "starRtc");
    	Intent intent = new Intent(PushService.this, MyAlarmReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(PushService.this, 0, intent, 0);
    	
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	calendar.add(Calendar.SECOND, interval);
    	
    	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    	if (DBG) Log.i(TAG, String.format("Alarm started with interval: %ds", interval));
    }
    
    private void startRtc() {
    	startRtc(mInterval, true);
    }
    
    private void stopRtc() {
    	mRestartRtc = false;
    	if (DBG) Log.d(TAG, "stopRtc");
        
    	Intent intent = new Intent(PushService.this, MyAlarmReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(PushService.this, 0, intent, 0);
    	
    	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	am.cancel(sender);
    }
    
    public static boolean isRestartRtc() {
		return mRestartRtc;
	}

	private void rtcKeepAlive(){
        try {
        	if (DBG) Log.d(TAG, "RTC Intent");
			if (mConnection == 0) {
				if (mThread == null) {
		    		mThread = new ConnectThread();
		    		mThread.start();
				}
				else {
					if (!mThread.isAlive()) {
						mThread.join();
						mThread = new ConnectThread();
						mThread.start();
					}
				}
			}
			else {
				ClientProtocol.Heartbeat(mConnection, mId);
			}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	PowerManager.WakeLock wl = WakelockManager.getInstance().getWakelock();
        	if (wl != null) {
        		if (wl.isHeld()) {
        			wl.release();
        		}
    			Log.d(TAG, "Release wake lock");
        	}
        }
    }
}
