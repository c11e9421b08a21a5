/*
 * Runs app start-up through the AppConfig singleton: setup, clearing old apk files, then an update
 * check, which MainActivityTest shows starts UpdateService with op 1. On destroy it stops that
 * service and closes the database before the superclass call.
 */
package com.torvivex.client.activity281;

import android.app.Activity;
import android.os.Bundle;

import com.torvivex.client.config.AppConfig;

/**
 * The launcher. It shows nothing: it only sets the app going.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig config = AppConfig.getInstance();
		config.initConfig(this);
		config.clearAPKFile();
		config.checkUpdate(this);
	}

	@Override
	protected void onDestroy() {
		AppConfig.getInstance().closeService(this);
		AppConfig.getInstance().closeDB();
		super.onDestroy();
	}
}
