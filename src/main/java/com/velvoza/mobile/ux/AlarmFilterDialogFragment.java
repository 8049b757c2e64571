/*
 * Shows a dialog with one checkbox for each alarm state and each priority, each box checked as
 * AlarmFilter.getCurrent() allows. Done writes every checkbox back into that filter and applies
 * it, then reports result 10 to the target fragment. After closing, it reloads states and
 * priorities on a worker thread. Checkbox ids encode list positions, with states first and
 * priorities after them, so Done can map each box back to its entry.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.velvoza.mobile.AlarmFilter;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.alarm.AlarmInfo;
import com.velvoza.mobile.R;

import java.util.List;
import java.util.Map;

public class AlarmFilterDialogFragment extends DialogFragment {

    private List<AlarmInfo> states = null;
    private List<AlarmInfo> priorities = null;
    private MainApplication mainApplication;

    /**
     * Arguments are empty; the only set-up is the dialog style and theme.
     */
    static AlarmFilterDialogFragment newInstance() {
        AlarmFilterDialogFragment f = new AlarmFilterDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);

        // The first argument is the dialog style STYLE_NORMAL (0), and R.style.Dialog is the theme.
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarms_filter_dialog, container, false);
        
        mainApplication = (MainApplication) getActivity().getApplication();
        // The Done listener changes this same filter object, so the change is seen by whatever
        // else holds AlarmFilter.getCurrent().
        AlarmFilter filter = AlarmFilter.getCurrent();
        Map<String, List<AlarmInfo>> stateAndPriorities = mainApplication.getAlarmStatesAndPriorities();
        if (stateAndPriorities != null && stateAndPriorities.size() > 0) {
        	states = stateAndPriorities.get("States");
        	priorities = stateAndPriorities.get("Priorities");
        }
        
        final LinearLayout stateList = (LinearLayout) view.findViewById(R.id.state_list);
        if (states != null) {
	        for (int i = 0; i < states.size(); i++) {
	        	AlarmInfo states = this.states.get(i);
	            // The checkbox id is the list index, which Done later uses to look up the entry.
	            // Priority checkboxes take ids after the state ids, so no id repeats in the dialog.
	            addFilterCheckBox(stateList, i, states.getState(), filter.isStateAllowed(states.getAlarmId()));
	        }
        }
        
        // Offset for priority checkbox ids. Example: with 3 states and 2 priorities, states get
        // ids 0, 1 and 2, and priorities get 3 and 4; Done maps id 4 back to priorities.get(4 -
        // 3), which is index 1.
        final int stateCount = states != null ? states.size() : 0;
        final LinearLayout priorityList = (LinearLayout) view.findViewById(R.id.priority_list);
        if (priorities != null) {
	        for (int i = 0; i < priorities.size(); i++) {
	        	AlarmInfo priority = this.priorities.get(i);
	            addFilterCheckBox(priorityList, stateCount + i, priority.getState(), filter.isPriorityAllowed(priority.getAlarmId()));
	        }
        }
        
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the lists as they were when the dialog was built, so a checkbox id always
                // points at the entry it was made for.
                int count = stateList.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v2 = stateList.getChildAt(i);
                    if (v2 instanceof CheckBox) {
                        CheckBox cb = (CheckBox) v2;
                        filter.setStateFiltered(states.get(cb.getId()).getAlarmId(), cb.isChecked());
                    }
                }
                count = priorityList.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v2 = priorityList.getChildAt(i);
                    if (v2 instanceof CheckBox) {
                        CheckBox cb = (CheckBox) v2;
                        filter.setPriorityFiltered(priorities.get(cb.getId() - stateCount).getAlarmId(), cb.isChecked());
                    }
                }
                
                // apply gets a fresh map from MainApplication instead of the lists cached in this
                // dialog.
                filter.apply(getActivity(), mainApplication.getAlarmStatesAndPriorities());
                
                // Result code 10 tells the target fragment that the filter changed. A target
                // fragment must be set.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);
                getDialog().dismiss();
                
                // Reloading starts only after the filter is applied and the dialog closed, and
                // runs on a worker thread named ReloadingSettings.
                reloadSettings();
            }
        });

        getDialog().setTitle(R.string.filters_dialog_title);

        return view;
    }
    
    private void reloadSettings() {
    	new Thread("ReloadingSettings") {
    		@Override
        	public void run() {
    			mainApplication.loadAlarmStatesAndPriorities();
    			super.run();
    		}
    	}.start();
    }

    private void addFilterCheckBox(LinearLayout stateList, int id, String text, boolean isChecked) {
        CheckBox checkbox = new CheckBox(getActivity());
        checkbox.setId(id);
        checkbox.setText(text);
        checkbox.setChecked(isChecked);
        Resources resources = getResources();
        // getDimension returns pixels; dividing by density and truncating gives the size in sp.
        // For example, 27 px at density 2 becomes 13.
        checkbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (resources.getDimension(R.dimen.text_size_big) / resources.getDisplayMetrics().density));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom margin only. getDimension already returns pixels, and applyDimension with
        // COMPLEX_UNIT_DIP multiplies by density again; for example, 8 px at density 2 gives a 16
        // px margin.
        param.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resources.getDimension(R.dimen.alarm_filter_dialog_list_item_margin), resources.getDisplayMetrics()));
        checkbox.setLayoutParams(param);
        stateList.addView(checkbox);
    }

}
