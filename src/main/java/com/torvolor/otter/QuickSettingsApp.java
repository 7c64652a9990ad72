/*
 * Sets up crash detection at application start and keeps the newest music player broadcasts in two
 * static fields that other classes in the package read. The receiver is registered on the
 * application, so it lives as long as the process and keeps the fields current even while no
 * screen is open. Both fields stay null until the first matching broadcast arrives.
 */
package com.torvolor.otter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.Log;

import com.amazon.dcp.metrics.CrashDetectionHelper;

/**
 * This singleton class defines some static shared variables
 *
 */
public final class QuickSettingsApp extends Application {

	/**
	 * Each new broadcast replaces the stored intent as a whole; nothing is merged.
	 */
	protected static Intent sAmazonMp3Player_PlayStateChanged_Intent;
	protected static Intent sAmazonMp3Player_SongChanged_Intent;
	private LinearGradient mTextGradientShader;
	@Override
	public void onCreate(){
		super.onCreate();
        Log.d(QuickSettingsApp.class.getSimpleName(),"Crash Detection Here");
	    CrashDetectionHelper.setUpCrashDetection(getApplicationContext(), "com.amazon.lab126.quicksettings");
		// Keeps the player's latest play state and song for the popup to start from.
		IntentFilter playerFilter = new IntentFilter();
		playerFilter.addAction("com.amazon.mp3.playstatechanged");
		playerFilter.addAction("com.amazon.mp3.metachanged");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter admits only two actions, so anything that is not a play-state change
				// is a song change.
				if ("com.amazon.mp3.playstatechanged".equals(intent.getAction()))
					sAmazonMp3Player_PlayStateChanged_Intent = intent;
				else
					sAmazonMp3Player_SongChanged_Intent = intent;
			}
		}, playerFilter);
		mTextGradientShader = new LinearGradient(0, 0, 0, 100,
				new int[] { 0xffffffff, 0xff888888 }, null, Shader.TileMode.CLAMP);
	}
}
