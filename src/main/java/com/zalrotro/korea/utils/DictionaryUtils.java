/*
 * Reads fixed-width records from data files under the app's files directory and decodes them as
 * KSC5601 text, UTF-8 text or decimal numbers, alongside helpers for the relay point balance,
 * toasts, voice and effect playback, the rank table and the network check. Records are numbered
 * from 1, so record n starts at (n - 1) times the record size. The search helpers (binary, linear
 * and hash) call the record readers once per probe, and each such read opens and closes its file.
 * Most readers catch read failures, print them and fall back to an all-zero buffer, an empty
 * string or 0. The sound helpers keep the player and effect pool they last started in static
 * fields.
 */
package com.zalrotro.korea.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class DictionaryUtils {
	/**
	 * Gives the UTF-16 code unit of the character, used by shiftChars to do arithmetic on it.
	 */
	private static int charCode(char c) {
		return c;
	}

	/**
	 * The cast keeps the low 16 bits, so a code of -1 wraps to the character U+FFFF.
	 */
	public static char toChar(int code) {
		return (char) code;
	}

	/**
	 * Used repeatedly in the relay word app.
	 */
	public static boolean hasRemainingUses() {

		// True while the stored balance is at least one point.
		return (RelayPrefs.getRelayPoint() >= 1);
	}

	/**
	 * Used to deduct from the remaining usage of the relay word app.
	 */
	public static void consumeUse(int cnt) {

		// A deduction happens only while at least one point is left, and the whole count is taken,
		// so a balance of 1 with cnt 3 becomes -2; after that hasRemainingUses is false and later
		// calls change nothing.
		int remainPoint = RelayPrefs.getRelayPoint();
		if(remainPoint >= 1){
			remainPoint -= cnt;
			RelayPrefs.setRelayPoint(remainPoint);
		}
	}

	

	/**
	 * Binary search over the relay word file, returns zero if the word doesn't exist.
	 */

	public static int binarySearchKorean(String selectWord,int firstIndex,int lastIndex) {

		// Records are compared with String.compareTo, so the halving only finds a word if the file
		// is sorted in that order. Tracing firstIndex 1 and lastIndex 10 with a word greater than
		// record 5: firstIndex becomes 5, the midpoint 7, and so on until the two bounds are
		// adjacent.
		int midNumber = (lastIndex + firstIndex) / 2;
		int compareWord = selectWord.compareTo(readRelayWord(midNumber));
		while (compareWord != 0) {
			if (compareWord < 0) {
				lastIndex = midNumber;
			} else {
				firstIndex = midNumber;
			}
			midNumber = (lastIndex + firstIndex) / 2;
			compareWord = selectWord.compareTo(readRelayWord(midNumber));
			// Besides a match, the loop only ends when the midpoint equals firstIndex.
			if (midNumber == firstIndex) {
				break;
			}

		}
		// Index 0 never names a record, because records start at 1, so 0 can mark a word that
		// wasn't found.
		if (compareWord != 0) {
			midNumber =  0;
		}
		return midNumber;
	}
	/**
	 * Builds a custom toast.
	 */
	@SuppressLint("InflateParams")
	public static Toast createToast(String toastMsg, int duration) {
		// The layout is inflated with no parent, which is what the lint suppression covers; the
		// message goes into its zalrotro_toast text view.
		LayoutInflater inflater = (LayoutInflater) AppContext.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout, null);

		TextView toastText = (TextView) layout.findViewById(R.id.zalrotro_toast);
		toastText.setText(toastMsg);

		Toast toast = new Toast(AppContext.getContext());
		// The toast is centred horizontally and moved 175 pixels on the y axis.
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 175); 
		toast.setDuration(duration);
		toast.setView(layout); 
		return toast;
	}

	/**
	 * Reads a two-byte entry from first.dat.
	 */
	public static String readFirstEntry(int textIndex) {

		// Each record of first.dat is two bytes, so index 1 reads bytes 0 and 1 and index 3 reads
		// bytes 4 and 5.
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		byte[] furnishedByte = new byte[2]; 
		byte[] emptyBytes = new byte[2]; 
		String filePath = cWorkDir + "/Zalrotro/korData/first.dat";
		RandomAccessFile cData = null;
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(textIndex * 2 - 2);
			cData.read(furnishedByte, 0, 2);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Zero bytes decode to NUL characters, which trimming removes, so a failed read
			// returns an empty string.
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		String returnVal = DictionaryUtils.decodeKsc(furnishedByte, 0, 1);
		try{
			returnVal = returnVal.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnVal;
	}

	/**
	 * Reads a fixed-size record from a word data file.
	 *@param language selects the data file
	 */
	public static String readWord(int wordIndex, int language) {

		// The language code picks both the file and the record size. Codes not in the switch leave
		// an empty path and a size of zero, so the open fails and the method returns an empty
		// string.
		String filePath = "";

		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		int byteCnt = 0;

		// The three tables are parallel, eight entries each: the i-th marker symbol is replaced by
		// the i-th English letter for language 1 or by the i-th Korean entry for language 3.
		String[] konglish = {"^", "_", "#", "$", "&", "{", "}", "@" }; 
		String[] korean = {"\uad6c", "\ub2e4", "\uac00", "\uc9c0", "\uae30", "\uc774", "\uc790", "\uc0ac" };
		String[] english = {"a", "e", "u", "o", "i","y","l","s" };

		switch (language) {
		case 0:
			filePath = cWorkDir + "/Zalrotro/wordDir/china.dat";
			byteCnt = 50;
			break;
		case 1:
			filePath = cWorkDir + "/Zalrotro/wordDir/english.dat";
			byteCnt = 100;
			break;

		case 2:
			filePath = cWorkDir + "/Zalrotro/wordDir/hanjaword.dat";
			byteCnt = 50;
			break;

		case 3:
			filePath = cWorkDir + "/Zalrotro/wordDir/explain.dat";
			byteCnt = 150;
			break;

		case 5:
			filePath = cWorkDir + "/Zalrotro/wordDir/hanjaname.dat";
			byteCnt = 50;
			break;

		case 6:
			filePath = cWorkDir + "/Zalrotro/wordDir/explainextra.dat";
			byteCnt = 150;
			break;
		case 8:
			filePath = cWorkDir + "/Zalrotro/wordDir/englishname.dat";
			byteCnt = 80;
			break;
		}
		byte[] furnishedByte = new byte[byteCnt];
		byte[] emptyBytes = new byte[byteCnt];
		String text = "";
		RandomAccessFile cData = null;
		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			// With english.dat's 100-byte records, index 3 starts at offset 200.
			cData.seek(wordIndex * byteCnt - byteCnt);
			cData.read(furnishedByte, 0, byteCnt);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}

		// Chinese characters apply utf8 encoding
		if (language == 2 || language == 0 || language == 5) {
			text = decodeUtf8(furnishedByte, 0, byteCnt - 1).trim();
			int strLen = text.length();
			if (strLen < 1) {
				// A blank UTF-8 record returns a single space rather than an empty string.
				return " ";
			}
			// For languages 0 and 2 the characters are put back in order: "AB" becomes "BA", "ABC"
			// becomes "CBA", and "ABCD" becomes "CABD". A single character stays as it is, and
			// language 5 is never reordered.
			if (language != 5) {
				String firstStr = text.substring(0, 1);
				String midString = "";
				String endString = "";
				switch (strLen) {

				case 0:
					break;

				case 1:
					break;

				case 2:
					midString = text.substring(1, 2);
					text = midString + firstStr;
					break;

				case 3:
					midString = text.substring(strLen - 1, strLen);
					endString = text.substring(1, strLen - 1);
					text = midString + endString + firstStr;
					break;
				default:
					midString = text.substring(0, strLen - 2);
					String medString = text.substring(strLen - 2,
							strLen - 1);
					endString = text.substring(strLen - 1, strLen);
					text = medString + midString + endString;
					break;
				}
			}
		} else {
			// All other languages are stored as KSC5601, and only languages 1 and 3 have marker
			// symbols to replace.
			text = decodeKsc(furnishedByte, 0, byteCnt - 1);
			switch (language) {

			case 1:
				for (int i = 0; i < konglish.length; i++) {
					text = text.replace(konglish[i], english[i]);
				}
				break;
			case 3:
				for (int i = 0; i < konglish.length; i++) {
					text = text.replace(konglish[i], korean[i]);
				}
				break;
			}
		}

		try{
			text = text.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Decodes a word by shifting each of its first nine characters down by one.
	 */
	public static String shiftChars(String wordSrc) {

		// Each of the first nine characters is moved one code down and the rest are copied
		// unchanged, so "bqqmf" becomes "apple" and a 12-character word keeps its last three
		// characters as stored. Null and empty input return an empty string.
		String returnString = "";
		if (wordSrc == null) {
			wordSrc = "";
		}
		if (!TextUtils.isEmpty(wordSrc)) {
			int length = wordSrc.length();
			if (length < 9) {
				for (int i = 0; i < wordSrc.length(); i++) {
					returnString += Character
							.toString(toChar(charCode(wordSrc.substring(i,i + 1).charAt(0)) - 1));
				}
			} else {
				for (int i = 0; i < wordSrc.length(); i++) {
					returnString += Character
							.toString(toChar(charCode(wordSrc.substring(i,i + 1).charAt(0)) - 1));
					// At a length of exactly 9 the appended tail substring(9, 9) is empty, so the
					// result is the nine shifted characters.
					if (i == 8) {
						returnString += wordSrc.substring(9, wordSrc.length());
						return returnString;
					}
				}
			}
		}
		return returnString;
	}

	/**
	 * Decode KSC5601 bytes to a Unicode String.
	 */
	public static String decodeKsc(byte[] bytes, int sByte, int eByte) {

		byte[] rangeBytes;
		try {
			// The range is inclusive, so (0, 7) copies eight bytes. Any exception, such as an
			// index outside the array or an unsupported charset, returns an empty string, and the
			// result is trimmed so that padding spaces and NULs are dropped.
			rangeBytes = new byte[eByte - sByte + 1];
			for (int i = sByte; i <= eByte; i++) {
				rangeBytes[i - sByte] = bytes[i];
			}
			return (new String(rangeBytes, "KSC5601")).trim();
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Decode UTF-8 bytes to a Unicode String.
	 */
	private static String decodeUtf8(byte[] bytes, int sByte, int eByte) {

		byte[] rangeBytes;
		try {
			// Uses the same inclusive range and the same empty-string fallback as decodeKsc, but
			// decodes as UTF-8.
			rangeBytes = new byte[eByte - sByte + 1];
			for (int i = sByte; i <= eByte; i++) {
				rangeBytes[i - sByte] = bytes[i];
			}

			return (new String(rangeBytes, "UTF-8")).trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** The voice clip last started, held so that it is not collected before it ends. */
	private static MediaPlayer voicePlayer;

	/**
	 * Read voice data.
	 * @param soundIndex
	 */
	public static void playSound(int soundIndex, int audioIndex, float volume) {

		// An audioIndex of 0 turns voice playback off, so the method returns before touching any
		// file.
		if (audioIndex == 0) {
			return;
		}
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String soundDir = cWorkDir + "/Zalrotro/sound/";
		String sumFilePath = soundDir + "sound.sum";
		String indexFilePath = soundDir + "sound.idx";
		String outFilePath = soundDir + "sound.mp3";

		// The clip file is rebuilt on every call, so the previous one is deleted first.
		File file = new File(outFilePath);
		file.delete();
		int endChunk = 0;
		int startChunk = 0;
		try {
			byte[] entryBytes = new byte[8];

			RandomAccessFile index = new RandomAccessFile(indexFilePath, "r");
			// The 8-byte entry at soundIndex gives the end chunk and the entry before it gives the
			// start chunk. The clip is chunks [startChunk, endChunk) of 10000 bytes each.
			// soundIndex 1 seeks to -8 and throws.
			index.seek((soundIndex - 1) * 8);
			index.read(entryBytes, 0, 8);
			// Index entries are eight bytes of decimal text. decodeKsc trims their padding so that
			// Integer.valueOf can parse them.
			endChunk = Integer.valueOf(decodeKsc(entryBytes, 0, 7));

			index.seek((soundIndex - 2) * 8);
			index.read(entryBytes, 0, 8);
			startChunk = Integer.valueOf(decodeKsc(entryBytes, 0, 7));

			index.close();

			// Traced with startChunk 12 and endChunk 15: chunks are read at offsets 120000, 130000
			// and 140000 and written at 0, 10000 and 20000, giving a 30000-byte clip.
			byte[] chunkBytes = new byte[10000];

			RandomAccessFile total = new RandomAccessFile(sumFilePath, "r");
			RandomAccessFile out = new RandomAccessFile(outFilePath, "rw");

			for (int i = startChunk; i < endChunk; i++) {
				total.seek(i * 10000);
				total.read(chunkBytes, 0, 10000);
				out.seek((i - startChunk) * 10000);
				out.write(chunkBytes);
			}
			total.close();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Playback is tried even if the extraction failed; the player errors below are printed and
		// not passed on.
		try {
			mPlayer.setDataSource(outFilePath);
			mPlayer.prepare();
			// The clip's player is released when it has played to its end, and held till then.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mPlayer.start();
			voicePlayer = mPlayer;
			// The volume is set for both channels after playback has started.
			mPlayer.setVolume(volume, volume);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// A player that never got as far as playing is released here, and a playing one is
		// released by its completion listener.
		if (!mPlayer.isPlaying())
			mPlayer.release();
	}

	/** The pool of the effect last played, released when the next effect is ready. */
	private static SoundPool effectPool;

	/**
	 * Plays an effect once its pool has loaded it (a sample played before that is not ready and
	 * stays silent), and releases the pool of the effect before.
	 */
	private static SoundPool.OnLoadCompleteListener effectLoaded = new SoundPool.OnLoadCompleteListener() {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// The new pool replaces the one before only once its sample has loaded, so a pool is
			// released after the next one is ready.
			if (effectPool != null)
				effectPool.release();
			effectPool = soundPool;
			// Plays at half volume on both channels, priority 0, with no loop, at rate 2, the
			// fastest rate SoundPool allows, which doubles the speed.
			soundPool.play(sampleId, (float) 0.5, (float) 0.5, 0, 0, (float) 2);
		}
	};

	/**
	 * Play a sound effect.
	 * @param whichEffect
	 * @param settingEffect
	 * @param context
	 */
	public static void playEffect(int whichEffect, int settingEffect,
			Context context) {

		// Effects play only when settingEffect is exactly 1. A whichEffect outside 0 to 2 plays
		// nothing, and each call builds a new pool whose listener plays the sample once it has
		// loaded.
		if (settingEffect == 1) {
			switch (whichEffect) {
			// Ding
			case 0:
				SoundPool pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
				pool.setOnLoadCompleteListener(effectLoaded);
				pool.load(context, R.raw.ding, 1);
				pool.stop(5);
				break;
				// Bomb
			case 1:
				pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
				pool.setOnLoadCompleteListener(effectLoaded);
				pool.load(context, R.raw.bomb, 1);
				pool.stop(5);
				break;
				// Click
			case 2:
				pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
				pool.setOnLoadCompleteListener(effectLoaded);
				pool.load(context, R.raw.click, 1);
				pool.stop(2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Read the entire Korean character table.
	 */
	public static String[] loadCharList(){
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/korData/char.dat";
		byte[] recordBytes = new byte[2];
		RandomAccessFile resFile;
		String[] totalKor;
		int totalSpace = 0;

		try {
			resFile = new RandomAccessFile(filePath, "r");
			// The count rounds up, so a 5-byte file gives 3 entries.
			totalSpace = (int) (resFile.length() + 1) / 2;
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the length could not be read the count stays 0 and an empty array is returned. A
		// failure inside the loop leaves the remaining entries null.
		totalKor = new String[totalSpace];
		try {
			resFile = new RandomAccessFile(filePath, "r");
			for (int i = 0; i < totalSpace; i++) {
				resFile.seek(i * 2);
				resFile.read(recordBytes, 0, 2);
				totalKor[i] = decodeKsc(recordBytes, 0, 1);
				totalKor[i] = totalKor[i].trim();
			}
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return totalKor;

	}
	/**
	 * Does the same as loadCharList but reads char2.dat, with the same rounding, fallbacks and
	 * trimming.
	 */
	public static String[] loadCharList2(){
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/korData/char2.dat";
		byte[] recordBytes = new byte[2];
		RandomAccessFile resFile;
		String[] totalKor;
		int totalSpace = 0;

		try {
			resFile = new RandomAccessFile(filePath, "r");
			totalSpace = (int) (resFile.length() + 1) / 2;
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		totalKor = new String[totalSpace];
		try {
			resFile = new RandomAccessFile(filePath, "r");
			for (int i = 0; i < totalSpace; i++) {
				resFile.seek(i * 2);
				resFile.read(recordBytes, 0, 2);
				totalKor[i] = decodeKsc(recordBytes, 0, 1);
				totalKor[i] = totalKor[i].trim();
			}
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return totalKor;

	}

	/**
	 * Read the index of the Korean character table.
	 */
	public static int[] loadCharIndex(){
		// char2.idx holds 7-byte decimal records. The division truncates, so a 70-byte file gives
		// 10 entries and a partial tail record is ignored. The first record that fails to parse
		// ends the loop and leaves the rest 0.
		byte[] recordBytes = new byte[7];
		int allIndex = 0;
		RandomAccessFile resFile;
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/korData/char2.idx";

		try {
			resFile = new RandomAccessFile(filePath, "r");
			allIndex = (int) resFile.length() / 7;
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int[] allChar = new int[allIndex];
		try {
			resFile = new RandomAccessFile(filePath, "r");
			int fileSize = (int) resFile.length() / 7;

			for (int i = 0; i < fileSize; i++) {
				resFile.seek(i * 7);
				resFile.read(recordBytes, 0, 7);
				allChar[i] = Integer.valueOf(decodeKsc(recordBytes, 0, 6).trim());
			}
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allChar;
	}

	/**
	 * Builds a pair of word data strings for the given display type.
	 */
	public static String[] buildWordPair(int wordIndex, int wordType,String wordName) {
		// wordType picks which readWord languages fill the two slots. Slot 1 stays empty for types
		// 0 to 3, type 3 copies wordName, and an unlisted type returns two empty strings.
		String reData[] = { "", "" };
		switch (wordType) {
		case 0:
			reData[0] = readWord(wordIndex, 1);
			break;
		case 1:
			reData[0] = readWord(wordIndex, 2);
			break;
		case 2:
			reData[0] = readWord(wordIndex, 3);
			break;
		case 3:
			reData[0] = wordName;
			break;
		case 4:
			reData[0] = readWord(wordIndex, 3);
			reData[1] = readWord(wordIndex, 1);
			break;
		case 5:
			reData[0] = readWord(wordIndex, 3);
			reData[1] = readWord(wordIndex, 0);
			break;
		case 6:
			reData[0] = readWord(wordIndex, 1);
			reData[1] = readWord(wordIndex, 3);
			// For types 6 to 8 the explanation is dropped when its length equals that of wordName;
			// only the lengths are compared, so wordName must not be null for these types.
			if (reData[1].length() - wordName.length() == 0) {
				reData[1] = "";
			}
			break;
		case 7:
			reData[0] = readWord(wordIndex, 0);
			reData[1] = readWord(wordIndex, 3);
			if (reData[1].length() - wordName.length() == 0) {
				reData[1] = "";
			}
			break;
		case 8:
			reData[0] = readWord(wordIndex, 2);
			reData[1] = readWord(wordIndex, 3);
			if (reData[1].length() - wordName.length() == 0) {
				reData[1] = "";
			}
			break;
		case 9:
			reData[0] = readWord(wordIndex, 0);
			reData[1] = readWord(wordIndex, 1);
			break;

		}
		return reData;

	}

	/**
	 * Builds the five-entry ranking table and inserts the current score.
	 *
	 * @return scoreArray
	 */
	public static String[][] buildRankTable(String scoreRank, String curName,int newScore) {

		// The table is stored as name--score pairs joined by "--". Any string shorter than 15
		// characters is replaced by the five default pairs.
		int minLength = 15;
		if (scoreRank.length() < minLength) {
			scoreRank = "NORVALE--1500--MARINO--1100--LION--900--TIGER--700--BEAR--500";
		}
		String[] scoreData = scoreRank.split("--");
		String scoreArray[][] = new String[5][2];

		int[] scores = new int[5];
		int setCnt = 0;
		try {
			// Each pass takes two tokens, one by the i++ at the end and one by the loop's own
			// step, and stops after five pairs. An odd token count or a score that is not a number
			// throws, and the catch then sets newScore to 0. Slots that were never filled keep a
			// score of 0.
			for (int i = 0; i < scoreData.length; i++) {
				scoreArray[setCnt][0] = scoreData[i];
				scoreArray[setCnt][1] = scoreData[i + 1];
				scores[setCnt] = Integer.valueOf(scoreData[i + 1]);
				setCnt++;
				if (setCnt > 4) {
					break;
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			newScore = 0;
		}
		// rankIndex counts the entries whose score is at least newScore, so ties rank below the
		// existing entry. With the default table and newScore 1000, both 1500 and 1100 count,
		// giving rankIndex 2.
		int rankIndex = 0;
		for (int i = 0; i < 5; i++) {
			if (newScore <= scores[i]) {
				rankIndex++;
			}
		}
		// In that example entries 2 and 3 move down to 3 and 4, the last entry drops out, and the
		// new name goes into slot 2. A score below all five gives rankIndex 5 and leaves the table
		// as it is. After a parse failure, with non-negative scores, a newScore of 0 also gives 5.
		if (rankIndex < 5) {
			for (int i = 4; i > rankIndex; i--) {
				scoreArray[i][0] = scoreArray[i - 1][0];
				scoreArray[i][1] = scoreArray[i - 1][1];
			}
			scoreArray[rankIndex][0] = curName;
			scoreArray[rankIndex][1] = String.valueOf(newScore);
		}
		return scoreArray;
	}

	/**
	 * Read the index table for the given order.
	 */
	public static int[] loadTotalIndex(int order) {

		byte[] recordBytes = new byte[7];
		int totalSpace = 0;
		RandomAccessFile resFile;
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = "";
		// Order 9 reads totalchoseng.idx, any other order below 10 reads total<order>.idx (order 3
		// gives total3.idx), and 10 or more reads char.idx. Records are 7-byte decimals, parsed as
		// in loadCharIndex.
		if (order < 10) {
			if (order == 9) {
				filePath = cWorkDir + "/Zalrotro/korData/totalchoseng.idx";
			} else {
				filePath = cWorkDir + "/Zalrotro/korData/total"
						+ String.valueOf(order).trim() + ".idx";
			}
		} else {
			filePath = cWorkDir + "/Zalrotro/korData/char.idx";
		}

		try {
			resFile = new RandomAccessFile(filePath, "r");
			totalSpace = (int) resFile.length() / 7;
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int[] totalNum = new int[totalSpace];
		try {
			resFile = new RandomAccessFile(filePath, "r");
			int fileSize = (int) resFile.length() / 7;

			for (int i = 0; i < fileSize; i++) {
				resFile.seek(i * 7);
				resFile.read(recordBytes, 0, 7);
				totalNum[i] = Integer.valueOf(decodeKsc(recordBytes, 0, 6).trim());
			}
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalNum;
	}

	/**
	 * Stores the current time, or checks whether more than an hour has passed since it was stored.
	 * @param saveOption 0:insert, 1:read
	 */
	public static boolean checkUpdateTime(int saveOption) {

		long sDate = 0;
		boolean compareTime = false;
		// Option 0 stores the current time in seconds and returns false. Any other value compares
		// the stored time with the current one.
		if (saveOption == 0) {
			sDate = System.currentTimeMillis() / 1000;
			GamePrefs.setStartDate(sDate);
		} else {
			try {
				sDate = GamePrefs.getStartDate();
				long curDate = System.currentTimeMillis() / 1000;
				// The division truncates, so 7199 seconds gives 1 and false, and true comes only
				// from 7200 seconds on.
				long elapsedHours = (curDate - sDate) / 3600;
				if (elapsedHours > 1) {
					compareTime = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return compareTime;
	}

	/**
	 * Read a numeric record from the usage index or the word address file.
	 */
	public static int readWordAddress(int wordIndex, int fileType) {

		byte[] furnishedByte = new byte[7]; 
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = "";
		// fileType 0 reads useidx.idx and any other value reads wordaddress.dat. A missing record
		// or one that won't parse returns 0.
		if (fileType == 0) {
			filePath = cWorkDir + "/Zalrotro/wordDir/useidx.idx";
		} else {
			filePath = cWorkDir + "/Zalrotro/wordDir/wordaddress.dat";
		}
		RandomAccessFile cData = null;
		int value = 0;
		try {
			cData = new RandomAccessFile(filePath, "r");
			// Record n starts at (n - 1) * 7, so index 2 reads bytes 7 to 13.
			cData.seek(wordIndex * 7 - 7);
			cData.read(furnishedByte, 0, 7);
			value = Integer.valueOf(decodeKsc(furnishedByte, 0, 6).trim());
			cData.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Linear search over the relay word file, returns zero if the word doesn't exist.
	 */
	public static int findWordIndex(String selectWord, int nextIndex, int maxIndex) {

		
		// Scans from nextIndex through maxIndex inclusive and returns the first matching index, or
		// 0 if none matches. Each comparison reopens the file.
		for (; nextIndex <= maxIndex; nextIndex++) {
			if (selectWord.compareTo(readRelayWord(nextIndex)) == 0) {
				break;
			}
		}
		if (nextIndex > maxIndex) {
			nextIndex = 0;
		}
		return nextIndex;
	}

	/**
	 * Binary search over the second relay word file, returns -2 if the word doesn't exist.
	 */
	public static int searchRelayIndex(String selectWord,int nextIndex,int maxIndex) {

		
		// Uses the same halving as binarySearchKorean, over korearelay2.dat, and returns -2 for a
		// word that wasn't found.
		int midNumber = (nextIndex + maxIndex) / 2;
		int compareWord = selectWord.compareTo(readRelayWord2(midNumber));
		while (compareWord != 0) {
			if (compareWord < 0) {
				maxIndex = midNumber;
			} else {
				nextIndex = midNumber;
			}
			midNumber = (nextIndex + maxIndex) / 2;
			compareWord = selectWord.compareTo(readRelayWord2(midNumber));
			if (midNumber == nextIndex) {
				break;
			}
		}
		if (compareWord != 0) {
			midNumber = -2;
		}
		return midNumber;
	}

	/**
	 * Linear search over the second relay word file, returns -2 if the word doesn't exist.
	 */
	public static int findRelayIndex(String selectWord, int nextIndex,int maxIndex) {

		
		// A linear scan over korearelay2.dat, inclusive at both ends, that returns the first match
		// or -2.
		for (; nextIndex <= maxIndex; nextIndex++) {
			if (selectWord.compareTo(readRelayWord2(nextIndex)) == 0) {
				break;
			}
		}
		if (nextIndex > maxIndex) {
			nextIndex = -2;
		}
		return nextIndex;
	}

	/**
	 * Reads the comfind index table.
	 */
	public static int[] loadComfindIndex() {

		// comfind.idx holds 6-byte decimal records. Its counting and parsing fallbacks follow
		// loadCharIndex.
		byte[] recordBytes = new byte[6];
		int totalSpace = 0;
		RandomAccessFile resFile;
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/sound/comfind.idx";

		try {
			resFile = new RandomAccessFile(filePath, "r");
			totalSpace = (int) resFile.length() / 6;
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int[] writeOrder = new int[totalSpace];
		try {
			resFile = new RandomAccessFile(filePath, "r");
			int fileSize = (int) resFile.length() / 6;
			for (int i = 0; i < fileSize; i++) {
				resFile.seek(i * 6);
				resFile.read(recordBytes, 0, 6);
				writeOrder[i] = Integer.valueOf(decodeKsc(recordBytes, 0, 5).trim());
			}
			resFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writeOrder;
	}

	/**
	 * Computes the hash slot of an English vocabulary word.
	 */
	public static int hashWord(String wordSpace) {
		// Saves the hash data based weight and threshold
		int nMul[] = { 1, 26, 673, 3799, 6207, 7357, 13477, 17771, 3579, 4337,
				5999, 7997, 10999, 13999, 15999, 17249, 17249, 17249, 17249,
				17249, 17249, 17249 };
		int nFlg[] = { 1, 200, 999, 19999, 59997, 99997, 139997, 179997,
				219997, 259997, 299997, 329997, 359997, 379997, 399997,
				419997, 439997, 449997, 459997, 469997, 479997, 489997, 499997 };

		// Null is treated as empty. The word is trimmed and lowercased, and its trimmed length
		// must be 1 to 22, because nMul has 22 weights and a length of 0 reads nFlg[-1].
		String tempWord = (wordSpace == null) ? "" : wordSpace;
		tempWord = tempWord.trim().toLowerCase(Locale.getDefault());
		int strLen = tempWord.length(), arSum = 0;
		for (int i = 0; i < strLen; i++) {
			// Letters a to z map to 1 to 26, and any character with a code below the backquote or
			// above z counts as 0.
			int letterValue = tempWord.charAt(i) - 96;
			if (letterValue < 0 || letterValue > 26) {
				letterValue = 0;
			}
			arSum += letterValue * nMul[i];
		}
		int baseSlot = nFlg[strLen - 1];
		// The length chooses a slot range from nFlg[length - 1] up to nFlg[length], and the
		// weighted sum is wrapped into its width. For "ab" the sum is 1*1 + 2*26 = 53, the range
		// starts at 200 and is 799 wide, so the slot is 253.
		arSum = baseSlot + (arSum % (nFlg[strLen] - nFlg[strLen - 1]));
		if (arSum > 499999)
			arSum -= 100000;
		return arSum;
	}

	/**
	 * Hash search algorithm, returns zero if the word doesn't exist.
	 *
	 * @param wordSpace
	 */
	public static int lookupVocaIndex(String wordSpace) {
		// Unlike hashWord, this method needs a non-null word, because it calls equalsIgnoreCase on
		// it.
		int arSum = hashWord(wordSpace);
		// Each slot gives a word index and a flag; a flag of 1 means the search goes on to the
		// slot 13 further on.
		int aHash[] = readVocaPair(arSum);
		int wordIndex = aHash[0];
		int hasNext = aHash[1];
		// Indices of 55411 or more count as no entry. That includes the fallback index 3 only when
		// it is stored as such, since readVocaPair returns 3 when the field is blank.
		if (wordIndex < 55411) {
			if (wordSpace.equalsIgnoreCase(readVocaWord(wordIndex))) {
				return wordIndex;
			}
			// Follow the collision chain in steps of 13
			while (hasNext == 1) {
				// The word is compared case-insensitively at each probe, and the chain ends when a
				// slot's flag is not 1, which returns 0.
				arSum += 13;
				aHash = readVocaPair(arSum);
				wordIndex = aHash[0];
				hasNext = aHash[1];
				if (wordSpace.equalsIgnoreCase(readVocaWord(wordIndex)) && wordIndex < 55411) {
					return wordIndex;
				}
			}
		}
		return 0;
	}


	/**
	 * Read the address of the English vocabulary word.
	 */
	public static int readVocaIndex(int wordPos) {
		// Reads one byte at position wordPos - 1 and treats it as a decimal digit in the platform
		// charset.
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/sound/vocaidx.dat";

		byte[] furnishedByte = new byte[1]; // reading bytes
		byte[] emptyBytes = new byte[1]; // fill in the default values bytes

		RandomAccessFile cData = null;

		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordPos - 1);
			cData.read(furnishedByte, 0, 1);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		// From a byte to cast string value.
		String value = (new String(furnishedByte)).trim();
		if (value == null) {
			value = "";
		}
		// A blank byte or a failed read gives 1. A byte that isn't a digit makes Integer.valueOf
		// throw to the caller.
		if (value.length() < 1) {
			return 1;
		} else {
			return Integer.valueOf(value);
		}

	}

	/**
	 * Read the English vocabulary.
	 */
	public static byte[] readVocaEntry(int wordIndex) {

		// Returns the raw 217-byte record undecoded; a failed read returns 217 zero bytes.
		byte[] furnishedByte = new byte[217]; // reading bytes
		byte[] emptyBytes = new byte[217]; // fill in the default values bytes

		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/sound/voca.dat";
		RandomAccessFile cData = null;

		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordIndex * 217 - 217);
			cData.read(furnishedByte, 0, 217);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		return furnishedByte;
	}


	/**
	 * Read the English vocabulary word.
	 * 
	 * @param wordIndex
	 */
	public static String readVocaWord(int wordIndex) {
		// vocaword.dat holds 22-byte KSC5601 records whose first nine characters are stored one
		// code higher. shiftChars moves them back down.
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/sound/vocaword.dat";
		byte[] furnishedByte = new byte[22]; // reading bytes
		byte[] emptyBytes = new byte[22]; // fill in the default values bytes

		RandomAccessFile cData = null;

		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordIndex * 22 - 22);
			cData.read(furnishedByte, 0, 22);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		// From a byte to cast string value.
		String word = decodeKsc(furnishedByte, 0, 21);
		word = shiftChars(word);
		try{
			word = (word==null) ? "" : word.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return word;
	}


	/**
	 * English word Read the index.
	 */
	public static int[] readVocaPair(int wordIndex) {
		// The slot number from hashWord is the record number in voca.idx. If the read fails before
		// any parsing, the pair stays {3, 0}, and its flag of 0 ends the chain in lookupVocaIndex.
		byte[] recordBytes = new byte[7];
		int[] pair = { 3, 0 };
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/sound/voca.idx";
		RandomAccessFile cData = null;
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordIndex * 7 - 7);
			cData.read(recordBytes, 0, 7);
			cData.close();
			// The first six bytes give the word index and bytes 5 to 6 give the flag. A blank
			// field falls back to 3 or to 0.
			String temp = decodeKsc(recordBytes, 0, 5);
			if (temp.length() < 1) {
				pair[0] = 3;
			} else {
				pair[0] = Integer.valueOf(temp);
			}
			temp = decodeKsc(recordBytes, 5, 6).trim();
			if (temp.length() < 1) {
				pair[1] = 0;
			} else {
				pair[1] = Integer.valueOf(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pair;
	}

	/**
	 * Returns true when Wi-Fi, or failing that the mobile network, is connected or connecting.
	 * getNetworkInfo returns null for an unsupported network type, and the resulting
	 * NullPointerException yields false.
	 */
	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager cManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifiState = cManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
			if (wifiState != NetworkInfo.State.CONNECTED && wifiState != NetworkInfo.State.CONNECTING) {
				NetworkInfo.State mobileState = cManager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
				if (mobileState != NetworkInfo.State.CONNECTED
						&& mobileState != NetworkInfo.State.CONNECTING) {
					return false;
				}
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Read a relay word.
	 * @param wordIndex
	 */
	public static String readRelayWord(int wordIndex) {

		// korearelay.dat holds 30-byte KSC5601 records numbered from 1. Index 0 seeks to -30,
		// which throws, so it returns an empty string.
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/wordDir/korearelay.dat";

		byte[] furnishedByte = new byte[30]; // reading bytes
		byte[] emptyBytes = new byte[30]; // fill in the default values bytes

		RandomAccessFile cData = null;

		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordIndex * 30 - 30);
			cData.read(furnishedByte, 0, 30);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		String word = decodeKsc(furnishedByte, 0, 29);
		try{
			word = word.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return word;
	}
	/**
	 * Uses the same layout and fallbacks as readRelayWord, over korearelay2.dat, and is used by
	 * searchRelayIndex and findRelayIndex.
	 */
	public static String readRelayWord2(int wordIndex) {

		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = cWorkDir + "/Zalrotro/wordDir/korearelay2.dat";

		byte[] furnishedByte = new byte[30]; // reading bytes
		byte[] emptyBytes = new byte[30]; // fill in the default values bytes

		RandomAccessFile cData = null;

		// On failure, fall back to an empty buffer.
		try {
			cData = new RandomAccessFile(filePath, "r");
			cData.seek(wordIndex * 30 - 30);
			cData.read(furnishedByte, 0, 30);
			try {
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			furnishedByte = emptyBytes;
			e.printStackTrace();
		}
		String word = decodeKsc(furnishedByte, 0, 29);
		try{
			word = word.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return word;
	}

	/**
	 * Returns the dictionary data for the voice speech.
	 *
	 * @param typeOfWord
	 * @return the decoded text
	 */
	public static String readSoundText(int wordIndex, int typeOfWord) {

		// Each of these files holds 60-byte records. Types 0 and 1 decode as KSC5601 and types 2
		// to 5 as UTF-8. An unlisted type leaves an empty path, so the open fails and the method
		// returns an empty string.
		String cWorkDir = AppContext.getContext().getFilesDir().getPath();
		String filePath = "";
		byte[] furnishedByte = new byte[60];

		switch (typeOfWord) {

		case 0: // Korean
			filePath = cWorkDir + "/Zalrotro/sound/korea.dat";
			break;
		case 1:// English
			filePath = cWorkDir + "/Zalrotro/sound/english.dat";
			break;
		case 2: // Japan
			filePath = cWorkDir + "/Zalrotro/sound/japan.dat";
			break;
		case 3:// China
			filePath = cWorkDir + "/Zalrotro/sound/china.dat";
			break;
		case 4:// Spain
			filePath = cWorkDir + "/Zalrotro/sound/spanish.dat";
			break;
		case 5:// Vietnam
			filePath = cWorkDir + "/Zalrotro/sound/vietnam.dat";
			break;
		}

		// Indices 0 and 1 return an empty string without opening the file.
		if (wordIndex < 2) {
			return "";
		} else {
			RandomAccessFile cData = null;
			String text = "";
			try {
				cData = new RandomAccessFile(filePath, "r");
				cData.seek(wordIndex * 60 - 60);
				cData.read(furnishedByte, 0, 60);
				if (typeOfWord < 2)
					text = decodeKsc(furnishedByte, 0, 59);
				else
					text = decodeUtf8(furnishedByte, 0, 59);
				cData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (text == null) {
				text = "";
			}
			// English text is stored with shifted characters
			if (typeOfWord == 1) {
				text = DictionaryUtils.shiftChars(text);
			}
			return text;
		}
	}
}
