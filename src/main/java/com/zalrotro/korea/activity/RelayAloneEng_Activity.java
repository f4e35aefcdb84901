/*
 * Runs a single-player English word relay in which the player and the computer take turns giving
 * dictionary words, each starting with the last letter of the word before it. A typed or spoken
 * word goes from submitWord through matchInput, selectWordIndex and runStep, which load the entry
 * from DictionaryUtils into the shared fields currentIndex, currentWord, wordHint and exampleText.
 * accessBookmark then refuses words already played this game, commitWord scores the word and sets
 * requiredLetter, and a RelayRow is appended to rowList for RelayAdapter to draw. nextTurn then
 * starts submitTimer, whose finish calls acceptAnswer so that runStep(2) picks and commits the
 * computer's reply through the same shared fields. Wrong words, passes and timeouts add mistakes,
 * and finishGame hands the player's score to a ranking screen whose result either closes this
 * screen or resets the fields for a new game.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.Alphabet;
import com.zalrotro.korea.AppContext;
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

/**
 * The timers are created in onCreate on the main thread, so their callbacks run there just like
 * the click listeners, and all of them read and write these fields without locking.
 */
public class RelayAloneEng_Activity extends Activity
{
  /**
   * Application-wide context from AppContext, used when loading the hint button animation.
   */
  private Context appContext;
  /**
   * Word found by searchWords, shown in the hint panel by showHint.
   */
  private String candidateWord = "";
  /**
   * Word most recently loaded by runStep or typed by the player. commitWord scores its trimmed
   * length, and lastCharOf takes the next required letter from it.
   */
  private String currentWord = " ";
  /**
   * Letter j, with 0 for 'a', is typed by the button whose id is keyIds[j]. The default key
   * handler scans this array to turn a pressed id into a letter. It is the inverse of
   * keyPermutation: keyIds[0] is key_10, and keyPermutation[10] is 0.
   */
  private int[] keyIds = { com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_10, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_23, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_21, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_12, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_2, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_13, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_14, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_15, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_7, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_16, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_17, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_18, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_25, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_24, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_8, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_9, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_0, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_3, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_11, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_4, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_6, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_22, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_1, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_20, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_5, com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_19 };

  private TextView hintCountText;
  /**
   * Bounds of word-number ranges. initGame copies the numbers from levelThresholds[levelIndex] up
   * to, but not including, the next entry into candidateIndexes. With levelIndex 0 that is words 3
   * to 1966, so candidateCount is 1964.
   */
  private int[] levelThresholds = {3, 1967, 7254, 11070, 14877, 18704, 22000, 28000, 34000, 40000, 46000, 50000, 55411};
  /**
   * Count, per last letter, of computer words with that ending played at the current relay level.
   * Index 26 collects endings outside a–z. It is cleared on each level up and at the start of each
   * game.
   */
  private int[] letterUsage = new int[27];
  /**
   * Letter the next word must start with. It is empty until the first word, and matchInput takes
   * it from the first submission while started is 0.
   */
  private String requiredLetter = "";
  private String wordHint = " ";
  /**
   * The same list object is handed to RelayAdapter, so rows added here appear after
   * notifyDataSetChanged or a new setAdapter.
   */
  private ArrayList<RelayAloneEng_Activity.RelayRow> rowList;
  /**
   * Loaded from GamePrefs.getLastSet. When it is non-zero, the progress bar is hidden and every
   * start or cancel of timeLimitTimer is skipped.
   */
  private int timerDisabled = 0;
  private ImageView micImage;
  /**
   * Delay of 1.5 seconds before the computer answers. It is started by nextTurn, and its finish
   * calls acceptAnswer.
   */
  private CountDownTimer submitTimer;
  /**
   * Incremented by commitWord for both sides. While it is 0, runStep(0) accepts any entry.
   * Non-premium hints need it above 0, and below 20 the computer avoids words ending in x or y.
   */
  private int wordsSolved = 0;
  /**
   * Per-word flags kept in bookmark.idx, at index word number minus 1. The value 8 marks a word
   * the player has played in some earlier game, and it decides wordIsNew and the scorePoints
   * gained.
   */
  private byte[] savedBytes = new byte[55412];
  /**
   * Set by commitWord when relayLevel would pass 30. The next nextTurn call then ends the game.
   */
  private boolean maxedOut = false;
  private RelayAdapter rowAdapter;
  /**
   * Read by onKeyDown and by the time-limit finish, and reset to 0 when a new game starts.
   */
  private int finished;
  /**
   * Index into backgroundResources. It is loaded from and saved to GamePrefs, and advanced by
   * tapping the life image.
   */
  private int backgroundIndex = 0;
  /**
   * Mistakes in the current game, used as an index into lifeResources. updateLifeImage leaves the
   * image as it is for values above 3.
   */
  private int mistakes = 0;
  /**
   * Index into animalResources. It advances by one on each level up and wraps to 0.
   */
  private int animalIndex = 0;
  /**
   * Per-game flags, indexed like savedBytes. The value 8 marks a word already played in this game
   * by either side. It is cleared when bookmarks are loaded or saved and when a new game starts.
   */
  private byte[] usedBytes = new byte[55412];
  /**
   * True while the speech recognizer activity is open. It blocks a second launch until
   * onActivityResult clears it.
   */
  private boolean speechActive = false;
  /**
   * Relay level. It rises by one for every 10 player words and is capped at 30. It multiplies word
   * scores and pass penalties, sets how many keys updateKeyboard disables, and picks the row image
   * through levelDrawableId.
   */
  private int relayLevel = 0;
  /**
   * Hint points, saved through RelayPrefs. Each hint found costs one point, and premium users are
   * topped up to minHintCount at the start of a game.
   */
  private int hintCount = 0;
  /**
   * Player words since the last level up. commitWord resets it to 0 on reaching 10.
   */
  private int roundCounter = 0;
  /**
   * Selects which levelThresholds pair fills candidateIndexes. showHint maps it through
   * thresholdSlots, and above 8 it widens randomStart.
   */
  private int levelIndex = 0;
  private int minHintCount = 10;
  private Intent speechIntent;
  /**
   * Set by accessBookmark mode 0 when savedBytes has no mark for the checked word. RelayAdapter
   * draws such player words in black instead of grey.
   */
  private boolean wordIsNew = false;
  /**
   * 1 when sound is on. It is passed to the play calls and gates the spoken words.
   */
  private int effectsOn;
  /**
   * 0 means the computer answers through submitTimer. Any other value sends nextTurn to
   * waitForOpponent and makes startFirstWord return early.
   */
  private int gameMode = 0;
  private ProgressBar timeProgressBar;
  /**
   * Indices 0–25 are letter keys by screen position, mapped to letters through keyPermutation.
   * Indices 26 to 29 are pass, back, bar and space, as bound in bindViews.
   */
  private ImageButton[] keyButtons = new ImageButton[30];
  /**
   * Row kind for the player's rows. submitWord sets it to 1 outside practice mode, so player rows
   * draw on the right and computer rows, which have kind 0, on the left.
   */
  private int turnFlag = 0;
  private int[] backgroundResources = {com.zalrotro.korea.couple.relayia.R.drawable.back_gradient6, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient0, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient1, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient2, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient3, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient4, com.zalrotro.korea.couple.relayia.R.drawable.back_gradient5};
  /**
   * Eleven images. bindViews picks a random start among all but the last, and commitWord steps
   * through them with wraparound.
   */
  private int[] animalResources = {com.zalrotro.korea.couple.relayia.R.drawable.grade_image1, com.zalrotro.korea.couple.relayia.R.drawable.grade_image2, com.zalrotro.korea.couple.relayia.R.drawable.grade_image3, com.zalrotro.korea.couple.relayia.R.drawable.grade_image4, com.zalrotro.korea.couple.relayia.R.drawable.grade_image5, com.zalrotro.korea.couple.relayia.R.drawable.grade_image6, com.zalrotro.korea.couple.relayia.R.drawable.grade_image7, com.zalrotro.korea.couple.relayia.R.drawable.grade_image8, com.zalrotro.korea.couple.relayia.R.drawable.grade_image9, com.zalrotro.korea.couple.relayia.R.drawable.grade_image10, com.zalrotro.korea.couple.relayia.R.drawable.grade_image11};
  /**
   * Grade names from the level_list array, indexed by the new grade in the grade-up message.
   */
  private String[] levelNames = new String[20];
  /**
   * 1 means no computer reply. Passes and correct words then only flip turns locally, and the time
   * limit restarts for the player.
   */
  private int practiceMode = 0;
  /**
   * Runs 31 seconds with a tick each second. Each tick advances the progress bar, and the finish
   * counts a mistake.
   */
  private CountDownTimer timeLimitTimer;
  /**
   * Images for 0 to 3 mistakes, in that order.
   */
  private int[] lifeResources = {com.zalrotro.korea.couple.relayia.R.drawable.n_img_common_life_01, com.zalrotro.korea.couple.relayia.R.drawable.n_img_common_life_02, com.zalrotro.korea.couple.relayia.R.drawable.n_img_common_life_03, com.zalrotro.korea.couple.relayia.R.drawable.n_img_common_life_04};
  /**
   * Maps a key position to a letter index, with 0 for 'a'. Position 0 gives 16, so key_0 types
   * 'q'. updateKeyboard uses it to mark the letter of each disabled key in letterAvailable.
   */
  private int[] keyPermutation = {16, 22, 4, 17, 19, 24, 20, 8, 14, 15, 0, 18, 3, 5, 6, 7, 9, 10, 11, 25, 23, 2, 21, 1, 13, 12};
  /**
   * Index 1 is the player's score, which is shown on screen and ranked. Index 0 collects the
   * computer's words.
   */
  private int[] scores = {0, 0};
  /**
   * Side whose word commitWord scores next: 1 is the player, 0 the computer. commitWord toggles it
   * after each word, and a pass outside practice mode sets it to 0.
   */
  private int turnIndex = 0;
  /**
   * Progress bar position, from 0 up to 31.
   */
  private int progressTicks = 0;
  /**
   * Player grade, equal to scorePoints / 1000 capped at 19. It picks the title image in
   * updateLevelImage.
   */
  private int grade = 0;
  /**
   * Row layout choice from GamePrefs, resolved by rowLayoutId.
   */
  private int layoutType = 0;
  /**
   * Text being built from keys or speech. Many paths reset it to requiredLetter, so input usually
   * begins with the required letter.
   */
  private String inputString = "";
  /**
   * Selects which text readWordHint asks DictionaryUtils for, taken modulo 6. Column 0 is the
   * fallback when that text is empty.
   */
  private int dictionaryId;
  /**
   * Set when the player passes outside practice mode. While it is set, another pass is ignored and
   * key input is not echoed. submitTimer clears it after a successful computer answer.
   */
  private boolean waitingSubmit = false;
  /**
   * True from a hint request until the next submitWord. It blocks a second hint, and
   * accessBookmark mode 0 skips scoring while it is set.
   */
  private boolean hintUsed = false;
  /**
   * Word numbers from which the computer picks its start word and makes its first reply search.
   * Only the first candidateCount entries are filled.
   */
  private int[] candidateIndexes = new int[15000];
  private String nickName;
  private ImageView backgroundImage;
  private ImageButton hintButton;
  /**
   * Indexed by letter, with 0 for 'a'. It is 0 for letters whose key updateKeyboard disabled, and
   * searchWords rejects hint words that need such a letter.
   */
  private int[] letterAvailable = new int[30];
  private int candidateCount = 0;
  private TextView scoreText;
  /**
   * Up to 10 speech results. Each filtering pass in processSpeechResults packs the kept results in
   * place at the front.
   */
  private String[] recognizedResults = new String[10];
  private TextView inputText;
  /**
   * List of 1334 word numbers from DictionaryUtils, searched by runStep(2) when the required
   * letter is x or y.
   */
  private int[] wordIndexes = new int[1334];
  /**
   * Position of the result shown by the multi-voice button. It wraps modulo resultCount.
   */
  private int resultCursor = 0;
  /**
   * Example sentence, taken from field 7 of the parsed dictionary record.
   */
  private String exampleText = " ";
  /**
   * Number of valid entries at the front of recognizedResults.
   */
  private int resultCount = 0;
  /**
   * 2 when the time limit is on, otherwise 1. It multiplies word scores and pass penalties.
   */
  private int bonusMultiplier = 1;
  /**
   * Speech error messages, indexed by the recognizer's result code. Entry 10 is the fallback.
   */
  private String[] speechErrors = new String[11];
  /**
   * Set by the mic button and cleared only by the hint button.
   */
  private boolean speechRequested = false;
  /**
   * Dictionary hash slot read by runStep(1). validateWord starts at hashWord(word) and steps by
   * 13.
   */
  private int hashSlot;
  private int startRound = 0;
  /**
   * Lifetime points, saved as GamePrefs main effect. The grade is this value divided by 1000.
   */
  private int scorePoints = 0;
  private ListView relayList;
  /**
   * 0 until the first submission in a game. Until then any first letter is allowed, hints are
   * refused, and back closes the screen at once.
   */
  private int started = 0;
  /**
   * Set to 2 by initGame. It is a factor in every word score and pass penalty.
   */
  private int scoreMultiplier = 1;
  /**
   * Dictionary number of the current word. It also indexes the bookmark maps as currentIndex - 1.
   */
  private int currentIndex = 3;

  /**
   * When non-zero, updateKeyboard enables all keys and a new player word earns 5 points instead of
   * 10.
   */
  private int hintMode = 0;
  private ImageView levelImage;
  private ImageView multiVoiceImage;
  /**
   * Delay of 0.3 seconds between a hint request and showHint.
   */
  private CountDownTimer hintTimer;
  private RelativeLayout hintLayout;
  private ImageView lifeImage;
  private ImageView animalImage;
  /**
   * Count of results that pass validateWord in the last speech filtering pass.
   */
  private int validResultCount = 0;
  /**
   * Number of words new to the player, saved as GamePrefs last run. It is counted only on the
   * player's turn.
   */
  private int correctCount = 0;
  /**
   * Request code that onActivityResult uses to tell speech results from dialog results.
   */
  private int speechRequestCode = 999;

  /**
   * Handles both enter buttons. After submitWord, the input is echoed unless a computer reply is
   * pending outside practice mode.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      RelayAloneEng_Activity.this.submitWord();
      if ((RelayAloneEng_Activity.this.practiceMode == 1) || (!RelayAloneEng_Activity.this.waitingSubmit))
        RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
    }
  };

  /**
   * Tapping a row speaks its example sentence, or the word itself when the sentence is hidden by
   * the rule the adapter uses.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      RelayAloneEng_Activity.RelayRow row = RelayAloneEng_Activity.this.rowList.get(position);
      String text = row.getSentence();
      if (text == null) text = "";
      // && binds tighter than ||, so a sentence shorter than 5 characters falls back to the title
      // even for premium users.
      if ((!RelayPrefs.isPremiumUser()) && (RelayAloneEng_Activity.this.hintCount <= 0) || (text.trim().length() < 5))
        text = row.getTitle();
      // Speech output runs only above API level 14.
      if (RelayAloneEng_Activity.this.sdkLevel > 14)
        SpeechHelper.speak(text, 0.9F, 0);
    }
  };

  /**
   * Draws each RelayRow into one shared row layout. Kind 0 fills the left views and kind 1 the
   * right ones. Because rows are recycled, each branch sets the visibility of the other side's
   * views too.
   */
  private class RelayAdapter extends ArrayAdapter
  {
    private ArrayList<RelayAloneEng_Activity.RelayRow> rows;
    private Context context;
    private int layoutRes;
    private LayoutInflater inflater;

    private RelayAdapter(Context context, int layoutRes, ArrayList<RelayAloneEng_Activity.RelayRow> rows)
    {
      super(context, layoutRes, rows);
      this.context = context;
      this.layoutRes = layoutRes;
      this.rows = rows;
      // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
      this.inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
    }

    public int indexOfRow(RelayAloneEng_Activity.RelayRow row)
    {
      // RelayRow does not override equals, so this finds the row by reference.
      return this.rows.lastIndexOf(row);
    }

    public RelayAloneEng_Activity.RelayRow getRow(int position)
    {
      return this.rows.get(position);
    }

    public int getCount()
    {
      return this.rows.size();
    }

    public Object getItem(int position)
    {
      return getRow(position);
    }

    public int getPosition(Object item)
    {
      return indexOfRow((RelayAloneEng_Activity.RelayRow)item);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      String trimmedSentence;
      // Inflates only when there is no recycled view. Otherwise the old row's views are reused and
      // overwritten below.
      if (convertView == null) {
        convertView = this.inflater.inflate(this.layoutRes, null);
      }
      RelayAloneEng_Activity.RelayRow row = getRow(position);
      if (row != null) {
        switch (row.getKind())
        {
        case 0:
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.insertitem1)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sol11)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sol1)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sentence1)).setVisibility(View.GONE);

          ImageView comImage = (ImageView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.comimage);
          comImage.setVisibility(View.VISIBLE);

          TextView leftSentenceText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sentence0);
          TextView leftWordText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.insertitem0);
          leftWordText.setVisibility(View.VISIBLE);

          TextView leftHintText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sol0);
          leftHintText.setVisibility(View.VISIBLE);

          // The level image was fixed when the row was created, so older rows keep the level they
          // were played at.
          comImage.setImageResource(row.getImageRes());
          leftWordText.setText(row.getTitle());
          leftHintText.setText(row.getWordHint());

          String leftSentence = row.getSentence();
          if (leftSentence == null)
          {
            trimmedSentence = "";
          }
          else
          {
            trimmedSentence = leftSentence.trim();
          }
          // Same rule as the click listener: the sentence is hidden when the user is not premium
          // and has no hints, or when it is under 5 characters.
          if ((!RelayPrefs.isPremiumUser()) && (RelayAloneEng_Activity.this.hintCount <= 0) || (trimmedSentence.length() < 5))
          {
            leftSentenceText.setVisibility(View.GONE);
            break;
          }
          leftSentenceText.setVisibility(View.VISIBLE);
          leftSentenceText.setText(row.getSentence());
          RelayAloneEng_Activity.this.highlightMatch(leftSentenceText, trimmedSentence, row.getTitle().trim());

          break;

        case 1:
          ((ImageView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.comimage)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.insertitem0)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sol0)).setVisibility(View.INVISIBLE);
          ((TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sentence0)).setVisibility(View.GONE);

          TextView rightWordText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.insertitem1);

          rightWordText.setVisibility(View.VISIBLE);

          TextView rightHintText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sol1);
          rightHintText.setVisibility(View.VISIBLE);

          TextView rightSentenceText = (TextView)convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.sentence1);

          String rightSentence = row.getSentence();
          if (rightSentence == null)
          {
            trimmedSentence = "";
          }
          else
          {
            trimmedSentence = rightSentence.trim();
          }
          if ((!RelayPrefs.isPremiumUser()) && (RelayAloneEng_Activity.this.hintCount <= 0) || (trimmedSentence.length() < 5))
          {
            rightSentenceText.setVisibility(View.GONE);
          }
          else
          {
            rightSentenceText.setVisibility(View.VISIBLE);
            rightSentenceText.setText(row.getSentence());

            RelayAloneEng_Activity.this.highlightMatch(rightSentenceText, row.getSentence(), row.getTitle().trim());
          }

          // A player word already in savedBytes from an earlier game is drawn grey (0xFFC0C0C0). A
          // new one is drawn black.
          int wordColor;
          if (row.isNewWord())
          {
            wordColor = Color.BLACK;
          }
          else
          {
            wordColor = -4144960;
          }
          rightWordText.setTextColor(wordColor);
          rightWordText.setText(row.getTitle());
          rightHintText.setText(row.getWordHint());
          break;
        // Rows of any other kind keep whatever the recycled view last showed.
        default:
          break;
        }
      }
      return convertView;
    }
  }

  /**
   * One relay list entry. title is the padded word, wordHint is the padded word hint, and sentence
   * is the example sentence from record field 7.
   */
  private class RelayRow
  {
    private String title;
    /**
     * 0 for computer rows drawn on the left, 1 for player rows drawn on the right.
     */
    private int kind;
    private int imageRes;
    private String wordHint;
    private String sentence;
    /**
     * True when the word was not marked in savedBytes when it was checked.
     */
    private boolean newWord;

    private RelayRow(int kind, String title, String wordHint, String sentence, int imageRes, boolean newWord) {
      this.kind = kind;
      this.title = title;
      this.wordHint = wordHint;
      this.sentence = sentence;
      this.imageRes = imageRes;
      this.newWord = newWord;
    }

    private int getKind()
    {
      return this.kind;
    }

    private boolean isNewWord()
    {
      return this.newWord;
    }

    private String getTitle() {
      return this.title;
    }

    private String getWordHint() {
      return this.wordHint;
    }

    private String getSentence() {
      return this.sentence;
    }

    private int getImageRes() {
      return this.imageRes;
    }
  }

  /**
   * Returns a starting position in candidateIndexes, from 0 to 132. Once levelIndex is above 8 and
   * there are more than 10 candidates, it returns 0 to candidateCount instead.
   */
  private int randomStart()
  {
    int start = new Random().nextInt(133);
    if ((this.levelIndex > 8) && (this.candidateCount > 10)) start = new Random().nextInt(this.candidateCount + 1);
    return start;
  }

  /**
   * Called by each timeLimitTimer tick. It advances the bar by one, up to 31 ticks, and at tick 20
   * pulses the hint button. The bar is looked up again on each tick.
   */
  private void tickProgress()
  {
    this.timeProgressBar = ((ProgressBar)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_pb_keyboard_limited_time));
    if (this.progressTicks < 31)
    {
      this.progressTicks += 1;
      this.timeProgressBar.setProgress(this.progressTicks);

      if (this.progressTicks == 20) animateHint();
    }
  }

  private void animateHint()
  {
    Animation localAnimation = AnimationUtils.loadAnimation(this.appContext, com.zalrotro.korea.couple.relayia.R.anim.size_ani);
    this.hintButton.startAnimation(localAnimation);
  }

  /**
   * Clears the old bitmap before setting the image for 0–3 mistakes. Higher counts leave the last
   * image in place.
   */
  private void updateLifeImage()
  {
    if (this.mistakes > 3) {
      return;
    }
    this.lifeImage.setImageBitmap(null);
    this.lifeImage.setImageResource(this.lifeResources[this.mistakes]);
  }

  /**
   * Must run after bindViews, because it writes to hintCountText, timeProgressBar, lifeImage and
   * inputText. It reads the player settings, fills the candidate range for levelIndex, and loads
   * the string arrays and the word list used for x and y.
   */
  private void initGame()
  {
    this.hintCount = RelayPrefs.getRelayPoint();

    // Premium users start each game with at least minHintCount points, while other players keep
    // their saved balance.
    if ((RelayPrefs.isPremiumUser()) && (this.hintCount < this.minHintCount))
    {
      this.hintCount = this.minHintCount;
    }
    this.hintCountText.setText(String.valueOf(this.hintCount));

    if (GamePrefs.isUseSound()) { this.effectsOn = 1; } else this.effectsOn = 0;
    this.nickName = GamePrefs.getNickName();

    this.layoutType = GamePrefs.getRelayBalloon();

    this.timerDisabled = GamePrefs.getLastSet();

    this.gameMode = 0;

    // Any stored language value folds into 0–5.
    this.dictionaryId = GamePrefs.getUseLanguage() % 6;

    this.startRound = 0;

    this.scoreMultiplier = 2;
    this.relayLevel = this.startRound;
    this.levelIndex = 0;
    for (int i = this.levelThresholds[this.levelIndex]; i < this.levelThresholds[(this.levelIndex + 1)]; i++)
    {
      this.candidateIndexes[(i - this.levelThresholds[this.levelIndex])] = i;
    }
    this.candidateCount = (this.levelThresholds[(this.levelIndex + 1)] - this.levelThresholds[this.levelIndex]);

    this.timeProgressBar = ((ProgressBar)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_pb_keyboard_limited_time));

    if (this.timerDisabled != 0) { this.timeProgressBar.setVisibility(View.GONE);
    } else
      this.bonusMultiplier = 2;
    this.levelNames = getResources().getStringArray(com.zalrotro.korea.couple.relayia.R.array.level_list);

    this.speechErrors = getResources().getStringArray(com.zalrotro.korea.couple.relayia.R.array.stt_errorlist);

    this.wordIndexes = DictionaryUtils.loadComfindIndex();

    // Only the 26 letter slots are reset here. Slot 26 starts at 0 from the array's creation.
    for (int i = 0; i < 26; i++) this.letterUsage[i] = 0;

    updateLifeImage();

    // On this first call timeLimitTimer is still null, because onCreate creates it later.
    resumeTimer(0);
  }

  /**
   * turn 1 restarts the clock for the player, and turn 0 also shows "Waiting..." unless practice
   * mode is on. Both paths return before starting anything unless practice mode is on and the
   * timer is enabled.
   */
  private void resumeTimer(int turn)
  {
    if (turn == 1) {
      if ((this.timerDisabled != 0) || (this.practiceMode != 1)) {
        return;
      }
      this.progressTicks = 0;
      this.timeProgressBar.setProgress(this.progressTicks);
      // The null check covers calls made before onCreate has created the timer.
      if (this.timeLimitTimer == null) {
        return;
      }
    }
    else
    {
      if (this.practiceMode != 1) this.inputText.setText("Waiting...");

      if ((this.timerDisabled != 0) || (this.practiceMode != 1)) {
        return;
      }
      this.progressTicks = 0;
      this.timeProgressBar.setProgress(this.progressTicks);
      if (this.timeLimitTimer == null) {
        return;
      }
    }
    this.timeLimitTimer.start();
  }

  /**
   * Called with relayLevel, so level 4 disables 4 random keys, up to a cap of 16. Every other
   * letter key is re-enabled and its bitmap cleared. When hintMode is set, all letter keys are
   * enabled.
   */
  private void updateKeyboard(int disabledCount)
  {
    if (disabledCount > 16) disabledCount = 16;
    int[] keyEnabled = new int[26];
    if (this.hintMode != 0) { disabledCount = 0;
    }for (int i = 0; i < 26; i++)
    {
      keyEnabled[i] = 1;
      this.letterAvailable[i] = 1;
    }
    if (disabledCount > 0)
    {
      Random localRandom = new Random();
      int j = 0;
      while (j < disabledCount)
      {
        // keyPos is a key position, not a letter. Keys 10, 2, 7, 8 and 6 map through keyPermutation to
        // letters 0, 4, 8, 14 and 20 (a, e, i, o, u), so vowels are never disabled. That leaves 21
        // eligible keys, more than the cap of 16, so the loop always ends.
        int keyPos = localRandom.nextInt(26);
        // keys 2, 6, 7, 8 and 10 are never disabled
        while ((keyPos == 2) || (keyPos == 6) || (keyPos == 7) || (keyPos == 8) || (keyPos == 10)) keyPos = localRandom.nextInt(26);
        // A key already picked is drawn again, so exactly disabledCount distinct keys end up disabled.
        if (keyEnabled[keyPos] != 1) continue; j++;
        keyEnabled[keyPos] = 0;
        this.letterAvailable[this.keyPermutation[keyPos]] = 0;
      }
    }
    // Enabled keys are reset first, and then the chosen keys are disabled.
    for (int i = 0; i < 26; i++) {
      if (keyEnabled[i] != 1) continue; this.keyButtons[i].setImageBitmap(null);
      this.keyButtons[i].setEnabled(true);
    }
    for (int i = 0; i < 26; i++) {
      if (keyEnabled[i] == 1) continue; this.keyButtons[i].setEnabled(false);
    }
    // Pass, back, bar and space are enabled at the end of every call.
    for (int i = 26; i < 30; i++) this.keyButtons[i].setEnabled(true);
  }

  /**
   * Scores currentWord for the side in turnIndex, advances the level every tenth player word, then
   * hands the turn over. The score is trimmed length × (relayLevel + 1) × scoreMultiplier ×
   * bonusMultiplier, so "apple" at level 0 with both multipliers at 2 earns 5 × 1 × 2 × 2 = 20.
   */
  private void commitWord()
  {
    try {
      this.scores[this.turnIndex] += this.currentWord.trim().length() * (this.relayLevel + 1) * this.scoreMultiplier * this.bonusMultiplier;
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    // Only player words, which are scored while turnIndex is 1, count toward a level up.
    if (this.turnIndex == 1) this.roundCounter += 1;

    if ((this.roundCounter == 10) && (this.turnIndex == 1))
    {
      this.roundCounter = 0;

      this.relayLevel += 1;

      // A new level lets the computer reuse every end letter again.
      for (int i = 0; i < 26; i++) this.letterUsage[i] = 0;
      if (this.relayLevel > 30) {
        this.maxedOut = true;
        this.relayLevel = 30;
      }

      this.animalIndex = ((this.animalIndex + 1) % this.animalResources.length);
      this.animalImage.setBackgroundResource(this.animalResources[this.animalIndex]);
      Animation localAnimation = AnimationUtils.loadAnimation(getApplicationContext(), com.zalrotro.korea.couple.relayia.R.anim.image_shake);

      this.animalImage.startAnimation(localAnimation);
      try
      {
        // Levels 1 to 9 play sounds 51 to 59, and higher levels replay sound 50.
        int soundId = this.relayLevel + 50;

        if (soundId <= 59) DictionaryUtils.playSound(soundId, this.effectsOn, 1.0F);
        else DictionaryUtils.playSound(50, this.effectsOn, 1.0F);
      } catch (Exception localException) { localException.printStackTrace();
      }
    }
    this.turnIndex = ((this.turnIndex + 1) % 2);
    // Only the player's score is shown.
    this.scoreText.setText(String.valueOf(this.scores[1]));

    this.wordsSolved += 1;
    updateLifeImage();

    // lastCharOf also writes the new letter into inputText.
    this.requiredLetter = lastCharOf(this.currentWord);
  }

  /**
   * Builds a two-digit drawable name, so level 3 gives "n_img_relay_level03" and level 12 gives
   * "n_img_relay_level12". getIdentifier returns 0 when no drawable has that name.
   */
  private int levelDrawableId()
  {
    String name = "n_img_relay_level";
    int level = this.relayLevel;
    if (level > 30) level = 31;
    if (level > 9) name = name + String.valueOf(level);
    else name = name + "0" + String.valueOf(level);

    return getResources().getIdentifier(name, "drawable", getApplicationContext().getPackageName());
  }

  /**
   * layoutType 0, 1 and 2 pick the three row layouts. Any other value falls back to
   * relay_row_type_1.
   */
  private int rowLayoutId()
  {
    int layoutId = com.zalrotro.korea.couple.relayia.R.layout.relay_row_type_1;
    switch (this.layoutType) { case 0:
      layoutId = com.zalrotro.korea.couple.relayia.R.layout.relay_row_type_1; break;
    case 1:
      layoutId = com.zalrotro.korea.couple.relayia.R.layout.relay_row_type_2; break;
    case 2:
      layoutId = com.zalrotro.korea.couple.relayia.R.layout.relay_row_type_3;
    }
    return layoutId;
  }

  /**
   * Used when gameMode is not 0. On the player's turn the clock and keyboard are reset. Otherwise
   * all 30 keys are disabled and "Waiting..." is shown.
   */
  private void waitForOpponent()
  {
    this.progressTicks = 0;
    this.timeProgressBar.setProgress(this.progressTicks);
    if (this.turnIndex == 1)
    {
      resumeTimer(1);

      if ((this.started != 0) && (this.timerDisabled == 0)) this.timeLimitTimer.start();

      updateKeyboard(this.relayLevel);
    } else {
      resumeTimer(0);

      if (this.timerDisabled == 0) this.timeLimitTimer.cancel();

      this.inputString = "Waiting...";
      this.inputText.setText(this.inputString);

      for (int i = 0; i < 30; i++) this.keyButtons[i].setEnabled(false);

    }
  }

  /**
   * Builds a RecognizerIntent request for US English with a prompt. If building it fails, the mic
   * is hidden.
   */
  private void prepareSpeech()
  {
    String prompt = getString(com.zalrotro.korea.couple.relayia.R.string.speakword);
    try {
      this.speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
      this.speechIntent.putExtra("calling_package", getPackageName());
      this.speechIntent.putExtra("android.speech.extra.LANGUAGE", "en-US");
      this.speechIntent.putExtra("android.speech.extra.PROMPT", prompt);
    } catch (Exception localException) {
      localException.printStackTrace();
      this.micImage.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Copies up to 10 trimmed results and then filters them. A missing result list throws and is
   * logged. The mic is reset to off in every case.
   */
  private void handleSpeechResults(Intent data)
  {
    try
    {
      ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
      String[] resultArray = new String[results.size()];
      results.toArray(resultArray);
      this.resultCount = Math.min(results.size(), 10);
      for (int i = 0; i < this.resultCount; i++) {
        this.recognizedResults[i] = resultArray[i].trim();
        if (i > 9) break;
      }
      processSpeechResults();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    this.speechActive = false;
    this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_off);
  }

  /**
   * Filters the results in three passes, each packing the kept ones to the front. The first drops
   * results containing a hyphen or a space, the second drops those not starting with
   * requiredLetter (before the first submission none are dropped), and the third keeps those
   * validateWord finds. With required "s", the results "sun set", "sunset" and "tunnel" leave
   * "sunset" after two passes.
   */
  private void processSpeechResults()
  {
    int kept = 0;
    try {
      for (int k = 0; k < this.resultCount; k++) {
        int skip = 0;
        if ((this.recognizedResults[k].contains("-")) || (this.recognizedResults[k].contains(" "))) skip = 1; if (skip != 0) continue;
        this.recognizedResults[kept] = this.recognizedResults[k];
        kept++;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    this.resultCount = kept;
    kept = 0;
    try {
      for (int i = 0; i < this.resultCount; i++) {
        // An empty result makes substring throw. The catch then ends the pass with only the
        // results kept so far.
        String firstLetter = this.recognizedResults[i].substring(0, 1);
        if ((this.requiredLetter.equalsIgnoreCase(firstLetter)) || (this.started == 0)) {
          this.recognizedResults[kept] = this.recognizedResults[i];
          kept++;
        }
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    this.resultCount = kept;
    this.validResultCount = 0;
    // Writing at validResultCount is safe in place, because that count never passes i.
    for (int i = 0; i < this.resultCount; i++) addRecognized(this.recognizedResults[i]);
    this.resultCount = this.validResultCount;
    Toast localToast;
    if (this.resultCount > 0)
    {
      this.inputString = this.recognizedResults[0];
      this.inputText.setText(this.recognizedResults[0]);
    } else {
      localToast = DictionaryUtils.createToast(getResources().getString(com.zalrotro.korea.couple.relayia.R.string.tell), Toast.LENGTH_SHORT);
      this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_off);
      localToast.show();
    }
    // More than one valid result shows the button that cycles through them.
    if (this.resultCount > 1)
      this.multiVoiceImage.setVisibility(View.VISIBLE);
    else
      this.multiVoiceImage.setVisibility(View.INVISIBLE);
  }

  /**
   * Words shorter than 2 characters are dropped before the dictionary check.
   */
  private void addRecognized(String word)
  {
    if (word == null) word = "";

    if (word.length() < 2) return;
    if (validateWord(word) > 0)
    {
      this.recognizedResults[this.validResultCount] = word;
      this.validResultCount += 1;
    }
  }

  /**
   * Looks word up by open addressing. runStep(1) reads the word number stored at hashSlot and a
   * flag saying whether to probe further, and runStep(0) checks that this entry spells word. A
   * miss with the flag at 1 moves on to slot + 13, + 26 and so on, up to 10 probes. The shared
   * current* fields are left holding the last entry read. Before any word is solved, runStep(0)
   * accepts the first entry read.
   */
  private int validateWord(String word)
  {
    int result = 0;
    if (word == null) word = "";

    if (word.length() < 2) return 0;
    if ((this.requiredLetter.equalsIgnoreCase(word.substring(0, 1))) || (this.started == 0))
    {
      this.currentWord = word.trim();
      this.hashSlot = DictionaryUtils.hashWord(this.currentWord);
      int keepProbing = runStep(1, this.currentWord);
      result = runStep(0, word);
      if (result == 1) return 1;
      int probes = 0;
      while ((keepProbing == 1) && (probes < 10))
      {
        probes++;
        this.hashSlot += 13;
        // Step 1 ignores its word argument.
        keepProbing = runStep(1, "nodata");
        result = runStep(0, word);
        if (result == 1) return 1;
      }
    }
    return result;
  }

  /**
   * Chooses what follows a player word or pass. In a game with another player, control goes to
   * waitForOpponent. At the level cap, the game ends, and non-premium users get 10 hint points.
   * Otherwise, outside practice mode, the clock stops and submitTimer starts the computer's reply.
   * In practice mode the keyboard is rerolled and the clock restarts.
   */
  private void nextTurn()
  {
    if (this.gameMode != 0) {
      waitForOpponent();
    } else if (this.maxedOut) { if (RelayPrefs.isPremiumUser() == true)
      {
        DictionaryUtils.createToast(getString(com.zalrotro.korea.couple.relayia.R.string.comlosepre), Toast.LENGTH_SHORT).show();
        this.maxedOut = false;
      } else {
        DictionaryUtils.createToast(getString(com.zalrotro.korea.couple.relayia.R.string.comlose), Toast.LENGTH_SHORT).show();

        this.hintCount += 10;
        RelayPrefs.setRelayPoint(this.hintCount);
        this.hintCountText.setText(String.valueOf(this.hintCount));
        this.maxedOut = false;
      }
      if (this.timerDisabled == 0) this.timeLimitTimer.cancel();
      finishGame();
    } else if (this.practiceMode != 1) {
      if (this.timerDisabled == 0) this.timeLimitTimer.cancel();
      resumeTimer(0);
      this.submitTimer.start();
    } else {
      if (this.timerDisabled == 0) this.timeLimitTimer.cancel();
      this.turnFlag = ((this.turnFlag + 1) % 2);
      updateKeyboard(this.relayLevel);
      resumeTimer(this.turnIndex);
    }
  }

  // mode 0: check a word, 1: mark it used, 2: load the bookmark file, 3: save it
  private byte accessBookmark(int mode, int wordNo)
  {
    // 0 means the word was refused. The other modes return 1.
    byte result = 0;
    int searchIndex = wordNo;
    RandomAccessFile ram = null;

    String path = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound/bookmark.idx";

    // Both maps are indexed by wordNo - 1, so numbers below 1 are treated as word 1.
    if (searchIndex < 1) {
      searchIndex = 1;
    }

    switch (mode)
    {
    case 0:
      this.wordIsNew = false;
      // Words already played this game are refused with 0. Otherwise the result is 1, and
      // wordIsNew tells whether the word is absent from the saved file.
      if (this.usedBytes[(searchIndex - 1)] == 8)
      {
        result = 0;
      } else {
        // While a hint search runs, words are only checked and wordIsNew is set, with no points or
        // counts changed.
        if (this.hintUsed == true)
        {
          if (this.savedBytes[(searchIndex - 1)] != 8)
            this.wordIsNew = true;
          result = 1;
        }
        else {
          // Points are earned only for the player's own words. A new word gives +10 (+5 in hint
          // mode) and a repeat gives +1 while scorePoints is below 10000.
          if (this.turnIndex == 1) {
            if (this.savedBytes[(searchIndex - 1)] != 8) {
              this.correctCount += 1;

              this.scorePoints = (this.hintMode != 0 ? this.scorePoints + 5 : this.scorePoints + 10);

              this.wordIsNew = true;
            }
            else
            {
              if (this.scorePoints / 1000 < 10) this.scorePoints += 1;
            }
          }
          result = 1;
        }
      }
      break;
    case 1:
      // The word is marked used for this game. A player word is also marked in savedBytes, which
      // is kept across games.
      this.usedBytes[(searchIndex - 1)] = 8;
      if (this.turnIndex == 1) {
        this.savedBytes[(searchIndex - 1)] = 8;
      }
      result = 1;break;
    case 2:
      try
      {
        // Reads the whole file over savedBytes. Opening in "rw" mode creates a missing file, and
        // any failure is logged, leaving savedBytes as it was.
        ram = new RandomAccessFile(path, "rw");
        ram.seek(0L);
        ram.read(this.savedBytes);
        ram.close();
      } catch (Exception localException) {
        localException.printStackTrace();
      }

      for (int i = 0; i < 55412; i++) this.usedBytes[i] = 0;
      this.correctCount = GamePrefs.getLastRun();
      this.scorePoints = GamePrefs.getMainEffect();
      // A total of 12345 points gives grade 12.
      this.grade = (this.scorePoints / 1000);
      if (this.grade > 19) this.grade = 19;
      updateLevelImage();
      result = 1;break;
    case 3:
      try
      {
        // Writes all 55412 flags back, then stores the counters and checks for a grade up.
        ram = new RandomAccessFile(path, "rw");
        ram.seek(0L);
        ram.write(this.savedBytes);
        ram.close();
      } catch (Exception localException) {
        localException.printStackTrace();
      }

      for (int position = 0; position < 55412; position++) this.usedBytes[position] = 0;
      GamePrefs.setLastRun(this.correctCount);
      GamePrefs.setMainEffect(this.scorePoints);

      int nextGrade = this.scorePoints / 1000;
      // The message appears only when the new total crosses into a higher grade while the grade is
      // below 19.
      if (this.grade < 19)
        if (nextGrade > this.grade)
        {
          String upMsg = "Congratulations on your " + this.levelNames[nextGrade] + " grade up !";
          if ((this.effectsOn == 1) && (this.sdkLevel > 14))
          {
            SpeechHelper.speak(upMsg, 1.0F, 0);
          }
          DictionaryUtils.createToast(upMsg, Toast.LENGTH_SHORT).show();

          this.grade = nextGrade;
        }
      updateLevelImage();
      result = 1;
    }
    return result;
  }

  /**
   * Maps wordNo through shiftIndex and reads the text selected by dictionaryId. An empty text, or
   * the marker "111", falls back to text 0.
   */
  private String readWordHint(int wordNo)
  {
    wordNo = shiftIndex(wordNo);
    String hint = DictionaryUtils.readSoundText(wordNo, this.dictionaryId);
    if (hint == null) hint = "";
    if (hint.length() < 1) hint = DictionaryUtils.readSoundText(wordNo, 0);
    if (hint.trim().equalsIgnoreCase("111"))
      hint = DictionaryUtils.readSoundText(wordNo, 0);
    if (hint == null) hint = "";
    return hint.trim();
  }
  /**
   * Build.VERSION.SDK_INT, set in onCreate. Speech output runs only when it is above 14.
   */
  private int sdkLevel;
  /**
   * Grade 0 gives "img_tt_lv01" and grade 12 gives "img_tt_lv13". Grades above 19 use
   * "img_tt_lv99" and are capped back to 19.
   */
  private void updateLevelImage() {
    String name = "img_tt_lv0" + (this.grade + 1);
    if (this.grade > 8) name = "img_tt_lv" + (this.grade + 1);
    if (this.grade > 19) {
      name = "img_tt_lv99";
      this.grade = 19;
    }
    this.levelImage.setBackgroundResource(getResources().getIdentifier(name, "drawable", getPackageName()));
  }

  /**
   * Returns the last character of word, so "apple" gives "e". A word under 2 characters after
   * trimming gives "a", a final "." becomes "r", and a thrown exception gives "c".
   */
  private String lastCharOf(String word)
  {
    Random localRandom = new Random();
    String letter = "z";
    switch (1)
    {
    case 0:
    {
      int j = localRandom.nextInt(100);

      if (j == 0) {
        if (localRandom.nextInt(2) == 0) letter = "x";
        break;
      }
      letter = Alphabet.lookupTable.substring(j, j + 1);
      break;
    }
    case 1:
      try {
        if (word.trim().length() < 2) {
          letter = "a";
        } else letter = word.substring(word.length() - 1);
        if (letter.equalsIgnoreCase(".")) letter = "r";
      } catch (Exception localException) {
        localException.printStackTrace();
        letter = "c";
      }
      break;
    default:
      break;
    }
    // Every caller therefore also resets the visible input to the new letter.
    this.inputText.setText(letter);

    return letter;
  }

  /**
   * Shows text with the first case-insensitive occurrence of match in red
   * (0xFFFF0000). Offsets come from an English-lowercased copy, which keeps ASCII lengths, so they
   * fit the original text.
   */
  private void highlightMatch(TextView textView, String text, String match)
  {
    textView.setText(text, TextView.BufferType.SPANNABLE);
    Spannable spannable = (Spannable)textView.getText();
    int start = -1;

    if (match == null) match = "";
    text = text.toLowerCase(Locale.ENGLISH);
    match = match.toLowerCase(Locale.ENGLISH);
    // An empty match is found at position 0 and produces an empty span.
    start = text.indexOf(match);
    if (start > -1) {
      int end = start + match.length();

      ForegroundColorSpan localForegroundColorSpan = new ForegroundColorSpan(Color.RED);
      spannable.setSpan(localForegroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Looks for a word starting with letter. The search begins at a level-dependent bound plus 0–199. If
   * that returns 0, it tries once more from word 3 without the new-word filter. A hint point is
   * spent only when a word is found.
   */
  private void showHint(String letter)
  {
    Random localRandom;
    Animation localAnimation;
    TextView hintNumText;
    TextView hintMsgText;
    String message;

    localRandom = new Random();
    // Maps levelIndex 0–9 onto the first four thresholds. At levelIndex 0 the search starts at
    // word 3 plus 0–199.
    int[] thresholdSlots = { 0, 1, 2, 3, 0, 1, 2, 3, 3, 1 };
    int slot = thresholdSlots[this.levelIndex];
    int startNo = this.levelThresholds[slot] + localRandom.nextInt(200);

    // With forceFind, words the player has already played in earlier games are skipped below relay
    // level 3.
    int result = searchWords(letter, startNo, 90000, true);

    if (result == 0) result = searchWords(letter, 3, 90000, false);
    // Neither 0 nor 2 counts as found. The clock, which the hint request stopped, is restarted.
    if (result != 1)
    {
      message = "Cannot find word !";
      if (this.timerDisabled == 0) this.timeLimitTimer.start();
    }
    else
    {
      message = this.candidateWord;
      // The point is spent before the panel shows the word.
      this.hintCount -= 1;

      if ((this.hintCount <= 0) && (!RelayPrefs.isPremiumUser())) DictionaryUtils.createToast(getString(com.zalrotro.korea.couple.relayia.R.string.sentencemsg), Toast.LENGTH_SHORT).show();
      RelayPrefs.setRelayPoint(this.hintCount);

      this.hintCountText.setText(String.valueOf(this.hintCount));
    }

    localAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), com.zalrotro.korea.couple.relayia.R.anim.slide_in_down);
    this.hintLayout.startAnimation(localAnimation);
    this.hintLayout.setVisibility(View.VISIBLE);

    ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.hintimage)).setVisibility(View.VISIBLE);
    hintNumText = (TextView)findViewById(com.zalrotro.korea.couple.relayia.R.id.iv_hint_num);

    hintMsgText = (TextView)findViewById(com.zalrotro.korea.couple.relayia.R.id.tv_hint_msg);

    hintNumText.setText(String.valueOf(this.hintCount));
    hintMsgText.setText(message);

    // Puts back the player's input, which the hint request had replaced with "Waiting...".
    this.inputText.setText(this.inputString);
  }

  /**
   * Scans word numbers from wordNo up to endNo, and no further than the byte maps reach, for the
   * first word that is unused this game, starts with letter, and needs only enabled keys after its
   * first letter. On success it returns 1 with candidateWord and wordHint set.
   */
  private int searchWords(String letter, int wordNo, int endNo, boolean forceFind)
  {
    Random localRandom = new Random();
    byte available = 0;

    int endVal = 90000;

    int alpNo = 0;
    // For an "x" start, the scan begins at 41740 plus 0–99, whatever wordNo was.
    if (this.requiredLetter.equalsIgnoreCase("x")) {
      wordNo = 41740 + localRandom.nextInt(100);
    }
    int noResult = 0;
    int result = 0;
    int match = 1;
    int wordPos;
    // accessBookmark reads index wordPos - 1, so wordPos can reach usedBytes.length. showHint sets
    // hintUsed first, so these checks score nothing.
    for (wordPos = wordNo; (wordPos < endNo) && (wordPos <= this.usedBytes.length); wordPos++) {
      available = accessBookmark(0, wordPos);
      if ((this.relayLevel < 3) && (this.wordIsNew == false) && (forceFind)) available = 0;
      if (available != 1) continue; this.candidateWord = DictionaryUtils.readVocaWord(wordPos);
      int vocaIndex = 8;
      if (this.candidateWord == null) vocaIndex = 8; else vocaIndex = DictionaryUtils.readVocaIndex(wordPos);
      // An index of 8 marks an entry to skip. runStep(2) rejects it the same way.
      if (vocaIndex == 8) { match = 0; continue; }
      if (!letter.equalsIgnoreCase(this.candidateWord.substring(0, 1))) continue;
      this.exampleText = FixedWidthRecordParser.parseRecord(DictionaryUtils.readVocaEntry(wordPos))[7];

      if (this.candidateWord == null) this.candidateWord = "";
      int matchPos = 1;
      result = 1;
      // every following letter must be on an enabled key
      while ((result == 1) && (matchPos < this.candidateWord.length())) {
        // Letters map to 0–25, so 'b' gives 1. Uppercase letters give negative values and are
        // rejected, as are codes above 'a' + 28.
        alpNo = this.candidateWord.substring(matchPos, matchPos + 1).charAt(0) - 97;
        if ((alpNo < 0) || (alpNo > 28) || ((this.letterAvailable[alpNo] == 0) && (alpNo >= 0))) result = 0;
        matchPos++;
      }
      if (result != 1) continue;
      this.wordHint = readWordHint(wordPos);
      return 1;
    }

    // When no word qualifies, the method falls through and returns 0.
    if (wordPos > endVal) return 2;

    if (result != 0) return match;
    return noResult;
  }

  /**
   * Lets the computer open a new game. It loads the saved flags and walks forward from a random
   * candidate until runStep(3) finds a word of at least 2 letters. That word is marked used and
   * scored for the computer, and its row is added on the left. It does nothing when another player
   * is expected or in practice mode.
   */
  private void startFirstWord()
  {
    if ((this.gameMode != 0) || (this.practiceMode == 1)) return;

    accessBookmark(2, 0);
    int position = randomStart();
    this.wordsSolved = 0;
    this.currentIndex = this.candidateIndexes[position];
    // Word numbers below 3 are raised to 3.
    if (this.currentIndex < 3) this.currentIndex = 3;

    while (runStep(3, "0null") == 0) {
      position++;
      this.currentIndex = this.candidateIndexes[position];
    }

    if (accessBookmark(0, this.currentIndex) == 1) accessBookmark(1, this.currentIndex);

    // turnIndex is 0 here, so the start word goes to scores[0] and the turn passes to the player.
    commitWord();

    // "s" remains the letter only if the start word is shorter than 2 characters.
    this.requiredLetter = "s";
    try {
      if (this.currentWord.length() > 1) {
        this.wordIsNew = true;
        this.rowList.add(new RelayRow(0, "  " + this.currentWord + "  ", " " + this.wordHint + " ", this.exampleText, levelDrawableId(), this.wordIsNew));
        this.requiredLetter = lastCharOf(this.currentWord);
      }
    } catch (Exception localException) {
      localException.printStackTrace();
      this.requiredLetter = "a";
    }
    this.inputString = this.requiredLetter;
    this.inputText.setText(this.inputString);
    // With practice mode off this returns before touching the clock. The time limit starts later,
    // through acceptAnswer or the timer's own restarts.
    resumeTimer(1);
  }

  /**
   * Rotates numbers 1 to 50000 by 14175 and leaves larger ones unchanged. 1 becomes 14176, 40000
   * becomes 4175, and 35825 wraps to 0, which is mapped to 50000.
   */
  private int shiftIndex(int idx)
  {
    if (idx > 50000)
    {
        return idx;
    }
    idx += 14175;
    idx %= 50000;
    if (idx == 0)
    {
        idx = 50000;
    }
    return idx;
  }

  /**
   * Runs when submitTimer ends, and the computer answers requiredLetter through runStep(2). false means
   * the computer found no word, and the caller ends the game. In practice mode it returns true
   * without answering.
   */
  private boolean acceptAnswer()
  {
    if (this.timerDisabled == 0) this.timeLimitTimer.cancel();
    this.progressTicks = 0;
    if (this.practiceMode == 1) return true;
    updateLifeImage();
    // Setting the adapter again redraws the list before the computer's row is added.
    this.relayList.setAdapter(this.rowAdapter);

    if (runStep(2, this.requiredLetter) != 1) return false;

    if ((this.effectsOn == 1) && (this.sdkLevel > 14))
    {
      SpeechHelper.speak(this.currentWord, 1.0F, 0);
    }
    this.rowList.add(new RelayRow(0, "  " + this.currentWord + "  ", " " + this.wordHint + " ", this.exampleText, levelDrawableId(), this.wordIsNew));
    this.requiredLetter = lastCharOf(this.currentWord);
    this.inputString = this.requiredLetter;
    // Selecting the position after the last row scrolls the list to the end.
    if (!this.rowList.isEmpty()) this.relayList.setSelection(this.rowList.size());
    this.rowAdapter.notifyDataSetChanged();
    // The player's clock starts again for the reply to the computer's word.
    if (this.timerDisabled == 0) this.timeLimitTimer.start();

    updateKeyboard(this.relayLevel);
    resumeTimer(1);

    return true;
  }

  /**
   * Opens the exit dialog. Its OK result, request 2, closes this screen in onActivityResult.
   */
  private void showExitDialog()
  {
    try
    {
      Intent localIntent = new Intent();
      localIntent.setClass(AppContext.getContext(), Exit_Activity.class);
      localIntent.putExtra("extras_dialog_type", 2);
      startActivityForResult(localIntent, 2);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Ranks the player's score, scores[1]. It updates the best score, merges the score into the
   * stored top-five table, opens the ranking screen with the five name and score pairs, and saves
   * the table back. The table is stored as "n0--s0--n1--s1--…--n4--s4". Saving the bookmarks last
   * also runs the grade-up check.
   */
  private void finishGame()
  {
    int score = this.scores[1];
    String playerName = this.nickName;
    StringBuilder localStringBuilder = new StringBuilder();
    boolean highScore = false;

    if (score > GamePrefs.getBestEnglishScore())
    {
      GamePrefs.setBestEnglishScore(score);
      highScore = true;
    }

    String[][] rankTable = DictionaryUtils.buildRankTable(GamePrefs.getTotalEnglishScore(), playerName, score);

    Intent localIntent = new Intent();
    localIntent.setClass(AppContext.getContext(), Ranking_Activity.class);
    localIntent.putExtra("extras_dialog_type", 5);

    localIntent.putExtra("extras_game_myscore", String.valueOf(score));
    localIntent.putExtra("extras_game_result", 2);

    localIntent.putExtra("rank_0_name", rankTable[0][0]);
    localIntent.putExtra("rank_0_score", rankTable[0][1]);
    localIntent.putExtra("rank_1_name", rankTable[1][0]);
    localIntent.putExtra("rank_1_score", rankTable[1][1]);
    localIntent.putExtra("rank_2_name", rankTable[2][0]);
    localIntent.putExtra("rank_2_score", rankTable[2][1]);
    localIntent.putExtra("rank_3_name", rankTable[3][0]);
    localIntent.putExtra("rank_3_score", rankTable[3][1]);
    localIntent.putExtra("rank_4_name", rankTable[4][0]);
    localIntent.putExtra("rank_4_score", rankTable[4][1]);
    localIntent.putExtra("high_score", highScore);

    startActivityForResult(localIntent, 5);

    for (int j = 0; j < 4; j++) {
      localStringBuilder.append(rankTable[j][0]).append("--").append(rankTable[j][1]).append("--");
    }
    localStringBuilder.append(rankTable[4][0]).append("--").append(rankTable[4][1]);
    GamePrefs.setTotalEnglishScore(localStringBuilder.toString());

    accessBookmark(3, 0);
  }

  /**
   * Checks the current input. A wrong word costs a mistake. A word already played this game only
   * shows the duplicate message. A new word is committed, added as a row for the player, and
   * handed on to nextTurn.
   */
  private void submitWord()
  {
    if (this.hintUsed)
    {
      this.hintLayout.setVisibility(View.INVISIBLE);
      this.hintUsed = false;
    }
    int length;
    try {
      this.inputString = this.inputString.trim();
      length = this.inputString.length();
    } catch (Exception localException) {
      localException.printStackTrace();
      return;
    }
    // A lone required letter is ignored without a penalty.
    if (length < 2) return;

    this.multiVoiceImage.setVisibility(View.INVISIBLE);
    int result = matchInput(this.inputString);
    // Set after matchInput, so the first submission is the one that may choose requiredLetter.
    this.started = 1;
    switch (result)
    {
    case 0:
      DictionaryUtils.playSound(39, this.effectsOn, 1.0F);
      showRelayToast(2);
      this.mistakes += 1;
      updateLifeImage();
      break;
    case 1:
      // 1 means the word has not been played this game.
      if (accessBookmark(0, this.currentIndex) == 1)
      {
        accessBookmark(1, this.currentIndex);
        commitWord();
        if ((this.effectsOn == 1) && (this.sdkLevel > 14))
        {
          SpeechHelper.speak(this.currentWord, 1.0F, 0);
        }
        // Outside practice mode, player rows always use kind 1.
        if (this.practiceMode != 1) this.turnFlag = 1;
        this.rowList.add(new RelayRow(this.turnFlag, "  " + this.currentWord + "  ", " " + this.wordHint + " ", this.exampleText, levelDrawableId(), this.wordIsNew));
        this.requiredLetter = lastCharOf(this.currentWord);
        this.inputText.setText(this.requiredLetter);
        if (!this.rowList.isEmpty()) this.relayList.setSelection(this.rowList.size());
        this.inputString = this.requiredLetter;
        // The shared fields are cleared once the row holds copies of them.
        this.currentWord = "";
        this.wordHint = "";
        this.exampleText = "";
        this.rowAdapter.notifyDataSetChanged();
        nextTurn();
        return;
      }
      DictionaryUtils.playSound(31, this.effectsOn, 1.0F);
      showRelayToast(1);
      break;
    default:
      break;
    }
    // The third mistake ends the game, whether it came from a wrong word, a pass or a timeout, and
    // stops the clock as the pass does.
    if ((this.mistakes > 2) && (this.timerDisabled == 0)) this.timeLimitTimer.cancel();
    if (this.mistakes > 2) finishGame();
  }

  /**
   * Resets the input to requiredLetter and shows the message for kind. Kinds 1 and 2 also play
   * effects 0 and 1.
   */
  private void showRelayToast(int kind)
  {
    this.inputString = this.requiredLetter;
    int messageId;
    switch (kind)
    {
    case 1:
      DictionaryUtils.playEffect(0, this.effectsOn, getBaseContext());
      messageId = com.zalrotro.korea.couple.relayia.R.string.relay_toast_duplicate;
      break;
    case 2:
      DictionaryUtils.playEffect(1, this.effectsOn, getBaseContext());
      messageId = com.zalrotro.korea.couple.relayia.R.string.relay_toast_wrong;
      break;
    case 5:
      messageId = com.zalrotro.korea.couple.relayia.R.string.relay_toast_save;
      break;
    case 6:
      messageId = com.zalrotro.korea.couple.relayia.R.string.relay_toast_cancel;
      break;
    default:
      messageId = 0;
      break;
    }
    DictionaryUtils.createToast(getString(messageId), Toast.LENGTH_SHORT).show();
  }

  /**
   * Must run before initGame, which uses these views. keyButtons[i] is bound to key_i so that
   * keyPermutation positions line up.
   */
  private void bindViews()
  {
    this.keyButtons[0] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_0));
    this.keyButtons[1] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_1));
    this.keyButtons[2] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_2));
    this.keyButtons[3] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_3));
    this.keyButtons[4] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_4));
    this.keyButtons[5] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_5));
    this.keyButtons[6] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_6));
    this.keyButtons[7] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_7));
    this.keyButtons[8] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_8));
    this.keyButtons[9] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_9));
    this.keyButtons[10] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_10));
    this.keyButtons[11] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_11));
    this.keyButtons[12] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_12));
    this.keyButtons[13] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_13));
    this.keyButtons[14] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_14));
    this.keyButtons[15] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_15));
    this.keyButtons[16] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_16));
    this.keyButtons[17] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_17));
    this.keyButtons[18] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_18));
    this.keyButtons[19] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_19));
    this.keyButtons[20] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_20));
    this.keyButtons[21] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_21));
    this.keyButtons[22] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_22));
    this.keyButtons[23] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_23));
    this.keyButtons[24] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_24));
    this.keyButtons[25] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_25));
    this.keyButtons[26] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass));
    this.keyButtons[27] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_back));
    this.keyButtons[28] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_bar));
    this.keyButtons[29] = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_space));

    this.hintButton = ((ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_hint));
    ImageButton inputEnterButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_input_key_enter);
    ImageButton keyboardEnterButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_enter);

    inputEnterButton.setOnClickListener(this.buttonClickListener);

    keyboardEnterButton.setOnClickListener(this.buttonClickListener);

    this.scoreText = ((TextView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_tv_keyboard_score));

    this.hintCountText = ((TextView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_title_hint));

    this.inputText = ((TextView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_tv_keyboard_input));

    this.lifeImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_iv_keyboard_out_count));

    this.levelImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.iv_title_level_img));

    this.relayList = ((ListView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_lv_relay));

    this.multiVoiceImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_multivoice));

    this.multiVoiceImage.setVisibility(View.INVISIBLE);

    this.micImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_title_option));
    this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_off);

    this.backgroundImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.back_image));
    this.animalImage = ((ImageView)findViewById(com.zalrotro.korea.couple.relayia.R.id.back_animal));

    this.backgroundIndex = GamePrefs.getBackColor();

    // The stored index must lie in 0–6 to fit backgroundResources.
    this.backgroundImage.setBackgroundResource(this.backgroundResources[this.backgroundIndex]);

    // nextInt(length - 1) picks 0 to 9, so the last image is reached only through level ups.
    this.animalIndex = new Random().nextInt(this.animalResources.length - 1);
    this.animalImage.setBackgroundResource(this.animalResources[this.animalIndex]);

    this.hintLayout = ((RelativeLayout)findViewById(com.zalrotro.korea.couple.relayia.R.id.hint_layout));
  }

  /**
   * The order matters. The theme is set before super.onCreate, the views and settings before the
   * first word, and the timers are created last. Code that runs earlier must therefore handle null
   * timers.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    setTheme(com.zalrotro.korea.couple.relayia.R.style.Theme_MainA);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);

    setContentView(com.zalrotro.korea.couple.relayia.R.layout.relayenglish_activity);

    this.appContext = AppContext.getContext();

    bindViews();

    initGame();

    this.sdkLevel = Build.VERSION.SDK_INT;

    this.rowList = new ArrayList<>();

    this.rowAdapter = new RelayAdapter(getApplicationContext(), rowLayoutId(), this.rowList);

    this.relayList.setAdapter(this.rowAdapter);

    this.relayList.setOnItemClickListener(this.itemClickListener);

    // Speech input is offered only from API level 9 up.
    if (this.sdkLevel < 9) {
      this.micImage.setVisibility(View.INVISIBLE);

    }
    else {
      prepareSpeech();
    }
    startFirstWord();
    updateKeyboard(this.relayLevel);

    // 31 one-second ticks fill the progress bar. Each expiry adds a mistake and restarts the
    // clock, unless this was the third mistake while finished is 0, in which case the game ends.
    this.timeLimitTimer = new CountDownTimer(31000L, 1000L)
    {
      public void onTick(long millisUntilFinished)
      {
        RelayAloneEng_Activity.this.tickProgress();
      }

      public void onFinish()
      {
        RelayAloneEng_Activity.this.mistakes += 1;

        RelayAloneEng_Activity.this.progressTicks = 0;
        RelayAloneEng_Activity.this.updateLifeImage();

        if ((RelayAloneEng_Activity.this.finished != 0) || (RelayAloneEng_Activity.this.mistakes <= 2))
          RelayAloneEng_Activity.this.timeLimitTimer.start();
        else
          RelayAloneEng_Activity.this.finishGame();
      }
    };
    // Shows "Waiting..." every half second, then lets the computer answer. On success the pass key
    // works again, and when the computer finds no word the game ends.
    this.submitTimer = new CountDownTimer(1500L, 500L)
    {
      public void onTick(long millisUntilFinished)
      {
        RelayAloneEng_Activity.this.inputText.setText("Waiting...");
      }

      public void onFinish()
      {
        if (RelayAloneEng_Activity.this.acceptAnswer()) {
          RelayAloneEng_Activity.this.waitingSubmit = false;
          RelayAloneEng_Activity.this.findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass).setEnabled(true);
        }
        else {
          RelayAloneEng_Activity.this.finishGame();
        }
      }
    };
    // The short delay lets "Waiting..." show before the word search runs.
    this.hintTimer = new CountDownTimer(300L, 100L)
    {
      public void onTick(long millisUntilFinished)
      {
      }

      public void onFinish()
      {
        RelayAloneEng_Activity.this.showHint(RelayAloneEng_Activity.this.requiredLetter);
      }
    };
    // Each tap moves to the next surviving speech result, wrapping at resultCount, and puts it in
    // the input.
    this.multiVoiceImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (RelayAloneEng_Activity.this.resultCount > 0) {
          RelayAloneEng_Activity.this.resultCursor = (RelayAloneEng_Activity.this.resultCursor + 1) % RelayAloneEng_Activity.this.resultCount;
          RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.recognizedResults[RelayAloneEng_Activity.this.resultCursor];
          RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
        }
      }
    });
    // Opens the recognizer at most once at a time. Results come back through onActivityResult with
    // speechRequestCode.
    this.micImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (RelayAloneEng_Activity.this.speechActive) return;
        RelayAloneEng_Activity.this.resultCount = 0;

        // Stops onResume from replacing the input with requiredLetter when the recognizer returns.
        RelayAloneEng_Activity.this.speechRequested = true;

        RelayAloneEng_Activity.this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_on);
        try
        {
          if (!RelayAloneEng_Activity.this.speechActive)
          {
            RelayAloneEng_Activity.this.speechActive = true;
            RelayAloneEng_Activity.this.startActivityForResult(RelayAloneEng_Activity.this.speechIntent, RelayAloneEng_Activity.this.speechRequestCode);
          }
        }
        catch (Exception localException) {
          localException.printStackTrace();
          RelayAloneEng_Activity.this.speechActive = false;
          RelayAloneEng_Activity.this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_off);
        }
      }
    });
    // Allows one hint per submission, and only after the game has started. Non-premium users also
    // need DictionaryUtils.hasRemainingUses and at least one word played, or they get the hint
    // dialog. With points left, the pending computer answer and the clock are stopped, and
    // hintTimer runs the search.
    this.hintButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (RelayAloneEng_Activity.this.started == 0)
        {
          DictionaryUtils.createToast(RelayAloneEng_Activity.this.getString(com.zalrotro.korea.couple.relayia.R.string.startgame), Toast.LENGTH_SHORT).show();
          return;
        }if (RelayAloneEng_Activity.this.hintUsed == true)
        {
          DictionaryUtils.createToast(RelayAloneEng_Activity.this.getString(com.zalrotro.korea.couple.relayia.R.string.alreadyclick), Toast.LENGTH_SHORT).show();
          return;
        }

        RelayAloneEng_Activity.this.hintUsed = true;

        RelayAloneEng_Activity.this.speechRequested = false;

        if (RelayPrefs.isPremiumUser() == false)
        {
          if ((DictionaryUtils.hasRemainingUses()) && (RelayAloneEng_Activity.this.wordsSolved > 0))
          {
            if (RelayAloneEng_Activity.this.hintCount <= 0)
            {
              DictionaryUtils.createToast(RelayAloneEng_Activity.this.getString(com.zalrotro.korea.couple.relayia.R.string.useupmsg), Toast.LENGTH_SHORT).show();

              // hintUsed is cleared when no hint runs, so the player can ask again.
              RelayAloneEng_Activity.this.hintUsed = false;
            }
            else
            {
              RelayAloneEng_Activity.this.submitTimer.cancel();
              RelayAloneEng_Activity.this.inputText.setText("Waiting...");

              if (RelayAloneEng_Activity.this.timerDisabled == 0) RelayAloneEng_Activity.this.timeLimitTimer.cancel();
              RelayAloneEng_Activity.this.hintTimer.start();
            }
          } else {
            String str = RelayAloneEng_Activity.this.getString(com.zalrotro.korea.couple.relayia.R.string.useuphint);
            Intent localIntent = new Intent();
            localIntent.setClass(AppContext.getContext(), Exit_Activity.class);
            localIntent.putExtra("extras_dialog_type", 11);
            localIntent.putExtra("hintnum", String.valueOf(RelayAloneEng_Activity.this.hintCount));
            localIntent.putExtra("hint", str);
            RelayAloneEng_Activity.this.startActivityForResult(localIntent, 11);

            RelayAloneEng_Activity.this.hintUsed = false;
          }
        } else if (RelayAloneEng_Activity.this.hintCount <= 0)
        {
          DictionaryUtils.createToast(RelayAloneEng_Activity.this.getString(com.zalrotro.korea.couple.relayia.R.string.useupmsg), Toast.LENGTH_SHORT).show();

          RelayAloneEng_Activity.this.hintUsed = false;
        }
        else
        {
          RelayAloneEng_Activity.this.submitTimer.cancel();
          RelayAloneEng_Activity.this.inputText.setText("Waiting...");

          if (RelayAloneEng_Activity.this.timerDisabled == 0) RelayAloneEng_Activity.this.timeLimitTimer.cancel();
          RelayAloneEng_Activity.this.hintTimer.start();
        }

        RelayAloneEng_Activity.this.onPause();
      }
    });
    // Each tap steps to the next background, wrapping after the seventh, and saves the choice.
    this.lifeImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        RelayAloneEng_Activity.this.backgroundIndex = (RelayAloneEng_Activity.this.backgroundIndex + 1) % RelayAloneEng_Activity.this.backgroundResources.length;

        GamePrefs.setBackColor(RelayAloneEng_Activity.this.backgroundIndex);
        RelayAloneEng_Activity.this.backgroundImage.setBackgroundResource(RelayAloneEng_Activity.this.backgroundResources[RelayAloneEng_Activity.this.backgroundIndex]);
      }
    });
    // Tapping the input discards what was typed and leaves only the required letter.
    this.inputText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.requiredLetter;
        RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
      }
    });
    // One listener serves all 30 keys and tells them apart by view id.
    for (int i = 0; i < 30; i++)
      this.keyButtons[i].setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          switch (view.getId())
          {
          case com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_back:
            try
            {
              // The first character is kept, and a press at one character plays effect 0 instead.
              if (RelayAloneEng_Activity.this.inputString.length() > 1) RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.inputString.substring(0, RelayAloneEng_Activity.this.inputString.length() - 1); else {
                DictionaryUtils.playEffect(0, RelayAloneEng_Activity.this.effectsOn, RelayAloneEng_Activity.this.getBaseContext());
              }
            }
            catch (Exception localException) {
              localException.printStackTrace();
            }
            RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
            break;
          case com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_bar:
            // Input is limited to 22 characters.
            if (RelayAloneEng_Activity.this.inputString.length() >= 22) return;
            RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.inputString + "-";
            RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
            break;
          // A pass is refused while a computer reply is pending outside practice mode. It costs
          // relayLevel × 5 × scoreMultiplier × bonusMultiplier points, so 40 at level 2 with both
          // multipliers at 2, plus one mistake. Outside practice mode the computer then answers
          // the same letter.
          case com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass:
            if ((RelayAloneEng_Activity.this.waitingSubmit) && (RelayAloneEng_Activity.this.practiceMode != 1)) return;
            RelayAloneEng_Activity.this.findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass).setEnabled(true);

            RelayAloneEng_Activity.this.scores[RelayAloneEng_Activity.this.turnIndex] -= RelayAloneEng_Activity.this.relayLevel * 5 * RelayAloneEng_Activity.this.scoreMultiplier * RelayAloneEng_Activity.this.bonusMultiplier;

            // The computer's reply is then scored to scores[0], and commitWord hands the turn back
            // to the player.
            if (RelayAloneEng_Activity.this.practiceMode != 1) RelayAloneEng_Activity.this.turnIndex = 0;
            RelayAloneEng_Activity.this.mistakes += 1;
            if (RelayAloneEng_Activity.this.mistakes == 3)
            {
              RelayAloneEng_Activity.this.findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass).setEnabled(false);
              if (RelayAloneEng_Activity.this.timerDisabled == 0) RelayAloneEng_Activity.this.timeLimitTimer.cancel();
              RelayAloneEng_Activity.this.finishGame();
            }
            else {
              if (RelayAloneEng_Activity.this.practiceMode == 1)
              {
                RelayAloneEng_Activity.this.turnIndex = (RelayAloneEng_Activity.this.turnIndex + 1) % 2;
                RelayAloneEng_Activity.this.scoreText.setText(String.valueOf(RelayAloneEng_Activity.this.scores[1]));
              } else {
                RelayAloneEng_Activity.this.waitingSubmit = true;
                RelayAloneEng_Activity.this.findViewById(com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_pass).setEnabled(false);

                RelayAloneEng_Activity.this.inputText.setText("Waiting...");
              }
              RelayAloneEng_Activity.this.updateLifeImage();
              RelayAloneEng_Activity.this.nextTurn();
            }

            break;
          case com.zalrotro.korea.couple.relayia.R.id.g_ib_keyboard_key_space:
            if (RelayAloneEng_Activity.this.inputString.length() >= 22) return;
            RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.inputString + " ";
            RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
            break;
          default:
            if (RelayAloneEng_Activity.this.inputString == null)
            {
              RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.requiredLetter;
              RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
            }
            if (RelayAloneEng_Activity.this.inputString == null) RelayAloneEng_Activity.this.inputString = "";

            if (RelayAloneEng_Activity.this.inputString.length() >= 22) return;

            view.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(), com.zalrotro.korea.couple.relayia.R.anim.size_large_ani));

            // Finds the letter index of the pressed key and appends the character
            // DictionaryUtils.toChar gives for j + 97.
            for (int j = 0; j < 26; j++)
            {
              if (view.getId() != RelayAloneEng_Activity.this.keyIds[j])
                continue;
              String letter = String.valueOf(DictionaryUtils.toChar(j + 97));

              RelayAloneEng_Activity.this.inputString = RelayAloneEng_Activity.this.inputString + letter;
            }

            break;
          }

          // While a computer reply is pending, typed letters still change inputString but are not
          // shown.
          if ((RelayAloneEng_Activity.this.practiceMode == 1) || (!RelayAloneEng_Activity.this.waitingSubmit))
            RelayAloneEng_Activity.this.inputText.setText(RelayAloneEng_Activity.this.inputString);
        }
      });
  }

  public void finish()
  {
    super.finish();
  }

  /**
   * Stops every timer and drops the references. rowAdapter.clear() also empties rowList, which is
   * the same list object.
   */
  protected void onDestroy()
  {
    ScreenUtils.recycle(getWindow().getDecorView());
    this.rowAdapter.clear();
    if (this.timerDisabled == 0) this.timeLimitTimer.cancel();
    this.submitTimer.cancel();
    if (this.hintTimer != null) {
      this.hintTimer.cancel();
      this.hintTimer = null;
    }
    this.speechIntent = null;
    this.timeLimitTimer = null;
    this.submitTimer = null;
    this.keyButtons = null;
    System.gc();

    this.rowAdapter = null;

    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
  {
    // Once finished is 1, key events are passed on unhandled.
    if (this.finished == 1)
    {
      return false;
    }

    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Before the first submission, back closes at once. Afterwards the exit dialog (request 2)
      // asks first. Back is consumed here, so that its release does not close the screen too.
      if (this.started == 0) finish();
      else showExitDialog();
      return true;
    }

    return super.onKeyDown(keyCode, keyEvent);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 999 is speech input. Error codes 0–10 pick a message from
    // stt_errorlist, and anything else uses entry 10.
    if (requestCode == this.speechRequestCode) {
      if (resultCode == RESULT_OK) {
        handleSpeechResults(data);
      }
      else {
        String message;
        if ((resultCode <= 10) && (resultCode >= 0)) message = this.speechErrors[resultCode];
        else message = this.speechErrors[10];

        this.speechActive = false;
        this.micImage.setImageResource(com.zalrotro.korea.couple.relayia.R.drawable.mike_off);
        DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
      }
      return;
    }
    // Dialog results count only when the result is OK, except that a ranking screen closed any
    // other way also closes this screen.
    if (resultCode == RESULT_OK) {
      switch (requestCode)
      {
      case 2:
        finish();
        break;
      // The ranking screen closed with OK. If it asks for the point dialog, that request is passed
      // on with RESULT_CANCELED and the screen closes. Otherwise all per-game state is reset and a
      // new game starts with a computer word.
      case 5:
        if (data.getBooleanExtra("point_dialog", false)) {
          Intent resultIntent = new Intent();
          resultIntent.putExtra("point_dialog", true);
          setResult(RESULT_CANCELED, resultIntent);
          finish();
          return;
        }

        this.rowAdapter.clear();

        if (this.timerDisabled == 0) this.timeLimitTimer.cancel();

        this.wordsSolved = 0;
        // Reloads the saved flags and clears this game's used flags before the new start word is
        // chosen.
        accessBookmark(2, 0);
        if ((RelayPrefs.isPremiumUser() == true) && (this.hintCount < this.minHintCount))
        {
          this.hintCount = this.minHintCount;
        }
        this.started = 0;
        this.finished = 0;
        this.turnIndex = 0;
        this.scores[0] = 0;
        this.scores[1] = 0;
        this.scoreText.setText("0");
        this.mistakes = 0;
        this.waitingSubmit = false;
        updateLifeImage();

        this.progressTicks = 0;
        this.relayLevel = this.startRound;
        this.timeProgressBar.setProgress(this.progressTicks);

        this.roundCounter = 0;
        for (int i = 0; i < 26; i++) this.letterUsage[i] = 0;
        for (int i = 0; i < 55412; i++) this.usedBytes[i] = 0;

        this.requiredLetter = "";
        this.inputString = "";
        this.inputText.setText(this.inputString);

        if (this.practiceMode == 1) {
          return;
        }
        int position = randomStart();
        this.currentIndex = this.candidateIndexes[position];
        // wordsSolved was just reset to 0, so runStep(0) accepts the first entry and the loop ends
        // at once.
        while (runStep(0, "0null") == 0) {
          position++;
          this.currentIndex = this.candidateIndexes[position];
        }
        if (accessBookmark(0, this.currentIndex) == 1) {
          accessBookmark(1, this.currentIndex);
          // The start word is scored for the computer (turnIndex 0), and the turn passes to the
          // player.
          commitWord();
        }

        if ((this.effectsOn == 1) && (this.sdkLevel > 14))
        {
          SpeechHelper.speak(this.currentWord, 1.0F, 0);
        }
        this.rowList.add(new RelayRow(0, "  " + this.currentWord + "  ", " " + this.wordHint + " ", this.exampleText, levelDrawableId(), this.wordIsNew));

        this.requiredLetter = lastCharOf(this.currentWord);
        this.inputString = this.requiredLetter;

        updateKeyboard(this.relayLevel);
        break;
      default:
        break;
      }
    }
    else if (requestCode == 5) {
      finish();
    }
  }

  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Each return to the screen resets the input to the required letter, unless speech input is
   * being used.
   */
  protected void onResume()
  {
    super.onResume();
    if (!this.speechRequested) {
      this.inputString = this.requiredLetter;
      this.inputText.setText(this.inputString);
    }
  }

  /**
   * Before the first submission any first letter is allowed, and it becomes requiredLetter. Returns 1
   * only when the first letter matches and the word is found in the dictionary.
   */
  private int matchInput(String input)
  {
    int result = 0;

    if (this.started == 0) this.requiredLetter = input.substring(0, 1);

    if (this.requiredLetter.equalsIgnoreCase(input.substring(0, 1)))
    {
      this.currentWord = input.trim();
      result = selectWordIndex(input);
    }
    return result;
  }

  /**
   * Finds the dictionary number of word. Any number of 1 or more counts as a match, and the entry
   * is then loaded into the shared fields. runStep's result is ignored here.
   */
  private int selectWordIndex(String word)
  {
    int result = 0;
    int wordNo = DictionaryUtils.lookupVocaIndex(word);

    if (wordNo >= 1)
    {
      this.currentIndex = wordNo;

      result = 1;

      runStep(0, word);
    }
    return result;
  }

  // 0: load the current word, 1: resolve the word hash, 2: pick the computer's word, 3: load the start word
  private int runStep(int step, String word)
  {
    switch (step)
    {
    case 0:
      this.currentWord = DictionaryUtils.readVocaWord(this.currentIndex);
      if (this.currentWord == null) this.currentWord = "";
      String[] record = FixedWidthRecordParser.parseRecord(DictionaryUtils.readVocaEntry(this.currentIndex));
      // Accepts the entry only when it spells word, except before any word is solved, when
      // it takes whatever entry is there.
      if (word.equalsIgnoreCase(this.currentWord))
        this.exampleText = record[7];
      else if (this.wordsSolved == 0)
        this.exampleText = record[7];
      else
        return 0;
      this.wordHint = readWordHint(this.currentIndex);

      break;
    case 1:
      // pair[0] is the word number stored at the slot, and pair[1] is the probe-again flag
      // returned to validateWord.
      int[] pair = DictionaryUtils.readVocaPair(this.hashSlot);
      this.currentIndex = pair[0];

      return pair[1];
    case 2:
      // For x and y the reply comes from the wordIndexes list instead.
      boolean xOrY = (word.equalsIgnoreCase("x")) || (word.equalsIgnoreCase("y"));

      if (!xOrY)
      {
        boolean useCandidates = true;
        // Two passes: first over candidateIndexes from a random position 0–199 up to
        // candidateCount, then over every word number from 3 up to 90000.
        for (int m = 0; m < 2; m++)
        {
          int start;
          int end;
          if (m != 0)
          {
            start = 3;
            end = 90000;
            useCandidates = false;
          }
          else {
            start = new Random().nextInt(200);
            end = this.candidateCount;
          }
          for (int inx = start; inx < end; inx++)
          {
            int wrdInx = inx;

            if (useCandidates) wrdInx = this.candidateIndexes[inx];
            this.currentWord = DictionaryUtils.readVocaWord(wrdInx);
            int vocaIndex = DictionaryUtils.readVocaIndex(wrdInx);
            if (this.currentWord == null) this.currentWord = "";

            // For the first 20 words of a game, the computer skips words ending in x or y. Its
            // lastCharOf calls also rewrite inputText while it searches.
            if (this.wordsSolved < 20)
            {
              String endLetter = "a";
              if (this.currentWord.length() > 1) endLetter = lastCharOf(this.currentWord);
              if ((endLetter.equalsIgnoreCase("x")) || (endLetter.equalsIgnoreCase("y"))) vocaIndex = 8;

            }
            if ((vocaIndex == 8) || (word.equalsIgnoreCase(this.currentWord.substring(0, 1)) == false)) {
              continue;
            }
            // Words already played in this game are skipped.
            if (accessBookmark(0, wrdInx) != 1)
              continue;
            int lastLetterIndex = lastCharOf(this.currentWord).substring(0, 1).charAt(0) - 'a';
            if ((lastLetterIndex < 0) || (lastLetterIndex > 25)) lastLetterIndex = 26;
            // limit how often the same end letter is handed back at low levels
            if ((this.letterUsage[lastLetterIndex] < 1) || ((this.letterUsage[lastLetterIndex] < 2) && (this.relayLevel > 5) && (this.relayLevel < 10)) || (this.relayLevel > 9))
            {
              accessBookmark(1, wrdInx);

              // Commits the reply for the computer and hands the turn to the player.
              commitWord();
              this.letterUsage[lastLetterIndex] += 1;
              String[] vocaFields = FixedWidthRecordParser.parseRecord(DictionaryUtils.readVocaEntry(wrdInx));
              this.exampleText = vocaFields[7];

              this.wordHint = readWordHint(wrdInx);
              return 1;
            }
            this.usedBytes[wrdInx - 1] = 0;
          }

        }

        return 0;
      }

      // The x/y list is scanned from its start, with the same x/y ending rule and used-word check.
      for (int firstWordIndex = 0; firstWordIndex < 1334; firstWordIndex++)
      {
        this.currentWord = DictionaryUtils.readVocaWord(this.wordIndexes[firstWordIndex]);
        int vocaIndex = DictionaryUtils.readVocaIndex(this.wordIndexes[firstWordIndex]);
        if (this.currentWord == null) this.currentWord = "";

        if (this.wordsSolved < 20)
        {
          String endLetter = "a";
          if (this.currentWord.length() > 1) endLetter = this.currentWord.substring(this.currentWord.length() - 1);
          if ((endLetter.equalsIgnoreCase("x")) || (endLetter.equalsIgnoreCase("y"))) vocaIndex = 8;
        }
        if ((vocaIndex == 8) || (word.equalsIgnoreCase(this.currentWord.substring(0, 1)) == false))
          continue;
        vocaIndex = accessBookmark(0, this.wordIndexes[firstWordIndex]);
        if (vocaIndex != 1)
          continue;
        accessBookmark(1, this.wordIndexes[firstWordIndex]);
        commitWord();
        String[] vocaFields = FixedWidthRecordParser.parseRecord(DictionaryUtils.readVocaEntry(this.wordIndexes[firstWordIndex]));
        this.exampleText = vocaFields[7];

        this.wordHint = readWordHint(this.wordIndexes[firstWordIndex]);
        return 1;
      }
      return 0;
    case 3:
      // Reads the hint before the word. Entries shorter than 2 characters return 0, and
      // startFirstWord then moves to the next candidate.
      this.wordHint = readWordHint(this.currentIndex);
      this.currentWord = DictionaryUtils.readVocaWord(this.currentIndex);
      if (this.currentWord == null) this.currentWord = " ";
      if (this.currentWord.length() < 2)
        return 0;
      break;
    default:
      break;
    }

    // Steps 0 and 3 report success here. Step 0 returns 0 early on a mismatch.
    return 1;
  }
}
