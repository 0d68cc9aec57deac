/*
 * Creates the TransferListener for a given transfer item type.
 */
package com.quanoren.aw.android.fts;

public interface TransferListenerFactory<T extends BaseTransferItem> {

    TransferListener createListener(T item);
}
