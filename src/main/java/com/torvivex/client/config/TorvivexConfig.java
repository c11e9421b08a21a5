package com.torvivex.client.config;

/**
 * The forum server's addresses and the signed-in user.
 */
public class TorvivexConfig {
	/** The forum server's base URL; a run or a test points it at its own server. */
	public static String SERVER_URL = "http://localhost:8080";
	/** Nothing in this client signs in, so every request goes as the guest. */
	public static final String GUEST_UID = "0";

	public static String getUploadLogUrl() {
		return SERVER_URL + "/log/upload";
	}

	public static String getVersionUrl() {
		return SERVER_URL + "/version.json";
	}

	public static String getUid() {
		return GUEST_UID;
	}
}
