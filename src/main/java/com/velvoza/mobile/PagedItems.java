/*
 * Holds a list of object nodes together with an offset and a limit, stored as given.
 */
package com.velvoza.mobile;

import java.util.List;

public class PagedItems {
    public List<ObjectNode> items;
    public int offset;
    public int limit;

    public PagedItems(List<ObjectNode> items, int offset, int limit) {
        this.items = items;
        this.offset = offset;
        this.limit = limit;
    }
}
