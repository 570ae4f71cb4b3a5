/*
 * Orders dated items newest first by comparing the right item's date against the left one's.
 */
package com.quavaren.relevantradio;

import com.quavaren.relevantradio.data.DatedItem;

import java.util.Comparator;

public class DatedItemDescendingComparator implements Comparator<DatedItem> {
    @Override
    public int compare(DatedItem lhs, DatedItem rhs) {
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
