/*
 * Drives the home screen under Robolectric through its coin count, free-coin panel, coin purchase
 * list, return from settings and the buttons that open other screens, checking both the views and
 * the stored preferences. Each test begins with freshly reset preferences and a newly started home
 * activity. The helpers read a view's background resource, text or visibility, or the simple class
 * name of a started screen, and open the coin list the way a user would. Several tests start a
 * second home activity to prove that a choice was kept through the preferences. The
 * purchase-reporting switch on BillingHelper is static, so tearDown turns it off after every test.
 */
package com.zalrotro.korea;

import static com.zalrotro.korea.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.billing.BillingHelper;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.dialog.BuyInfoDialog;
import com.zalrotro.korea.dialog.BuyListDialog;
import com.zalrotro.korea.dialog.ListItem;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The home screen: coins, free coins, buying coins, and the way to every other screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Application context, used to fetch the string resources that the shown texts are compared
     * against.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Start_Activity home;

    @Before
    public void setUp() throws Exception {
        // Preferences are reset before the activity is created, because the activity reads them as
        // it starts; this is why the tests can expect the defaults, such as three coins.
        TestSupport.freshPrefs();
        home = TestSupport.home();
    }

    @After
    public void tearDown() {
        // BillingHelper keeps this switch in static state, so a test that turned it on would
        // otherwise affect the tests that run after it.
        BillingHelper.reportPurchases(false);
    }

    private int picture(int id) {
        // The shadow of the background drawable records the resource it was inflated from, so a
        // background can be compared with an R.drawable id instead of with pixels.
        return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String screen(Intent started) {
        // When the short name still carries the full package, the replace cuts it to the simple
        // name, so "com.zalrotro.korea.activity.Exit_Activity" becomes "Exit_Activity". An intent
        // with no explicit component, such as the browser intent, would throw here.
        return started.getComponent().getShortClassName().replace("com.zalrotro.korea.activity.", "");
    }

    private String text(int id) {
        // The text may be a Spanned carrying colour spans; toString keeps only the characters.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private int shown(int id) {
        // Returns one of View.VISIBLE, View.INVISIBLE or View.GONE.
        return home.findViewById(id).getVisibility();
    }

    private BuyListDialog coinList() {
        click(R.id.g_dic_buy);
        // The list dialog is not shown straight after the click, so the looper runs for 100 ms
        // before the latest dialog is taken. The cast fails if another dialog was shown last.
        TestSupport.idle(100);
        return (BuyListDialog) ShadowDialog.getLatestDialog();
    }

    private static ListItem row(BuyListDialog list, int row) {
        // getItemAtPosition returns the adapter's ListItem and not the row view, so its name and
        // checked state can be read.
        return (ListItem) ((ListView) list.findViewById(R.id.lv_buy_listview)).getItemAtPosition(row);
    }

    /** Taps a row of the coin list, then Buy. */
    private void buy(BuyListDialog list, int row) {
        ((ListView) list.findViewById(R.id.lv_buy_listview)).getChildAt(row).performClick();
        // Buy only does something after a row is chosen; until then the button is disabled.
        list.findViewById(R.id.ib_buy).performClick();
    }

    /** Where the names line is coloured yellow, to its end. */
    private int colouredName() {
        Spanned names = (Spanned) ((TextView) home.findViewById(R.id.ib_main_nickname)).getText();
        // Only the first ForegroundColorSpan is checked. The cast above fails if the names line
        // was set as plain text.
        ForegroundColorSpan span = names.getSpans(0, names.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.YELLOW, span.getForegroundColor());
        assertEquals(names.length(), names.getSpanEnd(span));
        // With the names "Junho  Jun", the span runs from 7 to the end of the text, so the
        // partner's name is the yellow part.
        return names.getSpanStart(span);
    }

    /**
     * At the first start: 3 coins are both shown and stored, the title matches the default game
     * type, and the partner's name follows the nickname after two spaces and is coloured from
     * there. The location request uses request code 100, and its granted and denied answers each
     * show a toast.
     */
    @Test
    public void openingShowsCoinsTitleNamesSoundAndAsksForLocation() {
        assertEquals("3", text(R.id.hint_point));
        assertEquals(3, RelayPrefs.getRelayPoint());
        assertEquals(app.getString(R.string.gametitle0), text(R.id.ib_main_stage));
        String partner = app.getString(R.string.your_nickname);
        assertEquals(app.getString(R.string.my_nickname) + "  " + partner, text(R.id.ib_main_nickname));
        assertEquals(app.getString(R.string.my_nickname).length() + 2, colouredName());
        assertEquals(R.drawable.n_sound_on, picture(R.id.g_dic_sound));

        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // The permissions that were asked for are answered with a grant first and a denial second,
        // and each answer is checked through its toast.
        home.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("위치 권한 동의", ShadowToast.getTextOfLatestToast());
        home.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // startsWith is used because the denial toast goes on past this prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("위치 권한 거부"));
    }

    /**
     * Each tap on the sound button flips the stored sound setting and swaps the icon between on
     * and off.
     */
    @Test
    public void theSoundButtonTurnsSoundOffAndOn() {
        click(R.id.g_dic_sound);
        assertFalse(GamePrefs.isUseSound());
        assertEquals(R.drawable.n_sound_off, picture(R.id.g_dic_sound));
        click(R.id.g_dic_sound);
        assertTrue(GamePrefs.isUseSound());
        assertEquals(R.drawable.n_sound_on, picture(R.id.g_dic_sound));
    }

    /**
     * The start colour cycles gradient5 → gradient0 → gradient4 → gradient5 and is stored as i %
     * 3, so gradient0 is 0, gradient4 is 1 and gradient5 is 2. After four taps the stored value is
     * 0, so a newly started home screen shows gradient0.
     */
    @Test
    public void tappingTheTitleCyclesTheColoursKeptForTheNextStart() throws Exception {
        assertEquals(R.drawable.gradient5, picture(R.id.start_body));
        int[] cycle = {R.drawable.gradient0, R.drawable.gradient4, R.drawable.gradient5, R.drawable.gradient0};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.rl_title);
            assertEquals(cycle[i], picture(R.id.start_body));
            assertEquals(i % 3, GamePrefs.getStartColor());
        }
        home = TestSupport.home();
        assertEquals(R.drawable.gradient0, picture(R.id.start_body));
    }

    /**
     * A swipe from 100 to 120 moves only 20 pixels and is ignored. A rightward swipe from 100 to
     * 300 steps back from couple0 and wraps to couple6. Two leftward swipes go from 6 to 0 and
     * then to 1. Back stores index 1, and a new home screen shows couple1 again.
     */
    @Test
    public void aHorizontalSwipeChangesTheCouplePictureKeptOnLeaving() throws Exception {
        int couple = R.id.g_rl_basic_image;
        assertEquals(R.drawable.couple0, picture(couple));
        TestSupport.swipe(home, 100, 120);
        assertEquals("too short to count", R.drawable.couple0, picture(couple));
        TestSupport.swipe(home, 100, 300);
        assertEquals("wraps back", R.drawable.couple6, picture(couple));
        TestSupport.swipe(home, 300, 100);
        TestSupport.swipe(home, 300, 100);
        assertEquals("wraps on", R.drawable.couple1, picture(couple));
        home.onBackPressed();
        assertEquals(1, GamePrefs.getCurrentImg());
        home = TestSupport.home();
        assertEquals(R.drawable.couple1, picture(couple));
    }

    @Test
    public void backFromSettingsShowsTheNewGameTypeAndNicknameAndItsGames() throws Exception {
        // tap returns the intent the home screen started. That same intent is later passed to
        // receiveResult so the home screen runs its result handling for it.
        Intent opened = tap(home, R.id.ib_main_setting);
        Activity settings = TestSupport.start(opened).get();
        // This image switches the game type to English–Korean, which changes the title and the
        // screens that the game buttons open.
        settings.findViewById(R.id.img_engkor).performClick();
        ((TextView) settings.findViewById(R.id.et_settings_input_nickname)).setText("Junho");
        settings.findViewById(R.id.ib_settings_nickname_ok).performClick();
        settings.findViewById(R.id.g_ib_title_exit).performClick();
        // The partner's name is written straight into the preferences after settings has closed,
        // to show that the home screen reads the names when the result arrives.
        GamePrefs.setYourName("Jun");
        // Even a cancelled result makes the home screen refresh its title and names.
        shadowOf(home).receiveResult(opened, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.gametitle1), text(R.id.ib_main_stage));
        assertEquals("Junho  Jun", text(R.id.ib_main_nickname));
        // "Junho" has five characters and is followed by two spaces, so the colour starts at 7.
        assertEquals("the partner's name, not the nickname's start", 7, colouredName());
        assertEquals("RelayAloneEng_Activity", screen(tap(home, R.id.tb_settings_relay_alone)));
        GamePrefs.setPartnerDevice(true);
        // With a partner device stored, the relay button skips the partner prompt and opens the
        // English two-player game directly.
        assertEquals("RelayEnglish_Activity", screen(tap(home, R.id.ib_main_relay)));
    }

    /**
     * With no partner stored, the relay button opens Exit_Activity with dialog type 12345 and asks
     * about partner settings. The loop answers OK first and Cancel second. Reading back the
     * starts, the cancel answer's game comes out first and the OK answer's partner screen second.
     */
    @Test
    public void relayAsksForAPartnerFirstThenStartsTheTwoPlayerGame() throws Exception {
        for (int button : new int[] {R.id.ib_ok, R.id.ib_cancel}) {
            Intent prompt = tap(home, R.id.ib_main_relay);
            assertEquals("Exit_Activity", screen(prompt));
            assertEquals(12345, prompt.getIntExtra("extras_dialog_type", 0));
            Activity exit = TestSupport.start(prompt).get();
            assertEquals(app.getString(R.string.gotocouplesetting), ((TextView) exit.findViewById(R.id.tv_exit_msg)).getText().toString());
            exit.findViewById(button).performClick();
            // The prompt's own result code is handed back to the home screen, so it reacts as it
            // would to a real return.
            shadowOf(home).receiveResult(prompt, shadowOf(exit).getResultCode(), null);
        }
        Intent game = TestSupport.next(home);
        assertEquals("after cancel", "RelayKorean_Activity", screen(game));
        // The game intent carries the device SDK level and the current free coins, which is 3 at
        // the start.
        assertEquals(Build.VERSION.SDK_INT, game.getIntExtra("version", 0));
        assertEquals(3, game.getIntExtra("freecoins", 0));
        assertEquals("after OK", "SetPartner_Activity", screen(TestSupport.next(home)));

        // Once a partner device is stored, the relay button opens the Korean game at once, with
        // the same extras.
        GamePrefs.setPartnerDevice(true);
        game = tap(home, R.id.ib_main_relay);
        assertEquals("RelayKorean_Activity", screen(game));
        assertEquals(Build.VERSION.SDK_INT, game.getIntExtra("version", 0));
        assertEquals(3, game.getIntExtra("freecoins", 0));
    }

    @Test
    public void theSoloAndPartnerButtonsOpenTheirScreens() {
        assertEquals("RelayAloneKor_Activity", screen(tap(home, R.id.tb_settings_relay_alone)));
        assertEquals("SetPartner_Activity", screen(tap(home, R.id.tb_settings_game_mode)));
    }

    @Test
    public void theCafeButtonNeedsTheInternet() {
        // With mobile data off the cafe button starts nothing and shows the app's internet-off
        // toast. With data on it opens an http page through ACTION_VIEW.
        TestSupport.mobileData(false);
        assertNull(tap(home, R.id.g_dic_search));
        assertEquals(app.getString(R.string.internet_off), TestSupport.appToast());
        TestSupport.mobileData(true);
        Intent browse = tap(home, R.id.g_dic_search);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http", browse.getData().getScheme());
    }

    /**
     * With Korean resources the list has three rows, and row 2 is the free-coin entry. Buy stays
     * disabled until a row is picked. Tapping row 0 and then row 1 leaves only row 1 checked. When
     * no purchase is reported, Buy only closes the dialog, and buying row 0 leaves the count at 3.
     */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void buyingNeedsAChosenRowAndTheUnpaidStoreAddsNoCoins() {
        BuyListDialog list = coinList();
        ListView rows = list.findViewById(R.id.lv_buy_listview);
        assertEquals(3, rows.getCount());
        assertEquals("코인 100개(1,100원)", row(list, 0).getName());
        assertEquals("무료 코인 충전", row(list, 2).getName());
        assertFalse("Buy waits for a choice", list.findViewById(R.id.ib_buy).isEnabled());
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1, row(list, i).isChecked());
        }
        assertTrue(list.findViewById(R.id.ib_buy).isEnabled());
        list.findViewById(R.id.ib_buy).performClick();
        assertFalse(list.isShowing());
        buy(coinList(), 0);
        assertEquals(3, RelayPrefs.getRelayPoint());
        assertEquals("3", text(R.id.hint_point));
    }

    @Test
    public void aReportedPurchaseIsConsumedAndItsCoinsAdded() {
        // Under the default locale the free-coin row has its English name.
        assertEquals("Free Coin Charge", row(coinList(), 2).getName());
        BillingHelper.reportPurchases(true);
        // With purchases reported, row 1 adds 500 coins (3 → 503) and row 0 adds 100 (503 → 603).
        // The idle lets the purchase callback run before the count is read.
        buy(coinList(), 1);
        TestSupport.idle(100);
        assertEquals(503, RelayPrefs.getRelayPoint());
        buy(coinList(), 0);
        TestSupport.idle(100);
        assertEquals(603, RelayPrefs.getRelayPoint());
        assertEquals("603", text(R.id.hint_point));
    }

    @Test
    public void theVideoGivesThirtyCoinsAndAskingAgainTooSoonIsRefusedEvenAfterARestart() throws Exception {
        // Row 2 opens the free-coin panel instead of a purchase. Its video button gives 30 coins
        // (3 → 33), stores the current time in seconds as the start date, and hides the panel.
        buy(coinList(), 2);
        assertEquals(View.VISIBLE, shown(R.id.ll_freepoint));
        click(R.id.file0);
        assertEquals(app.getString(R.string.getcoin30), ShadowToast.getTextOfLatestToast());
        assertEquals(33, RelayPrefs.getRelayPoint());
        assertEquals("33", text(R.id.hint_point));
        assertTrue(System.currentTimeMillis() / 1000 - GamePrefs.getStartDate() < 5);
        assertEquals(View.INVISIBLE, shown(R.id.ll_freepoint));

        // Asking again straight after the video shows the visit-over toast, and the panel button
        // does not open the panel.
        buy(coinList(), 2);
        assertEquals(app.getString(R.string.visitover), ShadowToast.getTextOfLatestToast());
        click(R.id.g_free_coin);
        assertEquals(View.INVISIBLE, shown(R.id.ll_freepoint));
        // After the count drops from 33 to 5 and the activity resumes, the panel offers the video
        // again.
        RelayPrefs.setRelayPoint(5);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        click(R.id.g_free_coin);
        assertEquals("a game spent the coins: the video is offered again", View.VISIBLE, shown(R.id.file0));
        click(R.id.ib_ok);
        // A start date three hours in the past is far enough back that a freshly started home
        // screen opens the panel again.
        GamePrefs.setStartDate(System.currentTimeMillis() / 1000 - 3 * 3600);
        home = (Start_Activity) TestSupport.start(new Intent(app, Start_Activity.class)).get();
        click(R.id.g_free_coin);
        assertEquals(View.VISIBLE, shown(R.id.ll_freepoint));
    }

    @Test
    public void anAppInstalledFromThePanelGivesTenCoinsOnce() {
        // The panel's second button opens the store page of the app with id Alphabet.appIds[1].
        click(R.id.g_free_coin);
        assertEquals(View.VISIBLE, shown(R.id.file1));
        assertEquals(R.drawable.ad_normal2, picture(R.id.file2));
        Intent store = tap(home, R.id.file1);
        assertEquals("market://details?id=" + Alphabet.appIds[1], store.getDataString());

        // Registering a launcher activity for that package makes the package manager report the
        // app as installed when the home screen checks on return from the store.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(Alphabet.appIds[1], "Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // On return, the now installed app earns 10 coins (3 → 13), is recorded in the install
        // string, and the panel closes.
        shadowOf(home).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.getcoin10), ShadowToast.getTextOfLatestToast());
        assertEquals(13, RelayPrefs.getRelayPoint());
        assertEquals("1100111", GamePrefs.getInstallApp());
        assertEquals(View.INVISIBLE, shown(R.id.ll_freepoint));

        click(R.id.g_free_coin);
        // An app that already earned its coins has its button removed from the panel.
        assertEquals(View.GONE, shown(R.id.file1));
        // The third app was never installed, so returning from its store page adds nothing.
        shadowOf(home).receiveResult(tap(home, R.id.file2), Activity.RESULT_CANCELED, null);
        assertEquals("not installed: nothing", 13, RelayPrefs.getRelayPoint());

        click(R.id.g_free_coin);
        // The panel's OK closes it. Back also closes it, and the screen stays open.
        click(R.id.ib_ok);
        assertEquals(View.INVISIBLE, shown(R.id.ll_freepoint));
        click(R.id.g_free_coin);
        home.onBackPressed();
        assertEquals(View.INVISIBLE, shown(R.id.ll_freepoint));
        assertFalse("Back closed only the panel", home.isFinishing());
    }

    /**
     * A game that returns with the "point_dialog" extra set to true makes the home screen show
     * BuyInfoDialog. Both Buy and Cancel close that dialog, and Buy also opens the coin list.
     */
    @Test
    public void aGameOutOfCoinsOpensTheBuyPrompt() {
        Intent game = tap(home, R.id.tb_settings_relay_alone);
        for (int button : new int[] {R.id.ib_buy, R.id.ib_cancel}) {
            shadowOf(home).receiveResult(game, Activity.RESULT_CANCELED, new Intent().putExtra("point_dialog", true));
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt instanceof BuyInfoDialog);
            prompt.findViewById(button).performClick();
            assertFalse(prompt.isShowing());
        }
        assertTrue("buy opened the coin list", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BuyListDialog));
    }

    @Test
    public void backLeavesKeepingAtLeastThreeCoins() {
        // With 0 coins, Back finishes the screen and raises the stored count to 3.
        RelayPrefs.setRelayPoint(0);
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(3, RelayPrefs.getRelayPoint());
    }
}
