/*
 * Exposes each game setting as a static getter and setter pair over the shared PrefStore, with one
 * key per pair. Setters write and commit at once. Getters return the stored value, or a fixed
 * default when the key was never written. A key must always be read with the type it was written
 * with, because SharedPreferences throws ClassCastException when, for example, an int key is read
 * with getBoolean.
 */
package com.zalrotro.korea.prefs;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.couple.relayia.R;

public class GamePrefs {

	/**
	 * Loading this class loads PrefStore, so the application context must be available before any
	 * GamePrefs call.
	 */
	private static PrefStore store = PrefStore.getInstance();

	public static int getMainEffect() {
		return store.getInt("main_effect", 0);     
	}

	public static void setMainEffect(int value) {
		store.putValue("main_effect", value);
	}

	public static void setLastRun(int value) {
		store.putValue("last_run", value);
	}

	public static int getLastRun() {
		return store.getInt("last_run", 0);
	}
	
	
	public static void setGameType(int value) {
		store.putValue("game_type", value);
	}

	public static int getGameType() {
		return store.getInt("game_type", 0);
	}
	
	
	public static void setListData(boolean value) {
		store.putValue("list_data", value);
	}

	public static boolean isListData() {
		return store.getBoolean("list_data", false);
	}
	
	
	/**
	 * last_set is only read here, so with nothing stored it yields 0.
	 */
	public static int getLastSet() {
		return store.getInt("last_set", 0);
	}

	
	public static void setStageNum(int value) {
		store.putValue("stage_num", value);
	}

	public static int getStageNum() {
		return store.getInt("stage_num", 0);
	}
	
	
	public static void setCurrentImg(int value) {
		store.putValue("current_img", value);
	}

	public static int getCurrentImg() {
		return store.getInt("current_img", 0);
	}
	
	
	public static void setTotalScore(String value) {
		store.putValue("total_score", value);
	}

	public static String getTotalScore() {
		// The default is five name and score pairs joined by "--", with scores falling from 1500
		// to 500. The English variant has its own key with the same default, so the two tables
		// change independently.
		return store.getString("total_score", "EAGLE--1500--WOLF--1100--LION--900--TIGER--700--BEAR--500");
	}
	
	
	public static void setTotalEnglishScore(String value) {
		store.putValue("total_englishscore", value);
	}

	public static String getTotalEnglishScore() {
		return store.getString("total_englishscore", "EAGLE--1500--WOLF--1100--LION--900--TIGER--700--BEAR--500");
	}

	
	public static void setBestScore(int value) {
		store.putValue("best_score", value);
	}

	public static int getBestScore() {
		// Best scores start at 1000 before any score is saved.
		return store.getInt("best_score", 1000);
	}
	
	
	public static void setBestEnglishScore(int value) {
		store.putValue("best_englishscore", value);
	}

	public static int getBestEnglishScore() {
		return store.getInt("best_englishscore", 1000);
	}
	
	
	public static void setNickName(String value) {
		store.putValue("nick_name", value);
	}

	public static String getNickName() {
		// The fallback nickname is read from string resources on every call, so it follows the
		// device language until a name is stored.
		String value = AppContext.getContext().getString(R.string.my_nickname);
		return store.getString("nick_name", value);
	}
	
	
	public static void setYourName(String value) {
		store.putValue("your_name", value);
	}

	public static String getYourName() {
		String value = AppContext.getContext().getString(R.string.your_nickname);
		return store.getString("your_name", value);
	}
	
	
	public static void setUseSound(boolean value) {
		store.putValue("use_sound", value);
	}

	public static boolean isUseSound() {
		// Sound is on by default, unlike the other flags in this class, which default to false.
		return store.getBoolean("use_sound", true);
	}
	
	
	public static void setUseLanguage(int value) {
		store.putValue("use_language", value);
	}

	public static int getUseLanguage() {
		return store.getInt("use_language", 0);
	}
	
	
	public static void setDataVersion(int value) {
		store.putValue("data_version", value);
	}

	public static int getDataVersion() {
		return store.getInt("data_version", 0);
	}
	
	
	public static void setDeviceLanguage(int value) {
		store.putValue("device_language", value);
	}

	public static int getDeviceLanguage() {
		return store.getInt("device_language", 0);
	}
	
	
	public static void setBackColor(int value) {
		store.putValue("back_color", value);
	}

	public static int getBackColor() {
		return store.getInt("back_color", 0);
	}
	
	
	public static void setStartColor(int value) {
		store.putValue("start_color", value);
	}

	public static int getStartColor() {
		// Start color defaults to 5, not 0 like most int settings here.
		return store.getInt("start_color", 5);
	}
	
	
	public static void setCheckRate(int value) {
		store.putValue("check_rate", value);
	}

	public static int getCheckRate() {
		return store.getInt("check_rate", 0);
	}
	
	
	/**
	 * The long parameter makes putValue store a Long, so getLong reads it back. For example,
	 * setStartDate(0) widens to 0L instead of storing an Integer.
	 */
	public static void setStartDate(long value) {
		store.putValue("start_date", value);
	}

	public static long getStartDate() {
		return store.getLong("start_date", 0L);
	}
	
	
	public static void setInstallApp(String value) {
		store.putValue("install_app", value);
	}

	public static String getInstallApp() {
		// This default is returned unchanged when nothing has been stored, and the game rule
		// default below works the same way.
		return store.getString("install_app", "0000000");
	}
	
	
	public static void setGameRule(String value) {
		store.putValue("game_rule", value);
	}

	public static String getGameRule() {
		return store.getString("game_rule", "11000000");
	}
	
	
	public static void setPartnerDevice(boolean value) {
		store.putValue("partner_device", value);
	}

	public static boolean isPartnerDevice() {
		return store.getBoolean("partner_device", false);
	}
	
	
	public static void setLinkDevice(String value) {
		store.putValue("link_device", value);
	}

	public static String getLinkDevice() {
		// The link device is kept as a string and reads "0" when unset.
		return store.getString("link_device", "0");
	}
	
	
	public static void setWifiSetting(boolean value) {
		store.putValue("wifi_setting", value);
	}

	public static boolean isWifiSetting() {
		return store.getBoolean("wifi_setting", false);
	}
	
	
	public static void setWifiCurrent(boolean value) {
		store.putValue("wifi_current", value);
	}

	public static boolean isWifiCurrent() {
		return store.getBoolean("wifi_current", false);
	}
	
	
	public static void setWifiWarning(boolean value) {
		store.putValue("wifi_warning", value);
	}

	public static boolean isWifiWarning() {
		return store.getBoolean("wifi_warning", false);
	}
	
	
	public static void setRelayMode(int value) {
		store.putValue("relay_mode", value);
	}

	public static int getRelayMode() {
		return store.getInt("relay_mode", 0);
	}
	
	
	public static void setRelayBalloon(int value) {
		store.putValue("relay_balloon", value);
	}

	public static int getRelayBalloon() {
		// Defaults to 1, unlike relay_mode's 0.
		return store.getInt("relay_balloon", 1);
	}
	
	public static void setLossCount(int value) {
		store.putValue("loss_count", value);
	}

	public static int getLossCount() {
		return store.getInt("loss_count", 0);
	}
	
	
	public static void saveWordCount(int value) {
		// Writes word_count as an int, so any reader must use getInt.
		store.putValue("word_count", value);
	}
	
}
