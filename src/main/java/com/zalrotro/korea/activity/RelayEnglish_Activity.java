/*
 * Runs a two-player English word-chain game over Bluetooth: each word must begin with the last
 * letter of the previous one, and the two devices take turns. onCreate binds the views, reads
 * preferences and wires the keys, timers and microphone, then asks for Bluetooth discoverability
 * and opens a device dialog; the side that connects moves first. Words travel as plain text over
 * BluetoothService, while a leading "$", "!", "@", "#", "%" or "^" marks a control message that
 * MessageHandler handles. Each word is checked against the dictionary through lookupWord and
 * matchWord, and cellAction records it in per-game and saved flag arrays. Hints search the
 * dictionary with findCandidate, speech results fill the input, and WordRowAdapter shows the
 * played words.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.bluetooth.BluetoothService;
import com.zalrotro.korea.bluetooth.DeviceItem;
import com.zalrotro.korea.bluetooth.EnglishBluetoothDialog;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;
import com.zalrotro.korea.utils.DictionaryUtils;
import com.zalrotro.korea.utils.FixedWidthRecordParser;
import com.zalrotro.korea.utils.ScreenUtils;
import com.zalrotro.korea.utils.SpeechHelper;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class RelayEnglish_Activity extends Activity {

	private String playerName;
	/**
	 * 0 while a game runs and 1 once showRanking has opened the result screen; in phase 1
	 * onKeyDown ignores every key, and turnTimer ends the game only in phase 0.
	 */
	private int phase;
	private int level = 0;
	private int bestLevel = 0;
	/**
	 * Missed or wrong turns in this game; it indexes lifeRes, which holds four images, and a third
	 * strike ends the game with a loss.
	 */
	private int strikes = 0;
	/**
	 * Hints still allowed in this game: reset to 10 by resetGame, lowered to relayPoint for
	 * non-premium users, and decremented by showHintDialog on each hint found.
	 */
	private int hintsLeft = 10;
	private boolean passUsed = false;
	private boolean hintPending = false;
	/**
	 * Stored relay points of a non-premium user; besides limiting hints, a value above 0 lets rows
	 * show and speak their example sentences.
	 */
	private int relayPoint = 0;
	/**
	 * Seconds elapsed in the current turn, drawn on timeBar, whose maximum is 60.
	 */
	private int timerTicks = 0;
	/**
	 * 1 while this side may type and 0 while it waits; it also indexes turnCounts, and scoreWord
	 * flips it after each scored word.
	 */
	private int myTurn = 0;
	/**
	 * Index 1 holds this player's score and index 0 the partner's; each word adds 13 points per
	 * character.
	 */
	private int[] scores = new int[]{0, 0};
	private int[] turnCounts = new int[]{0, 0};
	/**
	 * Set by cellAction(0) when the word is absent from savedFlags; rows store it so that own
	 * words entered before can be drawn in another colour.
	 */
	private boolean wordIsNew = false;
	/**
	 * 0 until the first word of a game is submitted or received; while it is 0 any starting letter
	 * is accepted and back may delete the whole input.
	 */
	private int gameStarted = 0;

	/**
	 * Last letter of the previous word; validateInput, speech filtering and hint search all
	 * compare the first letter of a word against it.
	 */
	private String requiredLetter = "";
	private String currentWord = " ";
	private String answerText = " ";
	private String exampleSentence = " ";
	private String inputText = "";
	/**
	 * Indexed by letter code (0 for a); 1 means the letter can still be typed. buildKeyboard sets
	 * only entries 0 to 25, so entries 26 to 29 stay 0 and findCandidate rejects characters beyond
	 * z through them.
	 */
	private int[] availableLetters = new int[30];
	/**
	 * Per final letter, the words that matchWord mode 2 picked in the current level; entry 26
	 * collects final characters outside a to z.
	 */
	private int[] letterCounts = new int[27];

	/**
	 * correctCount and score are loaded from and saved to GamePrefs by cellAction; score / 1000
	 * gives the grade shown in the grade-up message.
	 */
	private int correctCount = 0;
	private int score = 0;
	/**
	 * When non-zero, a new word earns 5 instead of 10 in cellAction and buildKeyboard disables no
	 * keys.
	 */
	private int bonusMode = 0;

	/**
	 * Hash key passed to DictionaryUtils.readVocaPair; evaluateWord steps it by 13 between probes.
	 */
	private int wordCode;
	private int wordsSolved = 0;
	/**
	 * Dictionary index of the current word, set by lookupWord or by matchWord mode 1 and read by
	 * matchWord modes 0 and 3.
	 */
	private int wordIndex = 3;
	/**
	 * Number of valid entries in candidateIds; initGame fills them with consecutive dictionary
	 * indexes between two levelThresholds bounds.
	 */
	private int candidateCount = 0;
	/**
	 * Word indexes loaded by DictionaryUtils.loadComfindIndex; matchWord scans all 1334 of them
	 * when the letter is x or y.
	 */
	private int[] dictionaryIds = new int[1334];
	private int[] candidateIds = new int[15000];
	/**
	 * Word found by findCandidate, shown as the hint text.
	 */
	private String candidateWord = "";
	/**
	 * Language column for readSoundText, taken from GamePrefs modulo 6.
	 */
	private int themeIndex;
	private int soundOn;
	private int startLevel;
	/**
	 * Row type for the list: 1 marks this player's words and 0 the partner's.
	 */
	private int rowKind = 0;

	private Intent speechIntent;
	/**
	 * Number of usable entries at the start of recognized; processSpeechResults narrows it through
	 * several filters.
	 */
	private int recognitionCount;
	private int validCount;
	private int recognitionIndex;
	private String[] recognized = new String[10];
	/**
	 * Messages for speech error result codes 0 to 10; onActivityResult uses entry 10 for any other
	 * code.
	 */
	private String[] sttErrors = new String[11];
	private int speechRequestCode = 999;
	/**
	 * Blocks a second recognizer launch while one is open.
	 */
	private boolean listening = false;
	/**
	 * While true, onResume leaves the input alone, so a speech result survives the return to this
	 * screen; pressing hint sets it back to false.
	 */
	private boolean keepInput = false;

	private ArrayList<RowItem> rows;
	private WordRowAdapter rowAdapter;
	private CountDownTimer turnTimer;
	private CountDownTimer hintTimer;

	/**
	 * Entries 0 to 25 are the letter keys in key-id order (key_0 to key_25); 26 is pass, 27 back,
	 * 28 enter, 29 hyphen and 30 space.
	 */
	private ImageButton[] keyButtons = new ImageButton[31];
	private ImageButton hintButton;
	private ImageButton enterButton;

	private ImageView micView;
	private ImageView multiVoiceView;
	private ImageView lifeView;
	private ImageView backgroundView;
	private TextView scoreView;
	private TextView otherScoreView;
	private TextView inputView;
	private Button hintCountButton;
	private ListView wordListView;
	private ProgressBar timeBar;

	private int layoutType = 0;
	private int timerMode = 0;
	private int backgroundIndex = 4;
	private int animalIndex = 0;
	private ImageView animalView;
	private int levelIndex = 0;

	/**
	 * Ascending dictionary index bounds: initGame takes the range from entry 1 to entry 2 as
	 * candidates, and showHintDialog starts hint searches near one of the first four entries.
	 */
	private int[] levelThresholds = new int[]{
			3, 1967, 7254, 11070, 14877, 18704, 22000, 28000, 34000, 40000, 46000, 50000, 55411
	};

	private int[] backgroundRes = new int[]{
			R.drawable.back_gradient6, R.drawable.back_gradient0, R.drawable.back_gradient1,
			R.drawable.back_gradient2, R.drawable.back_gradient3, R.drawable.back_gradient4,
			R.drawable.back_gradient5
	};
	private int[] gradeRes = new int[]{
			R.drawable.grade_image1, R.drawable.grade_image2, R.drawable.grade_image3,
			R.drawable.grade_image4, R.drawable.grade_image5, R.drawable.grade_image6,
			R.drawable.grade_image7, R.drawable.grade_image8, R.drawable.grade_image9,
			R.drawable.grade_image10, R.drawable.grade_image11
	};
	/**
	 * Grade names from R.array.level_list, indexed by score / 1000 in the grade-up message.
	 */
	private String[] levelNames = new String[20];
	private int[] lifeRes = new int[]{
			R.drawable.n_img_common_life_01, R.drawable.n_img_common_life_02,
			R.drawable.n_img_common_life_03, R.drawable.n_img_common_life_04
	};

	/**
	 * Position i holds the key that types the letter 'a' + i: the key listener appends char i + 97
	 * when the clicked id equals keyIds[i], so key_10 types a and key_23 types b.
	 */
	private int[] keyIds = new int[]{
			R.id.g_ib_keyboard_key_10, R.id.g_ib_keyboard_key_23, R.id.g_ib_keyboard_key_21,
			R.id.g_ib_keyboard_key_12, R.id.g_ib_keyboard_key_2, R.id.g_ib_keyboard_key_13,
			R.id.g_ib_keyboard_key_14, R.id.g_ib_keyboard_key_15, R.id.g_ib_keyboard_key_7,
			R.id.g_ib_keyboard_key_16, R.id.g_ib_keyboard_key_17, R.id.g_ib_keyboard_key_18,
			R.id.g_ib_keyboard_key_25, R.id.g_ib_keyboard_key_24, R.id.g_ib_keyboard_key_8,
			R.id.g_ib_keyboard_key_9, R.id.g_ib_keyboard_key_0, R.id.g_ib_keyboard_key_3,
			R.id.g_ib_keyboard_key_11, R.id.g_ib_keyboard_key_4, R.id.g_ib_keyboard_key_6,
			R.id.g_ib_keyboard_key_22, R.id.g_ib_keyboard_key_1, R.id.g_ib_keyboard_key_20,
			R.id.g_ib_keyboard_key_5, R.id.g_ib_keyboard_key_19
	};
	/**
	 * Inverse of keyIds: entry k is the letter index typed by key_k, so key_0 types q (16) and
	 * key_1 types w (22). buildKeyboard uses it to keep availableLetters in step with disabled
	 * keys.
	 */
	private int[] keyLetterMap = new int[]{
			16, 22, 4, 17, 19, 24, 20, 8, 14, 15, 0, 18, 3, 5, 6, 7, 9, 10, 11, 25, 23, 2, 21, 1, 13, 12
	};

	/**
	 * One byte per word, stored at word index minus 1; 8 marks a word used in the current game.
	 * savedFlags persists the same marks for words this player has entered, across games, through
	 * cellAction.
	 */
	private byte[] usedFlags = new byte[55412];
	private byte[] savedFlags = new byte[55412];

	private ArrayList<DeviceItem> deviceList;
	private EnglishBluetoothDialog deviceDialog = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothService connection = null;
	private String partnerName = "";
	private boolean connected = false;
	private boolean btWasEnabled = false;
	/**
	 * True on the side that chose a device or asked for a rematch; resetGame gives that side the
	 * first turn, and showRanking clears it.
	 */
	private boolean movesFirst = false;
	/**
	 * Index into deviceList that connectListener connects to.
	 */
	private int selectedDevice = 0;
	WifiManager wifiManager;

	private static Activity currentActivity;
	private Context appContext;

	/**
	 * Closing the device dialog without choosing leaves the game screen.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deviceDialog.dismiss();
			finish();
		}
	};

	/**
	 * The side that picks a device moves first; the game itself starts in MessageHandler once the
	 * connection reports STATE_CONNECTED.
	 */
	private View.OnClickListener connectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			movesFirst = true;
			connectDevice(deviceList.get(selectedDevice).getAddress());
			deviceDialog.dismiss();
		}
	};

	/**
	 * Tapping a row reads it aloud: the example sentence when sentences are unlocked (premium, or
	 * relay points above 0) and it has at least five characters, otherwise the word; the empty
	 * branch keeps the sentence.
	 */
	private AdapterView.OnItemClickListener rowClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RowItem row = rows.get(position);
			String text = row.getSentence();
			if (text == null) {
				text = "";
			}
			if ((RelayPrefs.isPremiumUser() || relayPoint > 0) && text.trim().length() >= 5) {
			} else {
				text = row.getWord();
			}
			SpeechHelper.speak(text, 0.9f, 0);
		}
	};

	/**
	 * Returns the instance most recently created, as set in onCreate.
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setSelectedDevice(int index) {
		selectedDevice = index;
	}

	@Override
	@SuppressLint("WifiManagerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		super.setTheme(R.style.Theme_TypeA);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relayblueenglish_activity);
		appContext = AppContext.getContext();
		currentActivity = this;

		// bindViews must run before initGame, which writes to hintCountButton and reads
		// timerMode-dependent views; the adapter is created after initGame so getRowLayout sees
		// the stored layoutType.
		bindViews();
		initGame();
		rows = new ArrayList<>();
		rowAdapter = new WordRowAdapter(getApplicationContext(), getRowLayout(), rows);
		wordListView.setAdapter(rowAdapter);
		wordListView.setOnItemClickListener(rowClickListener);

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Wi-Fi is switched off when the setting asks for it; onDestroy and showRanking restore
		// the state that GamePrefs.isWifiCurrent reports.
		if (GamePrefs.isWifiSetting()) {
			wifiManager.setWifiEnabled(false);
			DictionaryUtils.createToast(getString(R.string.offwifi), Toast.LENGTH_SHORT).show();
		}
		// initBluetooth either opens the device dialog at once or asks for discoverability first,
		// with the answer handled in onActivityResult under request code 16.
		initBluetooth();
		prepareSpeech();
		buildKeyboard(level);

		// Counts one turn in 60 one-second ticks; when time runs out a strike is added, and the
		// third strike during a game sends "!" with this player's name and opens the loss screen,
		// otherwise the countdown restarts.
		turnTimer = new CountDownTimer(60000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				tickTimer();
			}

			@Override
			public void onFinish() {
				++strikes;
				timerTicks = 0;
				updateLifeImage();
				if (phase == 0 && strikes > 2) {
					connection.write(("!" + playerName).getBytes());
					showRanking(1);
				} else {
					turnTimer.start();
				}
			}
		};
		// Short delay between pressing hint and the search, so "Waiting..." is drawn before
		// showHintDialog runs; it searches with the required letter current at that moment.
		hintTimer = new CountDownTimer(300L, 100L) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				showHintDialog(requiredLetter);
			}
		};

		multiVoiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles through the kept recognitions: with three results, a press at index 2
				// wraps round to index 0.
				if (recognitionCount > 0) {
					recognitionIndex = (recognitionIndex + 1) % recognitionCount;
					inputText = recognized[recognitionIndex];
					inputView.setText(inputText);
				}
			}
		});
		// Opens the system speech recognizer with speechIntent; the result comes back to
		// onActivityResult under speechRequestCode, and a launch failure resets the microphone
		// state and icon.
		micView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listening) {
					return;
				}
				recognitionCount = 0;
				keepInput = true;
				micView.setImageResource(R.drawable.mike_on);
				try {
					if (!listening) {
						listening = true;
						startActivityForResult(speechIntent, speechRequestCode);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					listening = false;
					micView.setImageResource(R.drawable.mike_off);
				}
			}
		});
		// A hint requires a started game, this side's turn and no hint already in progress. A
		// non-premium user with no remaining uses, or with no word solved yet, gets the dialog
		// with hint count "0"; with hints left, the turn timer pauses and hintTimer starts the
		// search.
		hintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (gameStarted == 0) {
					DictionaryUtils.createToast(getString(R.string.startgame), Toast.LENGTH_SHORT).show();
					return;
				}
				if (myTurn != 1) {
					DictionaryUtils.createToast(getString(R.string.notyourturn), Toast.LENGTH_SHORT).show();
					return;
				}
				if (hintPending) {
					DictionaryUtils.createToast(getString(R.string.alreadyclick), Toast.LENGTH_SHORT).show();
					return;
				}
				hintPending = true;
				keepInput = false;

				Intent intent;
				String message;
				if (!RelayPrefs.isPremiumUser()) {
					if (!DictionaryUtils.hasRemainingUses() || wordsSolved <= 0) {
						message = getString(R.string.useuphint);
						intent = new Intent();
						intent.setClass(AppContext.getContext(), Exit_Activity.class);
						intent.putExtra("extras_dialog_type", 11);
						intent.putExtra("hintnum", "0");
						intent.putExtra("hint", message);
						startActivityForResult(intent, 11);
						// hintPending is cleared wherever no search will run, since only
						// showHintDialog clears it otherwise.
						hintPending = false;
					} else if (hintsLeft <= 0) {
						message = getString(R.string.useupmsg);
						DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
						hintPending = false;
					} else {
						inputView.setText("Waiting...");
						if (timerMode == 0) {
							turnTimer.cancel();
						}
						hintTimer.start();
					}
				} else {
					if (hintsLeft <= 0) {
						message = getString(R.string.useupmsg);
						DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
						hintPending = false;
					} else {
						inputView.setText("Waiting...");
						if (timerMode == 0) {
							turnTimer.cancel();
						}
						hintTimer.start();
					}
				}
				RelayEnglish_Activity.this.onPause();
			}
		});
		// Tapping the life image cycles the background through the seven gradients and stores the
		// choice.
		lifeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backgroundIndex = (backgroundIndex + 1) % backgroundRes.length;
				GamePrefs.setBackColor(backgroundIndex);
				backgroundView.setBackgroundResource(backgroundRes[backgroundIndex]);
			}
		});
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitWord();
				inputView.setText(inputText);
			}
		});
		// Tapping the input line resets it to the required letter.
		inputView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputText = requiredLetter;
				inputView.setText(inputText);
			}
		});

		// Key presses are ignored until the partner's "%E" handshake has set connected.
		for (int i = 0; i < 31; ++i) {
			keyButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!connected) {
						return;
					}
					switch (view.getId()) {
						case R.id.g_ib_keyboard_key_enter:
							submitWord();
							inputView.setText(inputText);
							return;
						// Pass works once per turn (passUsed clears when a partner word arrives);
						// it costs 50 points and a strike. The third strike sends "!" and ends the
						// game; otherwise "$" tells the partner, who takes the turn.
						case R.id.g_ib_keyboard_key_pass:
							if (passUsed) {
								return;
							}
							passUsed = true;
							findViewById(R.id.g_ib_keyboard_key_pass).setEnabled(true);
							scores[myTurn] -= 50;
							++strikes;
							updateLifeImage();
							if (strikes == 3) {
								findViewById(R.id.g_ib_keyboard_key_pass).setEnabled(false);
								if (timerMode == 0) {
									turnTimer.cancel();
								}
								connection.write(("!" + playerName).getBytes());
								showRanking(1);
								inputView.setText(inputText);
								return;
							}
							connection.write("$".getBytes());
							scoreView.setText(String.valueOf(scores[1]));
							myTurn = 0;
							switchTurn();
							return;
						// Before the first word the input may be emptied; afterwards at least one
						// character, the required letter, stays, and trying to delete it plays an
						// effect sound instead.
						case R.id.g_ib_keyboard_key_back:
							try {
								if (gameStarted == 0 && inputText.length() > 0) {
									inputText = inputText.substring(0, inputText.length() - 1);
								} else if (inputText.length() > 1) {
									inputText = inputText.substring(0, inputText.length() - 1);
								} else {
									DictionaryUtils.playEffect(0, soundOn, getBaseContext());
								}
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								break;
							}
						case R.id.g_ib_keyboard_key_space:
							inputText = inputText + " ";
							break;
						case R.id.g_ib_keyboard_key_bar:
							inputText = inputText + "-";
							break;
						default:
							// A null input restarts from the required letter before the new letter
							// is added.
							if (inputText == null) {
								inputText = requiredLetter;
								inputView.setText(inputText);
							}
							if (inputText == null) {
								inputText = "";
							}
							// Input is limited to 22 characters; further letter keys are ignored.
							if (inputText.length() >= 22) {
								return;
							}
							view.startAnimation(
									AnimationUtils.loadAnimation(AppContext.getContext(),
											R.anim.size_large_ani));
							// Finds the letter for the pressed key through keyIds, e.g. key_10 at
							// position 0 appends "a".
							for (int i = 0; i < 26; ++i) {
								if (view.getId() == keyIds[i]) {
									String letter = String.valueOf(
											DictionaryUtils.toChar(i + 97));
									inputText = inputText + letter;
								}
							}
							inputView.setText(inputText);
							return;
					}
					// Back, space and hyphen break out of the switch to here to redraw the input.
					inputView.setText(inputText);
					inputView.setText(inputText);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Restores the stored Wi-Fi state, stops both timers and the connection, and turns
		// Bluetooth off again only if it was off when the screen opened.
		ScreenUtils.recycle(getWindow().getDecorView());
		wifiManager.setWifiEnabled(GamePrefs.isWifiCurrent());
		rowAdapter.clear();
		if (timerMode == 0) {
			turnTimer.cancel();
		}
		if (hintTimer != null) {
			hintTimer.cancel();
			hintTimer = null;
		}
		speechIntent = null;
		turnTimer = null;
		keyButtons = null;
		System.gc();
		rowAdapter = null;
		if (connection != null) {
			connection.stop();
			if (!btWasEnabled) {
				bluetoothAdapter.disable();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from another screen resets the input to the required letter unless a speech
		// result is being kept.
		if (!keepInput) {
			inputText = requiredLetter;
			inputView.setText(inputText);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (phase == 1) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before the first word, back leaves at once and sends "^" so the partner closes too.
			// After that it asks for confirmation. Back is consumed here, so that its release does
			// not close the screen behind the question.
			if (gameStarted == 0) {
				if (connection != null) {
					connection.write("^".getBytes());
				}
				finish();
			} else {
				confirmExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 16 is the discoverability request; a grant returns the requested 3600 seconds as
		// the result code and opens the device dialog, while any other answer closes the screen.
		if (requestCode == 16) {
			if (3600 == resultCode) {
				showDeviceDialog(15);
			} else {
				finish();
				return;
			}
		}

		// Speech results return here; a failure code from 0 to 10 picks its own message from
		// sttErrors, and anything else uses entry 10.
		if (requestCode == speechRequestCode) {
			if (resultCode == RESULT_OK) {
				handleSpeechResult(data);
			} else {
				String msg;
				if (resultCode <= 10 && resultCode >= 0) {
					msg = sttErrors[resultCode];
				} else {
					msg = sttErrors[10];
				}
				listening = false;
				micView.setImageResource(R.drawable.mike_off);
				DictionaryUtils.createToast(msg, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request 2 is the exit confirmation; on OK the partner is told with "^" before
				// closing.
				case 2:
					connection.write("^".getBytes());
					finish();
					break;
				// Request 5 is the result screen. OK with point_dialog sends "@" and closes,
				// returning point_dialog to the caller; plain OK asks for a rematch with "#" and
				// starts it with this side moving first.
				case 5:
					if (data.getBooleanExtra("point_dialog", false)) {
						connection.write("@".getBytes());

						Intent returnIntent = new Intent();
						returnIntent.putExtra("point_dialog", true);
						setResult(RESULT_CANCELED, returnIntent);
						finish();
						break;
					}
					movesFirst = true;
					connection.write("#".getBytes());
					resetGame(movesFirst);
					break;
			}
		} else {
			switch (requestCode) {
				// A cancelled result screen: relay_finish 1 closes the result screen and reports
				// that the partner finished; any other non-zero value restarts the game if uses
				// remain, else returns point_dialog. With no value, "@" is sent before closing.
				case 5:
					int finish = 0;
					if (data != null) {
						finish = data.getIntExtra("relay_finish", 0);
					}
					if (finish != 0) {
						if (1 == finish) {
							Ranking_Activity.getActivity().finish();
							DictionaryUtils.createToast(
									partnerName + getString(R.string.relay_toast_multi_finish),
									Toast.LENGTH_SHORT).show();
						} else if (DictionaryUtils.hasRemainingUses()) {
							DictionaryUtils.createToast(
									partnerName
											+ getString(R.string.relay_toast_multi_restart),
									Toast.LENGTH_SHORT).show();
							// showRanking cleared movesFirst, so the side that accepts the rematch
							// waits for the asking side to move.
							resetGame(movesFirst);
							return;
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("point_dialog", true);
							setResult(RESULT_CANCELED, returnIntent);
						}
					} else {
						connection.write("@".getBytes());
					}
					finish();
					break;
			}
		}
	}

	/**
	 * Handles events from BluetoothService: state changes, received text and failed connections.
	 */
	class MessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			String message;

			switch (msg.what) {
				case BluetoothService.MESSAGE_STATE_CHANGE:
					// On STATE_CONNECTED from the service the device dialog closes, a new game starts and
					// the "%E" handshake carries my nickname.
					if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
						deviceDialog.dismiss();
						resetGame(movesFirst);
						connection.write(("%E" + playerName).getBytes());
					}
					break;
				case BluetoothService.MESSAGE_READ:
					byte[] buf = (byte[]) msg.obj;
					// arg1 is the number of bytes received, so only that part of the buffer
					// becomes text.
					message = new String(buf, 0, msg.arg1);

					// the first character selects a command; any other text is the partner's word
					String command = message.substring(0, 1);
					// The partner passed: 50 points come off the partner's score and the turn
					// passes here through the code after the if chain.
					if ("$".equals(command)) {
						scores[0] -= 50;
						otherScoreView.setText(String.valueOf(scores[0]));
						inputText = requiredLetter;
						inputView.setText(inputText);
						Toast.makeText(getApplicationContext(),
								getString(R.string.use_pass), Toast.LENGTH_LONG).show();
					} else if ("!".equals(command)) {
						showRanking(0);
						return false;
					} else if ("@".equals(command)) {
						((Ranking_Activity) Ranking_Activity.getActivity()).finishWithResult(1);
						return false;
					} else if ("#".equals(command)) {
						((Ranking_Activity) Ranking_Activity.getActivity()).finishWithResult(2);
						return false;
					} else if ("%".equals(command)) {
						// The second character of a "%" handshake names the game type; "E" carries
						// the partner's nickname and unlocks the keys, while any other type makes
						// both sides close.
						String typeCode = message.substring(1, 2);
						if ("E".equals(typeCode)) {
							partnerName = message.substring(2, message.length());
							DictionaryUtils.createToast(
									partnerName + getString(
											R.string.relay_toast_multi_connect), Toast.LENGTH_SHORT).show();
							connected = true;
						} else {
							String mismatchMsg;
							if ("D".equals(typeCode)) {
								mismatchMsg = getString(R.string.korea_game);
							} else {
								mismatchMsg = getString(R.string.different_game);
							}
							Toast.makeText(getApplicationContext(), mismatchMsg,
									Toast.LENGTH_LONG).show();
							connection.write("^".getBytes());
							finish();
						}
						return false;
					} else if ("^".equals(command)) {
						DictionaryUtils.createToast(
								partnerName + getString(R.string.relay_toast_multi_disconnect),
								Toast.LENGTH_SHORT).show();
						finish();
						return false;
					} else {
						// Any other text is the partner's word: this side's pass becomes available
						// again and the game counts as started.
						passUsed = false;
						gameStarted = 1;
						message = message.trim();

						// The word is looked up in this device's dictionary, which also loads
						// currentWord, answerText and exampleSentence for the row.
						if (lookupWord(message) != 1) {
							Toast.makeText(getApplicationContext(),
									"Both dictinary not equal !", Toast.LENGTH_LONG).show();
						}

						// myTurn is still 0 here, so cellAction marks the partner's word only in
						// usedFlags and not in this player's savedFlags.
						cellAction(1, wordIndex);

						if (soundOn == 1) {
							SpeechHelper.speak(currentWord, 1.0f, 0);
						}
						int levelIcon = getLevelDrawable();
						rows.add(new RowItem(0, "  " + currentWord + "  ", " " + answerText + " ",
								exampleSentence, levelIcon, wordIsNew));

						// The partner's last letter becomes the letter this side must start with.
						requiredLetter = lastLetter(currentWord);
						inputText = requiredLetter;

						if (!rows.isEmpty()) {
							wordListView.setSelection(rows.size());
						}
						rowAdapter.notifyDataSetChanged();
						if (currentWord == null) {
							currentWord = "";
						}
						// The partner's score uses the same rule as scoreWord: "apple" adds 5 × 13
						// = 65.
						scores[0] += currentWord.trim().length() * 13;
						otherScoreView.setText(String.valueOf(scores[0]));
					}
					inputView.setText(inputText);
					// Both a pass and a partner word reach here and hand the turn to this side.
					myTurn = 1;
					switchTurn();
					break;
				case BluetoothService.MESSAGE_CONNECTION_FAILED:
					DictionaryUtils.createToast(
							partnerName + getString(R.string.relay_toast_multi_fail), Toast.LENGTH_SHORT).show();
					finish();
					break;
			}
			return true;
		}
	}

	/**
	 * Looks up every view once; keyButtons positions follow the key id numbers, with the five
	 * control keys at 26 to 30.
	 */
	private void bindViews() {
		keyButtons[0] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_0);
		keyButtons[1] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_1);
		keyButtons[2] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_2);
		keyButtons[3] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_3);
		keyButtons[4] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_4);
		keyButtons[5] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_5);
		keyButtons[6] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_6);
		keyButtons[7] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_7);
		keyButtons[8] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_8);
		keyButtons[9] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_9);
		keyButtons[10] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_10);
		keyButtons[11] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_11);
		keyButtons[12] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_12);
		keyButtons[13] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_13);
		keyButtons[14] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_14);
		keyButtons[15] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_15);
		keyButtons[16] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_16);
		keyButtons[17] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_17);
		keyButtons[18] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_18);
		keyButtons[19] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_19);
		keyButtons[20] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_20);
		keyButtons[21] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_21);
		keyButtons[22] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_22);
		keyButtons[23] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_23);
		keyButtons[24] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_24);
		keyButtons[25] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_25);
		keyButtons[26] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_pass);
		keyButtons[27] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_back);
		keyButtons[28] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_enter);
		keyButtons[29] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_bar);
		keyButtons[30] = (ImageButton) findViewById(R.id.g_ib_keyboard_key_space);
		hintButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_hint);
		enterButton = (ImageButton) findViewById(R.id.g_ib_input_key_enter);
		scoreView = (TextView) findViewById(R.id.g_tv_keyboard_score);
		otherScoreView = (TextView) findViewById(R.id.g_tv_score_other);
		inputView = (TextView) findViewById(R.id.g_tv_keyboard_input);
		hintCountButton = (Button) findViewById(R.id.g_ib_title_hint);
		lifeView = (ImageView) findViewById(R.id.g_iv_keyboard_out_count);
		wordListView = (ListView) findViewById(R.id.g_lv_relay);
		multiVoiceView = (ImageView) findViewById(R.id.g_ib_multivoice);
		multiVoiceView.setVisibility(View.INVISIBLE);
		micView = (ImageView) findViewById(R.id.g_ib_title_option);
		micView.setImageResource(R.drawable.mike_off);
		backgroundView = (ImageView) findViewById(R.id.back_image);
		backgroundIndex = GamePrefs.getBackColor();
		animalView = (ImageView) findViewById(R.id.back_animal);
		backgroundView.setBackgroundResource(backgroundRes[backgroundIndex]);
		// nextInt(gradeRes.length - 1) picks an image from 0 to 9; scoreWord later steps through
		// all eleven.
		animalIndex = new Random().nextInt(gradeRes.length - 1);
		animalView.setBackgroundResource(gradeRes[animalIndex]);
	}

	private void initGame() {
		// Non-premium users see their relay points on the hint counter and get no more hints than
		// that; premium users see hintsLeft.
		if (!RelayPrefs.isPremiumUser()) {
			relayPoint = RelayPrefs.getRelayPoint();
			hintCountButton.setText(String.valueOf(relayPoint));
		} else {
			hintCountButton.setText(String.valueOf(hintsLeft));
		}
		if (!RelayPrefs.isPremiumUser() && relayPoint < hintsLeft) {
			hintsLeft = relayPoint;
			hintCountButton.setText(String.valueOf(hintsLeft));
		}

		if (GamePrefs.isUseSound()) {
			soundOn = 1;
		} else {
			soundOn = 0;
		}
		playerName = GamePrefs.getNickName();
		layoutType = GamePrefs.getRelayBalloon();
		timerMode = GamePrefs.getLastSet();
		themeIndex = GamePrefs.getUseLanguage() % 6;

		// Candidates are word indexes from levelThresholds[1] up to levelThresholds[2]: 1967 to
		// 7253, giving candidateCount 5287.
		levelIndex = 1;
		for (int i = levelThresholds[levelIndex]; i < levelThresholds[levelIndex + 1]; ++i) {
			candidateIds[i - levelThresholds[levelIndex]] = i;
		}
		candidateCount = levelThresholds[levelIndex + 1] - levelThresholds[levelIndex];

		startLevel = 0;
		level = startLevel;
		timeBar = (ProgressBar) findViewById(R.id.g_pb_keyboard_limited_time);
		timeBar.setMax(60);
		// With timerMode non-zero the turn timer is never started and its bar is hidden.
		if (timerMode != 0) {
			timeBar.setVisibility(View.GONE);
		}
		levelNames = getResources().getStringArray(R.array.level_list);
		sttErrors = getResources().getStringArray(R.array.stt_errorlist);
		dictionaryIds = DictionaryUtils.loadComfindIndex();
		for (int i = 0; i < 26; ++i) {
			letterCounts[i] = 0;
		}
		updateLifeImage();
		setTurnIndicator(0);
	}

	private void initBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter.isEnabled()) {
			btWasEnabled = true;
		}
		ensureDiscoverable();
	}

	/**
	 * mode 0 loads the word at wordIndex and returns 0 only if it differs from input after the
	 * first word was solved; mode 1 reads the pair for wordCode into wordIndex and a flag; mode 2
	 * searches for a fresh word starting with input; mode 3 loads the word at wordIndex and
	 * returns 0 for words shorter than two characters.
	 */
	private int matchWord(int mode, String input) {
		int result = 0;
		String[] fields;

		switch (mode) {
			case 0:
				currentWord = DictionaryUtils.readVocaWord(wordIndex);
				if (currentWord == null) {
					currentWord = "";
				}
				byte[] record = DictionaryUtils.readVocaEntry(wordIndex);
				fields = FixedWidthRecordParser.parseRecord(record);
				result = 1;
				if (input.equalsIgnoreCase(currentWord)) {
					exampleSentence = fields[7];
				} else {
					if (wordsSolved != 0) {
						return 0;
					}
					exampleSentence = fields[7];
				}
				answerText = getWordText(wordIndex);
				break;
			case 1:
				int[] pair = DictionaryUtils.readVocaPair(wordCode);
				wordIndex = pair[0];
				result = pair[1];
				break;
			case 2:
				result = 0;
				boolean isSpecialLetter = false;

				// Words starting with x or y are drawn from the dictionaryIds list instead of the
				// candidate ranges.
				if (input.equalsIgnoreCase("x") || input.equalsIgnoreCase("y")) {
					isSpecialLetter = true;
				}

				if (!isSpecialLetter) {
					boolean useDirectIndex = true;
					// Pass 0 scans candidateIds from a random start below 200; pass 1 scans word
					// indexes directly from 3 up to 89999.
					for (int pass = 0; pass < 2; ++pass) {
						int start = 3;
						int end = 90000;
						if (pass == 0) {
							useDirectIndex = true;
							start = new Random().nextInt(200);
							end = candidateCount;
						} else {
							useDirectIndex = false;
						}
						int i = start;
						while (i < end) {
							int wordId;
							if (useDirectIndex) {
								wordId = candidateIds[i];
							} else {
								wordId = i;
							}
							currentWord = DictionaryUtils.readVocaWord(wordId);
							int vocaIndex = DictionaryUtils.readVocaIndex(wordId);
							if (currentWord == null) {
								currentWord = "";
							}
							// During the first 20 words, words ending in x or y are skipped like
							// words whose index value is 8, so the next player is not handed those
							// letters.
							if (wordsSolved < 20) {
								String lastLetter = "a";
								if (currentWord.length() > 1) {
									lastLetter = lastLetter(currentWord);
								}
								if (lastLetter.equalsIgnoreCase("x")
										|| lastLetter.equalsIgnoreCase("y")) {
									vocaIndex = 8;
								}
							}
							if (vocaIndex != 8 && input.equalsIgnoreCase(
									currentWord.substring(0, 1))) {
								int flag = cellAction(0, wordId);
								if (flag == 1) {
									int letterIdx =
											lastLetter(currentWord).substring(0, 1).charAt(
													0) - 97;
									if (letterIdx < 0 || letterIdx > 25) {
										letterIdx = 26;
									}
									// Limits how often one final letter is used per level: below
									// level 6 a letter is used once, from level 6 to 9 twice, and
									// from level 10 without limit. At level 7 with a count of 1
									// the word is taken; at level 3 with a count of 1 it is
									// rejected.
									if (letterCounts[letterIdx] >= 1 && (letterCounts[letterIdx]
											>= 2 || level <= 5 || level >= 10) && level <= 9) {
										usedFlags[wordId - 1] = 0;
									} else {
										cellAction(1, wordId);
										scoreWord();
										++letterCounts[letterIdx];
										String[] entryFields =
												FixedWidthRecordParser.parseRecord(
														DictionaryUtils.readVocaEntry(wordId));
										exampleSentence = entryFields[7];
										answerText = getWordText(wordId);
										return 1;
									}
								}
							}
							++i;
						}
					}
				} else {
					// Same test as above over the fixed list of 1334 indexes, without the
					// per-letter limit.
					for (int i = 0; i < 1334; ++i) {
						currentWord = DictionaryUtils.readVocaWord(dictionaryIds[i]);
						int vocaIndex = DictionaryUtils.readVocaIndex(dictionaryIds[i]);
						if (currentWord == null) {
							currentWord = "";
						}
						if (wordsSolved < 20) {
							String lastLetter = "a";
							if (currentWord.length() > 1) {
								lastLetter =
										currentWord.substring(currentWord.length() - 1,
												currentWord.length());
							}
							if (lastLetter.equalsIgnoreCase("x")
									|| lastLetter.equalsIgnoreCase("y")) {
								vocaIndex = 8;
							}
						}
						if (vocaIndex != 8 && input.equalsIgnoreCase(
								currentWord.substring(0, 1))
								&& cellAction(0, dictionaryIds[i]) == 1) {
							cellAction(1, dictionaryIds[i]);
							scoreWord();
							String[] entryFields =
									FixedWidthRecordParser.parseRecord(
											DictionaryUtils.readVocaEntry(dictionaryIds[i]));
							exampleSentence = entryFields[7];
							answerText = getWordText(dictionaryIds[i]);
							return 1;
						}
					}
				}
				break;
			case 3:
				answerText = getWordText(wordIndex);
				currentWord = DictionaryUtils.readVocaWord(wordIndex);
				if (currentWord == null) {
					currentWord = " ";
				}
				result = 1;
				if (currentWord.length() < 2) {
					return 0;
				}
				break;
			default:
				result = 1;
				break;
		}

		return result;
	}

	// returns 1 when a hint word was found, 2 when the search started past index 90000, otherwise 0
	private int findCandidate(String letter, int startIdx, int endIdx, boolean firstPass) {
		int result = 0;
		boolean found = false;
		boolean noneExcluded = true;

		Random random = new Random();
		// For a required x the search starts at 41740 plus up to 99, ignoring startIdx.
		if (requiredLetter.equalsIgnoreCase("x")) {
			startIdx = 41740 + random.nextInt(100);
		}
		int i = startIdx;
		// cellAction reads flag i - 1, so i may go up to usedFlags.length and still read the last
		// flag.
		for (; i < endIdx && i <= usedFlags.length; ++i) {
			int flag = cellAction(0, i);
			// On the first pass below level 3, a word that cellAction did not mark new (already in
			// savedFlags) is skipped, so early hints favour words the player has not entered
			// before.
			if (level < 3 && !wordIsNew && firstPass) {
				flag = 0;
			}
			if (flag == 1) {
				candidateWord = DictionaryUtils.readVocaWord(i);
				int vocaIndex = DictionaryUtils.readVocaIndex(i);
				if (vocaIndex == 8) {
					noneExcluded = false;
				} else {
					int idx = 0;
					// Only words starting with the requested letter are considered; idx stays 0
					// for the others.
					if (letter.equalsIgnoreCase(candidateWord.substring(0, 1))) {
						idx = i;
						String[] fields =
								FixedWidthRecordParser.parseRecord(DictionaryUtils.readVocaEntry(idx));
						exampleSentence = fields[7];
						if (candidateWord == null) {
							candidateWord = "";
						}
						found = true;
						int pos = 1;
						// The first letter is matched against the required letter. Each later
						// character must be a letter whose key is still enabled; anything outside
						// the availableLetters range rejects the word.
						while (found && pos < candidateWord.length()) {
							// Codes are relative to 'a', so a hyphen or space gives a negative
							// code and rejects the word.
							int charCode = candidateWord.substring(pos, pos + 1).charAt(0) - 97;
							if (charCode < 0 || charCode > 28
									|| availableLetters[charCode] == 0 && charCode >= 0) {
								found = false;
							}
							++pos;
						}
					}
					if (found) {
						answerText = getWordText(idx);
						return 1;
					}
				}
			}
		}
		if (i > 90000) {
			return 2;
		}
		// Reached only when the loop ends without returning a word.
		if (found) {
			return noneExcluded ? 1 : 0;
		}
		return result;
	}

	/**
	 * Starts a turn: the progress bar resets, the waiting side disables every key and shows
	 * "Waiting...", and the playing side restarts the timer once the game has begun and gets a
	 * newly drawn keyboard for its level.
	 */
	private void switchTurn() {
		timerTicks = 0;
		timeBar.setProgress(timerTicks);

		if (myTurn != 1) {
			setTurnIndicator(0);
			if (timerMode == 0) {
				turnTimer.cancel();
			}
			inputText = "Waiting...";
			inputView.setText(inputText);
			// Every key, including pass, back and both enter buttons, is disabled while the partner plays.
			for (int i = 0; i < 31; ++i) {
				keyButtons[i].setEnabled(false);
			}
			enterButton.setEnabled(false);
		} else {
			enterButton.setEnabled(true);
			setTurnIndicator(1);
			if (gameStarted != 0 && timerMode == 0) {
				turnTimer.start();
			}
			buildKeyboard(level);
		}
	}

	/**
	 * Advances the bar once per tick of turnTimer; at 45 seconds the hint button pulses as a
	 * reminder.
	 */
	private void tickTimer() {
		if (timerTicks < 61) {
			++timerTicks;
			timeBar.setProgress(timerTicks);
			if (timerTicks == 45) {
				animateHint();
			}
		}
	}

	private void setTurnIndicator(int turn) {
		if (turn != 1) {
			findViewById(R.id.g_iv_score_turn_other).setVisibility(View.VISIBLE);
			findViewById(R.id.g_iv_score_turn_my).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.g_iv_score_turn_other).setVisibility(View.INVISIBLE);
			findViewById(R.id.g_iv_score_turn_my).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks before leaving a running game; OK comes back to onActivityResult under request 2, which
	 * tells the partner and closes.
	 */
	private void confirmExit() {
		try {
			Intent intent = new Intent();
			intent.setClass(AppContext.getContext(), Exit_Activity.class);
			intent.putExtra("extras_dialog_type", 2);
			startActivityForResult(intent, 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Submits the typed word. Input shorter than two characters is ignored; a wrong word costs a
	 * strike, a word already used this game only shows an error, and a new word is scored, listed,
	 * sent to the partner and ends this side's turn.
	 */
	private void submitWord() {
		try {
			inputText = inputText.trim();
			if (inputText.length() < 2) {
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		multiVoiceView.setVisibility(View.INVISIBLE);
		int result = validateInput(inputText);
		gameStarted = 1;

		switch (result) {
			case 0:
				DictionaryUtils.playSound(39, soundOn, 1.0f);
				showError(2);
				++strikes;
				updateLifeImage();
				break;
			case 1:
				// cellAction(0) rejects words already in usedFlags; cellAction(1) runs before
				// scoreWord flips myTurn, so the word is also marked in savedFlags.
				int flag = cellAction(0, wordIndex);
				if (flag == 1) {
					cellAction(1, wordIndex);
					scoreWord();
					if (soundOn == 1) {
						SpeechHelper.speak(currentWord, 1.0f, 0);
					}
					rowKind = 1;
					int levelIcon = getLevelDrawable();
					rows.add(new RowItem(rowKind, "  " + currentWord + "  ", " " + answerText + " ",
							exampleSentence, levelIcon, wordIsNew));

					// The send is repeated until BluetoothService.write reports success, since the
					// partner cannot continue without the word.
					while (!connection.write(inputText.getBytes())) {
					}

					inputView.setText(getString(R.string.text_waiting));
					if (!rows.isEmpty()) {
						wordListView.setSelection(rows.size());
					}
					inputText = requiredLetter;
					currentWord = "";
					answerText = "";
					exampleSentence = "";
					rowAdapter.notifyDataSetChanged();
					// scoreWord has already set myTurn to 0, so switchTurn puts this side into
					// waiting.
					switchTurn();

					return;
				}
				DictionaryUtils.playSound(31, soundOn, 1.0f);
				showError(1);
				break;
		}

		// After the third strike the partner is told with "!" and this player's name, and the loss
		// screen opens.
		if (strikes > 2) {
			connection.write(("!" + playerName).getBytes());
			showRanking(1);
		}
	}

	private void showError(int errorType) {
		String msg = "";
		// Every error resets the input to the required letter; type 1 means an already used word
		// and type 2 a word not found.
		inputText = requiredLetter;
		switch (errorType) {
			case 1:
				DictionaryUtils.playEffect(0, soundOn, getBaseContext());
				msg = getString(R.string.relay_toast_duplicate);
				break;
			case 2:
				DictionaryUtils.playEffect(1, soundOn, getBaseContext());
				msg = getString(R.string.relay_toast_wrong);
				break;
			default:
				break;
		}
		DictionaryUtils.createToast(msg, Toast.LENGTH_SHORT).show();
	}

	private int validateInput(String input) {
		int result = 0;
		// Before the first word the required letter is taken from the input itself, so any
		// starting letter passes.
		if (gameStarted == 0) {
			requiredLetter = input.substring(0, 1);
		}
		if (requiredLetter.equalsIgnoreCase(input.substring(0, 1))) {
			currentWord = input.trim();
			result = lookupWord(input);
		}
		return result;
	}

	/**
	 * result 0 means this player won (the partner sent "!") and records this player's name and
	 * score; result 1 means a loss and records the partner's. It resets the game state, enters
	 * phase 1, updates the best score, opens the result screen under request 5 and saves the
	 * ranking and word flags.
	 */
	private void showRanking(int result) {
		String name;
		int score;
		String[][] rankings = new String[5][2];

		if (result == 0) {
			name = playerName;
			score = scores[1];
		} else {
			name = partnerName;
			score = scores[0];
		}

		StringBuilder scoreBuilder = new StringBuilder();
		wifiManager.setWifiEnabled(GamePrefs.isWifiCurrent());

		for (int i = 0; i < 26; ++i) {
			letterCounts[i] = 0;
		}
		movesFirst = false;
		rowKind = 0;
		phase = 1;
		if (timerMode == 0) {
			turnTimer.cancel();
		}
		strikes = 0;
		timerTicks = 0;

		boolean isHighScore = false;

		if (score > GamePrefs.getBestEnglishScore()) {
			isHighScore = true;
			GamePrefs.setBestEnglishScore(score);
		}
		// The ranking table comes from the stored total string, which is written back below as
		// five name--score pairs joined with "--".
		rankings =
				DictionaryUtils.buildRankTable(GamePrefs.getTotalEnglishScore(), name, score);

		Intent intent = new Intent();
		intent.setClass(AppContext.getContext(), Ranking_Activity.class);
		intent.putExtra("extras_dialog_type", 5);
		intent.putExtra("extras_game_myscore", String.valueOf(scores[1]));
		intent.putExtra("extras_game_result", result);
		intent.putExtra("rank_0_name", rankings[0][0]);
		intent.putExtra("rank_0_score", rankings[0][1]);
		intent.putExtra("rank_1_name", rankings[1][0]);
		intent.putExtra("rank_1_score", rankings[1][1]);
		intent.putExtra("rank_2_name", rankings[2][0]);
		intent.putExtra("rank_2_score", rankings[2][1]);
		intent.putExtra("rank_3_name", rankings[3][0]);
		intent.putExtra("rank_3_score", rankings[3][1]);
		intent.putExtra("rank_4_name", rankings[4][0]);
		intent.putExtra("rank_4_score", rankings[4][1]);
		intent.putExtra("high_score", isHighScore);

		startActivityForResult(intent, 5);

		for (int i = 0; i < 4; ++i) {
			scoreBuilder.append(rankings[i][0]).append("--").append(rankings[i][1]).append("--");
		}
		scoreBuilder.append(rankings[4][0]).append("--").append(rankings[4][1]);
		GamePrefs.setTotalEnglishScore(scoreBuilder.toString());

		// cellAction(3) writes savedFlags to the bookmark file and may announce a grade up.
		cellAction(3, 0);
	}

	/**
	 * Starts a new game: cellAction(2) reloads savedFlags and clears usedFlags, scores, strikes
	 * and levels return to zero, and the turn goes to the side given by myTurnFirst.
	 */
	private void resetGame(boolean myTurnFirst) {
		requiredLetter = "";
		inputView.setText("");
		inputText = "";
		rowAdapter.clear();
		if (timerMode == 0) {
			turnTimer.cancel();
		}
		cellAction(2, 0);
		hintsLeft = 10;
		// Same cap as in initGame: a non-premium user gets no more hints than relay points.
		if (!RelayPrefs.isPremiumUser() && relayPoint < hintsLeft) {
			hintsLeft = relayPoint;
		}
		gameStarted = 0;
		phase = 0;
		// The side that picked a device, or asked for the rematch, moves first; the accepting
		// side waits.
		if (myTurnFirst) {
			myTurn = 1;
		} else {
			myTurn = 0;
		}
		scores[0] = 0;
		scores[1] = 0;
		scoreView.setText("0");
		otherScoreView.setText("0");
		strikes = 0;
		updateLifeImage();
		timerTicks = 0;
		timeBar.setProgress(timerTicks);
		inputText = requiredLetter;
		level = startLevel;
		turnCounts[0] = 0;
		turnCounts[1] = 0;
		buildKeyboard(level);
		switchTurn();
	}

	// shifts a word index to its entry in the sound-text table
	private int scrambleIndex(int index) {
		// Adds 14175 modulo 50000 and maps 0 to 50000: 1 becomes 14176, 40000 becomes 4175, 35825
		// becomes 50000, and indexes above 50000 are unchanged.
		if (index <= 50000) {
			index = 14175 + index;
			index %= 50000;
			if (index == 0) {
				index = 50000;
			}
		}
		return index;
	}

	/**
	 * Returns the last character of word, shown at once as the new input; words shorter than two
	 * characters after trimming give "a", a final "." gives "r", and a null word gives "c" through
	 * the exception.
	 */
	private String lastLetter(String word) {
		String letter;
		try {
			if (word.trim().length() < 2) {
				letter = "a";
			} else {
				letter = word.substring(word.length() - 1, word.length());
			}
			if (letter.equalsIgnoreCase(".")) {
				letter = "r";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			letter = "c";
		}

		inputView.setText(letter);
		return letter;
	}

	private void updateLifeImage() {
		lifeView.setImageBitmap(null);
		// strikes selects one of the four lifeRes images.
		lifeView.setImageResource(lifeRes[strikes]);
	}

	// action 0: check a word, 1: mark it used, 2: load saved flags, 3: save flags and report a grade up
	private byte cellAction(int action, int wordId) {
		byte result = 0;
		// Saved flags live in Zalrotro/sound/bookmark.idx under the app's files directory.
		String path = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound/bookmark.idx";

		// Indexes below 1 are treated as 1, since flags are stored at wordId - 1.
		if (wordId < 1) {
			wordId = 1;
		}
		switch (action) {
			case 0:
				wordIsNew = false;
				if (usedFlags[wordId - 1] == 8) {
					return 0;
				}
				// During a hint search a word only needs to be unused; scores are not touched.
				if (hintPending) {
					if (savedFlags[wordId - 1] != 8) {
						wordIsNew = true;
					}
					result = 1;
				} else {
					// On this side's turn a word not in savedFlags adds 10 points (5 in bonus
					// mode) and counts as correct, while a word entered before adds 1 point while
					// score is below 10000.
					if (myTurn == 1) {
						if (savedFlags[wordId - 1] != 8) {
							++correctCount;
							score = (bonusMode != 0) ? score + 5 : score + 10;
							wordIsNew = true;
						} else if (score / 1000 < 10) {
							++score;
						}
					}
					result = 1;
				}
				break;
			case 1:
				usedFlags[wordId - 1] = 8;
				if (myTurn == 1) {
					savedFlags[wordId - 1] = 8;
				}
				result = 1;
				break;
			case 2:
				try {
					RandomAccessFile file = new RandomAccessFile(path, "rw");
					file.seek(0L);
					// Reads up to 55412 bytes, one per word; a missing file leaves savedFlags as
					// it was.
					file.read(savedFlags);
					file.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				for (int i = 0; i < 55412; ++i) {
					usedFlags[i] = 0;
				}
				correctCount = GamePrefs.getLastRun();
				score = GamePrefs.getMainEffect();
				// The stored score sets the starting grade: 12345 gives bestLevel 12, and values
				// above 19 are capped.
				bestLevel = score / 1000;
				if (bestLevel > 19) {
					bestLevel = 19;
				}
				result = 1;
				break;
			case 3:
				try {
					RandomAccessFile file = new RandomAccessFile(path, "rw");
					file.seek(0L);
					file.write(savedFlags);
					file.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				for (int i = 0; i < 55412; ++i) {
					usedFlags[i] = 0;
				}
				GamePrefs.setLastRun(correctCount);
				GamePrefs.setMainEffect(score);
				int currentLevel = score / 1000;
				// A grade up is announced when score / 1000 passes the best grade and the best
				// grade is below 19, e.g. from 4 to 5 when score reaches 5000.
				if (bestLevel < 19 && currentLevel > bestLevel) {
					bestLevel = currentLevel;
					String message = "Congratulations on your " + levelNames[currentLevel] + " grade up !";
					if (soundOn == 1) {
						SpeechHelper.speak(message, 1.0f, 0);
					}
					DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
				}
				result = 1;
				break;
		}

		return result;
	}

	/**
	 * Disables level distinct random letter keys (capped at 16, none in bonus mode), while pass,
	 * back, enter, hyphen and space stay enabled.
	 */
	private void buildKeyboard(int level) {
		int[] enabledKeys = new int[26];
		if (level > 16) {
			level = 16;
		}
		if (bonusMode != 0) {
			level = 0;
		}

		for (int i = 0; i < 26; ++i) {
			enabledKeys[i] = 1;
			availableLetters[i] = 1;
		}
		if (level > 0) {
			Random random = new Random();
			int removed = 0;
			while (removed < level) {
				int idx = random.nextInt(26);
				// Key positions 2, 6, 7, 8 and 10 type e, u, i, o and a through keyLetterMap, so
				// vowels are never disabled.
				boolean skipVowel = idx == 2 || idx == 6 || idx == 7 || idx == 8 || idx == 10;

				while (skipVowel) {
					idx = random.nextInt(26);
					skipVowel = idx == 2 || idx == 6 || idx == 7 || idx == 8 || idx == 10;
				}
				// Only a key not yet disabled counts, so exactly level keys end up disabled: at
				// level 3 three different consonant keys.
				if (enabledKeys[idx] == 1) {
					++removed;
					enabledKeys[idx] = 0;
					// availableLetters is indexed by letter, not by key; findCandidate uses it so hints
					// contain only letters that can still be typed.
					availableLetters[keyLetterMap[idx]] = 0;
				}
			}
		}

		for (int i = 0; i < 26; ++i) {
			if (enabledKeys[i] == 1) {
				keyButtons[i].setImageBitmap(null);
				keyButtons[i].setEnabled(true);
			}
		}
		for (int i = 0; i < 26; ++i) {
			if (enabledKeys[i] != 1) {
				keyButtons[i].setEnabled(false);
			}
		}
		for (int i = 26; i < 31; ++i) {
			keyButtons[i].setEnabled(true);
		}
	}

	/**
	 * Resolves the chosen address and asks the service to connect; the outcome arrives in
	 * MessageHandler as a state change or failure.
	 */
	private void connectDevice(String address) {
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		connection.connect(device);
	}

	/**
	 * Adds 13 points per character of currentWord to scores[1] ("house" gives 65), counts the
	 * turn, and every tenth word of this player raises the level, clears letterCounts, shows the
	 * next image and plays a sound from 51 to 59 (50 beyond that).
	 */
	private void scoreWord() {
		try {
			scores[1] += currentWord.trim().length() * 13;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		++turnCounts[myTurn];
		if (turnCounts[myTurn] == 10 && myTurn == 1) {
			turnCounts[myTurn] = 0;
			++level;
			for (int i = 0; i < 26; ++i) {
				letterCounts[i] = 0;
			}
			if (level > 19) {
				level = 19;
			}
			animalIndex = (animalIndex + 1) % gradeRes.length;
			animalView.setBackgroundResource(gradeRes[animalIndex]);

			Animation shake =
					AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_shake);
			animalView.startAnimation(shake);

			try {
				int soundId = level + 50;
				if (soundId <= 59) {
					DictionaryUtils.playSound(soundId, soundOn, 1.0f);
				} else {
					DictionaryUtils.playSound(50, soundOn, 1.0f);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Hands the turn to the other side and makes the last letter of the scored word the next
		// required letter.
		myTurn = (myTurn + 1) % 2;
		scoreView.setText(String.valueOf(scores[1]));
		otherScoreView.setText(String.valueOf(scores[0]));
		++wordsSolved;

		updateLifeImage();
		requiredLetter = lastLetter(currentWord);
	}

	/**
	 * Returns 1 when the dictionary has the word; matchWord(0) then loads its text, answer and
	 * example sentence.
	 */
	private int lookupWord(String word) {
		int result = 0;

		int index = DictionaryUtils.lookupVocaIndex(word);
		if (index >= 1) {
			wordIndex = index;
			matchWord(0, word);
			result = 1;
		}
		return result;
	}

	/**
	 * Reads the translation text in the chosen language column, falling back to column 0 when it
	 * is empty or reads "111".
	 */
	private String getWordText(int wordId) {
		wordId = scrambleIndex(wordId);
		String text = DictionaryUtils.readSoundText(wordId, themeIndex);
		if (text == null) {
			text = "";
		}
		if (text.length() < 1) {
			text = DictionaryUtils.readSoundText(wordId, 0);
		}
		if (text.trim().equalsIgnoreCase("111")) {
			text = DictionaryUtils.readSoundText(wordId, 0);
		}
		if (text == null) {
			text = "";
		}
		if (text != null) {
			text = text.trim();
		}
		return text;
	}

	private void animateHint() {
		Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.size_ani);
		hintButton.startAnimation(anim);
	}

	private int getRowLayout() {
		switch (layoutType) {
			case 1:
				return R.layout.relay_row_type_2;
			case 2:
				return R.layout.relay_row_type_3;
			case 0:
				return R.layout.relay_row_type_1;
			default:
				return R.layout.relay_row_type_1;
		}
	}

	private int getLevelDrawable() {
		// Level is capped at 19 and written with two digits: level 3 gives "n_img_relay_level03",
		// level 12 gives "n_img_relay_level12". getIdentifier returns 0 when no such drawable exists.
		String resourceName = "n_img_relay_level" + (level < 10 ? "0" : "") + (level >= 19 ? 19 : level);
		return getResources().getIdentifier(resourceName, "drawable",
				getApplicationContext().getPackageName());
	}

	/**
	 * Shows text in textView and colours the first case-insensitive occurrence of keyword red; an
	 * empty keyword matches at position 0 and gives an empty span.
	 */
	private void highlightMatch(TextView textView, String text, String keyword) {
		textView.setText(text, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) textView.getText();

		String lowerKeyword = keyword;
		String lowerText = text;

		if (lowerKeyword == null) {
			lowerKeyword = "";
		}
		lowerKeyword = lowerKeyword.toLowerCase(Locale.ENGLISH);
		lowerText = lowerText.toLowerCase(Locale.ENGLISH);

		int start = lowerText.indexOf(lowerKeyword);
		if (start > -1) {
			int end = lowerKeyword.length() + start;
			// Only the first case-insensitive match is coloured.
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
			spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Searches for a hint word with the required letter and shows the result in the Exit_Activity
	 * dialog either way. A found hint uses up one hint and, for non-premium users, one stored use;
	 * if none is found the paused turn timer restarts.
	 */
	private void showHintDialog(String letter) {
		int startIdx;
		String hintText;
		String message;

		Random random = new Random();
		int[] levelMapping = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 3, 1};

		// levelIndex is 1 after initGame, so the first search starts at 1967 plus up to 199.
		int lvl = levelMapping[levelIndex];
		startIdx = levelThresholds[lvl] + random.nextInt(200);

		int found = findCandidate(letter, startIdx, 90000, true);

		// The first pass favours words this player has never entered; if it finds nothing, the
		// second pass accepts any unused word from index 3.
		if (found == 0) {
			found = findCandidate(letter, 3, 90000, false);
		}

		if (found != 1) {
			message = "Cannot find word !";
			if (timerMode == 0) {
				turnTimer.start();
			}
		} else {
			message = candidateWord;
			--hintsLeft;
			hintCountButton.setText(String.valueOf(hintsLeft));

			if (relayPoint <= 1 && !RelayPrefs.isPremiumUser()) {
				hintText = getString(R.string.sentencemsg);
				DictionaryUtils.createToast(hintText, Toast.LENGTH_SHORT).show();
			}
		}

		Intent intent = new Intent();
		intent.setClass(AppContext.getContext(), Exit_Activity.class);
		intent.putExtra("extras_dialog_type", 11);
		intent.putExtra("hintnum", String.valueOf(hintsLeft));
		intent.putExtra("hint", message);
		startActivityForResult(intent, 11);

		if (found == 1 && !RelayPrefs.isPremiumUser()) {
			DictionaryUtils.consumeUse(1);
			relayPoint = RelayPrefs.getRelayPoint();
			hintCountButton.setText(String.valueOf(relayPoint));
		}
		hintPending = false;
	}

	/**
	 * Creates the service with messageHandler so its events reach MessageHandler, then shows the
	 * list of devices to choose from.
	 */
	private void showDeviceDialog(int size) {
		// One service per activity; it is started only while its state is STATE_NONE.
		if (connection == null) {
			connection = new BluetoothService(messageHandler);
			if (connection != null && connection.getState() == BluetoothService.STATE_NONE) {
				connection.start();
			}
		}
		deviceList = new ArrayList<>();
		deviceDialog = new EnglishBluetoothDialog(this, cancelListener, connectListener, deviceList);
		deviceDialog.show();
	}

	public Handler messageHandler = new Handler(new MessageHandler());

	private void ensureDiscoverable() {
		// In any scan mode other than connectable-and-discoverable, discoverability is requested
		// for 3600 s under request code 16.
		if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent intent = new Intent();
			intent.setAction("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
			intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 3600);
			startActivityForResult(intent, 16);
		} else {
			showDeviceDialog(15);
		}
	}

	/**
	 * Prepares a US English recognition request with a prompt; if building it fails the microphone
	 * is hidden.
	 */
	private void prepareSpeech() {
		String prompt = getString(R.string.speakword);
		try {
			speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			speechIntent.putExtra("calling_package", getPackageName());
			speechIntent.putExtra("android.speech.extra.LANGUAGE", "en-US");
			speechIntent.putExtra("android.speech.extra.PROMPT", prompt);
		} catch (Exception ex) {
			ex.printStackTrace();
			micView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Copies at most 10 trimmed recognitions into recognized before filtering; any failure still
	 * resets the microphone state and icon.
	 */
	private void handleSpeechResult(Intent data) {
		try {
			ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
			String[] resultArray = new String[results.size()];
			resultArray = results.toArray(resultArray);
			recognitionCount = Math.min(results.size(), 10);

			for (int i = 0; i < recognitionCount; ++i) {
				recognized[i] = resultArray[i].trim();
				if (i > 9) {
					break;
				}
			}
			processSpeechResults();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		listening = false;
		micView.setImageResource(R.drawable.mike_off);
	}

	/**
	 * Narrows the recognitions in place: words containing a space or hyphen go first, then words
	 * not starting with the required letter (unless the game has not started), then words
	 * evaluateWord does not find. The first survivor becomes the input, and more than one shows
	 * the switch button.
	 */
	private void processSpeechResults() {
		int validIdx = 0;
		try {
			for (int i = 0; i < recognitionCount; ++i) {
				boolean hasSeparator = false;
				if (recognized[i].contains("-") || recognized[i].contains(" ")) {
					hasSeparator = true;
				}
				if (!hasSeparator) {
					recognized[validIdx] = recognized[i];
					++validIdx;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		recognitionCount = validIdx;
		validIdx = 0;

		try {
			for (int i = 0; i < recognitionCount; ++i) {
				String firstChar = recognized[i].substring(0, 1);

				if (requiredLetter.equalsIgnoreCase(firstChar) || gameStarted == 0) {
					recognized[validIdx] = recognized[i];
					++validIdx;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recognitionCount = validIdx;
		validCount = 0;

		for (int i = 0; i < recognitionCount; ++i) {
			addRecognized(recognized[i]);
		}
		recognitionCount = validCount;

		if (recognitionCount > 0) {
			inputText = recognized[0];
			inputView.setText(inputText);
		} else {
			String errorMsg = getResources().getString(R.string.tell);
			Toast toast = DictionaryUtils.createToast(errorMsg, Toast.LENGTH_SHORT);
			micView.setImageResource(R.drawable.mike_off);
			toast.show();
		}
		if (recognitionCount > 1) {
			multiVoiceView.setVisibility(View.VISIBLE);
		} else {
			multiVoiceView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Keeps words of at least two characters that evaluateWord finds; validCount never exceeds the
	 * read position, so writing in place is safe to do while the caller reads forward.
	 */
	private void addRecognized(String word) {
		if (word == null) {
			word = "";
		}
		if (word.length() < 2) {
			return;
		}

		int result = evaluateWord(word);
		if (result <= 0) {
			return;
		}
		recognized[validCount] = word;
		++validCount;
	}

	/**
	 * Finds word through its hash: matchWord(1) sets wordIndex and a flag, and matchWord(0)
	 * compares the word there. While the flag is 1 and up to 10 times, the hash is stepped by 13
	 * and the next entry is compared; before the first solved word matchWord(0) returns 1 even on
	 * a mismatch.
	 */
	private int evaluateWord(String word) {
		if (word == null) {
			word = "";
		}
		int result = 0;

		if (word.length() < 2) {
			return 0;
		}
		if (requiredLetter.equalsIgnoreCase(word.substring(0, 1)) || gameStarted == 0) {
			currentWord = word.trim();
			wordCode = DictionaryUtils.hashWord(currentWord);
			int checkResult = matchWord(1, currentWord);
			result = matchWord(0, word);

			if (result == 1) {
				return 1;
			}
			int checks = 0;
			while (checkResult == 1 && checks < 10) {
				++checks;
				wordCode += 13;
				checkResult = matchWord(1, "nodata");
				result = matchWord(0, word);
				if (result == 1) {
					return 1;
				}
			}
		}
		return result;
	}

	/**
	 * Draws rows from the shared rows list: type 0 rows, the partner's words, use the views ending
	 * in 0 with a level image; type 1 rows, this player's words, use the views ending in 1.
	 */
	private class WordRowAdapter extends ArrayAdapter {
		private Context context;
		private int resource;
		private ArrayList<RowItem> items;
		private LayoutInflater inflater;

		private WordRowAdapter(Context context, int resource, ArrayList<RowItem> items) {
			super(context, resource, items);
			this.context = context;
			this.resource = resource;
			this.items = items;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Uses lastIndexOf, so for repeated entries the latest position is returned.
		 */
		public int indexOfRow(RowItem row) {
			return items.lastIndexOf(row);
		}

		public RowItem getRow(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getRow(position);
		}

		@Override
		public int getPosition(Object item) {
			return indexOfRow((RowItem) item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, so each branch sets the visibility of every view it
			// could have changed before.
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
			}
			RowItem row = getRow(position);
			if (row != null) {
				((TextView) convertView.findViewById(R.id.sol11)).setVisibility(View.INVISIBLE);
				switch (row.getType()) {
					case 0: {
						((TextView) convertView.findViewById(R.id.insertitem1)).setVisibility(View.INVISIBLE);
						((TextView) convertView.findViewById(R.id.sol1)).setVisibility(View.INVISIBLE);
						((TextView) convertView.findViewById(R.id.sentence1)).setVisibility(View.GONE);
						ImageView levelImage = (ImageView) convertView.findViewById(R.id.comimage);
						levelImage.setVisibility(View.VISIBLE);
						TextView sentenceView = (TextView) convertView.findViewById(R.id.sentence0);
						TextView wordView = (TextView) convertView.findViewById(R.id.insertitem0);
						wordView.setVisibility(View.VISIBLE);
						TextView answerView = (TextView) convertView.findViewById(R.id.sol0);
						answerView.setVisibility(View.VISIBLE);
						levelImage.setImageResource(row.getIcon());
						wordView.setText(row.getWord());
						answerView.setText(row.getAnswer());
						String sentence = row.getSentence();
						String trimmed;
						if (sentence == null) {
							trimmed = "";
						} else {
							trimmed = sentence.trim();
						}
						// Sentences show only when unlocked (premium, or relay points above 0) and
						// at least five characters long after trimming.
						if (!RelayPrefs.isPremiumUser() && relayPoint <= 0 || trimmed.length() < 5) {
							sentenceView.setVisibility(View.GONE);
						} else {
							sentenceView.setVisibility(View.VISIBLE);
							sentenceView.setText(row.getSentence());
							highlightMatch(sentenceView, trimmed, row.getWord().trim());
						}
						break;
					}
					case 1: {
						((ImageView) convertView.findViewById(R.id.comimage)).setVisibility(View.INVISIBLE);
						((TextView) convertView.findViewById(R.id.insertitem0)).setVisibility(View.INVISIBLE);
						((TextView) convertView.findViewById(R.id.sol0)).setVisibility(View.INVISIBLE);
						((TextView) convertView.findViewById(R.id.sentence0)).setVisibility(View.GONE);
						TextView wordView = (TextView) convertView.findViewById(R.id.insertitem1);
						wordView.setVisibility(View.VISIBLE);
						TextView answerView = (TextView) convertView.findViewById(R.id.sol1);
						answerView.setVisibility(View.VISIBLE);
						TextView sentenceView = (TextView) convertView.findViewById(R.id.sentence1);
						String sentence = row.getSentence();
						String trimmed = sentence == null ? "" : sentence.trim();
						if (!RelayPrefs.isPremiumUser() && relayPoint <= 0 || trimmed.length() < 5) {
							sentenceView.setVisibility(View.GONE);
						} else {
							sentenceView.setVisibility(View.VISIBLE);
							sentenceView.setText(row.getSentence());
							highlightMatch(sentenceView, row.getSentence(), row.getWord().trim());
						}
						// New words are drawn black; words this player entered in earlier games
						// use another colour.
						wordView.setTextColor(row.isWordNew() ? Color.BLACK : -4144960);
						wordView.setText(row.getWord());
						answerView.setText(row.getAnswer());
						break;
					}
					default:
						break;
				}
			}
			return convertView;
		}
	}

	/**
	 * One list row: its type (0 partner, 1 own), padded word and answer, example sentence, level
	 * image id and whether the word was new.
	 */
	private class RowItem {
		private int type;
		private String word;
		private String answer;
		private String sentence;
		private int icon;
		private boolean wordIsNew;

		private RowItem(int type, String word, String answer, String sentence, int icon, boolean wordIsNew) {
			this.type = type;
			this.word = word;
			this.answer = answer;
			this.sentence = sentence;
			this.icon = icon;
			this.wordIsNew = wordIsNew;
		}

		public int getType() {
			return type;
		}

		public boolean isWordNew() {
			return wordIsNew;
		}

		public String getWord() {
			return word;
		}

		public String getAnswer() {
			return answer;
		}

		public String getSentence() {
			return sentence;
		}

		public int getIcon() {
			return icon;
		}
	}
}
