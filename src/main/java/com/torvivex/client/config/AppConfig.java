/*
 * A process-wide singleton that holds the forum database handle and runs the app's startup work.
 * initConfig opens the database, queues creation of the cache directories, sends device
 * information and starts a log upload, in that order. The remaining methods start or stop the
 * update service, close the database and delete downloaded install packages. The context given to
 * initConfig must be an Activity, because it is cast to one before getMobileInfo is called.
 */
package com.torvivex.client.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mdby.mobileinfo.MDBYMobileInfoGetMobileInfo;
import com.torvivex.client.activity281.UpdateService;
import com.torvivex.client.db.ForumDB;
import com.torvivex.client.http.DataService;
import com.torvivex.client.manager.FileManager;
import com.torvivex.client.task.AsyncTaskWithoutHandler;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.CommonUtil;

import java.io.File;

public class AppConfig {
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final AppConfig instance = new AppConfig();
	/**
	 * Stays null until openDB runs, which is why closeDB checks it; calling closeDB before openDB
	 * does nothing.
	 */
	private ForumDB forumDB = null;

	private AppConfig() {
	}

	public static final AppConfig getInstance() {
		return instance;
	}

	/**
	 * The database opens synchronously before the directory work is queued; a context that is not
	 * an Activity throws ClassCastException at the cast, after the database is already open.
	 */
	public void initConfig(Context context) {
		openDB(context);
		createCacheFloder(context);
		getMobileInfo((Activity) context);
		DataService.uploadLog(context);
	}

	/**
	 * 检查更新；
	 * 
	 * 
	 */
	public void checkUpdate(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("op", 1);// 检查版本操作
		context.startService(intent);// 开启更新服务
	}

	/**
	 * 关闭后台更新服务；
	 * 
	 * 
	 */
	public void closeService(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		// Any exception from stopService is swallowed, so this method never passes an error back
		// to its caller.
		try {
			context.stopService(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 打开数据库；
	 * 
	 * @param context
	 * 
	 */
	public void openDB(Context context) {
		// Each call builds a new ForumDB and replaces the handle held in the field.
		forumDB = new ForumDB(context);// 打开数据库
		forumDB.openDB();
	}

	/**
	 * 关闭数据库；
	 * 
	 * 
	 */
	public void closeDB() {
		if (forumDB != null) {
			forumDB.close();
		}
	}

	/**
	 * 创建缓存目录；
	 * 
	 * 
	 */
	public void createCacheFloder(Context context) {
		// The directory creation is registered as a callback and started by execute(0); the
		// callback ignores the integer it is given.
		AsyncTaskWithoutHandler task = new AsyncTaskWithoutHandler(context);
		task.registerCallback(new UserTask.TaskCallback<Integer, Void, Integer>() {
			@Override
			public Integer call(UserTask<Integer, Void, Integer> task,
					Integer[] params) throws Exception {
				File destDir = null;
				// The log directory is created whether or not there is an SD card; the SD
				// directories below are created only when CommonUtil.hasSDCard() is true, and
				// mkdirs results are not checked.
				if (!(destDir = new File(
						FileManager.getTorvivexDataDirPath("/log"))).exists()) {
					destDir.mkdirs();
				}
				if (CommonUtil.hasSDCard()) {
					if (!(destDir = new File(
							FileManager.getTorvivexSDDirPath("/pic/image")))
							.exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(
							FileManager.getTorvivexSDDirPath("/tmp"))).exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(
							FileManager.getTorvivexSDDirPath("/cover")))
							.exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(FileManager.getTorvivexSDDirPath("/apk")))
							.exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(
							FileManager.getTorvivexSDDirPath("/expression")))
							.exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(FileManager.getTorvivexSDDirPath("/pho")))
							.exists()) {
						destDir.mkdirs();
					}
					if (!(destDir = new File(
							FileManager.getTorvivexSDDirPath("/photo"))).exists()) {
						destDir.mkdirs();
					}
				}
				return 0;
			}
		});
		task.execute(0);
	}

	/**
	 * 获取用户手机信息；
	 * 
	 * @param activity
	 */
	public void getMobileInfo(Activity activity) {
		// 获取用户手机信息
		MDBYMobileInfoGetMobileInfo mobileInfo = new MDBYMobileInfoGetMobileInfo(
				activity);
		// 发送用户手机信息
		mobileInfo.sendMobileInfo();
	}

	public void clearAPKFile() {
		// With no SD card or no apk directory, nothing is deleted. Only direct children are
		// removed, and File.delete fails on a subdirectory that is not empty.
		if (CommonUtil.hasSDCard()) {
			File dir = new File(FileManager.getTorvivexSDDirPath("/apk"));
			if (dir.exists()) {
				// 删除安装包；
				File files[] = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		}
	}
}
