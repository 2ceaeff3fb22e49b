/*
 * Builds a settings screen in one of two layouts: a single scrolling list of the general,
 * notification and data sync preferences, or a header list whose entries open the three static
 * preference fragments below. isSimplePreferences picks the layout from the platform version and
 * screen size, and both onBuildHeaders and onPostCreate check it, so only one of them adds
 * content. Each bound preference shows its current value as its summary through one shared change
 * listener, which is also run once by hand at binding so the summary is filled before any change.
 */
package net.dravera.infowars.listenlive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivity extends PreferenceActivity{
    /**
     * Turns a new value into a summary: for a list, the label of the matching entry, or no summary
     * when the value is not among the entry values; for a ringtone, the silent label on an empty
     * value, the ringtone's title, or no summary when it cannot be resolved; for anything else,
     * the value's own text. It always returns true, so every change is stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if(preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                // Example: with entry values "15" and "30" and a value of "30", index is 1 and the
                // summary becomes the second entry's label.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0?listPreference.getEntries()[index]:null);
            } else if(preference instanceof RingtonePreference) {
                if(TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    if(ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with the x-large size, so only
        // screens of x-large size or above pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Runs from onPostCreate, after onCreate has set up the action bar. Categories are inserted
     * between the resource files so the single list keeps a titled section for notifications and
     * one for data sync.
     */
    private void setupSimplePreferencesScreen() {
        if(isSimplePreferences(this)) {
            this.addPreferencesFromResource(R.xml.pref_general);
            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(R.string.pref_header_notifications);
            this.getPreferenceScreen().addPreference(fakeHeader);
            this.addPreferencesFromResource(R.xml.pref_notification);
            PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
            fakeHeader2.setTitle(R.string.pref_header_data_sync);
            this.getPreferenceScreen().addPreference(fakeHeader2);
            this.addPreferencesFromResource(R.xml.pref_data_sync);
            bindPreferenceSummaryToValue(this.findPreference("example_text"));
            bindPreferenceSummaryToValue(this.findPreference("example_list"));
            bindPreferenceSummaryToValue(this.findPreference("notifications_new_message_ringtone"));
            bindPreferenceSummaryToValue(this.findPreference("sync_frequency"));
        }

    }

    /**
     * Calls the listener once with the stored string, defaulting to an empty string, so the
     * summary is right when the screen opens. Only string-valued preferences can be bound, as
     * getString throws ClassCastException for a stored value of another type.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupActionBar();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.setupSimplePreferencesScreen();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The action bar's home button navigates up to the parent activity within the same task.
        if(item.getItemId() == android.R.id.home) {
            res = true;
            NavUtils.navigateUpFromSameTask(this);
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private static boolean isSimplePreferences(Context context) {
        // A single pane is used before Honeycomb or on anything smaller than x-large; the header list
        // is used only otherwise.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        if(!isSimplePreferences(this)) {
            this.loadHeadersFromResource(R.xml.pref_headers, target);
        }

    }

    /**
     * isSimplePreferences is false only on an x-large screen on Honeycomb or later, so this is
     * true exactly when the header layout is in use.
     */
    public boolean onIsMultiPane() {
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Each fragment class keeps a public no-argument constructor so the framework can create it
     * from its class name when its header is chosen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        public DataSyncPreferenceFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.pref_data_sync);
            bindPreferenceSummaryToValue(this.findPreference("sync_frequency"));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        public NotificationPreferenceFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.pref_notification);
            bindPreferenceSummaryToValue(this.findPreference("notifications_new_message_ringtone"));
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        public GeneralPreferenceFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.pref_general);
            bindPreferenceSummaryToValue(this.findPreference("example_text"));
            bindPreferenceSummaryToValue(this.findPreference("example_list"));
        }
    }

}
