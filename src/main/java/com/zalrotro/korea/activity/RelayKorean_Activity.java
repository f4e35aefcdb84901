/*
 * Runs a two-player Korean word relay over Bluetooth. Each side types a word that must start with
 * the last character of the partner's word, or with the alternate character mapCharmapChar gives
 * for it. The word is checked against on-device dictionary files, sent to the partner, and shown
 * in a ListView. Setup runs from onCreate through views, preferences and dictionary tables, a
 * discoverable request and a device dialog, to a BluetoothService whose events reach
 * MessageHandler through the handler field. The input path (submitWord, matchWord,
 * handleUsedWords) and the receive path (MessageHandler) share the turn, chain-character, score,
 * miss, coin, mission and used-word fields, so each path must leave turn and currentChar ready for
 * the other. Messages that start with a punctuation character carry control events, and messages
 * that start with a digit carry a word.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.bluetooth.BluetoothService;
import com.zalrotro.korea.bluetooth.DeviceItem;
import com.zalrotro.korea.bluetooth.KoreanBluetoothDialog;
import com.zalrotro.korea.Alphabet;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;
import com.zalrotro.korea.utils.DictionaryUtils;
import com.zalrotro.korea.utils.SpeechHelper;
import com.zalrotro.korea.utils.ScreenUtils;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Most state lives in the fields declared near the end of the class, and the listeners, timers and
 * MessageHandler all read and write them.
 */
public class RelayKorean_Activity extends Activity {

	/**
	 * Created together with the activity, so it is bound to the main thread's Looper, and
	 * MessageHandler can touch views. showDeviceDialog passes it to BluetoothService.
	 */
	public Handler handler = new Handler(new MessageHandler());

	/**
	 * Handed to KoreanBluetoothDialog empty. dialogSelectListener later reads
	 * deviceList.get(selectedDevice), so that position must exist when the select button is
	 * pressed.
	 */
	private ArrayList<DeviceItem> deviceList;

	private RowAdapter rowAdapter;
	private ListView relayList;
	private ArrayList<RelayRow> rowItems;

	private BluetoothAdapter bluetoothAdapter = null;

	private int selectedDevice = 0;

	/**
	 * Set to true only by the "%D" handshake in MessageHandler. Until then the input filter drops
	 * every keystroke and the arms panel will not open.
	 */
	private boolean gameReady = false;

	/**
	 * Stays empty until the handshake delivers the partner's name. Toasts shown before that have
	 * no name in them.
	 */
	private String opponentName = "";
	private String myName;

	/**
	 * Set on the side that picks the device in the dialog, and on the side that confirms the
	 * ranking screen. resetGame gives that side the first turn. endGame clears it, so the other
	 * side reaches resetGame with false.
	 */
	private boolean movesFirst = false;

	/**
	 * Returns the static reference that onCreate stores.
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setSelectedDevice(int selectedDevice) {
		this.selectedDevice = selectedDevice;
	}

	/**
	 * Draws RelayRow items with the layout chosen by getRowLayout. Each row layout has a partner
	 * column (ids ending in 0 and 01) and a local column (ids ending in 1 and 11), and the row
	 * type decides which column is filled.
	 */
	public class RowAdapter extends ArrayAdapter {

		@Override
		public int getCount() {
			// items is the same ArrayList as rowItems, so rows added there appear after
			// notifyDataSetChanged.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public int getPosition(Object item) {
			// RelayRow does not override equals, so lastIndexOf matches by identity and finds the
			// exact instance.
			return findPosition((RelayRow) item);
		}

		public RowAdapter(Context context, int textViewResourceId, ArrayList<RelayRow> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.currentLayout = textViewResourceId;
			this.items = items;
			// The inflater comes from the context passed in, which is the application context in
			// onCreate.
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int findPosition(RelayRow item) {
			return items.lastIndexOf(item);
		}

		public RelayRow getItemAt(int pos) {
			return items.get(pos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the previous row's visibilities. Each branch below therefore
			// sets both columns rather than only the one it shows.
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(currentLayout, null);
			}

			RelayRow data = getItemAt(position);
			if (data != null) {
				int rowType = data.getType();
				ImageView levelIcon = (ImageView) row.findViewById(R.id.comimage);
				ImageView myWordMark = (ImageView) row.findViewById(R.id.word_image);
				ImageView comWordMark = (ImageView) row.findViewById(R.id.word_imagecom);

				// A type other than TYPE_COM or TYPE_YOU leaves the recycled row as it was.
				switch (rowType) {

				case TYPE_COM:
					levelIcon.setVisibility(View.VISIBLE);
					myWordMark.setVisibility(View.GONE);
					comWordMark.setVisibility(View.GONE);

					TextView hiddenMyWord = (TextView) row.findViewById(R.id.insertitem1);
					TextView hiddenMyMeaning = (TextView) row.findViewById(R.id.sol1);
					TextView hiddenMyMeaningAlt = (TextView) row.findViewById(R.id.sol11);

					hiddenMyWord.setVisibility(View.INVISIBLE);
					hiddenMyMeaning.setVisibility(View.INVISIBLE);
					hiddenMyMeaningAlt.setVisibility(View.INVISIBLE);

					TextView hiddenMySentence = (TextView) row.findViewById(R.id.sentence1);
					hiddenMySentence.setVisibility(View.GONE);

					TextView comWord = (TextView) row.findViewById(R.id.insertitem0);
					TextView comSentence = (TextView) row.findViewById(R.id.sentence0);
					levelIcon.setVisibility(View.VISIBLE);
					comWord.setVisibility(View.VISIBLE);
					TextView comMeaning = (TextView) row.findViewById(R.id.sol0);
					TextView comMeaningAlt = (TextView) row.findViewById(R.id.sol01);

					// A sub-meaning of length 0 or 1 hides the sentence line. This covers the ""
					// set by setChainChar and the field's initial " ".
					if (data.getSubMeaning().length() > 1) {
						comSentence.setVisibility(View.VISIBLE);
						comSentence.setText(data.getSubMeaning());
					} else {
						comSentence.setVisibility(View.GONE);
					}

					int comPosition = data.getIndex();
					// Any gameMode other than 0 shows the meaning in the alternate view (sol01).
					// Mode 0 uses sol0.
					if (gameMode != 0) {
						comMeaning.setVisibility(View.GONE);
						comMeaningAlt.setVisibility(View.VISIBLE);
						comMeaningAlt.setText(data.getMeaning());
						// selectedId is the list position tapped in itemClickListener. It is
						// compared with the index the row was created with, and the match
						// highlights that row's meaning.
						if (selectedId == comPosition) {
							comMeaningAlt.setSelected(true);
						} else {
							comMeaningAlt.setSelected(false);
						}
					} else {
						comMeaningAlt.setVisibility(View.GONE);
						comMeaning.setVisibility(View.VISIBLE);
						if (selectedId == comPosition) {
							comMeaning.setSelected(true);

						} else {
							comMeaning.setSelected(false);
						}
					}

					comMeaning.setText(data.getMeaning());
					levelIcon.setImageResource(data.getIconId());
					comWord.setText(data.getWord());
					break;

				// This mirrors the TYPE_COM branch for the local player's rows: the partner column
				// is hidden and the level icon is made invisible.
				case TYPE_YOU:
					levelIcon.setVisibility(View.INVISIBLE);
					myWordMark.setVisibility(View.GONE);
					comWordMark.setVisibility(View.GONE);

					TextView hiddenComWord = (TextView) row.findViewById(R.id.insertitem0);
					TextView hiddenComMeaning = (TextView) row.findViewById(R.id.sol0);
					TextView hiddenComMeaningAlt = (TextView) row.findViewById(R.id.sol01);
					hiddenComWord.setVisibility(View.INVISIBLE);
					hiddenComMeaning.setVisibility(View.INVISIBLE);
					hiddenComMeaningAlt.setVisibility(View.INVISIBLE);

					TextView hiddenComSentence = (TextView) row.findViewById(R.id.sentence0);
					hiddenComSentence.setVisibility(View.GONE);
					TextView mySentence = (TextView) row.findViewById(R.id.sentence1);
					TextView myWord = (TextView) row.findViewById(R.id.insertitem1);
					myWord.setVisibility(View.VISIBLE);
					TextView myMeaning = (TextView) row.findViewById(R.id.sol1);
					TextView myMeaningAlt = (TextView) row.findViewById(R.id.sol11);

					if (data.getSubMeaning().length() > 1) {
						mySentence.setVisibility(View.VISIBLE);
						mySentence.setText(data.getSubMeaning());
					} else {
						mySentence.setVisibility(View.GONE);
					}

					int myPosition = data.getIndex();
					if (gameMode != 0) {
						myMeaning.setVisibility(View.INVISIBLE);
						myMeaningAlt.setVisibility(View.VISIBLE);
						if (selectedId == myPosition) {
							myMeaningAlt.setSelected(true);
						} else {
							myMeaningAlt.setSelected(false);
						}
					} else {
						myMeaningAlt.setVisibility(View.INVISIBLE);
						myMeaning.setVisibility(View.VISIBLE);
						if (selectedId == myPosition) {
							myMeaning.setSelected(true);
						} else {
							myMeaning.setSelected(false);
						}
					}
					// Both meaning views get the text, so whichever one the gameMode branch shows
					// is filled.
					myMeaning.setText(data.getMeaning());
					myMeaningAlt.setText(data.getMeaning());
					myWord.setText(data.getWord());
					break;
				}
			}
			return row;
		}

		private Context context;
		private int currentLayout;
		private ArrayList<RelayRow> items;
		private LayoutInflater inflater;
	}

	/**
	 * Closing the device dialog ends the activity, because the game cannot run without a
	 * connection.
	 */
	private View.OnClickListener dialogCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deviceDialog.dismiss();
			finish();
		}
	};

	private View.OnClickListener dialogSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before connecting, so that resetGame(movesFirst) on STATE_CONNECTED gives the
			// initiating side the first turn.
			movesFirst = true;
			connectToDevice(deviceList.get(selectedDevice).getAddress());
			deviceDialog.dismiss();
		}
	};

	@Override
	public void finish() {
		super.finish();
	}

	private void initBluetooth() {
		// The adapter is needed by requestDiscoverable and, later, by connectToDevice.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		requestDiscoverable();
	}

	private void requestDiscoverable() {
		// When the adapter is already discoverable, the device dialog opens at once. Otherwise the
		// system is asked for 3600 s of discoverability under request code 16.
		if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent();
			discoverableIntent.setAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
			// On acceptance the system returns the granted duration as the result code.
			// onActivityResult therefore compares resultCode with 3600 to decide between opening
			// the dialog and finishing.
			startActivityForResult(discoverableIntent, 16);
		} else {
			showDeviceDialog(15);
		}
	}

	private void showDeviceDialog(int result) {
		// The service is created only once, with handler, and started while in STATE_NONE. A later
		// call only rebuilds the list and the dialog.
		if (connection == null) {
			connection = new BluetoothService(handler);
			if ((connection != null) && (connection.getState() == BluetoothService.STATE_NONE))
				connection.start();
		}

		// Each call makes a new list and dialog, so a stale device list is not reused.
		deviceList = new ArrayList<DeviceItem>();
		deviceDialog = new KoreanBluetoothDialog(this, dialogCancelListener, dialogSelectListener, deviceList);
		deviceDialog.show();
	}

	/**
	 * TURN_MYTURN enables the hint and arms buttons, the turn marker, the chain hint and the
	 * keyboard. Any other value disables them and shows the waiting hint.
	 */
	private void setInputMode(int mode) {
		if (mode != TURN_MYTURN) {
			keyboardHintButton.setVisibility(View.INVISIBLE);
			selectArmsButton.setVisibility(View.INVISIBLE);
			myTurnImage.setVisibility(View.INVISIBLE);
			otherTurnImage.setVisibility(View.VISIBLE);
			hideKeyboard(inputField);
			inputField.setHint(getString(R.string.text_waiting));
			inputEnabled = false;
			hideKeyboard(inputField);
		} else {
			keyboardHintButton.setVisibility(View.VISIBLE);
			selectArmsButton.setVisibility(View.VISIBLE);
			otherTurnImage.setVisibility(View.INVISIBLE);
			myTurnImage.setVisibility(View.VISIBLE);
			inputField.setHint(hintText);
			// inputEnabled gates the hint button and the input label click.
			inputEnabled = true;
			showKeyboard(inputField);
		}
	}

	private void refreshInputState() {
		// Every turn change restarts the time bar from zero.
		timeElapsed = 0;
		timeBar.setProgress(timeElapsed);

		if (turn != TURN_MYTURN) {
			setInputMode(TURN_OTHERTURN);
			if (idleTimer != null) {
				idleTimer.cancel();
			}
		} else {
			setInputMode(TURN_MYTURN);
			// gameStarted becomes 1 when a partner word arrives, so the first turn of a round is
			// not timed. timerPaused also has to be 0.
			if (gameStarted != 0 && timerPaused == 0) {
				idleTimer.start();
			}
		}
	}

	private void tickTimer() {
		// Called each second by idleTimer. With timeLimit 60, the bar fills one step per second,
		// and at 30 s (60 - 30) the hint button pulses once.
		if (timeElapsed < timeLimit) {
			timeElapsed++;
			timeBar.setProgress(timeElapsed);
			if (timeElapsed == timeLimit - 30) {
				pulseHintButton(0);
			}
		}
	}

	private void connectToDevice(String address) {
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// This side starts the outgoing connection. The result comes back as a
		// MESSAGE_STATE_CHANGE or a MESSAGE_CONNECTION_FAILED message.
		connection.connect(device);
	}

	// Reads the word's class tag, fills the label fields and tells whether that class may be played
	private boolean checkWordType(int index, int fileType) {
		// fileType 1 reads wordtype.dat, which is indexed by dictionary index. Any other value
		// reads koreantype.dat, which is indexed by relay index.
		String dirPath = AppContext.getContext().getFilesDir().getPath();
		boolean allowed = true;
		if (fileType == 1) {
			dirPath = dirPath + "/Zalrotro/korData/wordtype.dat";
		} else {
			dirPath = dirPath + "/Zalrotro/korData/koreantype.dat";
		}

		byte[] buf = new byte[1];
		try {
			RandomAccessFile datFile = new RandomAccessFile(dirPath, "r");

			// The files hold one tag byte per word, with index 1 at offset 0. isWordType,
			// getWordByLevel and getMissionType read the same layout.
			datFile.seek(index - 1);
			datFile.read(buf, 0, 1);
			datFile.close();
			String tag = new String(buf, "KSC5601");
			String trimmedTag = tag.trim();
			// The letter tags N, S and M map to 10, 11 and 12. Every other byte is parsed as a
			// digit.
			if ("N".equals(trimmedTag)) {
				wordType = 10;
			} else if ("S".equals(trimmedTag)) {
				wordType = 11;
			} else if ("M".equals(trimmedTag)) {
				wordType = 12;
			} else {
				// The untrimmed tag is parsed here. A byte that is neither a digit nor one of the
				// three letters throws, and the catch makes it 0.
				wordType = Integer.parseInt(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
			wordType = 0;
		}

		String hanja;
		// Each case fills wordLabel, wordMeaning and the Hanja label from the Alphabet category
		// arrays, and checks the matching option flag. Case 5 and the default are always allowed.
		switch (wordType) {
		case 0:
			wordLabel = "";
			wordMeaning = "Undecided Word";
			hanja = "\u672a\u5b9a\u8a5e";
			break;
		case 3:
			allowed = flag3Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[1] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[1];
			hanja = Alphabet.CategoryNames.hanjaCategories[1];
			break;
		case 4:
			allowed = flag4Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[2] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[2];
			hanja = Alphabet.CategoryNames.hanjaCategories[2];
			break;
		case 5:
			wordLabel = Alphabet.CategoryNames.koreanCategories[3] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[3];
			hanja = Alphabet.CategoryNames.hanjaCategories[3];
			break;
		case 6:
			// For dictionary words of tag 6, only the joker option decides, and the label fields
			// keep their previous values.
			if (fileType == 1) {
				return jokerEnabled;
			}
			wordLabel = Alphabet.CategoryNames.koreanCategories[4] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[4];
			hanja = Alphabet.CategoryNames.hanjaCategories[4];
			break;
		case 9:
			allowed = flag9Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[6] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[6];
			hanja = Alphabet.CategoryNames.hanjaCategories[6];
			break;
		case 10:
			allowed = flag9Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[7] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[7];
			hanja = Alphabet.CategoryNames.hanjaCategories[7];
			break;
		case 11:
			allowed = flag11Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[5] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[5];
			hanja = Alphabet.CategoryNames.hanjaCategories[5];
			break;
		case 12:
			allowed = flag11Enabled;
			wordLabel = Alphabet.CategoryNames.koreanCategories[9] + " : ";
			wordMeaning = Alphabet.CategoryNames.englishCategories[9];
			hanja = Alphabet.CategoryNames.hanjaCategories[9];
			break;
		default:
			wordLabel = "";
			wordMeaning = Alphabet.CategoryNames.englishCategories[0];
			hanja = Alphabet.CategoryNames.hanjaCategories[0];
			break;
		}
		// In submitWord these fields survive into the row only when no dictionary record is found
		// for a relay word (arrayNumber ≤ 0). Otherwise readWord overwrites them.
		wordSubMeaning = hanja;
		return allowed;
	}

	private String findAnswer(int level, boolean missionMode) {
		// findWordMatch returns "0" when nothing fits, so a length above 1 marks a real word.
		String result = findWordMatch(level, currentChar, missionMode);
		if (result.length() > 1) {
			return result;
		}
		// The alternate start character is tried only when it exists and hints are enabled. This
		// is the same condition setChainChar uses for hintText.
		if (altChar.length() >= 1 && hintEnabled) {
			return findWordMatch(level, altChar, missionMode);
		}
		return result;
	}

	private void hideKeyboard(View view) {
		// The dog animation and the looping background track stand in for the keyboard while the
		// partner plays.
		dogImage.setVisibility(View.VISIBLE);
		if (dogAnimation != null) {
			dogAnimation.start();
		}

		playEffect(1);

		// The hide runs 30 ms later on the view's queue. If the IME is still active for
		// inputField, a second hide uses the focused window's token.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				if (inputMethodManager.isActive(inputField)) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, 30);
	}

	private void showKeyboard(View view) {
		dogImage.setVisibility(View.INVISIBLE);
		if (dogAnimation != null) {
			dogAnimation.stop();
		}
		// The first call comes from initViews, before onCreate creates effectPlayer, which is why
		// the null check is needed.
		if (effectPlayer != null) {
			effectPlayer.pause();
		}
		view.requestFocus();
		// Focus is requested first. The show runs 30 ms later and is forced when a plain show left
		// the IME inactive.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(view, 0);
				if (!inputMethodManager.isActive(inputField)) {
					inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
				}
			}
		}, 30);
	}

	private int getRowLayout() {
		int layoutId = R.layout.relay_row_type_1;
		// rowLayoutType comes from GamePrefs.getRelayBalloon. Values other than 0, 1 and 2 keep
		// relay_row_type_1.
		switch (rowLayoutType) {
		case 0:
			layoutId = R.layout.relay_row_type_1;
			break;
		case 1:
			layoutId = R.layout.relay_row_type_2;
			break;
		case 2:
			layoutId = R.layout.relay_row_type_3;
			break;
		}
		return layoutId;
	}

	private void pulseHintButton(int min) {
		// Only 0 starts the animation. tickTimer passes 0 when 30 seconds remain.
		if (min == 0) {
			Animation ani = AnimationUtils.loadAnimation(appContext, R.anim.size_ani);
			keyboardHintButton.startAnimation(ani);
		}
	}

	private int getLevelIconId() {
		String imageName = "n_img_relay_level0";
		// Levels 0–9 give "n_img_relay_level" plus the digit, and 10 gives level10. Above 10, even
		// levels use speed1 and odd levels speed2, so level 12 gives speed1 and level 13 gives
		// speed2. getIdentifier returns 0 when no drawable has that name.
		if (level > 9) {
			imageName = "n_img_relay_level10";
		} else {
			imageName += level;
		}
		if (level > 10) {
			if (level % 2 == 0) {
				imageName = "speed1";
			} else {
				imageName = "speed2";
			}
		}
		return getResources().getIdentifier(imageName, "drawable", getApplicationContext().getPackageName());
	}

	/**
	 * Must run after initViews, because it writes to coinsButton and lifeImage.
	 */
	private void initData() {

		coins = RelayPrefs.getRelayPoint();
		// The saved balance is raised to minCoins, which onCreate reads from the "freecoins"
		// extra, and the raised value is saved back.
		if (coins < minCoins) {
			coins = minCoins;
			RelayPrefs.setRelayPoint(coins);
		}

		coinsButton.setText(String.valueOf(coins));

		if (GamePrefs.isUseSound()) {
			sound = 1;
		} else {
			sound = 0;
		}
		myName = GamePrefs.getNickName();

		rowLayoutType = GamePrefs.getRelayBalloon();

		timeBar = (ProgressBar) findViewById(R.id.g_pb_keyboard_limited_time);

		// 60 matches the 60-second idleTimer with its one-second ticks, so a full bar means the
		// turn timed out.
		timeLimit = 60;
		gameMode = GamePrefs.getUseLanguage();
		// The start tables feed findFirstCharRange (dictionary ranges), and the end tables feed
		// findSecondCharRange (relay ranges).
		startIndices = DictionaryUtils.loadTotalIndex(HANGUL_BEGIN);
		startTable = DictionaryUtils.loadCharList();
		endIndices = DictionaryUtils.loadCharIndex();
		endTable = DictionaryUtils.loadCharList2();
		startLevel = 0;
		level = startLevel;
		timeBar.setMax(timeLimit);
		updateLifeImage();
	}

	private void showErrorToast(int error) {
		// The default message stays for ERROR_JOKER, and for ERROR_NOT_FOUND when missionType is
		// 6. MessageHandler uses the second case to announce the partner's joker.
		int messageId = R.string.use_joker;
		switch (error) {

		case ERROR_JOKER:
			// Every named error plays effect 2. Only the default case is silent.
			DictionaryUtils.playSound(2, sound, 1.0f);
			break;

		case ERROR_YOUR_TURN:
			DictionaryUtils.playSound(2, sound, 1.0f);
			messageId = R.string.notyourturn;
			break;

		case ERROR_NOT_FOUND:
			DictionaryUtils.playSound(2, sound, 1.0f);
			if (missionType != 6) {
				messageId = R.string.not_found;
			}
			break;

		case ERROR_WRONG:
			DictionaryUtils.playSound(2, sound, 1.0f);
			// checkMission clears missionValid when the word failed a mission card, which selects
			// the mission-specific message.
			if(missionValid){
				messageId = R.string.relay_toast_wrong;
			}else{
				messageId=R.string.relay_mission_wrong;
			}
			break;

		case ERROR_NO:
			DictionaryUtils.playSound(2, sound, 1.0f);
			messageId = R.string.relay_toast_no;
			break;

		case ERROR_DUPLICATE:
			DictionaryUtils.playSound(2, sound, 1.0f);
			messageId = R.string.relay_toast_duplicate;
			break;

		default:
			messageId = R.string.relay_toast_wrong;
			break;
		}

		// The partner's joker (6) is told once; a mission card still binds the next try.
		if (missionType == 6) {
			missionType = 0;
		}
		DictionaryUtils.createToast(getString(messageId), Toast.LENGTH_SHORT).show();
	}

	private void playEffect(int index) {
		// Sound preference off (sound 0) skips all effects.
		if (sound != 1) {
			return;
		}
		// An index without a case plays nosound.
		int resId = R.raw.nosound;
		switch (index) {

		case 1:
			resId = R.raw.backmusic;
			break;

		case 2:
			resId = R.raw.ding;
			break;

		case 3:
			resId = R.raw.bomb;
			break;

		case 5:
			resId = R.raw.gradeup;
			break;
		}

		try {
			// A request made while a clip is playing is dropped. Otherwise the old player is
			// released and replaced. Only index 1 loops.
			if (!effectPlayer.isPlaying()) {
				effectPlayer.release();
				effectPlayer = MediaPlayer.create(this, resId);
				if (index == 1) {
					effectPlayer.setLooping(true);
				} else {
					effectPlayer.setLooping(false);
				}
				effectPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {

		// dataVersion is later sent in the "%D" handshake and compared with the partner's value.
		dataVersion = GamePrefs.getDataVersion();

		cardNames = getResources().getStringArray(R.array.card_name);

		happyChars = getResources().getStringArray(R.array.happy_char);

		missionChars = getResources().getStringArray(R.array.mission_char);

		wordTypeNames = getResources().getStringArray(R.array.word_type);

		keyboardHintButton = (Button) findViewById(R.id.g_ib_keyboard_key_hint);
		selectArmsButton = (ImageButton) findViewById(R.id.g_ib_select_arms);

		arm3Button = (ImageButton) findViewById(R.id.g_arm_3);
		arm4Button = (ImageButton) findViewById(R.id.g_arm_4);
		armSajaButton = (ImageButton) findViewById(R.id.g_arm_saja);
		armAnimalButton = (ImageButton) findViewById(R.id.g_arm_animal);
		armNationButton = (ImageButton) findViewById(R.id.g_arm_nation);
		jokerButton = (Button) findViewById(R.id.g_arm_joker);

		arm3Button.setOnClickListener(armListener);
		arm4Button.setOnClickListener(armListener);
		armSajaButton.setOnClickListener(armListener);
		armAnimalButton.setOnClickListener(armListener);
		armNationButton.setOnClickListener(armListener);
		jokerButton.setOnClickListener(armListener);

		inputArmButton = (ImageButton) findViewById(R.id.g_ib_input_arms);

		enterButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_enter);

		myScoreView = (TextView) findViewById(R.id.g_tv_score_my);
		otherScoreView = (TextView) findViewById(R.id.g_tv_score_other);
		lifeImage = (ImageView) findViewById(R.id.g_iv_keyboard_out_count);
		myTurnImage = (ImageView) findViewById(R.id.g_iv_score_turn_my);
		otherTurnImage = (ImageView) findViewById(R.id.g_iv_score_turn_other);

		yourScoreImage = (ImageView) findViewById(R.id.g_ib_your_score);

		dogImage = (ImageView) findViewById(R.id.dog_img);
		dogAnimation = (AnimationDrawable) dogImage.getBackground();
		relayList = (ListView) findViewById(R.id.g_lv_relay);
		inputLabel = (TextView) findViewById(R.id.g_ib_input);
		inputField = (EditText) findViewById(R.id.et_settings_input_word);
		inputField.setPrivateImeOptions("defaultInputmode=korean;");
		// filter rejects characters outside its pattern, limits length and blocks typing when it
		// is not this player's turn.
		inputField.setFilters(new InputFilter[] { filter });
		inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// inputMethodManager must be set before the showKeyboard call below posts its runnable.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		showKeyboard(inputField);

		backImage = (ImageView) findViewById(R.id.back_image);

		animalImage = (ImageView) findViewById(R.id.back_animal);
		showFlag(0);

		flagNames = this.getResources().getStringArray(R.array.flag_name);

		backgroundIndex = GamePrefs.getBackColor();
		// The modulo keeps a saved index within the seven entries of backGroundId.
		backgroundIndex = backgroundIndex % backGroundId.length;
		backImage.setBackgroundResource(backGroundId[backgroundIndex]);

		hintLayout = (RelativeLayout) findViewById(R.id.hint_layout);

		armsLayout = (FrameLayout) findViewById(R.id.arms_layout);
		giftLayout = (FrameLayout) findViewById(R.id.gift_layout);
		giftButton = (ImageButton) findViewById(R.id.g_arm_gift);
		gift10Button = (Button) findViewById(R.id.g_gift10_send);
		gift100Button = (Button) findViewById(R.id.g_gift100_send);
		giftCancelButton = (Button) findViewById(R.id.g_arm_gift_cancel);
		gift10Button.setOnClickListener(giftListener);
		gift100Button.setOnClickListener(giftListener);
		giftCancelButton.setOnClickListener(giftListener);

		titleLayout = (RelativeLayout) findViewById(R.id.g_rl_title);
		backImage.setBackgroundResource(backGroundId[backgroundIndex]);

		passButton = (Button) findViewById(R.id.pass_btn);
		coinsButton = (Button) findViewById(R.id.g_ib_my_coins);
	}

	private String mapChar(String key) {
		// keyTable and valueTable are paired by position; each holds 47 entries. A character with
		// no entry gives "", which means no alternate start.
		for (int i = 0; i < keyTable.length; i++) {
			if (keyTable[i].equals(key)) {
				return valueTable[i];
			}
		}
		return "";
	}

	private String setChainChar(String word, int hint) {
		String lastChar = "";
		// The last position is taken from the trimmed length. For a 3-character word, lastPos is 2
		// and the character is substring(2, 3).
		int lastPos = word.trim().length();
		lastPos--;
		try {
			lastChar = word.substring(lastPos, lastPos + 1);
			// A non-zero hint argument clears altChar. MessageHandler calls this with hintIndex
			// and then again with 0, so the second call's altChar and hintText are what remain.
			altChar = (hint == 0) ? mapChar(lastChar) : "";
			// The hint shows the alternate character only when one exists and hints are enabled.
			// Otherwise it shows the plain last character.
			hintText = (altChar.trim().length() > 0) && hintEnabled ? altChar : lastChar;
		} catch (Exception exc) {
			exc.printStackTrace();
			lastChar = word.substring(lastPos, lastPos + 1);
			hintText = lastChar;
		}
		// subText is cleared so that the next row starts without the previous sub-meaning.
		subText = "";
		return lastChar;
	}

	/**
	 * Returns a dictionary index greater than 0, or -1 when the word was found only by relay index
	 * (relayIndex holds it). It returns 0 for a wrong start, a word not found, or a failed
	 * mission.
	 */
	private int matchWord(String word) {

		int wordIndex = 0;
		boolean found = true;

		String searchChar = currentChar;
		String firstChar = word.substring(0, 1);

		// Before the first partner word, or with the player's own joker, the chain is reset to the
		// word's own first character, so any opening is accepted.
		if ((gameStarted == 0) || jokerUsed) {
			firstChar = word.substring(0, 1);
			currentChar = firstChar;
			searchChar = currentChar;
		}

		if (currentChar.equals(firstChar)) {
			found = checkStartChar(word);
			if (found) {
				if (missionType == 6) {
					showErrorToast(ERROR_JOKER);
				}

				int[] range = { 0, 0 };
				// The range covers the dictionary entries that begin with the chain character.
				// Ranges under 50 entries are scanned linearly, and larger ones are searched with
				// binarySearchKorean.
				range = findFirstCharRange(searchChar);
				int firstIndex = range[0];
				int lastIndex = range[1];

				int rangeSize = lastIndex - firstIndex;

				if (rangeSize < 50) {
					wordIndex = DictionaryUtils.findWordIndex(word, firstIndex, lastIndex);
				} else {
					wordIndex = DictionaryUtils.binarySearchKorean(word, firstIndex, lastIndex);
				}

				// An index below 1 counts as not found, so the relay lookup below gets a chance.
				if (wordIndex < 1) {
					found = false;
				}

			} else {
				found = false;
			}
		} else if (altChar.equals(firstChar)) {
			if (missionType == 6) {
				showErrorToast(ERROR_JOKER);
			}

			firstChar = altChar;
			found = checkStartChar(word);
			if (found) {
				int[] range = { 0, 0 };
				range = findFirstCharRange(firstChar);
				int firstIndex = range[0];
				int lastIndex = range[1];

				int rangeSize = lastIndex - firstIndex;

				if (rangeSize < 50) {
					wordIndex = DictionaryUtils.findWordIndex(word, firstIndex, lastIndex);
				} else {
					wordIndex = DictionaryUtils.binarySearchKorean(word, firstIndex, lastIndex);
				}

				if (wordIndex < 1) {
					found = false;

				}
			} else {
				found = false;
			}
		} else {
			// A word matching neither start character fails at once, without a relay lookup.
			return 0;

		}
		relayIndex = 0;

		if (found == false) {
			// The relay lookup is the fallback. Any result of 0 or more is accepted and reported
			// as -1, and relayIndex keeps the real value.
			relayIndex = lookupWordIndex(word);
			if (relayIndex >= 0) {
				wordIndex = -1;
				found = true;
			} else {
				wordIndex = 0;
				found = false;
				relayIndex = 0;
			}
		}

		// The ternary parses as (found && missionType <= 0) ? found : checkMission(...). A found
		// word with no mission returns at once; otherwise the mission check decides. An unfound
		// word gives 0 either way, because wordIndex is 0 then.
		if (found && (missionType <= 0) ? found : checkMission(wordIndex, word)) {
			return wordIndex;
		}

		return 0;
	}

	private void showFlag(int level) {
		animalImage.setVisibility(View.VISIBLE);
		int nationLevel = level;

		// Levels above 30 fall back to flag 0. flagIndex records which name the animal image click
		// speaks.
		if (nationLevel > 30) {
			nationLevel = 0;
		}
		flagIndex = nationLevel;

		try {
			// The image resource is cleared so that only the flag background shows.
			animalImage.setImageResource(0);
			animalImage.setImageResource(android.R.color.transparent);
			animalImage.setBackgroundResource(Alphabet.flagIcons[nationLevel]);

			Animation ani = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appearflag);
			animalImage.startAnimation(ani);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private boolean checkMission(int wordIndex, String word) {
		boolean result = true;
		int length = word.length();
		// missionValid is reset on every call, and showErrorToast reads it to choose its message.
		missionValid = true;
		// The player's own joker (armType 6) waives any mission the partner sent.
		if (armType == 6) {
			return true;
		}

		switch (missionType) {

		case 1: // ^3글자^
			if (length != 3) {
				result = false;
			}
			break;

		case 2: // ^4글자^
			if (length != 4) {
				result = false;
			}
			break;

		// Missions 3–5 compare the word's tag from missiontype.idx with a fixed value (4, 1 and 5
		// here). The digits 1 and 2 check the word's length.
		case 3:
			int type = getMissionType(wordIndex);
			if (type != 4) {
				result = false;
			}
			break;

		case 4:
			type = getMissionType(wordIndex);
			if (type != 1) {
				result = false;
			}
			break;

		case 5:
			type = getMissionType(wordIndex);
			if (type != 5) {
				result = false;
			}
			break;
		}

		if (result == false) {
			missionValid = false;
		}
		return result;
	}

	private void pickRandomMission() {
		Random random = new Random();
		// The random character becomes the chain start, with no alternate. resetGame uses this to
		// open a round, and "$" uses it after a partner's pass.
		int pick = random.nextInt(missionChars.length);
		currentChar = missionChars[pick];
		altChar = "";
		hintText = currentChar;
	}

	private void setupScoreTimer(int side) {
		// submitWord sets tickStep to length × 13, so it is at least 26 and the 50 ms step applies
		// there.
		scoreInterval = (tickStep > 5) ? 50 : 200;
		// Both branches read scores[TURN_MYTURN], so the animation always counts up from the local
		// score.
		myScore = (side != TURN_MYTURN) ? scores[TURN_MYTURN] : scores[TURN_MYTURN];
		long scoreOffsetTime = (tickStep + 1) * scoreInterval;
		// Example: a 3-letter word gives tickStep 39. The timer then runs 40 × 50 = 2000 ms, and
		// onTick raises the shown score roughly once per step. onFinish stores the exact total,
		// old score + 39, and shows it.
		scoreTimer = new CountDownTimer(scoreOffsetTime, scoreInterval) {

			@Override
			public void onTick(long millisTime) {
				myScore++;
				myScoreView.setText(String.valueOf(myScore).trim());
			}

			@Override
			public void onFinish() {
				scores[TURN_MYTURN] = scores[TURN_MYTURN] + tickStep;
				myScoreView.setText(String.valueOf(scores[TURN_MYTURN]).trim());
			}
		};
	}

	private int advanceTurn(int add) {
		// Every word counts toward the current side's progress, but only the local player levels
		// up. After gradeThreshold (10) of that player's words, level rises, up to 30, and a new
		// flag appears.
		levelProgress[turn]++;
		if ((levelProgress[turn] >= gradeThreshold) && (turn == TURN_MYTURN)) {
			levelProgress[turn] = 0;
			level++;
			if (level > RANK_MAX_LEVEL) {
				level = RANK_MAX_LEVEL;
			}
			showFlag(level);
			DictionaryUtils.playSound(5, sound, 1.0f);
			inputField.setHint(getString(R.string.gradeup));
		}
		// This flips 1 to 0 and 0 to 1, matching TURN_MYTURN and TURN_OTHERTURN.
		turn = (turn + 1) % 2;

		updateLifeImage();
		return 1;
	}

	private void resetGame(boolean myTurn) {
		// The chain is cleared before pickRandomMission below sets a fresh opening character.
		currentChar = "";
		inputField.setHint("");

		rowAdapter.clear();
		if (idleTimer != null) {
			idleTimer.cancel();
		}

		// Mode 2 clears both used-word records, so words from the last round can be played again.
		handleUsedWords(2, 0);

		// The same coin floor as initData is applied each round.
		if (coins < minCoins) {
			coins = minCoins;
			RelayPrefs.setRelayPoint(coins);
		}
		coinsButton.setText(String.valueOf(coins));
		gameFinished = 0;
		selectedId = -1;
		missCount = 0;

		if (myTurn) {
			turn = TURN_MYTURN;
		} else
			turn = TURN_OTHERTURN;
		scores[TURN_MYTURN] = 0;
		scores[TURN_OTHERTURN] = 0;
		myScoreView.setText("0");
		otherScoreView.setText("0");
		gameStarted = 0;
		updateLifeImage();
		timeElapsed = 0;
		timeBar.setProgress(timeElapsed);
		level = startLevel;
		levelProgress[TURN_MYTURN] = 0;
		levelProgress[TURN_OTHERTURN] = 0;
		// refreshInputState runs last, because it reads the turn set above.
		pickRandomMission();
		refreshInputState();
	}

	private void updateLifeImage() {
		// missCount indexes the four life images. Values above 3 keep the last image shown.
		if (missCount > 3) {
			return;
		}
		lifeImage.setImageBitmap(null);
		lifeImage.setImageResource(lifeImageId[missCount]);
	}

	private void showExitDialog() {
		try {
			Intent intent = new Intent();
			intent.setClass(AppContext.getContext(), Exit_Activity.class);
			intent.putExtra("extras_dialog_type", 2);
			// Request code 2: an OK result in onActivityResult sends "^" and closes the game.
			startActivityForResult(intent, 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean checkStartChar(String word) {
		int length = word.length();
		// A word of length 0 becomes "x", so the substring(0, 1) calls below cannot throw.
		if (length < 2) {
			word += "x";
		}

		if (armType == 6) {
			return true;
		}

		// Before the first partner word, the chain adopts the word's first character, so the check
		// below passes.
		if (gameStarted == 0) {
			currentChar = word.substring(0, 1);
		}

		if (currentChar.equals(word.substring(0, 1)) || altChar.equals(word.substring(0, 1))) {
			return true;
		} else {
			return false;
		}
	}

	private int lookupWordIndex(String word) {
		String searchChar = currentChar;
		String firstChar = word.substring(0, 1);
		int wordIndex = 0;

		// If the word does not start with currentChar, the alternate character's relay range is
		// searched.
		if (!currentChar.equals(firstChar)) {
			searchChar = altChar;
		}

		boolean startOk = checkStartChar(word);

		int[] range = { 0, 0 };
		int firstIndex = 0;
		int lastIndex = 0;
		int rangeSize = 0;

		if (startOk) {
			range = findSecondCharRange(searchChar);
			firstIndex = range[0];
			lastIndex = range[1];

			rangeSize = lastIndex - firstIndex;

			if (rangeSize < 50) {
				wordIndex = DictionaryUtils.findRelayIndex(word, firstIndex, lastIndex);
			} else {
				wordIndex = DictionaryUtils.searchRelayIndex(word, firstIndex, lastIndex);
			}
		} else {
			// -2 marks a wrong start. matchWord treats any negative result as not found.
			wordIndex = -2;
		}
		return wordIndex;
	}

	private int[] findSecondCharRange(String key) {
		int[] range = { 0, 0 };
		try {
			for (int i = 0; i < endTable.length; i++) {
				// When the key is missing, {0, 0} comes back. The catch covers reading
				// endIndices[i + 1] past the end of the array.
				if (key.compareTo(endTable[i]) == 0) {
					range[0] = endIndices[i];
					range[1] = endIndices[i + 1] + 1;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return range;
	}

	private int[] findFirstCharRange(String key) {
		int[] range = { 0, 0 };
		for (int i = 0; i < startTable.length; i++) {
			if (key.compareTo(startTable[i]) == 0) {
				// Dictionary ranges are shifted by one against the stored start offsets. A key not
				// in startTable gives {0, 0}, which findWordMatch treats as an empty range.
				range[0] = startIndices[i] + 1;
				range[1] = startIndices[i + 1] + 1;
				break;
			}
		}
		return range;
	}

	// mode 0: is unused, 1: mark used, 2: clear all, 5: relay index unused, 6: add relay index
	private byte handleUsedWords(int mode, int wordNum) {
		byte b = 0;
		// Negative numbers, such as the -1 submitWord passes for relay words, are clamped to slot
		// 0.
		if (wordNum < 0) {
			wordNum = 0;
		}
		switch (mode) {

		case 0:
			try {
				b = usedWords[wordNum];
				// The value 8 marks a used word. Mode 0 returns 0 for used and 1 for free, and an
				// out-of-range index also returns 0, so it counts as used.
				if (b == 8) {
					return 0;
				}
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}

		case 1:
			try {
				usedWords[wordNum] = 8;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return 1;

		case 2:
			try {
				// The loop clears slots 0–89999 of the 90001-entry array, and all 2000 relay
				// slots.
				for (int i = 0; i < 90000; i++) {
					usedWords[i] = 0;
				}
				for (int j = 0; j < 2000; j++) {
					usedIndex[j] = 0;
				}
				usedRelayIndex = 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return 1;

		case 5:
			try {
				// Mode 5 scans every recorded relay index up to the count and returns 0 on a
				// match.
				for (int i = 0; i <= usedRelayIndex; i++) {
					if (usedIndex[i] == wordNum) {
						return 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return 1;

		case 6:
			try {
				// The count is raised before storing, so recorded relay indices start at slot 1.
				usedRelayIndex++;
				usedIndex[usedRelayIndex] = wordNum;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return 1;
		}
		return b;
	}

	private void submitWord(String text) {
		String inputText = "";
		int result = 0;
		// A new submission drops any row highlight and closes the arms and gift panels.
		selectedId = -1;
		armsLayout.setVisibility(View.GONE);
		giftLayout.setVisibility(View.GONE);

		// Spaces inside the word are removed too. Anything shorter than 2 characters is ignored,
		// with no miss counted.
		inputText = text.trim().replaceAll(" ", "");
		if (inputText.length() < 2)
			return;

		animalImage.setVisibility(View.INVISIBLE);

		result = matchWord(inputText);

		if (result != 0) {
			// Dictionary words are checked in usedWords. For relay words (-1), the result is
			// replaced by the usedIndex check on relayIndex.
			byte unused = handleUsedWords(0, result);
			if (result == -1) {
				unused = handleUsedWords(5, relayIndex);
			}

			if (unused == 1) {
				// The type file matches the kind of index: koreantype.dat for relay words and
				// wordtype.dat for dictionary words. A refused type shows its name and leaves the
				// turn unchanged.
				boolean typeAllowed = (result < 0) ? checkWordType(relayIndex, 2) : checkWordType(result, 1);
				if (!typeAllowed) {
					DictionaryUtils.createToast(wordTypeNames[wordType], Toast.LENGTH_SHORT).show();
				} else {
					currentWord = inputText;
					// currentChar now holds this word's last character. It is the chain the
					// partner must follow, and it is also used to check the partner's reply.
					currentChar = setChainChar(currentWord, 0);

					tickStep = currentWord.length() * 13;

					setupScoreTimer(TURN_MYTURN);
					scoreTimer.start();

					int sendCode;
					if (result == -1) {
						// Maps the relay index to a dictionary record. The meaning, sub-meaning
						// and label are read from that record only when one exists.
						int arrayNumber = DictionaryUtils.readWordAddress(relayIndex, FILE_TYPE_INDEX);

						if (arrayNumber > 0) {
							wordMeaning = DictionaryUtils.readWord(arrayNumber, CONTENT_MEANING);
							wordSubMeaning = DictionaryUtils.readWord(arrayNumber, CONTENT_SUBMEANING);
							wordLabel = DictionaryUtils.readWord(arrayNumber, CONTENT_LABEL);

							subText = wordLabel;
						} else {
							wordLabel = wordLabel + currentWord;
						}
						// gameMode picks the text in parentheses. Modes 0 and 6 show the meaning,
						// modes 1, 7 and 8 the sub-meaning, and modes 2–5 the label; other modes
						// repeat the word.
						switch (gameMode) {

						case 0:
						case 6:
							displayText = "(" + wordMeaning + ")";
							break;

						case 1:
						case 7:
						case 8:
							displayText = "(" + wordSubMeaning + ")";
							break;

						case 2:
						case 3:
						case 4:
						case 5:
							displayText = "(" + wordLabel + ")";
							if (arrayNumber > 0) {
								subText = "";
							}
							break;

						default:
							displayText = "(" + currentWord + ")";
							if (arrayNumber > 0) {
								subText = "";
							}
							break;
						}
						// Relay words are sent as 300000 + relayIndex and dictionary words as
						// 100000 + index. MessageHandler tells them apart with wordAddr > 300000.
						sendCode = relayIndex + 300000;
						handleUsedWords(6, relayIndex);
					} else {
						handleUsedWords(1, result);
						displayText = getWordMeaning(result);
						sendCode = 100000 + result;
					}

					lastWordId = result;
					// Every accepted word updates bookmark.idx. A -1 result is clamped to 1 there.
					updateBookmark(result);

					rowItems.add(new RelayRow(TYPE_YOU, wordCount, "  " + currentWord + "  ", " " + displayText + " ", subText, getLevelIconId(), true, lastWordId));
					wordCount++;

					// The turn flips before sending, so the partner's reply is never handled while
					// this side still holds the turn.
					advanceTurn(result);
					// mission digit, word code, word
					String message = missionCode + String.valueOf(sendCode).trim() + inputText;
					// Example: mission "0" and dictionary index 1234 give "0101234" followed by
					// the word. Both ends use the platform default charset, which is UTF-8 on
					// Android.
					byte[] send = message.getBytes();

					// The write is retried until the service reports success. The UI thread stays
					// here until then.
					while (!connection.write(send)) {

					}

					hideKeyboard(inputField);
					inputField.setHint(getString(R.string.text_waiting));

					if (!rowItems.isEmpty()) {
						relayList.setSelection(rowItems.size());
					}

					currentWord = "";
					displayText = "";
					subText = "";

					// A mission card costs 1 coin and a joker 2, with one joker used up.
					// armListener only previewed the cost.
					if (armType > 0) {
						coins--;
						if (jokerUsed) {
							coins--;
							jokerCount--;
						}
						RelayPrefs.setRelayPoint(coins);
					}

					// Arm and mission state reset, so the next turn starts with no card and no
					// pending mission.
					jokerUsed = false;
					armType = 0;
					missionType = 0;
					missionCode = "0";
					inputArmButton.setBackgroundResource(armId[armType]);

					yourScoreImage.setBackgroundResource(R.drawable.your_normal);
					rowAdapter.notifyDataSetChanged();
					inputField.setText("");
					refreshInputState();
				}
				return;
			}

			// A duplicate costs no life, unlike a wrong word.
			DictionaryUtils.playSound(31, sound, 1.0f);
			showErrorToast(ERROR_DUPLICATE);
			inputField.setText("");
		} else {
			DictionaryUtils.playSound(39, sound, 1.0f);
			showErrorToast(ERROR_WRONG);
			inputField.setText("");
			// A wrong word costs a life. The hint is restored so the same chain is shown again.
			missCount++;
			updateLifeImage();
			inputField.setHint(hintText);
		}

		// The third miss tells the partner with "!" and the local name, and the partner's
		// MessageHandler then ends the game as a win.
		if (missCount > 2) {

			connection.write(("!" + myName).getBytes());
			endGame(LOSE);
		}
	}

	private void endGame(int outcome) {
		// A win reports the local score under the local name. A loss reports the partner's score
		// and name.
		int resultScore = scores[TURN_MYTURN];
		String[][] rankTable = { { null, null }, { null, null }, { null, null }, { null, null }, { null, null } };

		String winnerName = myName;

		int lossCount = GamePrefs.getLossCount();
		// Wi-Fi goes back to the state GamePrefs recorded.
		wifiManager.setWifiEnabled(GamePrefs.isWifiCurrent());

		try {
			if (effectPlayer != null) {
				effectPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (wordCount > 0) {
			GamePrefs.saveWordCount(wordCount);
		}

		currentChar = "";
		// Words and the chain are reset here, and the rest of the round state in resetGame.
		wordCount = 0;
		movesFirst = false;

		if (outcome != WIN) {
			lossCount++;
			resultScore = scores[TURN_OTHERTURN];
			winnerName = opponentName;
		}

		GamePrefs.setLossCount(lossCount);
		// gameFinished makes onKeyDown ignore keys while the ranking screen is up.
		gameFinished = 1;
		if (idleTimer != null) {
			idleTimer.cancel();
		}
		missCount = 0;
		timeElapsed = 0;

		String totalScore = GamePrefs.getTotalScore();

		// buildRankTable merges the result into the saved top five as name/score pairs.
		rankTable = DictionaryUtils.buildRankTable(totalScore, winnerName, resultScore);

		Intent intent = new Intent();
		intent.setClass(AppContext.getContext(), Ranking_Activity.class);
		intent.putExtra("extras_dialog_type", 5);
		intent.putExtra("extras_game_myscore", String.valueOf(scores[TURN_MYTURN]));
		intent.putExtra("extras_game_result", outcome);
		intent.putExtra("rank_0_name", rankTable[0][0]);
		intent.putExtra("rank_0_score", rankTable[0][1]);
		intent.putExtra("rank_1_name", rankTable[1][0]);
		intent.putExtra("rank_1_score", rankTable[1][1]);
		intent.putExtra("rank_2_name", rankTable[2][0]);
		intent.putExtra("rank_2_score", rankTable[2][1]);
		intent.putExtra("rank_3_name", rankTable[3][0]);
		intent.putExtra("rank_3_score", rankTable[3][1]);
		intent.putExtra("rank_4_name", rankTable[4][0]);
		intent.putExtra("rank_4_score", rankTable[4][1]);
		intent.putExtra("high_score", false);
		// Request code 5: onActivityResult uses the outcome of this screen to either finish or
		// start a rematch.
		startActivityForResult(intent, 5);

		String result = "";
		// The table is saved as "name--score" pairs joined by "--". For example, five entries
		// produce nine "--" separators and no trailing one.
		for (int i = 0; i < 4; i++) {
			result += (rankTable[i][0] + "--" + rankTable[i][1] + "--");
		}
		result += (rankTable[4][0] + "--" + rankTable[4][1]);
		GamePrefs.setTotalScore(result);

		// The joker supply refills to 10 for the next round.
		jokerCount = 10;
	}

	private int getMissionType(int wordIndex) {
		String missionFilePath = AppContext.getContext().getFilesDir().getPath()
				+ "/Zalrotro/korData/missiontype.idx";
		// Indices above 90000 have no tag and get 0, which fails missions 3–5.
		if (wordIndex > 90000) {
			return 0;
		}

		byte[] buf = new byte[1];
		int missionTag = 0;
		try {
			RandomAccessFile datFile = new RandomAccessFile(missionFilePath, "r");

			datFile.seek(wordIndex - 1);
			datFile.read(buf, 0, 1);
			datFile.close();
			// A byte that is not a digit throws and gives 0.
			missionTag = Integer.valueOf(new String(buf, "KSC5601"));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return missionTag;
	}

	private void updateBookmark(int wordIndex) {
		String bookmarkPath = AppContext.getContext().getFilesDir().getPath()
				+ "/Zalrotro/wordDir/bookmark.idx";

		byte[] buf = new byte[1];
		int useCount = 0;
		try {

			// Index values below 1, including the -1 used for relay words, all update entry 1.
			if (wordIndex < 1) {
				wordIndex = 1;
			}

			RandomAccessFile datFile = new RandomAccessFile(bookmarkPath, "rw");

			// The count byte sits at offset wordIndex, unlike the tag files, which use index - 1.
			datFile.seek(wordIndex);
			datFile.read(buf, 0, 1);
			useCount = buf[0];
			// Counts above 100 are capped before the increment, so stored values stay at 101 or
			// below.
			if (useCount > 100) {
				useCount = 100;
			}
			datFile.seek(wordIndex);
			datFile.write(useCount + 1);
			datFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadOptionFlags() {
		String flags = GamePrefs.getGameRule();
		try {
			// The rule string holds one digit per option. Example: "101001" enables hints, flag4
			// (position 2) and the joker.
			for (int i = 0; i < optionCount; i++) {
				optionIndex[i] = Integer.valueOf(flags.substring(i, i + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the string is short or not numeric, hints are forced on. Positions parsed before
			// the failure keep their values.
			optionIndex[0] = 1;
		}
		// Flags are only switched on here, and start false.
		if (optionIndex[0] == 1) {
			hintEnabled = true;
		}
		if (optionIndex[1] == 1) {
			flag3Enabled = true;
		}
		if (optionIndex[2] == 1) {
			flag4Enabled = true;
		}
		if (optionIndex[3] == 1) {
			flag9Enabled = true;
		}
		if (optionIndex[4] == 1) {
			flag11Enabled = true;
		}
		if (optionIndex[5] == 1) {
			jokerEnabled = true;
		}
	}

	private String findWordMatch(int maxLevel, String startChar, boolean checkMission) {

		String word = "";
		int[] range = { 0, 0 };
		int firstIndex = 0, lastIndex = 0, rangeSize = 0;
		int wordIndex = 0;

		// The scan starts at the first index of the start character's range. An empty or unknown
		// range gives rangeSize 0, and the loop returns "0" at once.
		range = findFirstCharRange(startChar);
		firstIndex = range[0];
		lastIndex = range[1];

		rangeSize = lastIndex - firstIndex;
		if (rangeSize < 1) {
			rangeSize = 0;
			wordIndex = 0;
		} else {
			wordIndex = firstIndex;
		}

		isWordType(wordIndex);

		// Each candidate must be unused, of an allowed type, graded at or below maxLevel, and
		// start with startChar. When checkMission is set, it must also pass the current mission.
		for (int k = 0; k < rangeSize; k++) {
			int unused = handleUsedWords(0, wordIndex);
			boolean typeAllowed = isWordType(wordIndex);
			word = getWordByLevel(wordIndex, maxLevel);

			boolean usable = (unused == 1 && word.length() > 0) && typeAllowed;

			String firstEntry = DictionaryUtils.readFirstEntry(wordIndex);
			if (usable) {
				if (firstEntry.equals(startChar)) {
					word = DictionaryUtils.readRelayWord(wordIndex);
					if (checkMission) {
						usable = checkMission(wordIndex, word);
					}
				} else {
					usable = false;
				}
			}

			if (usable) {
				return word;
			}
			// After lastIndex the index wraps to firstIndex, so exactly rangeSize candidates are
			// tried.
			wordIndex++;
			if (wordIndex > lastIndex) {
				wordIndex = firstIndex;
			}
		}
		// "0" is the no-word sentinel that findAnswer, findHintWord and showHintResult test for.
		return "0";
	}

	private String getWordByLevel(int index, int level) {

		String word = "";
		String dirPath = AppContext.getContext().getFilesDir().getPath();
		dirPath = dirPath + "/Zalrotro/korData/grade.dat";
		int grade = 0;
		byte[] buf = new byte[1];
		try {
			RandomAccessFile datFile = new RandomAccessFile(dirPath, "r");

			datFile.seek(index - 1);
			datFile.read(buf, 0, 1);
			datFile.close();
			String gradeTag = new String(buf, "KSC5601");
			// "W" grades as 10. A byte that is neither "W" nor a digit throws, and the catch gives
			// grade 0, which passes at every level.
			grade = "W".equals(gradeTag.trim()) ? 10 : Integer.valueOf(gradeTag);
		} catch (Exception exc) {
			exc.printStackTrace();
			grade = 0;
		}

		if (grade <= level) {
			word = DictionaryUtils.readFirstEntry(index);
		}

		return word;
	}

	private String getWordMeaning(int wordIndex) {
		String[] twinString = { "", "" };

		// The first element becomes the row's meaning text and the second its subText.
		twinString = DictionaryUtils.buildWordPair(wordIndex, gameMode, currentWord);

		subText = twinString[1];

		return twinString[0];
	}

	private String findHintWord() {
		String answer = "0";
		// Mission digits 1–5 limit the hint to words that satisfy the partner's card. The joker
		// (6) and no mission do not.
		boolean missionOn = (missionType > 0) && (missionType < 6) ? true : false;
		int levelNum = 1;

		// Levels 1, 3, 5, 7 and 9 are tried in turn, easiest first. When level 9 also gives "0",
		// levelNum becomes 11 and the loop stops.
		while ("0".equals(answer) && levelNum < 10) {
			answer = findAnswer(levelNum, missionOn);
			levelNum += 2;
		}

		return answer;
	}

	private String showHintResult() {
		String result = findHintWord();
		boolean found;
		String message = null;

		try {
			found = result.equals("0") || (result.length() <= 1) ? false : true;

		} catch (Exception exc) {
			exc.printStackTrace();
			found = false;
		}

		// Without a word the hint is free, the idle timer restarts, and the pass button later
		// counts as a pass. A found word costs one coin.
		if (found != true) {
			hintAvailable = false;
			passButton.setText(getString(R.string.hintpass));
			result = "Cannot find word !";
			message = result;
			if (idleTimer != null) {
				idleTimer.start();
			}
		} else {
			coins--;
			RelayPrefs.setRelayPoint(coins);
			message = result;
			hintAvailable = true;
			passButton.setText(getString(R.string.hintok));
		}
		Animation slide = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_down);
		hintLayout.startAnimation(slide);
		hintLayout.setVisibility(View.VISIBLE);
		ImageView hintImage = (ImageView) findViewById(R.id.hintimage);
		hintImage.setVisibility(View.VISIBLE);

		TextView hintCountView = (TextView) findViewById(R.id.iv_hint_num);
		TextView hintMessageView = (TextView) findViewById(R.id.tv_hint_msg);
		hintCountView.setText(String.valueOf(coins));
		coinsButton.setText(String.valueOf(coins));
		hintMessageView.setText(message);
		return message;
	}

	private boolean isWordType(int wordIndex) {
		// When every option is on, the file read is skipped.
		if (flag4Enabled && flag3Enabled && flag9Enabled && flag11Enabled && jokerEnabled) {
			return true;
		}

		boolean allowed = true;
		String dirPath = AppContext.getContext().getFilesDir().getPath();
		dirPath = dirPath + "/Zalrotro/korData/wordtype.dat";
		int wordTag = 0;

		byte[] buf = new byte[1];
		try {
			RandomAccessFile datFile = new RandomAccessFile(dirPath, "r");
			datFile.seek(wordIndex - 1);
			datFile.read(buf, 0, 1);
			datFile.close();
			String tag = new String(buf, "KSC5601").trim();
			// Unlike checkWordType, tags 0, 5 and unknown values are always allowed here, and tag
			// 6 follows the joker option.
			wordTag = "N".equals(tag) ? 10 : "S".equals(tag) ? 11 : "M".equals(tag) ? 12 : Integer.valueOf(tag);
		} catch (Exception exc) {
			exc.printStackTrace();
			wordTag = 0;
		}

		switch (wordTag) {

		case 3:
			allowed = flag3Enabled;
			break;

		case 4:
			allowed = flag4Enabled;
			break;

		case 9:
		case 10:
			allowed = flag9Enabled;
			break;

		case 6:
			allowed = jokerEnabled;
			break;

		case 11:
		case 12:
			allowed = flag11Enabled;
			break;
		}
		return allowed;
	}

	View.OnClickListener giftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The 10-coin gift is not checked here, because giftButton opens the panel only with
			// 10 or more coins.
			String message = "";
			switch (v.getId()) {

			case R.id.g_gift10_send:
				// Coins leave the sender only when the partner's "~A" or "~B" acknowledgement
				// arrives in MessageHandler.
				connection.write("&A".getBytes());
				message = opponentName + "님에게 " + getString(R.string.present_msg10);
				DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
				break;

			case R.id.g_gift100_send:
				if (coins < 100) {
					message = getString(R.string.present_short);
					DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
				} else {
					connection.write("&B".getBytes());
					message = opponentName + "님에게 " + getString(R.string.present_msg100);
					DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Every button, including cancel, closes the panel.
			giftLayout.setVisibility(View.GONE);
		}
	};

	View.OnClickListener armListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The coin display only previews the cost of the chosen card. submitWord deducts the
			// coins when a word is accepted.
			coinsButton.setText(String.valueOf(coins - 1));
			armType = 0;

			switch (v.getId()) {

			case R.id.g_arm_3:
				armType = 1;
				// missionCode is the single digit submitWord sends at the front of the next word,
				// and it becomes the partner's missionType.
				missionCode = "1";
				break;

			case R.id.g_arm_4:
				armType = 2;
				missionCode = "2";
				break;

			case R.id.g_arm_saja:
				armType = 3;
				missionCode = "3";
				break;

			case R.id.g_arm_nation:
				armType = 5;
				missionCode = "5";
				break;

			case R.id.g_arm_animal:
				armType = 4;
				missionCode = "4";
				break;

			case R.id.g_arm_joker:
				// With no jokers left, the card stays unchanged and the panel stays open.
				if (jokerCount < 1) {
					DictionaryUtils.createToast(getString(R.string.overjokernum), Toast.LENGTH_SHORT).show();
					return;
				}
				armType = 6;
				missionCode = "6";
				// jokerUsed makes matchWord accept any starting character. checkMission and
				// checkStartChar skip their checks for armType 6.
				jokerUsed = true;
				coinsButton.setText(String.valueOf(coins - 2));
				inputArmButton.setBackgroundResource(armId[armType]);
				armsLayout.setVisibility(View.GONE);
				return;
			}
			inputArmButton.setBackgroundResource(armId[armType]);
			armsLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Handles BluetoothService events on the main thread. Control messages return false early and
	 * leave the turn alone. Every other path that reaches the end gives the turn to the local
	 * player.
	 */
	class MessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			String temp = "";
			try {
				switch (msg.what) {

				case BluetoothService.MESSAGE_STATE_CHANGE:
					if (msg.arg1 == BluetoothService.STATE_CONNECTED) {

						// Both sides reset with their own movesFirst and then exchange "%D"
						// followed by a four-digit version and the player name.
						deviceDialog.dismiss();
						resetGame(movesFirst);
						// Example: dataVersion 5 gives "1005". The receiver reads the four
						// characters after "%D" and subtracts 1000.
						String versionCode = String.valueOf(1000 + dataVersion).trim();
						connection.write(("%D" + versionCode + myName).getBytes());

					}
					break;

				case BluetoothService.MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					// Only the byte count in arg1 is decoded.
					String readMsg = new String(readBuf, 0, msg.arg1);
					temp = readMsg.substring(0, 1);
					// "$" is the partner's pass. This side gets a random opening character and
					// then the turn.
					if ("$".equals(temp)) {
						pickRandomMission();
						inputField.setText("");
						inputField.setHint(hintText);
					} else {
						// "&A" and "&B" are gifts of 10 and 100 coins. The echo "~A" or "~B" tells
						// the sender to deduct them.
						if ("&".equals(temp)) {
							temp = readMsg.substring(1, 2);
							String notice = getString(R.string.present_rsv10);
							if ("B".equals(temp)) {
								notice = getString(R.string.present_rsv100);
								coins += 100;
							} else {
								coins += 10;
							}
							DictionaryUtils.createToast(opponentName + "님이 " + notice, Toast.LENGTH_SHORT).show();
							temp = "~" + temp;
							connection.write(temp.getBytes());
							RelayPrefs.setRelayPoint(coins);
							coinsButton.setText(String.valueOf(coins));
							return false;
						}
						if ("~".equals(temp)) {
							temp = readMsg.substring(1, 2);
							if ("B".equals(temp)) {
								coins -= 100;
							} else if ("A".equals(temp)) {
								coins -= 10;
							}
							RelayPrefs.setRelayPoint(coins);
							coinsButton.setText(String.valueOf(coins));
							return false;
						}
						// "!" means the partner made the third miss, so this side wins.
						if ("!".equals(temp)) {
							endGame(WIN);
							return false;
						}
						// "@" and "#" go to the open ranking screen: "@" closes the match with 1,
						// and "#" starts a rematch with 2.
						if ("@".equals(temp)) {
							((Ranking_Activity) Ranking_Activity.getActivity()).finishWithResult(1);
							return false;
						}
						if ("#".equals(temp)) {
							((Ranking_Activity) Ranking_Activity.getActivity()).finishWithResult(2);
							// The arm and joker state resets here, because the rematch path does
							// not run endGame again.
							armType = 0;
							missionType = 0;
							jokerCount = 10;
							jokerUsed = false;
							inputArmButton.setBackgroundResource(armId[armType]);
							return false;
						}
						if ("%".equals(temp)) {
							temp = readMsg.substring(1, 2);

							if ("D".equals(temp)) {
								int partnerVersion = Integer.valueOf(readMsg.substring(2, 6)).intValue();
								partnerVersion = partnerVersion - 1000;
								if (dataVersion != partnerVersion) {
									DictionaryUtils.createToast(getString(R.string.newdataversion), Toast.LENGTH_LONG).show();
								}
								// Everything after the four version digits is the partner's name.
								opponentName = readMsg.substring(6, readMsg.length());

								String connectMessage = opponentName + getString(R.string.relay_toast_multi_connect);
								DictionaryUtils.createToast(connectMessage, Toast.LENGTH_SHORT).show();

								Random random = new Random();
								int pick = random.nextInt(happyChars.length);

								int language = GamePrefs.getDeviceLanguage();
								if (voiceEnabled && GamePrefs.isUseSound()) {
									if (language == 0) {
										SpeechHelper.speak(happyChars[pick], 0.9f, 1);
									} else {
										SpeechHelper.speak(happyChars[pick], 1.0f, 0);
									}
								}
								// From here on the input filter accepts typing.
								gameReady = true;
							} else {
								// Any "%" other than "%D" means an incompatible game. The partner
								// is told with "^" and this side closes.
								String reason = "";
								if ("E".equals(temp)) {
									reason = getString(R.string.english_game);
								} else {
									reason = getString(R.string.different_game);
								}
								Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
								connection.write("^".getBytes());
								finish();

							}
							return false;
						}
						// "^" means the partner left.
						if ("^".equals(temp)) {
							String warn = opponentName + getString(R.string.relay_toast_multi_disconnect);
							DictionaryUtils.createToast(warn, Toast.LENGTH_SHORT).show();
							finish();
							return false;
						}

						// opponent's word: mission digit, six-digit word code, then the word
						int missionDigit = 0;
						gameStarted = 1;

						String wordStr = "";

						String trimmed = readMsg.trim();

						// The six characters after the mission digit are the word code.
						temp = trimmed.substring(1, 7);

						missionDigit = Integer.valueOf(trimmed.substring(0, 1));

						missionType = missionDigit;

						boolean missionOn = (missionType > 0) && (missionType < 6) ? true : false;

						// Mission digits 1–5 show the received card. The joker (6) instead shows
						// the use_joker toast through showErrorToast, which then clears
						// missionType.
						if (missionOn) {
							yourScoreImage.setBackgroundResource(armId[missionType]);
							Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.appcommend);
							yourScoreImage.startAnimation(animation);
							DictionaryUtils.createToast(cardNames[missionType] + " " + getString(R.string.receive_mission), Toast.LENGTH_SHORT).show();
						} else {
							yourScoreImage.setBackgroundResource(R.drawable.your_normal);
						}
						if (missionType == 6) {
							showErrorToast(ERROR_NOT_FOUND);
						}

						int wordAddr = Integer.valueOf(temp.trim());
						wordStr = trimmed.substring(7, trimmed.length());
						currentWord = wordStr;

						int wordId;
						// Relay codes are decoded the same way submitWord encodes them, and the
						// relay index is recorded as used on this side too.
						if (wordAddr > 300000) {
							wordId = wordAddr - 300000;
							int arrayNumber = DictionaryUtils.readWordAddress(wordId, FILE_TYPE_INDEX);
							if (arrayNumber > 0) {
								wordMeaning = DictionaryUtils.readWord(arrayNumber, CONTENT_MEANING);
								wordSubMeaning = DictionaryUtils.readWord(arrayNumber, CONTENT_SUBMEANING);
								wordLabel = DictionaryUtils.readWord(arrayNumber, CONTENT_LABEL);

								subText = wordLabel;
							} else {
								wordLabel = wordLabel + currentWord;
							}

							switch (gameMode) {

							case 0:
							case 6:
								displayText = "(" + wordMeaning + ")";
								break;

							case 1:
							case 7:
							case 8:
								displayText = "(" + wordSubMeaning + ")";
								break;

							case 2:
							case 3:
							case 4:
							case 5:
								displayText = "(" + wordLabel + ")";
								if (arrayNumber > 0) {
									subText = "";
								}
								break;

							default:
								displayText = "(" + currentWord + ")";
								if (arrayNumber > 0) {
									subText = "";
								}
								break;
							}
							handleUsedWords(6, wordId);
						} else {
							// For the first word of a round, the chain is set to the word's own
							// start, so matchWord can find it. When the lookup fails, the code
							// sent by the partner minus 100000 is used.
							if (wordCount < 1)
								currentChar = currentWord.substring(0, 1);
							wordId = matchWord(currentWord);
							if (wordId == 0) {
								wordId = wordAddr - 100000;
							}

							// Marking the partner's word as used stops the local player from
							// repeating it.
							handleUsedWords(1, wordId);

							displayText = getWordMeaning(wordId);
						}

						lastWordId = wordId;
						rowItems.add(new RelayRow(TYPE_COM, wordCount, "  " + currentWord + "  ", " " + displayText + " ", subText, getLevelIconId(), true,
								lastWordId));
						wordCount++;

						// The first call only prepares the row. The call with 0 below sets the
						// chain and the alternate character the local player must follow.
						currentChar = setChainChar(currentWord, hintIndex);

						if (!rowItems.isEmpty()) {
							relayList.setSelection(rowItems.size());
						}

						rowAdapter.notifyDataSetChanged();
						currentChar = setChainChar(currentWord, 0);

						if (currentWord == null) {
							currentWord = "";
						}

						// The partner's score rises at once by 13 per character. A 4-letter word
						// adds 52.
						scores[TURN_OTHERTURN] = scores[TURN_OTHERTURN] + (currentWord.trim().length() * 13);
						otherScoreView.setText(String.valueOf(scores[TURN_OTHERTURN]));
					}

					inputField.setHint(hintText);

					// Every word and "$" gives the turn to this side. refreshInputState then
					// enables input and, once the game has started, the idle timer.
					turn = TURN_MYTURN;
					refreshInputState();
					break;
				case BluetoothService.MESSAGE_CONNECTION_FAILED:
					DictionaryUtils.createToast(opponentName + getString(R.string.relay_toast_multi_fail), Toast.LENGTH_SHORT).show();
					finish();
					break;

				}
			} catch (Exception exc) {
				exc.printStackTrace();
				// Any exception shows the message code.
				Toast.makeText(getApplicationContext(), String.valueOf(msg.what), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	}

	private InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Chunks containing a character outside the pattern are dropped: returning "" rejects
			// the text and null keeps it.
			if (!Pattern.compile("^[\uac00-\ud7a3\u3131-\u314e\u314f-\u3163\\u318D\\u119E\\u11A2\\u2022\\u2025a\\u00B7\\uFE55]+$").matcher(source).matches()) {
				return "";
			}
			try {
				if (!gameReady) {
					return "";
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return "";
			}
			// The first keystroke closes an open hint panel.
			if (hintBusy) {
				hintLayout.setVisibility(View.INVISIBLE);
				hintBusy = false;
			}
			// On the partner's turn, only an empty field accepts a character.
			if (turn == TURN_OTHERTURN) {
				if (inputField.length() > 0) {
					return "";
				}
			}
			// The field is limited to 20 characters.
			if ((inputField.length() >= 20)) {
				return "";
			}
			return null;
		}
	};

	private BluetoothService connection = null;

	private KoreanBluetoothDialog deviceDialog = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 16 is the discoverable request. A result equal to the 3600 s duration means the
		// user accepted it.
		if (requestCode == 16) {
			if (3600 == resultCode) {
				showDeviceDialog(15);
			} else {
				finish();
			}
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Confirming the ranking screen starts a rematch: this side moves first, and "#" tells
			// the partner.
			case 5:
				movesFirst = true;
				connection.write("#".getBytes());
				break;

			case 2:
				connection.write("^".getBytes());
				finish();
				return;

			default:
				return;
			}
		} else {
			switch (requestCode) {

			case 5:
				int result = 0;

				// A missing extra counts as 0, which ends the match for both sides with "@".
				if (data != null) {
					result = data.getIntExtra("relay_finish", 0);
				}

				if (result == 0) {
					connection.write("@".getBytes());
					finish();
					return;
				} else if (1 == result) {
					((Ranking_Activity) Ranking_Activity.getActivity()).finish();
					DictionaryUtils.createToast(opponentName + getString(R.string.relay_toast_multi_finish), Toast.LENGTH_SHORT).show();
					finish();
					return;
				} else {
					DictionaryUtils.createToast(opponentName + getString(R.string.relay_toast_multi_restart), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				return;
			}
		}
		// This is reached only after a rematch, either confirmed here or started by the partner.
		resetGame(movesFirst);
	}

	@Override
	@SuppressLint("WifiManagerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the keep-screen-on flag are set before super.onCreate and setContentView,
		// so the window uses them.
		setTheme(R.style.Theme_TypeA);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The "version" extra decides whether text-to-speech is set up and whether tapped rows are
		// spoken.
		appVersion = extras.getInt("version");

		setContentView(R.layout.relayblue_activity);

		if (appVersion > 14) {
			if (SpeechHelper.isGoogleTtsInstalled()) {
				voiceEnabled = true;

				((ZalrotroApplication) ZalrotroApplication.getInstance()).initTextToSpeech();

			} else {
				voiceEnabled = false;
			}
		}

		appContext = AppContext.getContext();
		currentActivity = this;

		minCoins = getIntent().getExtras().getInt("freecoins");

		// The order matters: initViews finds the views, initData writes to them and loads the
		// dictionary tables, and loadOptionFlags sets the type filters that searches use.
		initViews();
		initData();
		loadOptionFlags();

		effectPlayer = new MediaPlayer();

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		rowItems = new ArrayList<RelayRow>();
		rowAdapter = new RowAdapter(getApplicationContext(), getRowLayout(), rowItems);
		relayList.setAdapter(rowAdapter);
		relayList.setOnItemClickListener(itemClickListener);

		slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left_slow);
		slideAnimation.setAnimationListener(new SimpleAnimationListener());

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off when the setting asks for it. endGame and onDestroy restore the
		// recorded state.
		if (GamePrefs.isWifiSetting()) {
			wifiManager.setWifiEnabled(false);
			DictionaryUtils.createToast(getString(R.string.offwifi), Toast.LENGTH_SHORT).show();
		}

		initBluetooth();
		wordCount = 0;

		// Clears the used-word records before any word can be played.
		handleUsedWords(2, 0);

		// Each turn gets 60 s with 1 s ticks. A timeout costs a life and restarts the timer, and
		// the third miss before the round ends loses the game.
		idleTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisTime) {
				tickTimer();
			}

			@Override
			public void onFinish() {
				missCount = missCount + 1;
				timeElapsed = 0;
				updateLifeImage();

				if (gameFinished == 0 && missCount > 2) {
					connection.write(("!" + myName).getBytes());
					endGame(LOSE);
				} else {
					idleTimer.start();
				}
			}
		};
		// The 300 ms delay lets the hint panel search start after the button press has been
		// handled.
		hintTimer = new CountDownTimer(300, 100) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				showHintResult();
			}
		};

		animalImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SpeechHelper.speak(flagNames[flagIndex], 1.0f, 0);
				animalImage.setVisibility(View.INVISIBLE);
			}
		});

		selectArmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameReady) {
					// Opening the arms panel needs 2 coins, enough for the dearest card, the
					// joker.
					if (coins < 2) {
						DictionaryUtils.createToast(getString(R.string.nomissionitem), Toast.LENGTH_SHORT).show();
					} else
						armsLayout.setVisibility(View.VISIBLE);
				} else
					armsLayout.setVisibility(View.GONE);
			}
		});

		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitWord(inputField.getText().toString());
			}
		});

		keyboardHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inputEnabled) {
					DictionaryUtils.createToast(getString(R.string.notyourturn), Toast.LENGTH_SHORT).show();
					return;
				}
				// With no coins the hint button acts as a pass. It costs a life, sends "$" and
				// gives the turn away, and the third miss loses instead.
				if (coins < 1) {
					if (missCount < 2) {
						missCount++;
						updateLifeImage();
						turn = TURN_OTHERTURN;
						connection.write("$".getBytes());
						refreshInputState();
					} else {
						connection.write(("!" + myName).getBytes());
						endGame(LOSE);
					}
					return;
				}
				// hintBusy stops a second search while one is pending. filter and passButton clear
				// it.
				if (hintBusy) {
					DictionaryUtils.createToast(getString(R.string.alreadyclick), Toast.LENGTH_SHORT).show();
					return;
				}
				hintBusy = true;
				// The search needs remaining uses from DictionaryUtils and at least one word on
				// the board. Otherwise the exit-style dialog explains that hints are used up.
				if (DictionaryUtils.hasRemainingUses() && wordCount > 0) {
					if (coins > 0) {
						inputField.setHint(getString(R.string.text_waiting));
						if (idleTimer != null) {
							idleTimer.cancel();
						}
						hintTimer.start();
					} else {
						DictionaryUtils.createToast(getString(R.string.nohintitem), Toast.LENGTH_SHORT).show();
						hintBusy = false;
					}

				} else {
					String hintMessage = getString(R.string.useuphint);

					Intent intent = new Intent();
					intent.setClass(AppContext.getContext(), Exit_Activity.class);
					intent.putExtra("extras_dialog_type", 11);
					intent.putExtra("hintnum", "0");
					intent.putExtra("hint", hintMessage);
					startActivityForResult(intent, 11);
					hintBusy = false;

				}
				onPause();
			}
		});

		passButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hintLayout.setVisibility(View.INVISIBLE);
				lifeImage.setVisibility(View.VISIBLE);
				myScoreView.setVisibility(View.VISIBLE);
				hintBusy = false;
				// After a found hint the player keeps the turn. A failed hint counts as a pass.
				if (hintAvailable) {
					inputField.setText("");
					inputField.setHint(hintText);
				} else {
					if (missCount < 2) {
						missCount++;
						updateLifeImage();
						turn = TURN_OTHERTURN;
						connection.write("$".getBytes());
						refreshInputState();
					} else {
						connection.write(("!" + myName).getBytes());
						endGame(LOSE);
					}
				}
			}
		});

		giftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (coins < 10) {
					DictionaryUtils.createToast(getString(R.string.present_short), Toast.LENGTH_SHORT).show();
				} else {
					giftLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				backgroundIndex++;
				// Tapping the title cycles through the seven backgrounds and saves the choice.
				backgroundIndex = backgroundIndex % backGroundId.length;
				backImage.setBackgroundResource(backGroundId[backgroundIndex]);
				GamePrefs.setBackColor(backgroundIndex);
			}
		});

		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// The hardware Enter key submits only on key release. The IME's done action
				// submits directly.
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					if (event.getAction() == KeyEvent.ACTION_UP) {
						handled = true;
					}

				}
				if (actionId == EditorInfo.IME_ACTION_DONE || handled) {
					submitWord(inputField.getText().toString());
					return true;
				}
				return false;
			}
		});

		inputLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inputEnabled) {
					return;
				}
				showKeyboard(inputField);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Views are recycled and Wi-Fi restored first. The Bluetooth service is stopped last,
		// before super.onDestroy.
		ScreenUtils.recycle(getWindow().getDecorView());
		wifiManager.setWifiEnabled(GamePrefs.isWifiCurrent());
		if (effectPlayer != null) {
			effectPlayer.pause();
			effectPlayer.stop();
			effectPlayer = null;
		}
		rowAdapter.clear();
		if (dogAnimation != null) {
			dogAnimation.stop();
			dogAnimation = null;
		}
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
		if (hintTimer != null) {
			hintTimer.cancel();
			hintTimer = null;
		}
		System.gc();
		rowAdapter = null;
		if (connection != null) {
			connection.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the ranking screen is up, keys are not handled here.
		if (gameFinished == 1) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Without a handshake the game simply closes. Before the first partner word, the
			// partner is told with "^". After that, the exit dialog asks first.
			if (!gameReady) {
				finish();
			}
			if (gameStarted == 0) {
				if (connection != null) {
					connection.write("^".getBytes());
				}
				finish();
			} else {
				showExitDialog();
			}
			// Consumed, so that the key's release does not close the game behind the question.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			RelayRow row = rowItems.get(position);
			String word = row.getWord();
			String meaning = row.getMeaning();
			String subMeaning = row.getSubMeaning();
			// The tapped position is stored for getView's highlight, and the list is redrawn
			// below.
			selectedId = position;

			if (appVersion > 14) {
				playWordSound(word, meaning, subMeaning);
			}
			rowAdapter.notifyDataSetChanged();
		}
	};

	private void playWordSound(String word, String meaning, String subMeaning) {
		String spoken = meaning.trim();

		boolean isEnglish = false;
		if (spoken.length() >= 1) {
			char first = spoken.substring(0, 1).charAt(0);
			// The first character is tested against the ASCII letter ranges a–z and A–Z.
			if ((first < '{' && first > '`') || (first > '@' && first < '[')) {
				isEnglish = true;
			}
		} else {
			isEnglish = false;
		}

		// In mode 4 the sub-meaning is spoken as English when present.
		if (gameMode == 4) {
			if (subMeaning.length() < 1) {
				isEnglish = false;
			} else {
				isEnglish = true;
				spoken = subMeaning;
			}
		}

		int language = GamePrefs.getDeviceLanguage();

		if (voiceEnabled) {
			// English text is spoken only when the device language is 0. Otherwise the Korean word
			// is spoken, with the other speak settings.
			if (isEnglish && language == 0) {
				SpeechHelper.speak(spoken, 1.0f, 0);
			} else {
				SpeechHelper.speak(word, 0.9f, 1);
			}
		}
	}

	/**
	 * The row types choose the local column (TYPE_YOU) or the partner column (TYPE_COM) in
	 * getView.
	 */
	private static final int TYPE_YOU = 1;

	private static final int TYPE_COM = 0;

	/**
	 * These field ids are passed to DictionaryUtils.readWord to choose which part of a dictionary
	 * record is read.
	 */
	private static final int CONTENT_MEANING = 8;

	private static final int CONTENT_SUBMEANING = 5;

	private static final int CONTENT_LABEL = 6;

	private static final int FILE_TYPE_INDEX = 1;

	/**
	 * These values also index scores and levelProgress, and advanceTurn flips between them.
	 */
	private static final int TURN_MYTURN = 1;

	private static final int TURN_OTHERTURN = 0;

	/**
	 * Also the highest flag showFlag can show.
	 */
	private static final int RANK_MAX_LEVEL = 30;

	private static final int ERROR_DUPLICATE = 1;

	private static final int ERROR_WRONG = 2;

	private static final int ERROR_NOT_FOUND = 3;

	private static final int ERROR_NO = 4;

	private static final int ERROR_YOUR_TURN = 5;

	private static final int ERROR_JOKER = 6;

	/**
	 * Passed to the ranking screen as "extras_game_result".
	 */
	private static final int WIN = 0;

	private static final int LOSE = 1;

	private static final int HANGUL_BEGIN = 10;

	private static Activity currentActivity;

	/**
	 * The number of local words per level-up.
	 */
	private static int gradeThreshold = 10;

	/**
	 * initData replaces these four arrays with the tables loaded by DictionaryUtils.
	 */
	private int[] startIndices = new int[2000];

	private String[] startTable = new String[2000];

	private int[] endIndices = new int[2000];

	private String[] endTable = new String[2000];

	/**
	 * One flag per dictionary index, from 0 to 90000.
	 */
	private byte[] usedWords = new byte[90001];

	/**
	 * Relay indices played this round, with usedRelayIndex as the last filled slot.
	 */
	private int[] usedIndex = new int[2000];

	private int usedRelayIndex = 0;

	private int relayIndex = 0;

	private int rowLayoutType = 0;

	/**
	 * Score points for the current word, 13 per character.
	 */
	private int tickStep;

	private int myScore;

	private int scoreInterval;

	/**
	 * Indexed by TURN_MYTURN (1) and TURN_OTHERTURN (0).
	 */
	private int[] scores = { 0, 0 };

	private int level = 0;

	private int[] levelProgress = { 0, 0 };

	private int startLevel = 0;

	private int gameMode;

	private int turn = 0;
	/**
	 * Misses this round; the third miss ends the game.
	 */
	private int missCount = 0;

	private int timeElapsed = 0;
	private int timeLimit = 0;

	WifiManager wifiManager;

	private int gameFinished = 0;

	/**
	 * The coin balance, saved through RelayPrefs after each change.
	 */
	private int coins = 0;
	private int minCoins = 3;
	private int wordCount = 0;

	/**
	 * Passed to setChainChar as a non-zero value, so that call leaves no alternate character.
	 */
	private int hintIndex = 3;

	private int backgroundIndex = 0;

	private int sound;
	private int appVersion = 0;
	private int dataVersion = 0;
	private boolean voiceEnabled = false;
	private boolean hintBusy = false;

	private int gameStarted = 0;

	private int optionCount = 6;
	private boolean hintEnabled = false;
	private boolean flag4Enabled = false;
	private boolean flag3Enabled = false;
	private boolean flag9Enabled = false;
	private boolean flag11Enabled = false;
	private boolean jokerEnabled = false;
	private boolean inputEnabled = false;
	private boolean hintAvailable = false;
	private boolean jokerUsed = false;

	private int wordType = 0;

	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedId = -1;

	/**
	 * armType is the player's own card for the next word, and missionCode its digit. missionType
	 * is the card received from the partner.
	 */
	private int armType = 0;
	private String missionCode = "0";
	private int missionType = 0;

	/**
	 * The number of jokers left; each use costs one, and endGame or "#" refills it to 10.
	 */
	private int jokerCount = 10;

	private Context appContext;
	private InputMethodManager inputMethodManager;
	private Animation slideAnimation;
	AnimationDrawable dogAnimation;
	private MediaPlayer effectPlayer;

	private int timerPaused = 0;

	private CountDownTimer idleTimer;
	private CountDownTimer hintTimer;
	private CountDownTimer scoreTimer;

	/**
	 * Indexed by missCount, from 0 to 3.
	 */
	private int[] lifeImageId = { R.drawable.n_img_common_life_01, R.drawable.n_img_common_life_02, R.drawable.n_img_common_life_03,
			R.drawable.n_img_common_life_04 };

	private int[] backGroundId = { R.drawable.back_gradient6, R.drawable.back_gradient0, R.drawable.back_gradient1, R.drawable.back_gradient2, R.drawable.back_gradient3,
			R.drawable.back_gradient4, R.drawable.back_gradient5 };

	private String[] cardNames = new String[7];
	private String[] happyChars = new String[26];
	private String[] missionChars = new String[20];
	private String[] wordTypeNames = new String[6];

	/**
	 * Indexed by armType, and by missionType for received cards.
	 */
	private int[] armId = { R.drawable.null_null, R.drawable.arm_3_press, R.drawable.arm_4_press, R.drawable.arm_saja_press, R.drawable.arm_animal_press,
			R.drawable.arm_nation_press, R.drawable.arm_joker_press };

	private int[] optionIndex = new int[6];

	private String[] keyTable = { "\ub140", "\ub141", "\ub144", "\ub150", "\ub155", "\ub1e8", "\ub274", "\ub77c", "\ub77d",
			"\ub780", "\ub784", "\ub78c", "\ub78d", "\ub791", "\ub798", "\ub7ad", "\ub7b5", "\ub7c9", "\ub824",
			"\ub825", "\ub828", "\ub82c", "\ub834", "\ub835", "\ub839", "\ub840", "\ub85c", "\ub85d", "\ub860",
			"\ub871", "\ub8b0", "\ub8cc", "\ub8e1", "\ub8e8", "\ub958", "\ub959", "\ub95c", "\ub960", "\ub96d",
			"\ub975", "\ub984", "\ub985", "\ub989", "\ub9ac", "\ub9b0", "\ub9bc", "\ub9bd" };

	private String[] valueTable = { "\uc5ec", "\uc5ed", "\uc5f0", "\uc5fc", "\uc601", "\uc694", "\uc720", "\ub098", "\ub099",
			"\ub09c", "\ub0a0", "\ub0a8", "\ub0a9", "\ub0ad", "\ub0b4", "\ub0c9", "\uc57d", "\uc591", "\uc5ec",
			"\uc5ed", "\uc5f0", "\uc5f4", "\uc5fc", "\uc5fd", "\uc601", "\uc608", "\ub178", "\ub179", "\ub17c",
			"\ub18d", "\ub1cc", "\uc694", "\uc6a9", "\ub204", "\uc720", "\uc721", "\uc724", "\uc728", "\uc735",
			"\ub291", "\ub2a0", "\ub2a1", "\ub2a5", "\uc774", "\uc778", "\uc784", "\uc785" };

	/**
	 * flagIndex is set by showFlag and selects the name spoken when the flag is tapped.
	 */
	private String[] flagNames = new String[33];
	private int flagIndex = 0;

	private RelativeLayout hintLayout;
	private FrameLayout armsLayout;
	private FrameLayout giftLayout;
	private RelativeLayout titleLayout;
	private Button passButton;
	private Button coinsButton;
	private ImageButton selectArmsButton;
	private ImageButton arm3Button;
	private ImageButton arm4Button;
	private ImageButton armSajaButton;
	private ImageButton armNationButton;
	private ImageButton armAnimalButton;
	private ImageButton giftButton;
	private ImageButton inputArmButton;
	private ImageButton enterButton;
	private Button jokerButton;
	private Button gift10Button;
	private Button gift100Button;
	private Button giftCancelButton;
	private Button keyboardHintButton;
	private TextView myScoreView;
	private TextView otherScoreView;
	private ImageView lifeImage;
	private ImageView backImage;
	private ImageView animalImage;
	private ImageView myTurnImage;
	private ImageView otherTurnImage;
	private ImageView yourScoreImage;
	private ImageView dogImage;
	private TextView inputLabel;
	private EditText inputField;
	private ProgressBar timeBar;
	/**
	 * The chain hint shown in the input field; setChainChar and pickRandomMission set it.
	 */
	private String hintText = "";
	private String subText = " ";
	private String displayText = " ";

	private String currentWord = " ";
	/**
	 * currentChar is the required start, and altChar the optional alternate start. An empty
	 * altChar means none.
	 */
	private String currentChar = "";

	private String altChar = "";
	private boolean missionValid = true;
	private int lastWordId = 0;

	private String wordMeaning;
	private String wordSubMeaning;
	private String wordLabel;

	/**
	 * Holds one board row. getView reads it, and nothing changes it after construction.
	 */
	private class RelayRow {

		public RelayRow(int type, int index, String word, String meaning, String subMeaning, int iconId, boolean highlighted, int id) {
			this.type = type;
			this.index = index;
			this.word = word;
			this.meaning = meaning;
			this.subMeaning = subMeaning;
			this.iconId = iconId;
			this.highlighted = highlighted;
			this.id = id;
		}

		private int getIconId() {
			return iconId;
		}

		public int getType() {
			return type;
		}

		public int getIndex() {
			return index;
		}

		public String getWord() {
			return word;
		}

		public String getMeaning() {
			return meaning;
		}

		public String getSubMeaning() {
			return subMeaning;
		}

		private int type;
		private int index;
		private String word;
		private String meaning;
		private String subMeaning;
		private int iconId;
		private boolean highlighted;
		private int id;
	}

	/**
	 * Installed on slideAnimation, with all three callbacks empty.
	 */
	public class SimpleAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
