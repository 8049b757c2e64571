/*
 * Lets the user choose which access-control event categories pass the current AcEventFilter.
 * onCreateView reads the categories from MainApplication's saved state, sorts them, and adds one
 * checkbox per named category, checked when the filter allows it. Done writes every checkbox back
 * to the filter, applies it, notifies the target fragment, dismisses the dialog and reloads the
 * saved state on a background thread. With no categories it shows a toast, reloads and dismisses
 * at once.
 */
package com.velvoza.mobile.ux;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.AcEventFilter;
import com.velvoza.mobile.ItemHolder;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.Collections;
import java.util.Comparator;

public class EventsFilterDialogFragment extends DialogFragment {
    private MainApplication app;

    /**
     * The arguments are empty; the dialog style is set here so it is in place before the dialog is
     * created.
     */
    static EventsFilterDialogFragment newInstance() {
        EventsFilterDialogFragment eventsFilterDialogFragment = new EventsFilterDialogFragment();
        Bundle args = new Bundle();
        eventsFilterDialogFragment.setArguments(args);
        eventsFilterDialogFragment.setStyle(STYLE_NORMAL, R.style.Dialog);
        return eventsFilterDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.events_filter_dialog, container, false);
        final AcEventFilter filter = AcEventFilter.getCurrent();

        //only allow filter if items are present

        app = (MainApplication)getActivity().getApplication();
        // A null state, a null list or an empty list all take the early exit, and the inflated but
        // unfilled view is still returned.
        final ItemHolder eventsInfo = app.getSavedAccessControlState();
        if (eventsInfo == null || eventsInfo.items == null || eventsInfo.items.isEmpty()) {
            DialogHelper.makeToast(getActivity(), getString(R.string.error_filter_settings), Toast.LENGTH_SHORT).show();
            reloadSettings();
            dismiss();
            return view;
        }
        final LinearLayout list = (LinearLayout) view.findViewById(R.id.events_list);

        if(eventsInfo.items != null){
            //Arrange Categories Alphabetically
            Collections.sort(eventsInfo.items, new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    return compareEvents((ItemNode) o, (ItemNode) o2);
                }

                public int compareEvents(ItemNode item1, ItemNode o2) {
                    if (item1 != null && item1.getProperty("AccessControlEventCategoryName") != null &&
                            o2 != null && o2.getProperty("AccessControlEventCategoryName") != null
                            ) {
                        // When both names exist, the category whose id equals this literal goes
                        // first; otherwise names compare ignoring case, e.g. "alarms" before
                        // "Door".
                        if (item1.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf")) {
                            return -1;
                        } else if (o2.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf")) {
                            return 1;
                        }
                        return item1.getProperty("AccessControlEventCategoryName").compareToIgnoreCase(o2.getProperty("AccessControlEventCategoryName"));
                    }
                    // Items with a missing name sort after all named items and equal to each other.
                    boolean missing1 = item1 == null || item1.getProperty("AccessControlEventCategoryName") == null;
                    boolean missing2 = o2 == null || o2.getProperty("AccessControlEventCategoryName") == null;
                    if (missing1 != missing2) {
                        return missing1 ? 1 : -1;
                    }
                    return 0;
                }
            });
            // Each checkbox id is the item's index i, and categories without a name are skipped,
            // so ids can have gaps: with items 0 and 2 named and item 1 unnamed, the checkboxes
            // get ids 0 and 2.
            for (int i = 0; i < eventsInfo.items.size(); i++) {
                ItemNode current = eventsInfo.items.get(i);

                String eventName = current.getProperty("AccessControlEventCategoryName");
                if(eventName==null||eventName.isEmpty())
                    continue;
                boolean isChecked = filter.isAllowed(current.getId());
                addFilterCheckBox(list, i, eventName, isChecked);
            }
        }
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventsFilterDialogFragment.this.getDialog().cancel();
            }
        });

        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checkbox is mapped back through its id into eventsInfo.items, so that list
                // must keep its sorted order while the dialog is open.
                int count = list.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = list.getChildAt(i);
                    if (child instanceof CheckBox) {
                        CheckBox checkbox = (CheckBox) child;
                        filter.setAllowed(eventsInfo.items.get(checkbox.getId()).getId(), checkbox.isChecked());
                    }
                }

                // apply receives the list read fresh from the app, while the loop above used the
                // list captured when the view was built.
                filter.apply(getActivity(), app.getSavedAccessControlState().items);
                // -1 equals Activity.RESULT_OK; request code 10 and null data go straight to the
                // target fragment's onActivityResult, so the caller must have set a target
                // fragment.
                getTargetFragment().onActivityResult(10, -1, null);
                EventsFilterDialogFragment.this.getDialog().dismiss();
                //Reload events settings;
                reloadSettings();
            }
        });

        getDialog().setTitle(R.string.events_filters_dialog_title);

        return view;
    }

    /**
     * Runs loadAccessControlState on a named background thread that is not joined, so the caller
     * returns at once.
     */
    private void reloadSettings() {
        new Thread("ReloadingSettings") {
            @Override
            public void run() {
                app.loadAccessControlState();
                super.run();
            }
        }.start();
    }

    private void addFilterCheckBox(LinearLayout layout, int id, String label, boolean checked) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setId(id);
        checkBox.setText(label);
        checkBox.setChecked(checked);

        Resources resources = getResources();
        // getDimension returns pixels, and dividing by density gives the dp count, which is then
        // used as sp, e.g. 24px at density 1.5 gives 16sp.
        float size = resources.getDimension(R.dimen.text_size_big);
        float density = resources.getDisplayMetrics().density;
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(size / density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The pixel value from getDimension is passed to applyDimension as a dip count and scaled
        // by density again, e.g. an 8dp resource at density 2 reads as 16px and becomes a 32px
        // bottom margin.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resources.getDimension(R.dimen.alarm_filter_dialog_list_item_margin), resources.getDisplayMetrics());
        params.setMargins(0, 0, 0, marginPx);
        checkBox.setLayoutParams(params);

        layout.addView(checkBox);
    }
}
