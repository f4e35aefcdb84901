/*
 * Stores the relay point count and the premium-user flag through the shared PrefStore, reading 0
 * and false when nothing has been saved.
 */
package com.zalrotro.korea.prefs;

public class RelayPrefs {
	private static PrefStore store = PrefStore.getInstance();
	
	public static int getRelayPoint() {
		return store.getInt("relay_point", 0);
	}
	
	public static void setRelayPoint(int value) {
		store.putValue("relay_point", value);
	}

	public static void setPremiumUser(boolean value) {
		store.putValue("premium_user", value);
	}
	
	public static boolean isPremiumUser() {
		return store.getBoolean("premium_user", false);
	}

}
