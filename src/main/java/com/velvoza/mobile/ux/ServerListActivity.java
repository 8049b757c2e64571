/*
 * Shows the stored servers from a ServerStore cursor and turns taps, menu items, splash-fragment
 * choices, push-notification intents and view links into ConnectionManager connect and disconnect
 * calls, or into edits and deletes of stored servers. Connection progress comes back as messages
 * to uiHandler, which is registered in onResume and removed in onPause; each message refreshes the
 * list and may open the main screen, a login screen or an error. The database is opened once in
 * onCreate and closed in onDestroy, and every list rebuild goes through reloadList. Servers whose
 * cloud push registration could not be removed are kept in retryCounts with a remaining count,
 * loaded from the application's saved list at startup and saved again after each attempt.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.addressbook.AddressBookCallback;
import com.velvoza.mobile.addressbook.AddressBookService;
import com.velvoza.mobile.pushnotifications.PushRegistrationThread;
import com.velvoza.mobile.settings.Preference;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives list row taps, the adapter's favorite and per-row menu callbacks, and the splash
 * fragments' choices; most of these paths end in connectToServer, editServer, confirmDelete or
 * openDiscovery.
 */
public class ServerListActivity extends LocalizedListActivity implements AdapterView.OnItemClickListener,
        ServerListAdapter.OnFavoriteClickListener, ServerListAdapter.OnServerMenuItemClickListener,
        BaseSplashFragment.ResultListener
{
    private static final String TAG = ServerListActivity.class.getSimpleName();

    /**
     * Replaced on every reloadList; the old adapter is first detached from its cursor by
     * releaseAdapter.
     */
    ServerListAdapter adapter;
    /**
     * The cursor behind the list, managed by the activity; reloadList stops managing and closes it
     * before querying a new one.
     */
    private Cursor serverCursor;
    /**
     * One store opened in onCreate and closed in onDestroy; all list queries and lookups in this
     * activity go through it, except addServer, which opens its own.
     */
    private ServerStore serverDatabase;
    /**
     * Taken from the push extras in handlePushIntent and put into the intent for the main screen
     * when the connected message arrives while a push UUID is pending.
     */
    private String pendingAlarmId;
    /**
     * Read lazily from preferences on the first unregisterFromCloud call and cached from then on.
     */
    private String registrationId;
    /**
     * Set when onCreate ends early, so that onResume returns before setting anything up and
     * onDestroy does not drop the shared connections.
     */
    private boolean notTaskRoot = false;
    /**
     * Server id mapped to a remaining count for cloud unregistrations still to be done; the
     * unregister threads change it under the activity's monitor.
     */
    private HashMap<String, Integer> retryCounts = new HashMap<>();
    /**
     * Taken when the settings item opens the settings screen and released in the next onResume, so
     * a second tap before then does nothing.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    /**
     * The three fragments are created on first use and reused after that.
     */
    private SplashScreenFragment serverListFragment;
    private WelcomeFragment welcomeFragment;
    private ConsentFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // this must be here
        if (!isTaskRoot())
        {
            // A second instance started on top of an existing task closes at once, before the
            // database is opened, the handler is registered or any push or link intent is handled.
            notTaskRoot = true;
            finish();
            return;
        }

        // Lifts the thread policy limits for the main thread, so the database and network calls
        // this activity makes there are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try
        {
            // Updates the security provider through Google Play services; both failure types are
            // only printed and startup carries on.
            ProviderInstaller.installIfNeeded(this);
        }
        catch (com.google.android.gms.common.GooglePlayServicesRepairableException e)
        {
            e.printStackTrace();
        }
        catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e)
        {
            e.printStackTrace();
        }
        setContentView(R.layout.main_server_list);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle(R.string.tab_access);
            ab.setIcon((Drawable) null);
        }

        // Settings are loaded into the application before the analytics tracker, ConnectionManager
        // and the demo-server flag read from them below.
        getMainApplication().loadPreferences(getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE));

        // Load settings.
        getMainApplication().loadPreferences(getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE));

        if (getMainApplication().getAnalyticsTracker() != null)
        {
            getMainApplication().getAnalyticsTracker().trackAppStart();
        }
        // Must come before any path below that connects or disconnects, such as handlePushIntent
        // or handleLink.
        ConnectionManager.init((MainApplication) getApplication());

        if (serverDatabase == null)
        {
            serverDatabase = new ServerStore(this);
        }
        
        // Open the database for the lifecycle of this activity.
        serverDatabase.openDatabase();
        // Migration and the demo-server check run before reloadList so the first cursor already
        // holds their results.
        serverDatabase.migrateServers();
        serverDatabase.ensureDemoServer();
        reloadList();

        // Counts user servers for analytics. With the demo server hidden and user servers present,
        // reloadList used the visible-servers query, so the row count is used as is. Otherwise the
        // full query is taken to include the demo row and one is taken off: 4 rows give 3, and a
        // result below 0 is clamped to 0. With no user servers the count stays 0.
        int count = 0;

        if (getMainApplication().isDemoServerHidden())
        {
            if (serverDatabase.hasUserServers())
            {
                count = serverCursor.getCount();
            }
        }
        else
        {
            if (serverDatabase.hasUserServers())
            {
                count = serverCursor.getCount() - 1;
                if (count < 0)
                    count = 0;
            }
        }

        if (getMainApplication().getAnalyticsTracker() != null)
        {
            getMainApplication().getAnalyticsTracker().logServersLoaded(count);
        }

        // Rows get both a context menu and the tap handler; onResume sets the tap handler again
        // because the connected message clears it.
        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(this);

        // If launched by tapping the push notification, then go to view alarms.
        if (Boolean.valueOf(getIntent().getBooleanExtra("com.velvoza.InvokedFromPush", false)))
        {
            handlePushIntent(getIntent());
        }
        // If opened from link, do appropriate action
        else if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
        {
            handleLink(getIntent().getData());
        }

        else if (!serverDatabase.hasUserServers() && getResources().getBoolean(R.bool.oem_enable_welcome_screen))
        {
            if (welcomeFragment == null) {
                welcomeFragment = WelcomeFragment.newInstance(this);
            }
            showFragment(welcomeFragment);
        }
        else
        {
            if (serverListFragment == null) {
                serverListFragment = SplashScreenFragment.create(this);
            }
            showFragment(serverListFragment);
        }

        if (getMainApplication().isPushAllowed())
        {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult optionalToken) {
                            optionalToken.getToken();
                        }
                    });
        }

        // The saved list holds entries split by ";", each "id,count"; for example "a,10;b,9" puts
        // a→10 and b→9. The -1 limit keeps an empty count field rather than dropping it.
        if (!getMainApplication().getServerListToDelete().equals(""))
        {
            String[] serverDeleteList = getMainApplication().getServerListToDelete().split(";");
            for (int i = 0; i < serverDeleteList.length; i++)
            {
                String[] entry = serverDeleteList[i].split(",",-1);
                retryCounts.put(entry[0], Integer.valueOf(entry[1]));
            }
        }

        // Iterates over a copy because unregisterFromCloud can add to or remove from retryCounts
        // while the loop runs, which would break an iterator over the live map.
        for (Map.Entry<String,Integer> entry : new HashMap<>(retryCounts).entrySet())
        {
            unregisterFromCloud(entry.getKey());
        }

        if (!getResources().getBoolean(R.bool.oem_enable_add_server))
            findViewById(R.id.add_server_button).setVisibility(View.GONE);
    }

    /**
     * Builds a ServerInfo from the "Connections" array and the "UDN" and "ServerName" fields,
     * stores it through its own short-lived ServerStore, then rebuilds and redraws the list. Every
     * field is read before insertServer, so a missing key ends in the JSONException branch with
     * nothing stored.
     */
    private void addServer(JSONObject json)
    {
        Logger.logDebug(TAG, "Add server: " + json.toString());

        try
        {
            JSONArray uriArray = json.getJSONArray("Connections");

            List<String> uriList = new ArrayList<>();
            for (int i = 0; i < uriArray.length(); i++)
            {
                uriList.add(uriArray.getString(i));
            }
            ServerInfo server = new ServerInfo(json.getString("UDN"), json.getString("ServerName"), "", uriList);
            ServerStore ss = new ServerStore(ServerListActivity.this);
            ss.insertServer(server);
            ss.close();
            reloadList();
            refreshList();
            DialogHelper.makeToast(this, (getString(R.string.msgServerAdded, server.getName())), Toast.LENGTH_LONG).show();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            DialogHelper.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * A null URI is ignored. A URI whose host is the servers-list host only drops any active or
     * pending connection. Any other URI must carry a "serverid" query parameter of 36 characters,
     * which is looked up through AddressBookService and, if found, added as a server.
     */
    private void handleLink(Uri data)
    {
        if (data == null)
        {
            return;
        }

        Logger.logDebug(TAG, "Opened from link: " + data.toString());

        String path = data.getHost();
        if (path != null && path.equals(getString(R.string.app_url_servers_list_host)))
        {
            // The servers-list link only returns the user to this list, so any connection is ended
            // and nothing else happens.
            if (ConnectionManager.isConnected() || ConnectionManager.isConnecting())
            {
                ConnectionManager.disconnectAll();
            }

            return;
        }

        final String serverId = data.getQueryParameter("serverid");

        // Check if serverId is valid
        if (serverId == null || serverId.length() != 36)
        {
            DialogHelper.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            SharedPreferences sharedPreferences = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            // The stored app UUID is sent with the server id; the callback gets either an error
            // code or the server's JSON description.
            String push3APNRegistrationID = sharedPreferences.getString("PushNotifications_APPUUID", null);

            AddressBookService.startQuery(this, push3APNRegistrationID, serverId, new AddressBookCallback() {
                @Override
                public void onResult(final JSONObject json, ErrorCode errorCode) {
                    if (errorCode != null) {
                        DialogHelper.makeToastFromResource(ServerListActivity.this,
                                R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // A server with the same UDN already stored makes the user confirm before
                        // a second copy is added; otherwise it is added at once.
                        Cursor cursor = serverDatabase.queryServerByUdn(serverId);
                        if (cursor.getCount() > 0) {
                            try {
                                DialogHelper.createAlertBuilder(ServerListActivity.this, -1)
                                        .setTitle(getString(R.string.titleAddDuplicateServer) + "\n" + json.getString("ServerName"))
                                        .setMessage(R.string.dlgAddDuplicateServer)
                                        .setNegativeButton(R.string.dlgCancelBtn, null)
                                        .setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // addServer rebuilds the list adapter, so it is run
                                                // on the main thread.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        addServer(json);
                                                    }
                                                });
                                            }
                                        }).setCancelable(true).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                DialogHelper.makeToastFromResource(ServerListActivity.this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            addServer(json);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks one of three paths from the extras. No server id: the alarm opens only if some server
     * is already connected. Server id but no alarm or event id: only source type 0 is handled, and
     * an unknown server is unregistered. Both present: the alarm opens directly only if the
     * session and ConnectionManager both point at that server; otherwise the current connection is
     * dropped and the server is connected with the alarm kept pending.
     */
    private void handlePushIntent(Intent intent)
    {
        Logger.logDebug(TAG, "Invoked from Push");

        // Stays 0 when the "sourceType" extra is absent; when present it is parsed with
        // Integer.valueOf, so it must be a decimal string.
        int SourceType = 0;
        Bundle bundle = intent.getExtras();

        // Prefer eventId, fall back to alarmId.
        if (bundle.getString("eventId") == null)
        {
            pendingAlarmId = bundle.getString("alarmId");
        }
        else
        {
            pendingAlarmId = bundle.getString("eventId");
        }
        String serverId = bundle.getString("serverId");

        if (bundle.getString("sourceType") != null)
        {
            SourceType = Integer.valueOf(bundle.getString("sourceType"));
        }

        if (serverId == null || serverId.equals(""))
        {
            /*
             * server id is used to identify the source server for the notification and it should not be
             * empty/null for further processing of the event/alarm
             */
            if (getMainApplication().isServerConnected())
            {
                // A user logged in, we can directly start downloading and view the alarm.
                getMainApplication().openAlarmFromPush(this, pendingAlarmId, SourceType);
            }
            else
            {
                DialogHelper.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
            }
        }
        else if (pendingAlarmId == null || pendingAlarmId.equals(""))
        {
            /*
             * We can process the notification in this block only if it is a state change notification.
             * Alarm/event should not be empty/null for further processing of the event/alarm
             */
            if (SourceType == 0)
            {
                // The notification is dropped when the server is known; an unknown server gets a
                // toast and its cloud registration is removed.
                if (findServer(serverId) == null)
                {
                    // Cannot find the server then unregister from cloud.
                    DialogHelper.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                    unregisterFromCloud(serverId);
                }
            }
            else
            {
                DialogHelper.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // The application's session and ConnectionManager's current server must both match the
            // id, compared without regard to case, before the alarm is opened without
            // reconnecting.
            if (getMainApplication().isServerConnected()
                    && (getMainApplication().getConnectionSession() != null)
                    && (getMainApplication().getConnectionSession().getServerInfo() != null)
                    && (getMainApplication().getConnectionSession().getServerInfo().getServerId().equalsIgnoreCase(serverId))
                    && (ConnectionManager.getCurrentServer() != null)
                    && (ConnectionManager.getCurrentServer().getServerId().equalsIgnoreCase(serverId)))
            {
                // A user is logged in to the correct server, we can directly start downloading and view the alarm.
                getMainApplication().openAlarmFromPush(this, pendingAlarmId, SourceType);
            }
            else
            {
                ConnectionManager.disconnectCurrent();

                ServerInfo server = findServer(serverId);
                if (server != null)
                {
                    // A new server, create anew session, login and alarms will be downloaded
                    // after loggin and view the alarm.
                    connectToServer(server.getId());
                    // connectToServer clears the pending push UUID and startup flags, so both have
                    // to be set after it or they would be wiped; the connected message then reads
                    // them to open the alarm.
                    getMainApplication().setPushAppUuid(pendingAlarmId);
                    getMainApplication().setStartupFlags(SourceType);
                }
                else
                {
                    // Cannot find the server description and alarm doesn't belong to
                    // any of the configured servers then unregister from cloud.
                    DialogHelper.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                    unregisterFromCloud(serverId);
                }
            }
        }
    }

    /**
     * Returns null when no row has that UDN; the cursor is closed in both cases.
     */
    private ServerInfo findServer(String aServerId)
    {
        Cursor cursor = serverDatabase.queryServerByUdn(aServerId);
        ServerInfo server = (cursor.getCount() > 0) ? serverDatabase.readServer(cursor) : null;
        cursor.close();
        return server;
    }

    /**
     * When user servers exist and the demo server is hidden, only visible servers are queried; in
     * every other case all servers are, so a list with only the demo server still shows it. A new
     * adapter is built each time rather than swapping the cursor into the old one.
     */
    public void reloadList()
    {
        if (serverCursor != null)
        {
            stopManagingCursor(serverCursor);
            serverCursor.close();
            serverCursor = null;
        }

        if (serverDatabase.hasUserServers() && getMainApplication().isDemoServerHidden())
        {
            serverCursor = serverDatabase.queryVisibleServers();
        }
        else
        {
            serverCursor = serverDatabase.queryServers();
        }

        startManagingCursor(serverCursor);
        releaseAdapter();
        adapter = new ServerListAdapter(this, serverCursor, this, this);
        setListAdapter(adapter);
    }

    /**
     * Detaches the old adapter from its cursor before a new one takes over; closing the cursor is
     * left to reloadList.
     */
    private void releaseAdapter()
    {
        if (adapter != null)
        {
            adapter.swapCursor(null);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * The demo server can't be edited. Request code 1 is also used by openDiscovery, so
     * onActivityResult handles both screens the same way.
     */
    protected void editServer(long id)
    {
        ServerInfo server = serverDatabase.getServer(id);
        if (server.isDemoServer())
        {
            return;
        }
        Intent i = new Intent().setAction(Intent.ACTION_EDIT);
        i.setClass(this, ServerDetailsForm.class);
        i.putExtra(Intent.EXTRA_UID, id);
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Settings are reloaded on every result, since the edit, discovery or other screens may
        // have changed them.
        getMainApplication().loadPreferences(getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE));
        if (requestCode == 1)
        {
            handleReturn(false);
            reloadList();
        }
    }

    /**
     * Static, so it is shared by all instances; set by handleReturn and checked first by
     * onBackPressed.
     */
    private static boolean returning = false;

    public static boolean isReturning()
    {
        return returning;
    }

    public static void setReturning(boolean returning)
    {
        ServerListActivity.returning = returning;
    }

    /**
     * true ends all connections and marks the list as returning; false only clears the mark. Both
     * redraw the rows.
     */
    public void handleReturn(boolean connected)
    {
        if (connected)
        {
            ConnectionManager.disconnectAll();
        }
        setReturning(connected);
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.serverlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item returns true; the settings screen opens only when the menu lock could be taken.
        if (item.getItemId() == R.id.item_settings_page)
        {
            if (acquireMenuLock())
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(Preference.class.getSimpleName(), "Main");
                startActivity(intent);
            }
        }
        return true;
    }

    /**
     * The isLocked check comes first because ReentrantLock lets the thread that already holds it
     * take it again, so tryLock alone would let a repeated tap through on the main thread.
     */
    protected boolean acquireMenuLock()
    {
        Logger.logDebug(TAG, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
        return !menuLock.isLocked() && menuLock.tryLock();
    }

    /**
     * Unlocking from a thread that does not own the lock throws IllegalMonitorStateException,
     * which is swallowed here; one unlock is enough since acquireMenuLock never takes the lock
     * twice.
     */
    protected void releaseMenuLock()
    {
        try
        {
            if (menuLock.isLocked())
            {
                Logger.logDebug(TAG, "AB Menu action release lock.");
                menuLock.unlock();
            }
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * The connection is dropped before discovery opens, and the result comes back through
     * onActivityResult with request code 1.
     */
    private void openDiscovery()
    {
        // if still attempting to connect, cancel connection
        if (ConnectionManager.isConnecting())
        {
            ConnectionManager.disconnectCurrent();
        }

        // Reset connection first.
        ConnectionManager.disconnectAll();

        Intent i = new Intent(this, ServerDiscoveryActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * Tap on the connected server: the main screen opens. Tap on another server while one is
     * connected: only the connection is dropped, and a second tap is needed to connect. Tap while
     * a connection is being made: that attempt is cancelled. Otherwise the tapped server is
     * connected.
     */
    private void handleItemSelected(View view, long selected)
    {
        if (ConnectionManager.isConnected(selected))
        {
            Intent i = new Intent(this, MainSpinnerActivity.class);
            startActivity(i);
        }
        else
        {
            if (ConnectionManager.isConnected() && !ConnectionManager.isConnected(selected))
            {
                ConnectionManager.disconnectCurrent();
                return;
            }

            // Otherwise, if still attempting to connect, cancel connection
            if (ConnectionManager.isConnecting())
            {
                // If user taps on server item while the app is attempting to establish a connection to it, we will terminate the connection.
                ConnectionManager.disconnectCurrent();
                return;
            }

            connectToServer(selected);
        }
    }

    @Override
    public void onDestroy()
    {
        // Only reset the connection if this instance was the task root.
        if (!notTaskRoot)
        {
            ConnectionManager.disconnectAll();
        }

        // Null when onCreate finished early as a second instance.
        if (serverDatabase != null)
        {
            serverDatabase.close();
        }

        // The adapter is detached before the activity's managed cursors are released in
        // super.onDestroy.
        releaseAdapter();
        super.onDestroy();
    }

    private void showError(String errorMessage)
    {
        SnackbarUtilsKt.showSnackbarMessage(this, errorMessage);
    }

    /**
     * The error code text itself is the extra's key and the message its value, so the receiver
     * reads the message under that code's text.
     */
    private void openLogin(ServerInfo server, String errCode, String errMessage)
    {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("ServerId", server.getId());
        i.putExtra(errCode, errMessage);
        startActivity(i);
    }

    /**
     * Does nothing when no server has saved credentials or when there are no user servers. With
     * one candidate, that server is used. With several, the last connected id is used if that
     * server is among the candidates, compared with contains on ServerInfo; otherwise the first in
     * the collection's order is used.
     */
    private void autoLogin()
    {
        Logger.logDebug(TAG, "Attempting auto-login...");
        Collection<ServerInfo> serverList = serverDatabase.getServersWithCredentials();
        if (serverList.isEmpty() || !serverDatabase.hasUserServers())
        {
            // no saved credentials but the demo server's (default state), do nothing
            return;
        }
        ServerInfo server = null;
        if (serverList.size() > 1)
        {
            // more than 1 server in the list, try the most recent server
            long id = ConnectionManager.getLastConnId();
            if (id >= 0)
            {
                server = serverDatabase.getServer(id);
                if (!serverList.contains(server))
                {
                    // not in the list of saved credentials
                    server = null;
                }
            }
        }
        if (server == null)
        {
            Logger.logDebug(TAG, "... will connect to the first suitable server");
            server = serverList.iterator().next();
        }
        connectToServer(server.getId());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Connection messages stop reaching this screen while it is not in front; onResume adds
        // the handler again.
        ConnectionManager.removeHandler(uiHandler);
    }

    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity and its messages run on the main thread. Every message redraws the rows before its
     * own case runs.
     */
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (getListView() != null)
            {
                refreshList();
            }

            switch (msg.what)
            {
                case 0:
                {
                    Logger.logDebug(TAG, "Received 'connected' message");
                    if (getMainApplication().getConnectionSession() != null) {
                        if (getMainApplication().getConnectionSession().getServerInfo() != null) {
                            // Taps are turned off while the main screen starts, so a second tap
                            // can't start a new connection; onResume turns them on again.
                            getListView().setOnItemClickListener(null);
                            Intent i = new Intent(ServerListActivity.this, MainSpinnerActivity.class);

                            // The alarm extras are added only while a push UUID is pending, which
                            // handlePushIntent sets after it starts the connection.
                            if (getMainApplication().getPushAppUuid() != null) {
                                i.putExtra("alarmId", pendingAlarmId);
                                i.putExtra("sourceType", getMainApplication().getStartupFlags());
                            }
                            // Filter download, video cleanup, push registration and opening the
                            // pending alarm run off the main thread. Clearing the pending UUID and
                            // flags afterwards stops the same alarm from opening on the next
                            // connection. The main screen is started below without waiting for
                            // this thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    getMainApplication().downloadFilterSettings();
                                    getMainApplication().cleanUpVideoFiles();
                                    PushRegistrationThread prt = new PushRegistrationThread(getMainApplication());
                                    prt.start();

                                    if (getMainApplication().getPushAppUuid() != null) {
                                        Logger.logDebug(TAG, "Opening pending alarm: " + getMainApplication().getPushAppUuid());
                                        getMainApplication().openAlarmFromPush(ServerListActivity.this, getMainApplication().getPushAppUuid(), getMainApplication().getStartupFlags());
                                        getMainApplication().setPushAppUuid(null);
                                        getMainApplication().setStartupFlags(0);
                                    }
                                }
                            }).start();

                            ServerListActivity.this.startActivity(i);
                        }
                    }
                    break;
                }

                case 2:
                {
                    Logger.logDebug(TAG, "Received 'disconnected' message");
                    break;
                }

                case 9:
                {
                    Logger.logDebug(TAG, "Received 'connecting' message");
                    refreshList();
                    break;
                }

                case 1:
                {
                    showError(getString(R.string.msg_error_connecting));
                    break;
                }

                case 3: {
                    // msg.obj must hold the ServerInfo whose login failed; the case number is
                    // passed to openLogin as text.
                    openLogin((ServerInfo) msg.obj, String.valueOf(3), getResources().getString(R.string.error_username_password));
                    break;
                }

                case 24: {
                    openLogin((ServerInfo) msg.obj, String.valueOf(24), getResources().getString(R.string.error_account_locked));
                    break;
                }

                case 12: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_no_valid_connections), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 11: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 7: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_connect_cancelled), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 5: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_certificate_invalid), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 14: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_only_secondstep_auth_users_accepted), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 22:
                {
                    MainApplication mApp = getMainApplication();
                    MainApplication.showIncompatibleServerDialog(ServerListActivity.this);
                    break;
                }

                case 23: {
                    getMainApplication().showMissingFeaturesDialog(ServerListActivity.this);
                    break;
                }

                case 16: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_abs_check_network), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 17: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_abs_check_server), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 18: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_abs_smartconnect_disabled), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 19: {
                    DialogHelper.makeToast(ServerListActivity.this, getString(R.string.msg_mobile_clients_not_allowed), Toast.LENGTH_SHORT).show();
                    break;
                }

                case EXPAND_ITEM:
                {
                    // Scrolls to the first row whose server is connected or being connected and
                    // stops there.
                    for (int p = 0; p < getListView().getCount(); p++)
                    {
                        long rowId = getListView().getItemIdAtPosition(p);
                        if (ConnectionManager.isConnected(rowId) || ConnectionManager.isConnecting(rowId))
                        {
                            getListView().setSelection(p);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onResume()
    {
        getListView().setOnItemClickListener(this);
        SharedPreferences sharedPreferences = getMainApplication().getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        boolean needsReset = sharedPreferences.getBoolean("NeedsReset", false);

        // The reset flag is cleared before the relaunch so it happens only once; the relaunch
        // carries "ResetNeeded", which onNewIntent answers with recreate().
        if (needsReset)
        {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ResetNeeded", true);
            SharedPreferences.Editor editor = getSharedPreferences("XProtectMobile_Preferences",
                    MODE_PRIVATE).edit();
            editor.putBoolean("NeedsReset", false);
            editor.apply();
            startActivity(intent);
        }
        if (notTaskRoot)
        {
            return;
        }
        super.onResume();
        // the screen in front, which a connection's second step opens the PIN screen from
        getMainApplication().setCurrentActivity(this);
        if (getMainApplication().getAnalyticsTracker() != null)
        {

            getMainApplication().getAnalyticsTracker().trackAppStart();

        }

        // Releases a menu lock left from opening settings, then requeries the servers in case
        // another screen changed them.
        releaseMenuLock();
        reloadList();

        // Listen for server updates.
        ConnectionManager.addHandler(uiHandler);

        connectionWatcher.attach(this);

        // Check our connection.
        new Thread("Check connection")
        {
            public void run()
            {
                if (connectionWatcher.shouldDisconnect() && !getMainApplication().isKeepAlive())
                {
                    ConnectivityStateReceiver.disconnectIfConnected();
                }

                // expand the current server (if any) in the list
                if (ConnectionManager.isConnected() || ConnectionManager.isConnecting())
                {
                    uiHandler.sendEmptyMessageDelayed(EXPAND_ITEM, 384);
                }
            }
        }.start();

        // When a server id to edit is stored, the connection is reset and the server edit screen
        // opens for that server.
        if (getMainApplication().getPendingEditServerId() != null)
        {
            ConnectionManager.disconnectAll();
            editServer(getMainApplication().getPendingEditServerId());
        }
    }

    /**
     * Sits in the same switch as the connection codes, so it must differ from every other case
     * label there; duplicate labels would not compile.
     */
    private static final int EXPAND_ITEM = 101;

    @Override
    public void onBackPressed()
    {
        // Order matters: a pending return is handled first, then back cancels an active or pending
        // connection, and only with neither does the activity close.
        if (isReturning())
        {
            handleReturn(false);
        }
        else if (ConnectionManager.isConnected() || ConnectionManager.isConnecting())
        {
            // Connected or attempting to connect
            ConnectionManager.disconnectCurrent(); // so cancel

            refreshList();
        }
        else
        {
            super.onBackPressed();
        }
    }

    // #####################################################################
    // UI Event Handlers
    // #####################################################################
    public void refreshList()
    {
        // Redraws the visible rows without a new query, so changed connection states show up
        // without touching the cursor.
        if (getListView() != null)
        {
            getListView().invalidateViews();
        }
    }

    // #####################################################################
    // Local Helpers
    // #####################################################################

    public void confirmDelete(final ServerInfo serverInfo)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    if (ConnectionManager.isConnected(serverInfo.getId()))
                    {
                        // Server is the current session, disconnect before deleting
                        ConnectionManager.disconnect(serverInfo.getId());
                    }

                    boolean isSuccess = deleteServer(serverInfo.getId());
                    if (!isSuccess)
                    {
                        DialogHelper.makeToastFromResource(ServerListActivity.this, R.string.failed_to_delete_server, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Unregister the app from cloud so that the deleted server will
                        // no longer receive notifications and also from the local DB.
                        if (serverInfo.hasPushNotificationsRegistration())
                        {
                            if (serverInfo.getServerId() != null && !serverInfo.getServerId().equals(""))
                            {
                                Cursor cursor = serverDatabase.queryUdnsWithNotifications();
                                // moveToFirst on an empty cursor leaves it after the last row, so
                                // the loop adds nothing.
                                cursor.moveToFirst();
                                HashSet<String> set = new HashSet<>();
                                while (!cursor.isAfterLast())
                                {
                                    set.add(cursor.getString(0));
                                    cursor.moveToNext();
                                }

                                // If we still have a server working with cloud push notifications don't unregister.
                                if (!set.contains(serverInfo.getServerId()))
                                {
                                    unregisterFromCloud(serverInfo.getServerId());
                                }
                            }
                        }
                    }
                }
            }
        };

        AlertDialog.Builder adlgbuilder = DialogHelper.createAlertBuilder(this, -1);
        adlgbuilder.setTitle(serverInfo.getName())
                .setMessage(R.string.dlgDeleteServerMessage)
                .setPositiveButton(R.string.dlgYesBtn, listener)
                .setNegativeButton(R.string.dlgNoBtn, listener);
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        AlertDialog dialog = adlgbuilder.create();
        dialog.show();
    }

    // #####################################################################
    // Private local helpers
    // #####################################################################

    // Connect to a server that is in server table, based on ServerInfo.getId()

    protected void connectToServer(long id)
    {
        // Any pending push alarm is cleared here, so callers that want one must set it after this
        // call.
        getMainApplication().setPushAppUuid(null);
        getMainApplication().setStartupFlags(0);

        // Reset connection first
        ConnectionManager.disconnectAll();

        refreshList();

        Logger.logDebug(TAG, "Server id: " + id);
        // The server is read after disconnectAll and the redraw; ConnectionManager.connect gets
        // this activity as its context.
        ServerInfo server = serverDatabase.getServer(id);
        Logger.logDebug(TAG, "ServerInfo for server: " + server);
        ConnectionManager.connect(this, server);
    }

    private boolean deleteServer(long id)
    {
        serverDatabase.deleteServer(id);
        // The list is requeried at once so the deleted row disappears.
        reloadList();

        return true;
    }

    // a different Intent in now handling this activity
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("ResetNeeded", false))
        {
            recreate();
        }

        if (Boolean.valueOf(intent.getBooleanExtra("com.velvoza.InvokedFromPush", false)))
        {
            handlePushIntent(intent);
        }
        else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))
        {
            handleLink(intent.getData());
        }
    }

    /**
     * Nothing happens while push is off. With a network, a worker thread asks the application to
     * unregister. A return of 0 drops the id from the map. Any other return starts the count at 10
     * for a new id, or lowers a stored count by one, so 10 becomes 9. Without a network, a new id
     * is stored at 10 and a stored one is left as is. Each change is saved through
     * saveServerListToDelete.
     */
    private synchronized void unregisterFromCloud(final String serverId)
    {
        if (getMainApplication().isPushDisabled()) {
            return;
        }

        if (registrationId == null)
        {
            SharedPreferences sharedPreferences = getMainApplication().getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            registrationId = sharedPreferences.getString("PushNotifications_RegistrationId", null);
        }

        if (ConnectivityStateReceiver.isNetworkConnected(this))
        {
            new Thread("Unregister device from cloud")
            {
                public void run()
                {
                    int retVal = getMainApplication().registerPushService(registrationId, serverId, false);
                    // The map is shared with the other unregister threads and this method.
                    synchronized (ServerListActivity.this)
                    {
                        if (retVal != 0)
                        {
                            Integer deleteNumber = 10;

                            if (retryCounts.containsKey(serverId))
                            {
                                deleteNumber = retryCounts.get(serverId);
                                deleteNumber -= 1;
                            }

                            retryCounts.put(serverId, deleteNumber);
                        }
                        else
                        {
                            retryCounts.remove(serverId);
                        }

                        // Save the server that failed to unregister.
                        getMainApplication().saveServerListToDelete(retryCounts);
                    }
                }
            }.start();
        }
        else
        {
            // No network available, remember the server so it can be unregistered later.
            if (!retryCounts.containsKey(serverId))
            {
                retryCounts.put(serverId, 10);
                getMainApplication().saveServerListToDelete(retryCounts);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        handleItemSelected(view, id);
    }

    @Override
    public void onServerMenuItemClick(MenuItem item, ServerInfo info)
    {
        int id = item.getItemId();
        // Connect first cancels any attempt in progress; connectToServer then drops all
        // connections before connecting.
        if (id == R.id.item_connect_server)
        {
            if (ConnectionManager.isConnecting())
            {
                // we are already trying to connect to something, so reset
                ConnectionManager.disconnectCurrent();
            }

            connectToServer(info.getId());
        }
        else if (id == R.id.item_disconnect_server)
        {
            // Disconnect
            ConnectionManager.disconnect(info.getId());
        }
        else if (id == R.id.edit_server)
        {
            // Connections are dropped before the edit screen opens.
            ConnectionManager.disconnectAll();
            editServer(info.getId());
        }
        else if (id == R.id.delete_server)
        {
            confirmDelete(info);
        }
    }

    @Override
    public void onFavoriteClick(ServerInfo info)
    {
        // The server is read before clearDefaultFlags runs, so isFavorite reflects its state
        // before the clear. Tapping a server that is not a favorite sets it and shows a toast;
        // tapping the current favorite turns the flag off. The updated row is written back and the
        // list requeried.
        ServerInfo dbInfo = serverDatabase.getServer(info.getId());

        // reset all
        serverDatabase.clearDefaultFlags();
        if (!dbInfo.isFavorite())
        {
            dbInfo.setFlag(ServerInfo.FLAG_FAVORITE, true);
            DialogHelper.makeToast(this, getResources().getString(R.string.msg_server_set_default, dbInfo.getName()), Toast.LENGTH_SHORT).show();
        }
        else
        {
            dbInfo.setFlag(ServerInfo.FLAG_FAVORITE, false);
        }
        serverDatabase.updateServer(dbInfo);

        reloadList();
    }

    public void addNewServer(View view)
    {
        openDiscovery();
    }

    @Override
    public void onChoice(int choice) {

        // 10 and 20 show the splash and consent fragments, 1 connects to the demo server if one
        // exists, 2 opens discovery, 3 tries auto-login; any other value is ignored.
        switch (choice) {
            case 10:
                if (serverListFragment == null) {
                    serverListFragment = SplashScreenFragment.create(this);
                }
                showFragment(serverListFragment);
                break;

            case 1:

                // A negative id means no demo server is stored, and then nothing happens.
                long demoServerId = serverDatabase.findDemoServerId();
                if (demoServerId >= 0) {
                    connectToServer(demoServerId);
                }
                break;

            case 2:
                openDiscovery();
                break;

            case 20:
                if (settingsFragment == null) {
                    settingsFragment = ConsentFragment.newInstance(this);
                }
                showFragment(settingsFragment);
                break;

            case 3:
                autoLogin();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // An empty transaction committed with state loss allowed, before the layout is adjusted to
        // the new configuration.
        getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();

        SnackbarUtilsKt.applyLetterboxLayout((ViewGroup) findViewById(R.id.main_content_server_list));

        // The first visible row is read before the layout changes; the restore is posted so it
        // runs after the list view's next layout pass.
        final int scrollPosition = getListView().getFirstVisiblePosition();

        getListView().post(() -> restoreScrollPosition(scrollPosition));
    }

    private void restoreScrollPosition(int scrollPosition) {
        // Setting the adapter again rebuilds the rows for the new configuration, then selection
        // scrolls back to the saved row.
        getListView().setAdapter(adapter);
        getListView().setSelection(scrollPosition);
    }

    private void showFragment(BaseSplashFragment fragment) {
        // Adds the fragment with no container id and no tag. commitAllowingStateLoss avoids the
        // exception a plain commit throws after the state is saved, at the cost of the change
        // being lost if the activity is then restored.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragment, null);
        ft.commitAllowingStateLoss();
    }
}
