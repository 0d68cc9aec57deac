/*
 * Receives the original entry list after a delete succeeds.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.ui.fragment.bean.EntryItem;

import java.util.List;

public interface DeleteItemsListener {
    void onItemsDeleted(List<EntryItem> originalItems);
}
