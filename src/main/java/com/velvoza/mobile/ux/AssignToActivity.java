/*
 * Lets the user pick a new assignee for an alarm from the users the server offers. onCreate starts
 * an AssignToTask for the alarm source id from the intent. The task reports back through
 * onUsernamesLoaded, which prepends a no-one option and builds header and user rows, listing up to
 * five recently chosen names first. Typing in the search view filters the full list. Choosing a
 * user row records the name in the server's recent list and finishes with the name as the result
 * extra. Loading is retried when a connectivity message arrives while the list is still empty.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.connection.AssignToTask;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignToActivity extends LocalizedActivity {
    private String alarmSourceId;
    /**
     * The full list from the server; once loaded, the no-one entry sits at index 0.
     */
    private List<String> usernames = new ArrayList<>();
    private MainApplication app;
    private SearchView searchView;
    private ListView listView;
    private LinearLayout searchLayout;
    private TextView noResultsView;
    private RelativeLayout rootLayout;
    private ProgressBar loadingBar;
    private ArrayAdapter<UserListItem> adapter;
    private ServerInfo serverInfo = null;
    /**
     * Most recent first; filled by getRecentUsernames and extended by addRecentUsername before it
     * is saved.
     */
    private List<String> recentUsernames = new ArrayList<>();
    /**
     * Backing rows shared with the adapter; they are cleared and refilled in place, so filterUsers
     * only needs to notify the adapter.
     */
    private List<UserListItem> items = new ArrayList<>();

    /**
     * Receives messages from the connectivity receiver while the activity is resumed. For code
     * 1003 it reloads users only when the list is still empty, so a load that already succeeded is
     * not repeated.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    AssignToActivity assignToActivity = (AssignToActivity) getThisContext();
                    if (listView != null && listView.getCount() < 1 && assignToActivity != null) {
                        loadUsernames(assignToActivity);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication)this.getApplication();
        setContentView(R.layout.assign_to);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_assignee);

        serverInfo = ConnectionManager.getCurrentServer();

        rootLayout = (RelativeLayout) this.findViewById(R.id.assign_to_root_layout);
        noResultsView = (TextView) this.findViewById(R.id.assign_to_no_results);
        searchLayout = (LinearLayout) this.findViewById(R.id.assign_to_search_layout);
        loadingBar = (ProgressBar) this.findViewById(R.id.assignToLoading);

        // Results arrive later through onUsernamesLoaded, which fills the list view assigned just
        // below.
        loadUsernames(this);
        rootLayout.requestFocus();

        listView = (ListView) this.findViewById(R.id.list_view_username);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getItemAtPosition(position) != null) {
                    // Header rows are ignored; only user rows produce a result.
                    if (((UserListItem) listView.getItemAtPosition(position)).type == "Username") {
                        String u = ((UserListItem) listView.getItemAtPosition(position)).name;
                        // The chosen name moves to the front of the recent list, which is saved to
                        // the server record before the result is returned.
                        addRecentUsername(u);
                        saveRecentUsernames();

                        Intent resultIntent = new Intent();
                        if (resultIntent.hasExtra("Username")) {
                            resultIntent.removeExtra("Username");
                        }
                        resultIntent.putExtra("Username", u);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The application tracks the foreground activity; onPause clears it again.
        getMainApplication().setCurrentActivity(this);
        super.onResume();
        ConnectivityStateReceiver.addHandler(handler);
    }

    @Override
    public void onPause() {
        getMainApplication().setCurrentActivity(null);
        ConnectivityStateReceiver.removeHandler(handler);
        super.onPause();
    }

    private void loadUsernames(AssignToActivity activity) {
        // The source id is read from the intent once and reused on retries; without extras nothing
        // is loaded.
        if (alarmSourceId == null) {
            if (!readIntentExtras()) return;
        }
        AssignToTask task = new AssignToTask(activity);
        task.execute(alarmSourceId);
    }

    /**
     * type is "Username" for a selectable row or "UsernameTitle" for a section header.
     */
    public class UserListItem {
        String name;
        String type;

        public UserListItem(String n, String t) {
            name = n;
            type = t;
        }
    }

    public class UserListAdapter extends ArrayAdapter<UserListItem> {
        private Context context;
        private List<UserListItem> items;

        public UserListAdapter(Context context, int textViewResourceId,
                               List<UserListItem> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        /**
         * A recycled view may come from either layout, so each bind method looks for its own view
         * id and inflates its own layout when the recycled view lacks it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            UserListItem item = items.get(position);
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.username_list_item, null);
            }

            if (item.type.equals("Username")) {
                view = bindUserRow(item.name, view);
            } else if (item.type.equals("UsernameTitle")) {
                view = bindTitleRow(item.name, view);
            }

            return view;
        }

        private View bindTitleRow(String name, View view) {
            if (view.findViewById(R.id.search_result) == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.search_title_row, null);
            }

            TextView tv = (TextView) view.findViewById(R.id.search_result);
            tv.setText(name);

            return view;
        }

        private View bindUserRow(String name, View view) {
            if (view.findViewById(R.id.ATA_Username) == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.username_list_item, null);
            }

            // A name like "user1 (Full Name)" is split at the first parenthesis into "user1 " and
            // "(Full Name)". A name with no parenthesis, or one that starts with it, shows whole
            // on the first line with an empty second line.
            String username = name;
            String fullUsername = "";
            int indx = username.indexOf('(');
            if (indx > 0) {
                username = name.substring(0, indx);
                fullUsername = name.substring(indx);
            }
            TextView txtUser = (TextView) view.findViewById(R.id.ATA_Username);
            txtUser.setText(username);

            txtUser = (TextView) view.findViewById(R.id.ATA_FullUsername);
            txtUser.setText(fullUsername);

            return view;
        }
    }

    /**
     * Case-insensitive substring match over the full list, e.g. "AD" matches "admin"; headers and
     * the recent section are left out while filtering. Does nothing before loading finishes, since
     * the adapter is still null.
     */
    private void filterUsers(String filter) {
        if (adapter == null) {
            return;
        }
        items.clear();
        filter = filter.toLowerCase();
        for(String user : usernames) {
            if(user.toLowerCase().indexOf(filter) != -1) {
                items.add(new UserListItem(user, "Username"));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            alarmSourceId = extras.getString("AlarmSourceId");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.item_milestone:
                app.showHelp();
                break;
            default:
                break;
        }
        return true;
    }

    public void onUsernamesLoaded(List<String> usernames) {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        // A null list means loading failed: RESULT_CANCELED is set, but the activity stays open
        // with the loading bar hidden.
        if(usernames != null) {
            this.usernames = usernames;
        }
        else {
            setResult(Activity.RESULT_CANCELED);
            return;
        }

        if (this.usernames != null && !this.usernames.isEmpty()) {
            // The no-one entry is added only to a non-empty list; an empty list shows the
            // no-results view instead.
            this.usernames.add(0, getResources().getString(R.string.assign_to_no_one));
            searchLayout.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
        }
        populateList();
    }

    private void populateList(){
        items.clear();

        if (serverInfo != null) {
            List<String> recentUsernames = getRecentUsernames();
            if (!recentUsernames.isEmpty()) {
                items.add(0, new UserListItem(getResources().getString(R.string.recently_assigned_users) + " (" + recentUsernames.size() + ")", "UsernameTitle"));
                for (String u : recentUsernames) {
                    items.add(new UserListItem(u, "Username"));
                }
            }
        }
        // The count subtracts one for the no-one entry; e.g. 3 server users give 4 entries and a
        // header ending in (3).
        items.add(new UserListItem(getResources().getString(R.string.all_usernames) + " (" + (usernames.size() - 1) + ")", "UsernameTitle"));
        for(String user : usernames) {
            items.add(new UserListItem(user, "Username"));
        }
        adapter = new UserListAdapter(this, R.layout.username_list_item, items);
        listView.setAdapter(adapter);
    }

    private List<String> getRecentUsernames() {
        // The saved value is comma-separated with a trailing comma, as written by
        // saveRecentUsernames; split drops the trailing empty entry.
        String savedNames = serverInfo.getAssignedToRecent();

        String t [] = savedNames.split(",");
        recentUsernames = new ArrayList<>(Arrays.asList(t));

        // Names the server no longer offers are removed; i is decremented so the element shifted
        // into slot i is checked too.
        for (int i = 0; i < recentUsernames.size(); i++) {
            if (!usernames.contains(recentUsernames.get(i))) {
                recentUsernames.remove(i);
                i--;
            }
        }

        // At most five are shown, but the whole filtered list stays in recentUsernames, so up to
        // twenty can be saved.
        if (recentUsernames.size() > 5) {
            return (List<String>) recentUsernames.subList(0, 5);
        }
        return recentUsernames;
    }

    /**
     * The no-one option is never remembered. A repeated name moves to the front instead of being
     * duplicated; with 20 held, the last one is dropped before the new name goes first.
     */
    private void addRecentUsername(String username) {
        if (username.equals(getResources().getString(R.string.assign_to_no_one))) {
            return;
        }
        if (recentUsernames.size() > 19) {
            recentUsernames.remove(recentUsernames.size() - 1);
        }
        if (recentUsernames.contains(username)) {
            recentUsernames.remove(username);
            recentUsernames.add(0, username);
        } else {
            recentUsernames.add(0, username);
        }
    }

    private void saveRecentUsernames() {
        // E.g. [b, a] is stored on the server record as "b,a," through ServerStore.
        StringBuilder stringBuilder = new StringBuilder();
        if (!recentUsernames.isEmpty()) {
            for (String u : recentUsernames) {
                stringBuilder.append(u + ",");
            }
        }

        ServerStore serverStore = new ServerStore(this);
        serverInfo.setAssignedToRecent(stringBuilder.toString());
        serverStore.updateServer(serverInfo);
        serverStore.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.assignto_menu, menu);

        MenuItem searchViewItem = menu.findItem(R.id.item_userSearch);
        searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);

        // The maximum width lets the expanded search field span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores the full sectioned list with recent users; any other
                // text is trimmed before filtering.
                if( !newText.equals("")) {
                    filterUsers(newText.trim());
                } else {
                    populateList();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to default handling; filtering already happens on
                // each change.
                return false;
            }
        });
        return true;
    }

    /**
     * Gives the handler the activity itself, since inside the anonymous handler this refers to the
     * handler.
     */
    private Context getThisContext() {
        return this;
    }
}
