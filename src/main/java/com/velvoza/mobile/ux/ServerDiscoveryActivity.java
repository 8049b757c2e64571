/*
 * Lists servers found on the local network and stores the one tapped, or hands off to
 * ServerDetailsForm for manual entry. Discovery runs from onResume to onPause and reports on its
 * own thread. onDeviceFound moves each report to the main thread, where found and the adapter are
 * updated together. Either way of adding ends this activity with RESULT_OK.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.connection.UpnpDiscovery;

import java.util.ArrayList;

/**
 * Adds a server: the servers found on the network (UpnpDiscovery, while the screen is shown) are
 * listed here and a tap adds one, or a server can be entered by hand (ServerDetailsForm). Answers
 * RESULT_OK when a server was added.
 */
public class ServerDiscoveryActivity extends LocalizedActivity implements UpnpDiscovery.DiscoveryListener {
    private static final int REQUEST_ADD = 1;

    /**
     * Kept parallel to the adapter: both are appended in the same step on the main thread, so a
     * list position also indexes this list.
     */
    private final ArrayList<ServerInfo> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private UpnpDiscovery discovery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_discovery);
        findViewById(R.id.discovery_add_manually).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_INSERT).setClass(this, ServerDetailsForm.class), REQUEST_ADD));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.discovery_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> add(found.get(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh discovery is created on each resume because onPause stops the previous one.
        discovery = new UpnpDiscovery();
        discovery.addListener(this);
        discovery.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        discovery.stop();
    }

    /** Called on the discovery's thread; a server found again (at another address) is listed once. */
    @Override
    public void onDeviceFound(ServerInfo device) {
        runOnUiThread(() -> {
            for (ServerInfo server : found) {
                if (server.getServerId().equals(device.getServerId())) {
                    return;
                }
            }
            found.add(device);
            adapter.add(device.getName());
        });
    }

    /** Stores the server; its credentials are asked for when it is first opened. */
    private void add(ServerInfo server) {
        // The store is opened for this one insert and closed before the screen finishes.
        ServerStore store = new ServerStore(this);
        store.insertServer(server);
        store.close();
        DialogHelper.makeToast(this, getString(R.string.msgServerAdded, server.getName()), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled manual form leaves this list open. A stored one closes it too and passes
        // RESULT_OK on to the caller.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
