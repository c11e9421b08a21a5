/*
 * Checks start-up and shutdown on Robolectric against a ForumServer in a temporary folder. The
 * tests cover the database, the SD folders, the old apk, the log upload and the update service
 * request. They also check that without a card only the log folder is made, and that a log whose
 * upload fails stays. Background tasks run inline, so their effects can be asserted as soon as the
 * call returns.
 */
package com.torvivex.client.activity281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import com.torvivex.client.config.AppConfig;
import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.client.db.ForumDB;
import com.torvivex.client.http.DataService;
import com.torvivex.client.manager.FileManager;
import com.torvivex.server.ForumServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder forumRoot = new TemporaryFolder();
	/**
	 * This is the same folder DataService reads: the data directory's
	 * data/com.torvivex.client/log.
	 */
	private final File logDir = new File(FileManager.getTorvivexDataDirPath("/log"));

	@Before
	public void runTasksAtOnce() {
		// Makes each AsyncTask run on the calling thread, so uploads finish before setup or
		// uploadLog returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void removeDataFolders() {
		for (File file : logDir.listFiles()) {
			file.delete();
		}
		// Only folders left empty go, up to /data.
		for (File dir = logDir; dir != null; dir = dir.getParentFile()) {
			// File.delete fails on a folder that still holds anything, so this walk stops removing
			// at the first shared parent. The loop ends when getParentFile reaches null above the
			// root.
			dir.delete();
		}
	}

	@Test
	public void startWithCardOpensDbMakesFoldersSendsLogsAndChecksForUpdate() throws Exception {
		// SD folders and the apk cleanup need the card reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logDir.mkdirs();
		Files.write(new File(logDir, "crash.log").toPath(), "boom".getBytes());
		// This apk is planted so the test can see the start-up cleanup remove it.
		File oldApk = new File(FileManager.getTorvivexSDDirPath("/apk/old.apk"));
		oldApk.getParentFile().mkdirs();
		oldApk.createNewFile();
		try (ForumServer server = new ForumServer(forumRoot.getRoot())) {
			TorvivexConfig.SERVER_URL = server.url();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			Application app = controller.get().getApplication();

			// The database helper is a private field of AppConfig, so it is read by reflection.
			ForumDB forumDB = ReflectionHelpers.getField(AppConfig.getInstance(), "forumDB");
			SQLiteDatabase db = forumDB.getWritableDatabase();
			// The database must be the app's own forum.db, not a file on the card.
			assertEquals(app.getDatabasePath("forum.db").getPath(), db.getPath());
			for (String sub : new String[] {"/pic/image", "/tmp", "/cover", "/apk", "/expression", "/pho", "/photo"}) {
				assertTrue(sub, new File(FileManager.getTorvivexSDDirPath(sub)).isDirectory());
			}
			assertFalse(oldApk.exists());
			assertTrue(ShadowLog.getLogsForTag("MobileInfo").get(0).msg.contains(Build.MODEL));

			// An empty log folder shows the upload was answered and the file deleted.
			assertEquals(0, logDir.list().length);
			File[] uploads = new File(forumRoot.getRoot(), "uploads").listFiles();
			assertEquals(1, uploads.length);
			String upload = new String(Files.readAllBytes(uploads[0].toPath()));
			// The single upload is the multipart body, which carries both the log text and a uid
			// part.
			assertTrue(upload, upload.contains("boom") && upload.contains("name=\"uid\""));

			// The start only requests the service; here its intent is checked but the service is
			// not run.
			Intent update = shadowOf(app).getNextStartedService();
			assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
			assertEquals(1, update.getIntExtra("op", 0));

			controller.destroy();
			// Destroy must stop that same service and close the database.
			assertEquals(update.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
			assertFalse(db.isOpen());
		}
	}

	@Test
	public void withoutCardOnlyTheLogFolderIsMade() {
		// The card is never set mounted here, so only the data-directory log folder should appear.
		AppConfig.getInstance().createCacheFloder(RuntimeEnvironment.getApplication());
		assertTrue(logDir.isDirectory());
		assertFalse(new File(FileManager.getTorvivexSDDirPath("")).exists());
	}

	@Test
	public void unansweredLogStaysForTheNextStart() throws Exception {
		logDir.mkdirs();
		File log = new File(logDir, "crash.log");
		log.createNewFile();
		// A server started and then closed gives a URL with nothing listening, so the upload gets
		// no answer.
		ForumServer closed = new ForumServer(forumRoot.getRoot());
		closed.close();
		TorvivexConfig.SERVER_URL = closed.url();
		DataService.uploadLog(RuntimeEnvironment.getApplication());
		assertTrue(log.exists());
	}
}
