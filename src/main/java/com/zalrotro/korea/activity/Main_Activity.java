/*
 * Launch screen that plays a logo drop-in and checks TTS and Wi-Fi state. When the logo animation
 * ends it prepares the game data in internal storage. If the data directory is missing, or the
 * bundled data version differs from the stored one, an AsyncTask copies the bundled assets with a
 * progress dialog shown. After that, the flow opens the guide first when relay mode is below 1,
 * may show a Wi-Fi prompt, and then opens Start_Activity. When Start_Activity returns, Wi-Fi is
 * re-enabled if it was on at launch and this activity finishes.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.i;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.utils.DictionaryUtils;
import com.zalrotro.korea.utils.InstallProgressDialog;
import com.zalrotro.korea.utils.SpeechHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Main_Activity extends Activity {
	private ImageView logoView;
	private InstallProgressDialog loadingDialog;
	private LinearLayout wifiControlLayout;
	/**
	 * Set in checkWifiState during onCreate and used again when Start_Activity returns.
	 */
	WifiManager wifiManager;
	private ImageButton okButton;
	private ImageButton cancelButton;
	private CheckBox wifiCheckBox;
	private int logoIndex = 0;

	private int[] logoImages = new int[] { 
			R.drawable.img_zalrotro_logo_spring, 
			R.drawable.img_zalrotro_logo_summer, 
			R.drawable.img_zalrotro_logo_fall,
			R.drawable.img_zalrotro_logo_summer };
	/**
	 * Set only on API 15 and above. Below that it stays false, but installTts returns at once
	 * there.
	 */
	private boolean ttsInstalled = false;
	private int sdkVersion = 0;
	/**애플리케이시능 환경변수를 받아오는 클라스*/
	protected Context appContext;
	/**
	 * True when Wi-Fi was enabled or enabling at launch. It decides whether the Wi-Fi prompt can
	 * appear and whether Wi-Fi is switched back on at the end.
	 */
	private boolean wifiWasOn = false;

	@SuppressLint("StaticFieldLeak")
	class AssetCopyTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return copyInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onCopyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
			super.onPreExecute();
		}

		protected Integer copyInBackground(Integer... params) {
			copyAssets();
			return null;
		}

		protected void onCopyFinished(Integer result) {
			if (loadingDialog != null)
				loadingDialog.cancel();

			// A relay mode below 1 opens the guide with request 1. onActivityResult then calls
			// showWifiOrStart, so both branches reach the same step.
			if (GamePrefs.getRelayMode() < 1) {
				Intent intent = new Intent(Main_Activity.this,
						Guide_Activity.class);
				startActivityForResult(intent, 1);
			} else {
					showWifiOrStart();
			}

			super.onPostExecute(result);
		}
	}
	
	private void showWifiOrStart() {
		// The prompt appears only when Wi-Fi was on, the "don't warn" choice was never saved, and
		// the setting flag is unset. In that case Start_Activity waits for the ok or cancel
		// button. Any other combination starts Start_Activity at once.
		boolean showWifi = !GamePrefs.isWifiWarning() && wifiWasOn;
		if (showWifi && !GamePrefs.isWifiSetting()) {	
			wifiControlLayout.setVisibility(View.VISIBLE);
		}
		else{
			startStartActivity();
		}
	}

	private void startStartActivity() {
		Intent intent = new Intent(Main_Activity.this, Start_Activity.class);
		// Request code 1024 is what onActivityResult uses to finish the launch screen once
		// Start_Activity returns.
		intent.putExtra("version", sdkVersion);
		startActivityForResult(intent, 1024);
	}

	@SuppressLint("WifiManagerLeak")
	private void checkWifiState() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiWasOn = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
		GamePrefs.setWifiCurrent(wifiWasOn);
	}

	private void initViews() {
		wifiControlLayout = (LinearLayout) findViewById(R.id.wifi_control);
		
		okButton = (ImageButton) findViewById(R.id.ib_ok);
		cancelButton = (ImageButton) findViewById(R.id.ib_cancel);
		wifiCheckBox = (CheckBox) findViewById(R.id.wifi_check);

		sdkVersion = Build.VERSION.SDK_INT;
		appContext = AppContext.getContext();
		// Above 14 matches installTts's "below 15" early return, so both use API 15 as the
		// threshold.
		if (sdkVersion > 14) {
			if(SpeechHelper.isGoogleTtsInstalled()){
				ttsInstalled = true;
				((ZalrotroApplication)ZalrotroApplication.getInstance()).initTextToSpeech();
			}
			else{
				ttsInstalled = false;
			}
		}
		
		logoView = (ImageView) findViewById(R.id.iv_main_zalrotro);
		// Created here because AssetCopyTask.onPreExecute shows it without a null check.
		loadingDialog = new InstallProgressDialog(this, 0);
	}

	private void installTts() {
		if (sdkVersion < 15)
			return; // ICS 이하 단말시에는 설치되여있다고 판단한다.

		Intent intent = new Intent();
		intent.setClass(AppContext.getContext(), TTSInstall_Activity.class);
		startActivity(intent);

	}

	private void playLogoAnimation() {
		// Moves the logo on the Y axis from twice its own height above its place down to its
		// place. fillAfter keeps it at the end position, and the overshoot interpolator makes it
		// pass the end and settle back.
		TranslateAnimation tAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -2.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		tAnim.setFillAfter(true);
		tAnim.setDuration(2333);
		tAnim.setInterpolator(this, android.R.anim.overshoot_interpolator);
		tAnim.setAnimationListener(new Animation.AnimationListener() {

			@SuppressLint("NewApi")
			@Override
			public void onAnimationStart(Animation animation) {
				logoView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs at the natural end after 2333 ms, or early when a tap clears the animation.
				// installTts only starts the install screen, so preparing the data goes on at
				// once.
				if (!ttsInstalled)
					installTts();
				prepareDataFiles();
			}
		});

		logoView.startAnimation(tAnim);
	}

	private void prepareDataFiles() {
		String filesPath = AppContext.getContext().getFilesDir().getPath();
		final String wordPath = filesPath + "/Zalrotro/wordDir";
		final String dataPath = filesPath + "/Zalrotro/korData";
		final String soundsPath = filesPath + "/Zalrotro/sound";
		File wordPathFile = new File(wordPath);
		File dataPathFile = new File(dataPath);
		File soundsPathFile = new File(soundsPath);

		// A missing word directory is taken as a first install: all three directories are created
		// and every asset is copied.
		if (!wordPathFile.exists()) {
			wordPathFile.mkdirs();
			dataPathFile.mkdirs();
			soundsPathFile.mkdirs();
			new AssetCopyTask().execute(new Integer[] { 0 });
		} else {
			int version = 0;
			File versionFile = new File(filesPath + "/Zalrotro/version.dat");
			if (versionFile.exists()) {
				InputStream is;
				try {
					is = AppContext.getContext().getAssets().open("Zalrotro/version.dat");
					// The bundled version is read whole, as copyAssets reads it; trim() strips the
					// trailing zero bytes. If the installed file is missing or reading fails,
					// version stays 0.
					byte[] buffer = new byte[1024];
					is.read(buffer);
					String vstr = new String(buffer);
					version = Integer.valueOf(vstr.trim());
					is.close();
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			// For example, a bundled version of 3 with a stored version of 3 skips the copy, while
			// a stored version of 2 copies everything again.
			if (version == GamePrefs.getDataVersion()) {
				showWifiOrStart();
			}
			else{
				new AssetCopyTask().execute(new Integer[] { 0 });
			}
		}
	}

	private void copyAssets() {
		String filesPath = AppContext.getContext().getFilesDir().getPath();
		final String wordPath = filesPath + "/Zalrotro/wordDir";
		final String dataPath = filesPath + "/Zalrotro/korData";
		final String soundsPath = filesPath + "/Zalrotro/sound";
		// The data version is recorded only after every block has copied its files, so that a
		// copy cut short or failed is made again at the next launch.
		boolean copied = true;
		int version = 0;
		{// wordDir 파일을 복사한다.
			try {
				String[] files = AppContext.getContext().getAssets().list("Zalrotro/wordDir");
				for (String filename : files) {
					// Once a data version is stored, score.dat and bookmark.idx are skipped so the
					// player's own copies survive an update. The first copy, with version 0,
					// writes them.
					if (GamePrefs.getDataVersion() != 0
							&& (filename.equals("score.dat") || filename
									.equals("bookmark.idx")))
						continue;

					InputStream is = AppContext.getContext().getAssets()
							.open("Zalrotro/wordDir/" + filename);
					OutputStream os = new FileOutputStream(wordPath + "/"
							+ filename);

					byte[] buffer = new byte[1024];
					int length;
					// Only length bytes are written each time, so a last partial read does not add
					// stale buffer bytes to the file.
					while ((length = is.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();

				}
			}
			catch (IOException e) {
				e.printStackTrace();
				copied = false;
			}
		}

		{// 버전 version.dat
			try {
				InputStream is = AppContext.getContext().getAssets()
						.open("Zalrotro/version.dat");
				OutputStream os = new FileOutputStream(filesPath
						+ "/Zalrotro/version.dat");

				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				// The version is parsed from the bytes the copy loop left in the buffer, and
				// trim() drops the unused zero bytes.
				version = Integer.valueOf(new String(buffer).trim());
				is.close();
				os.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				copied = false;
			}
		}

		{// korData 파일을 복사한다.
			try {
				String[] files = AppContext.getContext().getAssets().list("Zalrotro/korData");
				for (String filename : files) {
					
					InputStream is = AppContext.getContext().getAssets().open("Zalrotro/korData/" + filename);
					OutputStream os = new FileOutputStream(dataPath + "/" + filename);

					byte[] buffer = new byte[1024];
					int length;
					while ((length = is.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();

				}
			} catch (IOException e) {
					e.printStackTrace();
					copied = false;
			}
		}

		{// sound 파일을 복사한다.
			try {
				String[] files = AppContext.getContext().getAssets().list("Zalrotro/sound");
				for (String filename : files) {
					
					InputStream is = AppContext.getContext().getAssets().open("Zalrotro/sound/" + filename);
					OutputStream os = new FileOutputStream(soundsPath + "/" + filename);
					
					byte[] buffer = new byte[1024];
					int length;
					while ((length = is.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();
					
				}
			} catch (IOException e) {
				e.printStackTrace();
				copied = false;
			}
		}
		if (copied)
			GamePrefs.setDataVersion(version);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // Guide_Activity 로부터 돌아온 경우
			showWifiOrStart();
			break;
		case 1024: // Start_Activity 로부터 돌아온 경우
			// Switches Wi-Fi back on when it was on at launch, then finishes so the app closes
			// together with Start_Activity.
			if (wifiWasOn)
				wifiManager.setWifiEnabled(true);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_MainA);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		i.a(this, getResources().getString(R.string.admob_reward_id));
		i.a(Main_Activity.this, getString(R.string.banner_ad));
		
		// Must come before checkWifiState and playLogoAnimation, because they use logoView,
		// wifiManager's callers and the dialog set up here.
		initViews();

		// True when the locale is not ko_KR. So 1 is stored for every
		// other locale and 0 only for ko_KR.
		boolean isLocaleNotKr = !Locale.getDefault().equals(Locale.KOREA);
		// Stores the language code that the rest of the game reads from GamePrefs.
		if (isLocaleNotKr) {
			GamePrefs.setDeviceLanguage(1);
		} else {
			GamePrefs.setDeviceLanguage(0);
		}
		
		checkWifiState();
		logoView.setBackgroundResource(logoImages[logoIndex]);
		playLogoAnimation();

		// Tapping the logo ends its animation at once, and the launch goes on as at its end. Once
		// the animation has ended (during the copy or after), a tap does nothing.
		logoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				logoView.clearAnimation();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ticking the box saves the "don't warn" choice, which keeps the prompt hidden on
				// later launches.
				if (wifiCheckBox.isChecked())
					GamePrefs.setWifiWarning(true);
				wifiControlLayout.setVisibility(View.GONE);
				startStartActivity();
				DictionaryUtils.createToast(
						getString(R.string.wifi_trouble), Toast.LENGTH_LONG)
						.show();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (wifiCheckBox.isChecked())
					GamePrefs.setWifiWarning(true);
				wifiControlLayout.setVisibility(View.GONE);
				// Saving the setting flag also keeps the prompt hidden later, even if the box was
				// not ticked.
				GamePrefs.setWifiSetting(true);
				startStartActivity();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog if the activity is destroyed while a copy is still showing
		// it.
		if ((loadingDialog != null) && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
