package com.velvoza.mobile.ux;

/**
 * Models an item on the event/output selection page
 * Ta polozka je ale taky pouzita jako hlavicka jen s nadpisem outputy..
 *
 */
public class OutputEventItem {

    /**
     * Defaults to 1, so the single-title constructor makes a title row with a null id that is not
     * selectable.
     */
    private int rowType = 1;
    private String id = null;
    private String title = null;

    private boolean selectable = false;

    /**
     * @param type       0 = Header Row, 1 = Title Row, 2 = Output, 3 = Event
     * @param id
     * @param title
     * @param selectable whether the item is selectable
     */
    public OutputEventItem(int type, String id, String title, boolean selectable) {
        this.id = id;
        this.title = title;
        this.rowType = type;
        this.selectable = selectable;
    }

    public OutputEventItem(String title) {
        this.title = title;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getRowType() {
        return rowType;
    }

    public boolean isTitleRow() {

        // Types 2 and 3 are neither title nor header rows.
        if (rowType == 1) {
            return true;
        }
        return false;
    }


    public boolean isHeaderRow() {

        if (rowType == 0) {
            return true;
        }
        return false;
    }


}
