/*
 * A preference screen, themed light or dark from the light_on setting, whose four select-all
 * checkboxes (lang_all, gen_all, country_all and kbps_all) each set or clear a whole group of
 * checkboxes when changed. Each group's keys are built by joining a prefix to a name from a local
 * array, so "lang_" and "english" give lang_english; these keys must match the ones in
 * pref_general. A key with no preference on the screen is logged and skipped, so the rest of the
 * group is still updated.
 */
package net.dravera.infowars.listenlive;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads pref_general as one whole screen through the deprecated activity methods, with no
 * fragments.
 */
public class Prefs extends PreferenceActivity {
    /**
     * Scratch field shared by every loop below: each pass overwrites it with the preference it
     * looks up, so after a bulk change it holds the last one found, or null if that key was
     * missing.
     */
    public CheckBoxPreference checkBoxPreference;
    private boolean initialized = false;
    public List<StationItem> items = new ArrayList<StationItem>();

    /**
     * Back simply finishes the activity; values were already saved as each box changed.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the default shared preferences, the same store this screen writes to, and only
        // here in onCreate, so a change to light_on shows the next time the screen is created.
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With no stored light_on value the light theme is used.
        boolean light = p.getBoolean("light_on", true);
        Log.d("Pref", Boolean.toString(light));
        // super.onCreate makes the list view, so the theme is set before it.
        setTheme(light ? R.style.lightListView : R.style.darkListView);
        super.onCreate(savedInstanceState);
        // In the dark theme the list's own background and cache colour hint are made transparent,
        // leaving the theme's background visible behind the rows.
        if (!light) {
            getListView().setBackgroundColor(Color.TRANSPARENT);
            getListView().setCacheColorHint(Color.TRANSPARENT);
        }
        // pref_general must define lang_all, gen_all, country_all and kbps_all: each lookup below
        // is used without a null check, so a missing key would throw here in onCreate.
        addPreferencesFromResource(R.xml.pref_general);
        final Preference pref = findPreference("lang_all");
        // The listener runs before the new value is stored; o is the state the lang_all checkbox
        // is about to take, so it must be a Boolean.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = (Boolean) o;
                // 74 language names, rebuilt on every change and joined to "lang_" below, so each
                // name must match its key exactly, including the accented mòoré.
                String[] languages = {
                        "afrikaans",
                        "albanian",
                        "amharic",
                        "akan",
                        "arabic",
                        "armenian",
                        "azerbaijani",
                        "bulgarian",
                        "bosnian",
                        "catalan",
                        "cebuano",
                        "kiche",
                        "chichewa",
                        "chinese",
                        "croatian",
                        "czech",
                        "danish",
                        "dutch",
                        "english",
                        "estonian",
                        "finnish",
                        "filipino",
                        "french",
                        "fula",
                        "georgian",
                        "german",
                        "greek",
                        "haitian",
                        "hausa",
                        "hebrew",
                        "hiligaynon",
                        "hindi",
                        "hungarian",
                        "indonesian",
                        "irish",
                        "italian",
                        "japanese",
                        "kabyle",
                        "kirghiz",
                        "korean",
                        "latvian",
                        "lithuanian",
                        "macedonian",
                        "malay",
                        "mòoré",
                        "nepali",
                        "norwegian",
                        "pashto",
                        "persian",
                        "polish",
                        "portuguese",
                        "romanian",
                        "romani",
                        "russian",
                        "serbian",
                        "shona",
                        "sinhala",
                        "slovak",
                        "slovenian",
                        "spanish",
                        "swahili",
                        "swedish",
                        "tagalog",
                        "thai",
                        "turkish",
                        "tamil",
                        "ukrainian",
                        "urdu",
                        "vietnamese",
                        "wolof",
                        "xhosa",
                        "zarma",
                        "zulu",
                        "other"
                };
                // Both branches walk the same list and differ only in the value passed to
                // setChecked; false clears every language box found, true ticks every one.
                if (!value) {
                    for (int i = 0; i < languages.length; i++) {
                        try {
                            // findPreference returns null for a key absent from the screen, so
                            // setChecked then throws NullPointerException; a preference with that
                            // key that is not a CheckBoxPreference throws ClassCastException
                            // instead.
                            checkBoxPreference = (CheckBoxPreference) findPreference("lang_" + languages[i]);
                            // setChecked stores the new state in the shared preferences as well as
                            // updating the box on screen.
                            checkBoxPreference.setChecked(false);
                        } catch (NullPointerException e) {
                            // Either failure is only logged under the Pref tag and the loop moves
                            // on to the next name, so one bad key never stops the rest of the
                            // group.
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }

                } else {
                    // Ticking pass: every language key that is found becomes checked, so all
                    // languages are selected at once.
                    for (int i = 0; i < languages.length; i++) {
                        try {
                            checkBoxPreference = (CheckBoxPreference) findPreference("lang_" + languages[i]);
                            checkBoxPreference.setChecked(true);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                }
                // Returning true lets lang_all itself store the new value; false would leave it
                // unchanged even though the group had already been updated.
                return true;
            }
        });

        // Same pattern for genres: gen_all sets or clears every gen_ checkbox named in the array
        // below.
        final Preference pref_gen = findPreference("gen_all");
        pref_gen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = (Boolean) o;
                // 32 genre names with their case kept as written, so "RandB" gives the key
                // gen_RandB and "evil" gives gen_evil.
                String[] gen = {
                        "AC",
                        "Alternative",
                        "Anime",
                        "Blues",
                        "Chart",
                        "Chill",
                        "Classical",
                        "Community",
                        "Country",
                        "Decades",
                        "Electronic",
                        "evil",
                        "Folk",
                        "Inspirational",
                        "Jazz",
                        "Jpop",
                        "Kpop",
                        "Latin",
                        "Metal",
                        "Misc",
                        "Pop",
                        "RandB",
                        "Rap",
                        "Reggae",
                        "Religious",
                        "JRock",
                        "Rock",
                        "Romance",
                        "Scanner",
                        "Soundtracks",
                        "Sports",
                        "Talk"
                };

                // false unticks each genre box and true ticks each; a name with no matching box is
                // logged by the catches and skipped.
                if (!value) {
                    for (int i = 0; i < gen.length; i++) {
                        try {
                            // For example, "Rock" is looked up as gen_Rock.
                            checkBoxPreference = (CheckBoxPreference) findPreference("gen_" + gen[i]);
                            checkBoxPreference.setChecked(false);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                } else {
                    for (int i = 0; i < gen.length; i++) {
                        try {
                            checkBoxPreference = (CheckBoxPreference) findPreference("gen_" + gen[i]);
                            checkBoxPreference.setChecked(true);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                }
                // Returning true lets gen_all store its own new state after the group is updated.
                return true;
            }
        });
        // Same pattern for countries, keyed by country_ plus a code from the array below.
        final Preference pref_country = findPreference("country_all");
        pref_country.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = (Boolean) o;
                // Three-letter upper-case codes plus a final lower-case "other", giving keys such
                // as country_USA and country_other; the trailing comma after "other" adds no
                // element.
                String[] country = {"AFG",
                        "ALB",
                        "DZA",
                        "AGO",
                        "ARG",
                        "ARM",
                        "AUS",
                        "AUT",
                        "AZE",
                        "BHR",
                        "BGD",
                        "BLR",
                        "BEL",
                        "BEN",
                        "BTN",
                        "BOL",
                        "BIH",
                        "BWA",
                        "BRA",
                        "BGR",
                        "BFA",
                        "BDI",
                        "KHM",
                        "CMR",
                        "CAN",
                        "CAF",
                        "TCD",
                        "CHL",
                        "CHN",
                        "COL",
                        "COM",
                        "COD",
                        "COG",
                        "CRI",
                        "CIV",
                        "HRV",
                        "CUB",
                        "CYP",
                        "CZE",
                        "DNK",
                        "DJI",
                        "DOM",
                        "ECU",
                        "EGY",
                        "SLV",
                        "GNQ",
                        "ERI",
                        "EST",
                        "ETH",
                        "FJI",
                        "FIN",
                        "FRA",
                        "GAB",
                        "GMB",
                        "GEO",
                        "DEU",
                        "GHA",
                        "GRC",
                        "GTM",
                        "GNB",
                        "GIN",
                        "GUY",
                        "HTI",
                        "HND",
                        "HKG",
                        "HUN",
                        "IND",
                        "IDN",
                        "INT",
                        "IRN",
                        "IRQ",
                        "IRL",
                        "ISR",
                        "ITA",
                        "JAM",
                        "JPN",
                        "JOR",
                        "KAZ",
                        "KEN",
                        "KOR",
                        "PRK",
                        "KWT",
                        "KGZ",
                        "LAO",
                        "LVA",
                        "LBN",
                        "LSO",
                        "LBR",
                        "LBY",
                        "LTU",
                        "MKD",
                        "MDG",
                        "MWI",
                        "MYS",
                        "MLI",
                        "MRT",
                        "MUS",
                        "MEX",
                        "MDA",
                        "MNG",
                        "MAR",
                        "MOZ",
                        "MMR",
                        "NAM",
                        "NPL",
                        "NLD",
                        "NZL",
                        "NIC",
                        "NGA",
                        "NER",
                        "NOR",
                        "OMN",
                        "PAK",
                        "PSE",
                        "PAN",
                        "PNG",
                        "PRY",
                        "PER",
                        "PHL",
                        "POL",
                        "PRT",
                        "PRI",
                        "QAT",
                        "REU",
                        "ROU",
                        "RUS",
                        "RWA",
                        "SAU",
                        "SEN",
                        "SRB",
                        "SLE",
                        "SGP",
                        "SVK",
                        "SVN",
                        "SOM",
                        "ZAF",
                        "SSD",
                        "ESP",
                        "LKA",
                        "SDN",
                        "SWZ",
                        "SWE",
                        "CHE",
                        "SYR",
                        "TWN",
                        "TJK",
                        "TZA",
                        "THA",
                        "TLS",
                        "TGO",
                        "TTO",
                        "TUN",
                        "TUR",
                        "TKM",
                        "UGA",
                        "UKR",
                        "ARE",
                        "GBR",
                        "USA",
                        "URY",
                        "UZB",
                        "VEN",
                        "VNM",
                        "YEM",
                        "ZMB",
                        "ZWE",
                        "other",
                };
                // Each code is tried in array order; a missing one is logged and the loop goes on,
                // so every box that does exist ends up with the same value.
                if (!value) {
                    for (int i = 0; i < country.length; i++) {
                        try {
                            // The first pass, for example, looks up country_AFG.
                            checkBoxPreference = (CheckBoxPreference) findPreference("country_" + country[i]);
                            checkBoxPreference.setChecked(false);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                } else {
                    for (int i = 0; i < country.length; i++) {
                        try {
                            checkBoxPreference = (CheckBoxPreference) findPreference("country_" + country[i]);
                            checkBoxPreference.setChecked(true);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }

                }
                // Returning true stores the new country_all state.
                return true;
            }
        });
        // Same pattern for bitrates: kbps_all drives the kbps_ checkboxes.
        final Preference pref_kbps = findPreference("kbps_all");
        pref_kbps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = (Boolean) o;
                // Four bitrates kept as strings, giving the keys kbps_32, kbps_64, kbps_128 and
                // kbps_256.
                String[] kbps = {"32",
                        "64",
                        "128",
                        "256",
                };
                // false clears all four boxes and true sets all four, for each key that is found.
                if (!value) {
                    for (int i = 0; i < kbps.length; i++) {
                        try {
                            checkBoxPreference = (CheckBoxPreference) findPreference("kbps_" + kbps[i]);
                            checkBoxPreference.setChecked(false);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                } else {
                    for (int i = 0; i < kbps.length; i++) {
                        try {
                            checkBoxPreference = (CheckBoxPreference) findPreference("kbps_" + kbps[i]);
                            checkBoxPreference.setChecked(true);
                        } catch (NullPointerException e) {
                            Log.d("Pref", "NullPointerException:" + e);
                        } catch (Exception e) {
                            Log.d("Pref", "caughtexecption:" + e);
                        }
                    }
                }
                // Returning true stores the new kbps_all state.
                return true;
            }
        });
    }
}
