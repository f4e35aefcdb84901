/*
 * Plays the solo Korean word relay end to end under Robolectric. Most tests reach the game from
 * the home screen's solo button, type words into the input and press enter, then wait with idle so
 * the computer's timed answer arrives. Helpers read the board from the list adapter, lives from
 * the life icon's resource name, and score and required start syllable from views. Playable words
 * are picked straight from the bundled EUC-KR word files. Results of the ranking, exit and speech
 * screens are handed back by hand, and setUp resets prefs and installs data before any screen
 * opens.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zalrotro.korea.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.activity.Exit_Activity;
import com.zalrotro.korea.activity.RelayAloneKor_Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The solo Korean relay, opened from the home screen's solo button, with its ranking and exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class SoloKoreanTest {
    /**
     * A back key press, passed both to onKeyDown and to dispatchKeyEvent; the exit test pairs it
     * with an ACTION_UP event so the activity sees a complete press.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private Application app;
    private Start_Activity home;
    /**
     * The controller is kept beside the activity so a test can drive the lifecycle itself, as the
     * exit test does with pause, stop and destroy.
     */
    private ActivityController<RelayAloneKor_Activity> screen;
    private RelayAloneKor_Activity game;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        // Prefs are reset and data files installed before any activity is created, so each test
        // starts with default scores, points and save state.
        TestSupport.freshPrefs();
        TestSupport.installData();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() throws Exception {
        // Each call starts a fresh home screen and a fresh game, so calling open a second time
        // within a test is how resuming a paused game or starting a new one is checked.
        home = (Start_Activity) TestSupport.start(new Intent(app, Start_Activity.class)).get();
        home.findViewById(R.id.tb_settings_relay_alone).performClick();
        // The home screen only requests the game; the test takes that recorded intent and starts
        // the game itself.
        screen = TestSupport.start(started(home).intent);
        game = screen.get();
        input = game.findViewById(R.id.et_settings_input_word);
    }

    private View v(int id) {
        return game.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(game, id);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    private IntentForResult started(Activity screen) {
        // Returns the next activity request not yet taken, so each call takes one request in
        // order; callers read it right after the click that made it.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Lives lost, as the life icon shows them (n_img_common_life_01 … _04). */
    private int lost() {
        // Reads which drawable resource the life icon was last set from, since the lives are shown
        // only as an image.
        int icon = shadowOf(((ImageView) v(R.id.g_iv_keyboard_out_count)).getDrawable()).getCreatedFromResId();
        String name = app.getResources().getResourceEntryName(icon);
        // The entry name ends in a digit from 1 to 4, so subtracting '1' gives lives lost: a name
        // ending "_03" gives 2.
        return name.charAt(name.length() - 1) - '1';
    }

    private int bg(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Hands a screen's result back to the screen that started it. */
    private static void answer(Activity to, IntentForResult request, Activity from) {
        // Uses the original request intent with the child's own result code and data, so the
        // parent's result handling runs as if the child had finished normally.
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private int score() {
        return Integer.parseInt(text(R.id.g_tv_keyboard_score));
    }

    private void play(String word) {
        input.setText(word);
        click(R.id.g_ib_keyboard_key_enter);
    }

    /** A standard word for the required syllable (with none left, any word with the free start), then the computer's move. */
    private void turn() throws Exception {
        // The input's hint holds the syllable the next word must start with, so start() is the
        // required prefix.
        String word = wordFor(start(), "");
        if (word == null) {
            // When no unused standard word fits, the free-start joker is used so that wordFor with
            // an empty start can pick any word.
            joker(R.id.g_arm_joker);
            word = wordFor("", "");
        }
        play(word);
        reply();
    }

    /** Lets the computer answer, after a level's bonus if it gave up. */
    private void reply() {
        idle(2100);
        // The hint reads "Waiting" while the computer has given up and the level bonus is shown,
        // which needs a further wait before the computer opens again.
        if (start().startsWith("Waiting")) {
            idle(1500);
        }
    }

    private void joker(int id) {
        click(R.id.g_ib_keyboard_key_hint);
        click(id);
    }

    private String start() {
        return input.getHint().toString();
    }

    private static String toast(Toast toast) {
        // The app's custom toasts carry their text in the zalrotro_toast view, not in the toast's
        // own message.
        return ((TextView) toast.getView().findViewById(R.id.zalrotro_toast)).getText().toString();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast built with setText has no custom view, so its text comes from the shadow
        // instead.
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : toast(toast);
    }

    private RelayAloneKor_Activity.RelayEntry entry(int i) {
        // Each list row is a RelayEntry; the title is the word and the subtitle its explanation.
        return (RelayAloneKor_Activity.RelayEntry) ((ListView) v(R.id.g_lv_relay)).getAdapter().getItem(i);
    }

    private List<String> board() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < ((ListView) v(R.id.g_lv_relay)).getAdapter().getCount(); i++) {
            // Titles are trimmed because rows may carry padding, as the subtitle checks with
            // surrounding spaces show.
            words.add(entry(i).getTitle().trim());
        }
        return words;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static String end(String word) {
        return word.substring(word.length() - 1);
    }

    private byte[] asset(String path) throws Exception {
        // Data files sit under a Zalrotro folder in the assets, the same tree installData places
        // them in.
        return app.getAssets().open("Zalrotro/" + path).readAllBytes();
    }

    private List<String> words(String file) throws Exception {
        byte[] data = asset("wordDir/" + file);
        List<String> words = new ArrayList<>();
        // The word file is fixed-width records of 30 bytes in EUC-KR, padded, so record i is word
        // i and trimming removes the padding; a file whose length is not a multiple of 30 would
        // throw on the last record.
        for (int at = 0; at < data.length; at += 30) {
            words.add(new String(data, at, 30, "EUC-KR").trim());
        }
        return words;
    }

    /** An unused standard word with the start and part, ending where most relay words start (ㄹ last). */
    private String wordFor(String start, String part) throws Exception {
        List<String> relay = words("korearelay.dat");
        // The type file holds one byte per word, in the same order as the relay file, so type[i]
        // belongs to relay.get(i); '1' marks a standard word.
        byte[] type = asset("korData/wordtype.dat");
        String best = null;
        long most = -1;
        for (int i = 0; i < relay.size(); i++) {
            String w = relay.get(i);
            // Skips words already on the board, since a repeated word is refused as a duplicate.
            if (w.startsWith(start) && w.contains(part) && type[i] == '1' && !board().contains(w)) {
                // In the Unicode Hangul block each initial consonant spans 588 syllables from
                // U+AC00, so this gives the last syllable's initial. Index 5 is ㄹ, scored 0: 를
                // (U+B97C) gives 3452 / 588 = 5. 기 (U+AE30) gives 560 / 588 = 0, so its score is
                // the number of relay words starting with 기.
                long next = (end(w).charAt(0) - 0xAC00) / 588 == 5 ? 0 : relay.stream().filter(x -> x.startsWith(end(w))).count();
                // Most starts at -1, so a word scoring 0 is still chosen when it is the only
                // match; the strict comparison keeps the earliest of equal scores.
                if (next > most) {
                    best = w;
                    most = next;
                }
            }
        }
        // Null means no unused standard word fits the start and part.
        return best;
    }

    @Test
    public void theComputerOpensBesideFlagTitleLivesAndClock() throws Exception {
        open();
        // The opener index file is fixed fields of seven characters, each a 1-based word number in
        // the relay file, hence the minus one.
        String ids = new String(asset("korData/total0.idx"));
        List<String> relay = words("korearelay.dat"), openers = new ArrayList<>();
        for (int at = 0; at < ids.length(); at += 7) {
            openers.add(relay.get(Integer.parseInt(ids.substring(at, at + 7).trim()) - 1));
        }
        assertEquals(1, board().size());
        assertTrue(openers.contains(board().get(0)));
        // An English meaning is padded with a space on each side and holds only printable ASCII
        // after its first letter.
        assertTrue("English meaning", entry(0).getSubtitle().matches(" [A-Za-z][ -~]+ "));
        assertEquals("영어", text(R.id.g_arm_explain));
        // Level one shows the first flag and the level-zero title image.
        assertEquals(Alphabet.flagIcons[0], bg(v(R.id.back_animal)));
        assertEquals(R.drawable.img_tt_lv00, bg(v(R.id.iv_title_level_img)));
        assertEquals(0, score());
        assertEquals(0, lost());
        ProgressBar clock = (ProgressBar) v(R.id.g_pb_keyboard_limited_time);
        assertEquals(300, clock.getMax());
        idle(5000);
        // After five seconds the time bar, out of 300, has moved by at least four.
        assertTrue(clock.getProgress() >= 4);
    }

    @Test
    public void aRelayOrFullWordIsScoredListedAndAnswered() throws Exception {
        open();
        String word = wordFor(start(), "");
        play(word);
        // The player's word is row 1, right under the computer's opener.
        assertEquals(word, board().get(1));
        assertTrue(entry(1).getSubtitle().trim().length() > 0);
        idle(2000);
        // The computer answers with a word starting on the player's last syllable.
        assertTrue(board().get(2).startsWith(end(word)));
        idle(4000);
        // The score, read after the answer, is at least 209; by the assertion's message this is
        // made up of base, speed and turn points.
        assertTrue("base, speed and turn points", score() >= 209);

        // a 두음 start (래 → 내), then a word of the full dictionary only, each with the keyboard's done key: the
        // computer's one word after 기술 (or 벽돌, with the free start) is 술래 (돌고래), and after 내용 it is 용기
        joker(R.id.g_arm_joker);
        play(board().contains("기술") ? "벽돌" : "기술");
        idle(2100);
        // The start shown differs from the last word's final syllable because of the 두음 change (래
        // becomes 내).
        assertFalse(start().equals(end(last(board()))));
        for (String next : new String[] {"내용", "기러기"}) {
            int rows = board().size();
            input.setText(next);
            // The keyboard's done action submits like the enter key.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(next, board().get(rows));
            idle(2100);
            // The player's word and the computer's answer each add a row.
            assertEquals(rows + 2, board().size());
        }
        // A word found only in the full dictionary gets an English label in parentheses instead of
        // a plain meaning.
        assertTrue("its English label", entry(board().size() - 2).getSubtitle().matches(" \\(.+\\) "));
    }

    @Test
    public void mistakesAreIgnoredOrToldAndUnknownWordsCostALife() throws Exception {
        open();
        String start = start();
        int toasts = ShadowToast.shownToastCount();
        // A word of just the required syllable is ignored with no toast.
        play(start);
        assertEquals(toasts, ShadowToast.shownToastCount());
        play(start + "가가");
        // A two-syllable nonsense word after the start gets the wrong toast and costs the first
        // life.
        assertEquals(s(R.string.relay_toast_wrong), toast());
        assertEquals(1, lost());
        play(start + "뷁뷁");
        assertEquals(s(R.string.relay_toast_no), toast());

        joker(R.id.g_arm_joker);
        play(board().get(0));
        assertEquals(s(R.string.relay_toast_duplicate), toast());
        String[] classes = array(R.array.word_type);
        play("서울");
        // A refused word's toast names its word class from the word_type array, here index 4 for a
        // place and 12 for a person.
        assertEquals(classes[4], toast());
        play("이순신");
        assertEquals(classes[12], toast());
        play("을지로");
        // The rule still applies to a word known only from the full dictionary.
        assertEquals("full dictionary", classes[4], toast());
        // No word in this test is accepted, and by its end two lives are gone.
        assertEquals(1, board().size());
        assertEquals(2, lost());
    }

    @Test
    public void threeLivesOrTimeOutsEndTheGameAndRestartPlaysAgain() throws Exception {
        // Five ranking rows in name--score pairs, so the player's result should push the last one
        // out.
        GamePrefs.setTotalScore("가--50--나--40--다--30--라--20--마--10");
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Collects every media player created, so the test can check the final sound and that
        // earlier players were released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        open();
        turn();
        idle(5000);
        String score = text(R.id.g_tv_keyboard_score);
        play(start().equals("사") ? "기차" : "사과");
        // A word not starting with the required syllable draws not_found.
        assertEquals(s(R.string.not_found), toast());
        for (int i = 0; i < 2; i++) {
            play(start() + "가가");
        }
        // Two more wrong words after that give game over, so the wrong start cost a life as well.
        assertEquals("a wrong start costs a life too", s(R.string.gameover), toast());
        assertEquals(R.raw.dingdongdang, last(sounds).getSourceResId());
        for (ShadowMediaPlayer sound : sounds.subList(0, sounds.size() - 1)) {
            assertTrue("each sound's player is released for the next", sound.getSourceResId() == 0 || sound.getState() == ShadowMediaPlayer.State.END);
        }
        IntentForResult ranking = started(game);
        // The ranking screen is requested with code 5.
        assertEquals(5, ranking.requestCode);
        Activity screen = TestSupport.start(ranking.intent).get();
        String me = GamePrefs.getNickName();
        // With the five saved scores, the player's score goes first and 라 moves to the fifth row.
        assertEquals(Arrays.asList(score, me, score, "라"), Arrays.asList(text(screen, R.id.tv_game_score),
                text(screen, R.id.tv_ranking_name_0), text(screen, R.id.tv_ranking_score_0), text(screen, R.id.tv_ranking_name_4)));
        // The saved list is rewritten with the new row first and 마--10 dropped:
        // me--score--가--50--나--40--다--30--라--20.
        assertEquals(me + "--" + score + "--가--50--나--40--다--30--라--20", GamePrefs.getTotalScore());

        screen.findViewById(R.id.ib_restart).performClick();
        // Restart returns its result to the game, which starts a new game with score and lives
        // back at zero.
        answer(game, ranking, screen);
        assertEquals(1, board().size());
        assertEquals(0, score());
        assertEquals(0, lost());
        // Two full time bars with no word cost two lives, and a third time-out ends the game.
        idle(2 * 300000 + 1000);
        assertEquals(2, lost());
        idle(300000);
        assertEquals(s(R.string.gameover), toast());
        ranking = started(game);
        screen = TestSupport.start(ranking.intent).get();
        screen.findViewById(R.id.ib_finish).performClick();
        answer(game, ranking, screen);
        // Finish on the ranking screen closes the game.
        assertTrue(game.isFinishing());
    }

    @Test
    public void noAnswerOrTenWordsRaiseTheLevelUpToTheWinPanel() throws Exception {
        // Per the existing comment, five points cover the four-syllable joker, the free-start
        // jokers and a turn with no word left.
        RelayPrefs.setRelayPoint(5); // four jokers, and one for a turn with no word left
        open();
        joker(R.id.g_arm_4);
        joker(R.id.g_arm_joker);
        // 토끼 leaves the computer without an answer, so it gives up.
        play("토끼");
        idle(1900);
        int score = score();
        idle(1800);
        assertEquals(s(R.string.nonknow), toast());
        // Giving up raises the level: the second flag shows and 50 bonus points are added.
        assertEquals(Alphabet.flagIcons[1], bg(v(R.id.back_animal)));
        assertEquals(score + 50, score());
        assertEquals("the computer opens again, with a word of four for the joker", 4, last(board()).length());
        // Rows are the opener, 토끼 and the computer's new opener, made four syllables long by the
        // joker still in force.
        assertEquals(3, board().size());
        // Cancels the four-syllable joker.
        joker(R.id.g_mission_cancel);
        int left = 10;
        for (String word : new String[] {"구름", "여름", "이름"}) {
            joker(R.id.g_arm_joker);
            play(word);
            // The counter shows the player's words still needed for the level, starting at 10.
            assertEquals("the player's words are counted", String.valueOf(--left), text(R.id.g_ib_input));
            idle(2100);
            assertTrue("answered from its first syllable", last(board()).startsWith(word.substring(0, 1)));
        }

        // paused, and taken on as if played up to level 10: the small word list cannot carry a game that far
        click(R.id.g_tb_game_play);
        // Pausing writes the game to savelist.dat; records are split by @ and fields by #, and the
        // next-to-last record's field 5 is set to level 10 before resuming.
        File save = new File(app.getFilesDir(), "Zalrotro/korData/savelist.dat");
        String[] rows = new String(Files.readAllBytes(save.toPath())).split("@");
        String[] state = rows[rows.length - 2].split("#");
        state[5] = "10";
        rows[rows.length - 2] = String.join("#", state);
        Files.write(save.toPath(), String.join("@", rows).getBytes());
        open();
        // The resumed game keeps the three words already played, so seven remain.
        assertEquals("three words of ten", "7", text(R.id.g_ib_input));
        // At most nine turns, stopping once the win panel appears.
        for (int i = 0; i < 9 && !shown(v(R.id.g_rl_last)); i++) {
            turn();
        }
        assertEquals(s(R.string.gradeup), toast());
        assertTrue(shown(v(R.id.g_rl_last)));
        // The win panel carries the firstlevel message, and its exit button appears after three
        // seconds.
        assertEquals(s(R.string.firstlevel), text(R.id.last_msg));
        idle(3000);
        assertTrue(shown(v(R.id.exit_btn)));
        int words = board().size();
        // Continue hides the panel and the computer plays on, adding one row.
        click(R.id.continue_btn);
        reply();
        assertEquals(View.GONE, v(R.id.g_rl_last).getVisibility());
        assertEquals(words + 1, board().size());
    }

    @Test
    public void fittingWordsWinTheMissionAndASurpriseMission() throws Exception {
        open();
        // Fitting words for each mission, in the order of the mission_type array; index 3 has
        // none.
        String[] fits = {"사회복지사 아이스크림", "강아지 표범", "나무 장미", "", "사필귀정 일석이조", "대한민국 미국", "고양이 호랑이", "해바라기 역지사지"};
        // The mission shown picks its list, and the word is one of the pair.
        String[] fit = fits[Arrays.asList(array(R.array.mission_type)).indexOf(text(R.id.display_mission))].split(" ");
        joker(R.id.g_arm_joker);
        // The second word is used if the first is already on the board, to avoid a duplicate.
        play(fit[board().contains(fit[0]) ? 1 : 0]);
        // A won mission changes the start hint to the missioncomment_kor message.
        assertTrue(start().contains(array(R.array.missioncomment_kor)[1]));

        List<String> won = new ArrayList<>();
        // Up to 30 rounds until a mission win is seen; normal turns are played while no surprise
        // mission is shown.
        for (int i = 0; i < 30 && won.isEmpty(); i++) {
            idle(2100);
            String mission = text(R.id.surprise_mission), word;
            if (!shown(v(R.id.g_rl_mission))) {
                turn();
                continue;
            }
            // A mission with a syllable in "[ ]" is met with any unused word holding it, which
            // needs the free start.
            if (mission.contains("[ ")) {
                joker(R.id.g_arm_joker);
                word = wordFor("", mission.substring(mission.indexOf("[ ") + 2, mission.indexOf(" ]")));
            } else {
                // Other surprise missions take the hint's word, then close the hint with its pass
                // button.
                click(R.id.g_arm_hint);
                idle(400);
                word = text(R.id.tv_hint_msg);
                click(R.id.pass_btn);
            }
            int toasts = ShadowToast.shownToastCount();
            play(word);
            // Only toasts shown during this play are collected, by their position in the shown
            // list.
            for (Toast toast : shadowOf(app).getShownToasts().subList(toasts, ShadowToast.shownToastCount())) {
                won.add(toast(toast));
            }
        }
        assertTrue(won.toString(), won.contains(s(R.string.surprisemission)) || won.contains(s(R.string.computermission)));
    }

    @Test
    public void aHintShowsAWordForAPointOrNoneAndPassCostsALife() throws Exception {
        // Reopens until the opener is not 점심, since the chain below needs 점심 unused.
        do {
            open();
        } while (board().contains("점심"));
        click(R.id.g_arm_hint);
        idle(400);
        assertTrue(shown(v(R.id.hint_layout)));
        String hint = text(R.id.tv_hint_msg);
        // The hint's word starts on the required syllable and is not yet on the board.
        assertTrue(hint, (hint.startsWith(end(board().get(0))) || hint.startsWith(start())) && !board().contains(hint));
        // The hint cost a point, leaving 2 shown on the hint button, and the pass button reads
        // hintok.
        assertEquals(2, RelayPrefs.getRelayPoint());
        assertEquals(Arrays.asList("2", s(R.string.hintok)), Arrays.asList(text(R.id.g_ib_hint), text(R.id.pass_btn)));
        click(R.id.pass_btn);
        assertEquals(View.INVISIBLE, v(R.id.hint_layout).getVisibility());
        // Closing a found hint costs no life.
        assertEquals(0, lost());

        // a chain that leaves no unused word for 점
        joker(R.id.g_arm_joker);
        for (String word : new String[] {"득점", "심판", "사서"}) {
            play(word);
            idle(2100);
        }
        // The computer fills the chain 득점, 점심, 심판, 판사, 사서, 서점, so no unused word for 점 is left.
        assertEquals(Arrays.asList("득점", "점심", "심판", "판사", "사서", "서점"), board().subList(1, 7));
        click(R.id.g_arm_hint);
        idle(400);
        assertEquals("Cannot find word !", text(R.id.tv_hint_msg));
        // A failed hint still costs a point, and the pass button now reads hintpass.
        assertEquals(1, RelayPrefs.getRelayPoint());
        assertEquals(s(R.string.hintpass), text(R.id.pass_btn));
        click(R.id.pass_btn);
        // Passing then costs a life and the computer plays, giving eight rows.
        assertEquals(1, lost());
        idle(2100);
        assertEquals(8, board().size());
    }

    @Test
    public void jokersCostAPointAndBindTheComputerOrFreeTheStart() throws Exception {
        open();
        // The three-syllable joker binds the computer's next word to three syllables and costs a
        // point, leaving 2.
        joker(R.id.g_arm_3);
        turn();
        idle(1500);
        assertEquals(3, last(board()).length());
        assertEquals("2", text(R.id.g_ib_hint));
        // With the saja joker the computer answers 사 with a four-character idiom.
        joker(R.id.g_arm_saja);
        joker(R.id.g_arm_joker);
        play(board().contains("역사") ? "판사" : "역사");
        idle(2100);
        assertEquals("사필귀정", last(board()));
        assertEquals(1, RelayPrefs.getRelayPoint());

        // a cancelled joker frees no start; the saja's depth reaches 서울역's grade, but stations are off by the rules
        String word = board().contains("독서") ? "엽서" : "독서";
        joker(R.id.g_arm_joker);
        joker(R.id.g_mission_cancel);
        play(word);
        // A cancelled joker frees no start, so the word is refused as not found.
        assertEquals(s(R.string.not_found), toast());
        joker(R.id.g_arm_3);
        joker(R.id.g_arm_joker);
        play(word);
        reply();
        // The computer's answer is never the station 서울역.
        assertFalse("a station is off by the rules", board().contains("서울역"));
    }

    @Test
    public void voiceFillsAndCyclesFittingWordsOrTellsWhy() throws Exception {
        open();
        turn();
        String start = start(), other = start.equals("사") ? "기차" : "사과";
        click(R.id.g_ib_voice_button);
        IntentForResult speech = started(game);
        // Speech input is requested with code 999 and Korean as its language.
        assertEquals(999, speech.requestCode);
        assertEquals("ko-KR", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(game).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(start + " 가", other, start + "가", start + "나"))));
        // Of the results, the spaced form and the word with another start are skipped, so the
        // first fitting word fills the input.
        assertEquals(start + "가", input.getText().toString());
        click(R.id.g_ib_multivoice);
        // The multi-voice button moves to the next fitting result.
        assertEquals(start + "나", input.getText().toString());

        click(R.id.g_ib_voice_button);
        shadowOf(game).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(other))));
        // With no fitting result the tell toast is shown.
        assertEquals(s(R.string.tell), toast());
        click(R.id.g_ib_voice_button);
        shadowOf(game).receiveResult(speech.intent, 3, null);
        // A failed recognition result code selects its message from stt_errorlist by that code.
        assertEquals(array(R.array.stt_errorlist)[3], toast());
    }

    @Test
    public void explanationCyclesAndRowsFlagAndTitleAnswerTaps() throws Exception {
        // A speech engine package is installed so the app has text-to-speech to call.
        TestSupport.installPackage("com.google.android.tts");
        open();
        click(R.id.g_arm_explain);
        assertEquals("한자", text(R.id.g_arm_explain));
        // One tap turns the explanation from 영어 to 한자 and saves language 1.
        assertEquals(1, GamePrefs.getUseLanguage());
        ListView list = (ListView) v(R.id.g_lv_relay);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowTextToSpeech speech = shadowOf(ZalrotroApplication.getTts());
        // Tapping a row speaks its word.
        assertEquals(board().get(0), speech.getLastSpokenText().trim());
        click(R.id.back_animal);
        assertEquals(array(R.array.flag_name)[0], speech.getLastSpokenText());
        click(R.id.g_rl_title);
        // Tapping the title moves the background to colour 1, shown with back_gradient0.
        assertEquals(1, GamePrefs.getBackColor());
        assertEquals(R.drawable.back_gradient0, bg(v(R.id.back_image)));
    }

    @Test
    public void pauseSavesAndTheNextGameResumesIt() throws Exception {
        RelayPrefs.setRelayPoint(10);
        open();
        joker(R.id.g_arm_joker);
        // A full-dictionary word, so the save must hold its full-dictionary id.
        String full = "도깨비"; // full-dictionary id 119
        play(full);
        idle(2100);
        play(start() + "가가");
        // The wrong word costs one life before the pause.
        idle(5000);
        List<String> rows = board();
        int score = score();
        click(R.id.g_tb_game_play);
        assertEquals(s(R.string.relay_toast_save), toast());
        // Pausing shows relay_toast_save and closes the game.
        assertTrue(game.isFinishing());

        open();
        // The resumed game restores rows, score and lost lives.
        assertEquals(rows, board());
        assertEquals(score, score());
        assertEquals(1, lost());
        joker(R.id.g_arm_joker);
        // Both a full-dictionary word and the opener are known as used after the resume.
        for (String used : new String[] {full, rows.get(0)}) {
            play(used);
            assertEquals(used, s(R.string.relay_toast_duplicate), toast());
        }

        // a new game saves id 75 where 119 stood, and its resume still knows it
        game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        open();
        assertEquals(1, board().size());
        joker(R.id.g_arm_joker);
        // 기와 is played so the next save holds a different full-dictionary id where 119 stood.
        play("기와");
        idle(2100);
        click(R.id.g_tb_game_play);
        open();
        joker(R.id.g_arm_joker);
        play("기와");
        assertEquals(s(R.string.relay_toast_duplicate), toast());
    }

    @Test
    public void backClosesFirstAndLaterAsksTheExitDialog() throws Exception {
        open();
        // With only the opener on the board, back closes the game at once.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(game.isFinishing());

        open();
        turn();
        for (int button : new int[] {R.id.ib_cancel, R.id.ib_ok}) {
            if (button == R.id.ib_ok) {
                // On the second pass a word is played right before back, so the game is left while
                // the computer is choosing.
                play(wordFor(start(), "")); // and leave while the computer chooses
            }
            game.dispatchKeyEvent(BACK);
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse("the game stays behind the question", game.isFinishing());
            IntentForResult exit = started(game);
            // Once a turn has passed, back asks the exit dialog with code 2 instead of closing.
            assertEquals(2, exit.requestCode);
            Activity dialog = TestSupport.start(exit.intent).get();
            assertEquals(s(R.string.dialog_exit_msg), text(dialog, R.id.tv_exit_msg));
            assertTrue(shown(dialog.findViewById(R.id.iv_exit_title)));
            dialog.findViewById(button).performClick();
            answer(game, exit, dialog);
            // Cancel keeps the game and OK closes it.
            assertEquals(button == R.id.ib_ok, game.isFinishing());
        }
        // Destroying and waiting lets the computer's pending move come due after the screen is
        // gone.
        screen.pause().stop().destroy();
        idle(5000);
    }

    @Test
    public void rankingTitleRateAndRestartWithoutPoints() throws Exception {
        open();
        for (int i = 0; i < 3; i++) {
            play(start() + "가가");
        }
        IntentForResult ranking = started(game);
        int[] titles = {R.drawable.img_popup_ranking_title_win, R.drawable.img_popup_ranking_title_lose, R.drawable.img_popup_ranking_title_ranking};
        for (int result = 0; result < 3; result++) {
            // The result extra picks the ranking title: 0 win, 1 lose, 2 ranking; only a win with
            // a high score shows the rate button.
            Activity screen = TestSupport.start(new Intent(ranking.intent).putExtra("extras_game_result", result).putExtra("high_score", result == 0)).get();
            assertEquals(titles[result], bg(screen.findViewById(R.id.iv_game_result)));
            assertEquals(result == 0, shown(screen.findViewById(R.id.merit)));
            if (result == 0) {
                screen.findViewById(R.id.merit).performClick();
                // Rate opens the app's store page, then back cancels and closes the screen.
                assertEquals("market://details?id=" + app.getPackageName(), TestSupport.next(screen).getDataString());
                screen.onBackPressed();
                assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
                assertTrue(screen.isFinishing());
            }
        }
        Activity rated = TestSupport.start(new Intent(ranking.intent).putExtra("high_score", true)).get();
        // After rating once, a later high score hides the rate button.
        assertEquals("rated once", View.INVISIBLE, rated.findViewById(R.id.merit).getVisibility());

        RelayAloneKor_Activity.RelayEntry opener = entry(0);
        // With no points left, restart returns OK but the game closes instead of starting again.
        RelayPrefs.setRelayPoint(0);
        Activity screen = TestSupport.start(ranking.intent).get();
        screen.findViewById(R.id.ib_restart).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        answer(game, ranking, screen);
        assertTrue(game.isFinishing());
        // The opener row is the same object, so no new game was built.
        assertSame("no new game in the closing screen", opener, entry(0));
        IntentForResult solo = started(home);
        answer(home, solo, game);
        // The game's result to the home screen brings up the buy dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyInfoDialog);
    }

    @Test
    public void exitDialogShowsPartnerPromptOrHintCount() throws Exception {
        home = (Start_Activity) TestSupport.start(new Intent(app, Start_Activity.class)).get();
        home.findViewById(R.id.ib_main_relay).performClick();
        // The main relay button shows the partner prompt with no title, the couple-setting message
        // and gamestart3.
        Activity partner = TestSupport.start(started(home).intent).get();
        assertEquals(View.GONE, partner.findViewById(R.id.iv_exit_title).getVisibility());
        assertEquals(s(R.string.gotocouplesetting), text(partner, R.id.tv_exit_msg));
        assertEquals(s(R.string.gamestart3), text(partner, R.id.iv_hint_num));

        // Dialog type 11 with a hint count shows only that count and buycoin, and its hint button
        // returns OK.
        Activity hints = TestSupport.start(new Intent(app, Exit_Activity.class).putExtra("extras_dialog_type", 11).putExtra("hint", "0")).get();
        assertEquals(View.GONE, hints.findViewById(R.id.ib_ok).getVisibility());
        assertEquals(View.GONE, hints.findViewById(R.id.ib_cancel).getVisibility());
        assertEquals(Arrays.asList("0", s(R.string.buycoin)), Arrays.asList(text(hints, R.id.iv_hint_num), text(hints, R.id.tv_hint_msg)));
        hints.findViewById(R.id.ib_hint).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(hints).getResultCode());
    }
}
