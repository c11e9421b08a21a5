package com.torvivex.client.manager;

import android.os.Environment;

public class FileManager {

	/** A folder in the app's data directory. */
	public static String getTorvivexDataDirPath(String sub) {
		return Environment.getDataDirectory() + "/data/com.torvivex.client" + sub;
	}

	/** A folder on the SD card. */
	public static String getTorvivexSDDirPath(String sub) {
		return Environment.getExternalStorageDirectory() + "/torvivex" + sub;
	}
}
