/*
 * Checks the hub's scrolling banner strip, filled from the server's schedule for the logged-in
 * user, the dialog shown when the network is lost, the HideBanner preference that keeps the strip
 * away, and the order of ScheduleItem. start pauses the Choreographer before each test. stop marks
 * the connectivity state connected again after each test, so the lost-network test leaves no lost
 * connection behind. openHub stores a server, lets the server list log in and start the hub, then
 * builds the hub from that intent.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;
import com.velvoza.mobile.model.ScheduleItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The server's scheduled banners over the hub, and the connection-lost state. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Context app;

    @Before
    public void start() throws Exception {
        // The banner scrolls without end: frames come as the test's clock goes, not on their own.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Set back here whatever the test did to the connectivity state, before the next test
        // starts.
        ConnectivityStateReceiver.markConnected();
    }

    /** Logs in to the stand-in from the start, as the user the banners are for, and opens the hub. */
    private MainSpinnerActivity openHub() throws Exception {
        // The extra banner in the first test lists operator in its Users, the same user.
        storeServer(app, "Office", "operator", "Camera42");
        // setup runs create, start and resume; the list then logs in to the stored server on its
        // own and starts the hub.
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Robolectric only records the start, so the hub is built by hand from the recorded
        // intent, extras included.
        Intent hub = waitForStarted(list, MainSpinnerActivity.class);
        MainSpinnerActivity hubActivity = Robolectric.buildActivity(MainSpinnerActivity.class, hub).setup().get();
        // Runs the hub's posted work, so the banner is in place when the hub is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return hubActivity;
    }

    @Test
    public void theHubShowsTheBannersScheduledNowInTheirOrderColoursAndSpeed() throws Exception {
        // a banner with no text, shown now as well, is left out
        standIn.restart(ServerListActivityTest.dataWith("<Banners>", "<Banners><Banner Users=\"operator\" Id=\"6A3F2B1C-9E8D-4C7B-A5F4-3E2D1C0B9A87\""
                + " Start=\"-300\" Entry=\"\" FGColour=\"White\" BGColour=\"DarkGray\" TextSize=\"18\" TextStyle=\"Normal\" speed=\"40\" RefreshRate=\"1000\"/>"));
        // The hub opens on the restarted server's data, which holds the empty banner as well.
        MainSpinnerActivity hub = openHub();
        ViewGroup content = hub.findViewById(android.R.id.content);
        BannerScrollView banner = content.findViewById(R.id.bannerScroll);
        assertNotNull(banner);
        // The strip is the content's last child, so it draws over the views added before it.
        assertSame(banner, content.getChildAt(content.getChildCount() - 1));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // the two shown now, the earlier first, then copies of them that fill the screen's width
        BannerItemView welcome = (BannerItemView) banner.getChildAt(0);
        // Child 0 is the banner with the earlier start.
        assertEquals("Welcome to the stand-in video-management server", welcome.getText().toString());
        // Colours are compared as opaque ARGB ints.
        assertEquals(Color.argb(255, 0, 0, 139), welcome.getCurrentTextColor());
        assertEquals(Color.argb(255, 255, 248, 220), ((ColorDrawable) welcome.getBackground()).getColor());
        // Each item keeps its own banner's speed: 40 here, 60 for the next.
        assertEquals(40, welcome.getItemSpeed());
        BannerItemView drill = (BannerItemView) banner.getChildAt(1);
        assertEquals("Fire drill in the warehouse at three", drill.getText().toString());
        assertEquals(Color.WHITE, drill.getCurrentTextColor());
        assertEquals(Color.argb(255, 220, 20, 60), ((ColorDrawable) drill.getBackground()).getColor());
        assertEquals(60, drill.getItemSpeed());
        // Past the first two, child i repeats child i % 2: children 2, 3, 4 and 5 read welcome,
        // drill, welcome, drill.
        for (int i = 2; i < banner.getChildCount(); i++) {
            String text = ((BannerItemView) banner.getChildAt(i)).getText().toString();
            assertEquals(((BannerItemView) banner.getChildAt(i % 2)).getText().toString(), text);
        }
        // the content makes room for it
        int height = Math.round(68 * hub.getResources().getDisplayMetrics().density);
        // The first child's bottom margin equals the strip's 68 dp in pixels, rounded: 68 at
        // density 1, 102 at density 1.5.
        assertEquals(height, ((ViewGroup.MarginLayoutParams) content.getChildAt(0).getLayoutParams()).bottomMargin);
    }

    @Test
    public void aLostNetworkShowsTheConnectionLostStateAndGivingUpGoesBackToTheServerList() throws Exception {
        MainSpinnerActivity hub = openHub();
        // A WiFi network, subtype 0, marked available but DISCONNECTED in both its detailed and
        // its plain state.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        // Only the broadcast is sent; the shadowed ConnectivityManager's own state is left as it
        // was.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        // Polled, since the dialog may be shown by work that finishes after the broadcast returns.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The latest dialog must be the ProgressDialog, or the cast fails.
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(hub.getString(R.string.dlgConnectionLostTitle), shadowOf(dialog).getTitle().toString());
        // The banner strip is taken away while the connection is lost.
        assertNull(hub.findViewById(R.id.bannerScroll));

        // Cancelling the dialog is giving up.
        dialog.cancel();
        Intent back = waitForStarted(hub, ServerListActivity.class);
        // Masking checks the CLEAR_TOP bit whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Polled, since the disconnect may finish after the server list is started.
        waitUntil(() -> !ConnectionManager.isConnected());
    }

    @Test
    public void theHideBannerSettingKeepsTheBannerAway() throws Exception {
        // The preference file and key as the app reads them; commit writes synchronously, before
        // the hub is opened.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putBoolean("HideBanner", true).commit();
        MainSpinnerActivity hub = openHub();
        assertNull(hub.findViewById(R.id.bannerScroll));
    }

    @Test
    public void bannersAreOrderedByTheirTimeOnTheTwentyFourHourClock() {
        // Given latest first, so only a sort by time puts them at 11:00, 12:30 and 15:00.
        ScheduleItem afternoon = banner("2024-05-01 15:00:00");
        ScheduleItem noon = banner("2024-05-01 12:30:00");
        ScheduleItem morning = banner("2024-05-01 11:00:00");
        List<ScheduleItem> items = new ArrayList<>(Arrays.asList(afternoon, noon, morning));
        Collections.sort(items);
        assertEquals(Arrays.asList(morning, noon, afternoon), items);
    }

    private static ScheduleItem banner(String time) {
        // Only name and date are set, both to the time string.
        ScheduleItem item = new ScheduleItem();
        item.setName(time);
        item.setDate(time);
        return item;
    }
}
