/*
 * Form activity that adds or edits one stored server. onCreate binds the fields and, for an edit,
 * loads the server from ServerStore and fills the form from its first endpoint. save validates the
 * input and builds a new ServerInfo from the loaded server, or from defaults for a new one. It
 * gives that ServerInfo a single address and the credentials, then writes it back. Whether a
 * server was loaded decides both which values are copied and whether save updates or inserts.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.util.ArrayList;

/**
 * Adds a server (Intent.ACTION_INSERT) or edits the one whose id is in Intent.EXTRA_UID
 * (Intent.ACTION_EDIT): name, address, port, secure, user name, password and whether to remember
 * them. Answers RESULT_OK when it stored the server.
 */
public class ServerDetailsForm extends LocalizedActivity {
    private ServerInfo server;
    private EditText name, address, port, userName, password;
    private CheckBox secure, remember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_details_form);
        name = findViewById(R.id.server_name);
        address = findViewById(R.id.server_address);
        port = findViewById(R.id.server_port);
        secure = findViewById(R.id.server_secure);
        userName = findViewById(R.id.server_user_name);
        password = findViewById(R.id.server_password);
        remember = findViewById(R.id.server_remember);
        findViewById(R.id.server_save).setOnClickListener(v -> save());

        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            ServerStore store = new ServerStore(this);
            // Without the extra the id is -1. When no server comes back, server stays null, the
            // form stays empty and save inserts instead of updating.
            server = store.getServer(getIntent().getLongExtra(Intent.EXTRA_UID, -1));
            store.close();
        }
        if (server != null) {
            name.setText(server.getName());
            // Only the first endpoint fills the form. A set HTTPS port marks the server secure and
            // shows that port; otherwise the HTTP port is shown.
            for (ServerAddress a : server.getEndpoints()) {
                address.setText(a.getHost());
                secure.setChecked(a.getHttpsPort() > 0);
                port.setText(String.valueOf(a.getHttpsPort() > 0 ? a.getHttpsPort() : a.getHttpPort()));
                break;
            }
            userName.setText(server.getUserName());
            password.setText(server.getPassword());
            remember.setChecked(server.hasFlag(1));
        }
    }

    private void save() {
        String host = address.getText().toString().trim();
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number, such as an empty field, becomes -1 so the range check
            // below rejects it.
            portNumber = -1;
        }
        // Fields are checked in the order name, address, port, and only the first failing one is
        // marked.
        if (name.getText().toString().trim().isEmpty()) {
            name.setError(getString(R.string.error_server_name));
            return;
        }
        if (host.isEmpty()) {
            address.setError(getString(R.string.error_server_address));
            return;
        }
        if (portNumber < 1 || portNumber > 65535) {
            port.setError(getString(R.string.error_server_port));
            return;
        }
        // a new server has its notifications on (notifications flag 1), as the demo server
        ServerInfo base = server != null ? server : new ServerInfo(0, "", "", "", "", 0, "", "", null, "", "", 1, "");
        // flag 4: the command channel runs over HTTP
        ServerInfo edited = new ServerInfo(base.getId(), name.getText().toString().trim(), base.getDescription(), "", "",
                base.getFlags() | 4, base.getFilters(), base.getServerId(), base.getConnections(), base.getAlarmFilters(),
                base.getAcFilters(), base.getNotificationsFlags(), base.getAssignedToRecent());
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        // The port fills only one slot and the other gets -1. Secure with 443 gives (host, -1,
        // 443); plain with 80 gives (host, 80, -1). The server is stored with this one address.
        addresses.add(new ServerAddress(host, secure.isChecked() ? -1 : portNumber, secure.isChecked() ? portNumber : -1));
        edited.setAddresses(addresses);
        edited.saveCredentials(userName.getText().toString(), password.getText().toString(), remember.isChecked());

        ServerStore store = new ServerStore(this);
        if (server != null) {
            store.updateServer(edited);
        } else {
            store.insertServer(edited);
        }
        store.close();
        setResult(RESULT_OK);
        finish();
    }
}
