/*
 * Robolectric tests drive the two-player Korean relay screen against a partner phone simulated
 * through the Bluetooth shadows. Each test opens the game from the home screen and answers its
 * discoverable request. It then links in one of two ways: by an outgoing connection, where
 * discovery broadcasts fill the device dialog and its connect button is pressed, or by an incoming
 * one, where a device is made to reach the game's server socket. Once linked, the partner's
 * messages are written into the shadow socket's input feeder, and whatever this phone wrote is
 * drained from the output sink. Assertions then check toasts, the turn marker, relay rows, lives,
 * coins and the Ranking or Exit screens the game starts for a result.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.activity.Exit_Activity;
import com.zalrotro.korea.activity.Ranking_Activity;
import com.zalrotro.korea.activity.RelayKorean_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The two-player Korean relay, against a partner phone played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuoKoreanTest {
    /**
     * Address of the stored partner; setUp stores it as the link device, so the device dialog
     * shows and preselects this phone.
     */
    private static final String PARTNER = "00:11:22:33:44:55";
    private Application app;
    /**
     * Set by each call of open, so a test that links a second time works on the newest game
     * screen.
     */
    private RelayKorean_Activity game;
    /**
     * Shadow of the socket on the partner's side of the link: its input feeder carries the
     * partner's messages and its output sink holds what this phone sent.
     */
    private ShadowBluetoothSocket link;

    /**
     * Runs before each test, so every game starts from fresh preferences with Bluetooth usable and
     * a stored partner.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshPrefs();
        TestSupport.installData();
        app = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted up front so scanning and connecting are not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GamePrefs.setPartnerDevice(true);
        GamePrefs.setLinkDevice(PARTNER);
        // The partner's stored name is shown in place of the name the device reports, and it
        // prefixes the partner toasts.
        GamePrefs.setYourName("짝꿍");
        // This phone's nickname, carried in its hello and in the message it sends on losing.
        GamePrefs.setNickName("나");
    }

    /** The home screen's relay button opens the game; its discoverable request gets the given answer. */
    private void open(int discoverable) throws Exception {
        // The home screen is started with an int "version" extra of 35, and its relay button
        // launches the game.
        Activity home = TestSupport.start(new Intent(app, Start_Activity.class).putExtra("version", 35)).get();
        home.findViewById(R.id.ib_main_relay).performClick();
        game = (RelayKorean_Activity) TestSupport.start(TestSupport.next(home)).get();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(16, request.requestCode);
        assertEquals(3600, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Android answers a discoverable request with the granted duration as the result code, or
        // with 0 (RESULT_CANCELED) when the user refuses, so 0 here plays a refusal.
        shadowOf(game).receiveResult(request.intent, discoverable, null);
        TestSupport.idle(100);
    }

    /** Discovery finds a phone. */
    private void found(String address, String name) {
        // A shadow device with the given address and name is broadcast as ACTION_FOUND, just as
        // discovery would report it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        game.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idle(100);
    }

    /** This phone connects to the stored partner from the list, and plays first. */
    private void connect() throws Exception {
        open(3600);
        // The unrelated phone is found first, so the partner sits second in the list; the connect
        // button then acts on the preselected partner.
        found("AA:BB:CC:DD:EE:FF", "Other");
        found(PARTNER, "Galaxy");
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_connect).performClick();
        // The shadow socket for the partner device is taken as the partner's end of the link the
        // game just opened.
        link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PARTNER).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The partner's hello matches this phone's own prefix, so no extra toast comes before the
        // connect toast.
        join("%D1100짝꿍");
    }

    /** The partner's phone connects to this one (its server socket is reached by reflection). */
    private void accept(String partnerHello) throws Exception {
        open(3600);
        // The game's connection object keeps an accept thread whose server socket is private, so
        // it is reached by reflection.
        Object listener = field(field(game, "connection"), "acceptThread");
        // The accept thread creates its server socket in the background, so the test polls for up
        // to 5000 ms before using it.
        TestSupport.runUntil(() -> field(listener, "serverSocket") != null, 5000);
        ShadowBluetoothServerSocket server = Shadow.extract(field(listener, "serverSocket"));
        // Simulates the partner device connecting to that server socket; the returned socket
        // becomes the link.
        link = shadowOf(server.deviceConnected(ShadowBluetoothDevice.newInstance(PARTNER)));
        join(partnerHello);
    }

    /** Once linked, each phone sends its data version and nickname. */
    private void join(String partnerHello) throws Exception {
        // The game writes its hello on another thread, so the test polls until bytes show up in
        // the output sink.
        TestSupport.runUntil(() -> {
            try {
                // If available() throws, it counts as nothing sent yet, and polling goes on until
                // the deadline.
                return link.getOutputStreamSink().available() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        // The first message this phone sends is its hello, "%D1100" followed by the nickname set
        // in setUp, and the device dialog must be closed by then.
        assertEquals("%D1100나", sent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        send(partnerHello);
    }

    /**
     * Reads a private field of any object reflectively and turns a lookup failure into a test
     * failure.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What this phone has sent to the partner since the last look. */
    private String sent() throws Exception {
        InputStream sink = link.getOutputStreamSink();
        // Reads exactly the bytes available, so each call returns only what was written since the
        // previous call; it returns "" when nothing new was sent.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "UTF-8");
    }

    /** The partner phone sends a message; the game's handler gets it as one read. */
    private void send(String message) throws Exception {
        // The bytes reach the game's reader thread asynchronously, so the partner's message is not
        // yet handled when this returns.
        link.getInputStreamFeeder().write(message.getBytes("UTF-8"));
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the game's handler has a message with what 2 queued,
        // then idles the main looper so the handler runs it. On timeout it idles anyway and the
        // caller's assertions fail.
        while (!game.handler.hasMessages(2) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        TestSupport.idle(100);
    }

    private TextView input() {
        return game.findViewById(R.id.et_settings_input_word);
    }

    /**
     * Types the word into the input field and presses the on-screen enter key, as a player would.
     */
    private void play(String word) {
        input().setText(word);
        click(R.id.g_ib_keyboard_key_enter);
    }

    private void click(int id) {
        game.findViewById(id).performClick();
        // Idles 100 ms after the click so that posted UI work finishes before the assertions.
        TestSupport.idle(100);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** The text of a custom toast: 0 the latest, 1 the one before. */
    private String toast(int before) {
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Counts back from the last shown toast and reads the custom view's text. Plain text
        // toasts are checked with ShadowToast instead.
        return ((TextView) shown.get(shown.size() - 1 - before).getView().findViewById(R.id.zalrotro_toast)).getText().toString();
    }

    private String partnerToast(int message) {
        // Partner toasts are the stored partner name "짝꿍" followed by the message string.
        return "짝꿍" + app.getString(message);
    }

    /** The resource an image view shows, or else its background. */
    private static int image(View view) {
        Drawable shown = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        // getCreatedFromResId gives the resource id the drawable was loaded from. The view's
        // background is used when no image drawable is set.
        return shadowOf(shown != null ? shown : view.getBackground()).getCreatedFromResId();
    }

    private int lives() {
        return image(game.findViewById(R.id.g_iv_keyboard_out_count));
    }

    private boolean myTurn() {
        // The turn marker beside this phone's score is visible only on this phone's turn.
        return game.findViewById(R.id.g_iv_score_turn_my).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        ListView list = game.findViewById(R.id.g_lv_relay);
        // Idles before reading so that rows just added to the adapter are laid out as children.
        TestSupport.idle(100);
        // A ListView holds children only for visible rows, so the adapter position is shifted by
        // the first visible position.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Word and meaning shown in row i of the relay list. */
    private String rowText(int i) {
        View row = row(i);
        // Each row has two word and meaning slots. When insertitem1 is visible its pair is read,
        // and otherwise the insertitem0 and sol0 pair is read.
        boolean mine = row.findViewById(R.id.insertitem1).getVisibility() == View.VISIBLE;
        TextView word = row.findViewById(mine ? R.id.insertitem1 : R.id.insertitem0);
        TextView meaning = row.findViewById(mine ? R.id.sol1 : R.id.sol0);
        return word.getText().toString().trim() + " " + meaning.getText().toString().trim();
    }

    /** Starts the screen the game opened for a result, as Android would. */
    private Activity result(Class<?> screen, int request) throws Exception {
        // Checks that the started screen and request code are the expected ones, then really
        // starts that screen so its buttons can be pressed.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        return TestSupport.start(started.intent).get();
    }

    /** Hands a finished screen's result back to the game. */
    private void back(Activity screen) {
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and result intent to the game, as onActivityResult
        // would receive them.
        shadowOf(game).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idle(100);
    }

    private void backKey() {
        // Both the down and the up event are dispatched, so the game sees a full back key press.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Refusing discoverability finishes the game, and so does cancelling the device dialog.
     * Starting with 0 relay points yields 3 free coins, and with the Wi-Fi setting on, Wi-Fi is
     * switched off with a toast. A phone found twice is listed once, under the stored name, and
     * preselected. Tapping another row unchecks it, and refresh disables connect until the partner
     * is found again.
     */
    @Test
    public void theRelayButtonListsFoundPhonesWithThePartnerChosenAndConnectingStartsTheGame() throws Exception {
        open(0);
        assertTrue("not discoverable", game.isFinishing());
        open(3600);
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_cancel).performClick();
        assertTrue("cancelled", game.isFinishing());

        RelayPrefs.setRelayPoint(0);
        GamePrefs.setWifiSetting(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        open(3600);
        assertEquals("the free coins", "3", text(R.id.g_ib_my_coins));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(app.getString(R.string.offwifi), toast(0));

        found("AA:BB:CC:DD:EE:FF", "Other");
        found(PARTNER, "Galaxy");
        found(PARTNER, "Galaxy");
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bt_listview);
        assertEquals("a phone found again is listed once", 2, devices.getChildCount());
        TextView other = devices.getChildAt(0).findViewById(R.id.bt_name);
        TextView partner = devices.getChildAt(1).findViewById(R.id.bt_name);
        assertEquals("Other 짝꿍", other.getText() + " " + partner.getText());
        assertTrue("the stored partner, chosen", ((CheckBox) devices.getChildAt(1).findViewById(R.id.bt_check)).isChecked());
        TestSupport.snap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "duo-devices");
        devices.getChildAt(0).performClick();
        found("12:34:56:78:9A:BC", "Third");
        assertFalse("the tapped phone alone stays chosen", ((CheckBox) devices.getChildAt(1).findViewById(R.id.bt_check)).isChecked());
        View connect = ShadowDialog.getLatestDialog().findViewById(R.id.ib_connect);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_refresh).performClick();
        assertFalse("refresh: nothing to connect to", connect.isEnabled());
        found(PARTNER, "Galaxy");

        connect.performClick();
        // The partner's socket is fetched after the click, once the game has made its connection
        // to that device.
        link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PARTNER).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        join("%D1100짝꿍");
        assertEquals(partnerToast(R.string.relay_toast_multi_connect), toast(0));
        assertTrue("the phone that connected plays first", myTurn());
    }

    /**
     * On an incoming link the partner plays first, and this phone's turn begins only after a
     * partner word arrives. A partner hello differing from this phone's own yields the
     * newdataversion toast just before the connect toast.
     */
    @Test
    public void anIncomingLinkStartsTheGameWithThePartnerFirstAndAnotherGameIsRefused() throws Exception {
        accept("%D1101짝꿍");
        assertEquals(app.getString(R.string.newdataversion), toast(1));
        assertEquals(partnerToast(R.string.relay_toast_multi_connect), toast(0));
        assertFalse(myTurn());
        send("0300004가로등");
        assertTrue(myTurn());
        assertEquals("가로등 (street lamp)", rowText(0));

        // Each refused hello picks its plain toast by its second character, 'E' for the English
        // game and anything else for a different game; the game answers "^" and finishes.
        for (String other : new String[] {"%E1100Tom", "%C민수"}) {
            accept(other);
            assertEquals(app.getString(other.charAt(1) == 'E' ? R.string.english_game : R.string.different_game), ShadowToast.getTextOfLatestToast());
            assertEquals("^", sent());
            assertTrue(game.isFinishing());
        }
    }

    /**
     * After this phone plays 재료 the turn passes, and after 3000 ms the score shows 26, which is 2
     * syllables times 13. The partner's row shows the level image matching the level field.
     * Because the partner's word ends in 리, the hint offers 이, and 이름 is sent with a different
     * prefix.
     */
    @Test
    public void aTurnSendsTheWordWithItsCodeAndThePartnersWordComesBackScored() throws Exception {
        connect();
        play("재료");
        assertEquals("0102389재료", sent());
        assertFalse(myTurn());
        assertEquals("재료 material, ingredient", rowText(0));
        TestSupport.idle(3000);
        assertEquals("13 a syllable", "26", text(R.id.g_tv_score_my));

        // level is private, so it is set by reflection to bring out the level-10 row image.
        Field level = RelayKorean_Activity.class.getDeclaredField("level");
        level.setAccessible(true);
        level.setInt(game, 10); // as after 100 words of this player's
        send("0102337요리");
        assertTrue(myTurn());
        assertEquals("요리 cooking, dish", rowText(1));
        assertEquals(R.drawable.n_img_relay_level10, image(row(1).findViewById(R.id.comimage)));
        assertEquals("26", text(R.id.g_tv_score_other));
        assertEquals("이", input().getHint().toString());
        play("이름");
        assertEquals("a full-dictionary word, by the 두음 rule", "0300381이름", sent());
        assertEquals("이름 (name)", rowText(2));
        TestSupport.snap(game.getWindow().getDecorView(), "duo-turn");
    }

    /**
     * Under the default rules, six words are refused, each with the toast for its class taken from
     * the word_type array. Nothing is sent and the turn stays. The hint for 서 then skips words of
     * refused classes. Setting the rules to "111111" and accepting a new game lets a station name
     * and a non-noun through.
     */
    @Test
    public void theRulesRefuseOrAllowWordClassesAndTheHintKeepsToThem() throws Exception {
        connect();
        String[] classes = app.getResources().getStringArray(R.array.word_type);
        String[][] refused = {{"서울", classes[4]}, {"정구지", classes[9]}, {"다시", classes[6]},
                {"을지로", classes[4]}, {"강생이", classes[9]}, {"랭면", classes[10]}};
        for (String[] word : refused) {
            play(word[0]);
            assertEquals(word[0], word[1], toast(0));
            assertEquals("", sent());
            assertTrue(myTurn());
        }
        play("사회자");
        assertEquals("the last word of a long block", "0102255사회자", sent());
        send("0102231사서");
        click(R.id.g_ib_keyboard_key_hint);
        TestSupport.idle(400);
        // The hint message appears after a delay, hence the extra 400 ms idle before reading it.
        assertEquals("not 서울 (place) nor 서울역 (station)", "서점", text(R.id.tv_hint_msg));

        // The rule string is stored before the new game opens, so the new game starts under it.
        GamePrefs.setGameRule("111111");
        accept("%D1100짝꿍");
        send("0102231사서");
        play("서울역");
        assertEquals("all six rules on: a station", "0102265서울역", sent());
        send("0102170바다");
        play("다시");
        assertEquals("and a word that is not a noun", "0102103다시", sent());
    }

    /**
     * The stored top five has scores 20, 8, 6, 4 and 2. One minute of idling (60500 ms) costs a
     * life, and a wrong starting syllable costs another. A duplicate gets a toast but costs
     * nothing and sends nothing. The third loss, an unknown word, sends "!" plus this phone's
     * nickname and opens the losing ranking.
     */
    @Test
    public void mistakesShowTheirToastsAndCostLivesUntilTheThirdLosesTheGame() throws Exception {
        GamePrefs.setTotalScore("A--20--B--8--C--6--D--4--E--2");
        connect();
        play("수박");
        assertEquals("0102283수박", sent());
        send("0102174박수");
        assertEquals(R.drawable.n_img_common_life_01, lives());
        TestSupport.idle(60500);
        assertEquals("the clock", R.drawable.n_img_common_life_02, lives());
        assertTrue(myTurn());
        play("사과");
        assertEquals(app.getString(R.string.relay_toast_wrong), toast(0));
        assertEquals("a wrong start", R.drawable.n_img_common_life_03, lives());
        play("수박");
        assertEquals(app.getString(R.string.relay_toast_duplicate), toast(0));
        assertEquals(R.drawable.n_img_common_life_03, lives());
        assertEquals("", sent());
        play("수건");
        assertEquals("an unknown word, the third", "!나", sent());

        Activity ranking = result(Ranking_Activity.class, 5);
        assertEquals(R.drawable.img_popup_ranking_title_lose, image(ranking.findViewById(R.id.iv_game_result)));
        assertEquals("the partner enters the Korean top five", "짝꿍", ((TextView) ranking.findViewById(R.id.tv_ranking_name_0)).getText().toString());
        // The partner's 26 points, two syllables at 13 each, are placed first, ahead of the stored
        // 20.
        assertTrue(GamePrefs.getTotalScore().startsWith("짝꿍--26--A--20"));
        TestSupport.snap(ranking.getWindow().getDecorView(), "duo-lost");
        // Finishing from the ranking sends "@" to the partner and closes the game.
        ranking.findViewById(R.id.ib_finish).performClick();
        back(ranking);
        assertEquals("@", sent());
        assertTrue(game.isFinishing());
    }

    /**
     * A partner message "!짝꿍" opens the winning ranking. Restarting there sends "#". The output
     * sink also still holds the unread 기차 message, so both come back together. If the partner
     * sends "#" or "@" while the ranking is open, its restart or finish decides what happens once
     * the ranking returns, with the matching partner toast.
     */
    @Test
    public void aWinOpensTheRankingAndRestartOrFinishReachBothPhones() throws Exception {
        connect();
        play("기차");
        send("!짝꿍");
        Activity ranking = result(Ranking_Activity.class, 5);
        assertEquals(R.drawable.img_popup_ranking_title_win, image(ranking.findViewById(R.id.iv_game_result)));
        ranking.findViewById(R.id.ib_restart).performClick();
        back(ranking);
        assertEquals("0102077기차#", sent());
        assertTrue("a new game, this phone first", myTurn());
        play("기차");
        assertEquals("0102077기차", sent());

        send("!짝꿍");
        ranking = result(Ranking_Activity.class, 5);
        send("#");
        back(ranking);
        assertEquals(partnerToast(R.string.relay_toast_multi_restart), toast(0));
        assertFalse("the partner restarted and plays first", myTurn());

        send("!짝꿍");
        ranking = result(Ranking_Activity.class, 5);
        send("@");
        back(ranking);
        assertEquals(partnerToast(R.string.relay_toast_multi_finish), toast(0));
        assertTrue(game.isFinishing());
    }

    /**
     * A hint on the partner's turn is refused with a toast. From 3 free coins, each hint shows the
     * only word starting with 표 and costs one coin, leaving 2, 1 and then 0. The pass button
     * closes the hint layout. With no coins left, the hint button passes: it sends "$", costs a
     * life and hands over the turn.
     */
    @Test
    public void hintsCostACoinAndWithoutCoinsTheHintButtonPasses() throws Exception {
        connect();
        play("기차");
        assertEquals("0102077기차", sent());
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals(app.getString(R.string.notyourturn), toast(0));
        send("0102417차표");
        for (int coins = 2; coins >= 0; coins--) {
            click(R.id.g_ib_keyboard_key_hint);
            TestSupport.idle(400);
            assertEquals(View.VISIBLE, game.findViewById(R.id.hint_layout).getVisibility());
            assertEquals("the only 표 word", "표범", text(R.id.tv_hint_msg));
            assertEquals(String.valueOf(coins), text(R.id.g_ib_my_coins));
            click(R.id.pass_btn);
        }
        play("표범");
        assertEquals("0102448표범", sent());
        send("0102185범인");
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals("$", sent());
        assertEquals(R.drawable.n_img_common_life_02, lives());
        assertFalse(myTurn());

        send("$");
        assertTrue(myTurn());
        String start = input().getHint().toString();
        // When the partner passes back with "$", the new starting syllable comes from the
        // mission_char array.
        assertTrue(start, Arrays.asList(app.getResources().getStringArray(R.array.mission_char)).contains(start));
    }

    /**
     * Picking the third mission card costs one coin, 3 to 2, and changes the prefix of this
     * phone's next word. A card from the partner is announced with its card_name entry and binds
     * the next word. A word breaking the card costs a life, and the card still binds later tries.
     * The joker costs the last 2 coins and frees the start. With 0 coins saved, the card button
     * shows a toast instead.
     */
    @Test
    public void missionCardsBindThePartnersNextWordAndTheJokerFreesTheStart() throws Exception {
        connect();
        click(R.id.g_ib_select_arms);
        click(R.id.g_arm_3);
        assertEquals("2", text(R.id.g_ib_my_coins));
        play("사과");
        assertEquals("1102208사과", sent());

        String[] cards = app.getResources().getStringArray(R.array.card_name);
        send("1102045과일");
        assertEquals(cards[1] + " " + app.getString(R.string.receive_mission), toast(0));
        play("일기");
        assertEquals(app.getString(R.string.relay_mission_wrong), toast(0));
        assertEquals(R.drawable.n_img_common_life_02, lives());
        play("일석이조");
        assertEquals("the card still binds the next try", "", sent());
        play("일요일");
        assertEquals("0102373일요일", sent());
        send("4102370일기");
        assertEquals(cards[4] + " " + app.getString(R.string.receive_mission), toast(0));
        play("기린");
        assertEquals("an animal", "0102071기린", sent());

        send("6102456학교");
        assertEquals(app.getString(R.string.use_joker), toast(0));
        assertTrue(myTurn());
        click(R.id.g_ib_select_arms);
        click(R.id.g_arm_joker);
        assertEquals("0", text(R.id.g_ib_my_coins));
        play("사자");
        assertEquals("6102242사자", sent());
        assertEquals(0, RelayPrefs.getRelayPoint());
        click(R.id.g_ib_select_arms);
        assertEquals(app.getString(R.string.nomissionitem), toast(0));
    }

    /**
     * With only 3 coins, the gift button shows the present_short toast. A partner gift "&B" is
     * answered with "~B" and adds 100 coins, 3 to 103. Sending a 10-coin gift sends "&A", and the
     * coins are taken only when the partner answers "~A": 103 minus 10 gives 93, which is also
     * saved as relay points.
     */
    @Test
    public void giftsOfCoinsArePaidWhenThePartnerAnswers() throws Exception {
        connect();
        click(R.id.g_arm_gift);
        assertEquals(app.getString(R.string.present_short), toast(0));
        send("&B");
        assertEquals("~B", sent());
        assertEquals("103", text(R.id.g_ib_my_coins));
        assertEquals("짝꿍님이 " + app.getString(R.string.present_rsv100), toast(0));
        click(R.id.g_arm_gift);
        click(R.id.g_gift10_send);
        assertEquals("&A", sent());
        send("~A");
        assertEquals("93", text(R.id.g_ib_my_coins));
        assertEquals(93, RelayPrefs.getRelayPoint());
    }

    /**
     * Back before any word has been played sends "^" and finishes at once. After a word, back
     * opens the exit screen with request code 2 and dialog type 2. The game then keeps running
     * until that screen is confirmed, and only then sends "^".
     */
    @Test
    public void backBeforeTheFirstWordOrAfterTheExitQuestionClosesAndTellsThePartner() throws Exception {
        connect();
        backKey();
        assertEquals("^", sent());
        assertTrue(game.isFinishing());

        accept("%D1100짝꿍");
        send("0102077기차");
        backKey();
        Activity exit = result(Exit_Activity.class, 2);
        assertEquals(2, exit.getIntent().getIntExtra("extras_dialog_type", 0));
        assertFalse(game.isFinishing());
        exit.findViewById(R.id.ib_ok).performClick();
        back(exit);
        assertEquals("^", sent());
        assertTrue(game.isFinishing());
    }

    /**
     * A partner "^" shows the disconnect toast and finishes the game. Closing the input feeder
     * ends the link's stream, and the game then finishes on its own, so the test waits for that
     * and then checks the fail toast.
     */
    @Test
    public void thePartnerLeavingOrALostLinkClosesTheGame() throws Exception {
        accept("%D1100짝꿍");
        send("^");
        assertEquals(partnerToast(R.string.relay_toast_multi_disconnect), toast(0));
        assertTrue(game.isFinishing());

        accept("%D1100짝꿍");
        link.getInputStreamFeeder().close();
        TestSupport.runUntil(game::isFinishing, 5000);
        assertEquals(partnerToast(R.string.relay_toast_multi_fail), toast(0));
    }

    /**
     * A text-to-speech package is installed before the game starts. Tapping the title cycles the
     * background, storing colour 1 and showing back_gradient0. Tapping a row speaks the word's
     * English meaning, or the Korean word itself once the device language is set to 1.
     */
    @Test
    public void theTitleCyclesTheBackgroundsAndRowTapsSpeak() throws Exception {
        TestSupport.installPackage("com.google.android.tts");
        connect();
        click(R.id.g_rl_title);
        assertEquals(1, GamePrefs.getBackColor());
        assertEquals(R.drawable.back_gradient0, image(game.findViewById(R.id.back_image)));
        play("기차");
        ListView list = game.findViewById(R.id.g_lv_relay);
        list.performItemClick(row(0), 0, 0);
        assertEquals("its English meaning", "train", shadowOf(ZalrotroApplication.getTts()).getLastSpokenText());
        GamePrefs.setDeviceLanguage(1);
        list.performItemClick(row(0), 0, 0);
        assertEquals("기차", shadowOf(ZalrotroApplication.getTts()).getLastSpokenText().trim());
    }
}
