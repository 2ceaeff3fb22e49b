/*
 * Hosts a ListView inside a DrawerLayout, ties it to the action bar's drawer toggle, and reports
 * picks to the attached activity through NavigationDrawerCallbacks. Order matters: onAttach stores
 * the activity as the callbacks, onCreate restores the last position and reports it at once,
 * onCreateView builds the list, and the activity must then call setUp to attach the drawer and
 * setStations to fill the list. Opening or closing the drawer invalidates the options menu, so
 * onCreateOptionsMenu reruns and shows the global menu and a station-count subtitle only while the
 * drawer is open.
 */
package net.dravera.infowars.listenlive;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class NavigationDrawerFragment extends Fragment{
    private NavigationDrawerFragment.NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Survives recreation through the selected_navigation_drawer_position key written in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentSelectedPosition = 0;
    private boolean fromSavedInstanceState;
    private boolean userLearnedDrawer;
    private boolean ready = false;
    /**
     * Set by setStationCount; updateSubtitle shows one less than this value.
     */
    private Integer stationCount = 0;

    /**
     * The count shown is stationCount minus one: 12 gives " <choose_from> 11 <station>", and any
     * count of 351 or more adds "(Max)", so 351 reads "350(Max)". Navigation mode 0 is the
     * standard, non-tabbed mode.
     */
    private void updateSubtitle() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(0);

        String chooseFrom = getResources().getString(R.string.choose_from);
        String station = getResources().getString(R.string.station);

        String subtitle;
        if(this.stationCount >= 351 ){
            subtitle=" " + chooseFrom + " " + String.valueOf(stationCount-1) + "(Max) " + station;
        } else{
            subtitle=" " + chooseFrom + " " + String.valueOf(stationCount-1) + " " +station;
        }

        actionBar.setSubtitle( subtitle);
    }
    private ActionBar getActionBarCompat(){
        return ((ActionBarActivity)this.getActivity()).getSupportActionBar();
    }

    /**
     * Called from onCreate before onCreateView and setUp, so the list and layout can still be null
     * there; the null checks let the position be stored and reported to the callbacks anyway.
     */
    private void selectItem(int position){
        this.currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }
    /**
     * Needs setUp to have run; before that drawerLayout is null.
     */
    public void closeDrawer(){
        this.drawerLayout.closeDrawer(this.fragmentContainerView);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout's root must be a ListView, as it is cast directly and returned as the
        // fragment's whole view.
        drawerListView = (ListView)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return drawerListView;
    }

    /**
     * Must run after the activity's content view exists, since fragmentId is looked up there as
     * the drawer's container view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.fragmentContainerView = this.getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        this.drawerToggle = new ActionBarDrawerToggle(this.getActivity(), this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The callbacks check isAdded() before touching the activity, so a drawer event after
                // detach does nothing.
                if(NavigationDrawerFragment.this.isAdded()){
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if(NavigationDrawerFragment.this.isAdded()){
                    NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        // The drawer opens by itself only on a fresh start for a user who has never opened it;
        // after recreation it keeps its restored state.
        if (!userLearnedDrawer&&!fromSavedInstanceState) {
            this.drawerLayout.openDrawer(this.fragmentContainerView);
        }
        // syncState is posted so it runs on a later pass of the UI thread rather than inside
        // setUp, and the indicator then matches the drawer's state at that time.
        this.drawerLayout.post(new Runnable() {
            public void run() {
                drawerToggle.syncState();
            }
        });
        // Without this listener the toggle's onDrawerOpened and onDrawerClosed above would never
        // run, and the menu would not be rebuilt on open or close.
        this.drawerLayout.setDrawerListener(this.drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failing cast is rethrown with a message naming the interface the host activity
            // must implement.
            this.callbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored value the drawer is not learned yet, so setUp opens it once by itself.
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            this.currentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            this.fromSavedInstanceState = true;
        }
        // Reports the restored position, or the default 0, to the callbacks as soon as the
        // fragment is created.
        this.selectItem(this.currentSelectedPosition);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again after each invalidation from the drawer toggle; while the drawer is closed no
        // items are added here and the subtitle is left as it was.
        if (this.drawerLayout != null && this.isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            updateSubtitle();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    public void setStationCount(Integer stationCount){
        this.stationCount = stationCount;
    }
    /**
     * Needs onCreateView to have run. A new adapter drops the old check, so the saved position is
     * checked again; rows are styled with the action bar's themed context.
     */
    public void setStations(String[] items){
        this.drawerListView.setAdapter(new ArrayAdapter<String>(
                    this.getActionBarCompat().getThemedContext(),
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    items));
        this.drawerListView.setItemChecked(currentSelectedPosition, true);
    }
    public boolean isDrawerOpen() {
        // False until setUp has supplied a layout.
        return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(this.fragmentContainerView);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press that opens or closes the drawer; other items
        // fall through to the default handling. Needs setUp, which creates drawerToggle.
        return this.drawerToggle.onOptionsItemSelected(item)?true:super.onOptionsItemSelected(item);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops calling into an activity that is gone.
        this.callbacks =null;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        this.setHasOptionsMenu(true);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", this.currentSelectedPosition);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its drawer indicator for the new configuration.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
