package com.torvivex.client.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CookieUtils {

	/**
	 * Keeps the leading name=value of one Set-Cookie value, ended by ';' so that it can be
	 * appended to a stored cookie.
	 */
	public static String subCookie(String setCookie) {
		int end = setCookie.indexOf(';');
		return (end < 0 ? setCookie : setCookie.substring(0, end)) + ";";
	}

	/**
	 * Keeps the last value of each cookie name, once, each ended by ';'.
	 */
	public static String filterCookie(String cookies) {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (String pair : cookies.split(";")) {
			pair = pair.trim();
			if (pair.length() > 0) {
				pairs.put(pair.split("=", 2)[0], pair);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String pair : pairs.values()) {
			sb.append(pair).append(';');
		}
		return sb.toString();
	}
}
