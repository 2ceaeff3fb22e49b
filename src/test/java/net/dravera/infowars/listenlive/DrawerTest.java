/*
 * Exercises the station drawer and the options menu on a started MergeMain: picking rows, the star
 * that toggles the fav_ preference, a new user's drawer and its menu swap, filtering and the row
 * cap in refreshDrawer, and stored favourites refreshed from the fetched list. Work posted to the
 * main looper runs only when a helper idles it, and settle steps the drawer's slide by hand, so
 * each assertion follows such a call.
 */
package net.dravera.infowars.listenlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    @Before
    public void configurePlayer() {
        // Every data source gets empty media info, so the shadow player accepts any picked
        // station.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    static ListView list(MergeMain activity) {
        // The drawer fragment's root holds the ListView as its first child, the same lookup
        // AppTestBase.drawerNames uses.
        return (ListView) ((ViewGroup) activity.navigationDrawer.getView()).getChildAt(0);
    }

    static SharedPreferences prefs(MergeMain activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Clicks a drawer row as a user would and waits until the station has started. */
    static void pick(final MergeMain activity, int position) throws Exception {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.drawerIdle;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run to its end, frame by frame, as the phone's drawing would. */
    static void settle(DrawerLayout drawerLayout) {
        // 60 frames of 16 ms, close to one second of looper time; computeScroll moves the drawer
        // one step each frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    static int favIcon(MergeMain activity) {
        return shadowOf(activity.favItem.getIcon()).getCreatedFromResId();
    }

    /** A station picked in the drawer is shown, stored as last played and played; the Filter entry opens the filter screen. */
    @Test
    public void pickStationPlaysAndIsRemembered() throws Exception {
        final MergeMain activity = startMain();
        // A second station picked before the first has started is played too.
        list(activity).performItemClick(null, 4, 4);
        pick(activity, 3);
        assertFalse(activity.navigationDrawer.isDrawerOpen());
        assertEquals("Rock Example", AppStartTest.text(activity, R.id.app_name_view));
        assertEquals("128 kbps", AppStartTest.text(activity, R.id.kbps_view));
        assertEquals("http://rock.stream.example/", AppStartTest.text(activity, R.id.dev_email_view));
        assertEquals("2001,Rock Example,http://stream.example/rock.mp3,Rock,english,128,http://rock.stream.example/,GBR",
                prefs(activity).getString("last_played", null));
        assertTrue(activity.proxy.isRunning());
        assertEquals(StateController.PLAYING, activity.playbackState.getCurrentState());
        assertEquals("http://stream.example/rock.mp3", activity.streamUrl);

        // Row 0 is the Filter entry, which starts the PREFS action.
        pick(activity, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.dravera.infowars.listenlive.PREFS", started.getAction());
        assertEquals(Prefs.class.getName(), activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        // With the relay stopped, a second activity is built and shows the station read from
        // last_played.
        activity.proxy.stop();
        MergeMain again = Robolectric.buildActivity(MergeMain.class).setup().get();
        assertEquals("Rock Example", AppStartTest.text(again, R.id.app_name_view));
        again.proxy.stop();
    }

    /** The star adds the playing station to the favourites and the drawer, and a second click removes it; not for the default station. */
    @Test
    public void starTogglesFavourite() throws Exception {
        MergeMain activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_fav);
        // On the default station the star stores nothing, so the default " " comes back.
        assertEquals(" ", prefs(activity).getString("fav_", " "));

        pick(activity, 3);
        shadowOf(activity).clickMenuItem(R.id.action_fav);
        assertTrue(prefs(activity).getString("fav_", "").startsWith("2001,Rock Example,"));
        assertEquals(R.drawable.ic_efav, favIcon(activity));
        // A favourite takes row 2, right after the default station; once removed, row 2 holds the
        // list's first station again.
        assertEquals("Rock Example", drawerNames(activity)[2]);

        shadowOf(activity).clickMenuItem(R.id.action_fav);
        assertEquals("", prefs(activity).getString("fav_", null));
        assertEquals(R.drawable.ic_dfav, favIcon(activity));
        assertEquals("Example Radio", drawerNames(activity)[2]);
    }

    /** A new user's drawer opens by itself; an open stores the learned flag and shows the global menu and the station count; the selection survives recreation. */
    @Test
    public void drawerOpensWithMenuAndKeepsSelection() throws Exception {
        // Set before startMain so the learned flag is not written and the drawer opens on start.
        drawerLearned = false;
        MergeMain activity = startMain();
        assertTrue(activity.navigationDrawer.isDrawerOpen());
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        settle(drawerLayout);
        assertFalse(activity.navigationDrawer.isDrawerOpen());
        // Closed drawer gives the station menu with the star; the open drawer below gives the
        // global menu with settings and no star.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_fav));

        drawerLayout.openDrawer(GravityCompat.START);
        settle(drawerLayout);
        assertTrue(activity.navigationDrawer.isDrawerOpen());
        assertTrue(prefs(activity).getBoolean("navigation_drawer_learned", false));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_fav));
        // The leading space is part of the subtitle text; 7 comes from the station list's line
        // count.
        assertEquals(" Choose from 7 stations", activity.getActionBar().getSubtitle().toString());
        drawerLayout.closeDrawer(GravityCompat.START);
        settle(drawerLayout);

        pick(activity, 4);
        activity.proxy.stop();
        // The relay is stopped first; after recreation the checked row must still be 4 and the
        // drawer closed, since the learned flag is now stored.
        controller.recreate();
        final MergeMain recreated = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return recreated.drawerReady;
            }
        });
        assertEquals(4, list(recreated).getCheckedItemPosition());
        assertFalse(recreated.navigationDrawer.isDrawerOpen());
    }

    /** refreshDrawer: a station shows only when its genre (any of A;B), language, bitrate and country are all on. */
    @Test
    public void filtersHideStations() throws Exception {
        MergeMain activity = startMain();
        prefs(activity).edit().putBoolean("gen_Jazz", false).commit();
        activity.needsRefresh = true;
        activity.refreshDrawer();
        // Still listed with Jazz off, because its genre has another part that is still on.
        assertTrue(java.util.Arrays.asList(drawerNames(activity)).contains("Jazz y Blues"));
        prefs(activity).edit().putBoolean("gen_Blues", false).putBoolean("lang_german", false)
                .putBoolean("kbps_32", false).putBoolean("country_BRA", false).commit();
        activity.needsRefresh = true;
        activity.refreshDrawer();
        assertArrayEquals(new String[]{"Filter", "Example Radio", "Example Radio", "Rock Example"}, drawerNames(activity));
    }

    /** refreshDrawer lists at most 350 entries after Filter. */
    @Test
    public void drawerIsCappedAt350() throws Exception {
        MergeMain activity = startMain();
        for (int i = 0; i < 400; i++) {
            // These use the same genre, language, bitrate and country as stations already listed,
            // so only the cap limits the rows.
            activity.allStations.add(new Station("3" + i, "Station " + i, "http://stream.example/" + i, "Rock", "english", "128", "unknown", "USA"));
        }
        Station.count = activity.allStations.size();
        activity.needsRefresh = true;
        activity.refreshDrawer();
        // 351 rows: Filter plus 350 stations, though more than 400 stations pass the filters.
        assertEquals(351, list(activity).getAdapter().getCount());
    }

    /** A stored favourite is refreshed from the new station list. */
    @Test
    public void favouritesAreRefreshedFromStationList() throws Exception {
        // Stored before start, with an old name and addresses under id 2001.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fav_", "2001,Old Rock,http://old.example/,Rock,english,128,http://old.example/,GBR\n").commit();
        MergeMain activity = startMain();
        // Replaced by the fetched station with the same id, keeping the trailing newline.
        assertEquals("2001,Rock Example,http://stream.example/rock.mp3,Rock,english,128,http://rock.stream.example/,GBR\n",
                prefs(activity).getString("fav_", null));
        assertEquals("Rock Example", drawerNames(activity)[2]);
    }
}
