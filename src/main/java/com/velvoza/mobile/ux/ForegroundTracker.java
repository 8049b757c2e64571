/*
 * Renders OutputEventItem rows as an ArrayAdapter, using one of three layouts: title rows, header
 * rows and output rows. getView reuses convertView only when its kind fits the item, and title and
 * header rows are inflated disabled so they cannot be clicked.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.mobile.R;

import java.util.List;

/**
 * Adapter for the output/event selection page
 *
 */
public class ForegroundTracker extends ArrayAdapter<OutputEventItem> {

    private List<OutputEventItem> items = null;
    private Context context = null;


    public ForegroundTracker(Context context, int resource, List<OutputEventItem> items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        OutputEventItem item = this.items.get(position);

        // Check if the given view can be recycled
        if (view != null) {
            boolean newRowTitleOrHeader = item.isTitleRow();
            // A view without clickable_list_row counts as a title or header view.
            boolean currentRowTitleOrHeader = (view.findViewById(R.id.clickable_list_row) == null);
            // The title flag is checked first, then the header flag, each against the same current
            // flag. For a title item on a title or header view, the first check passes, but false
            // differs from true, so title rows are always inflated fresh. Header items reuse any
            // view without clickable_list_row, and output items reuse any view that has it.
            if (newRowTitleOrHeader != currentRowTitleOrHeader) {
                // Current view is not recyclable
                view = null;
            } else {
                newRowTitleOrHeader = item.isHeaderRow();
                if (newRowTitleOrHeader != currentRowTitleOrHeader) {
                    // Current view is not recyclable
                    view = null;
                }
            }
        }

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item.isTitleRow()) {
                // Inflated with no parent, so the row's root layout parameters from the XML are
                // not applied.
                view = vi.inflate(R.layout.view_title_row, null);
                view.setEnabled(false);
            } else if (item.isHeaderRow()) {
                view = vi.inflate(R.layout.oe_header_row, null);
                view.setEnabled(false);
            } else {
                // Create the view
                view = vi.inflate(R.layout.output_name_row, null);
            }
        }

        if (item != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(item.getTitle());
                title.setSelected(true); // selected so that a long title can scroll
            }
        }

        return view;
    }

}
