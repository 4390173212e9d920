/*
 * A neighbour exists when the item one index before or after is non-null.
 */
package com.mimevel.widget;

public final class NeighborChecks<I> {

    public static boolean hasPrevious(IndexedItems pages, long index) {
        return pages.getItem(index - 1) != null;
    }

    public static boolean hasNext(IndexedItems pages, long index) {
        return pages.getItem(index + 1) != null;
    }
}
