package com.velvoza.mobile.ux;

import android.content.Context;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.R;

import java.util.HashMap;
import java.util.List;

/**
 * Flattens grouped outputs and events into rows for ForegroundTracker.
 */
public class OutputEventLoader {

    private Context context;

    public OutputEventLoader(Context context) {
        super();
        this.context = context;
    }

    /**
     * In each group, element 0 carries the group name and the rest are outputs, so a group of one
     * or fewer elements is skipped. For example, [G, A, B] gives header G, then A and B.
     */
    public void addOutputs(List<OutputEventItem> items, HashMap<String, List<List<Command.CommandItem>>> listOfItems) {

        if (listOfItems == null) {
            return;
        }

        List<List<Command.CommandItem>> grouplList = listOfItems.get("Outputs");

        // The outputs header is added only to an empty list, so addOutputs must run before
        // addEvents for it to appear.
        if ((grouplList != null) && (grouplList.size() > 0)) {

            // Are there any outputs without a "category/group"?
            List<Command.CommandItem> noGroupGrp = null;

            // Step through the output groups

            if (items.size() == 0) {
                // no items yet, add the outputs header
                items.add(new OutputEventItem(0, null, context.getString(R.string.oe_header_outputs), false));
            }

            for (List<Command.CommandItem> grp : grouplList) {

                if (grp.size() > 1) {
                    // Get the output group name
                    String grpName = grp.get(0).getName();

                    if ("".equals(grpName)) {
                        // Outputs without a "category" (group): hang on to this list and display it last.
                        noGroupGrp = grp;
                        // Only the last unnamed group is kept; it is listed after all named
                        // groups.
                        continue;
                    }

                    // Create header row for output group
                    items.add(new OutputEventItem(grpName));

                    // Add each output within the group
                    for (int j = 1; j < grp.size(); j++) {
                        Command.CommandItem item = grp.get(j);
                        // Type 2 marks an output, and it is selectable when the item is enabled.
                        items.add(new OutputEventItem(2, item.getType(), item.getName(), item.isEnabled()));
                    }
                }
            }

            // Add "no-group" output group name - at the end of the output list and display each output
            if (noGroupGrp != null) {
                if (noGroupGrp.size() > 1) {
                    // Add non-category group
                    String grpName = context.getString(R.string.oe_outputs_no_group);
                    items.add(new OutputEventItem(grpName));

                    // Add each output within the group
                    for (int j = 1; j < noGroupGrp.size(); j++) {
                        Command.CommandItem item = noGroupGrp.get(j);
                        items.add(new OutputEventItem(2, item.getType(), item.getName(), item.isEnabled()));
                    }
                }
            }
        }
    }

    public void addEvents(List<OutputEventItem> items, HashMap<String, List<List<Command.CommandItem>>> listOfItems) {

        if (listOfItems == null) {
            return;
        }

        List<List<Command.CommandItem>> grouplList = listOfItems.get("Events");

        // The events header is added whenever the "Events" list has any groups, even if every
        // group is too short to add rows.
        if ((grouplList != null) && (grouplList.size() > 0)) {

            // Step through the event groups
            items.add(new OutputEventItem(0, null, context.getString(R.string.oe_header_events), false));
            for (List<Command.CommandItem> grp : grouplList) {
                if (grp.size() > 1) {
                    // Get the event group name
                    String grpName = grp.get(0).getName();

                    // Unlike outputs, unnamed event groups are listed in place without a header
                    // row.
                    if (!"".equals(grpName)) {
                        // Create header row for event group
                        items.add(new OutputEventItem(grpName));
                    }

                    // Add each event within the group
                    for (int j = 1; j < grp.size(); j++) {
                        Command.CommandItem item = grp.get(j);
                        // Type 3 marks an event.
                        items.add(new OutputEventItem(3, item.getType(), item.getName(), item.isEnabled()));
                    }
                }
            }
        }
    }
}
