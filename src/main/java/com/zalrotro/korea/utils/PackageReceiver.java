package com.zalrotro.korea.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotro.korea.ZalrotroApplication;

/**
 * Registered while the user installs the speech engine: once its package has been added, the
 * app's TextToSpeech starts and the receiver unregisters itself.
 */
public class PackageReceiver extends BroadcastReceiver {
	private static final String TTS_PACKAGE = "com.google.android.tts";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null || !TTS_PACKAGE.equals(intent.getData().getSchemeSpecificPart())) {
			return;
		}
		ZalrotroApplication application = (ZalrotroApplication) ZalrotroApplication.getInstance();
		application.initTextToSpeech();
		application.unregisterPackageReceiver();
	}

}
