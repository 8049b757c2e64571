package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Views and cameras from the start against the stand-in: the tree, all cameras, search, the view filter, a view's grid. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Also used by other tests in the package to get a logged-in hub.
     */
    static MainSpinnerActivity openHub(String user, String password) throws Exception {
        storeServer(RuntimeEnvironment.getApplication(), "Office", user, password);
        return openHub2();
    }

    /** Starts the app, which logs in to the server used last. */
    private static MainSpinnerActivity openHub2() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Intent hub = waitForStarted(list, MainSpinnerActivity.class);
        // The hub is built with the intent the server list started, so it opens as the app would
        // after login.
        return Robolectric.buildActivity(MainSpinnerActivity.class, hub).setup().get();
    }

    /** The resumed screen of this type on the tab, or null. */
    private static <T extends Fragment> T shown(MainSpinnerActivity hub, int tab, Class<T> type) {
        // The hub's content fragment; its child fragments are the tab pages.
        Fragment views = hub.getSupportFragmentManager().findFragmentById(com.velvoza.mobile.R.id.mainDrawerActivityContent);
        for (Fragment page : views.getChildFragmentManager().getFragments()) {
            String mode = page.getArguments().getString("ContainerMode");
            // A page's ContainerMode maps to its tab by its place in the list: "" is tab 0,
            // CamerasList 1, CamerasGrid 2, BookmarksList 3. Any other mode gives -1 and matches
            // no tab.
            if (Arrays.asList("", "CamerasList", "CamerasGrid", "BookmarksList").indexOf(mode) == tab) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    // Only a resumed child counts, so screens left on the back stack are skipped.
                    if (type.isInstance(child) && child.isResumed()) {
                        return type.cast(child);
                    }
                }
            }
        }
        return null;
    }

    /** The list shown on the tab, once it has loaded. */
    private static ListFragment shownList(MainSpinnerActivity hub, int tab) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        ListFragment[] shown = {null};
        waitUntil(() -> {
            shown[0] = shown(hub, tab, ListFragment.class);
            // Waits for a non-empty adapter, so a tab whose list stays empty makes waitUntil give
            // up.
            return shown[0] != null && shown[0].getListAdapter() != null && !shown[0].getListAdapter().isEmpty();
        });
        return shown[0];
    }

    private static List<String> titles(ListFragment list) {
        ArrayList<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row of these lists is a ListDataItem.
            titles.add(((ListDataItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void click(ListFragment list, String title) {
        // The click is by title; a title not in the list gives position -1.
        int position = titles(list).indexOf(title);
        ListView view = list.getListView();
        view.performItemClick(view, position, position);
        // Runs the fragment transaction the click queued, so the next shownList sees the new
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersViewsAndAllCameras() throws Exception {
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");

        ListFragment root = shownList(hub, 0);
        assertEquals(Arrays.asList("Building", "Outdoor", "Private"), titles(root));
        click(root, "Private");
        // The same tab now shows the folder's content in place of the root.
        ListFragment privateFolder = shownList(hub, 0);
        assertEquals(Arrays.asList("Favourites"), titles(privateFolder));
        click(privateFolder, "Favourites");
        assertEquals(Arrays.asList("My cameras"), titles(shownList(hub, 0)));

        hub.onBackPressed();
        hub.onBackPressed();
        // Two Backs undo both folder clicks; idling lets the back stack pop before the root is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Building", "Outdoor", "Private"), titles(shownList(hub, 0)));

        List<String> cameras = titles(shownList(hub, 1));
        // Sorted because the test checks membership, not the order the tab lists them in.
        cameras.sort(null);
        assertEquals(Arrays.asList("Entrance", "Loading dock", "Lobby", "Parking lot", "Warehouse"), cameras);
    }

    /** The rows of the search results, headers left out. */
    private static List<String> results(SearchFragment search) {
        ArrayList<String> found = new ArrayList<>();
        ListAdapter adapter = search.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListDataItem item = (ListDataItem) adapter.getItem(i);
            // Header rows of type TITLE are skipped, so only matching items remain.
            if (item.getType() != ListDataItem.ItemType.TITLE) {
                found.add(item.getTitle());
            }
        }
        return found;
    }

    @Test
    public void searchesByNameAndKeywordKeepsTheLastFiveAndShowsWhenNothingMatches() throws Exception {
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");
        shownList(hub, 0);
        // Opens search from the menu; its fragment appears on tab 0.
        shadowOf(hub).clickMenuItem(com.velvoza.mobile.R.id.item_search);
        SearchView searchView = hub.findViewById(com.velvoza.mobile.R.id.search_widget);
        SearchFragment[] search = {null};
        waitUntil(() -> {
            search[0] = shown(hub, 0, SearchFragment.class);
            return search[0] != null && search[0].getListAdapter() != null;
        });

        // Not submitted: results follow the query as it is typed.
        searchView.setQuery("lob", false);
        waitUntil(() -> results(search[0]).equals(Arrays.asList("Lobby")));
        // "ptz" matches neither camera's name, so both are found by keyword.
        searchView.setQuery("ptz", false);
        waitUntil(() -> results(search[0]).containsAll(Arrays.asList("Parking lot", "Warehouse")) && results(search[0]).size() == 2);
        searchView.setQuery("no such camera", false);
        waitUntil(() -> results(search[0]).isEmpty());
        EmptyView empty = search[0].getView().findViewById(android.R.id.empty);
        // When nothing matches, the empty view shows the no-results state rather than plain
        // emptiness.
        assertEquals(EmptyView.State.NO_SEARCH_RESULTS, empty.getState());

        for (String query : new String[]{"Entrance", "Lobby", "Warehouse", "Parking lot", "Loading dock", "Entrance"}) {
            // Submitted queries go into the history; the unsubmitted ones above do not.
            searchView.setQuery(query, true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Newest first, at most five: the second "Entrance" moves to the front instead of
        // repeating, and the five most recent remain.
        assertEquals(Arrays.asList("Entrance", "Loading dock", "Parking lot", "Warehouse", "Lobby"), app.getSearchHistory());
    }

    @Test
    public void aViewUncheckedInTheFilterIsHiddenAlsoAfterARestart() throws Exception {
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");
        shownList(hub, 0);
        shadowOf(hub).clickMenuItem(com.velvoza.mobile.R.id.item_filter);
        waitUntil(() -> shown(hub, 0, FilterViewsFragment.class) != null
                && shown(hub, 0, FilterViewsFragment.class).getListAdapter() != null);
        FilterViewsFragment filter = shown(hub, 0, FilterViewsFragment.class);
        int outdoor = titles(filter).indexOf("Outdoor");
        // Every view starts checked, i.e. shown.
        assertTrue(filter.getListView().isItemChecked(outdoor));
        // the row shows it checked, and unchecked once tapped
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = filter.getListView().getChildAt(outdoor).findViewById(com.velvoza.mobile.R.id.checkbox);
        assertTrue(box.isChecked());
        // Clicking the row toggles its checkbox off.
        filter.getListView().performItemClick(filter.getListView().getChildAt(outdoor), outdoor, outdoor);
        assertFalse(box.isChecked());
        // Leaves the list view's own checked state for Outdoor cleared before saving.
        filter.getListView().setItemChecked(outdoor, true);
        filter.getListView().setItemChecked(outdoor, false);
        shadowOf(hub).clickMenuItem(com.velvoza.mobile.R.id.item_save_changes);
        shadowOf(Looper.getMainLooper()).idle();
        // After saving, the tree's root lists only the views still checked.
        waitUntil(() -> shown(hub, 0, ItemsListFragment.class) != null
                && titles(shown(hub, 0, ItemsListFragment.class)).equals(Arrays.asList("Building", "Private")));

        // Ends the connections so openHub2 logs in anew, like a restart; the filter must then come
        // from what was saved.
        ConnectionManager.disconnectAll();
        MainSpinnerActivity restarted = openHub2();
        assertEquals(Arrays.asList("Building", "Private"), titles(shownList(restarted, 0)));
    }

    @Test
    public void theFiltersCloseButtonClosesIt() throws Exception {
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");
        shownList(hub, 0);
        shadowOf(hub).clickMenuItem(com.velvoza.mobile.R.id.item_filter);
        waitUntil(() -> shown(hub, 0, FilterViewsFragment.class) != null);
        Toolbar toolbar = hub.findViewById(com.velvoza.mobile.R.id.action_bar);
        // Clicks every ImageButton in the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The filter is gone, the full list is back and the hub keeps running.
        assertEquals(null, shown(hub, 0, FilterViewsFragment.class));
        assertEquals(Arrays.asList("Building", "Outdoor", "Private"), titles(shownList(hub, 0)));
        assertFalse(hub.isFinishing());
    }

    /** Opens the view from the top of the tree as a grid; its cells, once each shows a picture or the connection loss. */
    static CameraGridFragment openGrid(MainSpinnerActivity hub, String... path) throws Exception {
        for (String title : path) {
            click(shownList(hub, 0), title);
        }
        CameraGridFragment[] grid = {null};
        // Once the last folder click opens a view, the grid replaces the hub's content fragment.
        waitUntil(() -> {
            Fragment content = hub.getSupportFragmentManager().findFragmentById(com.velvoza.mobile.R.id.mainDrawerActivityContent);
            grid[0] = content instanceof CameraGridFragment ? (CameraGridFragment) content : null;
            // cellViews is null or empty until the grid has built its cells.
            if (grid[0] == null || grid[0].cellViews == null || grid[0].cellViews.length == 0) {
                return false;
            }
            for (View cell : grid[0].cellViews) {
                // A cell is done when its image holds a BitmapDrawable or its message text is
                // visible.
                if (!(((ImageView) cell.findViewById(com.velvoza.mobile.R.id.grid_item_image)).getDrawable() instanceof BitmapDrawable)
                        && cell.findViewById(com.velvoza.mobile.R.id.grid_item_text).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        return grid[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aViewOpensAsAGridOfLiveCellsAndACameraThatStoppedShowsTheConnectionLoss() throws Exception {
        // a server without co-branding: the grid's cells have no logo to show
        standIn.restart(ServerListActivityTest.dataWith("Name=\"Loading dock\"", "Name=\"Loading dock\" Connected=\"No\"",
                "Name=\"CoBranding\" Value=\"Yes\"", "Name=\"CoBranding\" Value=\"No\""));
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");

        CameraGridFragment grid = openGrid(hub, "Building", "Ground floor");
        List<String> shown = new ArrayList<>();
        for (View cell : grid.cellViews) {
            TextView title = cell.findViewById(com.velvoza.mobile.R.id.grid_item_title);
            TextView message = cell.findViewById(com.velvoza.mobile.R.id.grid_item_text);
            // Each cell reads as "title: message" when a message shows, otherwise "title:
            // picture".
            shown.add(title.getText() + ": " + (message.getVisibility() == View.VISIBLE ? message.getText() : "picture"));
        }
        assertEquals(Arrays.asList("Lobby: picture", "Warehouse: picture", "Loading dock: Connection lost"), shown);

        // Back returns to the folder the view was opened from, with the section's tabs
        hub.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hub.isFinishing());
        assertEquals(Arrays.asList("Ground floor"), titles(shownList(hub, 0)));
        // The hub's views tabs are back, all four of them.
        assertEquals(4, ((TabLayout) hub.findViewById(com.velvoza.mobile.R.id.views_tabs)).getTabCount());
    }

    @Test
    public void theCameraGridTabShowsEveryCamerasLiveCellUnderTheTabs() throws Exception {
        MainSpinnerActivity hub = openHub("admin", "Velvoza1");
        shownList(hub, 0);
        ((TabLayout) hub.findViewById(com.velvoza.mobile.R.id.views_tabs)).getTabAt(2).select();
        waitUntil(() -> {
            GridAllCamerasFragment grid = shown(hub, 2, GridAllCamerasFragment.class);
            // Exactly five cells, one for each camera, each showing a picture.
            if (grid == null || grid.cellViews == null || grid.cellViews.length != 5) {
                return false;
            }
            for (View cell : grid.cellViews) {
                if (!(((ImageView) cell.findViewById(com.velvoza.mobile.R.id.grid_item_image)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(hub.findViewById(com.velvoza.mobile.R.id.views_tabs).isShown());
    }

    @Test
    public void withVideoDiagnosticsEachCellShowsItsFramesAndTheirOverlay() throws Exception {
        // Turns on the video diagnostics overlay before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("VideoDiagnosticsOverlay", true).commit();
        CameraGridFragment grid = openGrid(openHub("admin", "Velvoza1"), "Outdoor");
        for (View cell : grid.cellViews) {
            // Each cell's overlay reports the codec of the frames it receives.
            waitUntil(() -> "Codec: JPEG".equals(((TextView) cell.findViewById(com.velvoza.mobile.R.id.videoOverlay_codec)).getText().toString()));
        }
    }

    @Test
    public void aGridLeftWhileItRequestsItsStreamsKeepsNone() throws Exception {
        storeServer(RuntimeEnvironment.getApplication(), "Office", "admin", "Velvoza1");
        Intent started = waitForStarted(Robolectric.buildActivity(ServerListActivity.class).setup().get(), MainSpinnerActivity.class);
        ActivityController<MainSpinnerActivity> hub = Robolectric.buildActivity(MainSpinnerActivity.class, started).setup();
        click(shownList(hub.get(), 0), "Building");
        click(shownList(hub.get(), 0), "Ground floor");
        // as soon as its cells are built the grid requests their streams: Back, and the hub ends as the phone ends it
        for (int i = 0; i < 10000 && !(hub.get().getSupportFragmentManager().findFragmentById(com.velvoza.mobile.R.id.mainDrawerActivityContent)
                instanceof CameraGridFragment grid && grid.cellViews.length == 3); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Leaves the grid at once, while its stream requests may still be under way.
        hub.get().onBackPressed();
        hub.pause().stop().destroy();
        // Passes only once the server is sending on no channel, so no stream requested by the grid
        // is left open.
        waitUntil(() -> standIn.server.sendingChannels() == 0);
    }
}
