/*
 * A single callback, refresh, that takes and returns nothing; implementers decide what it updates.
 */
package com.velvoza.mobile.ux;

public interface UpdateListener {
    public void refresh();
}
