/*
 * Common shape of a transfer: subclasses supply the name, unique id, size and parent id, while the
 * base holds the attached TransferListener.
 */
package com.quanoren.aw.android.fts;

public abstract class BaseTransferItem {
    private TransferListener listener;

    public TransferListener getListener() {
        return listener;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public abstract String getName();

    public abstract String getUniqueId();

    public abstract long getSize();

    public abstract String getParentId();
}
