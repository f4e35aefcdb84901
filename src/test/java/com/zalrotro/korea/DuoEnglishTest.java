/*
 * Drives RelayEnglish_Activity from the home screen, with the partner's phone imitated through
 * BluetoothService's shadowed sockets. setUp stores an English game with a partner at PARTNER, and
 * open() starts the game from the home screen's relay button. link() answers the discoverable
 * request and then either connects out through the device dialog or fakes an incoming link on the
 * accept thread's server socket. send() feeds the partner's bytes into the link and waits until
 * the game has handled them, and sent() drains what the game wrote. The service's private fields
 * are read by name through reflection, so renaming connection, acceptThread, serverSocket,
 * connectedThread or socket breaks every test. The assertions pin the wire frames: plain words,
 * "$" for a pass, "!" with a name when a game ends, "#" to restart, "@" to finish and "^" to
 * leave.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.activity.RelayEnglish_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.dialog.BuyInfoDialog;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The two-player English relay; the partner's phone is played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuoEnglishTest {
    /**
     * The stored partner's address; found() lists it and incoming links come from it, and its row
     * shows the stored name Bob, not the found name.
     */
    private static final String PARTNER = "00:11:22:33:44:55";
    private Application app;
    /**
     * Started once per test and reused, because started() reads this activity's shadow, which also
     * records the game's requests.
     */
    private Activity home;
    /**
     * Kept so that a test can hand the game's result back to the home screen.
     */
    private Intent gameIntent;
    private RelayEnglish_Activity game;
    /**
     * The current link's socket: send() feeds its input and sent() drains its output.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // Preferences are reset before the data install and the settings below, so no test sees
        // another test's values.
        TestSupport.freshPrefs();
        app = RuntimeEnvironment.getApplication();
        TestSupport.installData();
        GamePrefs.setGameType(1);
        GamePrefs.setPartnerDevice(true);
        // Ann is this phone's nickname, sent as "%EAnn" on linking; Bob is the partner's, shown in
        // its device row and in the partner toasts.
        GamePrefs.setLinkDevice(PARTNER);
        GamePrefs.setYourName("Bob");
        GamePrefs.setNickName("Ann");
        // With Bluetooth on, open() expects the game's pending request to be the discoverable one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The home screen's relay button opens the game; returns its discoverable request. */
    private Intent open() throws Exception {
        if (home == null) {
            home = TestSupport.start(new Intent(app, Start_Activity.class)).get();
        }
        home.findViewById(R.id.ib_main_relay).performClick();
        // The intent the home screen fired for the game, kept for starting it and for returning
        // its result.
        gameIntent = TestSupport.next(home);
        // Each call consumes one pending request, so the home screen's own requests are dropped
        // and the next started() returns the game's.
        while (started() != null) {
            // drops the home screen's own requests
        }
        game = (RelayEnglish_Activity) TestSupport.start(gameIntent).get();
        return started();
    }

    /** Accepts the discoverable request and links: by Connect in the device list, or from the partner. */
    private Dialog link(boolean connect) throws Exception {
        Intent discoverable = open();
        // Granting 3600 seconds matches what the game asked for; the first test shows that 120
        // closes the game.
        shadowOf(game).receiveResult(discoverable, 3600, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Object service = get(game, "connection");
        if (connect) {
            // The partner is found second, so its row is index 1, which the first test checks is
            // the connected one.
            found("AA:BB:CC:DD:EE:FF", "Other");
            found(PARTNER, "Phone-X");
            dialog.findViewById(R.id.ib_connect).performClick();
            // Waits until the connect thread has handed the socket to the reader thread.
            TestSupport.runUntil(() -> get(service, "connectedThread") != null, 5000);
            socket = (BluetoothSocket) get(get(service, "connectedThread"), "socket");
        } else {
            Object accept = get(service, "acceptThread");
            TestSupport.runUntil(() -> get(accept, "serverSocket") != null, 5000);
            // deviceConnected makes the pending accept() return, as if the partner had connected
            // in, and yields the game's side of the socket.
            socket = shadowOf((BluetoothServerSocket) get(accept, "serverSocket")).deviceConnected(ShadowBluetoothDevice.newInstance(PARTNER));
        }
        // The game's first write on a new link is "%E" followed by this phone's nickname; sent()
        // also consumes it, so later sent() calls start clean.
        TestSupport.runUntil(() -> available(shadowOf(socket).getOutputStreamSink()) > 0, 5000);
        assertEquals("%EAnn", sent());
        return dialog;
    }

    /**
     * A linked game after both nicknames went across. The shadows hand every outgoing link the
     * same socket, so a test connects out once and takes later links in.
     */
    private void play(boolean connect) throws Exception {
        link(connect);
        // The partner's nickname frame; per the second test, the keys stay locked until it
        // arrives.
        send("%EBob");
    }

    private void found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The broadcast reaches the device dialog's ACTION_FOUND receiver, and idling lets it run
        // and redraw the list.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idle(100);
    }

    /** What the partner's phone sends; returns once the game has handled it. */
    private void send(String message) throws Exception {
        // The feeder is what the game's side of the socket reads from.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(message.getBytes());
        out.flush();
        InputStream in = socket.getInputStream();
        // Captured before the wait so that its state can be polled while the bytes drain.
        Thread reader = (Thread) get(get(game, "connection"), "connectedThread");
        // read and handed on once the link's reader waits again with nothing left to read
        TestSupport.runUntil(() -> available(in) == 0 && reader.getState() == Thread.State.TIMED_WAITING, 5000);
        // Lets the main looper handle the MESSAGE_READ the reader posted.
        TestSupport.idle(100);
    }

    /** What the game sent to the partner since the last look. */
    private String sent() throws Exception {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        // The buffer is sized to what is waiting now; with nothing waiting it is empty and the
        // result is "".
        byte[] bytes = new byte[available(in)];
        in.read(bytes);
        return new String(bytes);
    }

    /**
     * A stream that fails to report, such as a closed one, counts as empty.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so each name must be declared
     * directly there, not in a superclass.
     */
    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private View key(char letter) {
        // Keys are numbered in keyboard order: 'q' is 0, 'a' is 10 and 'm' is 25, and the view id
        // is looked up by its resource name.
        int key = "qwertyuiopasdfghjklzxcvbnm".indexOf(letter);
        return game.findViewById(app.getResources().getIdentifier("g_ib_keyboard_key_" + key, "id", app.getPackageName()));
    }

    private void type(String letters) {
        for (char letter : letters.toCharArray()) {
            key(letter).performClick();
        }
    }

    /** Types after the required letter and presses enter. */
    private void enter(String letters) {
        // The input already holds the required letter, so after the partner's "egg", enter("ame")
        // submits "game" and enter("") submits "g" alone.
        type(letters);
        click(R.id.g_ib_keyboard_key_enter);
    }

    private void click(int id) {
        game.findViewById(id).performClick();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    private String input() {
        return text(R.id.g_tv_keyboard_input);
    }

    private String text(int id) {
        return text(game.getWindow().getDecorView(), id);
    }

    private static String toast() {
        // The game's toasts may carry their own layout; a plain toast falls back to its text.
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.zalrotro_toast)).getText().toString();
    }

    private static int picture(View view) {
        // Identifies the picture by the drawable resource it was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int lives() {
        // The life picture advances with each strike: life_01 at the start, life_02 after one,
        // life_03 after two.
        return picture(game.findViewById(R.id.g_iv_keyboard_out_count));
    }

    /** The latest screen asked for a result (the shadows keep one list for all activities). */
    private Intent started() {
        // One list serves all activities, so this sees requests made by the game and by the
        // screens it opens.
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /** The row the game's own list adapter draws at a position. */
    private View row(int position) {
        ListView list = game.findViewById(R.id.g_lv_relay);
        // Builds a fresh row with no view to reuse, so rows beyond the laid-out ones can be read
        // as well.
        return list.getAdapter().getView(position, null, list);
    }

    /** Starts the screen the game asked for, as Android would. */
    private Activity screen(Intent intent) throws Exception {
        return TestSupport.start(intent).get();
    }

    /** A screen the game started closes; its result goes back to the game. */
    private void closes(Activity screen, Intent intent) {
        // The screen must already have finished itself; only then is its result code and data
        // handed back to the game.
        assertTrue(screen.isFinishing());
        shadowOf(game).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private boolean keysOn() {
        // A sample of letter keys, the pass key and the input's enter stands for the whole
        // keyboard.
        return key('a').isEnabled() && key('m').isEnabled() && game.findViewById(R.id.g_ib_keyboard_key_pass).isEnabled()
                && game.findViewById(R.id.g_ib_input_key_enter).isEnabled();
    }

    /** The microphone (request 999) hears these. */
    private void speak(String... heard) {
        // The title's option button opens speech recognition in en-US; the heard phrases come back
        // as RESULT_OK.
        click(R.id.g_ib_title_option);
        Intent listen = started();
        assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(game).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
    }

    /** Taps the hint button; returns the hint dialog it opens (Exit_Activity type 11), if any. */
    private Intent hint() {
        click(R.id.g_ib_keyboard_key_hint);
        TestSupport.idle(400);
        Intent dialog = started();
        // Null when no hint screen was opened; otherwise it must be the hint dialog type.
        assertTrue(dialog == null || dialog.getIntExtra("extras_dialog_type", 0) == 11);
        return dialog;
    }

    private String s(int id) {
        return app.getString(id);
    }

    @Test
    public void openingTurnsWifiOffAndConnectsToTheStoredPartner() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // With Wi-Fi on and the setting stored, opening the game switches Wi-Fi off and says so in
        // a toast.
        GamePrefs.setWifiSetting(true);
        Intent discoverable = open();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(s(R.string.offwifi), toast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(3600, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(game).receiveResult(discoverable, 120, null);
        assertTrue("a shorter time closes the screen", game.isFinishing());

        // A new game instance, since the previous one finished on the short grant.
        Dialog dialog = link(true);
        ListView list = dialog.findViewById(R.id.lv_bt_listview);
        TestSupport.snap(dialog.getWindow().getDecorView(), "duo-english-devices");
        assertEquals("Other", text(list.getChildAt(0), R.id.bt_name));
        assertEquals("the partner under its stored name", "Bob", text(list.getChildAt(1), R.id.bt_name));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.bt_check)).isChecked());
        assertEquals("the partner's row is the one connected", 1, get(game, "selectedDevice"));
        assertEquals(View.VISIBLE, game.findViewById(R.id.g_iv_score_turn_my).getVisibility());

        // A second pass over the same device list checks its own rules: duplicates, tapping,
        // refresh and cancel.
        discoverable = open();
        shadowOf(game).receiveResult(discoverable, 3600, null);
        dialog = ShadowDialog.getLatestDialog();
        found("AA:BB:CC:DD:EE:FF", "Other");
        found(PARTNER, "Phone-X");
        // The partner is reported twice; the address check keeps it to one row.
        found(PARTNER, "Phone-X");
        list = dialog.findViewById(R.id.lv_bt_listview);
        assertEquals("a phone found again is listed once", 2, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        // A device found after a tap must not disturb the selection.
        found("66:55:44:33:22:11", "Third");
        assertFalse("a tapped row stays the only one", ((CheckBox) list.getChildAt(1).findViewById(R.id.bt_check)).isChecked());
        assertEquals(0, get(game, "selectedDevice"));
        dialog.findViewById(R.id.bt_refresh).performClick();
        assertFalse("refresh: nothing to connect to", dialog.findViewById(R.id.ib_connect).isEnabled());
        dialog.findViewById(R.id.ib_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue("cancel closes the screen", game.isFinishing());
    }

    @Test
    public void nicknamesUnlockTheKeysAndAnotherGameIsRefused() throws Exception {
        link(true);
        type("a");
        assertEquals("keys wait for the partner's nickname", "", input());
        send("%EBob");
        assertEquals("Bob" + s(R.string.relay_toast_multi_connect), toast());
        type("a");
        assertEquals("a", input());

        // On an incoming link this phone waits for the partner's first word and shows
        // "Waiting...".
        play(false);
        assertFalse("the phone that was linked waits", keysOn());
        assertEquals(View.VISIBLE, game.findViewById(R.id.g_iv_score_turn_other).getVisibility());
        assertEquals("Waiting...", input());

        // Nickname frames with another prefix are refused: the game toasts the reason, replies "^"
        // and closes.
        String[][] others = {{"%DBob", s(R.string.korea_game)}, {"%KBob", s(R.string.different_game)}};
        for (String[] other : others) {
            link(false);
            send(other[0]);
            assertEquals(other[1], toast());
            assertEquals("^", sent());
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void aWordGoesToThePartnerAndTheirWordComesBack() throws Exception {
        TestSupport.installPackage("com.google.android.tts");
        ((ZalrotroApplication) app).initTextToSpeech();
        // The speech engine is installed and started first, so the test can read back what was
        // spoken.
        GamePrefs.setUseLanguage(1);
        play(true);
        // The extra "e" is removed with back, so enter("") submits "apple".
        type("applee");
        click(R.id.g_ib_keyboard_key_back);
        enter("");
        assertEquals("apple", sent());
        assertEquals("65", text(R.id.g_tv_keyboard_score));
        assertEquals("apple", shadowOf(ZalrotroApplication.getTts()).getLastSpokenText());
        assertEquals("apple", text(row(0), R.id.insertitem1));
        assertEquals("a round fruit with red or green skin", text(row(0), R.id.sol1));
        assertEquals("She ate a red apple after lunch.", text(row(0), R.id.sentence1));
        assertFalse("the partner's turn", keysOn());
        assertFalse("nor the enter beside the input", game.findViewById(R.id.g_ib_input_key_enter).isEnabled());

        // The partner's "egg" ends in g, which becomes this phone's required first letter.
        send("egg");
        assertEquals("egg", text(row(1), R.id.insertitem0));
        assertEquals("I had an egg for breakfast.", text(row(1), R.id.sentence0));
        assertEquals(R.drawable.n_img_relay_level00, picture(row(1).findViewById(R.id.comimage)));
        assertEquals("39", text(R.id.g_tv_score_other));
        assertEquals("g", input());
        assertTrue(keysOn());
        click(R.id.g_ib_keyboard_key_back);
        assertEquals("back keeps the letter", "g", input());
        // Input stops at 22 characters: "g" plus the first 21 letters typed.
        type("abcdefghijklmnopqrstuvwxyz");
        assertEquals(22, input().length());
        // Tapping the input resets it to the required letter, as the next line sends "game".
        click(R.id.g_tv_keyboard_input);
        enter("ame");
        assertEquals("game", sent());
        assertEquals("117", text(R.id.g_tv_keyboard_score));
        TestSupport.idle(100);
        TestSupport.snap(game.getWindow().getDecorView(), "duo-english-game");
    }

    @Test
    public void unknownWordsAndTheClockCostStrikes() throws Exception {
        play(true);
        // The first word needs no required letter, so the whole word is typed.
        enter("game");
        send("egg");
        // A lone required letter costs no strike.
        enter("");
        assertEquals(R.drawable.n_img_common_life_01, lives());
        enter("ame");
        assertEquals(s(R.string.relay_toast_duplicate), toast());
        assertEquals(R.drawable.n_img_common_life_01, lives());
        enter("xq");
        assertEquals(s(R.string.relay_toast_wrong), toast());
        assertEquals(R.drawable.n_img_common_life_02, lives());
        assertEquals("g", input());
        TestSupport.idle(61000);
        assertEquals("the clock ran out", R.drawable.n_img_common_life_03, lives());
        assertTrue("the turn stays", keysOn());
        // Only the first word went out; none of the rejected or timed-out attempts reached the
        // partner.
        assertEquals("game", sent());
    }

    @Test
    public void aPassCostsFiftyAndAStrikeOncePerWord() throws Exception {
        play(true);
        enter("apple");
        send("egg");
        sent();
        click(R.id.g_ib_keyboard_key_pass);
        // Per the other tests, "apple" scores 65, so the pass leaves 65 − 50 = 15 and adds a
        // strike.
        assertEquals("$", sent());
        assertEquals("15", text(R.id.g_tv_keyboard_score));
        assertEquals(R.drawable.n_img_common_life_02, lives());
        assertFalse(keysOn());

        send("$");
        assertEquals(s(R.string.use_pass), toast());
        // The partner's 39 from "egg" less 50 gives -11.
        assertEquals("-11", text(R.id.g_tv_score_other));
        assertEquals("g", input());
        assertTrue(keysOn());
        click(R.id.g_ib_keyboard_key_pass);
        assertEquals("one pass per word", "", sent());
    }

    @Test
    public void threeStrikesEndTheGameAndBothPhonesRestartOrFinish() throws Exception {
        // A preset top five; Bob's 39 falls below EAGLE 50 and WOLF 40, and the test expects it
        // under rank_2_name.
        GamePrefs.setTotalEnglishScore("EAGLE--50--WOLF--40--LION--30--TIGER--20--BEAR--10");
        play(true);
        enter("apple");
        send("egg");
        sent();
        for (int i = 0; i < 3; i++) {
            enter("xq");
        }
        // Three unknown words end the game; the loser's own nickname goes out after "!".
        assertEquals("!Ann", sent());
        Intent ranking = started();
        assertEquals(1, ranking.getIntExtra("extras_game_result", -1));
        assertEquals("the winner joins the English top five", "Bob", ranking.getStringExtra("rank_2_name"));
        assertTrue(GamePrefs.getTotalEnglishScore().contains("Bob--39"));
        Activity result = screen(ranking);
        TestSupport.snap(result.getWindow().getDecorView(), "duo-english-ranking");
        // Restart sends "#", then clears the partner's score, the strikes and the word list, and
        // this phone plays first.
        result.findViewById(R.id.ib_restart).performClick();
        closes(result, ranking);
        assertEquals("#", sent());
        assertEquals("0", text(R.id.g_tv_score_other));
        assertEquals(R.drawable.n_img_common_life_01, lives());
        assertEquals(0, ((ListView) game.findViewById(R.id.g_lv_relay)).getAdapter().getCount());
        assertTrue("the restarting phone plays first", keysOn());

        enter("dog");
        send("!Bob");
        ranking = started();
        assertEquals("the partner lost", 0, ranking.getIntExtra("extras_game_result", -1));
        result = screen(ranking);
        // The partner restarts while this phone's ranking screen is still open; the toast comes
        // once that screen closes.
        send("#");
        closes(result, ranking);
        assertEquals("Bob" + s(R.string.relay_toast_multi_restart), toast());
        assertFalse("the partner restarted and plays first", keysOn());

        send("!Bob");
        sent();
        ranking = started();
        result = screen(ranking);
        result.findViewById(R.id.ib_finish).performClick();
        closes(result, ranking);
        // Finish sends "@" and closes the game.
        assertEquals("@", sent());
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutCoinsRestartGoesHomeAndThePartnersFinishCloses() throws Exception {
        home = TestSupport.start(new Intent(app, Start_Activity.class)).get();
        // With no coins, sentences are hidden, a hint only says they are used up, and restart
        // sends "@" instead of "#".
        RelayPrefs.setRelayPoint(0);
        play(true);
        enter("apple");
        assertEquals("no sentence without coins", View.GONE, row(0).findViewById(R.id.sentence1).getVisibility());
        send("egg");
        assertEquals(s(R.string.useuphint), hint().getStringExtra("hint"));

        sent();
        send("!Bob");
        Intent ranking = started();
        Activity result = screen(ranking);
        result.findViewById(R.id.ib_restart).performClick();
        closes(result, ranking);
        assertEquals("no new game", "@", sent());
        assertTrue(game.isFinishing());
        shadowOf(home).receiveResult(gameIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        // The home screen answers the game's result with the purchase dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyInfoDialog);

        play(false);
        send("!Bob");
        ranking = started();
        result = screen(ranking);
        send("@");
        closes(result, ranking);
        // The partner's "@" closes this phone's game with the finish toast.
        assertEquals("Bob" + s(R.string.relay_toast_multi_finish), toast());
        assertTrue(game.isFinishing());
    }

    @Test
    public void everyTenWordsTheLevelRisesAndTheRowIconFollows() throws Exception {
        // The partner's phone is played loosely here: it answers each letter with one fixed word.
        String[] answer = "pizza club music road cake leaf hug lunch - - milk nail farm pen piano drop - star bus boat - - snow - day -".split(" ");
        // Each answer ends with its index letter: for "chef" the partner sends answer['c' - 'a'],
        // "music", so the next word may start with c; "-" marks letters no word here starts with.
        String[] words = ("land chef exam rabbit door yarn yard toad fan bottle rail money mail area party kitchen kebab elephant bell flower "
                + "shoe towel oat dish fire sand lake arrow yellow wing mirror cat web garlic coin dog ketchup golf dolphin news "
                + "ocean room game team tooth kiss earth engine answer pig lemon ostrich dream ship city gift bag oak number tank "
                + "tennis pot list orange clock wolf wheel east honey banana navy autumn koala wood hammer worm hat ring scarf dress "
                + "sky plate house salt song sun book yolk hand north letter food cloud ant park picnic kid thumb end garden").split(" ");
        // 100 words from each phone make 200 rows, and every 10 rounds the level rises by one.
        play(true);
        for (int i = 0; i < 100; i++) {
            if (i > 0) {
                send(answer[words[i].charAt(0) - 'a']);
            }
            if (i == 10) {
                // After 10 rounds, rows 0 to 19 exist; the last one shows level01, and one letter
                // key is closed.
                assertEquals(R.drawable.n_img_relay_level01, picture(row(19).findViewById(R.id.comimage)));
                assertEquals(1, closedKeys());
            }
            // Each word is spoken and then entered with the enter beside the input.
            speak(words[i]);
            click(R.id.g_ib_input_key_enter);
            assertEquals(words[i], sent());
        }
        send("pizza");
        // After 100 rounds, row 199 shows level10 and ten letter keys are closed.
        assertEquals(R.drawable.n_img_relay_level10, picture(row(199).findViewById(R.id.comimage)));
        assertEquals(10, closedKeys());
    }

    /** Disabled letter keys; the vowels always stay. */
    private int closedKeys() {
        int closed = 0;
        for (char letter = 'a'; letter <= 'z'; letter++) {
            closed += key(letter).isEnabled() ? 0 : 1;
            assertTrue("aeiou".indexOf(letter) < 0 || key(letter).isEnabled());
        }
        return closed;
    }

    @Test
    public void aHintShowsAWordForACoinTenAGame() throws Exception {
        // Hints cost one coin each, and up to ten are allowed per game: 30 coins become 20, and
        // hintnum counts down from 9 to 0.
        RelayPrefs.setRelayPoint(30);
        play(true);
        click(R.id.g_ib_keyboard_key_hint);
        // A hint before the first word only toasts.
        assertEquals(s(R.string.startgame), toast());
        enter("apple");
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals("the partner's turn", s(R.string.notyourturn), toast());
        send("egg");
        for (int i = 1; i <= 10; i++) {
            Intent hint = hint();
            assertEquals("gold", hint.getStringExtra("hint"));
            assertEquals(String.valueOf(10 - i), hint.getStringExtra("hintnum"));
            assertEquals(30 - i, RelayPrefs.getRelayPoint());
        }
        // The eleventh hint opens nothing, says so in a toast and costs no coin.
        assertNull(hint());
        assertEquals(s(R.string.useupmsg), toast());
        assertEquals(20, RelayPrefs.getRelayPoint());
    }

    @Test
    public void aHintFindsNoneWhenTheLetterIsUsedUp() throws Exception {
        String[] words = "yarn navy yard day yellow web baby yolk key youth honey yoga ant toy year room money yogurt tennis sky".split(" ");
        play(true);
        enter(words[0]);
        assertEquals(words[0], sent());
        send(words[1]);
        // After "navy" the required letter is y, and the hint offers "yogurt" for one coin.
        assertEquals("yogurt", hint().getStringExtra("hint"));
        assertEquals(2, RelayPrefs.getRelayPoint());
        for (int i = 2; i < words.length; i += 2) {
            // Each of this phone's words after the first is entered without its first letter,
            // which is already filled in.
            enter(words[i].substring(1));
            assertEquals(words[i], sent());
            send(words[i + 1]);
        }
        // Every y-word the hint knows has been used, so it finds none and takes no coin.
        assertEquals("Cannot find word !", hint().getStringExtra("hint"));
        assertEquals("no coin for nothing", 2, RelayPrefs.getRelayPoint());
    }

    @Test
    public void voiceRowsAndTheLifePicture() throws Exception {
        TestSupport.installPackage("com.google.android.tts");
        ((ZalrotroApplication) app).initTextToSpeech();
        play(true);
        enter("apple");
        sent();
        send("egg");
        speak("gold fish", "goat", "apple", "golf", "game");
        // Of the five phrases heard, the input takes "golf", and the multi-voice button moves it
        // on to "game".
        assertEquals("golf", input());
        click(R.id.g_ib_multivoice);
        assertEquals("game", input());
        click(R.id.g_ib_input_key_enter);
        assertEquals("game", sent());

        ((ListView) game.findViewById(R.id.g_lv_relay)).performItemClick(null, 0, 0);
        // Tapping row 0 speaks that row's example sentence.
        assertEquals("She ate a red apple after lunch.", shadowOf(ZalrotroApplication.getTts()).getLastSpokenText().trim());

        int background = GamePrefs.getBackColor();
        click(R.id.g_iv_keyboard_out_count);
        // Each tap on the life picture moves the background through seven colours, so 6 wraps to
        // 0.
        assertEquals((background + 1) % 7, GamePrefs.getBackColor());
    }

    @Test
    public void backLeavingOrALostLinkCloseTheGame() throws Exception {
        play(true);
        // On this phone's own opening turn, back sends "^" and closes at once.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("^", sent());
        assertTrue(game.isFinishing());

        play(false);
        send("egg");
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("the game stays behind the question", game.isFinishing());
        // After a word has been exchanged, back opens the exit question (type 2), and only OK
        // sends "^" and closes.
        Intent exit = started();
        assertEquals(2, exit.getIntExtra("extras_dialog_type", 0));
        Activity dialog = screen(exit);
        dialog.findViewById(R.id.ib_ok).performClick();
        closes(dialog, exit);
        assertEquals("^", sent());
        assertTrue(game.isFinishing());

        play(false);
        // The partner's "^" closes this phone's game with the disconnect toast.
        send("^");
        assertEquals("Bob" + s(R.string.relay_toast_multi_disconnect), toast());
        assertTrue(game.isFinishing());

        play(false);
        // Closing the feeder ends the link's reads, so the service reports a failed connection and
        // the game closes with the fail toast.
        shadowOf(socket).getInputStreamFeeder().close();
        TestSupport.runUntil(game::isFinishing, 5000);
        assertEquals("Bob" + s(R.string.relay_toast_multi_fail), toast());
    }
}
