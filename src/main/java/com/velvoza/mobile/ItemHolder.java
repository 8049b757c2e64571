/*
 * Mutable holder for a list of item nodes that starts empty.
 */
package com.velvoza.mobile;

import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    public List<ItemNode> items = new ArrayList<ItemNode>();
}
