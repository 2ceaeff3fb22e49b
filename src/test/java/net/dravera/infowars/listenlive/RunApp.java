package net.dravera.infowars.listenlive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start command (see README): runs MergeMain in Robolectric, its host here, with the server
 * stand-in running, and prints what the main screen and the drawer show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        MergeMain activity = startMain();
        System.out.println("Station : " + AppStartTest.text(activity, R.id.app_name_view));
        System.out.println("Bitrate : " + AppStartTest.text(activity, R.id.kbps_view));
        System.out.println("Web     : " + AppStartTest.text(activity, R.id.dev_email_view));
        System.out.println("Version : " + AppStartTest.text(activity, R.id.app_name_ver_view));
        System.out.println("Button  : " + activity.playbackState.stateName(activity.playbackState.getCurrentState()));
        System.out.println("Stream  : " + activity.streamUrl + " via " + activity.proxyUrl);
        // The title is read from the platform action bar, which the support action bar here passes
        // calls on to.
        System.out.println("Title   : " + activity.getActionBar().getTitle());
        System.out.println("Drawer  : " + Arrays.toString(drawerNames(activity)));
    }
}
