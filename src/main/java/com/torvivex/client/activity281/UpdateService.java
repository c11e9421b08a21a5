/*
 * Runs an update check as a started service. An intent with op 1 starts a background task that
 * reads the server's version.json and compares its versionCode with the installed one. When the
 * server's is higher, the task saves the apk from the given url to the SD card and opens the
 * package installer on it. The task stops the service however it ends.
 */
package com.torvivex.client.activity281;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.client.http.HttpDataUtil;
import com.torvivex.client.manager.FileManager;
import com.torvivex.client.task.AsyncTaskWithoutHandler;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 后台更新服务；op 1 checks the version and, when the server has a newer one, downloads and
 * installs it. It stops itself when done.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any op other than 1 stops the service at once.
		if (intent != null && intent.getIntExtra("op", 0) == 1) {
			checkVersion();
		} else {
			stopSelf();
		}
		// The system will not recreate the service after killing it, so a check cut short is not
		// retried until the next start.
		return START_NOT_STICKY;
	}

	private void checkVersion() {
		AsyncTaskWithoutHandler task = new AsyncTaskWithoutHandler(this);
		task.registerCallback(new UserTask.TaskCallback<Integer, Void, Integer>() {
			@Override
			public Integer call(UserTask<Integer, Void, Integer> task,
					Integer[] params) throws Exception {
				// The finally stops the service even when fetching, parsing or downloading throws.
				// The exception still reaches UserTask, which logs it and gives null.
				try {
					String data = HttpDataUtil.getData(TorvivexConfig.getVersionUrl());
					// A null from getData means no usable answer, so nothing is compared or
					// installed.
					if (data != null) {
						JSONObject version = new JSONObject(data);
						int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						// Only a strictly higher code updates. For example, 2 against an installed
						// 1 downloads; 1 against 1 does nothing.
						if (version.getInt("versionCode") > installed) {
							install(download(version.getString("url")));
						}
					}
				} finally {
					stopSelf();
				}
				return 0;
			}
		});
		task.execute(0);
	}

	/** Saves the apk in the SD card's apk folder under the URL's last segment. */
	private File download(String url) throws Exception {
		HttpResponse response = HttpDataUtil.executeRequest(HttpDataUtil.getHttpClient(),
				HttpDataUtil.getHttpGet(url, this));
		File dir = new File(FileManager.getTorvivexSDDirPath("/apk"));
		dir.mkdirs();
		// The file is named after the URL's last path segment, so ".../client-2.apk" becomes
		// apk/client-2.apk. FileOutputStream replaces any file already there.
		File apk = new File(dir, Uri.parse(url).getLastPathSegment());
		FileOutputStream out = new FileOutputStream(apk);
		try {
			response.getEntity().writeTo(out);
		} finally {
			FileUtil.ipStreamClose(out);
		}
		return apk;
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Starting an activity from a service's context needs FLAG_ACTIVITY_NEW_TASK, since there
		// is no calling task to join.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
