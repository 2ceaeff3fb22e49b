/*
 * Drives MergeMain, Prefs and SettingsActivity under Robolectric and checks what a user sees after
 * clicks, keys and lifecycle steps: theme colours and bulb icon, the filter screen and the drawer
 * it rebuilds, settings summaries and panes, and the ways out (close item, Back, notification).
 * Most tests begin with startMain from AppTestBase, then reach into activity fields (proxy,
 * streamTask, errorViewHelper, navigationDrawer) to check state no view shows. Preferences written
 * by one step are read by later steps of the same test, so the order of clicks within a test
 * matters.
 */
package net.dravera.infowars.listenlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Reads the colour of a view's background; throws ClassCastException if that background is not
     * a ColorDrawable, so use it only on views given a plain colour.
     */
    static int background(MergeMain activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    static int textColor(MergeMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Robolectric's shadow remembers which drawable resource a Drawable was loaded from, so the
     * bulb state is compared against R.drawable ids rather than pixels.
     */
    static int bulb(MergeMain activity) {
        return shadowOf(activity.findViewById(R.id.light_button_view).getBackground()).getCreatedFromResId();
    }

    NotificationManager notifications(MergeMain activity) {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The bulb switches the main screen dark and back; the choice is stored and used at the next start and by Prefs. */
    @Test
    public void bulbSwitchesTheme() throws Exception {
        MergeMain activity = startMain();
        View bulbView = activity.findViewById(R.id.light_button_view);
        // The light starts on, so the first click goes dark: black backgrounds, white text,
        // bulb_off, the white close icon and light_on stored as false.
        bulbView.performClick();
        assertEquals(0xff000000, background(activity, R.id.layout_view));
        assertEquals(0xff000000, background(activity, R.id.scrollview));
        assertEquals(0xffffffff, textColor(activity, R.id.app_name_view));
        assertEquals(R.drawable.bulb_off, bulb(activity));
        assertEquals(R.drawable.ic_close_white, shadowOf(activity.closeItem.getIcon()).getCreatedFromResId());
        assertFalse(DrawerTest.prefs(activity).getBoolean("light_on", true));
        bulbView.performClick();
        assertEquals(0xffffffff, background(activity, R.id.linear_layout));
        assertEquals(0xff000000, textColor(activity, R.id.kbps_view));
        assertEquals(R.drawable.bulb_on, bulb(activity));
        assertTrue(DrawerTest.prefs(activity).getBoolean("light_on", false));

        // A third click leaves light_on false; the first instance's relay is then stopped before a
        // second MergeMain is set up, which has to take its dark look from the stored preference
        // alone.
        bulbView.performClick();
        activity.proxy.stop();
        MergeMain again = Robolectric.buildActivity(MergeMain.class).setup().get();
        assertEquals(0xff000000, background(again, R.id.layout_view));
        assertEquals(R.drawable.bulb_off, bulb(again));
        again.proxy.stop();
        Prefs prefs = Robolectric.buildActivity(Prefs.class, new Intent("net.dravera.infowars.listenlive.PREFS")).setup().get();
        // With the light off, Prefs gets a transparent list background (colour 0) and the dark
        // holo selector.
        assertEquals(0, ((ColorDrawable) prefs.getListView().getBackground()).getColor());
        assertEquals("android:drawable/list_selector_holo_dark", prefs.getResources().getResourceName(shadowOf(prefs.getListView().getSelector()).getCreatedFromResId()));
    }

    /**
     * Walks the adapter because a PreferenceActivity's list can hold items that are not
     * Preferences; the click passes a null view with position and id both i, and a missing key
     * fails the test rather than passing silently.
     */
    static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Settings item and MENU key open the filter screen; an "all" box clears and sets its group; the drawer is rebuilt on return. */
    @Test
    public void filterScreenFiltersDrawer() throws Exception {
        MergeMain activity = startMain();
        // Both ways in are checked: MENU must be consumed and start the PREFS action, and the
        // settings item's intent is kept to build Prefs with.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("net.dravera.infowars.listenlive.PREFS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pausing here and resuming after Prefs finishes mimics leaving for the filter screen and
        // coming back, which is when MergeMain rebuilds its drawer.
        controller.pause();

        Prefs prefs = Robolectric.buildActivity(Prefs.class, intent).setup().get();
        // One click on lang_all leaves both language boxes cleared; kbps_all clicked twice ends
        // with kbps_256 checked, so the second click sets the group back.
        clickPreference(prefs, "lang_all");
        assertFalse(((android.preference.CheckBoxPreference) prefs.findPreference("lang_english")).isChecked());
        assertFalse(((android.preference.CheckBoxPreference) prefs.findPreference("lang_other")).isChecked());
        clickPreference(prefs, "kbps_all");
        clickPreference(prefs, "kbps_all");
        assertTrue(((android.preference.CheckBoxPreference) prefs.findPreference("kbps_256")).isChecked());
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());

        controller.resume();
        assertArrayEquals(new String[]{"Filter", "Example Radio"}, drawerNames(activity));
    }

    /** One pane with three sections and value summaries; Up returns to MergeMain. */
    @Test
    public void settingsShowSummariesAndGoUp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Listener", settings.findPreference("example_text").getSummary());
        assertEquals("Never", settings.findPreference("example_list").getSummary());
        assertEquals("Silent", settings.findPreference("notifications_new_message_ringtone").getSummary());
        assertEquals("3 hours", settings.findPreference("sync_frequency").getSummary());
        ListPreference list = (ListPreference) settings.findPreference("sync_frequency");
        // The change listener is called directly: "15" maps to its entry "15 minutes", while "7",
        // not among the list's values, leaves the summary null.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "15");
        assertEquals("15 minutes", list.getSummary());
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "7");
        assertNull(list.getSummary());
        assertFalse(settings.onIsMultiPane());

        // Up is consumed and goes to the parent the manifest names (the system then brings it to the front).
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(MergeMain.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }

    /** On an x-large screen, settings show a header list whose entries open each section's fragment. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void settingsShowHeadersOnXLarge() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.onIsMultiPane());
        // Under the xlarge-land qualifier the header list has three entries; index 1 is the header
        // expected to open NotificationPreferenceFragment.
        assertEquals(3, settings.getListAdapter().getCount());
        PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(1);
        settings.onHeaderClick(header, 1);
        // The header click commits a fragment transaction posted to the main looper; idling runs
        // it so getFragments can see the new fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean shown = false;
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            shown |= f instanceof SettingsActivity.NotificationPreferenceFragment;
        }
        assertTrue(shown);
    }

    /** The close item stops player, relay, requests and notification and finishes. */
    @Test
    public void closeItemStopsEverything() throws Exception {
        MergeMain activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_example);
        assertTrue(activity.isFinishing());
        assertFalse(activity.proxy.isRunning());
        assertEquals(0, shadowOf(notifications(activity)).size());
        assertTrue(activity.streamTask.isCancelled());
    }

    /** Back closes an open drawer, asks while playing (Cancel goes home, OK leaves), else leaves. */
    @Test
    public void backClosesDrawerAsksWhilePlayingAndLeaves() throws Exception {
        // Robolectric's ShadowMediaPlayer needs media info for a data source before it can
        // prepare; this provider gives empty info for any source so the control button can start
        // playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MergeMain activity = startMain();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        // settle runs the drawer's animation to its end before the next step reads or changes it.
        DrawerTest.settle(drawerLayout);
        activity.onBackPressed();
        DrawerTest.settle(drawerLayout);
        assertFalse(activity.navigationDrawer.isDrawerOpen());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.control_button_view).performClick();
        // Idling the main looper runs what the click posted, so the activity is playing when Back
        // is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancel must start a HOME-category intent and keep the activity; the next Back shows the
        // dialog again, and OK finishes and removes the notification.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(notifications(activity)).size());
    }

    /** Back when not playing leaves; the notification brings MergeMain back; onStop stores the last working address. */
    @Test
    public void backLeavesNotificationReturnsAndStopStores() throws Exception {
        MergeMain activity = startMain();
        // The notification posted at start carries a content PendingIntent; sending it starts
        // MergeMain from the application context, so the start is recorded on the application's
        // shadow, not the activity's.
        PendingIntent content = shadowOf(notifications(activity)).getNotification(0).contentIntent;
        content.send();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MergeMain.class.getName(), back.getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Finishing alone does not run onStop; driving pause then stop through the controller
        // does, and onStop writes the address under lastWorkingStreamURL.
        controller.pause().stop();
        assertEquals("http://stream.example/live.mp3", activity.getSharedPreferences("DraveraStreamPrefs", Context.MODE_PRIVATE)
                .getString("lastWorkingStreamURL", null));
    }

    /** ErrorViewController: only VISIBLE and GONE flip; another visibility sets the text only. */
    @Test
    public void errorViewsToggleOnlyVisibleAndGone() throws Exception {
        MergeMain activity = startMain();
        TextView extra = (TextView) activity.findViewById(R.id.extra_info_error_view);
        // INVISIBLE is neither of the two states toggleExtraInfo flips, so it must stay INVISIBLE.
        extra.setVisibility(View.INVISIBLE);
        activity.errorViewHelper.toggleExtraInfo();
        assertEquals(View.INVISIBLE, extra.getVisibility());
        // The text is passed as HTML and only "more" remains as shown text; the INVISIBLE passed
        // in is kept.
        activity.errorViewHelper.setTextAndVisibility(R.id.extra_info_error_view, View.INVISIBLE, "<b>more</b>");
        assertEquals("more", extra.getText().toString());
        assertEquals(View.INVISIBLE, extra.getVisibility());
    }
}
