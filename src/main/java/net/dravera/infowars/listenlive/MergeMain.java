/*
 * Runs an internet radio player: it downloads an encoded station list, builds a navigation drawer
 * of stations, and plays the chosen station's URL through a MediaPlayer, optionally through a
 * local ProxyServer. A drawer tap reaches SectionFragment.onAttach, which calls playDrawerItem;
 * that calls startPlayback, and the asynchronous prepare then ends in onPrepared, onError or
 * onInfo, which move playbackState along. The station* fields describe the current station and are
 * shared by playback, the favorite toggle and the "last_played" record. Favorites live in the
 * default preferences under "fav_" as newline-separated records of eight comma-separated fields
 * (id, name, url, genre, lang, kbps, webUrl, country), with one more such record under "perm_fav".
 * onCreate must run first, because it creates the request queue, the exit dialog and the
 * notification manager that later handlers use.
 */
package net.dravera.infowars.listenlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MergeMain extends ActionBarActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    private ImageView controlButton, lightButton;
    private TextView fixErrorView, appVersionView, stationNameView, webUrlView, kbpsView;
    /**
     * Shows and hides the error views; onError fills them and onPrepared hides them again.
     */
    ErrorViewController errorViewHelper;
    /**
     * Applies the light or dark look to the screen; driven by lightMode at startup and by the
     * light button.
     */
    ThemeSwitcher lightController;
    /**
     * Holds the playback state; the play button, startPlayback and the audio-focus listener all
     * branch on its current value.
     */
    StateController playbackState;
    /**
     * Answers whether the network is up; startPlayback uses it to choose between resuming a paused
     * player and scheduling a retry.
     */
    public NetworkHelper networkState;
    NotificationManager notificationManager;
    /**
     * Replaced with a new instance on every startProxy call; drawer selection stops and restarts
     * the current instance.
     */
    ProxyServer proxy;
    AlertDialog.Builder exitDialog;
    /**
     * URL played when the proxy is not in use; set from the restored station at startup, from the
     * drawer, and by the play button for non-default stations.
     */
    public String streamUrl;
    /**
     * Set only by playDrawerItem, so it stays null until a drawer item is chosen, and until then
     * startPlayback always plays streamUrl.
     */
    String proxyUrl;
    String serverFileName;
    /**
     * Copied from streamUrl each time a stream reaches onPrepared, and written to the
     * "DraveraStreamPrefs" file in onStop.
     */
    String lastWorkingStreamUrl;
    String favStreamUrl;
    String nowPlayingTitle;
    String appLabel;
    String versionName;
    String filterLabel;

    private String logTag = getClass().getSimpleName();
    private MediaPlayer mediaPlayer = null;
    boolean android4Mode;
    boolean proxyEnabled;
    /**
     * Zero-based index into drawerItems of the last played drawer entry; drawer positions arrive
     * one-based, so it is always dpos - 1.
     */
    Integer selectedIndex=null;
    public int pendingCount =0;
    /**
     * Gate for refreshDrawer: the drawer is rebuilt only while this is true, and the rebuild
     * clears it again.
     */
    boolean needsRefresh;

    /*Fragment managing the behaviors, interactions and presentation of the navigation drawer.*/
    public NavigationDrawerFragment navigationDrawer;
    /*Used to store the last screen title.*/
    private CharSequence drawerTitle;
    /**
     * Created in fetchStationList; reportError, onDestroy and the close menu item all use it, so
     * they depend on onCreate having called that method first.
     */
    public RequestQueue requestQueue;
    /**
     * The latest retry task, kept so that onDestroy and the close menu item can cancel it.
     */
    RetrieveUrlTask streamTask;
    /**
     * Found in onCreateOptionsMenu; the light button, favorite toggling and updateFavIcon set
     * their icons, so they need the menu to exist.
     */
    public  MenuItem closeItem,favItem;
    /**
     * Set to this in onCreate so the drawer's Runnable can hand the activity to proxy.start.
     */
    public MergeMain activity;
    /**
     * Drawer entries in display order: index 0 is the filter entry, index 1 the permanent station
     * when perm_fav parses, then favorites, then filtered stations.
     */
    public List<StationItem> drawerItems=new ArrayList<StationItem>();
    /**
     * Every complete station from the downloaded list, in server order; refreshDrawer filters it
     * into drawerItems.
     */
    public List<Station> allStations=new ArrayList<Station>();

    /**
     * Becomes true only after a station list has been decoded; until then playDrawerItem ignores
     * drawer taps.
     */
    boolean drawerReady=false;
    /**
     * Cleared while a drawer selection is being set up, so a second tap in that window is logged
     * and dropped.
     */
    boolean drawerIdle=true;
    /**
     * True only when onCreate had to write perm_fav itself; it makes startPlayback play Def_url
     * for the default station through the proxy, and a resume from pause clears it.
     */
    boolean firstRun =false;
    /**
     * 1 means the light theme and 0 the dark one; the light button flips it and saveLightOn
     * persists it as "light_on".
     */
    public int lightMode =1;
    /**
     * 1 means the current station is not a favorite (ic_dfav icon) and 0 means it is (ic_efav
     * icon); toggleFavorite branches on it.
     */
    public int favState=1;
    /**
     * Fields of the current station in record order; they are written as one comma-joined record
     * to "last_played" and to "fav_".
     */
    String  stationId =null,stationName=null,stationUrl=null,stationGenre=null,stationLang=null,stationKbps=null,stationWebUrl=null,stationCountry=null;

    /**
     * Overwrites the whole "fav_" list with the given text; commit writes it synchronously, so a
     * read that follows sees the new value.
     */
    private void saveFavorites(String str){

        SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor prefsEditor  = cPrefs.edit();
        prefsEditor.putString("fav_", str);
        prefsEditor.commit();
    }

    /**
     * Persists the theme choice that onCreate reads back from "light_on", which defaults to true.
     */
    private void saveLightOn(boolean light){

        SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor prefsEditor  = cPrefs.edit();
        prefsEditor.putBoolean("light_on", light);
        prefsEditor.commit();
    }

    /**
     * Registered through requestAudioFocus. A gain resumes only a player that was PAUSED and
     * restores full volume after ducking; a permanent or transient loss pauses; a duckable loss
     * drops both channels to 0.2. Each branch uses mediaPlayer, so focus changes are only expected
     * while a player exists.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

           public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                Log.i("AudioFocus","AUDIOFOCUS_GAIN");
                // resume playback if it was paused during the loss of focus
                if (playbackState.getCurrentState() == StateController.PAUSED) startPlayback(false);
                // set volume to full now since we may have been ducking previously
                mediaPlayer.setVolume(1.0f,1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e("AudioFocus", "AUDIOFOCUS_LOSS");
                pausePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost focus for a short time
                // pause and resume playback when gained focus
                Log.e("AudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT");
                pausePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost focus for a short time
                Log.e("AudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // duck or lower the volume
                mediaPlayer.setVolume(0.2f,0.2f);
                break;
        }
    }
};

    /**
     * Logs only the class name of the throwable's cause, not the throwable itself or its stack.
     */
    public Thread.UncaughtExceptionHandler uncaughtHandler=new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.d("MusicStream", "Exception: " +  e.getCause().getClass().getName());
        }
    };


    /**
     * Flips between the two looks; each branch applies the theme, saves the choice, calls setTheme
     * and swaps the close icon to black on light or white on dark. closeItem must already be set
     * by onCreateOptionsMenu.
     */
    View.OnClickListener lightClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if ( lightMode ==1)
            {
                lightMode =0;
                Log.d("MusicStream", "Light Off!");
                lightController.applyDarkTheme();
                saveLightOn(false);
                setTheme(R.style.darkListView);
                closeItem.setIcon(R.drawable.ic_close_white);
            }
            else if ( lightMode ==0)
            {
                 lightMode =1;
                Log.d("MusicStream", "Light On!");
                lightController.applyLightTheme();
                saveLightOn(true);
                setTheme(R.style.lightListView);
                closeItem.setIcon(R.drawable.ic_close_black);
            }

        }
    };

    /**
     * Starts playback from WAITING_FOR_PLAY or PAUSED and pauses from PLAYING; taps in any other
     * state, such as BUFFERING or DISABLED, do nothing.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (playbackState.getCurrentState() == StateController.WAITING_FOR_PLAY || playbackState.getCurrentState() == StateController.PAUSED) {
                // For the default station streamUrl is kept as it is and this branch only logs.
                if(getString(R.string.Def_mid).equals(stationId) ) {
                    Log.d(logTag,"RR PLAYBUTPUSH DEFAULT strealURL"+streamUrl);
                    if (proxyEnabled && proxy.isRunning()) {
                        Log.d(logTag,"fav_mid:"+stationId+" fav_url:"+stationUrl);
                        Log.d(logTag,"RR PLAYBUTPUSH ALL THE RIGHT BITS streamURL:"+streamUrl);
                    }
                }else {
                    Log.d(logTag,"RR PLAYBUTPUSH Force fav_url:"+stationUrl);
                    // Any other station plays its stored station URL, replacing whatever streamUrl
                    // held, including a proxy-related value set by the drawer.
                    streamUrl = stationUrl; //If other than default then force favurl
                }
                // Proxy start failures are only printed, and playback is still attempted;
                // startPlayback then plays streamUrl directly unless the proxy reports it is
                // running.
                if (proxyEnabled && !proxy.isRunning()) try {
                    startProxy();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // With forceReset false, a WAITING_FOR_PLAY state prepares a new stream, while
                // PAUSED resumes the existing player without preparing again.
                startPlayback(false);

            } else if (playbackState.getCurrentState() == StateController.PLAYING) {
                pausePlayback();
            }
        }
    };

    View.OnClickListener fixErrorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Expands or collapses the extra error details that onError adds below the error
            // message.
            errorViewHelper.toggleExtraInfo();
        }
    };

    /**
     * Asks for permanent focus on the music stream and returns true only when the request is
     * granted; startPlayback and onPrepared do nothing further when it returns false.
     */
    private boolean requestAudioFocus(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN );
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioFocus", "Audio focus received");
            return true;
        } else {
            Log.d("AudioFocus", "Audio focus NOT received");
            return false;
        }
    }

    /**
     * Swaps the case of each letter and leaves other characters alone, for example "aB1c" becomes
     * "Ab1C"; the length never changes. fetchStationList applies it to the response before Base64
     * decoding.
     */
    private static String swapCase(String s) {
        char[] ca = s.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            char c = ca[i];
            if (Character.isUpperCase(c)) {
                ca[i] = Character.toLowerCase(c);
            } else if (Character.isLowerCase(c)) {
                ca[i] = Character.toUpperCase(c);
            }
        }
        return new String(ca);
    }

    /**
     * Prepares, resumes or defers playback according to the state, once audio focus is granted.
     * forceReset makes it rebuild the player in any state, which drawer selection relies on. Every
     * exception is caught and logged, so a failed setDataSource leaves the state at BUFFERING with
     * no prepare pending.
     */
    private void startPlayback(boolean forceReset) {
          if (requestAudioFocus(this)) {
              try {
                  // A null URL is only logged and leaves the state unchanged.
                  if (streamUrl == null) {
                      Log.d(logTag,"stream is null!!");
                  } else
                  if (forceReset || playbackState.getCurrentState() == StateController.WAITING_FOR_PLAY) {
                      Log.d(logTag,"1!!");
                      // The proxy is started lazily here as well, so a stream can still use it if
                      // it was not running at creation.
                      if (proxyEnabled && !proxy.isRunning()) {
                          Log.d(logTag,"2!!");
                          try {
                              startProxy();
                          } catch (UnknownHostException e) {
                              e.printStackTrace();
                          } catch (IOException e) {
                              e.printStackTrace();
                          }
                      }
                      Log.d(logTag,"3!!");
                      // BUFFERING stays in effect until onPrepared sets PLAYING, or onError sets
                      // WAITING_FOR_PLAY or retries.
                      playbackState.setState(StateController.BUFFERING);

                      // An existing player is reset to the idle state, which is required before
                      // setDataSource can be called on it again; releasePlayer nulls the field, so
                      // a new one is made after a release.
                      if (mediaPlayer == null) {
                          Log.d(logTag, "MediaPlayer is null");
                          mediaPlayer = new MediaPlayer();

                      } else {
                          mediaPlayer.reset();
                          Log.d(logTag, "MediaPlayer is reset");

                      }
                      String dataSource;

                      // Chooses the source. With the proxy running and proxyUrl set, the default
                      // station on a first run plays the Def_url resource and every other case
                      // plays proxyUrl; otherwise streamUrl is played. For example, a first launch
                      // followed by a tap on the default station, with the proxy on, plays
                      // Def_url.
                      if (proxyUrl != null && proxyEnabled && proxy.isRunning()) {
                          if (firstRun && getString(R.string.Def_mid).equals(stationId)) {
                              dataSource = getString(R.string.Def_url);
                          } else {
                              dataSource = proxyUrl;
                          }
                          Log.d(logTag, "Proxy is in use" + proxyUrl);
                      } else {
                          Log.d(logTag, "Proxy is not in use" + streamUrl);
                          dataSource = streamUrl;
                      }
                      Log.d(logTag,"4!!");
                      Log.d(logTag, "Mediaplayer URL:" + dataSource);
                      Log.d(logTag, "lastWorkingStreamURL:" + lastWorkingStreamUrl);
                      mediaPlayer.setDataSource(dataSource);
                      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                      // Listeners are attached before prepareAsync so that the prepared, info and
                      // error callbacks reach this activity; prepareAsync returns at once, and
                      // onPrepared does the actual start.
                      mediaPlayer.setOnPreparedListener(this);
                      mediaPlayer.setOnInfoListener(this);
                      mediaPlayer.setOnErrorListener(this);
                      mediaPlayer.prepareAsync();
                      Log.d(logTag, "LoadClip Done");
                  } else if ( playbackState.getCurrentState() == StateController.PAUSED && networkState.isNetworkAvailable()) {

                      Log.d(logTag,"5!!");
                      mediaPlayer.start();
                      playbackState.setState(StateController.PLAYING);
                      firstRun =false;

                  }else if(!networkState.isNetworkAvailable()) {
                      Log.d(logTag,"6!!");
                      playbackState.setState(StateController.PAUSED);
                      playbackState.setState(StateController.DISABLED);
                      retryConnection();
                  }
              } catch (IllegalStateException e) {
                  Log.d(logTag, "IllegalStateException " + e);
                  e.printStackTrace();
              }catch (Throwable ex){

                  Log.d(logTag,ex.toString());

              }
          }

    }

    /**
     * Sends the message appended to a fixed report path as a GET request; the response and any
     * failure are ignored. It needs requestQueue from fetchStationList.
     */
    private void reportError(String message) {
        String url = "http://stream.player.example/errorr/" + message;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(request);
        // The tag is this activity; the cancelAll filters log each request's tag, so requests on
        // this queue are expected to carry one.
        request.setTag(this);
    }

    private void cleanup(){

    }

    /**
     * Uses a private preferences file named "DraveraStreamPrefs", separate from the default
     * preferences that hold favorites and "last_played".
     */
    private void saveLastWorkingUrl() {
        SharedPreferences preferences = getSharedPreferences("DraveraStreamPrefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("lastWorkingStreamURL", lastWorkingStreamUrl);

        // commit changes
        edit.commit();
    }

    /**
     * Stops a playing player, releases it and nulls the field so that the next startPlayback
     * creates a fresh one. Audio focus is abandoned even when there was no player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        abandonAudioFocus(this);
    }

    /**
     * Builds the confirmation that onBackPressed shows while playing. OK and cancelling the dialog
     * both remove the notification, release the player and leave; the negative button only sends
     * the user to the home screen, leaving the activity and playback running.
     */
    private void buildDialogs() {
        exitDialog = new AlertDialog.Builder(this);
        exitDialog.setMessage(R.string.dialog_message).setTitle(R.string.dialog_title);
        exitDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                notificationManager.cancel(0);
                releasePlayer();
                // Calls the parent's back handling directly, so this class's onBackPressed and its
                // dialog are not entered again.
                MergeMain.super.onBackPressed();
            }
        });
        exitDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                Intent upIntent = new Intent(Intent.ACTION_MAIN);
                upIntent.addCategory(Intent.CATEGORY_HOME);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(upIntent);
            }
        });
        exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)  {
                notificationManager.cancel(0);
                releasePlayer();
                MergeMain.super.onBackPressed();
            }
        });
    }

    /**
     * Posts an ongoing notification with id 0 titled with the station name; tapping it returns to
     * the existing activity because of CLEAR_TOP with SINGLE_TOP. It assigns notificationManager,
     * which the exit paths use to cancel id 0, and it calls exitDialog.create, so buildDialogs
     * must run first.
     */
    private void showNotification() {
        String message = nowPlayingTitle;
        Notification notification;
        exitDialog.create();
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(message)
                .setOngoing(true)
                .setContentText("Now Playing");

        Intent ic = new Intent(this,MergeMain.class);
        ic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0,ic,0);
        notBuilder.setContentIntent(resultIntent);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = notBuilder.build();
        notificationManager.notify(0, notification);
    }

    /**
     * Releases the focus taken by requestAudioFocus; called from releasePlayer on every exit and
     * drawer switch.
     */
    void abandonAudioFocus(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Turns the zero-based drawer position into a one-based section number; the new fragment's
     * onAttach hands it to playDrawerItem. For example, position 0 becomes section 1 and then
     * drawerItems index 0, the filter entry.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SectionFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Carries only the section number; when it attaches, it casts its host to MergeMain and starts
     * that section's station, so it must only be attached to this activity.
     */
    public static class SectionFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The public no-argument constructor lets the framework recreate the fragment; the section
         * number survives in its arguments Bundle.
         */
        public SectionFragment() {
        }

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MergeMain) activity).playDrawerItem(getArguments().getInt(ARG_SECTION_NUMBER));

        }
    }


    /**
     * dpos is one-based, so dpos 3 reads drawerItems index 2. Until drawerReady is set, taps do
     * nothing. The filter entry opens the preferences screen and sets needsRefresh so that
     * onResume rebuilds the drawer with the new filters; any other entry becomes the current
     * station and is played.
     */
    public void playDrawerItem(final int dpos) {

        if(drawerReady) {

            filterLabel = getString(R.string.filter);
            // The filter entry is recognised by its name, the filter label that refreshDrawer
            // gives every field of that entry.
            if (drawerItems.get(dpos - 1).name.equals(filterLabel)) {
                    needsRefresh = true;
                startActivity(new Intent("net.dravera.infowars.listenlive.PREFS"));
            }
            else {
                Log.d("Drawer","Before drawerthread:"+drawerIdle);
                if(drawerIdle) {
                    drawerIdle=false;
                    Log.d("Drawer","Start drawerthread:"+drawerIdle);
                    stationNameView.setText(drawerItems.get(dpos - 1).name);
                    kbpsView.setText(drawerItems.get(dpos - 1).kbps + " kbps");
                    String webUrl = drawerItems.get(dpos - 1).webUrl;
                    // A web URL stored as "unknown" is shown as an empty text.
                    if (webUrl.equals("unknown")) {
                        webUrl = "";
                    }
                    webUrlView.setText(webUrl);
                    // Both URLs are set to the station URL, so startPlayback plays the same
                    // address whether or not the proxy runs.
                    proxyUrl=drawerItems.get(dpos - 1).url;
                    streamUrl=proxyUrl;
                    // The favorite icon is reset to "not favorite" first, and updateFavIcon below
                    // switches it back if the station is found in "fav_" or "perm_fav".
                    favState=1;
                    favItem.setIcon(R.drawable.ic_dfav);
                    selectedIndex=dpos-1;
                    stationId =drawerItems.get(selectedIndex).id;
                    stationName=drawerItems.get(selectedIndex).name;
                    stationUrl=drawerItems.get(selectedIndex).url;
                    stationGenre=drawerItems.get(selectedIndex).genre;
                    stationLang=drawerItems.get(selectedIndex).lang;
                    stationKbps=drawerItems.get(selectedIndex).kbps;
                    stationWebUrl=drawerItems.get(selectedIndex).webUrl;
                    stationCountry=drawerItems.get(selectedIndex).country;

                    // Stops a running proxy, releases the old player and its focus, restarts the
                    // proxy, then forces a fresh prepare with startPlayback(true). It then saves
                    // the station as "last_played" and reopens the drawer to new taps.
                    Runnable playStreamRunnable = new Runnable(){
                        @Override
                        public void run(){
                            if ( proxyEnabled && proxy.isRunning()) {
                                try {
                                    Log.d("Drawer","PROXY :::::::: STOPPING PROXY");
                                    proxy.stop();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            releasePlayer();
                            Log.d("Drawer","streamURL:"+streamUrl);
                            Log.d("Drawer","proxyEnable:"+proxyEnabled);
                            if (proxyEnabled) {
                                Log.d("Drawer","PROXY :::::::: STARTING PROXY");
                                Log.d("Drawer", "proxy.start >>>>>>>>>>>>>>>>>>>>>>> Mergemain.this");
                                // Restarts the same ProxyServer instance with the activity,
                                // without running init again as startProxy does.
                                proxy.start(activity);
                            }
                            Log.d("Drawer:", proxyUrl);
                            // WAITING_FOR_PLAY is set so that, if the prepare fails before the
                            // state changes, the play button can start the station again.
                            playbackState.setState(StateController.WAITING_FOR_PLAY);
                            startPlayback(true);
                            SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor prefsEditor  = cPrefs.edit();
                            // onCreate splits this record on commas into parts 0 to 7, so the
                            // field order here must match that order.
                            prefsEditor.putString("last_played",stationId +","+stationName+","+stationUrl+
                                    ","+stationGenre+","+stationLang+","+stationKbps+
                                    ","+stationWebUrl+","+stationCountry);
                            prefsEditor.commit();
                            drawerIdle=true;
                            Log.d("Drawer","End drawerthread:"+drawerIdle);
                           }
                    };
                    // run the streaming process on the main thread, where the player's callbacks also run
                    runOnUiThread(playStreamRunnable);
                    // onAttach runs on the main thread, so runOnUiThread has already run the
                    // Runnable by this point, and the icon check sees the new stationId.
                    updateFavIcon();
                }
                else
                { Log.d("Drawer","Could not start because thread is still buzy:"+drawerIdle );
                }
            }
        }
        Log.d("Drawer","End");
    }

    /**
     * Only ever marks the station as a favorite; callers reset favState before calling it.
     * Prefixing the list with "\n" lets the first record match like the others, and the trailing
     * comma pins the whole id. For example, with "12,A,...\n7,B,..." stationId "7" matches "\n7,"
     * but "2" does not.
     */
    public void updateFavIcon() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (("\n" + defaultPreferences.getString("fav_", " ")).contains("\n" + stationId + ",")) {
            favState = 0;
            favItem.setIcon(R.drawable.ic_efav);
        }
        // The permanent station counts as a favorite when the single "perm_fav" record begins with
        // this id.
        if (defaultPreferences.getString("perm_fav", " ").startsWith(stationId + ",")) {
            favState = 0;
            favItem.setIcon(R.drawable.ic_efav);
        }
    }

    /**
     * Navigation mode 0 is the standard action bar; the title is drawerTitle, which shows the
     * loading text until refreshDrawer sets the choose text.
     */
    public void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(0);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(drawerTitle);
    }

    /**
     * Does nothing for the default station or before a station is known. When the station is a
     * favorite (favState 0), its records are removed from "fav_"; otherwise the current station is
     * prepended as a new record. Either way the drawer is rebuilt so the favorites section
     * matches.
     */
    public void toggleFavorite() {
        if (!getString(R.string.Def_mid).equals(stationId) && stationId!=null) {
            if (favState !=1) {
                favState=1;
                Log.d("Fav","State:"+ favState);
                favItem.setIcon(R.drawable.ic_dfav);
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String fav_=defaultPreferences.getString("fav_", " ");
                Log.d("Fav", "fav_all:::::" +fav_);
                // Removal rebuilds the list line by line. For example, "5,...\n9,..." without id 9
                // becomes the id 5 record plus a trailing newline.
                String[] fav_data=fav_.split("\n");
                Integer fav_lenInteger=fav_data.length;
                Log.d("Fav","fav_len:"+fav_lenInteger);
                String fav_Entries="";
                for (int i = 0; i < fav_lenInteger; i++) {
                    String[] fav_e=fav_data[i].split(",");
                    Log.d("Fav","fav_data:::::" +fav_data[i]);
                    Log.d("Fav","fav_elecment0:"+fav_e[0]);
                    Log.d("Fav","fav_data_len:::::" +fav_data.length);
                    if (fav_e[0].equals(stationId)){
                        Log.d("Fav","Skip"+fav_e[0]);

                    }else
                    {
                        // Records with fewer than eight fields throw on the index and are dropped,
                        // which also removes the " " line left by the default value; fields beyond
                        // the eighth are cut off.
                        try {
                            fav_Entries =fav_Entries+fav_e[0]+","+
                                    fav_e[1]+","+
                                    fav_e[2]+","+
                                    fav_e[3]+","+
                                    fav_e[4]+","+
                                    fav_e[5]+","+
                                    fav_e[6]+","+
                                    fav_e[7]+"\n";


                        }    catch (ArrayIndexOutOfBoundsException e) {
                            Log.d("Fav","Index Out of bounds:"+e);
                            continue;
                        }
                        catch (Exception e) {
                            Log.d("Fav","caughtexecption:"+e);
                            continue;
                        }
                    }
                }
                Log.d("Fav","Entry:"+fav_Entries);
                saveFavorites(fav_Entries);


            }
            else {
                favState=0;
                Log.d("Fav","State:"+ favState);
                favItem.setIcon(R.drawable.ic_efav);
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String fav_=defaultPreferences.getString("fav_", " ");
                String favData = stationId +","+stationName+","+stationUrl+","+stationGenre+","+stationLang+","+stationKbps+","+stationWebUrl+","+stationCountry;
                // New favorites go first, so the newest one appears first in the drawer. On an
                // empty list the default " " becomes a last line that refreshDrawer skips as
                // malformed.
                String allFav=favData+"\n"+fav_;
                Log.d("Fav","Entry:"+allFav);
                saveFavorites(allFav);
            }
            // needsRefresh must be set here, because refreshDrawer rebuilds only when it is true.
            needsRefresh =true;
            refreshDrawer();
        }
    }

    /**
     * Creates the request queue and fetches the station list. A response is case-swapped,
     * Base64-decoded and split into lines of comma-separated station records; each line with at
     * least eight fields is added to allStations. The default station's server record overwrites
     * "perm_fav", and stored favorites with the same id and kbps are refreshed from the server
     * copy. If the decode fails, nothing changes and drawerReady stays false; a request error is
     * only logged.
     */
    public void fetchStationList() {

        requestQueue = Volley.newRequestQueue(this);
        String url = "http://stream.player.example/lasp.dd";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                byte[] decodeValue = null;
                String string = swapCase(response);
                try {
                    decodeValue = Base64.decode(string, Base64.NO_WRAP);
                }catch( IllegalArgumentException badbase64){
                    decodeValue=null;
                    Log.d("Base Corrupt!"  ,":"+badbase64);
                }catch (Exception e) {
                    decodeValue=null;
                    Log.d("Base Unknown","caughtexecption:"+e);
                }
                if (decodeValue != null){
                    String responseData = new String(decodeValue);
                    String localData[]= responseData.split("\n");
                    // The count includes lines skipped below as incomplete, so it can exceed the
                    // number of stations added; refreshDrawer's loop stops at the first index that
                    // allStations lacks.
                    Station.count =localData.length;
                    allStations.removeAll(drawerItems);

                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The favorites are read once before the loop; the default " " contains no
                    // real id, so no favorite rebuild happens when the list is empty.
                    String fav_=defaultPreferences.getString("fav_", " ");
                    String[] fav_data=fav_.split("\n");

                    for (int i = 0; i < Station.count; i++) {
                        String[] data=localData[i].split(",");
                        if (data.length < 8) {
                            Log.d("Fetchdata","Skipping incomplete line:"+i);
                            continue;
                        }
                        allStations.add(new Station(data[0],data[1],data[2],data[3],data[4],data[5],data[6],data[7]));
                        if (getString(R.string.Def_mid).equals(data[0])){
                            SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor prefsEditor  = cPrefs.edit();
                            prefsEditor.putString("perm_fav",
                                    data[0]+","+
                                            data[1]+","+
                                            data[2]+","+
                                            data[3]+","+
                                            data[4]+","+
                                            data[5]+","+
                                            data[6]+","+
                                            data[7]);
                            prefsEditor.commit();
                        }
                        // A plain substring test that only preselects; the exact id comparison is
                        // made per record below.
                        if (fav_.contains(data[0])) {
                            String fav_Entries="";
                            for (int j = 0; j < fav_data.length; j++) {
                                String[] fav_e=fav_data[j].split(",");

                                // A stored favorite is replaced by the server copy only when both
                                // field 0 (id) and field 5 (kbps) match; other complete records
                                // are copied as they are, and records under eight fields are
                                // dropped.
                                if (fav_e.length > 5 && fav_e[0].equals(data[0]) && fav_e[5].equals(data[5])){
                                    fav_Entries =fav_Entries+data[0]+","+
                                            data[1]+","+
                                            data[2]+","+
                                            data[3]+","+
                                            data[4]+","+
                                            data[5]+","+
                                            data[6]+","+
                                            data[7]+"\n";
                                } else
                                {
                                    try {
                                        fav_Entries =fav_Entries+fav_e[0]+","+
                                                fav_e[1]+","+
                                                fav_e[2]+","+
                                                fav_e[3]+","+
                                                fav_e[4]+","+
                                                fav_e[5]+","+
                                                fav_e[6]+","+
                                                fav_e[7]+"\n";


                                    }    catch (ArrayIndexOutOfBoundsException e) {
                                        Log.d("Fetchdata Fav update","Index Out of bounds:"+e);
                                        continue;
                                    }
                                    catch (Exception e) {
                                        Log.d("Fetchdata Fav update","caughtexecption:"+e);
                                        continue;
                                    }
                                }
                            }
                            saveFavorites(fav_Entries);
                        }
                    }
                    // Only here, after a successful decode, does the drawer start accepting taps
                    // and get rebuilt with the station entries.
                    drawerReady=true;
                    needsRefresh =true;
                    refreshDrawer();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                 Log.d("Volley","Rdata Error : "+error);
            }
        });
        requestQueue.add(request);
        request.setTag(this);
    }

    /**
     * Rebuilds the drawer when needsRefresh is set, in this order: the filter entry, the permanent
     * station, the favorites, then each station that passes every filter. drawerItems and the
     * names list grow in step, so drawer position n always maps to drawerItems index n.
     */
    public void  refreshDrawer() {

        if (needsRefresh) {
                // The drawer fragment is set up again on every rebuild, before its station names
                // are replaced.
                navigationDrawer.setUp(
                        R.id.navigation_drawer,
                        (DrawerLayout) findViewById(R.id.drawer_layout));

                // Removing the list from itself empties it, so each rebuild starts from no
                // entries.
                drawerItems.removeAll(drawerItems);

                ArrayList<String> arrayList = new ArrayList<String>();

                filterLabel = getString(R.string.filter);

                // The filter entry uses id "999" and the filter label in every field;
                // playDrawerItem detects it by that name.
                drawerItems.add(new StationItem("999",filterLabel,filterLabel,filterLabel,filterLabel,filterLabel,filterLabel,filterLabel));
                arrayList.add(filterLabel);

                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // A "perm_fav" value without eight fields, such as the default " ", gives no
                // permanent entry and is only logged.
                String[] fav_data=defaultPreferences.getString("perm_fav", " ").split(",");
                try {
                        drawerItems.add(new StationItem(fav_data[0],fav_data[1],fav_data[2],fav_data[3],fav_data[4],fav_data[5],fav_data[6],fav_data[7]));
                        arrayList.add(fav_data[1]);
                    }    catch (ArrayIndexOutOfBoundsException e) {
                        Log.d("DrawerDefFav","Index Out of bounds:"+e);
                         }
                          catch (Exception e) {
                            Log.d("DrawerDefFav","caughtexecption:"+e);
                         }


                String fav_=defaultPreferences.getString("fav_", " ");
                String[] fav_data2=fav_.split("\n");
                       for (int i = 0; i < fav_data2.length; i++) {
                                String[] fav_e=fav_data2[i].split(",");
                                try {
                                   // Each favorite with eight fields becomes an entry; malformed
                                   // lines, including the " " default, are skipped.
                                   drawerItems.add(new StationItem(fav_e[0],fav_e[1],fav_e[2],fav_e[3],fav_e[4],fav_e[5],fav_e[6],fav_e[7]));
                                   arrayList.add(fav_e[1]);
                                 }    catch (ArrayIndexOutOfBoundsException e) {
                                        Log.d("DrawerFav","Index Out of bounds:"+e);
                                        continue;
                             }catch (Exception e){
                                Log.d("DrawerFav","caughtexecption:"+e);
                                 continue;
                             }
                    }

            // Station.count is 0 from onCreate until a list is decoded, so before that the drawer
            // holds only the fixed entries and favorites.
            if(!Station.count.equals(0)){

                String checkPrevious="";
                String[] parts;
                boolean genreChecked=false;
                boolean langChecked=false;
                boolean kbpsChecked=false;
                boolean countryChecked=false;

                String genreFilter="";
                String langFilter="";
                String kbpsFilter="";
                String countryFilter="";

                // A station is listed only when its genre, language, bitrate and country are all
                // enabled in the preferences, under the keys "gen_"+genre, "lang_"+lang,
                // "kbps_"+kbps and "country_"+country.
                for (int i = 0; i < Station.count; i++) {

                 try {
                     genreChecked=false;
                     langChecked=false;
                     kbpsChecked=false;
                     countryChecked=false;
                     genreFilter = allStations.get(i).genre;
                     langFilter = "lang_" + allStations.get(i).lang;
                     kbpsFilter = "kbps_" + allStations.get(i).kbps;
                     countryFilter = "country_" + allStations.get(i).country;
                 }
                       catch (ArrayIndexOutOfBoundsException e) {
                             Log.d("Filter","Index Out of bounds:"+e);
                             break;
                         }
                          catch (Exception e) {
                              Log.d("Filter","caughtexecption:"+e);
                              break;
                       }
                    // A genre may hold several values separated by ";", and any enabled one is
                    // enough; for example "rock;pop" passes when either "gen_rock" or "gen_pop" is
                    // true.
                    if(genreFilter.indexOf(";") != -1)
                    {
                        parts = genreFilter.split(";");
                        for (int ii = 0; ii < parts.length; ii++) {
                            genreChecked=defaultPreferences.getBoolean("gen_" + parts[ii], false);
                            if ( genreChecked == true ){ break;}
                        }
                    }
                    else {
                        genreChecked=defaultPreferences.getBoolean("gen_" + allStations.get(i).genre, false);
                    }
                    langChecked=defaultPreferences.getBoolean(langFilter, false);
                    kbpsChecked=defaultPreferences.getBoolean(kbpsFilter, false);
                    countryChecked=defaultPreferences.getBoolean(countryFilter, false);

                // checkPrevious holds the id added last, so adjacent lines with the same id are
                // listed once; equal ids that are not adjacent are both listed.
                if (genreChecked == true && langChecked == true && countryChecked == true && kbpsChecked == true  && !checkPrevious.equals(allStations.get(i).id)) {
                    // Stations are added only while the drawer has fewer than 351 entries,
                    // counting the fixed entries and favorites. For example, with the filter
                    // entry, the permanent station and three favorites, at most 346 stations
                    // follow.
                    if ( drawerItems.size() < 351  ) {
                        drawerItems.add(new StationItem(allStations.get(i).id, allStations.get(i).name, allStations.get(i).url, allStations.get(i).genre, allStations.get(i).lang, allStations.get(i).kbps, allStations.get(i).webUrl, allStations.get(i).country));
                        arrayList.add(allStations.get(i).name);
                        checkPrevious = allStations.get(i).id;
                     } else {break;}

                }
            }

            }

                // Replaces the loading title now that the drawer has content.
                drawerTitle = getString(R.string.choose);
                setupActionBar();

                // The count and names are passed in the same order as drawerItems, so the drawer's
                // positions stay aligned with it.
                navigationDrawer.setStationCount(drawerItems.size());
                String[] stationNames = arrayList.toArray(new String[arrayList.size()]);
                navigationDrawer.setStations(stationNames);
                navigationDrawer.setMenuVisibility(true);
                setupActionBar();
                needsRefresh =false;
        }

    }

    /**
     * Reads the app label and version for display and error reports; a failed lookup leaves
     * "(unknown)" or "unknown" instead of null.
     */
    void loadAppInfo() {

        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {}

        appLabel = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ignored) {
            versionName = "unknown";
        }

    }

    /**
     * An open drawer is closed first. While playing, the exit dialog asks before leaving; in any
     * other state the notification is removed and the activity closes.
     */
    @Override
    public void onBackPressed() {

        if (!navigationDrawer.isDrawerOpen()){
            if (playbackState.getCurrentState() == StateController.PLAYING) {
                exitDialog.show();
                Log.d("MusicStream", "Back Pressed, Asking!");
            } else {
                notificationManager.cancel(0);
                super.onBackPressed();
                Log.d("MusicStream", "Back Pressed, Finishing!");
            }
        } else {
            navigationDrawer.closeDrawer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views and helpers are created before the station is restored,
        // and the exit dialog is built before showNotification needs it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge_main);
        // With readAgain false, the defaults from pref_general are written only for keys not yet
        // set, so a user's filter choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        // Reset so that refreshDrawer lists no stations until this launch's list has been decoded.
        Station.count = 0;
        navigationDrawer = (NavigationDrawerFragment)
         getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer menu stays hidden until refreshDrawer has filled it.
        navigationDrawer.setMenuVisibility(false);

        drawerTitle = getString(R.string.loadingstationlist);

        loadAppInfo();

        needsRefresh =false;

        controlButton = (ImageView)findViewById(R.id.control_button_view);
        controlButton.setOnClickListener(playClickListener);

        Resources res = getResources();
        // Both flags come from resources, so they are fixed for each build; proxyEnabled decides
        // every proxy start and use below.
        android4Mode = res.getBoolean(R.bool.android4);
        proxyEnabled = res.getBoolean(R.bool.proxyEnable);

        fixErrorView = (TextView) findViewById(R.id.fix_this_error_view);
        fixErrorView.setOnClickListener(fixErrorClickListener);

        appVersionView = (TextView) findViewById(R.id.app_name_ver_view);
        appVersionView.setText(getResources().getString(R.string.PlayerName) + " " + versionName);

        lightButton = (ImageView)findViewById(R.id.light_button_view);
        lightButton.setOnClickListener(lightClickListener);

        errorViewHelper = new ErrorViewController(this);
        errorViewHelper.setViewVisibility(R.id.internet_error_view,View.GONE);

        playbackState = new StateController(this);
        networkState = new NetworkHelper(this);

        // The theme helper needs the light button, so it is created after the button is found.
        lightController =new ThemeSwitcher(this,lightButton);
        // The request is asynchronous; its response arrives later on the main thread and builds
        // the drawer, so nothing below waits for it.
        fetchStationList();

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Write perm_fav only on first run
        if (defaultPreferences.getString("perm_fav", " ")==" " ) {

            // This write also sets firstRun, which makes the default station play Def_url through
            // the proxy until the first resume from pause.
            Log.d("perm", "Write perm_fav");

            SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor prefsEditor = cPrefs.edit();
            prefsEditor.putString("perm_fav",
                    getString(R.string.Def_mid)+","+
                            getString(R.string.Def_name)+","+
                            getString(R.string.Def_url)+","+
                            getString(R.string.Def_genre)+","+
                            getString(R.string.Def_lang)+","+
                            getString(R.string.Def_kbps)+","+
                            getString(R.string.Def_wurl)+","+
                            getString(R.string.Def_country));

            prefsEditor.commit();
            firstRun =true;

        }

        // The last played station is restored first, otherwise the permanent one. The country
        // field is optional: a seven-field record such as "a,b,c,d,e,f,g" gets "INT".
        String previousSession=defaultPreferences.getString("last_played", " ");
        if (previousSession !=" ") {
            String[] parts = previousSession.split(",");
            stationId = parts[0];
            stationName = parts[1];
            stationUrl = parts[2];
            stationGenre = parts[3];
            stationLang = parts[4];
            stationKbps = parts[5];
            stationWebUrl = parts[6];
            try {
                stationCountry = parts[7];
            } catch(Exception e){
                stationCountry = "INT";
            }
        }else
        {
            String defStation=defaultPreferences.getString("perm_fav", " ");
            String[] parts = defStation.split(",");
            stationId = parts[0];
            stationName = parts[1];
            stationUrl = parts[2];
            stationGenre = parts[3];
            stationLang = parts[4];
            stationKbps = parts[5];
            stationWebUrl = parts[6];
            try{
            stationCountry = parts[7];
            } catch(Exception e){
              stationCountry = "INT";
            }
        }

        stationNameView = (TextView) findViewById(R.id.app_name_view);
        stationNameView.setText(stationName);
        webUrlView = (TextView) findViewById(R.id.dev_email_view);
        webUrlView.setText(stationWebUrl);
        kbpsView = (TextView) findViewById(R.id.kbps_view);
        kbpsView.setText(stationKbps + " kbps");

        serverFileName = getString(R.string.server_filename);
        favStreamUrl = stationUrl;
        nowPlayingTitle = stationName;

        // A missing "light_on" counts as true, so a first launch uses the light theme.
        if (defaultPreferences.getBoolean("light_on",true)) {
        lightMode =1;
        Log.d("MusicStream", "Light On!");
        lightController.applyLightTheme();

        } else {
            lightMode =0;
            Log.d("MusicStream", "Light Off!");
            lightController.applyDarkTheme();

        }

        activity = this;

        // With the proxy enabled it is started at creation; a failure is only printed, and later
        // playback starts try again.
        if (proxyEnabled) try {
            startProxy();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must come before showNotification, which calls create on the dialog builder.
        buildDialogs();
        showNotification();
        // Playback starts DISABLED, so play taps are ignored until the retry task changes the
        // state.
        playbackState.setState(StateController.DISABLED);

        // Both URLs start from the restored station, so the first stream plays it directly, and
        // proxyUrl stays null until a drawer tap.
        streamUrl=stationUrl;
        lastWorkingStreamUrl=stationUrl;
        Log.d("Oncreate","Before retryInternet streamURL:"+streamUrl);
        retryConnection();

        Log.d(logTag, buildDebugInfo());

        // Initialises the ads library with the app id from resources, then loads one banner
        // request into the layout's ad view.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu items and their cached references are set up only while the drawer is closed;
        // otherwise closeItem and favItem keep their earlier values.
        if (!navigationDrawer.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
                getMenuInflater().inflate(R.menu.fav, menu);
                getMenuInflater().inflate(R.menu.my, menu);
                setupActionBar();
                closeItem = menu.findItem(R.id.action_example);
                favItem = menu.findItem(R.id.action_fav);

            // The icons follow favState and lightMode first, then updateFavIcon may switch the
            // favorite icon to filled.
            if( favState == 1) {
                favItem.setIcon(R.drawable.ic_dfav);
            }
            else
            {
                favItem.setIcon(R.drawable.ic_efav);
            }
            if( lightMode ==1) {
                closeItem.setIcon(R.drawable.ic_close_black);
            }
            else
            {
                closeItem.setIcon(R.drawable.ic_close_white);
            }

                updateFavIcon();
            // Returning true makes the inflated menu show.
            return true;

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        // Tear-down releases the player and focus, cancels the retry task and stops the proxy.
        // Then every queued request is cancelled, since the filter returns true for each one.
        super.onDestroy();
        releasePlayer();

        try {
            // streamTask is null if no retry was ever started; the resulting exception is caught
            // and only printed.
            streamTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (proxy != null) {
            try {
                proxy.stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Stop the existing requests on the request queue before leaving the Activity
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("Volley", "request running: " + request.getTag().toString());

                return true; // return true for those requests to be stopped
            }
        });

        Log.d("MusicStream", "Destroyed Activity!");

    }

    /**
     * Builds a log message from the what and extra codes, then resets the player and shows the
     * error views. The code labels extra -11 and -1 both "Internet Died". Returning true marks the
     * error as handled, so MediaPlayer does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MP", "err What:" + what +" extra:"+extra);
        StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                if (extra == -11)
                sb.append("Internet Died");
                else if (extra == MediaPlayer.MEDIA_ERROR_IO)
                    sb.append("Stream URL Invalid");
                else if (extra == -1)
                sb.append("Internet Died");
                else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                    sb.append("Timeout");
                else {
                    sb.append("Unknown");
                }

                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sb.append("Not Valid for Progressive Playback");
                break;
            default:
                sb.append(" Non standard (");
                sb.append(what);
                sb.append(")");
        }
        sb.append(" ("+ what + ") ").append(extra);
        sb.append("\n\r " + buildDebugInfo());
        Log.e(logTag, sb.toString());
        // Reset returns the player to idle, so a later startPlayback can set a new source on it.
        mediaPlayer.reset();
        errorViewHelper.setTextAndVisibility(R.id.media_error_view,View.VISIBLE,errorViewHelper.mediaError(what, extra));
        // The firewall message is built from the URL that failed, for the user to check.
        errorViewHelper.setTextAndVisibility(R.id.firewall_error_view,View.VISIBLE,errorViewHelper.firewallError(streamUrl));
        errorViewHelper.setTextAndVisibility(R.id.fix_this_error_view,View.VISIBLE, getString(R.string.fix_this_link));
        errorViewHelper.setTextAndVisibility(R.id.extra_info_error_view,View.GONE, getString(R.string.extra_info));

        // The report has the form "_E"+version+"_"+what+"_U_"+trimmed URL; for example a
        // server-died error (what 100) gives "_E"+versionName+"_100_U_"+URL.
        String errorReport="_E"+versionName+"_"+what+"_U_"+streamUrl.trim();
        reportError(errorReport);
        // Only the default station is retried automatically; any other station falls back to
        // WAITING_FOR_PLAY, so the next play tap prepares it again.
        if (getString(R.string.Def_mid).equals(stationId)) {
        Log.d(logTag,"RR DEFAULT RETRYINGING");
        retryConnection();
        }else
        {
        Log.d(logTag,"RR NONDEFAULT STOP TRYING");
        playbackState.setState(StateController.WAITING_FOR_PLAY);
        }
        return true;
    }

    /**
     * Only buffering start and end change the state, to BUFFERING and back to PLAYING; every other
     * code is only logged. Returning true marks the info as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("MP", "What:" + what + " extra:"+extra);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Media Player Info: ");
            switch (what) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    // The code gives extra value 26 its own label; any other extra with this what
                    // is logged as unknown.
                    if (extra == 26)
                        sb.append("Error Handling Start");
                    else
                        sb.append("Unknown");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    sb.append("Start of Buffering");
                    playbackState.setState(StateController.BUFFERING);
                    break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    sb.append("End of Buffering");
                    playbackState.setState(StateController.PLAYING);
                    break;
                default:
                    sb.append(" Non standard (");
                    sb.append(what);
                    sb.append(")");
            }
            sb.append(" ("+ what + ") ").append(extra);
            Log.d(logTag, sb.toString());
        } catch (Exception e)
        {
        e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean returnValue = false;
        // The hardware menu key opens the preferences screen directly, and the key is reported as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent("net.dravera.infowars.listenlive.PREFS"));
            returnValue = true;

        } else returnValue = super.onKeyDown(keyCode, keyEvent);

        return returnValue;
    }

    /**
     * Settings marks the drawer for a rebuild and opens the preferences, returning true. Any other
     * item falls through to the parent's handling after any close or favorite action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
                needsRefresh = true;
                startActivity(new Intent("net.dravera.infowars.listenlive.PREFS"));
        }else
        {
            // Close does the same tear-down as onDestroy, also removing the notification, then
            // finishes the activity.
            if (id == R.id.action_example) {

                notificationManager.cancel(0);
                releasePlayer();
                cleanup();
                try {
                    streamTask.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (proxy != null) {
                    try {
                        proxy.stop();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        Log.d("Volley", "request running: " + request.getTag().toString());
                        return true; // return true for those requests to be stopped
                    }
                });
                Log.d("MusicStream", "Closed Activity!");
                super.onBackPressed();
                finish();
            }
            if (id == R.id.action_fav) {
                toggleFavorite();
            }

         handled = super.onOptionsItemSelected(item);

        }
    return handled;
    }

    /**
     * Focus is requested again because the prepare can finish after focus was lost; if it is
     * denied, the prepared player is left unstarted. On success it plays, hides every error view
     * and records the URL as the last working one.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        if (requestAudioFocus(this)) {
        try {
            Log.d(logTag, "Stream is prepared");
            playbackState.setState(StateController.PLAYING);
            mp.start();
            errorViewHelper.setViewVisibility(R.id.firewall_error_view,View.GONE);
            errorViewHelper.setViewVisibility(R.id.fix_this_error_view,View.GONE);
            errorViewHelper.setViewVisibility(R.id.extra_info_error_view,View.GONE);
            errorViewHelper.setViewVisibility(R.id.media_error_view,View.GONE);
            errorViewHelper.setViewVisibility(R.id.internet_error_view,View.GONE);
            lastWorkingStreamUrl = streamUrl;
        } catch (Exception e) {
             Log.d(logTag, "onPreparedException " + e);
             e.printStackTrace();
        }
    }
}

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the drawer on return from the preferences screen, because the filter entry and
        // the settings item set needsRefresh before opening it.
        refreshDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists the last URL that reached onPrepared each time the activity leaves the screen.
        saveLastWorkingUrl();
    }

    /**
     * Creates a fresh ProxyServer and runs init before start; an IOException from it passes to the
     * caller, and every shown caller only prints it.
     */
    void startProxy() throws IOException{
        proxy = new ProxyServer();
        proxy.init();
        proxy.start(this);
    }

    /**
     * Collects the kernel version, build number, SDK string, device, model and product for logs
     * and error reports.
     */
    String buildDebugInfo() {
        String debugInfo = "Debug Info:\n";
        debugInfo += " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        debugInfo += "\n OS API Level: " + Build.VERSION.SDK;
        debugInfo += "\n Device: " + Build.DEVICE;
        debugInfo += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        return debugInfo;
    }

    /**
     * Pauses the player only if it is playing, but sets PAUSED in every case, for example while
     * buffering; mediaPlayer must not be null when this is called.
     */
    public void pausePlayback(){
        //Main method for Pause call
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        try {
            playbackState.setState(StateController.PAUSED);
        }catch (Exception e) {
            Log.d(logTag, "pauseException " + e);
            e.printStackTrace();
        }
    }

    /**
     * A new task is created for every retry, since an AsyncTask instance can be executed only
     * once; the activity is passed as its argument.
     */
    public void retryConnection() {
        streamTask = (RetrieveUrlTask) new RetrieveUrlTask().execute(this);
    }

}
