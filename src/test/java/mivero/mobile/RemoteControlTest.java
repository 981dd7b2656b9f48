/*
 * Tests the remote-control part against a set-top box process that StandIn runs from
 * stubs/SetTopBox.java, which prints "received: " with each message it gets. The scan activity
 * finds boxes through the Wi-Fi address's .255 broadcast and lists those of the app's customer. A
 * tap connects MobileControl, which is the Application object, and opens the guide, and the
 * remotes send key names through it. press gives each key the down and up touches of a tap. The
 * "settings" preferences file decides fullscreen and vibration in the remotes.
 */
package mivero.mobile;

import static com.mivero.stbmobiletool.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.mivero.stbmobiletool.R;
import com.mivero.stbmobiletool.StandIn;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * The application object is the app's MobileControl, which is why tests cast it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A box answering with customer id 100, the app's, one with another id and one with none;
     * its text is "ard:20:00".
     */
    private static StandIn box() throws Exception {
        // The first argument is the box's text; each further one is a box as name:customer id, or
        // a name alone.
        return new StandIn("stubs/SetTopBox.java", "ard:20:00", "Living room:100", "Neighbour:168", "Nameless");
    }

    /** The app's MobileControl, noting whether it ever sent from the main thread. */
    public static class MainThreadWatchingControl extends MobileControl {
        /**
         * Static because Robolectric creates the Application; volatile because send runs on other
         * threads and the test thread reads it.
         */
        static volatile boolean sentOnMainThread;

        @Override
        public boolean send(String buf) {
            // |= keeps it true once any send has run on the main thread.
            sentOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return super.send(buf);
        }
    }

    /** The device's Wi-Fi address on loopback, so the scan's .255 broadcast stays on this machine. */
    private void onWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private MobileControlScanActivity scanned(StandIn box) throws Exception {
        onWifi();
        MobileControlScanActivity scan = Robolectric.buildActivity(MobileControlScanActivity.class).setup().get();
        // The adapter is set once the scan has its answers.
        waitUntil(() -> scan.getListAdapter() != null);
        return scan;
    }

    /** A remote opened with MobileControl connected to the stand-in box, as after a tap in the scan list. */
    private <T extends Activity> ActivityController<T> connectedRemote(Class<T> remote) {
        ((MobileControl) app).connect("127.0.0.255", 0x8005);
        return Robolectric.buildActivity(remote).setup();
    }

    @Test
    public void scanListsOnlyBoxesOfTheAppsCustomerAndRescans() throws Exception {
        try (StandIn box = box()) {
            MobileControlScanActivity scan = scanned(box);
            waitUntil(() -> box.count("received: MOBILE_SCAN") == 1);
            // Only "Living room" (id 100) is listed; the box with id 168 and the one with no id
            // are left out.
            assertEquals(1, scan.getListAdapter().getCount());
            Map<?, ?> row = (Map<?, ?>) scan.getListAdapter().getItem(0);
            assertEquals("Living room", row.get("serverName"));
            assertEquals("127.0.0.255", row.get("serverIp"));

            View scanButton = scan.findViewById(R.id.scan);
            assertEquals(View.VISIBLE, scanButton.getVisibility());
            // The scan button is hidden while a rescan runs and shown again when it ends.
            scanButton.performClick();
            assertEquals(View.GONE, scanButton.getVisibility());
            waitUntil(() -> scanButton.getVisibility() == View.VISIBLE);
            waitUntil(() -> box.count("received: MOBILE_SCAN") == 2);
            assertEquals(1, scan.getListAdapter().getCount());
        }
    }

    @Test
    public void scanWithoutWifiAddressAsksForWifi() {
        // onWifi was not called, so there is no Wi-Fi address and the scan asks for Wi-Fi instead.
        MobileControlScanActivity scan = Robolectric.buildActivity(MobileControlScanActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wrong), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.connect_wifi), shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan).getVisibility());
    }

    @Test
    public void settingsScreenKeepsWhatTheRemotesRead() throws Exception {
        MobileControlScanActivity scan = Robolectric.buildActivity(MobileControlScanActivity.class).setup().get();
        // Menu item id 1 starts the settings screen by action, which the manifest must resolve to
        // RemoteSettingActivity.
        shadowOf(scan).clickMenuItem(1);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals("mivero.mobile.RemoteSetting", intent.getAction());
        String screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(RemoteSettingActivity.class.getName(), screen);

        RemoteSettingActivity settings = Robolectric.buildActivity(RemoteSettingActivity.class, intent).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // Each click flips a setting that defaults to on, so both end up off.
        shadowOf(list).performItemClick(0); // fullscreen
        shadowOf(list).performItemClick(1); // vibrate
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("fullscreen", true));

        FullRemoteActivity remote = connectedRemote(FullRemoteActivity.class).get();
        // With fullscreen off, the flag is clear.
        assertEquals(0, remote.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        press(remote, R.id.power);
        // With vibration off, a key press vibrates for 0 ms.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void tappingABoxConnectsAndOffersBothRemotes() throws Exception {
        try (StandIn box = box()) {
            MobileControlScanActivity scan = scanned(box);
            shadowOf(scan.getListView()).performItemClick(0);
            Intent intent = shadowOf(scan).getNextStartedActivity();
            assertEquals(RemoteGuideViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("127.0.0.255", intent.getStringExtra("ip"));
            ((MobileControl) app).send("menu");
            box.waitFor("received: menu");

            RemoteGuideViewActivity guide = Robolectric.buildActivity(RemoteGuideViewActivity.class, intent).setup().get();
            // The content's first child is the guide's layout; its first button opens the simple
            // remote and its second the full one.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
            buttons.getChildAt(0).performClick();
            assertEquals(SimpleRemoteActivity.class.getName(),
                    shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
            buttons.getChildAt(1).performClick();
            assertEquals(FullRemoteActivity.class.getName(),
                    shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void simpleRemoteSendsEachKeyName() throws Exception {
        try (StandIn box = box()) {
            ActivityController<SimpleRemoteActivity> remote = connectedRemote(SimpleRemoteActivity.class);
            // The fullscreen setting is on by default.
            assertTrue((remote.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            press(remote.get(), R.id.power);
            press(remote.get(), R.id.volume_up);
            press(remote.get(), R.id.up);
            box.waitFor("received: up");
            assertEquals(1, box.count("received: power"));
            // The volume-up key sends "vol+".
            assertEquals(1, box.count("received: vol+"));
            // Each press vibrates, and the vibrator shadow keeps the last duration, 25 ms.
            assertEquals(25, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            remote.pause();
        }
    }

    @Test
    public void fullRemoteSendsDigitsColoursAndMediaKeys() throws Exception {
        try (StandIn box = box()) {
            // Threads alive before the remote opens; only threads made later are checked at the
            // end.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ActivityController<FullRemoteActivity> remote = connectedRemote(FullRemoteActivity.class);
            for (int key : new int[] {R.id.remote5, R.id.red, R.id.play, R.id.f1, R.id.page_up}) {
                press(remote.get(), key);
            }
            // Waits for the last key sent, page_up, which sends "page+", before counting the
            // others; f1 sends "tvradio".
            box.waitFor("received: page+");
            for (String name : new String[] {"key5", "red", "play", "tvradio"}) {
                assertEquals(name, 1, box.count("received: " + name));
            }
            // the remote's threads end with it
            remote.pause().stop().destroy();
            // Matches by class-name prefix, so frames of FullRemoteActivity's inner classes count
            // too; none may remain on a new thread.
            waitUntil(() -> Thread.getAllStackTraces().entrySet().stream()
                    .filter(thread -> !before.contains(thread.getKey()))
                    .flatMap(thread -> Arrays.stream(thread.getValue()))
                    .noneMatch(frame -> frame.getClassName().startsWith(FullRemoteActivity.class.getName())));
        }
    }

    @Test
    @Config(application = MainThreadWatchingControl.class)
    public void boxTextOpensInputDialogThatSendsEveryEditAndBlueOnSend() throws Exception {
        // The field is static and outlives a test, so it is reset first.
        MainThreadWatchingControl.sentOnMainThread = false;
        try (StandIn box = box()) {
            ActivityController<FullRemoteActivity> remote = connectedRemote(FullRemoteActivity.class);
            press(remote.get(), R.id.edit);
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText input = dialog.findViewById(R.id.input);
            // everything after the first colon of input:ard:20:00
            assertEquals("ard:20:00", input.getText().toString());

            // Each edit sends "input:" followed by the whole text.
            input.append("!");
            box.waitFor("received: input:ard:20:00!");
            // Send closes the dialog and sends "blue".
            dialog.findViewById(R.id.send).performClick();
            assertFalse(dialog.isShowing());
            box.waitFor("received: blue");
            // No send may run on the main thread, neither from the edits nor from the keys.
            assertFalse(MainThreadWatchingControl.sentOnMainThread);
            remote.pause();
        }
    }

    /** A tap as the finger gives it: down, then up. */
    private static void press(Activity remote, int id) {
        View key = remote.findViewById(id);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the up
        // comes 10 ms after the down.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
