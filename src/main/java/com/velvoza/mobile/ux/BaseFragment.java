/*
 * Base list fragment that ties a list screen to a loading overlay, the connection state and a
 * sliding action button. The connection callback built in onActivityCreated hides the
 * LoadingLayout given through setLoadingLayout, sets loaded and calls the onLoaded hook, and retry
 * reconnects with that same callback. Scroll events fan out through one MultiScrollListener, which
 * is attached to the list only between onResume and onPause. showLoading and hideLoading post
 * their view changes to the UI thread and cast the host activity to FilterChangeListener, so the
 * host must implement it.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.ListFragment;

import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

public class BaseFragment extends ListFragment implements
        ScrollableListView, LoadingHost {

    protected ConnectionBannerManager stateManager = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setNestedScrollingEnabled(true);
        // Built here, once the list exists, so that retry can pass it to the connection.
        // onConnected uses loadingLayout without a null check, so setLoadingLayout must have been
        // called before the connection completes.
        loadingListener = new ConnectionCallback() {
            @Override
            public void onConnected() {
                loadingLayout.setVisibility(View.GONE);
                loaded = true;
                onLoaded();
            }
        };
        stateManager = ConnectionBannerManager.getInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setupSlidingButton();
    }

    /**
     * Runs from onCreateOptionsMenu so the activity's action button hands slide control to this
     * fragment; a layout without R.id.action_button wires nothing.
     */
    protected void setupSlidingButton() {
        SlidingActionButton actionButton = (SlidingActionButton) getActivity()
                .findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setSlidingHandler(this);
        }
    }

    private boolean loadingFlag = false;
    private boolean slidingEnabled = true;

    protected boolean loaded = false;
    protected ConnectionCallback loadingListener;

    @Override
    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.addListener(listener);
    }

    @Override
    public void removeOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.removeListener(listener);
    }

    /**
     * Sent each scroll event and passes it on to every registered listener. It is set on the list
     * only while the fragment is resumed, so listeners added while paused start getting events at
     * the next onResume.
     */
    private final MultiScrollListener scrollListeners = new MultiScrollListener();

    @Override
    public void onResume() {
        super.onResume();
        getListView().setOnScrollListener(scrollListeners);
    }

    @Override
    public void onPause() {
        super.onPause();
        getListView().setOnScrollListener(null);
    }

    @Override
    public void retry() {
        // Acts only while the loading layout is on screen: it reconnects with loadingListener and
        // hides the layout, and loaded becomes true again only when onConnected fires.
        if (loadingLayout != null && loadingLayout.isShown()) {
            MainApplication.protocol.connect(loadingListener);
            loadingLayout.hide();
        }
    }

    private LoadingLayout loadingLayout;

    @Override
    public LoadingLayout getLoadingLayout() {
        return loadingLayout;
    }

    public void setLoadingLayout(LoadingLayout layout) {
        loadingLayout = layout;
    }

    protected void onLoaded() {}

    /**
     * loaded is cleared at once on the calling thread, while the views, the activity indicator and
     * the overlay change later on the UI thread; once the fragment is detached nothing visual
     * changes.
     */
    public void showLoading(final View... selectors) {
        loaded = false;
        setViewsEnabled(selectors, false);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((FilterChangeListener) activity).setLoadingIndicator(true);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Unlike the connection callback, this leaves loaded unchanged.
     */
    public void hideLoading(View... selectors) {
        setViewsEnabled(selectors, true);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((FilterChangeListener) activity).setLoadingIndicator(false);
                    if (loadingLayout != null
                            && loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Posts one UI-thread task per non-null view; a null array, null entries or a missing activity
     * leave the views as they are.
     */
    private void setViewsEnabled(View[] selectors, final boolean t) {
        final Activity activity = getActivity();
        if (selectors != null) {
            for (final View selector : selectors) {
                if (selector != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selector.setEnabled(t);
                        }
                    });
                }
            }
        }
    }

    public void setLoadingFlag(Boolean loadingFlag) {
        this.loadingFlag = loadingFlag;
    }

    public Boolean getLoadingFlag() {
        return loadingFlag;
    }

    @Override
    public int getFirstVisibleIndex() {
        return getListView().getFirstVisiblePosition();
    }

    @Override
    public boolean isScrolling() {
        // Reports the flag set through setScrollEnabled, not whether the list is actually moving.
        return slidingEnabled;
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    @Override
    public boolean isAtTop() {
        // Returns false whatever the list position.
        return false;
    }

}
