/*
 * Robolectric tests of the settings screen as the home screen's settings button opens it. Each
 * test starts from `TestSupport.freshPrefs`, then calls `open`, which stores the started activity
 * in `screen`. The `text` and `click` helpers read that field, so `open` must run before them.
 * Most checks compare what the screen shows with what `GamePrefs` holds afterwards. The rule list
 * is tested through static helpers that start the rule screen from the intent the rule button
 * fires and idle the looper so its rows get laid out.
 */
package com.zalrotro.korea;

import static com.zalrotro.korea.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.activity.Settings_Activity;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Settings (nickname, rules, balloon, language, game type, Wi-Fi, invite, board) and the rule list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context, used to read the string arrays behind the expected labels and to get
     * the input method manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each `open` call. The helpers below dereference it, so it is null until a test opens
     * the screen.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so values one test stores through `GamePrefs` are not what the
        // next one reads.
        TestSupport.freshPrefs();
    }

    /** Settings as the home screen's settings button opens it. */
    private ActivityController<Settings_Activity> open(Activity home) throws Exception {
        // `tap` returns the intent the settings button started, and `TestSupport.start` builds and
        // runs that activity.
        ActivityController<Settings_Activity> settings = TestSupport.start(tap(home, R.id.ib_main_setting));
        screen = settings.get();
        return settings;
    }

    private ActivityController<Settings_Activity> open() throws Exception {
        // Uses a new home screen on each call. `closeAndBackLeaveWithTheSlideOut` passes one home
        // screen instead, so both openings come from the same place.
        return open(TestSupport.home());
    }

    private String text(int id) {
        // The cast works for the `EditText` nickname field too, since it is a `TextView`.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String[] array(int id) {
        // Expected labels come from the app's resources, so the assertions follow whatever strings
        // the current configuration loads.
        return app.getResources().getStringArray(id);
    }

    @Test
    public void openingShowsTheStoredSettings() throws Exception {
        // Exactly ten letters, the cap the nickname test shows, so the whole name must fit. The
        // cursor check below expects the selection at its end, index 10.
        GamePrefs.setNickName("abcdefghij");
        // Balloon index 2 shows "C". The cycle test maps 0 to "A", 1 to "B" and 2 to "C".
        GamePrefs.setRelayBalloon(2);
        GamePrefs.setUseLanguage(3);
        GamePrefs.setWifiSetting(true);
        open();
        assertEquals("a ten-letter nickname shows whole", "abcdefghij", text(R.id.et_settings_input_nickname));
        assertEquals(10, ((EditText) screen.findViewById(R.id.et_settings_input_nickname)).getSelectionStart());
        assertEquals("C", text(R.id.main_ballon));
        assertEquals(array(R.array.explain_lang)[3], text(R.id.main_language));
        // The game type is never set here, so the label is entry 0 of the `game_sort` array.
        assertEquals(array(R.array.game_sort)[0], text(R.id.main_koreng));
        assertEquals("YES", text(R.id.wifi_back));
    }

    @Test
    public void theNicknameTakesOnlyListedCharactersUpToTenAndIsStoredByOkOrEnter() throws Exception {
        open();
        EditText nickname = screen.findViewById(R.id.et_settings_input_nickname);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        nickname.getText().clear();
        // Pieces are appended one at a time. The expected text drops the space, "!" and "@". It
        // also drops the final "y", because 민, a, 7, ㄱ, Z, z, ·, 한, 글 and x already make ten
        // characters.
        for (String typed : new String[] {"민", "a", " ", "!", "7", "ㄱ", "@", "Zz", "·", "한글", "x", "y"}) {
            nickname.getText().append(typed);
        }
        assertEquals("민a7ㄱZz·한글x", nickname.getText().toString());
        // A keyboard that replaces the word being typed, or types over a selection, or adds a suggestion.
        nickname.getText().replace(0, 10, "민a7ㄱZz·한글xy");
        // Replacing all ten characters with eleven keeps only the first ten.
        assertEquals("민a7ㄱZz·한글x", nickname.getText().toString());
        nickname.getText().replace(0, 10, "abcdefgh");
        // Appending three letters to eight keeps two of them, for ten in all.
        nickname.getText().append("xyz");
        assertEquals("abcdefghxy", nickname.getText().toString());
        nickname.getText().replace(0, 10, "민a7ㄱZz·한글x");
        // The keyboard is shown first, so the later check that it is hidden proves OK closed it.
        keyboard.showSoftInput(nickname, 0);
        click(R.id.ib_settings_nickname_ok);
        assertEquals("민a7ㄱZz·한글x", GamePrefs.getNickName());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        nickname.getText().clear();
        nickname.getText().append("Bo");
        keyboard.showSoftInput(nickname, 0);
        // Only a key-down event is sent, so Enter stores the name without needing an up event.
        nickname.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Bo", GamePrefs.getNickName());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static ListView rules(Intent opened) throws Exception {
        // Static so the rule screen never touches `screen`. The 100 ms idle lets the list lay out
        // its rows; without it `getChildAt` would have no children to return.
        ListView list = TestSupport.start(opened).get().findViewById(R.id.lv_dicionary);
        TestSupport.idle(100);
        return list;
    }

    private static boolean checked(ListView list, int row) {
        // Works only for rows that are laid out as children; `getChildAt` indexes visible
        // children, not adapter positions.
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.rule_check)).isChecked();
    }

    private static void tapRow(ListView list, int row) {
        // Passes the row as both position and id, as a real tap on that row would.
        list.performItemClick(list.getChildAt(row), row, row);
        TestSupport.idle(100);
    }

    @Test
    public void theRuleListTogglesAndStoresOnOkOnly() throws Exception {
        open();
        // The same intent is started three times below. Each start creates a new rule screen that
        // rereads the stored rules.
        Intent opened = tap(screen, R.id.img_rule);
        ListView list = rules(opened);
        assertEquals(6, list.getChildCount());
        assertEquals(array(R.array.gamerule_list)[5], ((TextView) list.getChildAt(5).findViewById(R.id.rule)).getText().toString());
        // With fresh prefs the first two rules start on and the third off.
        assertTrue(checked(list, 0) && checked(list, 1) && !checked(list, 2));
        tapRow(list, 0);
        tapRow(list, 5);
        assertTrue(!checked(list, 0) && checked(list, 5));
        Activity ruleScreen = (Activity) list.getContext();
        ruleScreen.findViewById(R.id.ib_ok).performClick();
        assertTrue(ruleScreen.isFinishing());
        // Eight characters although the list shows six rows. Rule 0 was turned off and rule 5 on,
        // giving 0,1,0,0,0,1,0,0 for positions 0 to 7.
        assertEquals("01000100", GamePrefs.getGameRule());

        list = rules(opened);
        tapRow(list, 1);
        ((Activity) list.getContext()).onBackPressed();
        assertEquals("Back keeps them", "01000100", GamePrefs.getGameRule());

        // A one-character rule string is too short for the list, which falls back to its defaults.
        GamePrefs.setGameRule("0");
        list = rules(opened);
        assertTrue("too short: the first rule stays on", checked(list, 0) && !checked(list, 1));
    }

    @Test
    public void theBalloonAndLanguageButtonsCycleAndAreStored() throws Exception {
        open();
        assertEquals("B", text(R.id.main_ballon));
        // Three taps wrap B to C to A and back to B, which is stored as 1.
        for (String expected : new String[] {"C", "A", "B"}) {
            click(R.id.img_ballon);
            assertEquals(expected, text(R.id.main_ballon));
        }
        assertEquals(1, GamePrefs.getRelayBalloon());
        String[] languages = array(R.array.explain_lang);
        // The loop runs once per language. The last pass wraps `i % length` to 0, so both the
        // label and the stored index return to the first language.
        for (int i = 1; i <= languages.length; i++) {
            click(R.id.img_language);
            assertEquals(languages[i % languages.length], text(R.id.main_language));
            assertEquals(i % languages.length, GamePrefs.getUseLanguage());
        }
    }

    @Test
    public void theGameTypeButtonSwitchesGameAndLanguageListAndHelpOpensTheGuide() throws Exception {
        // Index 7 is stored while Korean mode is on. In English mode the six-entry `language_list`
        // shows entry 1 (7 mod 6). After one more tap it shows entry 2, and switching back shows
        // `explain_lang[2]`, so the wrapped index is what gets kept.
        GamePrefs.setUseLanguage(7);
        open();
        click(R.id.img_engkor);
        assertEquals(1, GamePrefs.getGameType());
        assertEquals(array(R.array.game_sort)[1], text(R.id.main_koreng));
        String[] english = array(R.array.language_list);
        assertEquals("7 wraps in the six languages", english[1], text(R.id.main_language));
        click(R.id.img_language);
        assertEquals(english[2], text(R.id.main_language));
        click(R.id.img_engkor);
        assertEquals(0, GamePrefs.getGameType());
        assertEquals(array(R.array.explain_lang)[2], text(R.id.main_language));
        // Help starts an activity whose class name ends in `Guide_Activity`.
        assertTrue(tap(screen, R.id.img_help).getComponent().getClassName().endsWith(".Guide_Activity"));
    }

    @Test
    public void theWifiButtonSwitchesAndLeavesTheOtherButtonsWorking() throws Exception {
        open();
        assertEquals("NO", text(R.id.wifi_back));
        click(R.id.img_wifi);
        assertEquals("YES", text(R.id.wifi_back));
        assertTrue(GamePrefs.isWifiSetting());
        // Tapping the balloon after the Wi-Fi switch checks that the other buttons still respond.
        click(R.id.img_ballon);
        assertEquals("C", text(R.id.main_ballon));
        click(R.id.img_wifi);
        assertEquals("NO", text(R.id.wifi_back));
        assertFalse(GamePrefs.isWifiSetting());
    }

    /** Invites; returns the package the share is limited to. */
    private String invite() {
        // The invite button starts a chooser that wraps the real send intent in `EXTRA_INTENT`.
        Intent chooser = tap(screen, R.id.bt_invite);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.invite_msg), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is a store link built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        // Null when the share is not limited to one package.
        return share.getPackage();
    }

    @Test
    public void inviteNeedsTheNetworkThenSharesTheStoreLink() throws Exception {
        open();
        // With mobile data off, the tap starts nothing and a `network_off` toast is shown instead.
        TestSupport.mobileData(false);
        assertNull(tap(screen, R.id.bt_invite));
        assertEquals(app.getString(R.string.network_off), TestSupport.appToast());
        TestSupport.mobileData(true);
        // The package is installed but the default locale is used, so the share is still not
        // limited.
        TestSupport.installPackage("com.kakao.talk");
        assertNull("outside Korea: the general chooser", invite());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void inKoreaTheInviteGoesToKakaoTalkWhenInstalled() throws Exception {
        open();
        // Under the ko-rKR qualifiers, with this package installed, the share names it as its
        // target.
        TestSupport.installPackage("com.kakao.talk");
        assertEquals("com.kakao.talk", invite());
    }

    @Test
    public void theBoardBlocksTheSettingsUntilItsStoreButtonAndComingBackHidesIt() throws Exception {
        ActivityController<Settings_Activity> settings = open();
        // The overlay and its store button are kept as views so their visibility can be read after
        // each step.
        View overlay = screen.findViewById(R.id.jmiropr_img);
        View store = screen.findViewById(R.id.jmiropr_btn);
        click(R.id.bt_board);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, store.getVisibility());
        click(R.id.img_ballon);
        // While the overlay is up, balloon taps have no effect, so the label stays at its default
        // "B".
        assertEquals("blocked", "B", text(R.id.main_ballon));

        // The store button opens a store page for another package.
        assertEquals("market://details?id=com.zalrotro.korea.phone.total.ia", tap(screen, R.id.jmiropr_btn).getDataString());
        // Pausing and resuming stands in for coming back from the store, and the overlay is gone
        // afterwards.
        settings.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, store.getVisibility());
        click(R.id.img_ballon);
        assertEquals("C", text(R.id.main_ballon));

        click(R.id.bt_board);
        // The board is opened again but left without its store button. After the return it is
        // still hidden, and the balloon moves on from C to A.
        settings.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
        click(R.id.img_ballon);
        assertEquals("left open, the board blocks nothing on return", "A", text(R.id.main_ballon));
    }

    @Test
    public void closeAndBackLeaveWithTheSlideOut() throws Exception {
        Activity home = TestSupport.home();
        // Both openings use the same home screen, so each close is tested from a fresh settings
        // screen.
        open(home);
        click(R.id.g_ib_title_exit);
        assertTrue(screen.isFinishing());
        // Finishing sets `rightout_activity` as the pending exit transition, and Back does the
        // same below.
        assertEquals(R.anim.rightout_activity, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        open(home);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.rightout_activity, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }
}
