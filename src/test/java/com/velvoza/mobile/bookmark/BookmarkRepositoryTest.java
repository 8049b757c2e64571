package com.velvoza.mobile.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.ServerListActivityTest;
import com.velvoza.mobile.ux.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The bookmark calls against the stand-in server, after a real login. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRepositoryTest {
    private static final String ENTRANCE = "CB1A809B-CAED-4CC8-8A29-69A62F7579CD";

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Logs in to the stand-in as admin, as the start does. */
    @Before
    public void logIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServerListActivityTest.storeServer(app, "Office", "admin", "Velvoza1");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ServerListActivityTest.waitForStarted(list, MainSpinnerActivity.class);
    }

    @Test
    public void aNewBookmarkIsListedByItsRangeAndDeleted() {
        BookmarkRepository bookmarks = new BookmarkRepository(RuntimeEnvironment.getApplication());
        long time = System.currentTimeMillis() - 60_000;

        String id = bookmarks.createBookmark(ENTRANCE, "Left open for a delivery", null, null, time, time - 10_000, time + 20_000, "Door open");
        assertNotNull(id);

        List<BookmarkItem> found = bookmarks.getBookmarks(null, 30, time - 1000, time + 1000, null, ENTRANCE, null);
        assertEquals(1, found.size());
        BookmarkItem item = found.get(0);
        assertTrue(id.equalsIgnoreCase(item.getId()));
        assertEquals("Door open", item.getTitle());
        assertEquals(time, item.getTime());
        assertEquals(10_000, item.getStartMillis());
        assertEquals("Entrance", item.getCameraName());
        assertEquals("admin", item.getAddedBy());

        assertTrue(bookmarks.deleteBookmark(item.getId()));
        assertTrue(bookmarks.getBookmarks(null, 30, time - 1000, time + 1000, null, ENTRANCE, null).isEmpty());
    }
}
