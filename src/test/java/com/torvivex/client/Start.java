package com.torvivex.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.torvivex.client.activity281.MainActivity;
import com.torvivex.client.activity281.UpdateService;
import com.torvivex.client.config.TorvivexConfig;
import com.torvivex.server.ForumServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the client on Robolectric, the Android host here, with the SD card mounted, against
 * stubs' ForumServer, which keeps the log files sent to it in target/forum/uploads; runs the update
 * check that the start asks for, then closes the app. The app's log goes to the console.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (ForumServer server = new ForumServer(new File("target/forum"))) {
			TorvivexConfig.SERVER_URL = server.url();
			ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
			Intent update = shadowOf(app.get().getApplication()).getNextStartedService();
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			app.destroy();
		}
	}
}
