/*
 * Displays one alarm by hosting an alarm details fragment and passing it the alarm id from the
 * launching intent's extras, under the same alarmId key that PushPayload.toBundle writes. Without
 * that id the fragment container stays empty. The toolbar's up button just finishes the activity,
 * and no options menu items are inflated.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.R;

public class AlarmDetailsActivity extends LocalizedActivity{
    private String alarmId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_details_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if(readAlarmId()) {
            Bundle b = new Bundle();
            b.putString("ALARM_ID", alarmId);
            //Passing arguments to the Fragment
            Fragment alarmDetailFragment = new AlarmDetailsFragment();
            alarmDetailFragment.setArguments(b);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.alarm_details_fragment, alarmDetailFragment)
                    .commit();
        }
    }

    private boolean readAlarmId() {
        // Returns false and leaves alarmId null when the alarmId extra has no value.
        if(getIntent().getExtras().get("alarmId") != null) {
            alarmId = getIntent().getExtras().getString("alarmId");
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }
}
