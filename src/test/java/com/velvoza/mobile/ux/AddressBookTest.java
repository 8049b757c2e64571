/*
 * Checks how login falls back to an address book service when a stored server's addresses no
 * longer answer. A server stored with its id and only a dead address must be reached through the
 * connection strings the book returns for that id, and the new address must be stored. An id the
 * book does not know must fail with the book's answer and leave the stored addresses as they were.
 * start runs the book over TLS and makes HttpsURLConnection trust its certificate; stop puts the
 * previous default back.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A server none of whose addresses answers is found again through the address book. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    /**
     * This must equal the id of the server standIn runs, since that is the id the address book can
     * answer for.
     */
    private static final String SERVER_ID = "2DCC6268-6877-48E9-9CDD-57811203217C";  // the stand-in's
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Context app;
    /**
     * Default socket factory saved by start so that stop can restore it.
     */
    private SSLSocketFactory platformSockets;

    @Before
    public void start() throws Exception {
        // The book serves TLS on port 8444 with the key in this PKCS12 file; the trust store below
        // is loaded from the same file.
        standIn.server.startAddressBook(8444, "stubs/addressbook.p12");
        app = RuntimeEnvironment.getApplication();
        // The device trusts the address book's certificate, as a phone trusts the real service's.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/addressbook.p12")) {
            trusted.load(in, "standin".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The default socket factory is static and process-wide, so the old one is kept before it
        // is replaced and restored in stop.
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
    }

    /** A server stored with its id and an address where nothing answers any more. */
    private ServerInfo storeMovedServer(String serverId) {
        // Port 9 on the loopback address is the only stored address, so the direct attempt cannot
        // reach the server.
        ServerInfo info = new ServerInfo(0, "Office", "", "", "", 4, "", serverId, null, "", "", 0, "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", 9, -1));
        info.setAddresses(addresses);
        info.saveCredentials("admin", "Velvoza1", true);
        ServerStore store = new ServerStore(app);
        long id = store.insertServer(info);
        ServerInfo stored = store.getServer(id);
        store.close();
        // Marks this server as the last connection, which the login test relies on for the server
        // list to connect to it at start.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putLong("LastConnId", id).commit();
        return stored;
    }

    @Test
    public void theLoginRetriesWithTheConnectionStringsOfTheAddressBook() throws Exception {
        ServerInfo moved = storeMovedServer(SERVER_ID);
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        waitForStarted(list, MainSpinnerActivity.class);
        // Login went through even though the only stored address was dead.
        assertTrue(ConnectionManager.isConnected(moved.getId()));
        ServerStore store = new ServerStore(app);
        // The address learned from the book is written back to the stored server.
        assertTrue(store.getServer(moved.getId()).getAddresses().contains("http://127.0.0.1:8081/"));
        store.close();
    }

    @Test
    public void aServerTheAddressBookDoesNotKnowFailsWithItsAnswer() throws Exception {
        ServerInfo unknown = storeMovedServer("6F1D2C3B-4A59-4E68-9D7C-8B0A1F2E3D4C");
        // Calls login directly, without any activity, to get the ErrorCode back.
        ErrorCode error = ((MainApplication) app).login(unknown);

        // The failure carries the book's own details, not just a generic connection error.
        assertEquals(3, error.getCode());
        assertEquals("12", error.getDetails().get("ErrorCode"));
        assertEquals("No", error.getDetails().get("IsAlive"));
        ServerStore store = new ServerStore(app);
        // A failed lookup leaves the stored addresses exactly as they were, only the dead one.
        assertEquals("[http://127.0.0.1:9/]", store.getServer(unknown.getId()).getAddresses().toString());
        store.close();
    }
}
