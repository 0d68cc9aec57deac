/*
 * Downloads a list of entries through the application's file transfer service while a progress
 * dialog tracks the combined byte count, then opens each finished file or shares them all at once.
 * show() refuses the batch if an uncached file or the total size is too large; otherwise it
 * enqueues one transfer item per entry, each with a listener built in startDownloads. These
 * listeners update the shared counters totalBytes and completedBytes, the aborted flag and the
 * downloadedUris list. A transfer error or the Cancel button cancels every transfer in the batch.
 */
package com.quanoren.aw.android.ui.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.fts.BaseTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.fts.TransferListenerFactory;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * shows a progress dialog while the given entries are downloaded, then opens or shares the files.
 */
public class ListenerFactory extends BaseDialog {

	/**
	 * Entries to download; its size decides the progress message and when sharing may start.
	 */
	final List<Entry> entries;
	private final String parentPath;
	/**
	 * Files that have finished downloading, collected only when shareWhenDone is false.
	 */
	private final ArrayList<Uri> downloadedUris;
	/**
	 * Set by the first failed size check so that later checks stay quiet and only one error is
	 * shown.
	 */
	private boolean aborted = false;
	final FileTransferService transferService;
	final boolean shareWhenDone;
	final ProgressDialog progressDialog;
	/**
	 * Starts as the sum of the listed entry sizes and is adjusted as progress reports arrive; it
	 * is the denominator of the progress percentage.
	 */
	long totalBytes;
	/**
	 * Sum of the bytes of the transfers that have completed, added into the numerator of the
	 * percentage.
	 */
	long completedBytes;
	/**
	 * Every item enqueued by startDownloads, kept so that cancel and error paths can cancel the
	 * whole batch.
	 */
	final ArrayList<BaseTransferItem> transfers;
	final ActionListener errorCallback;

	private static final TaggedLogger logger = TaggedLogger
			.create("OpenOutDialog");

	public ListenerFactory(AppCompatActivity activity, List<Entry> entries, String parentPath, boolean shareWhenDone,
						   ActionListener errorCallback) {
		super(activity);
		this.entries = entries;
		this.parentPath = parentPath;
		this.transferService = ((HcpAnywhereApplication) activity.getApplication())
				.getFileTransferService();
		this.progressDialog = new ProgressDialog(activity);
		this.transfers = new ArrayList<>();
		this.shareWhenDone = shareWhenDone;
		this.totalBytes = computeTotalSize();
		this.downloadedUris = new ArrayList<>();
		this.errorCallback = errorCallback;
	}

	/**
	 * Nothing is shown or downloaded when a size check fails, because that check has already shown
	 * its own error. With one entry the message names the file, with several it gives the count,
	 * and with none no message is set.
	 */
	public void show() {
		if(!hasOversizedFile() && !exceedsCacheSize(totalBytes)) {
			startDownloads();
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			// Progress stays indeterminate until the first report gives a percentage above zero.
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setProgressPercentFormat(null);
			progressDialog.setIcon(R.drawable.ic_alert_dialog);
			if(entries.size() > 1) {
				progressDialog.setMessage(String.format(activity.getString(R.string.openOutDialog_downloadMultipleFilesMessage), entries.size()));
			} else if(entries.size() == 1) {
				Entry entry = entries.get(0);
				progressDialog.setMessage(String.format(activity.getString(R.string.openOutDialog_downloadSingleFileMessage),
						PathUtils.getFileName(entry.getName())));
			}
			// Back cannot dismiss the dialog, so the Cancel button is the only path that both
			// closes it and cancels the transfers.
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.dialog_cancel_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelTransfer();
						}
					});
			progressDialog.show();
		}
	}

	/**
	 * The dialog is dismissed at once and cancelItems runs on a new thread, keeping the service
	 * call off the caller's thread.
	 */
	private void cancelTransfer() {
		progressDialog.dismiss();
		new Thread(new Runnable() {
			@Override
			public void run() {
					transferService.cancelItems(transfers);
			}
		}).start();
	}

	/**
	 * For example, entries of 300 and 700 bytes give 1000.
	 */
	public long computeTotalSize() {
		long totalSize = 0;
		for(Entry entry : entries) {
			totalSize += entry.getSize();
		}
		return totalSize;
	}

	/**
	 * Each entry is wrapped in an anonymous transfer item whose name is the entry's full path
	 * under parentPath, and which reports the entry's id, parent id and size.
	 */
	private void startDownloads() {
		for(final Entry entry : entries) {
			BaseTransferItem transferItem = new BaseTransferItem() {
				@Override
				public String getName() {
					return PathUtils.resolveEntryPath(parentPath, entry);
				}

				@Override
				public String getUniqueId() {
					return entry.getUniqueId();
				}

				@Override
				public String getParentId() {
					return entry.getParentUniqueId();
				}

				@Override
				public long getSize() {
					return entry.getSize();
				}
			};
			// A file already in the cache is enqueued with a timeout of 10 * 1000; any other file is
			// enqueued with a null timeout.
			Integer timeout = null;
			if(transferService.getCachedFile(transferItem.getName()) != null) {
				timeout = 10 * 1000;
			}
			transferService.enqueueDownload(transferItem, new TransferListenerFactory<BaseTransferItem>() {
				@Override
				public TransferListener createListener(final BaseTransferItem transferItem) {
					TransferListener listener = new TransferListener() {

						private long reportedSize;
						// The entry's listed size, taken when the listener is created, then the size last reported.
						private long initialSize = entry.getSize();
						@Override
						public void onUploadQueued() {
							onDownloadQueued();
						}

						@Override
						public void onUploadStarted(long fileSize, long bytesSoFar) {
							onDownloadStarted(fileSize, bytesSoFar);
						}

						@Override
						public void onUploadProgress(long bytesSoFar) {
							onDownloadProgress(bytesSoFar);
						}

						@Override
						public void onDownloadStarted(long fileSize, long bytesSoFar) {
							reportedSize = fileSize;
							ListenerFactory.this.totalBytes = ListenerFactory.this.totalBytes - initialSize + reportedSize;
							// A later report replaces this size rather than subtracting the listed one again.
							initialSize = reportedSize;
							if(!exceedsMaxFileSize(fileSize)) {
								exceedsCacheSize(ListenerFactory.this.totalBytes);
							}
						}

						@Override
						public void onDownloadProgress(long bytesSoFar) {
							final int percent = (int) ((completedBytes + bytesSoFar) * 100 / (ListenerFactory.this.totalBytes));
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progressDialog.isIndeterminate()) {
										if(percent > 0) {
											progressDialog.setIndeterminate(false);
										}
									}
									progressDialog.setProgress(percent);
								}
							});
						}

						// This transfer's byte count is added to completedBytes before the file is
						// handled. With shareWhenDone each file is opened as soon as it arrives;
						// otherwise the files are collected and shared together.
						@Override
						public void onComplete(Uri fileUri, Entry entry) {
							completedBytes += reportedSize;
							if(shareWhenDone) {
								dismissDialog();
								ActivityHelper.openFile(activity, fileUri);
							} else {
								onFileDownloaded(fileUri);
							}
						}

						@Override
						public void onDownloadQueued() {}

						@Override
						public void onError(final Exception error) {
							dismissDialog();
							transferService.cancelItems(transfers);
							final CacheFile cacheFile = transferService.getCachedFile(transferItem.getName());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (error instanceof VersionedApiException) {
										ErrorDialogs.showError(activity, error);
									} else if (cacheFile != null && entries.size() == 1) {
										new CacheFileDialog(activity, cacheFile, error).show();
									} else {
										String message = ErrorDialogs.getErrorMessage(activity, error);
										(new MessageDialog(activity,
												activity.getString(R.string.openOutDialog_downloadFailed, message), false)
										).show();
									}
								}
							});
							// The caller's errorCallback is notified after the dialog has been
							// queued on the UI thread.
							if(errorCallback != null) {
								errorCallback.onError(error);
							}
						}

						// Dismissal goes through runOnUiThread because listener callbacks may
						// arrive off the UI thread.
						private void dismissDialog() {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}

						@Override
						public void onErrorMessage(Exception ex, String errorMsg) {
						}
					};
					transferItem.setListener(listener);
					return listener;
				}

			}, timeout);
			transfers.add(transferItem);
		}
	}

	/**
	 * Files already in the cache are skipped, so only entries that still need downloading can
	 * block the batch.
	 */
	private synchronized boolean hasOversizedFile() {
		for(Entry entry : entries) {
			if(transferService.getCachedFile(PathUtils.resolveEntryPath(parentPath, entry)) == null
					&& exceedsMaxFileSize(entry.getSize())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares a single size with transferService.getMaxFileSize(). It shows an error but cancels
	 * nothing; at show time nothing has been enqueued yet.
	 */
	private synchronized boolean exceedsMaxFileSize(long size) {
		if(!aborted && size > transferService.getMaxFileSize()) {
			aborted = true;
			logger.log(LogLevel.INFO, "Failing due to file being larger than max file size");
			ErrorDialogs.showErrorWithKey(activity, "file_too_large", null);
			return true;
		}
		return false;
	}

	/**
	 * Compares a running total with transferService.getMaxCacheSize(). When it fails during a
	 * download it also cancels the transfers through cancelTransfer.
	 */
	final synchronized boolean exceedsCacheSize(long size) {
		if(!aborted && size > transferService.getMaxCacheSize()) {
			aborted = true;
			logger.log(LogLevel.INFO, "Failing open out due to max cache size being exceeded");
			cancelTransfer();
			ErrorDialogs.showErrorWithKey(activity, "download_failed_exceeds_cache", null);
			return true;
		}
		return false;
	}

	/**
	 * Sharing happens once every entry has produced a file, for example the third URI of a
	 * three-entry batch. If any transfer fails, the count never reaches the total and nothing is
	 * shared.
	 */
	private void onFileDownloaded(Uri file) {
		downloadedUris.add(file);
		if(downloadedUris.size() == entries.size()) {
			logger.log(LogLevel.DEBUG, "Files acquired for sharing!");
			progressDialog.dismiss();
			ActivityHelper.shareFiles(activity, downloadedUris);
		}
	}

	public interface ActionListener {
		void onError(Exception error);

	}

	/**
	 * Builds an error callback that reacts only to NotFoundException by calling
	 * listener.onFolderCreated on the UI thread. Every other error is ignored here.
	 */
	public static ActionListener createErrorListener(final AppCompatActivity activity,
													 final FolderCreatedListener listener) {
		return new ActionListener() {
			@Override
			public void onError(Exception error) {
				if(error instanceof NotFoundException) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onFolderCreated();
						}
					});
				}
			}
		};
	}
}
