/*
 * Mutable description of a queued or running transfer. Every accessor is synchronized on the item,
 * and a new item starts in DOWN_QUEUED. Setting the name also derives the key.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.text.DomainNames;

public class TransferItem extends BaseTransferItem {
    private String key;
    private String name;
    private String uniqueId;
    private String parentId;
    private long size;
    private TransferState state = TransferState.DOWN_QUEUED;

    @Override
    public synchronized String getName() {
        return name;
    }

    @Override
    public synchronized String getUniqueId() { return uniqueId;  }

    @Override
    public synchronized long getSize() {
        return size;
    }

    public synchronized void setName(String name) {
        this.name = name;
        // The key is recomputed on every name change, so it always matches the current name; no
        // other setter touches it.
        this.key = DomainNames.normalize(name);
    }

    public synchronized String getKey() {
        return key;
    }

    public synchronized void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
    
    @Override
    public synchronized String getParentId() {
        return parentId;
    }

    public synchronized void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public synchronized void setSize(long size) {
        this.size = size;
    }

    public synchronized void setState(TransferState state) {
        this.state = state;
    }

    public synchronized TransferState getState() {
        return state;
    }

    /**
     * Queued and progress states for each direction, plus FAILED and COMPLETE.
     */
    public enum TransferState {
        UP_QUEUED,
        UP_PROGRESS,
        DOWN_QUEUED,
        DOWN_PROGRESS,
        FAILED,
        COMPLETE
    }
}
