/*
 * Drives the outputs-and-events screens end to end under Robolectric. Each test logs in through
 * ServerListActivity with the server stored in start, then reaches either the hub's drawer section
 * or one camera's OutputsActivity. It reads the row titles from the list adapter and taps a row by
 * title. Triggers are checked against the log kept by the StandInRule server, and they appear
 * there only after the confirmation dialog's positive button is clicked.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Outputs and events against the stand-in server: the hub's section and one camera's outputs. */
@RunWith(RobolectricTestRunner.class)
public class OutputsAndEventsTest {
    /**
     * The rule provides standIn.server, whose triggers() list records each trigger the app sends,
     * one entry per request.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stored before every test so that building ServerListActivity logs in and starts
        // MainSpinnerActivity, which waitForStarted waits for.
        storeServer(app, "Office", "admin", "Velvoza1");
    }

    @Test
    public void listsTheOutputsAndEvents() throws Exception {
        ListView list = openSection();
        // Group headers such as "Outputs", "Doors" and "Events" are rows of the adapter too, so
        // they appear in order among the items they head.
        assertEquals(Arrays.asList("Outputs", "Doors", "Entrance door lock", "Loading dock gate", "Lights",
                "Parking lot floodlight", "Other outputs", "Siren", "Events", "Alerts", "Intruder alert",
                "Evacuation drill", "Shift change"), titles(list.getAdapter()));
    }

    @Test
    public void triggersAnOutputAfterTheConfirmation() throws Exception {
        ListView list = openSection();
        click(list, "Siren");
        // Tapping only opens the confirmation dialog, so the server log must still be empty here.
        assertTrue(standIn.server.triggers().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Output triggers are logged as the user, the command, the name and "-> On"; the log must
        // hold exactly this one entry.
        waitUntil(() -> standIn.server.triggers().equals(Arrays.asList("admin TriggerOutput Siren -> On")));
    }

    @Test
    public void triggersAnEvent() throws Exception {
        ListView list = openSection();
        click(list, "Shift change");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> standIn.server.triggers().equals(Arrays.asList("admin TriggerEvent Shift change")));
    }

    @Test
    public void listsAndTriggersTheOutputsOfOneCamera() throws Exception {
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        FullScreenActivity entrance = FullScreenActivityTest.open(waitForStarted(serverList, MainSpinnerActivity.class), 0, "Outdoor");
        Menu menu = ((Toolbar) entrance.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.item_outputs).isVisible());
        // Robolectric only records the started Intent, so the outputs screen is built by hand from
        // the Intent that waitForStarted returns.
        menu.performIdentifierAction(R.id.item_outputs, 0);
        OutputsActivity outputs = Robolectric.buildActivity(OutputsActivity.class, waitForStarted(entrance, OutputsActivity.class)).setup().get();
        ListView list = outputs.findViewById(R.id.outpust_list_view);
        // The outputs load asynchronously, so the list is empty until the server answers.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // Only the one camera's outputs are listed, which here is just its door lock under its two
        // headers.
        assertEquals(Arrays.asList("Outputs", "Doors", "Entrance door lock"), titles(list.getAdapter()));

        click(list, "Entrance door lock");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> standIn.server.triggers().equals(Arrays.asList("admin TriggerOutput Entrance door lock -> On")));
    }

    /** Logs in, opens the hub and its "Outputs and events" section from the drawer; its list once loaded. */
    private ListView openSection() throws Exception {
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Intent hubIntent = waitForStarted(serverList, MainSpinnerActivity.class);
        MainSpinnerActivity hub = Robolectric.buildActivity(MainSpinnerActivity.class, hubIntent).setup().get();
        ListView drawer = hub.findViewById(R.id.drawer_list);
        List<String> sections = new ArrayList<>();
        // The drawer's items are compared through String.valueOf, so their toString has to give
        // the section title.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            sections.add(String.valueOf(drawer.getAdapter().getItem(i)));
        }
        int position = sections.indexOf("Outputs and events");
        // The drawer is clicked by position, with the position also passed as the row id.
        drawer.performItemClick(null, position, position);
        // Waits for the section's own list: the view must exist, must have a ForegroundTracker
        // adapter, and that adapter must hold rows, because loading is asynchronous.
        waitUntil(() -> hub.findViewById(android.R.id.list) instanceof ListView
                && ((ListView) hub.findViewById(android.R.id.list)).getAdapter() instanceof ForegroundTracker
                && !((ListView) hub.findViewById(android.R.id.list)).getAdapter().isEmpty());
        return hub.findViewById(android.R.id.list);
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row, headers included, is cast to OutputEventItem, so any other item type
            // would throw here.
            titles.add(((OutputEventItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the row with the given title, as the list would. */
    private static void click(ListView list, String title) {
        int position = titles(list.getAdapter()).indexOf(title);
        // A real row view is built for the position so that the click handler receives a view,
        // just as a user tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
