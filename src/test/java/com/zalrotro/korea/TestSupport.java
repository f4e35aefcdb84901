package com.zalrotro.korea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.PrefStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the host does for the app under Robolectric, shared by the start and the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The app's preference store is built once per class loader; each test gets a new
     * application with fresh preferences, which the store is pointed at here.
     */
    public static void freshPrefs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Field field = PrefStore.class.getDeclaredField("preferences");
        field.setAccessible(true);
        field.set(PrefStore.getInstance(), preferences);
        // The host plays every sound and clip: Robolectric's player only needs to know a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Installs (or not) the speech engine's package. */
    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Lets the main looper and background work run until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the app's clock run on. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the activity that an intent the app started names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The next activity the given one started. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A horizontal swipe over the screen, as the finger gives it. */
    public static void swipe(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }

    /** Draws a window's views into target/screens/NAME.png. */
    public static File snap(View root, String name) throws Exception {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts the bundled data where the launch screen copies it, as after a first launch. */
    public static void installData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String folder : new String[] {"wordDir", "korData", "sound"}) {
            File dir = new File(app.getFilesDir(), "Zalrotro/" + folder);
            dir.mkdirs();
            for (String name : app.getAssets().list("Zalrotro/" + folder)) {
                copy(app.getAssets().open("Zalrotro/" + folder + "/" + name), new File(dir, name));
            }
        }
        File version = new File(app.getFilesDir(), "Zalrotro/version.dat");
        copy(app.getAssets().open("Zalrotro/version.dat"), version);
        GamePrefs.setDataVersion(Integer.parseInt(new String(Files.readAllBytes(version.toPath())).trim()));
    }

    private static void copy(InputStream in, File to) throws Exception {
        try (InputStream from = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = from.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    /** The home screen as a new user reaches it: launch (Wi-Fi off), data copy, guide closed. */
    public static com.zalrotro.korea.activity.Start_Activity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
        Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        Intent[] home = new Intent[1];
        runUntil(() -> {
            for (Intent started; (started = next(main)) != null; ) {
                String name = String.valueOf(started.getComponent());
                if (name.endsWith(".Guide_Activity}")) {
                    shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
                } else if (name.endsWith(".Start_Activity}")) {
                    home[0] = started;
                }
            }
            return home[0] != null;
        }, 20000);
        Activity screen = start(home[0]).get();
        while (next(screen) != null) {
            // the system's location permission screen
        }
        return (com.zalrotro.korea.activity.Start_Activity) screen;
    }

    /** Taps a view of a screen; returns the screen it started, if any. */
    public static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return next(screen);
    }

    /** The text of the app's own toast (DictionaryUtils.createToast). */
    public static String appToast() {
        return ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                .findViewById(com.zalrotro.korea.couple.relayia.R.id.zalrotro_toast)).getText().toString();
    }

    /** Mobile data on or off (Wi-Fi stays disconnected, as Robolectric starts it). */
    public static void mobileData(boolean on) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(on ? android.net.NetworkInfo.DetailedState.CONNECTED
                        : android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                        on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
    }
}
