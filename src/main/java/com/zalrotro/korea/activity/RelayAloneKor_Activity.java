/*
 * Runs a Korean word-chain game in which the player and the computer alternate, each word starting
 * with the last character of the one before. That character may also be swapped through an
 * initial-sound table. A player's word is checked against the start characters, looked up in the
 * relay dictionary range for its first character, and then in the full dictionary. It is scored
 * through mission, combo and length bonuses and counted up by a score timer, after which a level
 * timer runs the computer's turn: a random scan over word ids filtered by used marks, grade, word
 * type and joker length. Shared state (firstChar, secondChar, startChar, wordMarks, relayEntries
 * and savedRows) links these steps. A limit timer takes a life when the player runs out of time;
 * the third lost life calls saveResult, which opens the ranking screen, and a pause saves the game
 * to files that onCreate restores.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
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
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.Alphabet;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;
import com.zalrotro.korea.utils.DictionaryUtils;
import com.zalrotro.korea.utils.ScreenUtils;
import com.zalrotro.korea.utils.SpeechHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Solo relay game: the player and the computer take turns chaining words.
 */
public class RelayAloneKor_Activity extends Activity 
{	
	/**
	 * Once the continue button raises levelLimit to this value, the surprise animation ends the
	 * game instead of offering continue. At this limit a score milestone no longer restores a
	 * life.
	 */
	private static int MAX_LEVEL = 31;                // Maximum Level
	/**
	 * onTurnEnd raises the level when hitCount reaches this value. updateCountdown shows what is
	 * left, so with hitCount 7 the counter reads 3.
	 */
	private static int GRADE_UP_THRESHOLD = 10;       // Words needed for a level up
	
	/**
	 * Only the value 1 lets playSound play anything; initGame sets it from the sound preference.
	 */
	private int soundEnabled;
	/**
	 * saveResult sets this to 1 and a new game clears it. While it is 1, onKeyDown consumes no
	 * keys and the time-limit timer no longer ends the game.
	 */
	private int gameLocked;                           // Game lock
	/**
	 * Index into the explain labels, cycled 0 to 7 by the explain button and stored as a
	 * preference. It picks the subtitle view in rows, what speakWord reads and how the
	 * full-dictionary meaning is built.
	 */
	private int explainMode;                          // Explain mode	
	/**
	 * initGame sets this to 1. Its value modulo 3 picks the searchDepth branch, and levelIconRes
	 * uses it to pick the score needed per rank step.
	 */
	private int missionMode;                          // Mission Mode
	/**
	 * Score shown while the count-up runs. startScoreTimer copies totalScore into it, and every
	 * tick of the score or bonus timer adds 1.
	 */
	private int tickScore;
	/**
	 * Points being awarded for the current answer, built up by onAnswerSubmitted,
	 * checkSurpriseMission and startLevelTimer, and added to totalScore when the score timer
	 * finishes.
	 */
	private int bonusScore;
	/**
	 * Duration in ms that startLevelTimer and startScoreTimer each recompute just before building
	 * their timer.
	 */
	private int timerTotal;
	/**
	 * Tick period in ms shared by the level and score timers and recomputed by each before use.
	 */
	private int tickInterval;
	/**
	 * Frame animation taken from the surprise image background in bindViews; it runs while a
	 * surprise mission is on screen.
	 */
	AnimationDrawable surpriseAnimation;
	private TextView scoreText;                       // Total Score 
	private TextView progressText;                    // Progress Bar Counter
	private TextView missionLabel;                    // Mission text
	private TextView surpriseText;                    // Surprise mission text
	private ImageView wrongCountImage;                // Input error image
	private ImageView backgroundImage;                // background color
	private ImageView levelImage;                     // Level Up Image	
	private ImageView missionImage;                   // Mission Image
	private ImageView levelTitleImage;                // User Level Title
	private ImageView backAnimalImage;                // animal back ground
	private ListView relayList;                       // List View	
	private RelayAdapter relayAdapter;                // List Adapter
	/**
	 * Backing list of the adapter; setupList replaces both when a saved game is loaded.
	 */
	private ArrayList<RelayEntry> relayEntries;		  // Words list  
	/**
	 * Application context from AppContext, used to load animations in animateImage.
	 */
	private Context appContext;	
	private RelativeLayout hintLayout;
	private RelativeLayout titleLayout;
	private RelativeLayout lastLayout;
	private LinearLayout missionLayout;
	private EditText wordInput;                       // Input Words
	private InputMethodManager inputMethodManager;
	private TextView inputCountText;                  // Input Count
	private TextView hintCountText;                   // Hint Count	
	private TextView cycleHitText;                    // Cycle word
	
	/* Countdown */
	private CountDownTimer limitTimer;                // Input time limit
	/**
	 * Fires 300 ms after a hint request and then opens the hint panel.
	 */
	private CountDownTimer hintTimer;                 // Hint Countdown
	/**
	 * Rebuilt by startScoreTimer for every accepted word, so its duration follows that word's
	 * bonusScore.
	 */
	private CountDownTimer scoreTimer;                // Scores timer
	/**
	 * Rebuilt by startBonusTimer before each start; it counts 50 level-up points and then lets the
	 * computer answer.
	 */
	private CountDownTimer bonusTimer;                // Free points timer
	/**
	 * Rebuilt by startLevelTimer after each accepted answer; on finish the computer plays, or the
	 * level rises, or the game ends.
	 */
	private CountDownTimer levelTimer;                // Computer turn timer
	
	/**
	 * Its maximum is timeLimitTicks and tickTimeLimit advances it once per second.
	 */
	private ProgressBar keyboardTimeBar;              // Input Time Bar
	/**
	 * Shown while a count-up of more than 10 points runs and hidden when it ends.
	 */
	private ProgressBar progressCircle;               // Input Progress Value
	/**
	 * Above 14, tapping a row speaks and text-to-speech is set up; below 9 the voice button is
	 * hidden.
	 */
	private int sdkVersion;	
	/**
	 * Frame of missionImages shown during the count-up, advanced when tickCount is a multiple of
	 * 5.
	 */
	private int missionFrame;	
	/**
	 * Loaded from preferences in bindViews. saveResult replaces it only with a score above both it
	 * and 999.
	 */
	private int bestScore;	
	private ImageButton enterButton;
	private ImageButton hintKeyButton;
	private ImageButton playButton;                   // Pause/Play Button
	private Button passButton;                        // Pass Button
	private Button nonpassButton;                     // Cancel skip button
	private Button exitButton;                        // Exit Button
	private Button continueButton;                    // Continue Button
	/**
	 * Created empty in onCreate. playSound releases it and builds a new player for each sound, but
	 * only when nothing is playing.
	 */
	private MediaPlayer mediaPlayer;
	private ImageView micButton;                      // Voice button
	private ImageView multiVoiceImage;                // Multi Voice Recognition Picture
	/**
	 * Built by initSpeech with Korean as the language; the mic button adds a prompt and starts it
	 * with speechRequestCode.
	 */
	private Intent speechIntent;                      // voice recognition	
	
	/* wordType */
	private String wordTypeLabel;
	/**
	 * Filled by checkWordType from the category tables, or from the full-dictionary record in
	 * onAnswerSubmitted.
	 */
	private String wordTypeName;
	/**
	 * Second category text, used as the meaning in explain modes 1, 7, 8 and 9 for full-dictionary
	 * words.
	 */
	private String wordTypeDetail;	
	
	/**
	 * Played on the mission label when a count-up ends while hitCount is 0.
	 */
	private Animation sentenceAnimation;	
	private RelativeLayout effectContainer;
	private FrameLayout armsLayout;
	private ImageButton sajaButton;
	private ImageButton armsInputButton;
	private ImageButton jokerButton;
	private ImageButton armCancelButton;
	private Button armHintButton;
	private Button explainButton;
	
	/**
	 * Set by getWordMeaning or by the full-dictionary branch, padded with a space on each side as
	 * the row subtitle, and cleared after each player answer.
	 */
	private String meaningText = " ";                // Meaning of the word
	/**
	 * Extra row text, set from buildWordPair or the full-dictionary record. setCurrentWord and
	 * computeNextStart clear it; a value of one character or less hides the row's sentence view.
	 */
	private String detailText = " ";
	/**
	 * The word of the turn being processed, read by getWordMeaning and updateEntry; it is cleared
	 * after a player answer is stored.
	 */
	private String currentWord = " ";                // Current word
	/**
	 * computeNextStart takes the computer's fallback start characters from this word.
	 */
	private String lastWord = " ";                   // Last word entered by the player
	private String firstChar = "";                   // Character can start
	private String secondChar = "";                  // Alternate characters can start
	private String startChar = "";                   // Character to start	
	/**
	 * Input hint, set equal to startChar by setCurrentWord and shown in the mic prompt as the
	 * character to speak.
	 */
	private String hintText = "";
	/**
	 * Label text of the current mission, saved and restored with the game state.
	 */
	private String missionText = "";
	/**
	 * Counts words added to the list, starting at 0. getWordMeaning and the full-dictionary branch
	 * increment it before a row is stored, so row n is written to savedRows at n - 1. While it is
	 * 0 the player's first word may start with any character.
	 */
	private int entryCount = 0;                      // List count
	/**
	 * Id of the word the computer last played; pickWordInRange, nextWord and pickNewWord set it.
	 */
	private int wordId = 3;                          // Word ID
	/**
	 * Level cap: onTurnEnd and advanceLevel stop below it, and tryNextWord ends the game once
	 * level reaches it. saveResult resets it to 11.
	 */
	private int levelLimit = 11;
	
	/**
	 * One of these five images is chosen at random when the surprise animation starts.
	 */
	private int[] cheerImages = new int[]{    
		R.drawable.cheer0, R.drawable.cheer1, R.drawable.cheer2, R.drawable.cheer3, R.drawable.cheer4        	
	};
	/**
	 * Indexed by wrongCount 0 to 3, so one image for each number of lives lost.
	 */
	private int[] lifeImages = new int[]{
		R.drawable.n_img_common_life_01,
		R.drawable.n_img_common_life_02,
		R.drawable.n_img_common_life_03,
		R.drawable.n_img_common_life_04
	};
	/**
	 * Cycled by tapping the title bar; the chosen index is stored and reloaded modulo the array
	 * length.
	 */
	private int[] backgroundImages = new int[]{
		R.drawable.back_gradient6,
		R.drawable.back_gradient0,
		R.drawable.back_gradient1,
		R.drawable.back_gradient2,
		R.drawable.back_gradient3,
		R.drawable.back_gradient4,
		R.drawable.back_gradient5
	};
	/**
	 * Frames shown in turn during the score count-up.
	 */
	private int[] missionImages = new int[]{
		R.drawable.mission1, R.drawable.mission2, R.drawable.mission3, R.drawable.mission4, R.drawable.mission5
	};
	
	/**
	 * Used for the score and mission label colour; it is also applied to the score on a new
	 * record.
	 */
	private int scoreColor = Color.WHITE;            // Text Color
	/**
	 * Relay word id boundaries, paired by index with wordStrings. For key wordStrings[i], ids run
	 * from wordIds[i] to wordIds[i+1] + 1.
	 */
	private int[] wordIds = new int[2000];
	/**
	 * Start characters of the relay dictionary, searched linearly by getWordRange and by the
	 * last-character check in onAnswerSubmitted.
	 */
	private String[] wordStrings = new String[2000];
	/**
	 * Full-dictionary id boundaries, paired by index with wordRangeKeys in the same way as
	 * wordIds.
	 */
	private int[] wordRanges = new int[2000];
	/**
	 * Start characters of the full dictionary, searched by getFullWordRange.
	 */
	private String[] wordRangeKeys = new String[2000];
	/**
	 * Mission labels, indexed by missionType modulo their count.
	 */
	private String[] missionTypes = new String[8];
	/**
	 * Index 0 is the combo-bonus text, 1 to 5 follow comboCount, and 6 is shown for a full length
	 * run.
	 */
	private String[] missionComments = new String[7];
	/**
	 * Scoring rule for calcScore: 0 needs a word of at least 5 characters, 1 to 5 must equal the
	 * word's byte in missiontype.idx, and above 5 must equal length + 3, so 7 asks for a
	 * 4-character word.
	 */
	private int missionType = 0;
	/**
	 * pickMission shifts to the next table entry when a draw repeats this value.
	 */
	private int lastMissionType = 0;
	/**
	 * Relay word ids for random picks; pickRandomWordId draws indices 1 to length - 5 and
	 * pickNewWord starts at 1 to length - 3.
	 */
	private int[] wordIdTable = new int[1000];       // The total number of words reserved 
	/**
	 * Word id stored with each row. Full-dictionary rows get 100000 for a special word and 0
	 * otherwise.
	 */
	private int lastEntryId = 0;
	private int totalScore = 0;                      // Total Score	
	/**
	 * Raised by onTurnEnd and advanceLevel; it picks the row icon and, through updateSearchDepth,
	 * how deep the computer searches.
	 */
	private int level = 0;                           // Level	
	/**
	 * Highest grade plus 1 that tryNextWord and the joker search accept; updateSearchDepth sets
	 * it.
	 */
	private int searchDepth = 1;
	/**
	 * Turns counted by onTurnEnd on the side chosen by toggleFlag and startMode. Reaching
	 * GRADE_UP_THRESHOLD raises the level; it is also reset on level up and after the computer's
	 * bonus answer.
	 */
	private int hitCount = 0;                        // Number of input
	/**
	 * tryNextWord redraws its minimum length once when the new draw equals this one.
	 */
	private int lastRandom = 0;                      // The last question is randomly generated
	/**
	 * Lives lost; 3 ends the game in several places. Time-outs, bad starts and unknown words raise
	 * it, and score milestones lower it.
	 */
	private int wrongCount = 0;                      // Number of incorrect input
	/**
	 * Each time the score passes roundCount * 1000 a lost life comes back and this value rises, so
	 * the next milestone is 1000 higher.
	 */
	private int roundCount = 1;                      // Rotation number
	/**
	 * 0 makes the computer open with nextWord; 1 opens with a mission only.
	 */
	private int startMode = 0;
	/**
	 * 0 until the first answer is submitted. Until then isValidStart adopts the word's first
	 * character, voice results are not filtered by start, and back leaves at once.
	 */
	private int inputStarted = 0;                    // Was entered
	/**
	 * Level a new game starts at; it is saved with the game state.
	 */
	private int initialLevel = 0;
	/**
	 * Flipped by each onTurnEnd, so it tells which side's turn was just counted.
	 */
	private int toggleFlag = 0;
	/**
	 * Row number (position + 1) of the tapped row, compared with each entry's number to mark it
	 * selected; -1 means none.
	 */
	private int selectedIndex = -1;	
	/**
	 * Count shown in the progress text while a score or bonus timer runs.
	 */
	private int tickCount = 0;
	/**
	 * Row layout choice from preferences, mapped by rowLayoutRes.
	 */
	private int rowLayoutType = 0;	
	/**
	 * Number of distinct words ever answered, raised by readBookmark when a word's byte was still
	 * 0.
	 */
	private int bookmarkCount = 0;	
	/**
	 * True while a word mission is active, so showHintPanel returns the mission word and
	 * showMission does not replace it. Level ups clear it.
	 */
	private boolean waitingHint = false;
	private boolean hintPending = false;             // Waiting Hint Results
	private boolean levelUpPending = false;          // Waiting to upgrade
	private boolean gameOver = false;                // Game Over
	/**
	 * Set when a hint is requested; typing into the field or closing the hint panel clears it.
	 */
	private boolean hintRequested = false;
	private boolean hintUsed = false;                // Hint used
	/**
	 * Stored through RelayPrefs. A shown hint and a joker answer each take one, never below 0, and
	 * the joker panel opens only while it is at least 1.
	 */
	private int relayPoint = 0;                      // Remaining hint items
	/**
	 * Index into backgroundImages, stored in preferences when the title is tapped.
	 */
	private int backgroundIndex = 0;
	/**
	 * One slot per word length, at index length - 2 clamped to 0..13; computeCombo sets and checks
	 * them.
	 */
	private int[] hitSlots = new int[15];
	/**
	 * Digits parsed from the game-rule preference; only indices 0 to 5 are written.
	 */
	private int[] settingFlags = new int[7];
	/**
	 * Type names shown when a word of a disabled type is refused, indexed by wordTypeCode.
	 */
	private String[] wordTypeNames = new String[13];
	/**
	 * Consecutive mission hits, capped at 5; it multiplies the mission score and chooses the combo
	 * comment.
	 */
	private int comboCount = 0;                      // Doubles
	/**
	 * Lengths hit in the current run, shown in cycleHitText.
	 */
	private String comboText = "";
	/**
	 * True after a length-run bonus; it adds the combo text to the hint and lets bonusPoints be
	 * 500.
	 */
	private boolean comboBonus = false;
	/**
	 * Set once the count passes bestScore, so the record colour is applied only once per game.
	 */
	private boolean newRecord = false;
	/**
	 * Set when a life is restored, so updateWrongIcon animates the life icon and plays a sound.
	 */
	private boolean pendingWrong = false;            // Waiting for input error
	/**
	 * Set by pickMission and cleared on each answer. While set, pickMission keeps the current
	 * mission.
	 */
	private boolean missionShown = false;
	/**
	 * When on, the table replacement of a start character becomes startChar for the computer and
	 * the hint.
	 */
	private boolean alternateStartEnabled = false;   // Use the alternate start character
	/**
	 * Each of these category switches is only turned on, by loadWordTypeFlags, and the type checks
	 * read them.
	 */
	private boolean placeNamesEnabled = false;
	private boolean loanwordsEnabled = false;
	private boolean stationAndPersonNamesEnabled = false;
	private boolean dialectsEnabled = false;
	private boolean nonNounsEnabled = false;
	/**
	 * In practice mode a bad start, unknown word or pass costs no life, but a duplicate does.
	 */
	private boolean practiceMode = false;            // Practice mode
	/**
	 * Set by the play button before saving and closing; while set, tryNextWord returns true
	 * without playing.
	 */
	private boolean studyPaused = false;
	/**
	 * Set when restoring a saved game throws, so onCreate starts a fresh game instead.
	 */
	private boolean loadFailed = false;
	/**
	 * Category of the last word checked by checkWordType: a digit, or 10, 11 and 12 for the
	 * letters N, S and M.
	 */
	private int wordTypeCode = 0;                    // Word Type
	/**
	 * True only when the platform TTS check passes on SDK above 14.
	 */
	private boolean speechEnabled = false;           // Whether text to speech is available
	/**
	 * One byte per relay word id, where 8 means used in this game; readWordTags saves and loads it
	 * whole.
	 */
	private byte[] wordMarks = new byte[90001];      // Word has been answered search
	/**
	 * Full-dictionary ids used this game, written from index 1 on because markWord increments
	 * savedWordCount first.
	 */
	private int[] obtainedWordIds = new int[1100];
	/**
	 * Highest filled index in obtainedWordIds; it is saved and restored with the game.
	 */
	private int savedWordCount = 0;
	private String lastWrongWord = "";
	/**
	 * Twenty mission characters from resources, shuffled in bindViews and used in turn.
	 */
	private String[] missionChars = new String[20];
	/**
	 * A single character means a character mission and a longer text a word mission. The initial
	 * text is three characters so it cannot match a character mission.
	 */
	private String currentMission = "xxx";           // Mission Word	
	/**
	 * True while a surprise mission is shown; startTurn only creates a new mission when it is
	 * false.
	 */
	private boolean missionActive = true;
	/**
	 * Position in missionChars, advanced before each use and wrapped by the array length.
	 */
	private int missionIndex = 0;
	/**
	 * Duration in ms of one run of limitTimer.
	 */
	private int timeLimit = 300000;
	/**
	 * Amount tickCount rises per score tick; it grows above 1 when a long count is compressed into
	 * 5 seconds.
	 */
	private int tickStep = 1;
	/**
	 * Seconds used on the current turn. startLevelTimer rewards fast answers from it, and it is
	 * reset on each restart of the clock.
	 */
	private int elapsedTicks = 0;                    // time limit
	/**
	 * Seconds allowed per turn and the time bar maximum; the hint button pulses 30 ticks before
	 * the end.
	 */
	private int timeLimitTicks = 0;                  // Timing point 
	
	/* Initial sound rule: a start character and its replacement */
	private String[] jamoKeys = {"\ub140", "\ub141", "\ub144", "\ub150", "\ub155", "\ub1e8", "\ub274", "\ub77c", "\ub77d",
			"\ub780", "\ub784", "\ub78c", "\ub78d", "\ub791", "\ub798", "\ub7ad", "\ub7b5", "\ub7c9", "\ub824",
			"\ub825", "\ub828", "\ub82c", "\ub834", "\ub835", "\ub839", "\ub840", "\ub85c", "\ub85d", "\ub860",
			"\ub871", "\ub8b0", "\ub8cc", "\ub8e1", "\ub8e8", "\ub958", "\ub959", "\ub95c", "\ub960", "\ub96d",
			"\ub975", "\ub984", "\ub985", "\ub989", "\ub9ac", "\ub9b0", "\ub9bc", "\ub9bd"};
	/**
	 * Parallel to jamoKeys: jamoToValue returns the entry at the index where the key matched.
	 */
	private String[] jamoValues = {"\uc5ec", "\uc5ed", "\uc5f0", "\uc5fc", "\uc601", "\uc694", "\uc720", "\ub098", "\ub099",
			"\ub09c", "\ub0a0", "\ub0a8", "\ub0a9", "\ub0ad", "\ub0b4", "\ub0c9", "\uc57d", "\uc591", "\uc5ec",
			"\uc5ed", "\uc5f0", "\uc5f4", "\uc5fc", "\uc5fd", "\uc601", "\uc608", "\ub178", "\ub179", "\ub17c",
			"\ub18d", "\ub1cc", "\uc694", "\uc6a9", "\ub204", "\uc720", "\uc721", "\uc724", "\uc728", "\uc735",
			"\ub291", "\ub2a0", "\ub2a1", "\ub2a5", "\uc774", "\uc778", "\uc784", "\uc785"};
	
	/**
	 * Player title rank from preferences, raised at most once per game by levelIconRes and clamped
	 * to 51 above 50.
	 */
	private int rankLevel = 0;                       // User level
	/**
	 * Stops levelIconRes from raising rankLevel more than once per game.
	 */
	private boolean levelUpDone = false;
	/**
	 * Seven columns per row: type, number, title, subtitle, detail, level and entry id. On save,
	 * rows len and len + 1 hold game state, so the list must stay under 1099 rows.
	 */
	private String[][] savedRows = new String[7][1100];
	
	/* Voice recognition correlation */
	private String voiceCurrent = "";                // Recognition results	
	/**
	 * Request code for the recognizer; onActivityResult uses it to tell speech results from dialog
	 * results.
	 */
	private int speechRequestCode = 999;
	private boolean speechActive = false;            // Speech recognition whether it is running	
	/**
	 * Up to 9 trimmed results; filtering compacts the kept ones to the front.
	 */
	private String[] voiceResults = new String[10];  // Result of a voice recognition word
	/**
	 * Error texts from resources; a result code from 0 to 10 picks one, others use index 10.
	 */
	private String[] voiceErrors = new String[11];  
	/**
	 * Result currently in the input field; the multi-voice button advances it modulo voiceCount.
	 */
	private int voiceIndex = 0;                      // Current output result index of speech recognition
	private int voiceCount = 0;                      // Number of speech recognition word
	private int voiceFiltered = 0;                   // Number of valid words after speech recognition
	
	/*Joker*/
	private int[] armImages = new int[]{	
		R.drawable.null_null,
		R.drawable.arm_3_press,
		R.drawable.arm_4_press,
		R.drawable.arm_saja_press,
		R.drawable.arm_joker_press
	};
	/**
	 * Joker in effect. pickNewWord and checkLengthRule read it, and value 3 also forces
	 * searchDepth to 9.
	 */
	private int armSelected = 0;                      // 3joker=1,4joker=2,saja=3
	/**
	 * Joker chosen on the previous tap; picking the same one again leaves armMode off.
	 */
	private int armPrevious = 0;
	/**
	 * While set, the player's word may start with any character, and voice results are not
	 * filtered by start.
	 */
	private boolean jokerUsed = false;                // Joker used
	private boolean armsOpen = false;                 // Open joker	
	/**
	 * Set by a joker tap; the next accepted answer clears it and spends one relayPoint.
	 */
	private boolean armMode = false;
	private boolean specialWord = false;              // Special words
	/**
	 * Read only by the hint button, where it chooses whether a toast is shown when no hints are
	 * left.
	 */
	private int hintCharges = 2;
	/**
	 * Set to 500 by computeCombo for a length-run bonus while comboCount is above 0, and added
	 * when the count-up ends.
	 */
	private int bonusPoints = 0;
	/**
	 * Fixed bonus set after each accepted answer and added when the count-up ends.
	 */
	private int answerBonus = 0;
	private String[] explainLabels = new String[8];   // Explain character
	private String[] flagNames = new String[33];      // Flag name	
	/**
	 * Index of the flag on screen, from showFlag; tapping the flag speaks flagNames at this index.
	 */
	private int flagIndex = 0;
	
	/**
	 * Shared by the three length or type jokers, the free-start joker and cancel. Each joker sets
	 * armSelected and an icon index from 1 to 4. The free-start joker only sets jokerUsed and
	 * keeps armSelected. Cancel clears all joker state and shows the blank icon.
	 */
	View.OnClickListener armClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			armMode = true;
			int imgValue = 0;
			switch (v.getId()) 
			{
				case R.id.g_arm_3:									
					armSelected = 1;
					if(armPrevious==armSelected)
						armMode = false;				
					imgValue = 1;
					break;
				case R.id.g_arm_4:
					armSelected = 2;
					if(armPrevious==armSelected) 
						armMode = false;						
					imgValue = 2;
					break;
				case R.id.g_arm_joker:		
					jokerUsed = true;
					imgValue = 4;
					break;
				case R.id.g_arm_saja:	
					armSelected = 3;
					if(armPrevious==armSelected)
						armMode = false;						
					imgValue = 3;
					break;
				case R.id.g_mission_cancel:
					armSelected = 0;
					armsOpen = false;
					armMode = false;
					jokerUsed = false;
					armsLayout.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			} 
			// Recorded after the switch, so the free-start joker and cancel also store the current
			// armSelected as the previous choice.
			armPrevious = armSelected;
			// imgValue stays 0 for cancel and unknown ids, which shows the empty icon; the panel
			// is hidden for every id.
			armsInputButton.setBackgroundResource(armImages[imgValue]);	
			armsLayout.setVisibility(View.GONE);		
		}
	};	
	
	/* Only Hangul input is accepted */
	private InputFilter hangulFilter = new InputFilter() 
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
		{
			// The whole inserted text must match the class; returning "" drops the insertion, so a
			// paste with any other character is discarded entirely.
			if (!Pattern.compile("^[\uac00-\ud7a3\u3131-\u314e\u314f-\u3163\\u318D\\u119E\\u11A2\\u2022\\u2025a\\u00B7\\uFE55]+$")
					.matcher(source).matches())
			{  
				return "";
			}
			// Typing after a hint request closes the hint panel and brings the title, and the
			// mission panel if active, back.
			if(hintRequested)
			{
				hintLayout.setVisibility(View.INVISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				if(missionActive)
					missionLayout.setVisibility(View.VISIBLE);
				hintRequested = false;
			}	        
			// Length before this insertion is applied, since filters run before the text changes.
			int len = wordInput.getText().toString().length();
			// A pending hint whose field is nearly empty is dismissed on typing, and with three
			// lives lost this ends the game.
			if(hintPending && len<2)
			{
				hintLayout.setVisibility(View.INVISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				if(missionActive)
					missionLayout.setVisibility(View.VISIBLE);
				
				hintPending = false;
				if(wrongCount>2)
					saveResult(2);
			}	        	
			// null keeps the insertion as typed. Input is accepted while the field holds fewer
			// than 14 characters and the game is not over.
			return (wordInput.length() < 14 && !gameOver) ? null : "";
		}
	};
	
	/** 
	 * Choice when the list of items clicked
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Taps are ignored while the hint panel is open or pending.
			if(!hintPending&&!hintRequested)
			{
				RelayEntry entry = relayEntries.get(position);
				String word = entry.getTitle();
				String meaning = entry.getSubtitle();
				String detail  = entry.getDetail();
				// Stored as position + 1 so it can be compared with the entry numbers that getView
				// checks.
				selectedIndex = position+1;
				if(sdkVersion>14)
					speakWord(word,meaning,detail);				
				relayAdapter.notifyDataSetChanged();
			}	
		}
	};
	
	// ===================================================================================
	// Inner Class
	// ===================================================================================
	public class EmptyAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation){}
		@Override
		public void onAnimationRepeat(Animation animation){}
		@Override
		public void onAnimationStart(Animation animation){}
	}

	/**
	 * One list row: type 0 is drawn as a computer row and 1 as a player row; number is compared
	 * with selectedIndex.
	 */
	public class RelayEntry
	{
		private int type;
		private int number;
		private String title;
		private String subtitle;
		private String detail;
		private int imageRes;
		private boolean marked;
		private int entryId;

		public RelayEntry(int type, int number, String title, String subtitle, String detail, int imageRes, boolean marked, int entryId)
		{
			this.type = type;
			this.number = number;
			this.title = title;
			this.subtitle = subtitle;
			this.detail = detail;
			this.imageRes = imageRes;
			this.marked = marked;
			this.entryId = entryId;
		}

		public int getType(){
			return type;
		}

		public int getNumber(){
			return number;
		}

		public String getTitle(){
			return title;
		}

		public String getSubtitle(){
			return subtitle;
		}

		public String getDetail(){
			return detail;
		}

		public int getImageRes(){
			return imageRes;
		}
	}

	/**
	 * Draws both kinds of row from one layout. The entries list is the same object passed to the
	 * superclass, so adding to relayEntries and calling notifyDataSetChanged updates the list.
	 */
	public class RelayAdapter extends ArrayAdapter
	{
		private Context context;
		private int layoutRes;
		private ArrayList<RelayEntry> entries;
		private LayoutInflater inflater;

		private RelayAdapter(Context context, int layoutRes, ArrayList<RelayEntry> items)
		{
			super(context, layoutRes, items);
			this.context = context;
			this.layoutRes = layoutRes;
			this.entries = items;
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int indexOf(RelayEntry entry)
		{
			// RelayEntry does not override equals, so this finds the row by identity.
			return entries.lastIndexOf(entry);
		}

		public RelayEntry getEntry(int pos)
		{
			return entries.get(pos);
		}

		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem(int position)
		{
			return getEntry(position);
		}
		
		@Override
		public int getPosition(Object item)
		{
			return indexOf((RelayEntry)item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			// Recycled views are reused, so every branch below sets the visibility of both sides'
			// views instead of relying on the inflated defaults.
			if(row == null)
			{
				row = inflater.inflate(layoutRes, null);
			}
			
			RelayEntry item = getEntry(position);
			
			if(item != null)
			{
				int type = item.getType();
				ImageView comImage = (ImageView)row.findViewById(R.id.comimage);
				ImageView wordImage = (ImageView)row.findViewById(R.id.word_image);
				ImageView wordImageCom = (ImageView)row.findViewById(R.id.word_imagecom);

				// Type 0 shows the icon and the left-side views and hides the right side; type 1
				// does the reverse. Other types leave the recycled row as it was.
				switch(type)
				{
				case 0:
					comImage.setVisibility(View.VISIBLE);
					wordImage.setVisibility(View.GONE);
					wordImageCom.setVisibility(View.GONE);
					TextView insertitem1 = (TextView)row.findViewById(R.id.insertitem1);
					insertitem1.setVisibility(View.INVISIBLE);
					final TextView sol1 = (TextView)row.findViewById(R.id.sol1);
					sol1.setVisibility(View.INVISIBLE);
					TextView sol11 = (TextView)row.findViewById(R.id.sol11);
					sol11.setVisibility(View.INVISIBLE);
					TextView sentence1 = (TextView)row.findViewById(R.id.sentence1);
					sentence1.setVisibility(View.GONE);

					TextView sentence0 = (TextView)row.findViewById(R.id.sentence0);
					comImage.setVisibility(View.VISIBLE);
					TextView insertitem0 = (TextView)row.findViewById(R.id.insertitem0);
					insertitem0.setVisibility(View.VISIBLE);
					final TextView sol0 = (TextView)row.findViewById(R.id.sol0);
					final TextView sol01 = (TextView)row.findViewById(R.id.sol01);

					// A detail of one character or less, such as the " " placeholder, hides the
					// sentence view.
					if(item.getDetail().length()>1) {
						sentence0.setVisibility(View.VISIBLE);
						sentence0.setText(item.getDetail());
					}
					else
						sentence0.setVisibility(View.GONE);

					final int number = item.getNumber();

					// Any explain mode other than 0 shows the alternate subtitle view; the row
					// whose number equals selectedIndex is set selected.
					if(explainMode!=0)
					{
						sol0.setVisibility(View.GONE);
						sol01.setVisibility(View.VISIBLE);
						sol01.setText(item.getSubtitle());
						if(selectedIndex==number)
							sol01.setSelected(true);
						else
							sol01.setSelected(false);
					}
					else
					{
						sol01.setVisibility(View.GONE);
						sol0.setVisibility(View.VISIBLE);
						if(selectedIndex==number)
							sol0.setSelected(true);
						else
							sol0.setSelected(false);
					}

					sol0.setText(item.getSubtitle());
					comImage.setImageResource(item.getImageRes());
					insertitem0.setText(item.getTitle());

					break;
				case 1:
					comImage.setVisibility(View.INVISIBLE);
					wordImage.setVisibility(View.GONE);
					wordImageCom.setVisibility(View.GONE);
					TextView insertitem0_com = (TextView)row.findViewById(R.id.insertitem0);
					insertitem0_com.setVisibility(View.INVISIBLE);
					final TextView sol0_com = (TextView)row.findViewById(R.id.sol0);
					sol0_com.setVisibility(View.INVISIBLE);
					TextView sol01_com = (TextView)row.findViewById(R.id.sol01);
					sol01_com.setVisibility(View.INVISIBLE);
					TextView sentence0_com = (TextView)row.findViewById(R.id.sentence0);
					sentence0_com.setVisibility(View.GONE);

					TextView sentence1_com = (TextView)row.findViewById(R.id.sentence1);					
					TextView insertitem1_com = (TextView)row.findViewById(R.id.insertitem1);
					insertitem1_com.setVisibility(View.VISIBLE);
					final TextView sol1_com = (TextView)row.findViewById(R.id.sol1);
					final TextView sol11_com = (TextView)row.findViewById(R.id.sol11);

					if(item.getDetail().length()>1)
					{
						sentence1_com.setVisibility(View.VISIBLE);						
						sentence1_com.setText(item.getDetail());
					}
					else
						sentence1_com.setVisibility(View.GONE);

					final int number1 = item.getNumber();

					// The alternate subtitle view is used in the same way as for computer rows;
					// here the text is set on both views.
					if(explainMode!=0)
					{
						sol1_com.setVisibility(View.INVISIBLE);
						sol11_com.setVisibility(View.VISIBLE);
						if(selectedIndex==number1)
							sol11_com.setSelected(true);
						else
							sol11_com.setSelected(false);
					}
					else
					{
						sol11_com.setVisibility(View.INVISIBLE);
						sol1_com.setVisibility(View.VISIBLE);
						if(selectedIndex==number1)
							sol1_com.setSelected(true);
						else
							sol1_com.setSelected(false);
					}		

					sol1_com.setText(item.getSubtitle());	
					sol11_com.setText(item.getSubtitle());	
					insertitem1_com.setText(item.getTitle());
					break;
				default:
					break;
				}
			}
			return row;
		}
	}
	
	// ===================================================================================
	// Private Method
	// ===================================================================================
	private void filterVoiceResults()
	{
		// Three passes share voiceResults in place. The first drops results containing a hyphen or
		// space. The second keeps those starting with startChar, unless a free-start joker is
		// active or no answer was given yet. The third, through addVoiceResult, drops words
		// shorter than 2. j is the write index and never passes the read index.
		int j=0;
		
		try 
		{
			for(int i=0;i<voiceCount;i++)
			{
				boolean isContains = (voiceResults[i].contains("-") || voiceResults[i].contains(" "))?true:false;
				if(!isContains)
				{
					voiceResults[j] = voiceResults[i];
					j++;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		voiceCount = j;
		// The local copy shadows the field; an empty start becomes two characters, which no single
		// first character can equal, so every result is dropped.
		String startChar = this.startChar;
		if(startChar.length()<1) startChar = "xx";

		j = 0;
		try 
		{
			for(int i=0;i<voiceCount;i++)
			{
				// An empty result makes substring throw; the catch ends this pass, so the results
				// after it are lost.
				String fchar = voiceResults[i].substring(0, 1);
				if(jokerUsed||startChar.equals(fchar)||inputStarted==0)
				{
					voiceResults[j] = voiceResults[i];
					j++;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		voiceCount = j;
		voiceFiltered = 0;
		
		for(int i=0;i<voiceCount;i++) 
		{
			addVoiceResult(voiceResults[i]);
		}
		voiceCount = voiceFiltered;
		// The first kept result fills the input field. With none, a toast asks the player to speak
		// again and the mic icon is reset.
		if(voiceCount>0)
		{
			voiceCurrent = voiceResults[0];
			wordInput.setText(voiceResults[0]);			
		}
		else
		{
			Toast messageToast = DictionaryUtils.createToast(this.getResources().getString(R.string.tell), Toast.LENGTH_SHORT);
			micButton.setImageResource(R.drawable.mike_off);
			messageToast.show();
		}
		// More than one result shows the multi-voice button, which cycles through them, instead of
		// the mic.
		if(voiceCount>1)
		{
			multiVoiceImage.setVisibility(View.VISIBLE);
			micButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			multiVoiceImage.setVisibility(View.INVISIBLE);
			micButton.setVisibility(View.VISIBLE);
		}
	}
	
	/* Computer picks a word starting with wordKey; returns 1 when found */
	private int pickWordInRange( String wordKey, int maxGrade, int minLength )
	{	
		// Scans the relay id range of wordKey from a random start, wrapping around, for len steps.
		// A candidate must be unused, of an enabled type, at or below maxGrade, start with
		// wordKey, have at least minLength characters and fit the joker. The first such word is
		// marked used and counted as a turn. It becomes currentWord, wordId and meaningText, and
		// the method returns 1; 0 means none fits.
		Random generator = new Random();
		int[] range = getWordRange(wordKey);
		int start = range[0];
		int end = range[1];		
		int len = end - start;
		
		// An unknown key gives the range {0, 0}, so the computer has nothing to play.
		if( len < 1 ) 
			return 0;
		
		int wordPos;
		try 
		{
			wordPos = generator.nextInt( len ) + start;   
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			wordPos = start;
		}
		
		isWordTypeEnabled(wordPos);
		for(int q=0; q < len; ++q)    
		{	        
			byte wordFlag = markWord(0,wordPos);
			boolean checkLevel = isWordTypeEnabled(wordPos);			 
			String sLevel = loadGrade(wordPos,maxGrade);
			String wordStart = DictionaryUtils.readFirstEntry(wordPos);

			// An empty first entry becomes "x", which never equals a real start key.
			if(wordStart.length()<1) 
				wordStart = "x";
			boolean isOk = (wordFlag==1 && sLevel.length()>0 && checkLevel)?true:false;
			if(!wordStart.equals(wordKey))
				isOk = false;  
			
			if(isOk) 
			{			
				currentWord = DictionaryUtils.readRelayWord(wordPos);
				if(currentWord.length()<minLength) 
					isOk = false;				
			}
			
			if(isOk) 
			{ 			
				currentWord = DictionaryUtils.readRelayWord(wordPos);
				// checkLengthRule applies the selected joker; without a joker any length passes.
				if(checkLengthRule(wordPos,currentWord))
				{
					markWord(1,wordPos);
					onTurnEnd(wordPos,0);
					wordId = wordPos;
					meaningText = getWordMeaning(wordPos);
					return 1;
				}
			}
			
			// Positions run start..end inclusive, so the len steps visit all but one of them. For
			// range 100..150 starting at 137, the scan covers 137 to 150 and then 100 to 135.
			if(++wordPos > end) wordPos = start;
		}
		return 0;
	}
	
	/**
	 * search hint keyword
	 */
	private String findHintText( int maxGrade,String searchChar,boolean checkScore )
	{		
		// Same filters as pickWordInRange but scanned in order from the range start, without
		// marking anything. It returns the first fitting word, or "0" when none is found. With
		// checkScore only words that satisfy the current mission (calcScore above 5) count.
		String keyword = "";
		int[] range = getWordRange(searchChar);    
		int start = range[0];
		int end = range[1];	
		int len = end-start;
		
		int count;
		int i;
		// An empty range sets count to len, which is 0 or less, so the loop is skipped and "0" is
		// returned.
		if(len<1) {
			count = len;    	
			i = 0;
		}
		else {
			i = start;			
			count = 0;
		}

		isWordTypeEnabled(i);
		
		while(count < len)
		{					
			byte wordFlag = markWord(0,i);
			boolean checkLevel = isWordTypeEnabled(i);			 
			String sLevel = loadGrade(i,maxGrade);
			String wordStart = DictionaryUtils.readFirstEntry(i);
			if(wordStart.length()<1) wordStart = "x";
			
			boolean isOk = wordFlag == 1 && sLevel.length()>0 && checkLevel;
			if(isOk) 
			{
				if(wordStart.equals(searchChar))
				{
					keyword = DictionaryUtils.readRelayWord(i);
					if(checkScore)
						isOk = calcScore(i,keyword) > 5;
				}
				else
					isOk = false;
			}			
			if(isOk) return keyword;
			
			count++;
			i++;
			if(i > end) i = start;
		}
		return "0"; 
	}
	
	private String findHint(int maxGrade, boolean checkScore) 
	{
		String hintString = findHintText(maxGrade, firstChar, checkScore);
		// "0" has one character, so a length above 1 means a word was found.
		if(hintString.length()>1)
		{
			return hintString;
		}
		// The replacement start character is tried only when the alternate-start rule is on.
		if(secondChar.length()>=1&&alternateStartEnabled)
			return findHintText( maxGrade, secondChar, checkScore );
		return hintString;
	}	
	
	/* Sets the start characters from the last character of the word */
	private String setCurrentWord(String wordString,int dictIndex) 
	{
		// Takes the last character as the next required start. For the relay dictionary (dictIndex
		// 0) the initial-sound table may supply an alternate start in secondChar. startChar and
		// the input hint use it only when alternateStartEnabled is on. wordString must not begin with
		// whitespace, because the trimmed length indexes the untrimmed string. An empty word
		// throws from both the try and the catch, so the exception reaches the caller.
		int top = wordString.trim().length();
		int last = top-1;
		
		try
		{
			firstChar = wordString.substring(last, top);
			secondChar = (dictIndex==0)?jamoToValue(firstChar):"";
			startChar = (secondChar.trim().length()>0&&alternateStartEnabled)?secondChar:firstChar;
			hintText = startChar;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			firstChar = wordString.substring(last, top);
			startChar = firstChar;
		}
		
		detailText = "";
		return firstChar;
	}
			
	private void showFlag(int level) 
	{
		backAnimalImage.setVisibility(View.VISIBLE);
		// Levels above 30 fall back to flag 0, which keeps the index inside the icon and name
		// arrays used with it.
		flagIndex = level > 30 ? 0 : level;
		try
		{  
			// Clearing the foreground image lets the flag set as background show through.
			backAnimalImage.setImageResource(0);
			backAnimalImage.setImageResource(android.R.color.transparent);
			backAnimalImage.setBackgroundResource(Alphabet.flagIcons[flagIndex]);
			Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appearflag);    		   
			backAnimalImage.startAnimation(animation);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/* Ban is correct */
	private void onTurnEnd(int wordId,int dictIndex) 
	{
		// Called after every accepted word of either side. With startMode 0 and the computer
		// opening, toggleFlag is 1 exactly on player turns, so only player words are counted.
		if ( (toggleFlag == 1 && startMode == 0) || (toggleFlag == 0 && startMode == 1) )
			hitCount++;				
				
		// Example: at level 3 the tenth counted word moves to level 4, clears hitCount and combo,
		// draws a new mission and shows the level-up toast.
		if( (hitCount >= GRADE_UP_THRESHOLD) && (toggleFlag == 1) && (level<levelLimit) )                         //when upgrade
		{                  				
			hitCount = 0;
			waitingHint = false;
			level++;                
			showFlag(level);                
			comboCount = 0;
			levelUpPending = true;
			pickMission();

			showHint(getString(R.string.gradeup), 0);
		}		
		// Updated after the level check, so a level up shows the full count of 10 again.
		updateCountdown(hitCount);
		
		if(toggleFlag==0)                      //turn over
			toggleFlag = 1;
		else
			toggleFlag = 0;                        
		
		updateWrongIcon();    
	}	
	
	/**
	 * Codes: 1 duplicate, 2 unknown word whose last character can still be chained, 3 wrong start
	 * character, 4 unknown word, 5 saved, 6 resumed. Codes 1, 5 and 6 clear the field; the others
	 * return and keep the text. Codes 2 to 4 show a toast only while fewer than two lives are
	 * lost, so repeated errors near the end stay quiet.
	 */
	private void showResultToast(int what, String resultWord) 
	{
		int resId;
		
		switch(what)
		{
		case 1:                //duplicate
			playSound(2);
			DictionaryUtils.createToast(getString(R.string.relay_toast_duplicate), Toast.LENGTH_SHORT).show();
			if(practiceMode) 
			{
				wrongCount++;          
				updateWrongIcon();         
			}
			break;
		case 2:                //wrong rhyme
			playSound(3);
			resId = R.string.relay_toast_wrong;
			if(practiceMode) 
			{
				DictionaryUtils.createToast(getString(R.string.relay_toast_wrong), Toast.LENGTH_SHORT).show();
				return;
			}
			if(lastWrongWord.length()>0&&lastWrongWord.equals(resultWord.trim())) return;
			if(wrongCount<2)
			{
				DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show();
			}	
			return;
		case 3:                //no search word
			playSound(3);
			resId = R.string.not_found;
			if(wrongCount<2)
			{	
				DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show();
			}
			return;
		case 4:                //wrong word
			playSound(3);			
			resId = R.string.relay_toast_no;
			if(wrongCount<2)
			{	
				DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show();
			}
			return;
		case 5:
			playSound(2);
			resId = R.string.relay_toast_save;
			DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show();
			break;
		case 6:
			playSound(2); 
			resId = R.string.relay_toast_cancel;
			DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show();
			break;
		default:
			return;
		}
		wordInput.setText("");                          //EditText Empty
	}	
	
	private void readVoiceResults(Intent intent)
	{
		try 
		{	
			ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String[] resultsArr = new String[results.size()];
			results.toArray(resultsArr);
			
			voiceCount = results.size();
			// Capped at 9 results; voiceResults has room for 10.
			if(voiceCount>9) voiceCount = 9;
			for(int i=0;i<voiceCount&&i<=9;i++)
			{
				voiceResults[i] = resultsArr[i].trim();
			}
			filterVoiceResults();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		// Runs after success or failure, so the mic can be pressed again.
		speechActive = false;
		micButton.setImageResource(R.drawable.mike_off);
	}
	
	/**
	 * The 30 ms delay lets focus settle before the keyboard is shown. If the input method is still
	 * not attached to wordInput, it is shown with SHOW_FORCED.
	 */
	private void showKeyboard(final View v) 
	{		
		v.requestFocus();
		v.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				inputMethodManager.showSoftInput(v, 0);
				if(!inputMethodManager.isActive(wordInput))
				{        
					inputMethodManager.showSoftInput(wordInput, InputMethodManager.SHOW_FORCED);	      					
				}
			}
		}, 30L);
	}
	
	/**
	 * Colours the first occurrence of part in text. A null part counts as empty, giving an
	 * empty span at 0.
	 */
	private static void highlightText(TextView textView, String text, String part, int color) 
	{
		// Setting the text as SPANNABLE is what makes the cast of getText to Spannable below
		// valid.
		textView.setText(text, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable)textView.getText();
		
		if(part==null) part = "";
		int i = text.indexOf(part);
		
		if(i>-1)
			spannable.setSpan(new ForegroundColorSpan(color), i, part.length() + i,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}
	
	/**
	 * Reads nothing unless speechEnabled. Explain modes 0 and 6 read the meaning, 4 and 5 the
	 * detail, 7 to 9 the meaning with other speech settings, and any other mode the word itself.
	 */
	private void speakWord(String word, String meaning, String detail)
	{
		try
		{
			if(speechEnabled)
			{
				switch(explainMode)
				{
				case 0:
				case 6:
					SpeechHelper.speak(meaning, 1.0f, 0);
					break;
				case 4:
					SpeechHelper.speak(detail, 1.0f, 0);
					break;
				case 5:
					SpeechHelper.speak(detail, 1.0f, 2);
					break;
				case 7:
				case 9:
					SpeechHelper.speak(meaning, 1.0f, 2);
					break;
				case 8:
					SpeechHelper.speak(meaning, 1.0f, 4);
					break;
				default:
					SpeechHelper.speak(word, 1.0f, 1);
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/* Word id range for a start character */
	private int[] getWordRange(String key)
	{
		// Linear search over wordStrings. The match at i gives the ids from wordIds[i] to
		// wordIds[i+1] + 1, the bounds the scans use. No match, or a null key entry reached first,
		// gives {0, 0}.
		int[] range = {0, 0};
		try
		{
			for(int i=0;i<wordStrings.length-1;i++)
			{
				if(key.compareTo(wordStrings[i])==0)
				{
					range[0] = wordIds[i];
					range[1] = wordIds[i+1]+1;
					return range;
				}
			}
			return range;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return range;
	}
	
	/**
	 * Returns 50 when the word satisfies the current mission, else 5
	 */
	private int calcScore(int wordId, String wordString)
	{
		int type = missionType;
		boolean missed;
		
		if( type != 0 )
		{
			// Mission types above 5 compare length + 3 with the type; types 1 to 5 compare the
			// word's mission byte. Example: type 7 with a 4-character word gives 7 and scores 50.
			int check = ( type > 5 ) ? wordString.length() + 3 : readMissionType(wordId);
			missed = check != type;
		}
		else
		{
			// With no mission a word scores 50 only from 5 characters up, since 5 + 3 reaches 8.
			missed = wordString.length() + 3 < 8;
		}
		
		return missed ? 5 : 50;
	}
	
	private void nextWord() 
	{ 
		// Opening move: a random unused relay word is played, counted as a computer turn and
		// followed by a new mission draw.
		wordId = pickRandomWordId();
		currentWord = DictionaryUtils.readRelayWord(wordId);
		markWord(1,wordId);
		onTurnEnd(wordId,0);
		
		pickMission();
				
		try 
		{
			// Only a word longer than one character gets a row and becomes the source of the next
			// start character.
			if(currentWord.length()>1)
			{
				meaningText = getWordMeaning(wordId);				
				lastEntryId = wordId;			
				updateEntry(0);
				relayEntries.add(new RelayEntry(0,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),true,lastEntryId));        			    				
				firstChar = setCurrentWord(currentWord,0);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
			
		wordInput.setHint(hintText);
		// The player's clock starts and a surprise mission may appear.
		startTurn(1);
	}
	
	/* Search depth used by the computer */
	private void updateSearchDepth(int mode)  		
	{
		// searchDepth caps the grades the computer searches; tryNextWord goes up to searchDepth + 1.
		// Mode 0 sets the starting value for missionMode % 3 of 0, 1 or 2: 3, 4 or 7. Other modes
		// raise it with the level: to level + 1 capped at 8, or to level plus the current limit
		// capped at 8 or 9. The saja joker fixes it at 9. With missionMode 1 it starts at 4,
		// becomes 6 at level 2 and is capped at 8 from level 3.
		int mission = missionMode % 3;
		
		if(armSelected==3)
			mission = 3;
		switch (mission) 
		{
			case 0:
				if(mode==0)
					searchDepth = 3;
				else
				{
					searchDepth = level + 1;
					if(level >7) 
						searchDepth = 8;
				}
				break;
			case 1:
				if(mode==0)
					searchDepth = 4;   
				else
				{
					searchDepth = level + searchDepth;
					if(searchDepth > 8) 
						searchDepth = 8;
				}
				break;
			case 2:
				if(mode==0)
					searchDepth = 7;
				else
				{
					searchDepth = level + searchDepth;
					if(searchDepth > 9) 
						searchDepth = 9;            
				}
				break;
			default:
				searchDepth = 9;
				break;
		}
	}
	
	/**
	 * Type 0 toasts with the level-up sound. Type 1 puts the message in the input hint, led by the
	 * combo text after a bonus. Type 2 plays music and sets the hint. Type 3 toasts the game-over
	 * text whatever message is passed. Type 4 shows the last mission comment as the hint.
	 */
	private void showHint(String message, int type)
	{
		int soundId;
		switch(type)
		{
		case 0:
			soundId = 5;
			break;
		case 1:
			if(comboBonus)
				message = missionComments[0] + "&" + message;
			wordInput.setHint(message);
			return;
		case 2:
			playSound(11);
			wordInput.setHint(message);
			return;
		case 3:
			message = getString(R.string.gameover);
			soundId = 1;
			break;
		case 4:
			message = missionComments[6];
			wordInput.setHint(message);
			return;
		default:
			return;
		}
		playSound(soundId);
		DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads the word's category byte at offset wordId - 1 from wordtype.dat (dictIndex 1) or
	 * koreantype.dat (other values). It fills the three category texts and returns whether that
	 * category is allowed by the player's rules. A byte that cannot be read or parsed counts as
	 * category 0, which is allowed.
	 */
	private boolean checkWordType(int wordId, int dictIndex) 
	{
		String filePath = AppContext.getContext().getFilesDir().getPath();
		filePath += (dictIndex==1)?"/Zalrotro/korData/wordtype.dat":"/Zalrotro/korData/koreantype.dat";
		
		byte[] buffer = new byte[1];
		
		try 
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r");  
			randomAccessFile.seek(wordId-1);					
			randomAccessFile.read(buffer, 0, 1);
			randomAccessFile.close();
			String wordType = new String(buffer,"KSC5601");
			String trimmed = wordType.trim();	    
			// The letters N, S and M map to categories 10, 11 and 12; any other byte is parsed as
			// a digit, untrimmed.
			if("N".equals(trimmed))
				wordTypeCode = 10;
			else if("S".equals(trimmed))
				wordTypeCode = 11;
			else if("M".equals(trimmed))
				wordTypeCode = 12;
			else
				wordTypeCode = Integer.parseInt(wordType);	

		} 
		catch (Exception e)
		{
			e.printStackTrace();
			wordTypeCode = 0;
		}	
				
		// Reset for each word so only category 11 marks a row as special.
		specialWord = false;
		boolean enabled = true;
		
		switch(wordTypeCode)
		{
		case 0:
			wordTypeLabel = "";
			wordTypeName = "Undecided Word";
			wordTypeDetail = "\u672a\u5b9a\u8a5e";
			break;
		case 3:
			enabled = loanwordsEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[1]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[1];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[1];
			break;
		case 4:
			enabled = placeNamesEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[2]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[2];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[2];
			break;
		case 5:
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[3]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[3];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[3];
			break;
		case 6:
			// For the relay dictionary, category 6 returns the non-noun setting without filling
			// the labels.
			if(dictIndex==1)
				return nonNounsEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[4]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[4];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[4];
			break;
		case 9:
			enabled = dialectsEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[6]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[6];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[6];
			break;
		case 10:
			enabled = dialectsEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[7]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[7];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[7];
			break;
		case 11:
			enabled = stationAndPersonNamesEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[5]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[5];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[5];
			specialWord = true;
			break;
		case 12:
			enabled = stationAndPersonNamesEnabled;
			wordTypeLabel = Alphabet.CategoryNames.koreanCategories[9]+" : ";
			wordTypeName = Alphabet.CategoryNames.englishCategories[9];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[9];
			break;
		default:     
			wordTypeLabel = "";
			wordTypeName = Alphabet.CategoryNames.englishCategories[0];
			wordTypeDetail = Alphabet.CategoryNames.hanjaCategories[0];
			break;
		}	
		
		return enabled;
	}
	
	/* Word id range for a start character in the full dictionary */
	private int[] getFullWordRange(String key)
	{
		// Same lookup as getWordRange but over the full-dictionary tables.
		int[] range = {0, 0};
		try
		{
			for(int i=0;i<wordRangeKeys.length-1;i++)
			{
				if(key.compareTo(wordRangeKeys[i])==0)
				{
					range[0] = wordRanges[i];
					range[1] = wordRanges[i+1]+1;
					return range;
				}
			}
			return range;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return range;
	}
	
	/**
	 * mode 0: check unused, 1: mark used, 2: clear all,
	 * 5: check not yet saved, 6: save word id
	 */
	private byte markWord(int mode, int wordId)
	{
		// Negative ids are clamped to 0. An id past the array end throws and is caught, so mode 0
		// then returns 0 and the word counts as used.
		if(wordId<0){ 
			wordId = 0;	
		}		
		
		try 
		{			
			switch( mode ) 
			{
			case 0:
				if( wordMarks[wordId] == 8 )
					return 0;
				return 1;	        		
			case 1:		        		
				wordMarks[wordId] = 8;
				return 1;
			case 2:
				// Clears indices 0 to 89999; the last byte of the 90001 is left as it is.
				for(int i=0;i<90000;i++) wordMarks[i] = 0;
				return 1;
			case 5:
				// Checks slots 0 to savedWordCount. Slot 0 is never written by mode 6, so it stays
				// 0 unless it is loaded from file.
				for(int i=0;i<savedWordCount+1;i++)
				{
					if(obtainedWordIds[i]==wordId) return 0;
				}	        		
				return 1;
			case 6:
				// Pre-incremented, so the first saved id goes to slot 1. Past slot 1099 the write
				// throws and 0 is returned.
				savedWordCount++;		        	
				obtainedWordIds[savedWordCount] = wordId; 
				return 1;	   
			default:
				return 0;
			}         
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return 0;
	}	
	
	private int scoreWord(int wordId, String word)
	{	
		// A mission hit scores 50 times the combo, which is capped at 5: the third hit in a row
		// gives 150 and the sixth or later 250. A miss scores 5 and resets the combo. computeCombo
		// then adds any length-run bonus.
		int wordScore = calcScore(wordId,word); 
			
		if(wordScore>5)
		{
			comboCount++;
			if(comboCount>5) comboCount = 5;
			wordScore = wordScore*comboCount;
		}
		else
			comboCount = 0;
		
		return computeCombo(wordScore,word);
	}
	
	/* Whole word search; -2 when the start character does not fit */
	private int checkDictionary(String keyword) 
	{		
		// An empty word is padded so the first-character checks below do not throw.
		if(keyword.length()<1)
			keyword = keyword+"xxx";
		
		// The full-dictionary range is taken for firstChar unless the word starts with something
		// else, in which case secondChar is used.
		String searchChar = firstChar;
		if(!keyword.substring(0, 1).equals(firstChar))
			searchChar = secondChar;
		
		if(!isValidStart(keyword))
			return -2;
		
		int[] range = getFullWordRange(searchChar);  
		int start = range[0];
		int end = range[1]; 
		
		// Ranges of fewer than 50 ids are searched linearly, larger ones by binary search;
		// onAnswerSubmitted treats a negative result as not found.
		return end-start<50 ? DictionaryUtils.findRelayIndex(keyword, start, end)
				: DictionaryUtils.searchRelayIndex(keyword, start, end);
	}
	
	private void updateCountdown(int hitCount) 
	{	 
		inputCountText.setText(String.valueOf(GRADE_UP_THRESHOLD-hitCount));				
	}
	
	/**
	 * update level
	 */
	private boolean advanceLevel() 
	{
		// Reached when the computer finds no word. Below the cap, the player goes up a level, the
		// search deepens, a new mission is drawn and the hit count restarts; at the cap it returns
		// false.
		if(level<levelLimit) 
		{
			waitingHint = false;
			level++;                
			showFlag(level);                
			updateSearchDepth(1);
			showHint(getString(R.string.nonknow), 0);
			pickMission();
			comboCount = 0;			
			hitCount = 0;				        	
			updateCountdown(hitCount);
			return true;
		}
		return false;
	}
	
	/* Bonus for entering words of all lengths in a row */
	private int computeCombo(int wordScore, String word) 
	{
		// Tracks which word lengths were played since the last repeat. Playing a length already in
		// the run starts a new run with that length alone. Filling lengths 2, 3 and 4 in a row
		// adds 300, up to 5 adds 600, up to 6 adds 900, up to 7 adds 1200, and 2 to 8 adds 1500.
		comboBonus = false;
		bonusPoints = 0;

		// A 2-character word uses slot 0; longer words use the next slots, and 15 characters or
		// more share slot 13.
		int index = word.length()-2;
		if(index<0) index = 0;
		if(index>13) index = 13;
		
		int len;
		if(hitSlots[index]==1)
		{
			for(int i=0;i<15;i++)
			{
				hitSlots[i] = 0;
			}
			hitSlots[index] = 1;
			comboText = String.valueOf(index+2); 
			len = 0;
		}
		else 
		{
			hitSlots[index] = 1;               	
			comboText = comboText + String.valueOf(index+2);
			
			len = 6;
			// The nested checks find the longest run of filled slots from slot 0: three give len
			// 3, four 4, five 5, six 6 and seven 7. Any other pattern stays at 6 or drops to 0 as
			// written.
			if( hitSlots[0]*hitSlots[1]*hitSlots[2] == 1 )
			{
				if( hitSlots[0]*hitSlots[1]*hitSlots[2]*hitSlots[3] == 1 )
				{
					if( hitSlots[0]*hitSlots[1]*hitSlots[2]*hitSlots[3]*hitSlots[4] == 1 )
					{
						if( hitSlots[0]*hitSlots[1]*hitSlots[2]*hitSlots[3]*hitSlots[4]*hitSlots[5] == 1 )
						{
							if( hitSlots[0]*hitSlots[1]*hitSlots[2]*hitSlots[3]*hitSlots[4]*hitSlots[5]*hitSlots[6] == 1 )
							{
								len = 7;
							}
						}
						else
						{
							len = 5;
						}
					}
					else
					{
						len = 4;
					}
				}
				else
				{
					len = 3;
				}            	
			}
			else
			{
				len = 0;
			}

			if(len>2)
			{
				comboBonus = true;
				wordScore += (len-2)*300;
				
				if(comboCount<1)
					wordInput.setHint(missionComments[0]); 
				
				// After a bonus, slots 0 to 9 are cleared so the next run starts empty; slots 10
				// to 13 keep their values.
				for(int i=0;i<10;i++)
				{
					hitSlots[i] = 0;
				}
				comboText = "";
			}         
		}
		cycleHitText.setText(comboText);
		
		// Comment text and the 500 bonus appear only while a mission combo is running. A full run
		// of seven lengths shows the bingo comment instead.
		if(comboCount>0)
		{
			if(len == 7)                        //bingo          
				showHint(missionComments[comboCount],4);           
			else
				showHint(missionComments[comboCount],1);          
		
			if(comboBonus)
				bonusPoints = 500;
			else
				bonusPoints = 0;
		}
		return wordScore;
	}
	
	/* First character of the word when its grade is within the limit */
	private String loadGrade(int wordId,int maxGrade)
	{
		// Reads one grade byte at offset wordId - 1 from grade.dat. "W" counts as grade 10, and an
		// unreadable byte as 0, which passes any limit. Within maxGrade it returns the word's
		// first entry, otherwise "", which callers treat as a rejection.
		String realPath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/grade.dat";        
		byte[] buffer = new byte[1];
		int result;
		
		try 
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(realPath, "r");  
			randomAccessFile.seek(wordId-1);	
			randomAccessFile.read(buffer, 0, 1);
			randomAccessFile.close();
			String gradeStr = new String(buffer,"KSC5601");
			result = "W".equals(gradeStr.trim()) ? 10 : Integer.parseInt(gradeStr);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			result  = 0;
		}
		
		return result<=maxGrade ? DictionaryUtils.readFirstEntry(wordId) : "";
	}
	
	/* Picks a new word that fits the selected joker */
	private void pickNewWord() 
	{		
		// Computer answer under a joker: 1 needs a 3-character word, 2 a 4-character word, and 3 a
		// 4-character word of mission type 4. The first two scan wordIdTable from a random index,
		// skipping index 0 and used ids. After offset steps without a fit, a random unused word is
		// played instead. Either way the word is counted as a turn and marked used.
		Random generator = new Random();
		int offset = wordIdTable.length-3;
		// This random id is the starting point only for joker 3, which walks ids upward one by
		// one.
		wordId = generator.nextInt(2000)+10;
		int stepCount;
		switch( armSelected )
		{
		case 1:
		{
			int wordPos = generator.nextInt(offset)+1;
			wordId = wordIdTable[wordPos];
			currentWord = DictionaryUtils.readRelayWord(wordId);
			stepCount = 0;
			
			// The inner loop skips used ids; the length test is applied to the word read once an
			// unused id is reached.
			while(currentWord.length()!=3&&stepCount < offset) 
			{							
				wordPos = (wordPos+1)%wordIdTable.length;
				++stepCount;      
				if(wordPos==0) wordPos = 1;
				wordId = wordIdTable[wordPos]; 
				while(markWord(0,wordId)==0&&stepCount<offset) 
				{                    		
					wordPos = (wordPos+1)%wordIdTable.length;
					++stepCount; 
					if(wordPos==0) wordPos = 1;
					wordId = wordIdTable[wordPos];    	                    	
				}
				currentWord = DictionaryUtils.readRelayWord(wordId);
			}			
			break;
		}
		case 2:
		{
			int wordPos = generator.nextInt(offset)+1;
			wordId = wordIdTable[wordPos];
			currentWord = DictionaryUtils.readRelayWord(wordId);
			stepCount = 0;
			
			while(currentWord.length()!=4&&stepCount < offset) 
			{                    	
				wordPos = (wordPos+1)%wordIdTable.length;
				++stepCount;  
				if(wordPos==0) wordPos = 1;
				wordId = wordIdTable[wordPos];   
				while(markWord(0,wordId)==0&&stepCount<offset) 
				{                    		
					wordPos = (wordPos+1)%wordIdTable.length;
					++stepCount; 
					if(wordPos==0) wordPos = 1;
					wordId = wordIdTable[wordPos];    	                    	
				}
				currentWord = DictionaryUtils.readRelayWord(wordId);
			}
			break;
		}
		case 3:
		{
			currentWord = DictionaryUtils.readRelayWord(wordId);
			// Starting at -2000 gives joker 3 about 2000 more steps than the other jokers before
			// giving up.
			stepCount = -2000;
			
			while(markWord(0,wordId)==0&&stepCount<offset) 
			{
				++stepCount;
				++wordId;
			}
			int check = readMissionType(wordId);    		
			
			// The first unused id passes on its mission byte alone; later ids must have 4
			// characters before their mission byte is read.
			while(check!=4&&stepCount<offset)
			{    
				do
				{
					++stepCount;
					++wordId;
				}
				while(markWord(0,wordId)==0&&stepCount<offset);
				currentWord = DictionaryUtils.readRelayWord(wordId);
				check = currentWord.length();
				if(check==4)
					check = readMissionType(wordId);
			}
			break;
		}
		default:
			stepCount = 0;
			break;
		}		
		// Reaching the step limit means the scan gave up, so any unused word is played.
		if(stepCount >= offset )
		{
			wordId = pickRandomWordId();
			currentWord = DictionaryUtils.readRelayWord(wordId);
			markWord(1,wordId);
			onTurnEnd(wordId,0);
		}	
		else
			onTurnEnd(wordId,0);
		markWord(1,wordId);
	}
	
	/**
	 * Ends the game. It stops sound and the input clock, locks keys, resets lives, rounds and
	 * levelLimit, and saves a best score only above 999. It then opens the ranking screen as
	 * request 5, whose OK result starts a new game. gameResult is passed through to the ranking
	 * screen.
	 */
	private void saveResult(int gameResult)
	{
		// The score is taken before any state is reset, and the ranking table below uses this
		// value.
		int finalScore = totalScore;
		String myNickName = GamePrefs.getNickName();	
		StringBuilder ranking = new StringBuilder();
		try 
		{
			if(mediaPlayer!=null)
				mediaPlayer.stop();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}				
		// The loss toast is shown only when the game ends on lives; other callers end without it.
		if(wrongCount>2)
			showHint(getString(R.string.youlose), 3);
		gameLocked = 1;		
		wrongCount = 0;          
		roundCount = 1;
		elapsedTicks = 0;
		wordInput.setText("");
		missionLayout.setVisibility(View.INVISIBLE);	
		GamePrefs.setListData(false); 		
		if(limitTimer!=null){
			limitTimer.cancel();
			elapsedTicks = 0;
		}  

		// Hides the final panel when the game was won or continued past the normal cap.
		if(gameOver||levelLimit>11)
			lastLayout.setVisibility(View.GONE);		
		levelLimit = 11;
		
		/*update points */	
		boolean isHigh = false;
		if(finalScore>bestScore&&finalScore>999)
		{
			bestScore = finalScore;
			GamePrefs.setBestScore(bestScore);
			isHigh = true;
		}
		
		String savedRanking = GamePrefs.getTotalScore();
		
		try 
		{
			// Merges the stored ranking with this player's score into five name and score rows,
			// passed to the ranking screen.
			String[][] rankingsArr = DictionaryUtils.buildRankTable(savedRanking,myNickName,finalScore);  
		
			Intent intent = new Intent();          
			intent.setClass(AppContext.getContext(), Ranking_Activity.class);
			intent.putExtra("extras_dialog_type", 5);
			intent.putExtra("extras_game_myscore", String.valueOf(totalScore)); 
			intent.putExtra("extras_game_result", gameResult); 
			
			intent.putExtra("rank_0_name", rankingsArr[0][0]); 
			intent.putExtra("rank_0_score", rankingsArr[0][1]); 
			
			intent.putExtra("rank_1_name", rankingsArr[1][0]); 
			intent.putExtra("rank_1_score", rankingsArr[1][1]); 
			
			intent.putExtra("rank_2_name", rankingsArr[2][0]); 
			intent.putExtra("rank_2_score", rankingsArr[2][1]); 
			
			intent.putExtra("rank_3_name", rankingsArr[3][0]); 
			intent.putExtra("rank_3_score", rankingsArr[3][1]); 
			
			intent.putExtra("rank_4_name", rankingsArr[4][0]); 
			intent.putExtra("rank_4_score", rankingsArr[4][1]); 
			
			intent.putExtra("high_score", isHigh); 
			
			startActivityForResult(intent, 5);
			
			// Rebuilds the stored ranking as name--score pairs joined by "--". If an exception
			// ends the try, an empty string is stored.
			for(int i=0;i<4;i++) 
			{
				ranking.append(rankingsArr[i][0]).append("--").append(rankingsArr[i][1]).append("--");
			}        
			ranking.append(rankingsArr[4][0]).append("--").append(rankingsArr[4][1]);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		
		// Cleared here so the next game starts without the win state.
		gameOver = false;
		GamePrefs.setTotalScore(ranking.toString());                        
	}
	
	private void checkSurpriseMission(String word)
	{
		int len = currentMission.length();
		int stringLen = word.length();
		int resId;
		// A one-character mission pays 123 for each character after the first in any word
		// containing it, so a 4-character word gives 369. A word mission pays 333 only for the
		// exact word.
		if(len<2)
		{
			String missionChar = currentMission;
			if(stringLen<=1||!word.contains(missionChar)) 
				return;
			bonusScore = bonusScore + (stringLen-1)*123;
			resId = R.string.surprisemission; 
		}
		else 
		{
			if(stringLen<=1||!word.equals(currentMission))
				return;
			bonusScore = bonusScore + 333;
			resId = R.string.computermission;
		}
		
		DictionaryUtils.createToast(getString(resId), Toast.LENGTH_SHORT).show(); 				
	}
	
	/* Computer answers with a new word */
	private void submitAnswer()
	{
		// Computer answer after a level up, called when the bonus timer ends. Without a joker any
		// unused word is played; with one, pickNewWord applies its rule.
		comboCount = 0;
		if(armSelected<1)                            
		{
			wordId = pickRandomWordId();
			currentWord = DictionaryUtils.readRelayWord(wordId);			
			markWord(1,wordId);
			onTurnEnd(wordId,0);		
		}
		else
			pickNewWord();
		
		try
		{
			if(currentWord.length()>1)
			{
				meaningText = getWordMeaning(wordId);
				lastEntryId = wordId;				
				updateEntry(0);
				relayEntries.add(new RelayEntry(0,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),true,lastEntryId)); 
				firstChar = setCurrentWord(currentWord,0);
				relayAdapter.notifyDataSetChanged();
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// The level-up answer starts a fresh count toward the next level.
		hitCount = 0;				
		wordInput.setHint(hintText);
		startTurn(1);
	}
	
	/* Checks the word entered by the player */
	private void onAnswerSubmitted(String word)
	{ 
		// Handles the player's word. It checks the start character against firstChar, secondChar
		// or a free start, then looks the word up in the relay dictionary, falling back to the
		// full dictionary. Each failure costs a life or shows a toast. An accepted word is scored,
		// stored as a row, sets the next start characters and starts the computer's turn after the
		// count-up.
		String primary = firstChar;
		boolean found = false;
		hintUsed = false;
		
		String trimmed = word.trim();
		// Words shorter than 2 characters are ignored without a toast or penalty.
		if(trimmed.length()<2) return;	
		
		backAnimalImage.setVisibility(View.INVISIBLE);
		multiVoiceImage.setVisibility(View.INVISIBLE);
		micButton.setVisibility(View.VISIBLE);
		
		// Submitting closes an open joker panel but keeps any joker already chosen.
		if(armsOpen)
		{
			armsOpen = false;
			armsInputButton.setBackgroundResource(armImages[0]);
			armsLayout.setVisibility(View.INVISIBLE);
		}		
		
		selectedIndex = -1;
		missionShown = false;
		levelUpPending = false;
		
		if(missionActive) 
		{
			missionLayout.setVisibility(View.INVISIBLE);            
			if(surpriseAnimation.isRunning()) 
				surpriseAnimation.stop();
		}	
		
		String inputWord = trimmed.replaceAll(" ", "").replaceAll(" ", "");
		
		int top = inputWord.length();
		String firstInputChar = inputWord.substring(0, 1);
		
		// The first word of a game, or one played under the free-start joker, sets its own first
		// character as the start to match.
		if(jokerUsed||entryCount == 0)
		{
			firstChar = firstInputChar;
			primary = firstInputChar;       
		}
		
		boolean inputok;
		int rindex;
		// Neither allowed start character: the word is rejected, costs a life and the field is
		// cleared. The game ends here once wrongCount is above 2 and no hint is pending.
		if (!firstInputChar.equals(firstChar)) 
		{
			if (!firstInputChar.equals(secondChar)) 
			{
				showResultToast(3, inputWord);
				if(!practiceMode)
				{			
					wrongCount++;
					updateWrongIcon();
				}
				wordInput.setText("");
				if(wrongCount>2&&!hintPending) {
					saveResult(2);
				}
				return;
			}	
			// The word starts with the alternate character, so the range of that character is
			// searched.
			String secondary = secondChar;
			if(!isValidStart(inputWord))
			{
				rindex = 0;
				inputok = false;
			}
			else
			{				
				int[] range = getWordRange(secondary);    	    	    
				int start = range[0];
				int end = range[1];	
				// Short ranges are searched linearly and long ones by binary search; an index of 1
				// or more means found.
				if(end - start<50) 
					rindex = DictionaryUtils.findWordIndex(inputWord, start, end); 
				else
					rindex = DictionaryUtils.binarySearchKorean(inputWord, start, end);
				inputok = rindex >= 1;
			}
		}
		else if(!isValidStart(inputWord))
		{
			rindex = 0;
			inputok = false;
		}
		else 
		{
			int[] range = getWordRange(primary);    	    	    
			int start = range[0];
			int end = range[1];    	      
			if(end - start<50) 
				rindex = DictionaryUtils.findWordIndex(inputWord, start, end); 
			else 
				rindex = DictionaryUtils.binarySearchKorean(inputWord, start, end);
			inputok = rindex >= 1;
		}
		
		int fullIndex;
		// A miss in the relay dictionary falls back to the full dictionary. A hit there is flagged
		// by rindex -2 with its id in fullIndex; a miss, or a bad start, leaves rindex 0.
		if(!inputok)
		{            			
			fullIndex = checkDictionary(inputWord);  //Whole word search
			if(fullIndex<0) 
			{
				fullIndex = 0;
				rindex = 0;
			}	
			else 
			{
				rindex = -2;
			}	
		}
		else
		{
			fullIndex = 0;
		}
		
		// From here on back asks before leaving, and start checks use the chained characters.
		inputStarted = 1;
		
		if(rindex != -2) 
		{
			// An unknown word: when its last character is a known start character the wrong-word
			// toast is shown, otherwise the not-found toast. Outside practice mode it costs a
			// life.
			if(rindex==0) 
			{	    	   
				String lastChar = inputWord.substring(top-1, top);  
				for (int i = 0; i < wordStrings.length; ++i) 
				{
					if(lastChar.compareTo(wordStrings[i])==0)
					{
						found = true;
						break;
					}	
				}
				
				if ( found ) 
					showResultToast(2,inputWord);
				else 
					showResultToast(4,inputWord);
				
				if(!practiceMode)
				{		
					wrongCount++;
					updateWrongIcon();
				}
			}
			else if( markWord(0, rindex ) != 1 ) 
			{
				showResultToast(1, "");
			}
			else if(checkWordType(rindex,1))
			{	    		
				wordInput.setHint("Waiting...");
				currentWord = inputWord;
				firstChar = setCurrentWord(currentWord, 0);   					
				markWord(1, rindex);
				// The length bonus is added to the combo score. For example, a 4-character word
				// meeting the mission at combo 1 gives 50 + 3 * 5 = 65, and a 2-character miss
				// gives 5 + 5 = 10.
				int base = scoreWord(rindex,currentWord);
				if(top < 3) 
					bonusScore = base + 5;
				else 
					bonusScore = base+(top - 1)*5;                    	    
				// Adds the surprise-mission bonus to bonusScore before the score timer is built
				// from it.
				if(missionActive)
					checkSurpriseMission(currentWord);
				startScoreTimer();
				scoreTimer.start();     
				// getWordMeaning also increments entryCount, which updateEntry then uses to pick
				// the row.
				meaningText = getWordMeaning(rindex);
				// Records one more use of this word in the bookmark file.
				readBookmark(rindex);
				lastEntryId = rindex;
				updateEntry(1);
				relayEntries.add(new RelayEntry(1,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),true,lastEntryId)); 				    			
				onTurnEnd(rindex,0);
				lastWord = currentWord;
				currentWord = "";		    		
				meaningText = "";
				detailText = "";
				// The joker is spent only once an answer is accepted. The last-selected joker
				// stays in armSelected, and saja sets searchDepth to 9.
				if(armMode)
				{
					armMode = false;
					jokerUsed = false;
					relayPoint--;
					if(relayPoint<1)
						relayPoint = 0;
					RelayPrefs.setRelayPoint(relayPoint);
					hintCountText.setText(String.valueOf(relayPoint));
					if(armSelected==3) updateSearchDepth(3);
				}
				relayAdapter.notifyDataSetChanged();
				// answerBonus adds 100 points when the score timer finishes.
				answerBonus = 100;
				// startLevelTimer adds the speed bonus to bonusScore; the running score timer
				// includes it because it reads bonusScore only when it finishes.
				startLevelTimer();
				if(levelTimer!=null)
					levelTimer.start();
			}
			else
			{
				// A word of a category the rules turn off is refused with its type name, and no
				// life is lost.
				String message = wordTypeNames[wordTypeCode];
				DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
			}
		}
		else if( markWord(5, fullIndex) != 1 ) 
		{
			showResultToast(1, "");
		}
		else if(checkWordType(fullIndex,2))
		{		    	
			wordInput.setHint("Waiting...");
			currentWord = inputWord;
			firstChar = setCurrentWord(currentWord, 0);   
			markWord(6, fullIndex);			    	
			
			// Mission types 1 to 5 and 8 skip the mission check for full-dictionary words and give
			// only the base 5 plus any run bonus. Types 0, 6 and 7 depend only on length, so
			// scoreWord can score them.
			int base;
			if(missionType!=0&&missionType!=6&&missionType!=7) 
				base = computeCombo(5,currentWord);
			else
				base = scoreWord(rindex,currentWord); 
			
			// Full-dictionary words earn 5 per character beyond 2, so 4 characters add 10.
			if(top >= 3) 
				bonusScore = base + (top - 2)*5;
			else 
				bonusScore = base;
			
			if(missionActive)
				checkSurpriseMission(currentWord);
			startScoreTimer();
			scoreTimer.start();     
			// getWordMeaning is not used on this path, so the row counter is raised here.
			entryCount++;
			// A positive address gives the dictionary record; its fields fill the category texts
			// and the detail.
			int ptr = DictionaryUtils.readWordAddress(fullIndex,1); 
			if(ptr>0) 
			{    			  
				wordTypeName = DictionaryUtils.readWord(ptr,8);
				wordTypeDetail = DictionaryUtils.readWord(ptr,5);
				wordTypeLabel = DictionaryUtils.readWord(ptr,6);     				    	
				detailText = wordTypeLabel;
			}
			else 
			{
				wordTypeLabel = wordTypeLabel + currentWord;
			}

			// The meaning shown in brackets depends on the explain mode. Modes 2 to 5 and others
			// clear the detail when a record was found.
			switch( explainMode )         // Definitions of words used
			{
			case 0:
			case 6:
				meaningText = "("+wordTypeName+")";
				break;
			case 1:
			case 7:
			case 8:
			case 9:
				meaningText = "("+wordTypeDetail+")";
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				meaningText = "("+wordTypeLabel+")";
				if(ptr>0)
					detailText = "";
				break;
			default:			    		
				meaningText = "("+currentWord+")";
				if(ptr>0)
					detailText = "";
				break;
			}
			
			// 100000 marks a special word; other full-dictionary rows store 0 instead of a word
			// id.
			lastEntryId = specialWord ? 100000 : 0; 			    	
			updateEntry(1);
			relayEntries.add(new RelayEntry(1,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),true,lastEntryId)); 				    			 
			// rindex is -2 here, so the turn is counted without a relay id.
			onTurnEnd(rindex,1);			    
			lastWord = currentWord;
			detailText = "";
			currentWord = "";
			meaningText = "";
			
			if(armMode)
			{
				armMode = false;
				jokerUsed = false;
				relayPoint--;
				if(relayPoint<1)
					relayPoint = 0;
				RelayPrefs.setRelayPoint(relayPoint);
				hintCountText.setText(String.valueOf(relayPoint));
				if(armSelected==3) updateSearchDepth(3);
			}
			relayAdapter.notifyDataSetChanged();
			answerBonus = 100;
			startLevelTimer();
			if(levelTimer!=null)
				levelTimer.start();
		}
		else
		{           			
			String message = wordTypeNames[wordTypeCode]; 
			DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
		}
		
		// Every path that reaches here clears the field. Three lost lives end the game unless a
		// hint is pending.
		wordInput.setText("");
		if(wrongCount>2&&!hintPending)
			saveResult(2);
	}	
	
	/* Index values are obtained by word type **/
	private boolean isWordTypeEnabled(int index)
	{		       
		// Type filter over wordtype.dat that sets no labels. With all five type flags on, no file
		// is read. N, S and M count as 10, 11 and 12, as in checkWordType; any other byte that is
		// not a digit counts as category 0 and is allowed.
		if(placeNamesEnabled&&loanwordsEnabled&&dialectsEnabled&&stationAndPersonNamesEnabled&&nonNounsEnabled) return true;
		
		String filePath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/wordtype.dat";
		int category;
		byte[] buffer = new byte[1];
		
		try 
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r");  
			randomAccessFile.seek(index-1);	
			randomAccessFile.read(buffer, 0, 1);
			randomAccessFile.close();
			String wordType = new String(buffer,"KSC5601").trim();
			// The letters N, S and M map to 10, 11 and 12 as in checkWordType; a byte that fails
			// to parse becomes 0 and is allowed.
			category = "N".equals(wordType) ? 10 : "S".equals(wordType) ? 11 : "M".equals(wordType) ? 12 : Integer.parseInt(wordType);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			category = 0;
		}  	
		
		boolean enabled = true;
		switch(category)
		{
		case 3:
			enabled = loanwordsEnabled;
			break;
		case 4:
			enabled = placeNamesEnabled;
			break;
		case 6:
			enabled = nonNounsEnabled;
			break;
		case 9:
		case 10:
			enabled = dialectsEnabled;
			break;
		case 11:
		case 12:
			enabled = stationAndPersonNamesEnabled;
			break;
		default:
			break;
		}	 	
		return enabled;
	}
	
	/**
	 * Joker 1 accepts only 3-character words, joker 2 only 4-character words, and saja only words
	 * whose mission byte is 4; with no joker every word passes.
	 */
	private boolean checkLengthRule(int wordId,String sWord)
	{
		int length = sWord.length();
		switch( armSelected )
		{
		case 1:
			if(length == 3) return true;
			break;
		case 2:				
			if(length == 4) return true;
			break;
		case 3:
			if(readMissionType(wordId) == 4) return true;
			break;
		default:
			return true;			
		}
		return false;		
	}
	
	/* obtain Words selected read Type */ 
	private int readMissionType(int wordId)
	{
		// Reads a one-digit mission byte at offset wordId - 1; an unreadable or non-digit byte
		// gives 0, which matches no mission type from 1 to 5.
		String realPath = AppContext.getContext().getFilesDir().getPath()+ "/Zalrotro/korData/missiontype.idx";
		byte[] buffer = new byte[1];
		int mType;
		
		try 
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(realPath, "r");  
			randomAccessFile.seek(wordId-1);					
			randomAccessFile.read(buffer, 0, 1);
			randomAccessFile.close();
			mType = Integer.parseInt(new String(buffer,"KSC5601"));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			mType = 0;
		}	
		return mType;
	}	
	
	/* Replacement start character for the initial sound rule */
	private String jamoToValue(String key)
	{
		// Linear search; "" means the character has no replacement, so no alternate start applies.
		for(int i=0;i<jamoKeys.length;i++)
		{
			if(jamoKeys[i].equals(key))
				return jamoValues[i];
		}
		return "";
	}
	
	private void playSurpriseAnim() 
	{		
		Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.sizelong_ani);    		   
		
		animation.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// At the extended cap the game ends when the animation finishes; otherwise the
				// player chooses between exiting and continuing.
				if(levelLimit==MAX_LEVEL)
				{
					saveResult(2);
				}
				else
				{
					exitButton.setVisibility(View.VISIBLE);
					continueButton.setVisibility(View.VISIBLE);		
					wordInput.setHint("");
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
				try 
				{
					int index = new Random().nextInt(5);
					levelImage.setImageResource(cheerImages[index]);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}  				
			}
		});
		levelImage.startAnimation(animation);  		 
	}
	
	/**
	 * buildWordPair returns the meaning and the detail for the explain mode. The detail goes to
	 * detailText and entryCount rises, so a row must be added after each call.
	 */
	private String getWordMeaning(int wordId)
	{
		String[] pair = DictionaryUtils.buildWordPair(wordId, explainMode, currentWord);			 
		detailText = pair[1]; 
		entryCount++;
		return pair[0];
	}
	
	/* Computer turn timer */
	private void startLevelTimer()
	{
		// Speed bonus by seconds used: under 5 adds 99, 5 to 9 adds 55, 10 to 14 adds 11, and
		// slower adds nothing.
		switch( elapsedTicks / 5 )
		{
		case 0:
			bonusScore += 99;
			break;
		case 1:
			bonusScore += 55;
			break;
		case 2:
			bonusScore += 11;
			break;
		default:
			break;
		}	
		
		// The computer waits 50 ms per point to be counted, so 20 points wait 1000 ms; 5 points or
		// fewer wait a flat second in two ticks.
		if(bonusScore>5)
		{			
			timerTotal = bonusScore*50;
			tickInterval = 50;
		}
		else
		{
			timerTotal = 1000;
			tickInterval = 500;
		}
		
		// The wait is capped at 2 seconds with the tick scaled to match: 164 points give 8200 ms,
		// which becomes 2000 ms with a 12 ms tick.
		if(timerTotal>2000)
		{
			tickInterval = (tickInterval*2000)/timerTotal;
			timerTotal = 2000;
		}

		levelTimer = new CountDownTimer(timerTotal, tickInterval)
		{
			@Override
			public void onFinish()
			{
				// The computer plays a word when it can. When it cannot, the player levels up and
				// the bonus timer later lets the computer answer; at the cap the player has won.
				if( tryNextWord() )
				{
					wordInput.setHint(hintText);
				}
				else if(!advanceLevel())
				{
					gameOver = true;
				}
				else
				{
					startBonusTimer();
					bonusTimer.start();
				}

				if(gameOver)
				{
					lastLayout.setVisibility(View.VISIBLE);
					showHint(getString(R.string.youwin),2);
					TextView last_msg=(TextView)findViewById(R.id.last_msg);
					exitButton.setVisibility(View.INVISIBLE);
					continueButton.setVisibility(View.INVISIBLE);					

					// Below the extended cap the player may continue; at it the last-level message
					// and toast are shown.
					if(levelLimit<MAX_LEVEL){
						last_msg.setText(getString(R.string.firstlevel));
					}
					else 
					{
						last_msg.setText(getString(R.string.lastcontinue));                				
						DictionaryUtils.createToast(getString(R.string.passlast), Toast.LENGTH_LONG).show();
					}

					playSurpriseAnim();				
				}
			}

			@Override
			public void onTick(long leftTimeInMilliseconds) {}
		};
	}
	
	/**
	 * Check words
	 */
	private boolean isValidStart(String keyword)
	{
		// Padding gives even an empty word a first character. Before the first answer, firstChar
		// becomes that character, so the first word always passes.
		String newWord = keyword+"xxx";
		boolean isOk = false;
		
		try 
		{		
			if(inputStarted==0)
				firstChar = newWord.substring(0, 1);
			if(!newWord.substring(0, 1).equals(firstChar)&&!newWord.substring(0, 1).equals(secondChar))
				return isOk;
			isOk = true;	        
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isOk;
	}
	
	/* The highlight effect */
	private void startScoreTimer() 
	{
		// Sets up the count-up of bonusScore onto the score. Crossing a score milestone restores a
		// life, the timer's length and tick follow the size of the bonus, and a sound is chosen by
		// how long the count will run.
		tickCount = 0;                            // Count
		tickStep = 1;                             // Step
		tickInterval = bonusScore>5?20:200;       // Interval
		
		// Example: with tickScore 950, a bonus of 100 and roundCount 1, 1050 passes 1000, so one
		// lost life returns and the next milestone becomes 2000.
		if(tickScore + bonusScore > (roundCount * 1000)) 
		{    
			if(wrongCount > 0 && levelLimit<MAX_LEVEL)                                                            
			{              
				wrongCount--;                         //replenish
				pendingWrong = true;
				updateWrongIcon();
			}
			roundCount++;
		}
		
		if(bonusScore>10) 
		{
			progressCircle.setVisibility(View.VISIBLE);					
			progressText.setVisibility(View.VISIBLE);
		}
		
		wrongCountImage.setVisibility(View.GONE);
		missionImage.setVisibility(View.VISIBLE);
		tickScore = totalScore;
		
		// Each point takes one tick. Counts over 5 seconds are squeezed: 400 points at 20 ms is
		// 8020 ms, which becomes step 2, a 12 ms tick and 5000 ms.
		timerTotal = (bonusScore+1)*tickInterval;	// Total time
		if(timerTotal>5000)                              // Over 5 seconds
		{
			tickStep = (timerTotal/5000)+1;
			tickInterval = (tickInterval*5000)/timerTotal;
			timerTotal = 5000;
		}
		
		// Small bonuses play the count-down sound; longer counts choose music by the final
		// duration.
		if(bonusScore<11)
			playSound(1);
		else if(timerTotal>4900)  
			playSound(11);
		else 
		{	
			if(timerTotal>3000)                          // Over 3 seconds
				playSound(10);
			else	
				playSound(9);	
			playSound(10); 
		}
		
		scoreTimer = new CountDownTimer(timerTotal,tickInterval) 
		{
			@Override
			public void onFinish() 
			{				
				// bonusScore, bonusPoints and answerBonus are read when the count ends, not when the
				// timer was built.
				totalScore = totalScore+bonusScore+bonusPoints+answerBonus;				                                   
				scoreText.setText(String.valueOf(totalScore).trim());					                                   
				progressCircle.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				missionImage.setVisibility(View.GONE);
				wrongCountImage.setVisibility(View.VISIBLE);
				
				// A count-up that ends with the level's hit count at 0 animates the mission label.
				if(hitCount==0){
					missionLabel.startAnimation(sentenceAnimation);
				}

				// Passing the best score changes the score colour once per game.
				if(!newRecord&&tickScore>bestScore)
				{						
					scoreText.setTextColor(scoreColor);
					newRecord = true;					
				}
				
				// The player's clock restarts only after the count-up, so the count does not use
				// turn time.
				elapsedTicks = 0;						
				if(limitTimer!=null)
					limitTimer.start();                            
			}

			@Override
			public void onTick(long leftTimeInMilliseconds)
			{
				tickCount = tickCount+tickStep;
				if(tickCount<bonusScore)
					progressText.setText(String.valueOf(tickCount).trim());
				// The displayed score rises by one per tick however big tickStep is; onFinish then
				// shows the exact total.
				tickScore++;	
				scoreText.setText(String.valueOf(tickScore).trim());
				if((tickCount%5)==0)                   // mission change
				{
					missionFrame = (missionFrame+1)%missionImages.length;
					missionImage.setImageResource(missionImages[missionFrame]);	
				}
			}
		};	
	}	
	
	/**
	 * 0 pulses the hint button as the time warning, 1 the life icon when a life returns, and 2 the
	 * mission image.
	 */
	private void animateImage(int index) 
	{  
		Animation animation;
		switch(index)
		{
		case 0:
			animation = AnimationUtils.loadAnimation(appContext, R.anim.size_ani);
			armHintButton.startAnimation(animation);  			
			break;
		case 1:
			animation = AnimationUtils.loadAnimation(appContext, R.anim.size_large_ani);
			wrongCountImage.startAnimation(animation);  			
			break;
		case 2:			
			animation = AnimationUtils.loadAnimation(appContext, R.anim.size_ani);
			missionImage.startAnimation(animation);  				
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Words shorter than 2 characters or with the wrong start are skipped. Kept words are packed
	 * from index 0 using voiceFiltered.
	 */
	private void addVoiceResult(String word)
	{
		if(word==null) word = "";
		if(word.length()<2) return;
		
		if(checkVoiceResult(word)>0)
		{
			voiceResults[voiceFiltered] = word; 
			voiceFiltered++;
		}
	}	
	
	/* STT speech recognition processor */
	private int checkVoiceResult(String word)
	{
		// Returns 1 when the word may be used: free-start joker active, no answer given yet, or
		// first character equal to startChar.
		int isOk = 0;

		try 
		{
			if(word==null) word = "";
			if(word.length()<2) return 0;
			
			String startChar = this.startChar;
			if(startChar.length()<1) 
				startChar = "xx";
			if(!jokerUsed&&!startChar.equals(word.substring(0, 1))&&inputStarted!=0)
				return isOk;
			isOk = 1;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		return isOk;
	}
	
	/* Points calculation */
	private void startBonusTimer()
	{
		// Level-up reward of 50 points, counted on screen over 1.5 seconds in 30 ms ticks. When it
		// finishes the computer plays its answer.
		bonusScore = 50;
		tickCount = 0;
		
		bonusTimer = new CountDownTimer(1500L, 30L)
		{
			@Override
			public void onFinish()
			{
				totalScore = totalScore+bonusScore;				                                   
				scoreText.setText(String.valueOf(totalScore).trim());
				submitAnswer();
				updateCountdown(hitCount);
				progressCircle.setVisibility(View.GONE);                        
				progressText.setVisibility(View.GONE);
			}

			@Override
			public void onTick(long leftTimeInMilliseconds) 
			{
				progressCircle.setVisibility(View.VISIBLE);					
				progressText.setVisibility(View.VISIBLE);
				tickCount++;
				progressText.setText(String.valueOf(tickCount).trim());
				tickScore++;	
				scoreText.setText(String.valueOf(tickScore).trim());				                   		              		              
			}
		};
	}
	
	/**
	 * mode 1 starts a new player turn. The input clock restarts, and when no mission is active and
	 * at least 3 hits were made this level, a mission appears with chance 2 in 8: kind 1 is a
	 * character, kind 2 a word. Any mode resets the hit counter while a level-up is pending.
	 */
	private void startTurn(int mode)
	{
		// A pending level up clears the hit count whatever the mode.
		if(levelUpPending)
		{
			hitCount = 0;
			updateCountdown(hitCount);
		}
		
		if(mode==1)
		{
			elapsedTicks = 0;
			if(limitTimer!=null)
				limitTimer.start();          //enter countdown starts	
			
			Random generator= new Random();	
			int missionKind;
			try
			{
				missionKind = generator.nextInt(8);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				missionKind = 5;            	
			}    
			
			// A surprise mission needs none already active and more than 2 hits this level, and
			// then appears for 2 of the 8 draws.
			boolean isMission = !missionActive&&hitCount>2&&(missionKind==1||missionKind==2);
			
			if(isMission) 
				showMission(missionKind);
			else
			{
				missionLayout.setVisibility(View.INVISIBLE);
				try
				{
					if(surpriseAnimation.isRunning()) surpriseAnimation.stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				missionActive = false;
			}
			// The joker icon is reset for the new turn.
			armsInputButton.setBackgroundResource(armImages[0]);
		}
	}
	
	/**
	 * Shows a hint word in the hint panel. While a word mission waits, that word is the hint;
	 * otherwise a word is searched. The first hint found since the last answer costs one
	 * relayPoint, and repeats are free. When none is found the pass button changes and the
	 * player's clock restarts.
	 */
	private String showHintPanel() 
	{
		String hintString;
		
		if(missionActive&&waitingHint)
			hintString = currentMission;
		else
			hintString = pickHintWord();

		boolean hintFound;		
		try 
		{				
			hintFound = hintString!="0"&&hintString.length()>1;
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
			hintFound = false;
		}	
		
		// The search reports failure with "0", and the length test also rejects empty and
		// one-character results.
		if(!hintFound)
		{
			hintUsed = false;			
			passButton.setText(getString(R.string.hintpass));
			hintString = "Cannot find word !";
			if(limitTimer!=null)
				limitTimer.start();
		}
		else
		{   			
			if(!hintUsed) 
			{             				
				relayPoint--;
				if(relayPoint<1) {
					relayPoint = 0;
				}
				RelayPrefs.setRelayPoint(relayPoint);
			}
			hintUsed = true;
			passButton.setText(getString(R.string.hintok));
		}
		
		Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_down); 
		hintLayout.startAnimation(animation);
		
		missionLayout.setVisibility(View.INVISIBLE);
		titleLayout.setVisibility(View.INVISIBLE);	
		nonpassButton.setVisibility(View.INVISIBLE);
		hintLayout.setVisibility(View.VISIBLE);	
		
		ImageView iv_hint_icon= (ImageView)findViewById(R.id.hintimage);
		iv_hint_icon.setVisibility(View.VISIBLE);   
		TextView iv_hint_num= (TextView)findViewById(R.id.iv_hint_num);
		TextView tv_hint_msg= (TextView)findViewById(R.id.tv_hint_msg);	 		
		
		iv_hint_num.setText(String.valueOf(relayPoint));
		hintCountText.setText(String.valueOf(relayPoint));				
		tv_hint_msg.setText(hintString);
		
		return hintString;
	} 
	
	/* Mission  */
	private void showMission(int gameMission) 
	{
		// Kind 1 shows the next shuffled mission character. Any other kind searches a hint word
		// and sets it as the word mission, showing only its length, for example a 3-character word
		// shows 3 in brackets. A word mission is not replaced while one is waiting, and a search
		// shorter than 2 characters shows nothing.
		String wordString;
		String missionString;
		
		if(gameMission!=1)
		{
			/* Word length mission */
			if(waitingHint) return;
			String keyword = pickHintWord();
			try
			{
				if(keyword.trim().length()<2) 
					return;				
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			currentMission = keyword.trim();
			wordString = "["+String.valueOf(currentMission.length())+getString(R.string.mission3)+"]  ";
			missionString = " "+getString(R.string.mission2)+" "+wordString;                                                          
			waitingHint = true;
		}
		else
		{
			/* Character mission */
			waitingHint = false;
			missionIndex++;
			missionIndex = missionIndex%missionChars.length;
			currentMission = missionChars[missionIndex];
			wordString = "[ "+currentMission+" ]";
			missionString = (" "+getString(R.string.mission1)+" ").replaceAll("xxx", wordString);			
		}
		
		playSound(6);
		missionLayout.setVisibility(View.VISIBLE);
		surpriseText.setText(missionString); 
		// Only the bracketed part of the mission text is coloured.
		highlightText(surpriseText,missionString,wordString,0xFF800080); 
		
		Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.translate_left_slow);  
		missionLayout.startAnimation(animation);
		missionActive = true;        
		if(surpriseAnimation!=null)
			surpriseAnimation.start();	
	}
	
	/* Counts how often a word was used; returns the previous count */
	private byte readBookmark( int wordId )
	{	
		// The usage byte is at offset wordId, clamped to at least 1; it is raised by 1 and
		// returned as it was before.
		String realPath = AppContext.getContext().getFilesDir().getPath()+ "/Zalrotro/wordDir/bookmark.idx";
		byte[] buffer = new byte[1];
		if(wordId < 1) wordId = 1;
		byte bookmark = 0;
		
		try
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(realPath, "rw");  
			long offset = wordId;
			randomAccessFile.seek( offset );			
			randomAccessFile.read( buffer, 0, 1 );
			bookmark = buffer[0];
			// The stored count is capped at 100 before it is raised, so the byte stays at 101 or
			// below.
			if(bookmark>100) bookmark = 100;
			// A word seen for the first time raises the distinct-word count, which is saved at
			// once.
			if(bookmark<1)
			{
				bookmarkCount++;
				GamePrefs.setRelayMode(bookmarkCount);
			}
			randomAccessFile.seek( offset );
			randomAccessFile.write( bookmark + 1 );
			randomAccessFile.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		return bookmark;	  	
	}	
	
	/**
	 * Finds an unanswered word for the hint panel
	 */
	private String pickHintWord()
	{
		// First tries grades 1, 3, 5, 7 and 9 for a word that satisfies the current mission, then
		// grades 1 to 9 for any fitting word. "0" means nothing was found.
		String hintString = "0";
		
		for(int level = 1; "0".equals( hintString ) && level < 10; level+=2 )
			hintString = findHint(level,true);    
		
		if ( "0" == hintString )
		{   
			for(int level = 1; "0".equals( hintString ) && level < 10; level++ )
				hintString = findHint(level,false);
		}
		return hintString;
	}
	
	private void bindViews() 
	{	
		effectContainer = (RelativeLayout)findViewById(R.id.effect_container);
		backgroundImage = (ImageView)findViewById(R.id.back_image);
		backAnimalImage = (ImageView)findViewById(R.id.back_animal);
		// backAnimalImage must be found before showFlag uses it.
		showFlag(0);
		flagNames = getResources().getStringArray(R.array.flag_name);	    
		
		backgroundIndex = GamePrefs.getBackColor();
		backgroundIndex = backgroundIndex%backgroundImages.length;    
		backgroundImage.setBackgroundResource(backgroundImages[backgroundIndex]);
		
		missionTypes = getResources().getStringArray(R.array.mission_type);
		wordTypeNames = getResources().getStringArray(R.array.word_type);
		voiceErrors = getResources().getStringArray(R.array.stt_errorlist);
		
		missionChars = getResources().getStringArray(R.array.mission_char); 
		ArrayList<String> list = new ArrayList<String>();
		
		// Assumes the resource array holds at least 20 mission characters.
		for (int i = 0; i < 20; i++) 
			list.add(missionChars[i]);       
		Collections.shuffle(list);
		
		for (int i = 0; i < 20; i++) 
			missionChars[i] = list.get(i);       
		
		missionComments =  getResources().getStringArray(R.array.missioncomment_kor);
		
		hintKeyButton = (ImageButton)findViewById(R.id.g_ib_keyboard_key_hint);
		hintKeyButton.setBackgroundResource(R.drawable.btn_keyboard_enter01);	
		
		enterButton = (ImageButton)findViewById(R.id.g_ib_keyboard_key_enter);
		playButton = (ImageButton)findViewById(R.id.g_tb_game_play);
		
		progressText = (TextView)findViewById(R.id.progcircle_point);	
		scoreText = (TextView)findViewById(R.id.g_tv_keyboard_score);
		scoreText.setTextColor(scoreColor);
		scoreText.setText("0");
		for(int i=0;i<15;i++)
			hitSlots[i] = 0;	
		
		exitButton = (Button)findViewById(R.id.exit_btn);
		continueButton = (Button)findViewById(R.id.continue_btn);
		passButton = (Button)findViewById(R.id.pass_btn);
		nonpassButton = (Button)findViewById(R.id.nonpass_btn);
		cycleHitText = (TextView)findViewById(R.id.cyclehit_point);				
		missionLabel = (TextView)findViewById(R.id.display_mission);			
		levelTitleImage = (ImageView)findViewById(R.id.iv_title_level_img);		                               				      	
		bestScore = GamePrefs.getBestScore();
		
		wrongCountImage = (ImageView)findViewById(R.id.g_iv_keyboard_out_count);				
		relayList = (ListView)findViewById(R.id.g_lv_relay);              
		
		inputCountText = (TextView)findViewById(R.id.g_ib_input);          
		hintCountText = (TextView)findViewById(R.id.g_ib_hint); 
		
		wordInput = (EditText) findViewById(R.id.et_settings_input_word);
		wordInput.setPrivateImeOptions("defaultInputmode=korean;");
		// The Hangul filter is installed here, so every typed or voice-filled text passes through
		// it.
		wordInput.setFilters(new InputFilter[] { hangulFilter });
		wordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
		showKeyboard(wordInput);
		
		/*Mission correlation */
		missionImage = (ImageView)findViewById(R.id.missionimage);
		missionImage.setVisibility(View.GONE);
		levelImage = (ImageView)findViewById(R.id.level_image);	
		hintLayout = (RelativeLayout)findViewById(R.id.hint_layout);
		titleLayout = (RelativeLayout)findViewById(R.id.g_rl_title);		
		lastLayout = (RelativeLayout)findViewById(R.id.g_rl_last);		
		missionLayout = (LinearLayout)findViewById(R.id.g_rl_mission);
		
		surpriseText = (TextView)findViewById(R.id.surprise_mission);
		surpriseAnimation = (AnimationDrawable)((ImageView)findViewById(R.id.surpriseimage)).getBackground();			
		
		rankLevel = GamePrefs.getStageNum();
		updateLevelImage();
		
		armsLayout = (FrameLayout)findViewById(R.id.arms_layout);                 // joker layout
		armsInputButton = (ImageButton)findViewById(R.id.g_ib_input_arms);        // joker button
		armCancelButton = (ImageButton)findViewById(R.id.g_mission_cancel);       // joker cancel
		armHintButton = (Button)findViewById(R.id.g_arm_hint);                    // Hint Button
		explainButton = (Button)findViewById(R.id.g_arm_explain);                 // Explain Button
		ImageButton tripleButton = (ImageButton)findViewById(R.id.g_arm_3);       // joker3
		ImageButton foursButton = (ImageButton)findViewById(R.id.g_arm_4);        // joker4
		sajaButton = (ImageButton)findViewById(R.id.g_arm_saja);
		jokerButton = (ImageButton)findViewById(R.id.g_arm_joker);                // joker
		
		tripleButton.setOnClickListener(armClickListener);
		foursButton.setOnClickListener(armClickListener);
		sajaButton.setOnClickListener(armClickListener);
		jokerButton.setOnClickListener(armClickListener);
		armCancelButton.setOnClickListener(armClickListener);
		
		micButton = (ImageView)findViewById(R.id.g_ib_voice_button);
		micButton.setImageResource(R.drawable.mike_off);
		multiVoiceImage = (ImageView)findViewById(R.id.g_ib_multivoice);
		multiVoiceImage.setVisibility(View.INVISIBLE);
	}
	
	private void playSound(int num) 
	{   
		if(soundEnabled != 1) return;
		int selectedSoundNum;
		
		switch(num) 
		{
		case 1:                                           //count down  			 
			selectedSoundNum = R.raw.dingdongdang;
			break;
		case 2:                                           //count end       	   	
			selectedSoundNum = R.raw.ding;
			break;
		case 3:                                           //error
			selectedSoundNum = R.raw.bomb;
			break;
		case 5:                                           //grade  	   		   		
			selectedSoundNum = R.raw.gradeup;
			break;
		case 6:
			selectedSoundNum = R.raw.bark;
			break;          
		case 9:                                           //mission      	   		   		  	   		
			selectedSoundNum = R.raw.music1;
			break;   
		case 10:                                          //music 
			selectedSoundNum = R.raw.music3;
			break;           	       	
		case 11:                                          // music    		
			selectedSoundNum = R.raw.music5;
			break;           
		default:
			selectedSoundNum = R.raw.nosound;
			break;
		}          
		
		try 
		{
			// A sound is skipped while another plays. Otherwise the old player is released and a
			// new one is created for the chosen clip.
			if (!mediaPlayer.isPlaying()) 
			{
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(this, selectedSoundNum);	
				mediaPlayer.setLooping(false);
				mediaPlayer.start();		
			}
		}
		catch (Exception e) 
		{	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Loads hint count, sound and explain settings, and the dictionary index tables used by every
	 * search, then sets the search depth, level 0 and the time bar. It must run after bindViews,
	 * which finds the views it uses.
	 */
	private void initGame() 
	{
		/* Number of hints */
		relayPoint = RelayPrefs.getRelayPoint();
		armHintButton.setText(getString(R.string.gamestart5));
		hintCountText.setText(String.valueOf(relayPoint));
		
		/* Voice */
		if( GamePrefs.isUseSound() ){
			soundEnabled = 1;
		}
		else {
			soundEnabled = 0;
		}
		
		bookmarkCount = GamePrefs.getRelayMode();  		
		rowLayoutType = GamePrefs.getRelayBalloon(); 
		
		timeLimit = 300000;
		timeLimitTicks = 300;	
		
		explainLabels = getResources().getStringArray( R.array.explain1_lang );
		explainMode = GamePrefs.getUseLanguage();	
		
		explainButton.setText(explainLabels[ explainMode ]);		
		// The five tables loaded here feed getWordRange, getFullWordRange and the random picks, so
		// no search works before this call.
		wordIdTable = DictionaryUtils.loadTotalIndex(0);
		wordIds = DictionaryUtils.loadTotalIndex(10);      				
		wordStrings = DictionaryUtils.loadCharList();     				
		wordRanges = DictionaryUtils.loadCharIndex();     				
		wordRangeKeys = DictionaryUtils.loadCharList2();           		
		missionMode = 1;		
		updateSearchDepth(0);
		
		initialLevel = 0;		
		level = initialLevel;
		
		keyboardTimeBar = (ProgressBar)findViewById(R.id.g_pb_keyboard_limited_time);
		progressCircle = (ProgressBar)findViewById(R.id.progcircle);
		progressCircle.setVisibility(View.GONE);
		
		keyboardTimeBar.setMax(timeLimitTicks);
		
		updateWrongIcon();
		// Mode 0 only resets the hit count when a level up is pending; the clock is not started.
		startTurn(0);
	}
	
	/* mode 0: save the game state, otherwise load it */
	private void loadOrSaveGame(int mode)
	{	          
		// Restoring reads the used word marks and the list, then the two state rows stored after
		// the last word row. An even number of rows means the computer is to move, so it plays at
		// once. Any exception marks the load as failed.
		try 
		{
			if(mode != 0)
			{
				readWordTags(0);
				saveOrLoadList(1);            	
				int len =  relayList.getCount();
				
				rankLevel = Integer.parseInt(savedRows[0][len]);  
				updateLevelImage();
				totalScore = Integer.parseInt(savedRows[1][len]);  
				scoreText.setText(String.valueOf(totalScore).trim());                         
				savedWordCount = Integer.parseInt(savedRows[2][len]);  	        	
				readSavedAddresses(0);
				initialLevel = Integer.parseInt(savedRows[3][len]);    
				armSelected = Integer.parseInt(savedRows[4][len]);
				armPrevious = armSelected;
				timeLimit = 300000;
				timeLimitTicks = 300;
				level = Integer.parseInt(savedRows[5][len]);   
				practiceMode = false;
				playButton.setBackgroundResource(R.drawable.n_btn_study_pause);
				keyboardTimeBar.setMax(timeLimitTicks);
				
				// The second state row holds hits, combo, mission text, lives, explain mode, level
				// cap and mission type.
				hitCount = Integer.parseInt(savedRows[0][len+1]);      
				updateCountdown(hitCount);
				comboCount =  Integer.parseInt(savedRows[1][len+1]);
				missionText = savedRows[2][len+1];
				missionLabel.setText(missionText);
				missionLabel.setTextColor(scoreColor);
				missionType = Integer.parseInt(savedRows[6][len+1]);  	
				explainMode= Integer.parseInt(savedRows[4][len+1]); 	
				levelLimit = Integer.parseInt(savedRows[5][len+1]);  
				wrongCount = Integer.parseInt(savedRows[3][len+1]);            	
				updateWrongIcon();
				
				if( len%2 == 0 )
				{	                	
					startChar = firstChar;
					currentWord = "";
					meaningText = "";
					detailText = "";
					if ( tryNextWord() )
					{
						wordInput.setHint(hintText);
					}
					else if(!advanceLevel())
					{
						gameOver = true;
					}
					else 
					{
						startBonusTimer();
						bonusTimer.start();
					}
				}        		
			}
			else
			{
				// Saving writes the two state rows after the word rows, then the list, the used
				// word marks and the full-dictionary ids. An empty list saves nothing and leaves
				// the saved-game flag as it was.
				int len =  relayList.getCount();
				if(len>=1)
				{
					GamePrefs.setListData(true);            		
					savedRows[0][len] = String.valueOf(rankLevel); 
					savedRows[1][len] = String.valueOf(totalScore);
					savedRows[2][len] = String.valueOf(savedWordCount);
					savedRows[3][len] = String.valueOf(initialLevel);
					savedRows[4][len] = String.valueOf(armSelected);
					savedRows[5][len] = String.valueOf(level);
					
					savedRows[0][len+1] = String.valueOf(hitCount);                
					savedRows[1][len+1] = String.valueOf(comboCount);
					savedRows[2][len+1] = String.valueOf(missionText);
					savedRows[3][len+1] = String.valueOf(wrongCount);
					savedRows[4][len+1] = String.valueOf(explainMode);
					savedRows[5][len+1] = String.valueOf(levelLimit);
					savedRows[6][len+1] = String.valueOf(missionType);
					
					saveOrLoadList(0);
					readWordTags(1);
					readSavedAddresses(1);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			loadFailed = true;
		}   		
	}
	
	/* default word */ 
	private int pickRandomWordId()
	{       
		Random generator = new Random();
		int result;
		
		try 
		{
			// Draws indices 1 to length - 5 until an unused word is hit; the draw repeats without
			// a limit.
			int wordPos = generator.nextInt(wordIdTable.length-5)+1;
			for(byte wordFlag = markWord(0,wordIdTable[wordPos]); wordFlag<1; wordFlag = markWord(0,wordIdTable[wordPos]))
			{
				wordPos = generator.nextInt(wordIdTable.length-5)+1;
			}
			result = wordIdTable[wordPos];
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = 100;
		}	
		
		return result;
	}
	
	private void saveOrLoadList(int mode)
	{	
		String filePath = AppContext.getContext().getFilesDir().getPath()+ "/Zalrotro/korData/savelist.dat";	 	
		relayAdapter.notifyDataSetChanged();
		switch( mode )
		{
		case 0:             
			try 
			{
				FileOutputStream fileOutputStream = new FileOutputStream(filePath);
				StringBuilder content = new StringBuilder();
				
				int len =  relayList.getCount();
				// Rows are joined by "@" and their seven fields by "#", and the two state rows
				// follow the word rows. An empty list writes an empty file.
				if(relayList.getCount()!=0)
				{	
					for(int i=0;i<len;i++) 
					{                       		
						StringBuilder row = new StringBuilder(savedRows[0][i]);	    				
						for(int j=1;j<7;j++) {
							row.append("#").append(savedRows[j][i]);    					
						}    				
						if(i==0)
							content = new StringBuilder(row.toString());
						else {
							content.append("@").append(row);    	    			 
						}         		
					}
					
					for(int i=len;i<len+2;i++) 
					{   
						StringBuilder row = new StringBuilder(savedRows[0][i]);                       		
						for(int j=1;j<7;j++) {
							row.append("#").append(savedRows[j][i]);    				
						}    				
						content.append("@").append(row);	    						    	    			   	    		
					}     
				}
				
				fileOutputStream.write(content.toString().getBytes());	            	            
				fileOutputStream.close();
			} 
			catch (IOException e) 
			{
				e.getMessage();
			}	
			break;
		case 1:
			setupList();        
			try 
			{   
				FileInputStream fileInputStream = new FileInputStream(filePath);               
				// The buffer is sized by available(), which the read loop fills for a local file.
				byte[] buffer = new byte[fileInputStream.available()];
				while (fileInputStream.read(buffer) != -1) 
				{
				}
				String collected = new String(buffer);  
				fileInputStream.close();
				
				String[] rows = collected.split("@", 0);
				// All rows but the last two are word rows and are rebuilt into the list.
				int len = rows.length-2; 
				for(int q=0;q<len+2;q++) 			                       	
				{ 					
					String[] fields = rows[q].split("#", 0);
					for(int k=0;k<7;k++) 
					{
						savedRows[k][q] = fields[k];
					}  
					
					if(q<len) 
					{						
						int type = Integer.parseInt(fields[0]);
						entryCount = Integer.parseInt(fields[1]);                                                                                                                                    
						lastEntryId = Integer.parseInt(fields[6]); 
						level = Integer.parseInt(fields[5]);
						relayEntries.add(new RelayEntry(type,entryCount,fields[2],fields[3],fields[4],levelIconRes(),true,lastEntryId));						
						// Each loaded title sets the start characters, so after the loop they come
						// from the last word.
						firstChar = setCurrentWord(fields[2].trim(),0);
					}                		                		                		   
				}   

				relayAdapter.notifyDataSetChanged();
				LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_anim_conrol);              
				relayList.setLayoutAnimation(controller);				
				wordInput.setHint(hintText);  
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}		           
			break;
		default:
			break;
		}		
	}
	
	private void updateWrongIcon() 
	{  
		// Counts above 3 have no image, so the icon keeps its last state.
		if(wrongCount>3) return;	
		wrongCountImage.setImageBitmap(null);
		wrongCountImage.setImageResource(lifeImages[wrongCount]);		
		
		if(pendingWrong) 
		{
			animateImage(1);
			playSound(2);
		}		
		pendingWrong = false; 
	}
	
	/**
	 * Writes the row at entryCount - 1 from the current word, meaning, detail, level and entry id,
	 * in the same column order that saving and loading use.
	 */
	private void updateEntry(int type)
	{
		if(entryCount>0)
		{
			savedRows[0][entryCount-1] = String.valueOf(type);
			savedRows[1][entryCount-1] = String.valueOf(entryCount);
			savedRows[2][entryCount-1] = "  "+currentWord+"  ";
			savedRows[3][entryCount-1] = " "+meaningText+" ";
			savedRows[4][entryCount-1] = detailText;
			savedRows[5][entryCount-1] = String.valueOf(level);
			savedRows[6][entryCount-1] = String.valueOf(lastEntryId);
		}	
	}
	
	/**
	 * Rank 7 gives img_tt_lv07 and rank 12 gives img_tt_lv12. Above 50 a single image is used and
	 * the rank is held at 51.
	 */
	private void updateLevelImage() 
	{		
		String levStr = "img_tt_lv0"+rankLevel;		
		if(rankLevel>9) levStr = "img_tt_lv"+rankLevel;
		if(rankLevel>50)
		{
			levStr = "img_tt_lv99";
			rankLevel = 51;
		}
		int resourceId = getResources().getIdentifier(levStr, "drawable", getPackageName());
		levelTitleImage.setBackgroundResource(resourceId);
	}
	
	/* mode 0: read the used word marks, 1: write them */
	private void readWordTags( int mode ) 
	{	 			  
		// Reads or writes all 90001 mark bytes at once, in the same layout as wordMarks.
		String realPath = AppContext.getContext().getFilesDir().getPath()+ "/Zalrotro/wordDir/savewordtag.idx";
		
		try 
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(realPath, "rw");  
			switch(mode)
			{
			case 0:
				randomAccessFile.seek(0L);
				randomAccessFile.read(wordMarks, 0, 90001);		
				break;
			case 1:
				randomAccessFile.seek(0L);
				randomAccessFile.write(wordMarks);
				break;
			default:
				break;
			}			
			randomAccessFile.close();		
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}        	
	}
	
	/* Start characters taken from the player's last word */
	private String computeNextStart() 
	{
		// Fallback start characters from the player's last word. A 2-character word gives its
		// first character. A 3-character word gives its second, with the first kept in firstChar.
		// Longer words give the third, with the second kept in firstChar. Words shorter than 2
		// characters throw, and startChar stays as it was.
		int len = lastWord.trim().length();
		
		try 
		{
			String start;
			switch( len )
			{
				case 2:
					firstChar = lastWord.substring(0,1);
					start = firstChar;
					break;
				case 3:
					firstChar = lastWord.substring(0,1);
					secondChar = lastWord.substring(1,2);
					start = secondChar;
					break;
				default:
					firstChar = lastWord.substring(1,2);
					secondChar = lastWord.substring(2,3);
					start = secondChar;
					break;
			}
			startChar = start;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		detailText = "";
		return firstChar;
	}
	
	/* mode 0: read the saved word ids, 1: write them */
	private void readSavedAddresses(int mode) 
	{	  	
		// Each id takes a 7-byte slot written as a right-aligned six-digit number. Slots 0 to
		// savedWordCount are read or written.
		byte[] buffer = new byte[7];
		String realPath = AppContext.getContext().getFilesDir().getPath()+ "/Zalrotro/korData/savedwordaddr.idx";
		
		try
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(realPath, "rw");  			
			switch( mode )
			{
				case 0:
					for(int q=0;q<savedWordCount+1;q++) 
					{
						randomAccessFile.seek( q*7 );	
						randomAccessFile.read( buffer, 0, 7 );
						String idText = DictionaryUtils.decodeKsc(buffer, 0, 6).trim(); 				        
						obtainedWordIds[q] = Integer.parseInt(idText);
					}
					break;
				case 1:			
					for(int q=0;q<savedWordCount+1;q++) 
					{
						randomAccessFile.seek( q*7 );
						randomAccessFile.write( String.format("%6d", obtainedWordIds[q]).getBytes() );
					}
					break;
				default:
					break;				
			}
			randomAccessFile.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/* Computer turn: returns false when no word could be found */
	private boolean tryNextWord() 
	{
		// Computer turn. Grades from 2 up to searchDepth + 1 are tried with a random minimum length
		// of 2 or 3, redrawn once if it equals the previous turn's. Then minimum length 2 is
		// tried, then firstChar when the alternate start is in use, and finally start characters
		// taken from the player's last word. Returns false at levelLimit or when nothing fits.
		// Returns true without playing while studyPaused.
		if(studyPaused) return true;
		
		// The computer's minimum word length is 2 or 3.
		Random random = new Random();
		int limit;
		try 
		{
			limit = 2 + random.nextInt( 2 );   
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			limit = 2;
		}
		
		// The player's clock stops while the computer searches.
		if(limitTimer!=null) 
		{
			limitTimer.cancel(); 
			elapsedTicks = 0;
		}

		// Reaching the level cap ends the game as a win.
		if(level>=levelLimit)
		{
			gameOver = true;
			return false;                        
		}
		
		try 
		{
			if(lastRandom==limit) 			
				limit = 2 + random.nextInt( 2 );  
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			limit = 2;
		}		
		
		lastRandom = limit;                       //update recent Random number
		updateWrongIcon();
		
		boolean searching = true;
		int grade = 1;
		int wordFlag = 0;
		// Grades 2 up to searchDepth + 1 are tried in order, so easier words are preferred.
		while( searching && grade <= searchDepth )
		{
			grade++;
			wordFlag = pickWordInRange(startChar, grade, limit); 
			searching = wordFlag != 1;
		}
		
		if(wordFlag!=1) 
		{			
			grade = 1;
			// When 3 characters were required, the same grades are retried with 2.
			while( searching && grade <= searchDepth && limit==3 )
			{
				grade++;
				wordFlag = pickWordInRange(startChar, grade, 2);
				searching = wordFlag != 1;
			}
			
			String tmpChar = firstChar;
			if(tmpChar.length()<1) tmpChar = "x";
			if(wordFlag!=1&&!tmpChar.equals(startChar)&&alternateStartEnabled)
			{
				grade = 1;
				while( searching && grade <= searchDepth )
				{
					grade++;
					wordFlag = pickWordInRange(firstChar, grade, 2);
					searching = wordFlag != 1;
				}
			}
		}
		
		// Searching from the player's previous word only happens after every search from the
		// current start character fails.
		if(wordFlag!=1) 
		{
			/* Retry with the start characters of the player's last word */
			firstChar = computeNextStart();
			grade = 1;
			while( searching && grade <= searchDepth )
			{
				grade++;
				wordFlag = pickWordInRange(startChar, grade, limit); 
				searching = wordFlag != 1;
			}
			
			if(wordFlag!=1) 
			{			
				int retryGrade = 1;
				while( searching && retryGrade <= searchDepth && limit==3 )
				{
					retryGrade++;
					wordFlag = pickWordInRange(startChar, retryGrade, 2);
					searching = wordFlag != 1;
				}
				
				String tmpChar = firstChar;
				if(tmpChar.length()<1) tmpChar = "x";
				if(wordFlag!=1&&!tmpChar.equals(startChar)&&alternateStartEnabled)
				{
					int firstCharGrade = 1;
					while( searching && firstCharGrade <= searchDepth )
					{
						firstCharGrade++;
						wordFlag = pickWordInRange(firstChar, firstCharGrade, 2);
						searching = wordFlag != 1;
					}
				}
			}
			
			if(wordFlag!=1) 
			{    
				return false;
			}
			
			try
			{
				lastEntryId = wordId;				
				updateEntry(0);
				relayEntries.add(new RelayEntry(0,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),false,lastEntryId)); 
				firstChar = setCurrentWord(currentWord,0);
				// Scrolls the list to its end so the new word is visible.
				if(!relayEntries.isEmpty())
					relayList.setSelection(relayEntries.size());
				relayAdapter.notifyDataSetChanged();
				startTurn(1);
				return true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
		}
		
		try
		{
			lastEntryId = wordId;				
			updateEntry(0);
			relayEntries.add(new RelayEntry(0,entryCount,"  "+currentWord+"  "," "+meaningText+" ",detailText,levelIconRes(),true,lastEntryId)); 
			firstChar = setCurrentWord(currentWord,0);
			if(!relayEntries.isEmpty())
				relayList.setSelection(relayEntries.size());
			relayAdapter.notifyDataSetChanged();
			startTurn(1);
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Called once a second by the time-limit timer; 30 seconds before the end the hint button
	 * pulses.
	 */
	private void tickTimeLimit() 
	{	
		if(elapsedTicks<timeLimitTicks) 
		{
			elapsedTicks++;
			keyboardTimeBar.setProgress(elapsedTicks);
			if(elapsedTicks==(timeLimitTicks-30))
			{		
				animateImage(0);    	
			}
		}	
	}
	
	/**
	 * The exit dialog result returns with request code 2 to onActivityResult.
	 */
	private void showExitDialog()                 
	{		
		try 
		{
			Intent intent = new Intent();	
			intent.setClass(AppContext.getContext(), Exit_Activity.class); 	
			intent.putExtra("extras_dialog_type", 2);
			startActivityForResult(intent,2); 
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Picks the row icon for the current level, for example level 5 gives n_img_relay_level05.
	 * Above level 10, once per game, it raises the player's rank when the score passes rankLevel
	 * times 1500, 1250 or 1000 by missionMode. At rank 4 with missionMode 1 that is 5000.
	 */
	private int levelIconRes() 
	{   
		int lvl = level;
		int maxScore;
		switch(missionMode)
		{
		case 0:
			maxScore = 1500;
			break;
		case 1:
			maxScore = 1250;
			break;
		default:
			maxScore = 1000;
			break;
		}
		
		String imgName = (lvl>9) ? "n_img_relay_level"+lvl : "n_img_relay_level0"+lvl;	
		
		if(level>10&&!levelUpDone&&tickScore>(rankLevel*maxScore))
		{
			rankLevel++;
			GamePrefs.setStageNum(rankLevel); 
			levelUpDone = true;
			updateLevelImage();
		}
		
		return getResources().getIdentifier(imgName, "drawable", getApplicationContext().getPackageName());
	}
	
	/**
	 * Unknown layout choices fall back to the first row layout.
	 */
	private int rowLayoutRes() 
	{
		int id;
		switch(rowLayoutType)
		{
		case 1:
			id = R.layout.relay_row_type_2;
			break;
		case 2:
			id = R.layout.relay_row_type_3;
			break;	
		default:
			id = R.layout.relay_row_type_1;
			break;
		}
		return id;
	}
	
	/**
	 * The rule string holds six 0/1 digits: the alternate start character, then the flags for
	 * loanwords, place names, dialects, station and person names, and non-nouns. A non-digit or a short string stops parsing and turns on the alternate start
	 * character. Flags are only switched on here, never off.
	 */
	private void loadWordTypeFlags() 
	{	      					
		String rules = GamePrefs.getGameRule();
		
		for(int i=0;i<6;i++) 
		{
			try
			{
				settingFlags[i] = Integer.parseInt(rules.substring(i,i+1));
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				settingFlags[0] = 1;
				break;	    		
			}
		}
		
		if(settingFlags[0]==1)
			alternateStartEnabled = true;
		if(settingFlags[1]==1)
			loanwordsEnabled = true;
		if(settingFlags[2]==1)
			placeNamesEnabled = true;
		if(settingFlags[3]==1)
			dialectsEnabled = true;
		if(settingFlags[4]==1)
			stationAndPersonNamesEnabled = true;
		if(settingFlags[5]==1)
			nonNounsEnabled = true;	    
	}
	
	private void pickMission() 
	{
		// Draws indices 0 to 7 until the mission differs from the current one, so the last table
		// entry is never drawn.
		byte[] missions = {0,4,2,1,4,5,6,7,8};
		Random generator = new Random();
		int pos = 2;
		
		try
		{
			for(pos = generator.nextInt(8); missionType==missions[pos]; pos = generator.nextInt(8))
			{
			}	        	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}                
		
		// A mission still on screen is kept, and the draw above is dropped.
		if( missionShown ) 
			return;        
		
		missionType = missions[pos];
		
		// A draw equal to the previous mission moves to the next table entry.
		if( lastMissionType == missionType )
			missionType = missions[(pos+1)%8];   
		
		missionText = missionTypes[ missionType % missionTypes.length ];
		missionLabel.setText(missionText);			
		missionLabel.setTextColor(scoreColor);
		missionShown = true;
		lastMissionType = missionType;
		
		if(soundEnabled == 1&&speechEnabled) 
			SpeechHelper.speak(entryCount>1?"new mission":"check mission",0.8f,0);
	}
	
	/**
	 * Drops the old list, adapter and entries and builds new ones bound to the same ListView, so a
	 * loaded list starts empty.
	 */
	private void setupList()
	{        
		if(relayList!=null) {
			relayList.clearChoices();
			relayList = null;
		}   
		
		if(relayAdapter!=null) {
			relayAdapter.clear();
			relayAdapter = null;
		}   
		
		if(relayEntries!=null){
			relayEntries.clear();
			relayEntries = null;
		}       
		
		relayList = (ListView)findViewById(R.id.g_lv_relay); 
		relayEntries = new ArrayList<RelayEntry>();
		relayAdapter = new RelayAdapter(getApplicationContext(), rowLayoutRes(), relayEntries);  
		relayList.setAdapter(relayAdapter);
		relayList.setOnItemClickListener(itemClickListener);    
	}
	
	/**
	 * Any failure while building the recognizer intent hides the voice button.
	 */
	private void initSpeech()
	{
		try 
		{
			speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,getPackageName());
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
		} 
		catch (Exception e) 
		{	            
			e.printStackTrace();
			micButton.setVisibility(View.INVISIBLE);
		}
	}
	
	// ===================================================================================
	// Override Method
	// ===================================================================================
	@Override
	public void finish()
	{		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 2000 restarts the score count-up.
		if(requestCode==2000) 
		{
			startScoreTimer();
			scoreTimer.start();
			return;
		}
		
		/* STT processor */
		if(requestCode==speechRequestCode)
		{
			// Successful speech results are filtered into the input field. On failure the result
			// code picks an error text, with 10 used for anything outside 0 to 10.
			if (resultCode == RESULT_OK) 
			{	      
				readVoiceResults(intent);
			} 
			else 
			{
				String errorString;
				if(resultCode<=10&&resultCode>=0)
					errorString = voiceErrors[resultCode];
				else
					errorString = voiceErrors[10];

				speechActive = false;
				micButton.setImageResource(R.drawable.mike_off);				
				DictionaryUtils.createToast(errorString, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if(resultCode==RESULT_OK)
		{
			// OK from the exit dialog (request 2) falls through to finish. OK from the ranking
			// screen (request 5) starts a new game, or closes when it asks for points. OK for
			// other requests does nothing.
			if(requestCode!=2)
			{
				if(requestCode!=5)
					return;
				/* Ranking dialog closed: start a new game */
				if(intent.getBooleanExtra("point_dialog", false))
				{
					// The ranking screen asked for points, so this screen closes and reports it to
					// its caller.
					Intent result = new Intent();
					result.putExtra("point_dialog", true);
					setResult(RESULT_CANCELED, result);
					finish();
					return;
				}
				// Resets every per-game counter, mark and display before the new opening move,
				// including a second clearing of the used marks.
				relayAdapter.clear();
				if(limitTimer!=null)
					limitTimer.cancel();
				entryCount = 0;
				selectedIndex = -1;
				lastRandom = 0;
				markWord(2,0);
				inputStarted = 0;
				gameLocked = 0;
				armSelected = 0;
				armPrevious = 0;
				comboCount = 0;
				toggleFlag = 0;
				newRecord = false;
				totalScore = 0;
				savedWordCount = 0;
				updateSearchDepth(0);
				for(int i=0;i<15;i++)
					hitSlots[i] = 0;
				comboText = "";
				cycleHitText.setText(comboText);
				showFlag(0);
				scoreText.setText("0");
				wrongCount = 0;
				roundCount = 1;
				updateWrongIcon();
				scoreText.setTextColor(scoreColor);
				elapsedTicks = 0;
				levelUpDone = false;
				level = initialLevel;
				keyboardTimeBar.setProgress(elapsedTicks);
				wordInput.setHint(getString(R.string.inputword));
				hitCount = 0;
				updateCountdown(hitCount);
				markWord(2,0);
				// With startMode 0 the computer opens; with 1 only a mission is shown.
				switch(startMode)
				{
				case 0:
					nextWord();
					return;
				case 1:
					missionActive = false;
					pickMission();
					return;
				default:
					return;
				}
			}
		}
		else if(requestCode!=5)
		{
			return;
		}
		// Reached on OK from the exit dialog and on any result from the ranking screen that was
		// not OK.
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		// The theme and keep-screen-on flag are set before super.onCreate and setContentView,
		// where they take effect.
		setTheme(R.style.Theme_MainA);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relay_activity);
		
		sdkVersion = Build.VERSION.SDK_INT;
		appContext = AppContext.getContext();
		
		// Text-to-speech is set up only above SDK 14 and when the platform check passes.
		if(sdkVersion > 14)
		{
			if (SpeechHelper.isGoogleTtsInstalled()) 
			{
				speechEnabled = true;
				((ZalrotroApplication)ZalrotroApplication.getInstance()).initTextToSpeech();
			}
			else
			{
				speechEnabled = false;
			}
		}
		
		if(sdkVersion<9)
			micButton.setVisibility(View.INVISIBLE);
		else
			initSpeech();
		
		// Views first, then game state, then word-type rules; initGame and the rule flags both
		// depend on what comes before them.
		bindViews();		
		initGame();
		loadWordTypeFlags();
		
		// Gives playSound a player to check and release before its first sound.
		mediaPlayer = new MediaPlayer();	
		
		relayEntries = new ArrayList<RelayEntry>();
		relayAdapter = new RelayAdapter(getApplicationContext(), rowLayoutRes(), relayEntries); 
		relayList.setAdapter(relayAdapter);
		relayList.setOnItemClickListener(itemClickListener);
		sentenceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sentence_ani);
		EmptyAnimationListener animationListener = new EmptyAnimationListener();	
		sentenceAnimation.setAnimationListener(animationListener);
		
		/* Timer */
		limitTimer = new CountDownTimer(timeLimit,1000L) 
		{
			@Override
			public void onFinish() 
			{				
				// Running out of time costs a life. The game ends on the third lost life unless it
				// is already locked, and otherwise the clock restarts.
				wrongCount++;	
				elapsedTicks = 0;
				updateWrongIcon();
				
				if(gameLocked==0&&wrongCount>2)
					saveResult(2);
				else
					limitTimer.start();
			}
			
			@Override
			public void onTick(long leftTimeInMilliseconds) 
			{
				tickTimeLimit();
			}
		};		
		
		// The short delay lets the hint request settle before the search runs and the panel opens.
		hintTimer = new CountDownTimer(300L, 100L) 
		{
			@Override
			public void onFinish() 
			{
				showHintPanel();				 	
				wordInput.setHint(hintText);
			}
			
			@Override
			public void onTick(long millisUntilFinished) {}
		};
		
		// Tapping the flag speaks its name and hides it.
		backAnimalImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SpeechHelper.speak(flagNames[flagIndex], 1.0f, 0);
				backAnimalImage.setVisibility(View.INVISIBLE);
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() 
		{            	
			@Override
			public void onClick(View v) 
			{
				elapsedTicks = 0;                
				// Pausing saves the game and closes the screen; the other branch clears the
				// saved-game flag and resumes.
				if(studyPaused) 
				{  
					studyPaused = false;
					GamePrefs.setListData(false); 
					showResultToast(6,"");
					playButton.setBackgroundResource(R.drawable.n_btn_study_pause);
				}
				else 
				{            		
					studyPaused = true;
					loadOrSaveGame(0);
					showResultToast(5,"");                                                        
					playButton.setBackgroundResource(R.drawable.n_btn_study_play);
					finish();                       
				}
			}            
		}); 
		
		enterButton.setOnClickListener(new View.OnClickListener() {            	
			@Override
			public void onClick(View v) 
			{           		          				
				String word = wordInput.getText().toString();
				onAnswerSubmitted(word);	
			}
		}); 	
		
		hintKeyButton.setOnClickListener(new View.OnClickListener() {            	
			@Override
			public void onClick(View v)
			{           		          	
				// The joker panel opens only while hint items remain.
				if( relayPoint < 1 )
				{
					DictionaryUtils.createToast(getString(R.string.cannotjoker), Toast.LENGTH_SHORT).show();
				}
				else
				{
					armsOpen = true;
					armsLayout.setVisibility(View.VISIBLE);
				}
			}
		}); 
		
		exitButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				lastLayout.setVisibility(View.GONE);
				saveResult(2);
			}
		});
		
		// Continuing after a win raises the level cap to MAX_LEVEL and starts the computer's turn.
		continueButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				gameOver = false;				
				levelLimit = MAX_LEVEL;
				wordInput.setHint("Waiting...");
				lastLayout.setVisibility(View.GONE);	
				startLevelTimer();
				if(levelTimer!=null)
					levelTimer.start();
			}
		});
		
		nonpassButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				hintLayout.setVisibility(View.INVISIBLE);
				titleLayout.setVisibility(View.VISIBLE);	
				hintRequested = false;
				hintPending = false;
				
				if(wrongCount>2&&!hintPending)
				{					
					saveResult(2);
				}
			}
		});
		
		// Passing with no hint shown gives up the turn: outside practice mode it costs a life and
		// the computer plays. With two or more lives already lost it ends the game.
		passButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hintLayout.setVisibility(View.INVISIBLE);
				titleLayout.setVisibility(View.VISIBLE);	
				hintRequested = false;
				hintPending = false;
				
				if(!hintUsed)
				{
					if(wrongCount<2)
					{						
						if(!practiceMode)
						{
							wrongCount++;
							updateWrongIcon();
							startLevelTimer();
							if(levelTimer!=null)
								levelTimer.start();
						}
					}
					else
					{
						saveResult(2);
					}
				}
			}
		});
		
		multiVoiceImage.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Cycles through the filtered voice results in the input field.
				if(voiceCount>0)
				{
					voiceIndex = (voiceIndex+1)%voiceCount;
					voiceCurrent = voiceResults[voiceIndex];
					wordInput.setText(voiceCurrent);
				}
			}
		});
		
		micButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				// Only one recognition runs at a time; speechActive is cleared when the result
				// arrives.
				if(speechActive) return;
				voiceCount = 0;
				
				micButton.setImageResource(R.drawable.mike_on);						
				try 
				{
					if(!speechActive)
					{		        		
						speechActive = true;
						String hintString = "["+hintText+"] "+getString(R.string.speakword);
						speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, hintString);
						startActivityForResult(speechIntent, speechRequestCode);	        		
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();		            
				}								
			}
		});
		
		explainButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Explain mode cycles through 0 to 7 and is saved at once; rows already shown
				// change on their next redraw.
				explainMode = (explainMode+1)%8;
				GamePrefs.setUseLanguage(explainMode);
				explainButton.setText(explainLabels[explainMode]);
			}
		});
		
		armHintButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{					
				// A hint needs no pending hint, no finished game, no earlier request and at least
				// one hint item. It also needs remaining uses and at least one word on the list
				// before the clock stops and the hint timer starts.
				if(hintPending||gameOver) return;					
				if( hintRequested  )
				{
					DictionaryUtils.createToast(getString(R.string.alreadyclick), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(relayPoint < 1)
				{
					if(hintCharges < 1)
						DictionaryUtils.createToast(getString(R.string.useuphint), Toast.LENGTH_SHORT).show();					
					return;
				}
				
				hintRequested = true;
				if( DictionaryUtils.hasRemainingUses() && entryCount > 0 )
				{					
					if	( relayPoint > 0 )
					{						
						wordInput.setHint("Waiting...");
						if(limitTimer!=null)
							limitTimer.cancel();
						hintTimer.start();						
					}
					else
					{
						DictionaryUtils.createToast(getString(R.string.nohintitem), Toast.LENGTH_SHORT).show();
						hintRequested = false;
					}	
				}				
				
				RelayAloneKor_Activity.this.onPause();				
			}
		});        
		
		titleLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)							
			{				
				// Tapping the title cycles the background and saves the choice.
				backgroundIndex = (backgroundIndex+1)%backgroundImages.length;				
				backgroundImage.setBackgroundResource(backgroundImages[backgroundIndex]);
				GamePrefs.setBackColor(backgroundIndex);
				missionLabel.setTextColor(scoreColor);			
			}
		});
		
		inputCountText.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				showKeyboard(wordInput);
			}
		});
		
		wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
			{
				// Submits on the input method's done action or on the release of an enter key;
				// other key events are left to the field.
				boolean enterKey = (event==null?false:(event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
				boolean enterReleased = (enterKey&&(event.getAction()== KeyEvent.ACTION_UP))?true:false;
				
				if((actionId == EditorInfo.IME_ACTION_DONE)||(enterReleased)) 
				{
					String word = wordInput.getText().toString();
					onAnswerSubmitted(word);
					return true;
				}
				return false;
			}
		});
		
		// A saved game is restored and continued; if loading fails, a fresh game starts with the
		// opening word.
		if(GamePrefs.isListData()) 
		{
			loadOrSaveGame(1);    //Load saved game
			if(!loadFailed) 
			{
				startTurn(1);   //Continue game
				return;
			}
			lastRandom = 0;
			entryCount = 0;
			selectedIndex = -1;
			markWord(2,0);
		}
		else
		{
			lastRandom = 0;
			entryCount = 0;
			selectedIndex = -1; 
			markWord(2,0);
			switch(startMode) 
			{
				case 0:                                                        // game start
					break;	
				case 1:                                                        // Mission Start
					missionActive = false;
					pickMission();					
					return;           
				default:
					return;
			}
		}         
		nextWord();
	}
	
	@Override
	protected void onDestroy() 
	{	
		// Stops the timers and animations and releases views and sound so none of them fire after
		// the screen is gone.
		ScreenUtils.recycle(getWindow().getDecorView());
		relayAdapter.clear();
		if(effectContainer!=null) effectContainer = null;
		if(mediaPlayer!=null) 
		{
			mediaPlayer.pause();
			mediaPlayer.stop();
			mediaPlayer = null;
		}
		if(limitTimer!=null)
		{
			limitTimer.cancel();
			limitTimer = null;			
		}
		if(hintTimer!=null)
		{
			hintTimer.cancel();
			hintTimer = null;
		}
		if(levelTimer!=null) levelTimer.cancel();
		if(scoreTimer!=null) scoreTimer.cancel();
		if(bonusTimer!=null) bonusTimer.cancel();
		if(surpriseAnimation!=null)
		{
			surpriseAnimation.stop();
			surpriseAnimation = null;
		}
		backAnimalImage = null;
		System.gc();
		relayAdapter = null;
		super.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// While the game is locked no key is handled here, not even back.
		if(gameLocked==1) return false;		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Before the first answer back leaves at once; later it asks through the exit dialog
			// and clears the saved game unless paused.
			if(inputStarted==0)
			{
				finish();
				overridePendingTransition(R.anim.normal_activity, R.anim.disappear);
			}
			else
			{
				if(GamePrefs.getRelayMode()<1) 
				{
					GamePrefs.setRelayMode(bookmarkCount);
				}
				showExitDialog();    
				if(!studyPaused) GamePrefs.setListData(false);
			}
			// Consumed, so that the key's release does not close the game behind the question.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
}
