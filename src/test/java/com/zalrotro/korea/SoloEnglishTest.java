/*
 * Robolectric tests of the solo English relay that the home screen's solo button opens when the
 * game type is 1. Each test resets prefs and installs the word data in `setUp`, then `open` starts
 * the game and drops any pending start requests. Helpers find keys by content description, read
 * played words back from the relay list's adapter, and advance the looper with `TestSupport.idle`
 * so the computer's delayed reply, the turn clock and animations run. `pick` chooses from `WORDS`
 * a word the player can still type. `started` and `answer` act as the result screens by reading
 * what the game started for a result and feeding a button's result back to it. The `Pools` shadow
 * records which sound pools load an effect and which are released.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrotro.korea.activity.Exit_Activity;
import com.zalrotro.korea.activity.Ranking_Activity;
import com.zalrotro.korea.activity.RelayAloneEng_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The solo English relay, opened from the home screen with game type English. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoloEnglishTest {
    /** The shipped English words, in word-number order. */
    private static final String WORDS = "land chef exam rabbit door yarn yard toad fan bottle rail money mail area party kitchen kebab elephant bell flower shoe towel oat dish fire sand lake arrow yellow wing mirror cat web garlic coin dog ketchup golf dolphin news ocean room game team tooth kiss earth boat engine answer pig lemon ostrich dream ship city gift bag oak number tank tennis pot list orange clock wolf wheel farm east honey banana navy autumn koala wood hammer worm hat ring scarf dress sky plate house salt song day sun book road yolk hand north pizza letter food cloud ant park picnic kid thumb end garden key moon toy desk rose echo horn rain tent eye goal lunch music tomato tea storm river nail map camera nose era lamb piano youth eagle nest flag roof yoga radio bus hug pond ear apple brush lamp match hero cup opera leaf school milk glass album eel fork order frog star paper kite table nap tiger doll kangaroo neck graph water cake watch drop wave pencil arm hill bed animal tap club napkin train baby owl rock yogurt foot leg dance mouse pen hook meat egg year window oasis sea diamond gold lock cow nod snow king elbow rib knot guitar fish";
    /** A word of each letter that never opens a game, with its Japanese meaning. */
    private static final String JAPANESE = "arm=腕 bed=ベッド cup=カップ doll=人形 ear=耳 foot=足 gold=金 hug=抱きしめる king=王 leaf=葉 milk=牛乳 nap=昼寝 owl=フクロウ paper=紙 rock=岩 sea=海 tap=蛇口 wave=波 year=年";

    /**
     * Set in `setUp`. Cast to `ZalrotroApplication` for text-to-speech and used to read strings
     * and the files directory.
     */
    private Application app;
    private RelayAloneEng_Activity game;
    /**
     * Caches key views by name for the current game. `open` clears it because views from an
     * earlier game belong to a finished activity.
     */
    private final Map<String, View> keys = new HashMap<>();
    /**
     * Row view recycled through the adapter. `row` passes it back as the convert view and
     * overwrites it, so callers read `shown` right after `row` or `word`.
     */
    private View shown;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPrefs();
        app = RuntimeEnvironment.getApplication();
        TestSupport.installData();
        // Game type 1 makes the home screen open the English solo screen, as `open` asserts.
        GamePrefs.setGameType(1);
    }

    /** Taps the home screen's solo button and starts the screen it opens. */
    private void open() throws Exception {
        Activity home = TestSupport.start(new Intent(app, Start_Activity.class)).get();
        home.findViewById(R.id.tb_settings_relay_alone).performClick();
        // The solo button starts the game for a result, so it is taken from the started-for-result
        // queue.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RelayAloneEng_Activity.class.getName(), intent.getComponent().getClassName());
        game = (RelayAloneEng_Activity) TestSupport.start(intent).get();
        keys.clear();
        TestSupport.idle(10);
        // Drains every queued start, so later `started` calls see only what the game starts after
        // opening.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // the home screen's permission request
        }
        // Clears earlier toasts, so checks such as `assertNull` on the latest toast see only this
        // test's toasts.
        ShadowToast.reset();
    }

    private void speech() {
        // The package is installed before `initTextToSpeech` runs; tests call `speech` before
        // `open`.
        TestSupport.installPackage("com.google.android.tts");
        ((ZalrotroApplication) app).initTextToSpeech();
    }

    private static String spoken() {
        // Reads the text last spoken through the app's shared text-to-speech object, trimmed.
        return shadowOf(ZalrotroApplication.getTts()).getLastSpokenText().trim();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString().trim();
    }

    private String input() {
        return text(game.findViewById(R.id.g_tv_keyboard_input));
    }

    /** The key of that name (its content description). */
    private View key(String name) {
        // `findViewsWithText` matches descriptions that contain the name, ignoring case, so "a"
        // would also find "back", "bar", "space" and "pass". Only exact matches are cached.
        if (!keys.containsKey(name)) {
            ArrayList<View> found = new ArrayList<>();
            game.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : found) {
                if (name.contentEquals(view.getContentDescription())) {
                    keys.put(name, view);
                }
            }
        }
        // Null when no key has exactly this description, which makes the next `performClick` fail.
        return keys.get(name);
    }

    private void type(String letters) {
        for (char c : letters.toCharArray()) {
            // A disabled key would fail here by name instead of being clicked with no effect.
            assertTrue("key " + c + " is enabled", key(String.valueOf(c)).isEnabled());
            key(String.valueOf(c)).performClick();
        }
    }

    private void enter() {
        game.findViewById(R.id.g_ib_keyboard_key_enter).performClick();
    }

    private void pass() {
        key("pass").performClick();
        // The 1600 ms idle covers the computer's reply. The first English test shows the reply is
        // still missing after 1000 ms and present after 600 more.
        TestSupport.idle(1600);
    }

    private ListView list() {
        return game.findViewById(R.id.g_lv_relay);
    }

    private int rows() {
        return list().getAdapter().getCount();
    }

    private View row(int i) {
        // Passes the previous row as the convert view, so each call may reuse and overwrite the
        // same view.
        shown = list().getAdapter().getView(i, shown, list());
        return shown;
    }

    /** The word of row i, on the computer's (left) or the player's (right) side. */
    private String word(int i) {
        View left = row(i).findViewById(R.id.insertitem0);
        // The left text is visible on computer rows. Otherwise the player's `insertitem1` is read
        // from the view `row` just filled.
        return text(left.getVisibility() == View.VISIBLE ? left : shown.findViewById(R.id.insertitem1));
    }

    private List<String> used() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            words.add(word(i));
        }
        return words;
    }

    private boolean typable(String word) {
        // Skips the first letter, which the input already holds.
        for (char c : word.substring(1).toCharArray()) {
            if (!key(String.valueOf(c)).isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /** A word the player can still answer; when starving, the one leaving the computer fewest words. */
    private String pick(boolean starve) {
        // With `starve` false, `left` stays 0 and the first fitting word in `WORDS` order wins,
        // since 0 < `MAX_VALUE`. With `starve` true, each candidate counts the unused words
        // starting with its last letter, and the lowest count wins. Returns null when nothing
        // fits.
        List<String> used = used();
        String best = null;
        int fewest = Integer.MAX_VALUE;
        for (String word : WORDS.split(" ")) {
            // `input()` holds the required letter at this point, so `startsWith` keeps only words
            // that begin with it.
            if (word.startsWith(input()) && !used.contains(word) && typable(word)) {
                int left = 0;
                for (String next : WORDS.split(" ")) {
                    left += starve && next.startsWith(last(word)) && !used.contains(next) ? 1 : 0;
                }
                if (left < fewest) {
                    best = word;
                    fewest = left;
                }
            }
        }
        return best;
    }

    /** Answers with a word and lets the computer reply; returns the word. */
    private String play(String word) {
        // Types all but the first letter, which the input already shows.
        type(word.substring(1));
        enter();
        TestSupport.idle(1600);
        return word;
    }

    private String play() {
        return play(pick(false));
    }

    private String toast() {
        // The game shows its own toast layout, so the message is read from that view's
        // `zalrotro_toast` text.
        return text(ShadowToast.getLatestToast().getView().findViewById(R.id.zalrotro_toast));
    }

    private static int res(Drawable drawable) {
        // Resource id the drawable was loaded from, used to compare images by resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int lives() {
        return res(((ImageView) game.findViewById(R.id.g_iv_keyboard_out_count)).getDrawable());
    }

    private int title() {
        return res(game.findViewById(R.id.iv_title_level_img).getBackground());
    }

    private String score() {
        return text(game.findViewById(R.id.g_tv_keyboard_score));
    }

    private static String last(String word) {
        return word.substring(word.length() - 1);
    }

    /** What the game started for a result (null if nothing), with its request code checked. */
    private Intent started(int request) {
        ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        // Any started request with another code fails the test.
        assertTrue(next == null || next.requestCode == request);
        return next == null ? null : next.intent;
    }

    /** Starts the screen, taps the button and hands its result back to the game. */
    private void answer(Intent intent, int button) throws Exception {
        Activity screen = TestSupport.start(intent).get();
        screen.findViewById(button).performClick();
        // Passes the screen's result code and data back to the game, as finishing the screen
        // would.
        shadowOf(game).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void theComputerOpensAndTheRequiredLetterStandsInTheInput() throws Exception {
        // A main effect of 9000 gives the grade-9 title checked below.
        GamePrefs.setMainEffect(9000);
        open();
        TestSupport.snap(game.getWindow().getDecorView(), "solo-english-opening");
        assertEquals(1, rows());
        String opening = word(0);
        assertEquals(R.drawable.n_img_relay_level00, res(((ImageView) shown.findViewById(R.id.comimage)).getDrawable()));
        assertFalse(text(shown.findViewById(R.id.sol0)).isEmpty());
        assertEquals(last(opening), input());
        assertEquals("grade 9", R.drawable.img_tt_lv10, title());
        assertEquals(R.drawable.n_img_common_life_01, lives());
        assertEquals("0", score());
    }

    @Test
    public void theKeysTypeAfterTheLetterAndEnterPlaysTheWordThenTheComputerAnswers() throws Exception {
        speech();
        GamePrefs.setUseLanguage(8); // chosen in Korean mode: Japanese among the six languages
        open();
        String letter = input();
        type("ab");
        key("bar").performClick();
        key("space").performClick();
        // Read untrimmed so the trailing space stays. The bar key adds "-" and the space key adds
        // " ".
        assertEquals(letter + "ab- ", ((TextView) game.findViewById(R.id.g_tv_keyboard_input)).getText().toString());
        for (int i = 0; i < 6; i++) {
            // Six presses remove the four typed characters. The two extra presses show that the
            // required letter is never deleted.
            key("back").performClick();
        }
        assertEquals("back keeps the first letter", letter, input());
        type("zzzzzzzzzzzzzzzzzzzzzzzz");
        key("space").performClick();
        key("bar").performClick();
        // The letter plus 24 z's would be 25 characters, but the input stops at 22, so the later
        // space and bar add nothing.
        assertEquals(22, input().length());
        // Tapping the input resets it to the required letter before the real word is typed.
        game.findViewById(R.id.g_tv_keyboard_input).performClick();

        String[] meaning = null;
        // Takes the pair whose word starts with the letter. These words never open a game, so the
        // word has not been played yet.
        for (String pair : JAPANESE.split(" ")) {
            meaning = pair.startsWith(letter) ? pair.split("=") : meaning;
        }
        String word = meaning[0];
        type(word.substring(1));
        assertEquals(word, input());
        // The second Enter button on the input also plays the word.
        game.findViewById(R.id.g_ib_input_key_enter).performClick();
        assertEquals(2, rows());
        assertEquals(word, word(1));
        // A word never answered before is drawn black. Another test shows previously answered
        // words in grey.
        assertEquals(0xFF000000, ((TextView) shown.findViewById(R.id.insertitem1)).getCurrentTextColor());
        assertEquals(meaning[1], text(shown.findViewById(R.id.sol1)));
        Spanned sentence = (Spanned) ((TextView) shown.findViewById(R.id.sentence1)).getText();
        int at = sentence.toString().toLowerCase().indexOf(word);
        // Inside its example sentence, the word is coloured red by a `ForegroundColorSpan`.
        assertEquals(0xFFFF0000, sentence.getSpans(at, at + word.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // Four points per letter, so a three-letter word such as "ear" scores 12.
        assertEquals(String.valueOf(word.length() * 4), score());
        assertEquals(word, spoken());
        assertEquals(last(word), input());

        TestSupport.idle(1000);
        assertEquals("the computer takes its time", 2, rows());
        TestSupport.idle(600);
        String answer = word(2);
        // The computer's reply is the third row and was not among the earlier words.
        assertEquals(2, used().indexOf(answer));
        assertTrue(answer, answer.startsWith(last(word)));
        assertEquals(answer, spoken());
        assertEquals(last(answer), input());
        TestSupport.idle(5000);
        assertEquals("the clock runs", 6, ((ProgressBar) game.findViewById(R.id.g_pb_keyboard_limited_time)).getProgress());
        TestSupport.idle(25000);
        play();
        assertEquals("a word in the last second: the clock stops for the computer", R.drawable.n_img_common_life_01, lives());
    }

    /** Robolectric's sound pool, keeping the pools that load an effect and the ones released. */
    @Implements(SoundPool.class)
    public static class Pools extends ShadowSoundPool {
        /**
         * Static and never cleared, so tests read the last element to get the newest pool.
         */
        static final List<SoundPool> loaded = new ArrayList<>();
        static final List<SoundPool> released = new ArrayList<>();
        @RealObject
        private SoundPool pool;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            loaded.add(pool);
            return super.load(context, resId, priority);
        }

        @Implementation
        protected void release() {
            // Records the release without calling the superclass, so the pool stays inspectable.
            released.add(pool);
        }
    }

    @Test
    @Config(shadows = Pools.class)
    public void shortWordsAreIgnoredUnknownWordsCostALifeAndUsedWordsDoNot() throws Exception {
        List<ShadowMediaPlayer> voices = new ArrayList<>();
        // Collects the shadow of every media player created, so the last one is the voice of the
        // latest event.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> voices.add(shadow));
        open();
        play();
        String letter = input();
        key("space").performClick();
        enter();
        assertNull("under two letters: ignored", ShadowToast.getLatestToast());
        assertEquals(R.drawable.n_img_common_life_01, lives());

        // "qq" after the letter is not a listed word, so it costs one life and the input falls
        // back to the letter.
        type("qq");
        enter();
        assertEquals(app.getString(R.string.relay_toast_wrong), toast());
        assertEquals(R.drawable.n_img_common_life_02, lives());
        assertEquals(letter, input());
        ShadowMediaPlayer voice = voices.get(voices.size() - 1);
        assertEquals("the voice plays", ShadowMediaPlayer.State.STARTED, voice.getState());
        SoundPool bomb = Pools.loaded.get(Pools.loaded.size() - 1);
        // The bomb effect plays only once its pool reports the resource loaded.
        assertFalse("not before its load", shadowOf(bomb).wasResourcePlayed(R.raw.bomb));
        shadowOf(bomb).notifyResourceLoaded(R.raw.bomb, true);
        assertTrue(shadowOf(bomb).wasResourcePlayed(R.raw.bomb));
        TestSupport.idle(300);
        assertEquals("released at its end", ShadowMediaPlayer.State.END, voice.getState());

        String again = null;
        // Plays up to 15 turns until some used word starts with the current letter and can be
        // typed.
        for (int turn = 0; again == null; turn++) {
            assertTrue("no used word came round", turn < 15);
            for (String word : used()) {
                again = word.startsWith(input()) && typable(word) ? word : again;
            }
            if (again == null) {
                play();
            }
        }
        int rows = rows();
        type(again.substring(1));
        enter();
        assertEquals(app.getString(R.string.relay_toast_duplicate), toast());
        assertEquals(R.drawable.n_img_common_life_02, lives());
        // A repeated word adds no row and costs no life.
        assertEquals(rows, rows());
        // Loading the ding effect in the newest pool releases the bomb's pool.
        shadowOf(Pools.loaded.get(Pools.loaded.size() - 1)).notifyResourceLoaded(R.raw.ding, true);
        assertTrue("the next effect releases the bomb's pool", Pools.released.contains(bomb));
    }

    @Test
    public void passAndTheClockCostALifeAndTheThirdMistakeEndsInTheRanking() throws Exception {
        GamePrefs.setMainEffect(995);
        // Name and score pairs joined by "--". After the game, the player's entry goes first and
        // the last pair is dropped, keeping five.
        GamePrefs.setTotalEnglishScore("EAGLE--5--WOLF--4--LION--3--TIGER--2--BEAR--1");
        // A best score of 1 means any positive score counts as a new high score.
        GamePrefs.setBestEnglishScore(1);
        open();
        assertEquals(R.drawable.img_tt_lv01, title());
        String points = String.valueOf(play().length() * 4);
        String letter = input();
        key("pass").performClick();
        assertEquals(R.drawable.n_img_common_life_02, lives());
        // During the computer's turn the input shows "Waiting...", and the pass costs the second
        // life.
        assertEquals("Waiting...", input());
        TestSupport.idle(1600);
        // Row 3 follows the opening, the player's word and the reply. The computer adds it after
        // the pass, starting with the same letter.
        assertTrue("the computer answers the same letter", word(3).startsWith(letter));
        TestSupport.idle(30000);
        // 30 seconds in, the life count is unchanged. One more second makes the clock take the
        // third image.
        assertEquals(R.drawable.n_img_common_life_02, lives());
        TestSupport.idle(1000);
        assertEquals("time is up", R.drawable.n_img_common_life_03, lives());

        type("qq");
        enter();
        // The third mistake ends the game with the ranking screen, started for request code 5.
        Intent ranking = started(5);
        assertEquals(Ranking_Activity.class.getName(), ranking.getComponent().getClassName());
        assertEquals(points, ranking.getStringExtra("extras_game_myscore"));
        assertEquals(GamePrefs.getNickName(), ranking.getStringExtra("rank_0_name"));
        assertEquals("EAGLE", ranking.getStringExtra("rank_1_name"));
        assertTrue(ranking.getBooleanExtra("high_score", false));
        assertEquals(GamePrefs.getNickName() + "--" + points + "--EAGLE--5--WOLF--4--LION--3--TIGER--2", GamePrefs.getTotalEnglishScore());
        assertEquals(Integer.parseInt(points), GamePrefs.getBestEnglishScore());
        // 995 plus ten is 1005, which earns the grade-up toast and moves the title from lv01 to
        // lv02.
        assertEquals("a new word: ten points", 1005, GamePrefs.getMainEffect());
        assertEquals(1, GamePrefs.getLastRun());
        assertEquals("Congratulations on your Starter grade up !", toast());
        assertEquals(R.drawable.img_tt_lv02, title());
        byte[] kept = Files.readAllBytes(new File(app.getFilesDir(), "Zalrotro/sound/bookmark.idx").toPath());
        // The file is read as ISO-8859-1 with zero bytes stripped and must equal that one
        // character.
        assertEquals("the player's word is kept", "\b", new String(kept, "ISO-8859-1").replace("\0", ""));
        // 32 more seconds start nothing, so the ended game runs no further turns.
        TestSupport.idle(32000);
        assertNull("the game is over", started(5));

        TestSupport.snap(TestSupport.start(ranking).get().getWindow().getDecorView(), "solo-english-ranking");
        answer(ranking, R.id.ib_finish);
        assertTrue(game.isFinishing());
        // Without the score extra, the popup still opens and shows the text "null".
        ranking.removeExtra("extras_game_myscore");
        assertEquals("no score: the popup still opens", "null", text(TestSupport.start(ranking).get().findViewById(R.id.tv_game_score)));
    }

    @Test
    public void whenTheComputerFindsNoWordTheGameEndsAndRestartPlaysAgain() throws Exception {
        open();
        Intent ranking = null;
        for (int turn = 0; ranking == null; turn++) {
            // each turn spends a word of the computer's and one of the player's (bar two passes): the list runs out by then
            assertTrue("the computer keeps finding words", turn <= WORDS.split(" ").length / 2);
            // Plays the word that leaves the computer fewest replies, or passes when nothing fits.
            String word = pick(true);
            if (word == null) {
                pass();
            } else {
                play(word);
            }
            ranking = started(5);
        }
        // The game ended because the computer found no word, not because lives ran out.
        assertFalse("not ended by mistakes", R.drawable.n_img_common_life_04 == lives());
        // Restart clears the relay to the computer's opening word, a zero score and full lives.
        answer(ranking, R.id.ib_restart);
        assertFalse(game.isFinishing());
        assertEquals(1, rows());
        assertEquals(last(word(0)), input());
        assertEquals("0", score());
        assertEquals(R.drawable.n_img_common_life_01, lives());
        play();
        assertEquals(3, rows());

        // A computer that may offer no word gives up after a pass; the next game takes keys again.
        byte[] never = new byte[89999];
        // This data file is overwritten while the game runs, and the pass below then ends the
        // game.
        Arrays.fill(never, (byte) '8');
        Files.write(new File(app.getFilesDir(), "Zalrotro/sound/vocaidx.dat").toPath(), never);
        pass();
        answer(started(5), R.id.ib_restart);
        String letter = input();
        type("e");
        // After the restart the keys type again, so "e" follows the required letter.
        assertEquals(letter + "e", input());

        // With no points left, Restart goes back home, which offers points.
        RelayPrefs.setRelayPoint(0);
        // Passes until the game ends and starts the ranking screen.
        for (ranking = null; ranking == null; ranking = started(5)) {
            pass();
        }
        int rows = rows();
        answer(ranking, R.id.ib_restart);
        assertTrue(game.isFinishing());
        // The game closes with `RESULT_CANCELED` and a `point_dialog` extra set to true, for the
        // home screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        assertTrue(shadowOf(game).getResultIntent().getBooleanExtra("point_dialog", false));
        // Closing does not start a new game, so the row count stays as it was.
        assertEquals("no new game in the closing screen", rows, rows());
    }

    @Test
    public void everyTenWordsTheLevelRisesAndConsonantKeysAreDisabled() throws Exception {
        open();
        // Nine words first, so the word typed below is the tenth.
        for (int i = 0; i < 9; i++) {
            play();
        }
        View animal = game.findViewById(R.id.back_animal);
        int picture = res(animal.getBackground());
        String word = pick(false);
        type(word.substring(1));
        enter();
        // The tenth word changes the animal picture and starts an animation on it.
        assertFalse(picture == res(animal.getBackground()));
        assertNotNull("the animal shakes", animal.getAnimation());
        TestSupport.idle(1600);
        assertEquals(R.drawable.n_img_relay_level01, res(((ImageView) row(rows() - 1).findViewById(R.id.comimage)).getDrawable()));
        String disabled = "";
        // Collects the disabled letter keys. Exactly one is expected, and it must be a consonant.
        for (char c = 'a'; c <= 'z'; c++) {
            disabled += key(String.valueOf(c)).isEnabled() ? "" : String.valueOf(c);
        }
        assertEquals(disabled, 1, disabled.length());
        assertFalse("aeiou".contains(disabled));
    }

    @Test
    public void aHintShowsAnUnusedWordForAPointAndWithoutPointsOffersMore() throws Exception {
        open();
        View hint = game.findViewById(R.id.g_ib_keyboard_key_hint);
        hint.performClick();
        // A hint before the first word only shows the `startgame` toast.
        assertEquals(app.getString(R.string.startgame), toast());
        // Each hint lowers the point count by one, so the label and stored points read 2, then 1,
        // then 0.
        for (int points = 2; points >= 0; points--) {
            play();
            String letter = input();
            hint.performClick();
            TestSupport.idle(400);
            assertEquals(View.VISIBLE, game.findViewById(R.id.hint_layout).getVisibility());
            String offered = text(game.findViewById(R.id.tv_hint_msg));
            assertTrue(offered, offered.startsWith(letter) && !used().contains(offered) && typable(offered));
            assertEquals(String.valueOf(points), text(game.findViewById(R.id.g_ib_title_hint)));
            assertEquals(points, RelayPrefs.getRelayPoint());
            play(offered);
        }
        // When the points are used up, the `sentencemsg` toast appears.
        assertEquals(app.getString(R.string.sentencemsg), toast());
        hint.performClick();
        // With no points, the hint starts `Exit_Activity` for request code 11, with dialog type 11
        // and `hintnum` "0".
        Intent coins = started(11);
        assertEquals(Exit_Activity.class.getName(), coins.getComponent().getClassName());
        assertEquals(11, coins.getIntExtra("extras_dialog_type", 0));
        assertEquals("0", coins.getStringExtra("hintnum"));
    }

    @Test
    public void wordsAnsweredBeforeAreGreyForOnePointAndTheHintStillFindsOne() throws Exception {
        byte[] known = new byte[55412];
        Arrays.fill(known, (byte) 8);
        // The file is filled before `open`, so the game reads it when it starts.
        Files.write(new File(app.getFilesDir(), "Zalrotro/sound/bookmark.idx").toPath(), known);
        open();
        play();
        word(1);
        assertEquals(0xFFC0C0C0, ((TextView) shown.findViewById(R.id.insertitem1)).getCurrentTextColor());
        String letter = input();
        game.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        TestSupport.idle(400);
        String hint = text(game.findViewById(R.id.tv_hint_msg));
        assertTrue(hint, hint.startsWith(letter) && !used().contains(hint));
        for (int i = 0; i < 3; i++) {
            pass();
        }
        // Three passes lose the game after one grey word, which adds a single point to the main
        // effect.
        assertEquals(1, GamePrefs.getMainEffect());
    }

    private void heard(Intent speech, String... words) {
        // Builds the result list the way a speech recognizer returns it.
        Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
        shadowOf(game).receiveResult(speech, Activity.RESULT_OK, results);
    }

    @Test
    public void voiceInputFillsTheInputWithTheWordsThatFit() throws Exception {
        open();
        play();
        String letter = input();
        // A word for a different letter, which must be ignored.
        String other = letter.equals("a") ? "bed" : "arm";
        List<String> fit = new ArrayList<>();
        for (String word : WORDS.split(" ")) {
            if (word.startsWith(letter) && !used().contains(word) && fit.size() < 2) {
                fit.add(word);
            }
        }
        View mic = game.findViewById(R.id.g_ib_title_option);
        mic.performClick();
        Intent speech = started(999);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        assertEquals("en-US", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The results mix an unlisted word, two words joined by a space, a word with the wrong
        // letter and the two fitting words. Only the fitting ones are kept, and the first is
        // shown.
        heard(speech, letter + "qqq", fit.get(0) + " " + fit.get(1), other, fit.get(0), fit.get(1));
        assertEquals(fit.get(0), input());
        View more = game.findViewById(R.id.g_ib_multivoice);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The more button steps through the fitting words and wraps back to the first.
        more.performClick();
        assertEquals(fit.get(1), input());
        more.performClick();
        assertEquals(fit.get(0), input());
        enter();
        assertEquals(fit.get(0), word(rows() - 1));
        TestSupport.idle(1600);

        mic.performClick();
        heard(started(999), input().equals("a") ? "bed" : "arm"); // the computer has changed the letter
        // When no heard word fits, the `tell` toast is shown.
        assertEquals(app.getString(R.string.tell), toast());
        mic.performClick();
        // A failing result code selects its message from `stt_errorlist`, here entry 7.
        shadowOf(game).receiveResult(started(999), 7, null);
        assertEquals(app.getResources().getStringArray(R.array.stt_errorlist)[7], toast());
    }

    @Test
    public void tapsSpeakARowCycleTheBackgroundAndResetTheInput() throws Exception {
        speech();
        open();
        String opening = word(0);
        play();
        // Tapping a player row speaks its example sentence. Tapping the opening computer row
        // speaks the bare word.
        list().performItemClick(row(1), 1, 1);
        assertEquals(text(shown.findViewById(R.id.sentence1)), spoken());
        list().performItemClick(row(0), 0, 0);
        assertEquals("no sentence: the word", opening, spoken());

        // Tapping the lives image moves to the next background, stored as 1 and shown as
        // `back_gradient0`.
        game.findViewById(R.id.g_iv_keyboard_out_count).performClick();
        assertEquals(1, GamePrefs.getBackColor());
        assertEquals(R.drawable.back_gradient0, res(game.findViewById(R.id.back_image).getBackground()));

        String letter = input();
        type("ab");
        // Tapping the input drops the typed letters and keeps the required letter.
        game.findViewById(R.id.g_tv_keyboard_input).performClick();
        assertEquals(letter, input());
    }

    @Test
    public void backClosesBeforeTheFirstWordAndLaterAsksFirst() throws Exception {
        // Both the down and the up event are sent, as a real Back press would.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        open();
        game.dispatchKeyEvent(down);
        game.dispatchKeyEvent(up);
        // Before the first word, Back finishes the game at once.
        assertTrue(game.isFinishing());

        open();
        play();
        game.dispatchKeyEvent(down);
        game.dispatchKeyEvent(up);
        // After a word, Back starts a confirm screen for request code 2. Cancel keeps the game
        // running and OK finishes it.
        Intent exit = started(2);
        assertEquals(2, exit.getIntExtra("extras_dialog_type", 0));
        assertFalse(game.isFinishing());
        answer(exit, R.id.ib_cancel);
        assertFalse(game.isFinishing());
        game.dispatchKeyEvent(down);
        game.dispatchKeyEvent(up);
        answer(started(2), R.id.ib_ok);
        assertTrue(game.isFinishing());
    }
}
