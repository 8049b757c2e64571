/*
 * Hosts a details fragment under a toolbar with an up arrow. onCreate inflates the layout, then on
 * a first start only hands the intent's extras to the fragment field and places it in the layout's
 * container.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.R;

/**
 * Shows one access control door in a DoorDetailsFragment, or, in a subclass, another fragment in
 * its place; the intent's extras are the fragment's arguments.
 */
public class DoorDetailsActivity extends LocalizedActivity {
    /**
     * Created with the activity, so a subclass constructor can swap it before onCreate uses it.
     */
    protected Fragment fragment = new DoorDetailsFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_ctrl_details_form);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated screen keeps the fragment the manager restored, with its state, instead of
        // replacing it with a fresh one.
        if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.access_ctrl_details_fragment, fragment).commit();
        }
    }

    /** The toolbar's back arrow closes the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
