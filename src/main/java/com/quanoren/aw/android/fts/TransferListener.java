package com.quanoren.aw.android.fts;

import android.net.Uri;

import com.quanoren.aw.appserver.shared.resource.Entry;

/**
 * Callbacks for the stages of a transfer: queued, started and progress for uploads and downloads,
 * then completion or error.
 */
public interface TransferListener {

    void onUploadQueued();

    /**
     * Receives the running total of bytes sent, not the bytes of each chunk.
     */
    void onUploadProgress(long bytesSoFar);

    void onUploadStarted(long total, long current);

    void onComplete(Uri fileUri, Entry entry);

    void onError(Exception e);

    void onErrorMessage(Exception e, String message);

    void onDownloadQueued();

    /**
     * Receives the running total of bytes written, not the bytes of each chunk.
     */
    void onDownloadProgress(long bytesSoFar);

    void onDownloadStarted(long total, long current);
}
