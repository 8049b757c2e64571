/*
 * Gives subclasses list helpers over the layout's android.R.id.list view, and takes the shared
 * connection banner manager in onCreate.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A localized screen around one list (the view with id android.R.id.list of its layout), watching
 * the connection while it is shown.
 */
public class LocalizedListActivity extends LocalizedActivity {
    protected ConnectionBannerManager connectionWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionWatcher = ConnectionBannerManager.getInstance(this);
    }

    public ListView getListView() {
        // Looked up on every call; it is null until the subclass sets a layout that holds the
        // list, so setListAdapter must come after setContentView.
        return findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
