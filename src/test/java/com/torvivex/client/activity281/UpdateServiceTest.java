/*
 * Drives UpdateService through AppConfig.checkUpdate against a ForumServer whose folder holds
 * version.json and the apk. A newer version must be saved byte for byte and handed to the
 * installer. A missing version file or a version that is not newer must only stop the service.
 * Both paths must end with the service stopping itself.
 */
package com.torvivex.client.activity281;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torvivex.client.config.AppConfig;
import com.torvivex.client.config.TorvivexConfig;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	@Rule
	public TemporaryFolder forumRoot = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The expected path follows from the URL's last segment, client-2.apk, under the card's apk
	 * folder.
	 */
	private final File apk = new File(FileManager.getTorvivexSDDirPath("/apk/client-2.apk"));
	private ForumServer server;

	@Before
	public void startServer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The download goes to the SD card, so the card must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new ForumServer(forumRoot.getRoot());
		TorvivexConfig.SERVER_URL = server.url();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** The server offers versionCode, or has no version file when it is 0. */
	private UpdateService checkUpdate(int versionCode) throws Exception {
		if (versionCode > 0) {
			Files.write(new File(forumRoot.getRoot(), "version.json").toPath(), ("{\"versionCode\": "
					+ versionCode + ", \"url\": \"" + server.url() + "/client-2.apk\"}").getBytes());
		}
		AppConfig.getInstance().checkUpdate(app);
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void newerVersionIsSavedAndInstalled() throws Exception {
		byte[] bytes = {80, 75, 3, 4, 0, -1, 42};
		Files.write(forumRoot.newFile("client-2.apk").toPath(), bytes);
		// Version 2 is above the installed code, which this test assumes is lower.
		UpdateService service = checkUpdate(2);

		assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The flags must be exactly NEW_TASK, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void noVersionFileOrNoNewerVersionOnlyStops() throws Exception {
		// With no version.json the server answers 404, so there is nothing to compare and the
		// service just stops.
		assertTrue(shadowOf(checkUpdate(0)).isStoppedBySelf());
		// Version 1 is not above the installed code, so nothing is downloaded.
		assertTrue(shadowOf(checkUpdate(1)).isStoppedBySelf());
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
