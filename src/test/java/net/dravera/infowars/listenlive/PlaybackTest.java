/*
 * Covers playback on a started MergeMain whose shadow media player records every data source,
 * hands back the last created player and prepares at once. Tests drive it by clicking the control
 * button and by firing the player's info and error listeners and the audio focus listener. They
 * then idle the main looper so posted work runs before asserting. The relay, StateController's
 * transitions and ConnectionWatchdog are also checked, the last against a local socket that sends
 * a header and then one byte every 200 ms without ever ending.
 */
package net.dravera.infowars.listenlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {
    /**
     * Filled in the order players receive sources; index 0 is the first play.
     */
    final List<DataSource> dataSources = new ArrayList<DataSource>();
    ShadowMediaPlayer player;
    MergeMain activity;

    @Before
    public void configurePlayer() throws Exception {
        // As the phone's player would: every data source is accepted and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            dataSources.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        // Each new MediaPlayer replaces this, so later asserts look at the newest player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        activity = startMain();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // proxyUrl exists once the stream address is fetched; the relay test and the
                // later-run check need it.
                return activity.proxyUrl != null;
            }
        });
    }

    int state() {
        return activity.playbackState.getCurrentState();
    }

    int buttonImage() {
        // R.drawable.start, R.drawable.pause, or R.anim.loading while buffering.
        return shadowOf(activity.findViewById(R.id.control_button_view).getBackground()).getCreatedFromResId();
    }

    void clickButton() {
        activity.findViewById(R.id.control_button_view).performClick();
        // Idling lets the prepared callback and posted UI updates run.
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    void startPlaying() {
        clickButton();
        assertEquals(StateController.PLAYING, state());
    }

    /** Waiting -> buffering -> playing on prepared; clicks pause and resume; buffering info switches the button. */
    @Test
    public void playPauseResume() {
        assertEquals(R.drawable.start, buttonImage());
        // Shown on purpose, so the successful start below must hide it.
        activity.findViewById(R.id.media_error_view).setVisibility(View.VISIBLE);
        // No idle yet, so the player has not prepared and the state is still BUFFERING.
        activity.findViewById(R.id.control_button_view).performClick();
        assertEquals(StateController.BUFFERING, state());
        assertEquals(R.anim.loading, buttonImage());
        idle();
        // The very first run plays the default station's own address.
        assertEquals(DataSource.toDataSource("http://stream.example/live.mp3"), dataSources.get(0));
        assertEquals(StateController.PLAYING, state());
        assertEquals(R.drawable.pause, buttonImage());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.media_error_view).getVisibility());

        clickButton();
        assertEquals(StateController.PAUSED, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.start, buttonImage());
        clickButton();
        assertEquals(StateController.PLAYING, state());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Buffering start and end move PLAYING to BUFFERING and back.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(StateController.BUFFERING, state());
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(StateController.PLAYING, state());

        // Later runs play through the local relay.
        activity.firstRun = false;
        // Reset to WAITING_FOR_PLAY so the click starts a new play instead of pausing.
        activity.playbackState.setState(StateController.WAITING_FOR_PLAY);
        clickButton();
        assertEquals(DataSource.toDataSource(activity.proxyUrl), dataSources.get(1));
    }

    /** An error shows its texts, reports to the server and retries the default station; the link toggles the extra info. */
    @Test
    public void playbackErrorIsShownReportedAndRetried() throws Exception {
        startPlaying();
        RetrieveUrlTask before = activity.streamTask;
        Object queue = activity.requestQueue;
        // what 1, extra -1004; both appear in the message text below.
        player.invokeErrorListener(1, -1004);
        idle();
        // The error path keeps the existing request queue.
        assertSame(queue, activity.requestQueue);
        assertEquals("The stream could not be played. Error 1 (-1004)", ((TextView) activity.findViewById(R.id.media_error_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firewall_error_view).getVisibility());
        View fixThis = activity.findViewById(R.id.fix_this_error_view);
        assertEquals(View.VISIBLE, fixThis.getVisibility());
        View extraInfo = activity.findViewById(R.id.extra_info_error_view);
        assertEquals(View.GONE, extraInfo.getVisibility());
        // A new RetrieveUrlTask shows the default station is being retried.
        assertNotSame(before, activity.streamTask);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The stub server records each report it receives; the expected one ends with the
                // stream address in use.
                return server.reports.contains("_E1.0_1_U_http://stream.example/live-current.mp3");
            }
        });

        fixThis.performClick();
        assertEquals(View.VISIBLE, extraInfo.getVisibility());
        fixThis.performClick();
        assertEquals(View.GONE, extraInfo.getVisibility());
    }

    /** onError on another station than the default stops retrying and waits for play. */
    @Test
    public void errorOnOtherStationWaitsForPlay() {
        startPlaying();
        // Any id but the default station's takes the no-retry path.
        activity.stationId = "2001";
        RetrieveUrlTask before = activity.streamTask;
        player.invokeErrorListener(100, 0);
        idle();
        // No new task, so nothing is retried.
        assertSame(before, activity.streamTask);
        assertEquals(StateController.WAITING_FOR_PLAY, state());
        assertEquals(R.drawable.start, buttonImage());
    }

    /** A transient or lasting loss pauses, a gain resumes at full volume, a "can duck" loss lowers the volume; release gives focus up. */
    @Test
    public void audioFocusPausesResumesAndDucks() {
        startPlaying();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener passed with the app's last focus request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.2.
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(StateController.PAUSED, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(StateController.PLAYING, state());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Regaining focus also restores full volume after the earlier duck.
        assertEquals(1.0f, player.getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertEquals(StateController.PAUSED, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // This menu item leads to the release, which abandons focus with the same listener.
        shadowOf(activity).clickMenuItem(R.id.action_example);
        assertSame(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    /**
     * Reads a whole response body as UTF-8.
     */
    static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return org.apache.commons.io.IOUtils.toString(in, "UTF-8");
        }
    }

    /** The local relay serves the stream's bytes, and again after a stop and start. */
    @Test
    public void proxyRelaysStreamAndRestarts() throws Exception {
        // The stub answers with "audio of " plus the path; the relay passes it through unchanged.
        assertEquals("audio of /live-current.mp3", get(activity.proxyUrl));
        activity.proxy.stop();
        assertFalse(activity.proxy.isRunning());
        // start rebinds the stored port, so the old proxyUrl still reaches the relay.
        activity.proxy.start(activity);
        assertEquals("audio of /live-current.mp3", get(activity.proxyUrl));
    }

    /** StateController: PLAYING only from BUFFERING, PLAYING or PAUSED; PAUSED and BUFFERING refused from the wrong states. */
    @Test
    public void stateTransitionsAcceptedAndRefused() {
        StateController states = activity.playbackState;
        // From DISABLED, PLAYING and BUFFERING are both refused.
        states.setState(StateController.DISABLED);
        states.setState(StateController.PLAYING);
        assertEquals(StateController.DISABLED, states.getCurrentState());
        states.setState(StateController.BUFFERING);
        assertEquals(StateController.DISABLED, states.getCurrentState());
        // From WAITING_FOR_PLAY, PAUSED and then PLAYING are refused.
        states.setState(StateController.WAITING_FOR_PLAY);
        states.setState(StateController.PAUSED);
        states.setState(StateController.PLAYING);
        assertEquals(StateController.WAITING_FOR_PLAY, states.getCurrentState());
        // BUFFERING accepts PAUSED, and PAUSED accepts PLAYING.
        states.setState(StateController.BUFFERING);
        states.setState(StateController.PAUSED);
        assertEquals(StateController.PAUSED, states.getCurrentState());
        states.setState(StateController.PLAYING);
        assertEquals(StateController.PLAYING, states.getCurrentState());
    }

    /** ConnectionWatchdog cuts a read that keeps hanging past its time: readUrl gives null and the count is raised. */
    @Test(timeout = 15000)
    public void watchdogCutsHangingRead() throws Exception {
        // Port 0 picks any free port.
        final ServerSocket trickle = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = trickle.accept()) {
                OutputStream out = socket.getOutputStream();
                // A header, then one byte every 200 ms: data keeps arriving, so the read neither
                // ends nor stalls, and only the watchdog stops it.
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
                while (true) {
                    out.write('x');
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {
            }
        }).start();
        long start = System.currentTimeMillis();
        // After the disconnect the read fails and readUrl returns null.
        assertNull(activity.networkState.readUrl("http://127.0.0.1:" + trickle.getLocalPort() + "/"));
        // A cut happens only after TIMEOUT_MS of polling, 3000 ms here.
        assertTrue(System.currentTimeMillis() - start >= ConnectionWatchdog.TIMEOUT_MS);
        // One cut, so the count is 1.
        assertEquals(1, activity.pendingCount);
        trickle.close();
    }
}
