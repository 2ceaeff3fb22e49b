package net.dravera.infowars.listenlive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import example.StationServer;

/** Starts the server stand-in (as the app's HTTP proxy) around each test, and waits for the app's background work. */
public abstract class AppTestBase {
    StationServer server;
    ActivityController<MergeMain> controller;
    /** A user who has opened the drawer before; the drawer does not open by itself then. */
    boolean drawerLearned = true;

    @Before
    public void startServer() throws Exception {
        server = new StationServer(new File("stubs/example"), "current_stream.txt");
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // The relay is stopped first so that its threads end with the test. controller is null
        // when a test never started MergeMain.
        if (controller != null && controller.get().proxy != null) {
            controller.get().proxy.stop();
        }
        server.stop();
    }

    /** Starts MergeMain as its host does and waits until the station list has reached the drawer. */
    MergeMain startMain() throws Exception {
        // Written before the activity is built, because the flag is read at startup.
        if (drawerLearned) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("navigation_drawer_learned", true).commit();
        }
        controller = Robolectric.buildActivity(MergeMain.class).setup();
        final MergeMain activity = controller.get();
        // The first frames pass, as on a phone, before the network answers: the options menu is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs both the drawer list and the fetched stream address, which
                // WAITING_FOR_PLAY signals.
                return activity.drawerReady && activity.playbackState.getCurrentState() == StateController.WAITING_FOR_PLAY;
            }
        });
        return activity;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall time. Each round first runs the main looper, where
        // background results are posted, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static String[] drawerNames(MergeMain activity) {
        // The drawer's list is the first child of its view.
        ListView list = (ListView) ((ViewGroup) activity.navigationDrawer.getView()).getChildAt(0);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getAdapter().getItem(i).toString();
        }
        return names;
    }
}
