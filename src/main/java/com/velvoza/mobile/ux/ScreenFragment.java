/*
 * Base for fragment screens. It caches the application object when attached, sets the host's
 * action-bar title and finds the host's toolbar. Loading changes are posted to the main thread, so
 * background work may call showLoading and hideLoading directly.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

/**
 * A screen shown in its own fragment: it titles the host's action bar and shows its loading view
 * (the view with id "loading" in its layout) from any thread.
 */
public class ScreenFragment extends Fragment {
    protected MainApplication vApp = null;
    protected ConnectionBannerManager navigator = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is a cast from the application context, so vApp stays null until onAttach runs.
        vApp = (MainApplication) context.getApplicationContext();
    }

    public void setActionBarTitle(String title) {
        Activity activity = getActivity();
        // Does nothing when the host is not an AppCompatActivity or has no support action bar.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    /** The host's toolbar, where a screen adds its own buttons; null without one. */
    public ViewGroup getActionBarLayout() {
        return getActivity() == null ? null : (ViewGroup) getActivity().findViewById(R.id.action_bar);
    }

    public void showLoading() {
        setLoadingVisible(true);
    }

    public void hideLoading() {
        setLoadingVisible(false);
    }

    private void setLoadingVisible(final boolean visible) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The view is looked up inside the posted task because it may be destroyed between
                // the post and the run. GONE also frees the space the view took in its layout.
                View loading = getView() == null ? null : getView().findViewById(R.id.loading);
                if (loading != null) {
                    loading.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
