/*
 * Checks what a fresh start of MergeMain shows and fetches, using the stub server from
 * AppTestBase: the default station's views, its stored line, the notification and the relay, the
 * current stream address and its relay form, the fallback when fetching fails, and the rows of the
 * drawer.
 */
package net.dravera.infowars.listenlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    /**
     * Shared with DrawerTest to read a TextView's text by view id.
     */
    static String text(MergeMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The launcher activity shows the default station, the version line and the notification. */
    @Test
    public void startShowsDefaultStationAndNotification() throws Exception {
        MergeMain activity = startMain();
        assertTrue(activity.getApplication() instanceof VolleyApplication);
        assertEquals("Example Radio", text(activity, R.id.app_name_view));
        assertEquals("128 kbps", text(activity, R.id.kbps_view));
        // This view holds the station's webUrl.
        assertEquals("http://stream.example/", text(activity, R.id.dev_email_view));
        assertEquals("Radio Player 1.0", text(activity, R.id.app_name_ver_view));
        // Fields follow the Station constructor order: id, name, url, genre, lang, kbps, webUrl,
        // country.
        assertEquals("1000,Example Radio,http://stream.example/live.mp3,Talk,english,128,http://stream.example/,USA",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("perm_fav", null));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Now Playing", shadowOf(notification).getContentText().toString());
        assertEquals("Example Radio", shadowOf(notification).getContentTitle().toString());
        assertTrue(activity.proxy.isRunning());
    }

    /** The stream address comes from the server file and is routed through the local relay. */
    @Test
    public void streamAddressIsFetchedAndProxied() throws Exception {
        final MergeMain activity = startMain();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "http://stream.example/live-current.mp3".equals(activity.streamUrl);
            }
        });
        assertEquals("http://127.0.0.1:" + activity.proxy.getPort() + "/http://stream.example/live-current.mp3", activity.proxyUrl);
        assertEquals(StateController.WAITING_FOR_PLAY, activity.playbackState.getCurrentState());
        assertEquals(View.GONE, activity.findViewById(R.id.internet_error_view).getVisibility());

        // With no active network, retryConnection must end with the internet error view shown.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.retryConnection();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.internet_error_view).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** When the server file can't be read (twice), the last working address, here the station's own, is used. */
    @Test
    public void streamAddressFallsBack() throws Exception {
        final MergeMain activity = startMain();
        // The stub server serves as the app's HTTP proxy; pointing the proxy port at 1 makes the
        // fetch of the server file fail.
        System.setProperty("http.proxyPort", "1");
        // Cleared first so the wait below sees only the value this retry sets.
        activity.streamUrl = null;
        activity.retryConnection();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.streamUrl != null;
            }
        });
        assertEquals("http://stream.example/live.mp3", activity.streamUrl);
    }

    /** The drawer lists Filter, the default station, then the decoded stations; the short line is skipped. */
    @Test
    public void stationListFillsDrawer() throws Exception {
        MergeMain activity = startMain();
        // Eight rows: Filter, the default station, then six decoded stations, the first of which
        // is the default station again.
        assertArrayEquals(new String[]{"Filter", "Example Radio", "Example Radio", "Rock Example", "Jazz y Blues",
                "Klassik Beispiel", "Chill Exemple", "Noticias Example"}, drawerNames(activity));
        // Title the action bar shows once start-up is done.
        assertEquals("Choose a station", activity.getActionBar().getTitle().toString());
    }
}
