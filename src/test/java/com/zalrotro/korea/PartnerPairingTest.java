/*
 * Runs pairing from the partner screen, reached through the home screen's partner button, and its
 * Bluetooth device list. The other phone is played through Robolectric's Bluetooth shadows: what
 * the app sends is read from a socket's output sink, and replies are written to its input feeder.
 * In the tests, each side first sends "%C" followed by its nickname; "%X" is answered with "^",
 * and a "^" from either side ends the link. Reflection reaches the screen's connection object to
 * wait for its listening server socket or to get its connect thread. setUp keeps the home
 * controller so a test can pause and resume it after pairing.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.activity.SetPartner_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.bluetooth.DeviceListDialog;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;

/** Partner pairing: the partner screen, its device list, and the other phone played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartnerPairingTest {
    private Application app;
    private ActivityController<Start_Activity> home;
    /**
     * Kept so a test can destroy the partner screen while a connect attempt is still blocked.
     */
    private ActivityController<SetPartner_Activity> screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPrefs();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions are granted and the adapter is enabled before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home = TestSupport.start(new Intent(app, Start_Activity.class));
    }

    /** The home screen's partner button opens the partner screen, as the user reaches it. */
    private SetPartner_Activity openPartner() throws Exception {
        home.get().findViewById(R.id.tb_settings_game_mode).performClick();
        // The partner button starts its screen for a result, so the intent is taken from the
        // for-result queue.
        Intent intent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        screen = TestSupport.start(intent);
        return screen.get();
    }

    /** The pair button, with this phone already discoverable: the device list opens. */
    private DeviceListDialog pair(SetPartner_Activity partner) {
        // Since the adapter already reports discoverable, the pair button goes straight to the
        // device list without asking for discoverability.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        partner.findViewById(R.id.g_ib_ok).performClick();
        return (DeviceListDialog) ShadowDialog.getLatestDialog();
    }

    private BluetoothDevice phone(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // Sends the broadcast that discovery would send. The short idle delivers it to the
        // dialog's receiver.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idle(10);
    }

    /** Opens the list, lets discovery find these phones, picks the last and connects to it. */
    private SetPartner_Activity connectTo(BluetoothDevice... phones) throws Exception {
        SetPartner_Activity partner = openPartner();
        DeviceListDialog dialog = pair(partner);
        for (BluetoothDevice phone : phones) {
            found(phone);
        }
        TestSupport.idle(100);
        ((ListView) dialog.findViewById(R.id.lv_bt_listview)).getChildAt(phones.length - 1).performClick();
        dialog.findViewById(R.id.ib_connect).performClick();
        return partner;
    }

    /** How many of the app's own toasts showed this text. */
    private static int toasted(String text) {
        int count = 0;
        // Only toasts with a custom view are counted, since the app's own toasts carry their text
        // in zalrotro_toast.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            if (view != null && text.equals(((TextView) view.findViewById(R.id.zalrotro_toast)).getText().toString())) {
                count++;
            }
        }
        return count;
    }

    private static String read(InputStream sink) throws IOException {
        // Waits up to 5000 ms for any bytes, then reads only what is available at that moment; a
        // message that arrives in pieces could be read only in part.
        TestSupport.runUntil(() -> {
            try {
                return sink.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The other phone links to this one: its socket arrives on the app's listening server socket. */
    private BluetoothSocket incoming(SetPartner_Activity partner, BluetoothDevice other) throws Exception {
        // The accept thread opens its server socket on its own, so the field is polled until it is
        // set. deviceConnected then hands the app an incoming socket for the other phone, and
        // returns that phone's side of it.
        Object thread = field(field(partner, "connection"), "acceptThread");
        TestSupport.runUntil(() -> {
            try {
                return field(thread, "serverSocket") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        ShadowBluetoothServerSocket server = Shadow.extract(field(thread, "serverSocket"));
        return server.deviceConnected(other);
    }

    /**
     * Start colour 1 makes the partner screen use gradient1. With no partner stored the name line
     * reads "No Partner" and location is requested with code 100. With the Wi-Fi setting off Wi-Fi
     * stays on; with it on, opening the screen turns Wi-Fi off and shows the Wi-Fi-off toast once.
     */
    @Test
    public void openingFollowsTheStartColourShowsThePairTurnsWifiOffAndAsksForLocation() throws Exception {
        GamePrefs.setStartColor(1);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        SetPartner_Activity partner = openPartner();
        assertTrue("the Wi-Fi setting is off: Wi-Fi stays on", wifi.isWifiEnabled());
        assertEquals(R.drawable.gradient1, shadowOf(partner.findViewById(R.id.partner_body).getBackground()).getCreatedFromResId());
        assertEquals("No Partner", ((TextView) partner.findViewById(R.id.partner_name)).getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(partner).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);

        GamePrefs.setNickName("Ann");
        GamePrefs.setYourName("Bob");
        GamePrefs.setPartnerDevice(true);
        GamePrefs.setWifiSetting(true);
        partner = openPartner();
        TestSupport.snap(partner.getWindow().getDecorView(), "partner");
        // A stored partner is shown as the nickname and the partner's name joined by " ♡ ".
        assertEquals("Ann ♡ Bob", ((TextView) partner.findViewById(R.id.partner_name)).getText().toString());
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, toasted(app.getString(R.string.offwifi1)));
    }

    @Test
    public void clearForgetsThePartner() throws Exception {
        GamePrefs.setYourName("Bob");
        GamePrefs.setLinkDevice("00:11:22:33:44:55");
        GamePrefs.setPartnerDevice(true);
        SetPartner_Activity partner = openPartner();
        // Clear sets the link device to "0", drops the partner flag, puts back the default partner
        // name and shows "No Partner".
        partner.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        assertEquals("0", GamePrefs.getLinkDevice());
        assertFalse(GamePrefs.isPartnerDevice());
        assertEquals(app.getString(R.string.your_nickname), GamePrefs.getYourName());
        assertEquals("No Partner", ((TextView) partner.findViewById(R.id.partner_name)).getText().toString());
    }

    @Test
    public void thePairButtonAsksToBeDiscoverableForAnHourAndGoesOnOnlyThen() throws Exception {
        // The discoverability request uses code 16 and asks for 3600 seconds, and the content is
        // hidden while it waits. A cancel or a shorter grant such as 120 finishes the screen; only
        // 3600 opens the device list.
        for (int answer : new int[] {Activity.RESULT_CANCELED, 120, 3600}) {
            SetPartner_Activity partner = openPartner();
            partner.findViewById(R.id.g_ib_ok).performClick();
            assertEquals(View.GONE, partner.findViewById(R.id.ll_content).getVisibility());
            ShadowActivity.IntentForResult request = shadowOf(partner).getNextStartedActivityForResult();
            assertEquals(16, request.requestCode);
            assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
            assertEquals(3600, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
            shadowOf(partner).receiveResult(request.intent, answer, null);
            assertEquals(answer != 3600, partner.isFinishing());
            assertEquals(answer == 3600, ShadowDialog.getLatestDialog() instanceof DeviceListDialog);
        }
        SetPartner_Activity partner = openPartner();
        DeviceListDialog dialog = pair(partner);
        ShadowActivity.IntentForResult started;
        // Drains everything started for a result to show that no code 16 request was made when the
        // adapter was already discoverable.
        while ((started = shadowOf(partner).getNextStartedActivityForResult()) != null) {
            assertNotEquals("already discoverable: no request", 16, started.requestCode);
        }
        assertTrue(dialog.isShowing());
    }

    private boolean checked(ListView list, int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.bt_check)).isChecked();
    }

    @Test
    public void theListShowsNamedPhonesOnceAndTheTappedRowAloneIsPicked() throws Exception {
        DeviceListDialog dialog = pair(openPartner());
        ListView list = dialog.findViewById(R.id.lv_bt_listview);
        View connect = dialog.findViewById(R.id.ib_connect);
        // Bob's phone is found twice, and two phones have no name or only a blank one. Only Bob's
        // and Carl's phones are listed, each once, in the order they were found.
        BluetoothDevice bob = phone("00:11:22:33:44:55", "Bob's phone");
        found(bob);
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        found(phone("00:11:22:33:44:88", " "));
        found(bob);
        found(phone("00:11:22:33:44:66", "Carl's phone"));
        TestSupport.idle(100);
        TestSupport.snap(dialog.getWindow().getDecorView(), "partner-list");
        assertEquals(2, list.getChildCount());
        assertEquals("Carl's phone", ((TextView) list.getChildAt(1).findViewById(R.id.bt_name)).getText().toString());
        assertFalse(connect.isEnabled());
        // Tapping row 1 and then row 0 leaves only row 0 checked and enables Connect.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        TestSupport.idle(100);
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));
        assertTrue(connect.isEnabled());

        // Refresh empties the list, disables Connect and starts discovery again. The newly found
        // phone takes row 0.
        dialog.findViewById(R.id.bt_refresh).performClick();
        TestSupport.idle(100);
        assertEquals(0, list.getChildCount());
        assertFalse(connect.isEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(phone("00:11:22:33:44:66", "Carl's phone"));
        TestSupport.idle(100);
        list.getChildAt(0).performClick();
        TestSupport.idle(100);
        assertTrue("positions count again from 0", checked(list, 0));

        // Cancelling the list also finishes the partner screen.
        dialog.findViewById(R.id.ib_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SetPartner_Activity.getActivity().isFinishing());
    }

    @Test
    public void connectingToThePickedPhoneSwapsNicknamesStoresThePartnerAndHomeShowsThePair() throws Exception {
        GamePrefs.setNickName("Ann");
        BluetoothDevice bob = phone("00:11:22:33:44:55", "Bob's phone");
        SetPartner_Activity partner = connectTo(phone("00:11:22:33:44:66", "Carl's phone"), bob);
        // The socket is created from the same device the app connected to; the test reads the
        // app's "%CAnn" from its sink and writes Bob's reply into its feeder.
        ShadowBluetoothSocket socket = Shadow.extract(bob.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        assertEquals("%CAnn", read(socket.getOutputStreamSink()));
        socket.getInputStreamFeeder().write("%CBob".getBytes());
        // After "%CBob" arrives, the screen stores Bob's name, his address and the partner flag,
        // shows the connected toast once and finishes.
        TestSupport.runUntil(partner::isFinishing, 5000);
        assertEquals(1, toasted("Bob" + app.getString(R.string.relay_toast_couple_connect)));
        assertEquals("Bob", GamePrefs.getYourName());
        assertEquals("00:11:22:33:44:55", GamePrefs.getLinkDevice());
        assertTrue(GamePrefs.isPartnerDevice());

        // Pausing and resuming the home screen makes it re-read the names, which gives "Ann  Bob".
        home.pause().resume();
        assertEquals("Ann  Bob", ((TextView) home.get().findViewById(R.id.ib_main_nickname)).getText().toString());
    }

    @Test
    public void aPhoneLinkingToThisOneIsStoredAsThePartner() throws Exception {
        GamePrefs.setNickName("Ann");
        SetPartner_Activity partner = openPartner();
        DeviceListDialog dialog = pair(partner);
        found(phone("00:11:22:33:44:66", "Carl's phone"));
        // A phone that links in is sent this phone's nickname, and the device list closes. Its
        // reply is then stored just as an outgoing link's reply is.
        ShadowBluetoothSocket socket = Shadow.extract(incoming(partner, phone("00:11:22:33:44:55", "Bob's phone")));
        assertEquals("%CAnn", read(socket.getOutputStreamSink()));
        assertFalse(dialog.isShowing());
        socket.getInputStreamFeeder().write("%CBob".getBytes());
        TestSupport.runUntil(partner::isFinishing, 5000);
        assertEquals("Bob", GamePrefs.getYourName());
        assertEquals("00:11:22:33:44:55", GamePrefs.getLinkDevice());
        assertTrue(GamePrefs.isPartnerDevice());
    }

    /** A partner screen linked from the other phone, the nickname already received there. */
    private ShadowBluetoothSocket linked() throws Exception {
        SetPartner_Activity partner = openPartner();
        pair(partner);
        ShadowBluetoothSocket socket = Shadow.extract(incoming(partner, phone("00:11:22:33:44:55", "Bob's phone")));
        // The nickname already sent is read and dropped, so the next read sees only what the app
        // sends afterwards.
        read(socket.getOutputStreamSink());
        return socket;
    }

    @Test
    public void aRefusalAHangUpOrBackClosesTheScreenUnpaired() throws Exception {
        ShadowBluetoothSocket socket = linked();
        // A "%X" from the other phone shows the not-couple toast, is answered with "^" and
        // finishes the screen.
        socket.getInputStreamFeeder().write("%X".getBytes());
        TestSupport.runUntil(SetPartner_Activity.getActivity()::isFinishing, 5000);
        assertEquals(1, toasted(app.getString(R.string.notcouple)));
        assertEquals("^", read(socket.getOutputStreamSink()));

        // A "^" from the other phone alone finishes the screen.
        linked().getInputStreamFeeder().write("^".getBytes());
        TestSupport.runUntil(SetPartner_Activity.getActivity()::isFinishing, 5000);

        socket = linked();
        // Back on a linked screen sends "^", finishes, and leaves no partner stored.
        SetPartner_Activity.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("^", read(socket.getOutputStreamSink()));
        assertTrue(SetPartner_Activity.getActivity().isFinishing());
        assertFalse(GamePrefs.isPartnerDevice());
    }

    @Test
    public void aLinkThatFailsOrIsLostClosesTheScreenWithAToastButBackWhileConnectingDoesNot() throws Exception {
        String fail = app.getString(R.string.relay_toast_multi_fail);
        // Closing the other phone's input ends the link, which shows the failure toast once and
        // finishes the screen.
        linked().getInputStreamFeeder().close();
        TestSupport.runUntil(SetPartner_Activity.getActivity()::isFinishing, 5000);
        assertEquals(1, toasted(fail));

        BluetoothDevice bob = phone("00:11:22:33:44:55", "Bob's phone");
        // blockConnect keeps the app's connect attempt waiting. Back, then destroying the screen,
        // ends the attempt; after waiting up to 5 s for its thread, the failure toast count is
        // still 1.
        BluetoothSocket socket = bob.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();
        SetPartner_Activity partner = connectTo(bob);
        Thread attempt = (Thread) field(field(partner, "connection"), "connectThread");
        partner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.destroy();
        attempt.join(5000);
        TestSupport.idle(100);
        assertEquals("an attempt called off is no failure", 1, toasted(fail));

        // The same socket now fails to connect with an IOException, and a new attempt finishes the
        // screen with a second failure toast.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        partner = connectTo(bob);
        TestSupport.runUntil(partner::isFinishing, 5000);
        assertEquals(2, toasted(fail));
    }
}
