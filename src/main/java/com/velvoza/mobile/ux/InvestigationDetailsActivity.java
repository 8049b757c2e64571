/*
 * Wraps the details fragment in a container layout. On a first start it copies the intent extra
 * into the fragment's "investigation" argument and adds the fragment to the container.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.R;

/**
 * One investigation on a screen of its own (extra "investigationItem", a RecordingSession), where the
 * list is not shown in a drawer layout: an InvestigationDetailsFragment; back closes it. The connection
 * banner leaves it out.
 */
public class InvestigationDetailsActivity extends LocalizedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canvas_container);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        // A recreated screen gets its fragment back from the fragment manager; adding it again
        // would show two.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("investigation", getIntent().getSerializableExtra("investigationItem"));
            Fragment details = new InvestigationDetailsFragment();
            details.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.grid_fragment, details).commit();
        }
    }
}
