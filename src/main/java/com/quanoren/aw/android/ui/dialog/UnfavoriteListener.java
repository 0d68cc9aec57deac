/*
 * Receives the entries the user confirmed in the unfavorite dialog, after their transfers have
 * been removed.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.ui.fragment.bean.EntryItem;

import java.util.List;

public interface UnfavoriteListener {
	void onUnfavorited(List<EntryItem> entries);
}
