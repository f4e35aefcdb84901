/*
 * Process-wide setup: onCreate publishes this Application as a static instance and gives its
 * context to AppContext, which initTextToSpeech reads, so that call must come after onCreate. The
 * speech engine is built on request and kept in a static field, and onInit only logs how its start
 * went. A package-added receiver is registered on request, and onTerminate releases it and stops
 * SpeechHelper.
 */
package com.zalrotro.korea;

import android.app.Application;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.zalrotro.korea.utils.PackageReceiver;
import com.zalrotro.korea.utils.SpeechHelper;

import java.util.Locale;

public class ZalrotroApplication extends Application implements TextToSpeech.OnInitListener
{
	private PackageReceiver packageReceiver;
	
	public static Application instance;
	/**
	 * Null until initTextToSpeech runs, and getTts returns whatever is stored.
	 */
	private static TextToSpeech tts;
	
	public static Application getInstance()
	{
		return instance;
	}
	
	public static TextToSpeech getTts()
	{
		return tts;
	}
	
	public void registerPackageReceiver()
	{
		packageReceiver = new PackageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		// Package broadcasts carry a package: URI, so without this scheme the filter would not
		// match them.
		intentFilter.addDataScheme("package");
		registerReceiver(packageReceiver, intentFilter);
	}
	
	public void unregisterPackageReceiver()
	{
		// Expects registerPackageReceiver to have run; unregistering a receiver that is not
		// registered throws, so the field is cleared once it is unregistered.
		unregisterReceiver(packageReceiver);
		packageReceiver = null;
	}
	
	public void initTextToSpeech()
	{
		// Asks for the engine package named here and passes this object to receive the result in
		// onInit.
		tts = new TextToSpeech(AppContext.getContext(), this, "com.google.android.tts");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		instance = ZalrotroApplication.this;
		AppContext.setContext(getApplicationContext());
	}
	
	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			Log.d("ZalrotroApplication", "TTS initialize success !!!!!");
			// These checks only report: a missing language is logged and nothing else changes.
			int englishStatus = tts.isLanguageAvailable(Locale.US);
			int koreanStatus = tts.isLanguageAvailable(Locale.KOREA);

			if (englishStatus == TextToSpeech.LANG_MISSING_DATA || englishStatus == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.d("ZalrotroApplication", "English is not available !!!!!");
			}
			
			if (koreanStatus == TextToSpeech.LANG_MISSING_DATA || koreanStatus == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.d("ZalrotroApplication", "Korean is not available !!!!!");
			}
		}
		else
		{
			Log.d("ZalrotroApplication", "Could not initialize TextToSpeech !!!!!");
		}
	}
	
	@Override
	public void onTerminate()
	{
		// Unregisters only while a receiver is held, which avoids the throw noted in
		// unregisterPackageReceiver.
		if (packageReceiver != null)
			unregisterPackageReceiver();
		SpeechHelper.stop();
		super.onTerminate();
	}
}
