/*
 * Contract for items addressed by long indexes: lookups by page or position, plus a reverse index
 * lookup.
 */
package com.mimevel.widget;

import java.util.List;

public interface IndexedItems<I> {
    boolean hasItem(long pageIndex);
    boolean isValid(long pageIndex);
    List<I> getItemsAt(long pageIndex);
    I getItem(long position);
    List<I> getAll();
    Long indexOf(I item);
}
