/*
 * Returns server addresses as "ip:port" in turn, caching every IP the default host resolves to,
 * with a shared cursor; if resolution fails, it returns the default "host:port" string instead.
 */
package com.fennetec.android.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class ServerAddressManager {
	private static final String DEFAULTADDRESS = "im.push.example:3000";
	private static final Vector<String> mSavedAddresses = new Vector<String>();
	private static int mCurrentAddress = 0;
	
	private static void GetAddresses() throws UnknownHostException {
		String host = DEFAULTADDRESS.substring(0, DEFAULTADDRESS.lastIndexOf(':'));
		String port = DEFAULTADDRESS.substring(DEFAULTADDRESS.lastIndexOf(':') + 1);
		InetAddress[] addresses = InetAddress.getAllByName(host);
		mSavedAddresses.clear();
		for (InetAddress address : addresses) {
			mSavedAddresses.add(address.getHostAddress() + ":" + port);
		}
		mCurrentAddress = 0;
	}
	
	public static String GetAddress() {
		String address = DEFAULTADDRESS;
		try {
			if (mSavedAddresses.isEmpty()) {
				GetAddresses();
			}
			else {
				// Once every cached address has been returned, the host is resolved again and the
				// cursor restarts at zero, so with two IPs the calls return the first, the second,
				// then the first again.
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
			address = DEFAULTADDRESS;
		}
		
		return address;
	}
}
