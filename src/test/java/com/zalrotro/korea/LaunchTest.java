/*
 * Starts the app's launcher activity under Robolectric and follows what it does over time: the
 * logo animation, the copy of its data files under files/Zalrotro behind a progress dialog, the
 * Wi-Fi question, the speech engine prompt, the guide and finally the home screen. The launch
 * works across many looper turns, so runUntilStarted keeps draining started intents until one of
 * the wanted class appears, for up to 20000 ms. The stored data version decides whether the data
 * is copied again. Every test resets the preferences and turns Wi-Fi off first, so the Wi-Fi
 * question only appears where a test turns Wi-Fi on.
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalrotro.korea.activity.Guide_Activity;
import com.zalrotro.korea.activity.Main_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.activity.TTSInstall_Activity;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.utils.InstallProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The launch screen: logo, data copy, Wi-Fi question, speech engine prompt, and the guide. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPrefs();
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is off by default here, because with Wi-Fi on the launch stops to show its Wi-Fi
        // panel.
        wifi(false);
    }

    private void wifi(boolean on) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    private Main_Activity launch() throws Exception {
        // The package's launcher intent is used, so the activity under test is the one the
        // manifest marks as the launcher; the cast expects it to be Main_Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (Main_Activity) TestSupport.start(launch).get();
    }

    /** Runs the launch screen until it starts a screen of the given class; returns its intent. */
    private Intent runUntilStarted(Activity main, Class<?> screen) {
        // A one-element array lets the lambda record the match, since a lambda may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        TestSupport.runUntil(() -> {
            Intent next;
            // Every pending start is drained on each pass, and intents with no component are
            // skipped. If several starts match, the last one drained is kept.
            while ((next = TestSupport.next(main)) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private File data(String path) {
        // All copied data lives under files/Zalrotro, for example files/Zalrotro/version.dat.
        return new File(app.getFilesDir(), "Zalrotro/" + path);
    }

    /**
     * On the first launch the logo is visible and animating. The copy runs under an
     * InstallProgressDialog that is closed by the time the guide starts, and the number in the
     * copied version.dat becomes the stored data version. Closing the guide and passing its result
     * back makes the launch screen go on to the home screen.
     */
    @Test
    public void firstLaunchCopiesTheDataUnderTheDialogAndOpensTheGuideThenHome() throws Exception {
        Main_Activity main = launch();
        View logo = main.findViewById(R.id.iv_main_zalrotro);
        assertEquals("the logo slides in", View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getAnimation());

        Intent guide = runUntilStarted(main, Guide_Activity.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstallProgressDialog);
        assertFalse("the dialog closes after the copy", ShadowDialog.getLatestDialog().isShowing());
        for (String file : new String[] {"wordDir/korearelay.dat", "korData/char.idx", "sound/vocaword.dat", "version.dat"}) {
            assertTrue(file, data(file).isFile());
        }
        int version = Integer.parseInt(new String(Files.readAllBytes(data("version.dat").toPath())).trim());
        assertEquals(version, GamePrefs.getDataVersion());

        Activity guideScreen = TestSupport.start(guide).get();
        guideScreen.findViewById(R.id.g_ib_title_exit).performClick();
        assertTrue(guideScreen.isFinishing());
        shadowOf(main).receiveResult(guide, Activity.RESULT_CANCELED, null);
        assertNotNull(runUntilStarted(main, Start_Activity.class));
    }

    @Test
    public void aLaterLaunchCopiesOnlyWhenTheDataVersionChangesAndKeepsTheBookmarks() throws Exception {
        // The first launch copies the data. Relay mode 1 is set afterwards, and with it the later
        // launches are awaited at the home screen instead of the guide.
        runUntilStarted(launch(), Guide_Activity.class);
        GamePrefs.setRelayMode(1);
        File charFile = data("korData/char.dat");
        byte[] shipped = Files.readAllBytes(charFile.toPath());
        // char.dat is overwritten so that a fresh copy can be detected. bookmark.idx is a file the
        // copy must leave alone.
        Files.write(charFile.toPath(), "changed".getBytes());
        Files.write(data("wordDir/bookmark.idx").toPath(), "kept".getBytes());

        runUntilStarted(launch(), Start_Activity.class);
        assertEquals("same version: no copy", "changed", new String(Files.readAllBytes(charFile.toPath())));

        int version = GamePrefs.getDataVersion();
        // A stored version one above the shipped one also triggers a copy, and afterwards the
        // stored version is set back to the shipped number.
        GamePrefs.setDataVersion(version + 1);
        runUntilStarted(launch(), Start_Activity.class);
        assertTrue("new version: copied again", java.util.Arrays.equals(shipped, Files.readAllBytes(charFile.toPath())));
        assertEquals("kept", new String(Files.readAllBytes(data("wordDir/bookmark.idx").toPath())));
        assertEquals(version, GamePrefs.getDataVersion());

        Files.write(charFile.toPath(), "changed".getBytes());
        // Both the copied version.dat and the stored version are set to the shorter number, for
        // example 123 → 12. The launch still copies again.
        Files.write(data("version.dat").toPath(), String.valueOf(version / 10).getBytes());
        GamePrefs.setDataVersion(version / 10);
        runUntilStarted(launch(), Start_Activity.class);
        assertTrue("an older version, shorter: copied again", java.util.Arrays.equals(shipped, Files.readAllBytes(charFile.toPath())));

        GamePrefs.setDataVersion(version - 1);
        // Replacing char.dat with a directory makes the copy fail, so the stored version stays at
        // version - 1. Once the directory is removed, the next launch copies the file again.
        Files.delete(charFile.toPath());
        charFile.mkdir();
        runUntilStarted(launch(), Start_Activity.class);
        assertEquals("a failed copy records no version", version - 1, GamePrefs.getDataVersion());
        charFile.delete();
        runUntilStarted(launch(), Start_Activity.class);
        assertTrue("and is made again", charFile.isFile());
    }

    /**
     * With Wi-Fi on, the launch shows its Wi-Fi panel. OK with the box checked hides the panel and
     * stores both Wi-Fi flags as true.
     */
    @Test
    public void withWifiOnTheLaunchAsksOnceAndGoesOnAfterOkOrCancel() throws Exception {
        GamePrefs.setRelayMode(1);
        wifi(true);
        Main_Activity main = launch();
        View panel = main.findViewById(R.id.wifi_control);
        TestSupport.runUntil(() -> panel.getVisibility() == View.VISIBLE, 20000);
        ((CheckBox) main.findViewById(R.id.wifi_check)).setChecked(true);
        main.findViewById(R.id.ib_ok).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(GamePrefs.isWifiSetting());
        assertTrue(GamePrefs.isWifiWarning());
        assertNotNull(runUntilStarted(main, Start_Activity.class));

        // Cancel without the check box: goes on with a warning, and asks again next time.
        GamePrefs.setWifiSetting(false);
        GamePrefs.setWifiWarning(false);
        Main_Activity again = launch();
        TestSupport.runUntil(() -> again.findViewById(R.id.wifi_control).getVisibility() == View.VISIBLE, 20000);
        // Cancel with the box unchecked shows the Wi-Fi trouble toast and leaves both flags false,
        // and the launch still reaches the home screen.
        again.findViewById(R.id.ib_cancel).performClick();
        // The app's toast uses its own view, so its text is read from the zalrotro_toast view and
        // not from the toast text.
        assertEquals(app.getString(R.string.wifi_trouble), ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.zalrotro_toast)).getText().toString());
        assertFalse(GamePrefs.isWifiSetting());
        assertFalse(GamePrefs.isWifiWarning());
        assertNotNull(runUntilStarted(again, Start_Activity.class));
    }

    @Test
    public void tappingTheLogoEndsItsAnimationAndTheHomeScreenOpensOnceAfterTheCopy() throws Exception {
        Main_Activity main = launch();
        View logo = main.findViewById(R.id.iv_main_zalrotro);
        // Two taps on the logo with a short idle between them end the animation early. Even so, no
        // home screen starts before the copy, and the progress dialog is already showing.
        logo.performClick();
        TestSupport.idle(10);
        logo.performClick();
        for (Intent next; (next = TestSupport.next(main)) != null; ) {
            assertFalse("no home screen before the data", Start_Activity.class.getName().equals(next.getComponent().getClassName()));
        }
        assertTrue("the copy starts at once", ShadowDialog.getLatestDialog() instanceof InstallProgressDialog);
        shadowOf(main).receiveResult(runUntilStarted(main, Guide_Activity.class), Activity.RESULT_CANCELED, null);
        assertNotNull(runUntilStarted(main, Start_Activity.class));
        // After the home screen has started, three more seconds pass with no further start, so the
        // home screen was opened only once.
        TestSupport.idle(3000);
        assertNull("once", TestSupport.next(main));
    }

    @Test
    public void withoutTheSpeechEngineThePromptOffersItsStorePageAndItsInstallStartsSpeech() throws Exception {
        Main_Activity main = launch();
        // Without the speech engine package the launch opens the install prompt, and the app has
        // no TextToSpeech.
        Intent prompt = runUntilStarted(main, TTSInstall_Activity.class);
        assertNull(ZalrotroApplication.getTts());

        // Two separate prompt screens are started from the same intent: one to test Cancel, which
        // only finishes it, and one to test OK, which opens the engine's store page and finishes.
        Activity cancelled = TestSupport.start(prompt).get();
        cancelled.findViewById(R.id.ib_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        Activity install = TestSupport.start(prompt).get();
        install.findViewById(R.id.ib_ok).performClick();
        Intent store = TestSupport.next(install);
        assertEquals(Uri.parse("market://details?id=com.google.android.tts"), store.getData());
        assertTrue(install.isFinishing());

        // Installing the package and broadcasting PACKAGE_ADDED makes the app create its speech
        // instance. The empty receiver list shows the listener was unregistered after that.
        TestSupport.installPackage("com.google.android.tts");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.tts")));
        TestSupport.idle(100);
        assertNotNull("the app's speech starts", ZalrotroApplication.getTts());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void withTheSpeechEngineSpeechStartsAtLaunchWithoutPrompt() throws Exception {
        TestSupport.installPackage("com.google.android.tts");
        Main_Activity main = launch();
        // With the engine installed, the app's speech instance is the last TextToSpeech that was
        // created, and the launch goes on to the guide.
        assertEquals(ZalrotroApplication.getTts(), ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNotNull(ZalrotroApplication.getTts());
        runUntilStarted(main, Guide_Activity.class);
        Intent next;
        while ((next = TestSupport.next(main)) != null) {
            assertFalse(TTSInstall_Activity.class.getName().equals(String.valueOf(next.getComponent())));
        }
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void theGuideTurnsItsFourPagesBySwipes() throws Exception {
        // Under Korean resources, a rightward swipe on the first page keeps page 0. Four leftward
        // swipes go past the three further pages and stop at page 3. A rightward swipe then
        // returns to page 2, and the page number image changes with it.
        Activity guide = TestSupport.start(new Intent(app, Guide_Activity.class)).get();
        ImageView page = guide.findViewById(R.id.select_image);
        ImageView number = guide.findViewById(R.id.g_ib_help_number);
        assertEquals(R.drawable.img_help_kor0, shadowOf(page.getDrawable()).getCreatedFromResId());

        TestSupport.swipe(guide, 100, 300);
        assertEquals("the first page stays", R.drawable.img_help_kor0, shadowOf(page.getDrawable()).getCreatedFromResId());
        for (int i = 1; i <= 4; i++) {
            TestSupport.swipe(guide, 300, 100);
            TestSupport.idle(1000);
        }
        assertEquals("the last page stays", R.drawable.img_help_kor3, shadowOf(page.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.img_help_page9, shadowOf(number.getDrawable()).getCreatedFromResId());
        TestSupport.swipe(guide, 100, 300);
        TestSupport.idle(1000);
        assertEquals(R.drawable.img_help_kor2, shadowOf(page.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.img_help_page8, shadowOf(number.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theGuideShowsEnglishPagesOutsideKorea() throws Exception {
        Activity guide = TestSupport.start(new Intent(app, Guide_Activity.class)).get();
        // Under the default locale, one leftward swipe shows the English second page.
        TestSupport.swipe(guide, 300, 100);
        ImageView page = guide.findViewById(R.id.select_image);
        assertEquals(R.drawable.img_help_eng1, shadowOf(page.getDrawable()).getCreatedFromResId());
    }
}
