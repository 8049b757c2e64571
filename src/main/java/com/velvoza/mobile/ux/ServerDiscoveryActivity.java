package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mobile.R;

/**
 * Adds a server: the servers found on the network are listed here, and a server can be entered by
 * hand (ServerDetailsForm). Answers RESULT_OK when a server was added.
 */
public class ServerDiscoveryActivity extends LocalizedActivity {
    private static final int REQUEST_ADD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_discovery);
        findViewById(R.id.discovery_add_manually).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_INSERT).setClass(this, ServerDetailsForm.class), REQUEST_ADD));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
