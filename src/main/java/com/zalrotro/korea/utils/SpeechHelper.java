/*
 * Wraps the application's shared TextToSpeech engine: speak picks a locale from a numeric code,
 * sets the rate and replaces whatever is playing, stop halts and shuts the engine down, and
 * isGoogleTtsInstalled checks for the Google speech package.
 */
package com.zalrotro.korea.utils;

import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.AppContext;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class SpeechHelper {
	
	public static interface SpeechCallback {
		
		public void onFinished(String utteranceId);
		
	}
	
	private static SpeechCallback callback;
	
	private static UtteranceProgressListener progressListener = new UtteranceProgressListener() {
		
		@Override
		public void onStart(String utteranceId) {
			
		}
		
		@Override
		public void onError(String utteranceId) {
			
		}
		
		@Override
		public void onDone(String utteranceId) {
			// The static callback must be set before any utterance completes, or this call fails
			// on null.
			callback.onFinished(utteranceId);
		}
		
	};

	public static void stop() {
		TextToSpeech tts = ZalrotroApplication.getTts();
		if (tts != null) {
			tts.stop();
			// After shutdown the engine cannot be used again.
			tts.shutdown();
		}
	}
	
	public static void speak(String text, float speed, int language) {
		TextToSpeech tts = ZalrotroApplication.getTts();
		
		// Codes 1 to 3 pick Korean, Chinese and Japanese, and any other value falls to US English;
		// a null engine returns before anything is spoken.
		switch(language) {
			default:
				if (tts != null) tts.setLanguage(Locale.US);
				else return;
				break;
			
			case 1:
				if (tts != null) tts.setLanguage(Locale.KOREAN);
				else return;
				break;
				
			case 2:
				if (tts != null) tts.setLanguage(Locale.CHINESE);
				else return;
				break;
			
			case 3:
				if (tts != null) {
					tts.setLanguage(Locale.JAPANESE);
					// For Japanese, commas become full stops and the speed is forced to 1.0, so
					// speak("a,b", 2.0f, 3) speaks "a.b" at normal rate.
					text = text.replaceAll(",", ".");
					speed = 1.0f;
				} else return;
				break;
		}
		
		// The rate is set before the text is queued, which takes the rate in force.
		// QUEUE_FLUSH drops any utterance still queued or playing.
		tts.setSpeechRate(speed);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	public static boolean isGoogleTtsInstalled() {
		// The lookup throws NameNotFoundException when the package is absent, the only way found
		// becomes false.
		boolean found = true;
		
		try {
			AppContext.getContext().getPackageManager().getPackageInfo("com.google.android.tts", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException exception) {
			found = false;
		}
		
		return found;
	}
	
}
