/*
 * Callback that receives a remote path once it has been resolved.
 */
package com.quanoren.aw.android.fts;

public interface PathListener {
    public void onPathResolved(String remotePath);
}
