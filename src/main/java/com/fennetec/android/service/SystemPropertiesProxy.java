/*
 * Reaches a hidden platform class by reflection. Any Exception while loading or calling
 * SystemProperties.get returns def.
 */
package com.fennetec.android.service;

import android.content.Context;

public class SystemPropertiesProxy {
	/** Reads an Android system property; gives def when it is absent or can't be read. */
	public static String get(Context context, String key, String def) {
		try {
			Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
