/*
 * Small helpers for requests: SD card state, the cookie kept in the private "torvivex"
 * preferences, the Referer and User-Agent values, and turning a map into form pairs.
 */
package com.torvivex.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.WebSettings;

import com.torvivex.client.config.TorvivexConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonUtil {
	private static final String PREFS_NAME = "torvivex";
	private static final String KEY_COOKIE = "cookie";

	public static boolean hasSDCard() {
		// Only the exact mounted state counts; mounted read-only does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getCookie(Context context) {
		// With no cookie saved this gives an empty string, never null.
		return getPreferences(context).getString(KEY_COOKIE, "");
	}

	public static void saveCookie(Context context, String cookie) {
		// commit writes synchronously, so a getCookie right after sees the new value.
		getPreferences(context).edit().putString(KEY_COOKIE, cookie).commit();
	}

	public static String getReferer(Context context) {
		// The context is unused; the referer is always the configured server base URL.
		return TorvivexConfig.SERVER_URL;
	}

	public static String _getDefaultUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	public static List<NameValuePair> constructPostParams(HashMap<String, String> extraParams) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The pairs follow the HashMap's iteration order, not insertion order.
		for (Map.Entry<String, String> entry : extraParams.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return params;
	}
}
