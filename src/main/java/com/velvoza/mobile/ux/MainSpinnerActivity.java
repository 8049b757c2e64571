/*
 * Builds its drawer from the connection session. addSection appends a section id and its title
 * together, so a drawer row's position indexes both sectionIds and the adapter. showSection swaps
 * the content fragment for the chosen id and remembers it in shownSection, which is used for
 * titles and saved with the state. Fragments shown here call back through public methods:
 * setToolbarMode and setToolbarTitle for the toolbar, accept for messages, and
 * startConnectionSession and stopConnectionSession for the keep-alive timer. Back first asks the
 * views section's shown tab to go up a level. The nested ViewsFragment builds its tabs as
 * ContainerFragments keyed by a mode string.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.callbacks.StringCallback;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The hub after login: a drawer of the sections of the server and the open section beside it.
 * Extra "StartupSpinnerItemId" chooses the first section.
 */
public class MainSpinnerActivity extends LocalizedActivity implements FilterChangeListener, StringCallback {
    /** What the toolbar's navigation button shows and does. */
    public enum ToolbarMode {
        /**
         * Only DEFAULT keeps the drawer indicator; the others show a back or close button that
         * acts as Back, and SEARCH also shows the search widget.
         */
        DEFAULT, INDICATOR_BACK_ARROW, INDICATOR_CLOSE_ICON, SEARCH
    }


    /**
     * These are section ids, not drawer rows. A section the server lacks is left out of the
     * drawer, so rows shift while the ids stay the same.
     */
    public static final int SECTION_VIEWS = 0;
    public static final int SECTION_OUTPUTS_AND_EVENTS = 1;
    public static final int SECTION_VIDEO_PUSH = 2;
    public static final int SECTION_ALARMS = 3;
    public static final int SECTION_INVESTIGATIONS = 4;
    // what a notification of an access control event opens (MainApplication.openAlarmFromPush)
    public static final int SECTION_ACCESS_CONTROL = 6;

    // A session is kept alive while a section is shown, with a ping this often.
    private static final long KEEP_ALIVE_MILLIS = 30000;

    /**
     * Parallel to the drawer's titles: entry i is the id of drawer row i.
     */
    private final ArrayList<Integer> sectionIds = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Timer sessionTimer;
    private ToolbarMode toolbarMode = ToolbarMode.DEFAULT;
    /**
     * Saved across recreation, and used to find the section's title when the back stack empties.
     */
    private int shownSection = SECTION_VIEWS;
    /** The snackbar a section shows now, if any. */
    public Snackbar currentSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_spinner);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer; syncState draws the
        // indicator for the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // the close or back button that replaces the drawer's goes back
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());

        ArrayList<String> names = new ArrayList<>();
        addSection(names, SECTION_VIEWS, R.string.section_views);
        // Each optional section needs a session that supports it; with no session, only the views
        // section is offered.
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsOutputsAndEvents()) {
            addSection(names, SECTION_OUTPUTS_AND_EVENTS, R.string.section_outputs_and_events);
        }
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsVideoPush()) {
            addSection(names, SECTION_VIDEO_PUSH, R.string.tab_videoPush);
        }
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsAlarms()) {
            addSection(names, SECTION_ALARMS, R.string.section_alarms);
        }
        // Investigations show if the server supports either investigations or exports.
        if (getMainApplication().getConnectionSession() != null && (getMainApplication().getConnectionSession().supportsInvestigations()
                || getMainApplication().getConnectionSession().supportsExports())) {
            addSection(names, SECTION_INVESTIGATIONS, R.string.section_investigations);
        }
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsAccessControl()) {
            addSection(names, SECTION_ACCESS_CONTROL, R.string.section_access_control);
        }
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // The row's position indexes sectionIds, which addSection kept in step with the
            // titles.
            showSection(sectionIds.get(position));
            drawerLayout.closeDrawers();
        });
        // Back from a section's grid or details shows the section's title again
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // The title is the adapter entry at the shown id's index in sectionIds, which is
                // its drawer row.
                setToolbarTitle((String) drawerList.getAdapter().getItem(sectionIds.indexOf(shownSection)));
            }
        });

        // On a first start the content fragment is created; after a recreation the manager
        // restores it, and only the section id is read back.
        if (savedInstanceState == null) {
            int startSection = getIntent().getIntExtra("StartupSpinnerItemId", SECTION_VIEWS);
            // An id the drawer lacks, such as the alarms on a server without them, falls back to
            // the views.
            showSection(sectionIds.contains(startSection) ? startSection : SECTION_VIEWS);
        } else {
            shownSection = savedInstanceState.getInt("ShownSection", SECTION_VIEWS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so titles keep matching the section after a recreation.
        outState.putInt("ShownSection", shownSection);
    }

    /** The connection-lost dialog and the server's banner show over the hub while it is shown. */
    @Override
    protected void onResume() {
        super.onResume();
        ConnectionBannerManager.getInstance(this).attach(this);
        // the current activity: a view's grid adds its audio icons only under the hub (GridFragment)
        getMainApplication().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionBannerManager.getInstance(this).detach();
        // Cleared only while it still points at this hub, leaving any other screen's registration
        // alone.
        if (getMainApplication().getCurrentActivity() == this) {
            getMainApplication().setCurrentActivity(null);
        }
    }

    private void addSection(ArrayList<String> names, int sectionId, int nameId) {
        // Both lists grow together, so index i of one matches index i of the other.
        sectionIds.add(sectionId);
        names.add(getString(nameId));
    }

    private void showSection(int sectionId) {
        shownSection = sectionId;
        // a grid or details opened in the section before are left
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switch (sectionId) {
            case SECTION_OUTPUTS_AND_EVENTS:
                getSupportActionBar().setTitle(getString(R.string.section_outputs_and_events));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, new OutputsAndEventsFragment()).commit();
                return;
            case SECTION_VIDEO_PUSH:
                getSupportActionBar().setTitle(getString(R.string.tab_videoPush));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, new VideoPushFragment()).commit();
                return;
            case SECTION_ALARMS:
                // The alarm the hub was started for (a notification's) opens once, not again later
                AlarmsFragment alarms = new AlarmsFragment();
                // Null when the hub was not started from a notification. Removing the extra means
                // a later showing of the alarms passes null.
                alarms.setPendingAlarmId(getIntent().getStringExtra("alarmId"));
                getIntent().removeExtra("alarmId");
                getSupportActionBar().setTitle(getString(R.string.section_alarms));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, alarms).commit();
                return;
            case SECTION_INVESTIGATIONS:
                getSupportActionBar().setTitle(getString(R.string.section_investigations));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, new InvestigationListFragment()).commit();
                return;
            case SECTION_ACCESS_CONTROL:
                // the access request a notification was for opens once
                AccessControlFragment accessControl = new AccessControlFragment();
                // Reads the same alarmId extra as the alarms section, so whichever of the two
                // opens first consumes it.
                accessControl.setPendingItemId(getIntent().getStringExtra("alarmId"));
                getIntent().removeExtra("alarmId");
                setToolbarTitle(getString(R.string.section_access_control));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, accessControl).commit();
                return;
        }
        // Any other id, SECTION_VIEWS included, shows the views tabs.
        Fragment fragment = new ViewsFragment();
        getSupportActionBar().setTitle(getString(R.string.section_views));
        getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside DEFAULT the home button is the back or close button, so it goes back instead of
        // toggling the drawer.
        if (toolbarMode != ToolbarMode.DEFAULT && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // In DEFAULT the toggle opens or closes the drawer and consumes the click.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** DEFAULT shows the drawer's button; the other modes a button that goes back. */
    public void setToolbarMode(ToolbarMode mode) {
        toolbarMode = mode;
        // In every mode but DEFAULT, the home-as-up indicator replaces the drawer indicator.
        drawerToggle.setDrawerIndicatorEnabled(mode == ToolbarMode.DEFAULT);
        // Up is enabled in every mode; while the drawer indicator is on, the toggle draws it
        // instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (mode == ToolbarMode.INDICATOR_CLOSE_ICON) {
            getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        } else if (mode != ToolbarMode.DEFAULT) {
            // Null brings back the theme's default up arrow, replacing a close icon set earlier.
            getSupportActionBar().setHomeAsUpIndicator(null);
        }
        findViewById(R.id.search_widget).setVisibility(mode == ToolbarMode.SEARCH ? View.VISIBLE : View.GONE);
        // Redraws the navigation button after the indicator change.
        drawerToggle.syncState();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        // GONE when not loading, so the progress takes no toolbar space.
        findViewById(R.id.toolbar_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** A message of the section shown (a bookmark deleted, refused, ...). */
    @Override
    public void accept(String message) {
        SnackbarUtilsKt.showSnackbarMessage(this, message);
    }

    public boolean isDrawerLayoutPresent() {
        // False only before onCreate or when the layout has no drawer; closeDrawer would fail
        // then.
        return drawerLayout != null;
    }

    /** Closes the drawer before a screen opened from it replaces the content. */
    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /** Pings the server while a section is shown, so that the session stays open. */
    public void startConnectionSession() {
        // Any running timer is cancelled first, so repeated calls never leave two timers pinging.
        stopConnectionSession();
        final MainApplication app = getMainApplication();
        // The Timer's own thread runs the ping away from the UI thread: the first after 30 s, then
        // every 30 s.
        sessionTimer = new Timer("Connection session");
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The result is not used; the request itself is the ping.
                app.isServerReachable();
            }
        }, KEEP_ALIVE_MILLIS, KEEP_ALIVE_MILLIS);
    }

    public void stopConnectionSession() {
        if (sessionTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start makes a new one.
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    /** The video push section keeps the session open too: its frames do not go over the command channel. */
    public void onVideoPushResumed() {
        startConnectionSession();
    }

    public void onVideoPushPaused() {
        stopConnectionSession();
    }

    @Override
    public void onBackPressed() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
        // The views section's shown tab goes up one level first. Only when it is at its top does
        // Back do the default: pop the back stack or close the hub.
        if (content instanceof ViewsFragment && ((ViewsFragment) content).goBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The views of the server in tabs: the folder tree, all cameras as a list and as a grid (when
     * the server has the all-cameras view) and the bookmarks (when it supports them), each tab a
     * ContainerFragment.
     */
    public static class ViewsFragment extends Fragment {
        /**
         * Parallel lists: position i gives the ContainerMode argument and the tab title of page i.
         */
        private final ArrayList<String> modes = new ArrayList<>();
        private final ArrayList<String> titles = new ArrayList<>();
        private ViewPager pager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.views_pager, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            MainApplication.ConnectionSession session = ((MainApplication) requireActivity().getApplication()).getConnectionSession();
            // the view is made again when Back returns from a grid or details opened over it
            modes.clear();
            titles.clear();
            // The first tab, with an empty mode, is the folder tree.
            addTab("", R.string.title_views);
            if (session != null && session.hasAllCamerasView()) {
                addTab("CamerasList", R.string.view_title_allcameras);
                addTab("CamerasGrid", R.string.tab_camera_grid);
            }
            if (session != null && session.supportsBookmarks()) {
                addTab("BookmarksList", R.string.tab_bookmarks);
            }
            pager = view.findViewById(R.id.views_pager);
            // With this behaviour the pager passes user-visible hints to its pages as the user
            // moves between tabs.
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
                @Override
                public Fragment getItem(int position) {
                    Bundle args = new Bundle();
                    // Pages are created by position when the pager needs them; the mode argument
                    // tells each ContainerFragment which tab it is.
                    args.putString("ContainerMode", modes.get(position));
                    ContainerFragment page = new ContainerFragment();
                    page.setArguments(args);
                    return page;
                }

                @Override
                public int getCount() {
                    return modes.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles.get(position);
                }
            });
            ((TabLayout) view.findViewById(R.id.views_tabs)).setupWithViewPager(pager);
        }

        private void addTab(String mode, int titleId) {
            modes.add(mode);
            titles.add(getString(titleId));
        }

        /** Goes one level back in the shown tab; false when it is at its top. */
        boolean goBack() {
            // The child manager can hold more pages than the shown one, such as the neighbours the
            // pager keeps, so the visible one is picked.
            for (Fragment page : getChildFragmentManager().getFragments()) {
                if (page instanceof ContainerFragment && ((ContainerFragment) page).isUserVisible()) {
                    // Its answer is returned as it is: true when it went up a level, false at its
                    // top.
                    return ((ContainerFragment) page).goUpOneLevel();
                }
            }
            // With no visible container page, Back is left to the activity.
            return false;
        }
    }
}
