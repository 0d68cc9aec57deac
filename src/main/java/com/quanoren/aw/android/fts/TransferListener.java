package com.quanoren.aw.android.fts;

import android.net.Uri;

import com.quanoren.aw.appserver.shared.resource.Entry;

/**
 * Callbacks for the stages of a transfer: start, size, progress, completion, error and
 * cancellation.
 */
public interface TransferListener {

    void onStarted();

    void onTotalSize(long total);

    void onProgress(long current, long total);

    void onComplete(Uri fileUri, Entry entry);

    void onError(Exception e);

    void onErrorMessage(Exception e, String message);

    void onCancelled();

    /**
     * Receives only the byte increment, not the running total.
     */
    void onBytesTransferred(long bytesAdded);

    void onBytesProgress(long current, long total);
}
