/*
 * Callbacks for a file write; FileCache calls onBytesWritten with the running byte count.
 */
package com.quanoren.aw.android.api.cache;

public interface ProgressListener {
	public void onBytesWritten(long bytesWritten);
	public boolean shouldKeepLocalCopy();
	public void onStarted(long total, long bytesSoFar);
}
