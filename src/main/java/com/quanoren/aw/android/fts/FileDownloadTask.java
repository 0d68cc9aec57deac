/*
 * Downloads one remote file into the FileCache on the calling thread, reusing the cached copy when
 * the server answers 304. execute looks up the cached file and sends its version with the request,
 * and a StreamWriter callback stores any response body and replaces the result. call simply runs
 * execute, so the task fits an executor. cancel may run on another thread: it raises a volatile
 * flag that execute checks at its start and end, and it closes whatever stream is being cached at
 * the time.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.cache.FileCache;
import com.quanoren.aw.android.api.cache.ProgressListener;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.BadRequestException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.CanceledTransferException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.api.error.FileInUseException;
import com.quanoren.aw.android.api.error.FileTooLargeException;
import com.quanoren.aw.android.api.error.ForbiddenException;
import com.quanoren.aw.android.api.error.HashMismatchException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.InvalidRequestException;
import com.quanoren.aw.android.api.error.MobilizedPathException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.PermissionDeniedException;
import com.quanoren.aw.android.api.error.RequestTimeoutException;
import com.quanoren.aw.android.api.error.ServerUnavailableException;
import com.quanoren.aw.android.api.error.ServiceUnavailableException;
import com.quanoren.aw.android.api.error.SocketErrorException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.UserLimitExceededException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.api.error.WifiUnavailableException;
import com.quanoren.aw.android.api.rest.FileHeaders;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class FileDownloadTask implements Callable {
    private static final TaggedLogger LOG = TaggedLogger.create("FTSDownload");

    private final HcpAnywhereApplication application;
    private final FileCache fileCache;
    private final String remotePath;
    private final ProgressListener progressListener;
    private String uniqueId;
    private String parentUniqueId;
    private final Integer timeout;
    /**
     * Written by cancel and read by checkCanceled, possibly on different threads, hence volatile.
     */
    private volatile boolean canceled = false;
    /**
     * Non-null only while the writer callback is caching a body; cancel reads it to close the
     * stream.
     */
    private volatile InputStream currentStream;
    private CacheFile cachedFile;
    /**
     * Starts as the cached file and is replaced by setResult when a new body is stored, so on a
     * 304 reply the cached copy is returned.
     */
    private CacheFile result;

    @Override
    public Object call() throws CertificateErrorException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ServiceUnavailableException, RequestTimeoutException, ServerUnavailableException,
            CanceledTransferException, UnknownErrorException, UserLimitExceededException,
            InvalidClientCertException, ConflictException, SocketErrorException,
            CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException,
            HashMismatchException, MobilizedPathException, NetworkUnavailableException, WifiUnavailableException,
            PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
        // Callable entry point; returns the CacheFile from execute as an Object, or propagates its
        // exceptions.
        return execute();
    }

    /**
     * Prepares a new task to transfer the provided file.
     */
    public FileDownloadTask(HcpAnywhereApplication application, FileCache fileCache, String remotePath, String uniqueId, String parentUniqueId, ProgressListener progressListener, Integer timeout) {
        this.application = application;
        this.fileCache = fileCache;
        this.remotePath = remotePath;
        this.uniqueId = uniqueId;
        this.parentUniqueId = parentUniqueId;
        this.progressListener = progressListener;
        this.timeout = timeout;
    }

    /**
     * Executes we transfer on the currently executing thread.
     */
    public CacheFile execute() throws CertificateErrorException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ServiceUnavailableException, RequestTimeoutException, ServerUnavailableException,
            CanceledTransferException, UnknownErrorException, UserLimitExceededException,
            InvalidClientCertException, ConflictException, SocketErrorException,
            CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException,
            HashMismatchException, MobilizedPathException, NetworkUnavailableException, WifiUnavailableException,
            PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
        // Fails fast with CanceledTransferException when cancel ran before the download began.
        checkCanceled();
        LOG.log(LogLevel.INFO, "Downloading: %s", remotePath);
        // May be null when the file was never cached; then a null version is sent.
        cachedFile = fileCache.findFile(remotePath);
        result = cachedFile;
        // Given to downloadFile; when writeTo is called, it reports the start, caches the body
        // stream and records the new CacheFile.
        RestWrapper.StreamWriter streamWriter = new RestWrapper.StreamWriter() {
            @Override
            public void writeTo(FileHeaders headers, InputStream stream) throws CacheWriteException, FileTooLargeException, HashMismatchException {
                long size = headers.getContentLength();
                // The listener gets the total from headers.getContentLength and the modification
                // time before any bytes are cached.
                progressListener.onStarted(size, headers.getModTime());
                CacheFile cacheFile;
                try {
                    // Published before caching starts, so that cancel on another thread can close
                    // it mid-transfer.
                    currentStream = stream;
                    cacheFile = fileCache.cacheFile(
                            PathUtils.getFileName(remotePath),
                            PathUtils.getParentPath(remotePath),
                            currentStream,
                            headers.getFileHash(),
                            size,
                            headers.getModTime(),
                            headers.getFileVersion(),
                            uniqueId,
                            parentUniqueId,
                            false,
                            headers.getShareLevel(),
                            progressListener);
                } finally {
                    // Cleared in finally, whether caching succeeds or throws, so cancel does not
                    // close a stream that is already finished with.
                    currentStream = null;
                }
                // Reached only if cacheFile returns without throwing; a failure leaves the
                // previous result in place.
                setResult(cacheFile);
            }
        };
        // Passes the cached version, or null when nothing is cached, together with the writer and
        // the timeout; the returned status decides below whether the cached copy is reused.
        Integer status = application.getApi().downloadFile(remotePath, (cachedFile == null) ? null : cachedFile.getVersion(), streamWriter, timeout);
        // 304: not modified
        if (304 == status.intValue()) {
            LOG.log(LogLevel.INFO, "Cached file is the latest, using it");
            // On 304 the cached file is reused, and the listener is started from its size and
            // modification time rather than from response headers.
            progressListener.onStarted(cachedFile.getSize(), cachedFile.getModifiedTime());
        }
        // Checked again after the transfer, so a cancel that arrived during the download raises
        // CanceledTransferException even though a result exists.
        checkCanceled();
        return result;
    }

    /**
     * Requests that the transfer be canceled if currently running.
     */
    public void cancel() {
        LOG.log(LogLevel.DEBUG, "Download canceled for %s", remotePath);
        // Set before the stream is closed, so the final checkCanceled in execute sees it.
        canceled = true;
        final InputStream stream = currentStream;
        if (stream != null) {
            // The close runs on a new thread, so cancel returns without waiting for it; an
            // ArrayIndexOutOfBoundsException from close is also caught and logged.
            new Thread() {
                @Override
                public void run() {
                    try {
                        LOG.log(LogLevel.DEBUG, "closing stream");
                        stream.close();
                    } catch (IOException e) {
                        LOG.log(LogLevel.ERROR, "Unexpected error closing stream", e);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOG.log(LogLevel.ERROR, "Expected error closing stream", e);
                    }

                    // Drops the reference once the close attempt finishes.
                    currentStream = null;
                }
            }.start();
        }
    }

    /**
     * Checks if the task has been canceled and aborts if needed.
     */
    private void checkCanceled() throws CanceledTransferException {
        if (canceled) throw new CanceledTransferException("operation canceled");
    }

    private void setResult(CacheFile cacheFile) {
        // Called from the writer callback, replacing the cached file that was set at the start of
        // execute.
        result = cacheFile;
    }

}
