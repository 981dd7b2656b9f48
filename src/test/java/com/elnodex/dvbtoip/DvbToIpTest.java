/*
 * Drives InitActivity under Robolectric against a server process that StandIn runs from
 * stubs/DvbServer.java with stubs/dvbserver.txt, started anew before and closed after each test.
 * Tests move between screens with menu clicks and list taps, then wait with waitUntil, which runs
 * the main looper between checks so results that background work posts to the main thread get
 * delivered. The helpers shown(), list(), row() and text() read whatever fragment sits in
 * server_list_frame through its adapter. The lines the server process prints (search, list, rtsp,
 * end of stream) tell what the app sent it. Playback tests first register a video player with
 * installPlayer.
 */
package com.elnodex.dvbtoip;

import static com.mivero.stbmobiletool.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.mivero.stbmobiletool.R;
import com.mivero.stbmobiletool.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * start(Class) casts the builder's controller to ActivityController<InitActivity> without a check,
 * and this silences the warning for the whole class.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class DvbToIpTest {
    /**
     * Replaced in emptyTextShowsOnlyForAServerWithoutChannels, so stopServer closes whichever
     * process is current.
     */
    private StandIn server;
    /**
     * Both fields are reassigned on each start call, so later helpers always act on the newest
     * activity.
     */
    private ActivityController<InitActivity> controller;
    private InitActivity activity;

    @Before
    public void startServer() throws Exception {
        // The StandIn constructor returns only after the process has printed its first line.
        server = new StandIn("stubs/DvbServer.java", "stubs/dvbserver.txt");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void start() {
        start(InitActivity.class);
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A second call builds a
     * fresh activity, which is how tests check that a server-type choice is still there after a
     * restart.
     */
    private void start(Class<? extends InitActivity> host) {
        controller = (ActivityController<InitActivity>) Robolectric.buildActivity(host).setup();
        activity = controller.get();
    }

    /** InitActivity that notes which request code it was asked to finish. */
    public static class PlayerWatchingActivity extends InitActivity {
        /**
         * Stays -1 until finishActivity is called; the recording test waits for it to become 555.
         */
        int finished = -1;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place when the action bar and content
            // are built.
            setTheme(R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void finishActivity(int requestCode) {
            // Records the code first, then lets the activity finish the child as usual.
            finished = requestCode;
            super.finishActivity(requestCode);
        }
    }

    private Fragment shown() {
        // A condition that is already true still makes waitUntil idle the main looper once, so
        // pending fragment transactions run before the lookup.
        waitUntil(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.server_list_frame);
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.list_view);
    }

    private View row(int position) {
        ListView list = list();
        // Passing null as convertView makes the adapter build a new row, so rows can be read even
        // though the ListView may not have laid any out.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Waits for the list to show count rows and the waiting dialog to close. */
    private void showing(int count) {
        // Needs a dialog to have been shown already: with none, getLatestDialog gives null and the
        // check fails at once instead of waiting.
        waitUntil(() -> list().getAdapter().getCount() == count && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Waits, without running the main looper, for the worker's post of the server list, and
     * checks that the list view was not left behind by a list changed before that post ran.
     */
    private void serverListLoadedButNotYetNotified() throws InterruptedException {
        // The list view is fetched before waiting, because the loop below must not run the looper.
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.server_list_frame)
                .getView().findViewById(R.id.list_view);
        long end = System.currentTimeMillis() + 20_000;
        // The looper is idle until the worker posts to it, so the loop exits as soon as the server
        // list's post is queued, before it runs.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // ListView.getCount is the count the view last recorded; if the adapter's data had changed
        // without notifying the view, the two would differ, which Android reports as an error at
        // the next layout.
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    private void tap(int position) {
        ListView list = list();
        // The position doubles as the row id.
        list.performItemClick(row(position), position, position);
        waitUntil(() -> true);
    }

    private static void installPlayer() {
        ComponentName player = new ComponentName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    private SearchView searchView() {
        // The search view lives in the action bar, not the fragment, so the whole decor view is
        // searched.
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first, returning the first SearchView found, or null if the tree has none.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dvbServerListShowsFoundServersRefreshesAndSwitchesToPvr() throws Exception {
        start();
        // Checks the list view before the first result is delivered, then lets it arrive.
        serverListLoadedButNotYetNotified();
        assertTrue(shown() instanceof DvbServerListFragment);
        showing(1);
        assertEquals("Stub DVB Server", text(0, R.id.text));
        // One M-SEARCH so far; the refresh below must send exactly one more.
        waitUntil(() -> server.count("search: M-SEARCH") == 1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        showing(1);
        waitUntil(() -> server.count("search: M-SEARCH") == 2);

        // Switching to PVR replaces the fragment; the new activity built next must start on PVR
        // too.
        shadowOf(activity).clickMenuItem(R.id.env_pvr2ip);
        assertTrue(shown() instanceof PvrServerListFragment);
        start();
        assertTrue(shown() instanceof PvrServerListFragment);
    }

    @Test
    public void dvbChannelListShowsIconsAndMarksSearchesAndGoesBack() {
        start();
        showing(1);
        // the server is opened while the list is still being refreshed
        shadowOf(activity).clickMenuItem(R.id.refresh);
        tap(0);
        assertTrue(shown() instanceof DvbChannelListFragment);
        // Five rows, one for each channel the data file gives the stub server.
        showing(5);
        assertEquals("Stub DVB Server", activity.getSupportActionBar().getTitle());
        assertEquals("Das Erste HD", text(0, R.id.text));
        // The description is shown as it stands, including its leading "$".
        assertEquals("$Sky Cinema HD", text(1, R.id.text));
        // getCreatedFromResId tells which drawable resource the icon came from: video for row 0,
        // audio for the radio channel in row 2.
        assertEquals(R.drawable.video, shadowOf(((ImageView) row(0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.audio, shadowOf(((ImageView) row(2).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        // The empty text stays hidden while the list has rows.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.text_view).getVisibility());

        // Filtering happens as the text changes, without submitting. "SKY" matches "Sky", so the
        // match ignores case.
        searchView().setQuery("SKY", false);
        assertEquals("Stub DVB Server - SKY", activity.getSupportActionBar().getTitle());
        showing(1);
        assertEquals("$Sky Cinema HD", text(0, R.id.text));

        // A refresh keeps the query: still one row, after a second fetch of the list.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        showing(1);
        waitUntil(() -> server.count("list: /dvb") == 2);

        // The action bar's home item leads back to the server list.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown() instanceof DvbServerListFragment);
    }

    @Test
    public void playingALiveChannelStreamsIntoThePipeFileForThePlayer() throws Exception {
        installPlayer();
        start();
        showing(1);
        tap(0);
        showing(5);
        tap(0);
        // Tapping the first channel sets up its RTSP URL from the list (sid=101).
        server.waitFor("rtsp: SETUP rtsp://127.0.0.1:8554/?src=1&sid=101 RTSP/1.0");
        File pipe = new File(activity.getFilesDir(), "Big2Small.ts");
        // 188 * 7 = 1316 bytes, seven transport stream packets of 188 bytes; waiting for more than
        // that shows the stream keeps flowing.
        waitUntil(() -> pipe.length() > 188 * 7);
        // 0x47 is the MPEG transport stream sync byte, so the file starts with payload and not
        // with an RTP header.
        assertEquals(0x47, Files.readAllBytes(pipe.toPath())[0]);
        server.waitFor("rtsp: PLAY rtsp://127.0.0.1:8554/stream=");

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", player.getPackage());
        // The player is given the pipe file's path as its data.
        assertEquals(pipe.getPath(), player.getData().toString());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.elnodex.dvbtoip.FOREGROUND", service.getAction());

        String play = server.lines("rtsp: PLAY").get(0);
        // _seed is private, so it is read by reflection.
        java.lang.reflect.Field seed = DVBtoIP.class.getDeclaredField("_seed");
        seed.setAccessible(true);
        // The trailing space makes the id match whole: a seed of 12 would not match "/stream=123
        // ".
        assertTrue(play.contains("/stream=" + seed.get(null) + " "));

        // Runs the service with the intent the app sent; a foreground notification shows that
        // startForeground was called.
        ForegroundService running = Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1).get();
        assertTrue(shadowOf(running).getLastForegroundNotification() != null);

        // Coming back to the activity must stop the foreground service and tear down the RTSP
        // session.
        controller.pause().stop().restart().start().resume();
        assertEquals(ForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        server.waitFor("rtsp: TEARDOWN");
    }

    @Test
    public void pvrServerListShowsFoundServersAndSwitchesBackToDvb() throws Exception {
        // With this default preference false, the app starts on the PVR server list.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean("default_enable_dvb2ip", false).commit();
        start();
        serverListLoadedButNotYetNotified();
        assertTrue(shown() instanceof PvrServerListFragment);
        showing(1);
        assertEquals("Stub PVR Server", text(0, R.id.text));

        // the switch comes while the list is still being refreshed
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.env_dvb2ip);
        assertTrue(shown() instanceof DvbServerListFragment);
        showing(1);
        assertEquals("Stub DVB Server", text(0, R.id.text));
        // The new activity must keep the DVB choice.
        start();
        assertTrue(shown() instanceof DvbServerListFragment);
    }

    @Test
    public void recordingsShowNewestFirstWithTimeAndLengthAndSearchByName() {
        start();
        showing(1);
        shadowOf(activity).clickMenuItem(R.id.env_pvr2ip);
        showing(1);
        // back before the recordings have loaded
        list().performItemClick(row(0), 0, 0);
        // Runs the fragment change now, so onBackPressed pops the recordings list and not the
        // server list.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        showing(1);
        tap(0);
        assertTrue(shown() instanceof PvrChannelListFragment);
        // Four recordings; the first is the newest.
        showing(4);
        assertEquals("Tatort", text(0, R.id.title));
        assertEquals("2026-12-13 20:15:00", text(0, R.id.subtitle_left));
        // Lengths are shown as hours:minutes:seconds, e.g. 01:02:05.
        assertEquals("01:30:00", text(0, R.id.subtitle_right));
        assertEquals("Nachtkonzert", text(2, R.id.title));
        assertEquals("01:02:05", text(2, R.id.subtitle_right));
        // A recording without a name shows an empty title.
        assertEquals("", text(3, R.id.title));

        // Lower-case "schau" finds "Tagesschau", so the search is by name and ignores case.
        searchView().setQuery("schau", false);
        assertEquals("Stub PVR Server - schau", activity.getSupportActionBar().getTitle());
        showing(1);
        assertEquals("Tagesschau", text(0, R.id.title));
    }

    @Test
    public void aRecordingPlaysToItsEndWhichClosesThePlayer() throws Exception {
        installPlayer();
        start(PlayerWatchingActivity.class);
        showing(1);
        shadowOf(activity).clickMenuItem(R.id.env_pvr2ip);
        showing(1);
        tap(0);
        showing(4);
        // The second recording, whose RTSP URL is rec/1.ts.
        tap(1);
        server.waitFor("rtsp: PLAY rtsp://127.0.0.1:8554/rec/1.ts");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The player is started for a result with request code 555, the code the activity later
        // finishes.
        assertEquals(555, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        server.waitFor("end of stream: recnam=Tagesschau");
        // After the server ends the stream, the app must close the player through
        // finishActivity(555).
        waitUntil(() -> ((PlayerWatchingActivity) activity).finished == 555);
    }

    @Test
    public void playWithoutPlayerOffersItAndARefusedSetupSaysServerUnavailable() {
        start();
        showing(1);
        tap(0);
        showing(5);
        tap(0);
        // With no player installed, the app asks to install one, and sends no RTSP request.
        assertEquals("Install MX Player?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(0, server.count("rtsp: SETUP"));

        installPlayer();
        // The fifth channel (sid=105) is the one whose SETUP the server refuses.
        tap(4);
        server.waitFor("rtsp: SETUP rtsp://127.0.0.1:8554/?src=1&sid=105");
        // Waits until the progress dialog has been replaced by a showing dialog of another kind.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Server unavailable.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A failed setup must not start the player.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyTextShowsOnlyForAServerWithoutChannels() throws Exception {
        start();
        showing(1);
        tap(0);
        showing(5);
        // A query that matches nothing gives zero rows, but the empty text stays hidden, since the
        // server does have channels.
        searchView().setQuery("no such channel", false);
        showing(0);
        assertEquals(View.GONE, shown().getView().findViewById(R.id.text_view).getVisibility());

        server.close();
        File data = File.createTempFile("recordings-only", ".txt");
        // Keeps every line of the data file except those starting with "dvb", giving a server with
        // no channels.
        Files.write(data.toPath(), Files.readAllLines(new File("stubs/dvbserver.txt").toPath()).stream()
                .filter(line -> !line.startsWith("dvb")).collect(java.util.stream.Collectors.toList()));
        // The new process is stored in server, so stopServer closes it.
        server = new StandIn("stubs/DvbServer.java", data.getPath());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        showing(0);
        // Now zero rows come from the server itself, and the empty text shows.
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.text_view).getVisibility());
    }
}
