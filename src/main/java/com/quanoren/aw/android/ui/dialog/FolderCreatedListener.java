/*
 * Single callback that the create-folder dialog calls when its task returns true.
 */
package com.quanoren.aw.android.ui.dialog;

public interface FolderCreatedListener {
    void onFolderCreated();
}
