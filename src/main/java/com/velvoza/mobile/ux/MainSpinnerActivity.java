package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The hub after login: a drawer of the sections of the server and the open section beside it.
 * Extra "StartupSpinnerItemId" chooses the first section.
 */
public class MainSpinnerActivity extends LocalizedActivity implements FilterChangeListener {
    /** What the toolbar's navigation button shows and does. */
    public enum ToolbarMode {
        DEFAULT, INDICATOR_BACK_ARROW, INDICATOR_CLOSE_ICON, SEARCH
    }


    public static final int SECTION_VIEWS = 0;
    public static final int SECTION_OUTPUTS_AND_EVENTS = 1;
    public static final int SECTION_VIDEO_PUSH = 2;

    // A session is kept alive while a section is shown, with a ping this often.
    private static final long KEEP_ALIVE_MILLIS = 30000;

    private final ArrayList<Integer> sectionIds = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Timer sessionTimer;
    private ToolbarMode toolbarMode = ToolbarMode.DEFAULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_spinner);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ArrayList<String> names = new ArrayList<>();
        addSection(names, SECTION_VIEWS, R.string.section_views);
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsOutputsAndEvents()) {
            addSection(names, SECTION_OUTPUTS_AND_EVENTS, R.string.section_outputs_and_events);
        }
        if (getMainApplication().getConnectionSession() != null
                && getMainApplication().getConnectionSession().supportsVideoPush()) {
            addSection(names, SECTION_VIDEO_PUSH, R.string.tab_videoPush);
        }
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            showSection(sectionIds.get(position));
            drawerLayout.closeDrawers();
        });

        if (savedInstanceState == null) {
            int startSection = getIntent().getIntExtra("StartupSpinnerItemId", SECTION_VIEWS);
            showSection(sectionIds.contains(startSection) ? startSection : SECTION_VIEWS);
        }
    }

    /** The connection-lost dialog and the server's banner show over the hub while it is shown. */
    @Override
    protected void onResume() {
        super.onResume();
        ConnectionBannerManager.getInstance(this).attach(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionBannerManager.getInstance(this).start();
    }

    private void addSection(ArrayList<String> names, int sectionId, int nameId) {
        sectionIds.add(sectionId);
        names.add(getString(nameId));
    }

    private void showSection(int sectionId) {
        switch (sectionId) {
            case SECTION_OUTPUTS_AND_EVENTS:
                getSupportActionBar().setTitle(getString(R.string.section_outputs_and_events));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, new OutputsAndEventsFragment()).commit();
                return;
            case SECTION_VIDEO_PUSH:
                getSupportActionBar().setTitle(getString(R.string.tab_videoPush));
                getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, new VideoPushFragment()).commit();
                return;
        }
        Fragment fragment = new ViewsFragment();
        getSupportActionBar().setTitle(getString(R.string.section_views));
        getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (toolbarMode != ToolbarMode.DEFAULT && item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** DEFAULT shows the drawer's button; the other modes a button that goes back. */
    public void setToolbarMode(ToolbarMode mode) {
        toolbarMode = mode;
        drawerToggle.setDrawerIndicatorEnabled(mode == ToolbarMode.DEFAULT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (mode == ToolbarMode.INDICATOR_CLOSE_ICON) {
            getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        } else if (mode != ToolbarMode.DEFAULT) {
            getSupportActionBar().setHomeAsUpIndicator(null);
        }
        drawerToggle.syncState();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        findViewById(R.id.toolbar_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public boolean isDrawerLayoutPresent() {
        return drawerLayout != null;
    }

    /** Closes the drawer before a screen opened from it replaces the content. */
    public void createDialog() {
        drawerLayout.closeDrawers();
    }

    /** Pings the server while a section is shown, so that the session stays open. */
    public void startConnectionSession() {
        stopConnectionSession();
        final MainApplication app = getMainApplication();
        sessionTimer = new Timer("Connection session");
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                app.isServerReachable();
            }
        }, KEEP_ALIVE_MILLIS, KEEP_ALIVE_MILLIS);
    }

    public void stopConnectionSession() {
        if (sessionTimer != null) {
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

    /** The views of the server, by name. */
    public static class ViewsFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            MainApplication app = (MainApplication) requireActivity().getApplication();
            ArrayList<String> names = new ArrayList<>();
            if (app.getConnectionSession() != null) {
                for (Command.SubItem view : app.getConnectionSession().getViewGroups()) {
                    names.add(view.getType());
                }
            }
            setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        }
    }
}
