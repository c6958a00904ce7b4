package com.fennetec.android.service;

import java.util.Vector;

public class ServerAddressManager {
	private static final String DEFAULTADDRESS = "im.push.example:3000";
	private static final Vector<String> mSavedAddresses = new Vector<String>();
	private static int mCurrentAddress = 0;
	
	private static void GetAddresses() {
	}
	
	public static String GetAddress() {
		String address = "im.push.example:3000";
		try {
			if (mSavedAddresses.isEmpty()) {
				GetAddresses();
			}
			else {
				if (mCurrentAddress >= mSavedAddresses.size()) {
					GetAddresses();
				}
			}
		} catch (Exception e) {
			return address;
		}
		
		if (!mSavedAddresses.isEmpty() && mCurrentAddress < mSavedAddresses.size()) {
			address = mSavedAddresses.get(mCurrentAddress);
			mCurrentAddress++;
		}
		else {
			address = "im.push.example:3000";
		}
		
		return address;
	}
}
