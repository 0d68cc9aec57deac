/*
 * Uploads one file, from a content Uri or an in-memory string, to a remote path on the calling
 * thread and returns a CacheFile describing the result. upload first reads the whole source once
 * to get its size and SHA-384 hash, takes timestamps from localPath when one is given, and rejects
 * files over the cache's maximum size. It then tries an optimistic create through uploadEntry.
 * When that yields no entry, it reopens the source and sends the full body with progress
 * reporting. Depending on the listener, the result is either stored in the FileCache or built from
 * the server's entry. cancel sets a volatile flag and closes the stream held in inputStream.
 */
package com.quanoren.aw.android.fts;

import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.StructStat;

import com.google.common.base.MoreObjects;
import com.google.common.io.Closeables;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.cache.FileCache;
import com.quanoren.aw.android.api.cache.ProgressListener;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadRequestException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.CanceledTransferException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.api.error.FileInUseException;
import com.quanoren.aw.android.api.error.FileReadException;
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
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.io.DigestInputStream;
import com.quanoren.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class FileUploadTask implements Callable {
    private static final TaggedLogger LOG = TaggedLogger.create("FTSUpload");

    private final HcpAnywhereApplication application;
    private final FileCache fileCache;
    private final Uri uri;
    private final String remotePath;
    /**
     * Exactly one of uri and content is non-null; the constructor enforces this, and openStream
     * picks the source by it.
     */
    private final String content;
    private final String version;
    private final ProgressListener progressListener;
    private final FileMetadata metadata;
    /**
     * Set by cancel; upload checks it only once, before any work starts.
     */
    private volatile boolean canceled = false;
    /**
     * Holds whichever stream is currently open: first the one read for metadata, then the counting
     * wrapper for a full upload. cancel reads it from another thread, hence volatile.
     */
    private volatile InputStream inputStream;
    /**
     * Optional file path, used only to read timestamps; when it is null the times stay zero.
     */
    private final String localPath;

    
    /**
     * Exposes the timestamp source path to subclasses and to the package.
     */
    protected String getLocalPath() {
        return localPath;
    }

    @Override
    public Object call() throws CertificateErrorException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ServiceUnavailableException, RequestTimeoutException, ServerUnavailableException,
            CanceledTransferException, UnknownErrorException, UserLimitExceededException,
            InvalidClientCertException, ConflictException, SocketErrorException,
            CacheWriteException, FileInUseException, FileReadException, FileTooLargeException,
            NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
            WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException,
            InvalidRequestException, IOException {
        // Callable entry point returning the CacheFile from upload as an Object.
        return upload();
    }

    /**
     * Prepares a new task to transfer the provided file.
     *
     * Note: Either the uri or the content param must be non-null.
     *
     * @param remotePath the path where the file will be located in HCP
     * @param version    of the file this upload replaces, or null
     * @param uri        to the content
     * @param content    of the item in a String
     * @param progress   listener for transfer progress
     */
    public FileUploadTask(HcpAnywhereApplication application, FileCache fileCache, String remotePath, String version, Uri uri, String localPath, String content, ProgressListener progress) {
        // Rejects both-null and both-set sources with IllegalArgumentException before any field is
        // assigned, so a built task always has exactly one source.
        if (isInvalidSource(uri, content))
            throw new IllegalArgumentException("Either uri or content is not non-null");
        
        this.application = application;
        this.fileCache = fileCache;
        this.remotePath = remotePath;
        this.version = version;
        this.uri = uri;
        this.content = content;
        this.progressListener = progress;
        // Empty until upload calls readMetadata, which fills it in place.
        this.metadata = new FileMetadata();
        this.localPath = localPath;
    }

    /**
     * Executes we transfer on the currently executing thread.
     */
    public CacheFile upload() throws CanceledTransferException,
            CertificateErrorException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ServiceUnavailableException, RequestTimeoutException, ServerUnavailableException,
            UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
            ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
            FileReadException, FileTooLargeException, NotFoundException, HashMismatchException,
            MobilizedPathException, NetworkUnavailableException, WifiUnavailableException,
            PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException, IOException {
        // The only cancel check in the upload path; a later cancel acts through the stream close
        // in cancel.
        checkCanceled();

        LOG.log(LogLevel.DEBUG, "Beginning upload for: %s", remotePath);
        // Consumes the whole source once; a read failure surfaces as FileReadException before
        // anything is sent.
        readMetadata(uri, content);

        LOG.log(LogLevel.DEBUG, "Metadata for %s %s", remotePath, metadata);

        // Compared against the size counted while hashing, so an oversized file is refused before
        // onStarted and before any network call.
        if (metadata.size > fileCache.getMaxFileSize()) {
            throw new FileTooLargeException("File is larger than the max file size");
        }

        // Reports the total size and modification time; the time is zero without localPath.
        progressListener.onStarted(metadata.size, metadata.modifiedTime);

        // The optimistic attempt runs first; a null return means uploadEntry gave no entry for it.
        CacheFile cacheFile = uploadMetadata(metadata, true);

        // Only then is the full body sent; a null from this second attempt is returned to the
        // caller as is.
        if (cacheFile == null) {
            cacheFile = uploadMetadata(metadata, false);
        }

        return cacheFile;
    }

    private CacheFile uploadMetadata(FileMetadata metadata, boolean optimistic) throws
            CertificateErrorException, BadRequestException, UnauthorizedException,
            ForbiddenException, ServiceUnavailableException, RequestTimeoutException,
            ServerUnavailableException, UnknownErrorException, UserLimitExceededException,
            InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException,
            FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException,
            MobilizedPathException, NetworkUnavailableException, WifiUnavailableException,
            PermissionDeniedException, ApiErrorException, VersionedApiException,
            InvalidRequestException, IOException {
        // Optimistic mode opens no new stream and passes the current inputStream field; full mode
        // replaces that field with a fresh stream from the source.
        if (optimistic) {
            LOG.log(LogLevel.INFO, "Attempting optimistic create for: %s", remotePath);
        } else {
            LOG.log(LogLevel.INFO, "Falling back to full upload for: %s", remotePath);
            // Assign the input stream to a class field so it can be closed if the task is canceled.
            // This needs to be wrapped so the progress listener is notified of the progress as the
            // upload is occurring.
            inputStream = new FilterInputStream(openStream(uri, content)) {
                // Running total across calls, so onBytesWritten gets for example 4096 and then
                // 8192 after two full 4096-byte reads.
                private long bytesRead = 0L;
                @Override
                public int read(byte[] buffer, int offset, int count) throws IOException {
                    int read = in.read(buffer, offset, count);
                    // At end of stream, read returns -1, which is not added to the running total.
                    if (read > 0) bytesRead += read;
                    // Also reported for a -1 read, with the total unchanged.
                    if (progressListener != null) progressListener.onBytesWritten(bytesRead);
                    return read;
                }
            };
        }

        // Captured in a local so that the same stream is both passed and closed, even if cancel
        // clears the field meanwhile.
        InputStream stream = inputStream;
        Entry entry;
        try {
            // Sends the hash, the size, the three timestamps and the replaced version; the
            // optimistic flag selects the mode.
            entry = application.getApi().uploadEntry(remotePath, metadata.hash, metadata.size,
                metadata.modifiedTime, metadata.createdTime, metadata.accessedTime,
                version, optimistic, stream);
        } finally {
            // The stream is closed in both modes, also when uploadEntry throws.
            Closeables.closeQuietly(stream);
        }

        // A null entry ends this attempt; in optimistic mode upload then retries with the full
        // body.
        if (entry == null) {
            return null;
        }

        CacheFile cacheFile;
        // Only when the listener asks for a local copy is the content re-read from the source and
        // stored in the FileCache.
        if (progressListener.shouldKeepLocalCopy()) {
            // The source is opened again here, so a Uri source must still be readable after the
            // upload; a missing file becomes UnknownErrorException.
            try {
                cacheFile = fileCache.cacheFile(
                        PathUtils.getFileName(entry.getName()),
                        PathUtils.getParentPath(entry.getName()),
                        openStream(uri, content),
                        entry.getHash(),
                        entry.getSize(),
                        entry.getChangeTime(),
                        entry.getVersion(),
                        entry.getUniqueId(),
                        entry.getParentUniqueId(),
                        false,
                        entry.getShareLevel(),
                        null);
            } catch (ApiException e) {
                LOG.log(LogLevel.ERROR, "Error reading stream", e);
                throw e;
            } catch (FileNotFoundException e) {
                LOG.log(LogLevel.ERROR, "File not found: %s", e, entry.getName());
                throw new UnknownErrorException(e);
            }
        } else {
            // Without a local copy no bytes are cached; the CacheFile is built from the entry,
            // marked COMPLETE, with the entry's change time used for both time arguments.
            cacheFile = new CacheFile(
                    -1,
                    "",
                    remotePath,
                    CacheFile.DownloadState.COMPLETE,
                    entry.getSize(),
                    entry.getChangeTime(),
                    entry.getChangeTime(),
                    entry.getVersion(),
                    entry.getUniqueId(),
                    entry.getParentUniqueId(),
                    null);
        }
        // Copy the entry's conflict flag to the locally cached file
        cacheFile.setConflict(entry.isConflict());
        
        return cacheFile;
    }

    /**
     * Requests that the transfer be canceled if currently running.
     */
    public void cancel() {
        LOG.log(LogLevel.DEBUG, "Upload canceled for %s", remotePath);
        // Raised first; upload checks it only before starting, so a running transfer is reached
        // only through the stream close below.
        canceled = true;

        // Read once into a local, so the thread closes exactly this stream.
        final InputStream stream = inputStream;
        if (stream != null) {
            // Closing happens on a new thread so cancel returns at once; an
            // ArrayIndexOutOfBoundsException from close is caught and logged alongside the
            // IOException case.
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

                    // Clears the field after the close, unless a new stream was assigned in the
                    // meantime.
                    if (inputStream == stream) inputStream = null;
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

    /**
     * @return the version of the file this upload replaces
     */
    public String getVersion() {
        return version;
    }

    private void readMetadata(Uri uri, String content) throws FileReadException {
        // Timestamps default to zero and stay zero when localPath is null or reading them fails.
        long fileSize = 0L;
        long fileMtime = 0L;
        long fileCtime = 0L;
        long fileAtime = 0L;

        try {
            // Kept in the field so that cancel and the error path below can close it.
            inputStream = openStream(uri, content);

            // The digest is updated as bytes pass through the DigestInputStream wrapper.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-384");
            DigestInputStream messageDigestInputStream = new DigestInputStream(inputStream, messageDigest);
            byte[] buffer = new byte[10 * 1024];
            int read;

            // Sums the bytes actually read rather than assuming full buffers; for example, a
            // 25,000-byte source read as 10,240, 10,240 and 4,520 gives a size of 25,000.
            while ((read = messageDigestInputStream.read(buffer)) > 0) {
                fileSize += read;
            }

            // Hex form of the SHA-384 digest: 48 bytes give 96 characters.
            metadata.hash = IoUtils.toHex(messageDigest.digest());
            metadata.size = fileSize;

            if (localPath != null) {
                try {
                    // API 26 and later read the attributes through java.nio.file in milliseconds;
                    // older releases use Os.stat, whose times are whole seconds.
                    if (Build.VERSION.SDK_INT >= 26) {
                        FileSystem fileSystem = FileSystems.getDefault();
                        Path javaPath = fileSystem.getPath(localPath);
                        BasicFileAttributes fileAttributes = Files.readAttributes(javaPath, BasicFileAttributes.class);
                        fileMtime = fileAttributes.lastModifiedTime().toMillis();
                        fileCtime = fileAttributes.creationTime().toMillis();
                        fileAtime = fileAttributes.lastAccessTime().toMillis();
                    } else {
                        // Seconds are converted to milliseconds to match the other branch; for
                        // example, 5 seconds becomes 5,000.
                        StructStat stat = Os.stat(localPath);
                        fileCtime = TimeUnit.SECONDS.toMillis(stat.st_ctime);
                        fileMtime = TimeUnit.SECONDS.toMillis(stat.st_mtime);
                        fileAtime = TimeUnit.SECONDS.toMillis(stat.st_atime);
                    }
                    // Assigned only after all three times are read, so a failure part way through
                    // leaves them all zero.
                    metadata.modifiedTime = fileMtime;
                    metadata.createdTime = fileCtime;
                    metadata.accessedTime = fileAtime;
                } catch (Exception e) {
                    // Timestamp errors are logged and ignored; the hash and size already computed
                    // still stand.
                    LOG.log(LogLevel.INFO, "Error getting time info for file path " + localPath, e);
                }
            }

            messageDigestInputStream.close();
        } catch (Exception e) {
            LOG.log(LogLevel.DEBUG, "Issue determining stream information", e);
            // Any failure, including a missing digest algorithm or an unreadable Uri, closes the
            // stream quietly and is rethrown as FileReadException.
            Closeables.closeQuietly(inputStream);
            throw new FileReadException(e);
        }
    }

    /**
     * Inner holder for the values sent with each upload attempt; its fields are package-private
     * and filled by readMetadata, and toString feeds the debug log.
     */
    class FileMetadata {
        long size;
        String hash;
        long modifiedTime;
        long createdTime;
        long accessedTime;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("size", size)
                    .add("hash", hash)
                    .add("mtime", modifiedTime)
                    .add("ctime", createdTime)
                    .add("atime", accessedTime)
                    .toString();
        }
    }

    public InputStream openStream(Uri uri, String content) throws FileNotFoundException {
        // A Uri goes through the application's openUriStream, while content becomes bytes in the
        // platform default charset; each call opens a new stream.
        return ((uri != null) ? application.openUriStream(uri) : new ByteArrayInputStream(content.getBytes()));
    }

    public boolean isInvalidSource(Uri uri, String content) {
        // True when both or neither are given; for example, uri set with content null is valid.
        return ((uri != null && content != null) || (uri == null && content == null));
    }
}
