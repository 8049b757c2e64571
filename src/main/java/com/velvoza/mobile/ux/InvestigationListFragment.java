/*
 * Lists the investigations of the connected server, fetching them on a background thread and
 * applying the result on the main thread through a message handler. loadInvestigations clears the
 * shared list, shows a loading overlay and starts the fetch. The thread posts message 2000 with
 * the rows, or 2002 on failure, and tags each message with a generation number so only the newest
 * fetch is applied. A spinner chooses which set is fetched by storing flag 256 on the current
 * server. The loading flag keeps one fetch running at a time, except that hiding the fragment or
 * changing the filter resets it.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mipsdkmobile.communication.RecordingSession;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

public class InvestigationListFragment extends BaseFragment
{
    private static final String TAG = "ab";
    InvestigationAdapter adapter;

    private MainApplication mainApplication = null;
    /**
     * Backs the adapter directly, so every clear or add here has to be followed by
     * notifyDataSetChanged on the main thread.
     */
    private List<RecordingSession> investigations = new ArrayList<RecordingSession>();

    /**
     * Session ids passed to getRecordingSessions; loadInvestigations picks one of them based on
     * flag 256 of the current server.
     */
    private String emptyInvestigationId = "00000000-0000-0000-0000-000000000000";
    private String defaultInvestigationId = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";

    private SSLContext trustedSslContext = null;

    SwipeRefreshLayout refreshLayout = null;
    /**
     * True while a fetch is running; loadInvestigations returns at once while it is set.
     */
    private boolean loading = false;
    /**
     * Incremented for each fetch that is started; the handler drops results that carry an older
     * number.
     */
    private int fetchGeneration = 0;
    private FilterSpinner filterSpinner = null;

    private MainApplication.ConnectionSession appSettings;

    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread, so
     * every list and view change coming from the fetch thread passes through here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    updateEmptyState(false);
                    break;
                }

                /* loading finished*/
                case 2000:
                {
                    // A result from a fetch that has since been superseded, for example after the
                    // filter changed during a load, is ignored.
                    if (msg.arg1 != fetchGeneration) break;
                    // The fetched rows are copied into the shared list here on the main thread,
                    // and the adapter must be told before the list view next lays out.
                    investigations.clear();
                    investigations.addAll((List<RecordingSession>) msg.obj);
                    adapter.notifyDataSetChanged();
                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(false);
                    }
                    loading = false;
                    // An empty result shows the no-investigations text together with the swipe
                    // hint.
                    if (investigations.size() == 0)
                        updateEmptyState(true);
                    break;
                }

                case 2002:
                {
                    if (msg.arg1 != fetchGeneration) break;
                    // Fetching failed or returned nothing: show the error text.
                    updateEmptyState(false);

                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(false);
                    }

                    // Clearing the flag lets the next swipe, resume or selection start a new
                    // fetch.
                    loading = false;
                    break;
                }
            }
        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
        {
            // Selection callbacks can arrive after the fragment is detached, and then nothing is
            // done.
            if (!isAdded()) return;
            // A fetch that is still showing the overlay is abandoned: the protocol callback is
            // removed and loading is cleared so the delayed reload can start. Its late result is
            // then dropped by the generation check.
            if(getLoadingLayout() != null && getLoadingLayout().isShown())
            {
                hideLoading();
                MainApplication.protocol.setConnectionCallback(null);
                loading = false;
            }

            // The reload runs 400 ms later on the looper of the calling thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ServerInfo currentServer = ConnectionManager.getCurrentServer();
                    showLoading();

                    boolean shouldTraverse = false;

                    if (currentServer != null)
                    {
                        // Position 1 sets flag 256 and any other position clears it. The flag is
                        // written back through ServerStore and is read again in onCreateView and
                        // loadInvestigations.
                        shouldTraverse = position == 1;

                        currentServer.setFlag(256, shouldTraverse);
                        ServerStore serverStore = new ServerStore(mainApplication);
                        serverStore.updateServer(currentServer);
                        serverStore.close();
                    }

                    // Loading is checked again here because a fetch may have started during the
                    // delay.
                    if (!loading && isAdded())
                    {
                        investigations.clear();
                        adapter.notifyDataSetChanged();
                        loadInvestigations();
                    }
                }
            }, 400);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Users who cannot view others' investigations get no filter spinner (onCreateView hides
        // it), so its divider is hidden as well.
        if(appSettings != null && !appSettings.canViewOthersInvestigations())
        {
            getView().findViewById(R.id.divider).setVisibility(View.GONE);
        }

        // The adapter wraps the investigations list itself, so the handler's clear and addAll show
        // up once it is notified.
        adapter = new InvestigationListFragment.InvestigationAdapter(getActivity(), R.id.title, investigations);
        setListAdapter(adapter);

        addOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int iL, int i2)
            {
                // Enable/disable swipe to refresh depending on the scroll of the view
                boolean shouldEnable = (absListView == null || absListView.getChildCount() <= 0) || (i == 0 && absListView.getChildAt(0).getTop() == 0);
                // Swipe to refresh is enabled only when the list has no rows or its first row sits
                // at the very top. When the first visible item is, say, 3, the gesture scrolls the
                // list instead of refreshing it.
                refreshLayout.setEnabled(shouldEnable);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts a fetch, which is ignored if one is already running. Becoming
        // hidden abandons a running fetch by removing the protocol callback and clearing the flag.
        if(isVisibleToUser)
        {
            loadInvestigations();
        }
        else
        {
            if(loading)
            {
                MainApplication.protocol.setConnectionCallback(null);
                loading = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mainApplication = (MainApplication) getActivity().getApplication();

        if(mainApplication != null)
        {
            appSettings = mainApplication.getConnectionSession();
            if(appSettings != null && appSettings.isSecureConnection())
            {
                try
                {
                    // A TLS context with default key managers, trust managers and random source;
                    // it is built only when the connection is secure, and a failure is only
                    // logged.
                    trustedSslContext = SSLContext.getInstance("TLS");
                    trustedSslContext.init(null, null, null);
                }
                catch(Exception ex)
                {
                    Logger.logWarning(TAG, "Exception while initializing Trusted SSLContext...", ex);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume reloads unless a fetch is in progress, then starts the host's connection
        // session, which onPause stops again. The host must be a MainSpinnerActivity.
        if(isAdded())
        {
            loadInvestigations();
        }
        ((MainSpinnerActivity)getActivity()).startConnectionSession();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((MainSpinnerActivity)getActivity()).stopConnectionSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(
                (R.layout.investigations_list_layout),
                container,
                false);

        setLoadingLayout((LoadingLayout)view.findViewById(R.id.loading));

        filterSpinner = (FilterSpinner) view.findViewById(R.id.my_investigations_selector);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.my_investigations_selector));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        // Position 1 is the default. When a current server exists, it becomes 1 if flag 256 is set
        // and 0 otherwise. The spinner's adapter and listener are attached only in that branch.
        filterSpinner.setLastSelectedTypePosition(1);
        if(appSettings != null && !appSettings.canViewOthersInvestigations())
        {
            filterSpinner.setVisibility(View.GONE);
        }

        else if (ConnectionManager.getCurrentServer() != null)
        {
            filterSpinner.setLastSelectedTypePosition(ConnectionManager.getCurrentServer().hasFlag(256)?
                    1 : 0);

            filterSpinner.setUpAdapter(itemSelectedListener, spinnerArrayAdapter);
        }

        // When the connection is made, the empty view is set back to its non-error text.
        loadingListener = new ConnectionCallback()
        {
            @Override
            public void onConnected()
            {
                updateEmptyState(false);
            }
        };

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.investigationsRefreshLayout);

        if (refreshLayout != null)
        {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    Logger.logDebug(TAG, "Refresh investigations...");
                    loadInvestigations();
                    // The swipe indicator stops at once, and progress shows through the overlay
                    // started in loadInvestigations. If a fetch is already running, the call does
                    // nothing.
                    refreshLayout.setRefreshing(false);
                    clearEmptyText();
                }
            });
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Redraws the spinner for the new configuration, such as a rotation.
        filterSpinner.refreshSpinner();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // A new investigation, on servers that make exports
        if (appSettings != null && appSettings.supportsExports())
        {
            inflater.inflate(R.menu.investigations_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_create_investigation)
        {
            startActivity(new Intent(getActivity(), CreateInvestigationActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // A row whose id is null is not opened; tapping it reloads the list instead.
        if (!(investigations.get(position).getId() == null))
        {
            // With a drawer layout, the details replace the main content pane and go on the back
            // stack so that Back returns to the list. Otherwise they open in
            // InvestigationDetailsActivity, with the session passed as the investigationItem
            // extra.
            if(((MainSpinnerActivity)getActivity()).isDrawerLayoutPresent())
            {
                ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers(); //close the drawer after a selection is made
                Bundle args = new Bundle();
                args.putSerializable("investigation", investigations.get(position));
                Fragment investigationDetails = new InvestigationDetailsFragment();
                investigationDetails.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, investigationDetails).addToBackStack(null).commit();
            }
            else
            {
                startActivity(new Intent()
                        .putExtra("investigationItem", investigations.get(position))
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), InvestigationDetailsActivity.class));
            }

        }
        else
        {
            loadInvestigations();
        }
    }

    public void loadInvestigations()
    {
        // When not connected, or when there are no session settings, nothing happens here, not
        // even an empty-state message.
        if (loading) return;

        if (ConnectionManager.isConnected() && appSettings != null)
        {
            loading = true;
            // Kept final so the worker thread tags its messages with the number of the fetch that
            // sent them.
            final int generation = ++fetchGeneration;

            investigations.clear();

            adapter.notifyDataSetChanged();

            showLoading();

            clearEmptyText();

            new Thread("Thread for pulling investigations")
            {
                @Override
                public void run()
                {
                    try
                    {
                        Logger.logDebug(TAG, "Fetching investigations...");
                        List<RecordingSession> fetchedInvestigations = null;

                        // When the user may view others' investigations and flag 256 is set
                        // (spinner position 1), defaultInvestigationId is passed; in every other
                        // case emptyInvestigationId is used.
                        if (appSettings.canViewOthersInvestigations() &&
                                ConnectionManager.getCurrentServer().hasFlag(256))
                        {
                            fetchedInvestigations = mainApplication.getRecordingSessions(defaultInvestigationId, false);
                        }
                        else
                        {
                            fetchedInvestigations = mainApplication.getRecordingSessions(emptyInvestigationId, false);
                        }

                        if (fetchedInvestigations != null)
                        {
                            Logger.logInfo(TAG, "Investigations Loaded... " + fetchedInvestigations.size());
                            // The shared list is changed only on the main thread when message
                            // 2000 arrives with the fetched rows.
                            handler.obtainMessage(2000, generation, 0, fetchedInvestigations).sendToTarget();
                        }
                        else
                        {
                            // A null result is reported the same way as an exception.
                            handler.obtainMessage(2002, generation, 0).sendToTarget();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception thrown during the fetch ends as message 2002, so the
                        // handler clears the loading flag.
                        handler.obtainMessage(2002, generation, 0).sendToTarget();
                    }
                    finally
                    {
                        // The overlay is hidden whether the fetch succeeded, returned null or
                        // threw.
                        hideLoading();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds each row from a RecordingSession: its name, a state label taken from getHost, and its
     * formatted start time.
     */
    public class InvestigationAdapter extends ArrayAdapter<RecordingSession>
    {
        private Context context = null;

        public InvestigationAdapter(Context context, int textViewResourceId, List<RecordingSession> objects)
        {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            RecordingSession rowItem = getItem(position);

            View row = convertView;

            // A recycled row is reused, and investigation_list_row is inflated only when no row is
            // passed in.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(com.velvoza.mobile.R.layout.investigation_list_row, null);
            }

            if (rowItem != null)
            {
                TextView title = (TextView) row.findViewById(com.velvoza.mobile.R.id.investigationName);
                if (title != null)
                {
                    title.setText(rowItem.getName());
                }

                TextView state = (TextView) row.findViewById(com.velvoza.mobile.R.id.investigationState);
                if (state != null)
                {
                    // A state text equal to InProgress, ignoring case, is drawn in the tint
                    // colour; any other value uses descrcolor.
                    state.setTextColor(rowItem.getHost().equalsIgnoreCase("InProgress") ?
                            getResources().getColor(R.color.tint_color) :
                            getResources().getColor(R.color.descrcolor));

                    // The state text is looked up as the name of a string resource; when none
                    // exists the id is 0 and setText is skipped.
                    int stateID = getResources().getIdentifier(rowItem.getHost(), "string", context.getPackageName());
                    if (stateID != 0)
                    {
                        state.setText(getString(stateID));
                    }
                }

                TextView modifiedAt = (TextView) row.findViewById(com.velvoza.mobile.R.id.investigationModifiedAt);
                if (modifiedAt != null)
                {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                    df.setTimeZone(TimeZone.getDefault());
                    // The start time is formatted with a short date style and a medium time style
                    // in the default locale.
                    modifiedAt.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(rowItem.getStartTime()));
                }
            }

            return row;
        }
    }

    /**
     * Fills the list's empty view: with isError, the no-investigations message plus the swipe
     * hint. Otherwise it shows the general error text plus the hint when connected, or the
     * no-connection text when not. It returns early when the view is gone, since handler messages
     * can arrive after the view is destroyed.
     */
    private void updateEmptyState(boolean isError)
    {
        if (getView() == null) return;

        TextView empty = (TextView) getView().findViewById(android.R.id.empty);

        StringBuilder msg = new StringBuilder();

        if (isError)
        {
            msg.append(getString(R.string.error_no_investigations));
            msg.append("\n");
            msg.append(getString(R.string.swipe_to_refresh));
        }
        else
        {
            if (ConnectionManager.isConnected())
            {
                msg.append(getString(R.string.error_text_investigations));

                msg.append("\n");
                msg.append(getString(R.string.swipe_to_refresh));
            }
            else
            {
                msg.append(getString(R.string.error_text_NoConnection));
            }
        }

        empty.setText(msg);
        // The tiled background is applied whenever an empty-state message is shown.
        getView().setBackgroundResource(R.drawable.tiled_background);

    }

    /**
     * Empties the empty view's text so that no old message shows during a fetch; it does nothing
     * once the view is gone.
     */
    private void clearEmptyText()
    {
        if (getView() == null) return;

        TextView empty = (TextView) getView().findViewById(android.R.id.empty);
        empty.setText("");
    }
}
