/*
 * Sends each file in the app's log folder to the server's upload URL in a background task. A file
 * is deleted only when upLoadFile gives a non-null answer, so logs the server never got stay in
 * place for another try.
 */
package com.torvivex.client.http;

import android.content.Context;

import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.client.manager.FileManager;
import com.torvivex.client.task.AsyncTaskWithoutHandler;
import com.torvivex.client.task.UserTask;

import java.io.File;

public class DataService {

	/**
	 * 上传日志；a file whose upload was answered is deleted, the others stay for the next start.
	 */
	public static void uploadLog(Context context) {
		AsyncTaskWithoutHandler task = new AsyncTaskWithoutHandler(context);
		task.registerCallback(new UserTask.TaskCallback<Integer, Void, Integer>() {
			@Override
			public Integer call(UserTask<Integer, Void, Integer> task,
					Integer[] params) throws Exception {
				// listFiles gives null when the folder is missing, which the check below turns
				// into no work.
				File[] files = new File(FileManager.getTorvivexDataDirPath("/log")).listFiles();
				if (files != null) {
					for (File file : files) {
						if (HttpDataUtil.upLoadFile(TorvivexConfig.getUploadLogUrl(),
								file.getPath()) != null) {
							// The delete's result is ignored; a file that survives it will be sent
							// again next time.
							file.delete();
						}
					}
				}
				return 0;
			}
		});
		task.execute(0);
	}
}
