/*
 * Stores downloaded files on disk under the app's files directory, keeps their records in a
 * CacheStore, and holds the total under a size cap. cacheFile writes an incoming stream into a
 * fresh time-named directory while hashing it with SHA-384. It opens a store entry first, then
 * closes that entry on a matching hash or marks it garbage on any failure. trimCache runs from
 * cacheFile, autoTrim, clearAll, setMaxCacheSize and removeFavorite. It drops entries whose files
 * vanished and entries marked garbage, then deletes evictable entries until the counted size fits.
 * Favorite and upload-failure calls pass straight through to the store.
 */
package com.quanoren.aw.android.api.cache;

import android.content.Context;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.FileTooLargeException;
import com.quanoren.aw.android.api.error.HashMismatchException;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.cache.CacheKey;
import com.quanoren.aw.android.cache.CacheStore;
import com.quanoren.aw.android.cache.CachedItem;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.io.DigestInputStream;
import com.quanoren.io.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FileCache {

	private static final TaggedLogger logger = TaggedLogger.create("Cache");
	
	/**
	 * This is separate from the object monitor used by the synchronized methods. It guards only
	 * the gap between creating an entry's directory in writeAndHash and removing an empty parent
	 * directory in deleteEntry.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	private final File cacheDir;
	private final CacheStore database;
	/**
	 * These limits are not final because setMaxCacheSize and setMaxFileSize replace them at
	 * runtime.
	 */
	private long maxCacheSize;
	private long maxFileSize;
	
	/**
	 * Fields are assigned before initialize runs because it uses cacheDir and database. A
	 * directory that can't be created makes the constructor throw AndroidRuntimeException.
	 */
	public FileCache(Context context, long maxCacheSize, long maxFileSize) {
		this.cacheDir = new File(context.getFilesDir(), "cache");		
		this.database = new CacheStore(context);
		this.maxCacheSize = maxCacheSize;
		this.maxFileSize = maxFileSize;
		initialize(context);
	}

    public void closeDatabase() {
        database.close();
    }
	
	private void initialize(Context context) {
		boolean dir = cacheDir.isDirectory();
		if (!dir && !cacheDir.mkdir()) {
			throw new AndroidRuntimeException("Failed to create directory: " + cacheDir.getPath());
		}
		// Passing false for ownerOnly grants execute (traverse) permission to all users, not just
		// the owner.
		cacheDir.setExecutable(true, false);
		// Mark entries that were left in an uncommitted state as garbage
		List<CacheFile> filesInProgress = database.listInProgress();
		for (CacheFile file : filesInProgress) {
			database.markGarbage(file);
		}
	}
	
	/**
	 * The steps run in this order: size check, an optional trim to make room, openFile, write and
	 * hash, then closeFile or markGarbage. An IOException becomes CacheWriteException and a bad or
	 * missing hash becomes HashMismatchException, both after the entry is marked garbage.
	 */
	public CacheFile cacheFile(String fileId, String directory, InputStream inStream, String sha384, long fileSize, long updateTime, String version, String uniqueId, String parentUniqueId, boolean isRestricted, Entry.ShareLevel shareLevel, ProgressListener progressListener) throws CacheWriteException, FileTooLargeException, HashMismatchException {
        File tempFile = buildTempFile(fileId);
    	// The directory and fileId are joined without doubling the slash at the root. "/" with
    	// "a.txt" gives "/a.txt", and "/docs" with "a.txt" gives "/docs/a.txt".
    	String cachePath = (directory.equals("/") ? "" : directory) + "/" + fileId;
    	// The stored local path is relative to cacheDir, such as "<millis>/a.txt", and is computed
    	// before anything is written.
    	String relativePath = getRelativePath(tempFile);

    	logger.log(LogLevel.INFO, "Preparing to cache %s as %s", cachePath, relativePath);
    	
    	// Be safe and close this
    	if (fileSize > getMaxFileSize()) {
    		// Only a size strictly above maxFileSize reaches this point; an equal size passes. The
    		// stream is closed because it will not be read, and a close failure is ignored so the
    		// FileTooLargeException still reaches the caller.
    		try { inStream.close(); } catch (IOException e) { }
        	logger.log(LogLevel.INFO, "File %s is too large to fit in cache %d [Max file size: %d / Cache size: %d]", cachePath, fileSize, maxFileSize, maxCacheSize);
    		throw new FileTooLargeException("File " + cachePath + " exceeds the size limit");
    	}

    	// The trim counts the incoming size. With a 100-byte cap, 80 bytes held and a 30-byte
    	// file, the total is 110 > 100, so trimCache(30, false) evicts until the held total plus
    	// 30 is at most 100.
    	if (wouldExceedLimit(fileSize)) {
    		trimCache(fileSize, false);
    	}
    	
    	CacheFile cacheFile = database.openFile(cachePath, relativePath, fileSize, updateTime, version, uniqueId, parentUniqueId, shareLevel);
    	try {
    		// writeAndHash returns null when the file can't be opened or SHA-384 is unavailable.
    		// hashMatches then fails, so these cases surface as HashMismatchException rather than
    		// CacheWriteException.
    		String destSha384 = writeAndHash(tempFile, inStream, progressListener);
    		if (hashMatches(sha384, destSha384)) {
            	logger.log(LogLevel.DEBUG, "Path %s successfully cached", cachePath);        		
    			database.closeFile(cacheFile);
    		} else {
    			throw new HashMismatchException("Hash for " + cachePath + " incorrect, Expected [" + sha384 + "], Actual [" + destSha384 + "]");
    		}
    	} catch (IOException e) {
        	logger.log(LogLevel.ERROR, "Issue caching file, marking garbage");        		
    		database.markGarbage(cacheFile);
    		throw new CacheWriteException("Issue writing file", e);
    	} catch (HashMismatchException e) {
        	logger.log(LogLevel.ERROR, "Hash mismatch");        		
    		database.markGarbage(cacheFile);
    		throw e;
    	}
    	// This runs only after a successful write. The earlier trim counted the incoming size
    	// ahead of time; this one rechecks the stored total once the entry is closed.
    	autoTrim();
    	return cacheFile;
    }
	
	public CacheFile findFile(String remotePath) {
		return database.touchFile(remotePath);
	}
	
	public CacheKey addFavorite(String remotePath, String uniqueId, String parentUniqueId) {
		return database.addFavorite(remotePath, uniqueId, parentUniqueId);	
	}

	public CacheKey updateFavoriteUniqueId(String remotePath, String uniqueId, String parentUniqueId) {
		return database.updateFavoriteUniqueId(remotePath, uniqueId, parentUniqueId);
	}

	public boolean addUploadFailures(List<Pair<String, String>> failures) {
		return database.addUploadFailures(failures);
	}

	public CacheFile updateCacheUniqueId(String remotePath, String uniqueId, String parentUniqueId) {
		return database.updateCacheUniqueId(remotePath, uniqueId, parentUniqueId);
	}
	
	public CacheKey removeFavorite(String remotePath) {
		CacheKey cacheKey = database.removeFavorite(remotePath);
		// The cache is rechecked against its cap once the favorite is removed.
		autoTrim();
        return cacheKey;
	}
	
	public boolean hasFavorite(String remotePath) {
		return database.hasFavorite(remotePath);
	}

    public List<CacheKey> listFavorites() {
        return database.listFavorites();
    }

    public synchronized List<CachedItem> drainUploadFailures() {
        return database.drainUploadFailures();
    }
	
	public void clearFavorites() {
		database.clearFavorites();
	}

	/**
	 * trim is the number of extra bytes to count as already held, while clearAll ignores it. The
	 * method is synchronized, so two cleanups never run at once on the same FileCache.
	 */
	public synchronized void trimCache(long trim, boolean clearAll) {
		logger.log(LogLevel.INFO, "Beginning cache clean up");
		
		// Remove database entries where the file doesn't exist
		removeMissingEntries();
	
		// Remove all files that have been marked as garbage
		List<CacheFile> garbageFiles = database.listGarbage();
		for (CacheFile garbageFile : garbageFiles) {
			if (!deleteEntry(garbageFile)) {
				logger.log(LogLevel.ERROR, "Issue removing garbage: %s", garbageFile);
			}
		}
		
		// Get the current size
		long currentSize;
		if (clearAll) {
			// Starting at Long.MAX_VALUE keeps currentSize above the cap while file sizes are
			// subtracted, so the loop works through the whole evictable list.
			currentSize = Long.MAX_VALUE;
		} else {
			// This is the same total that wouldExceedLimit uses, plus the bytes about to be
			// written.
			currentSize = trim + database.getTotalSize(true);			
		}
		// Determine if we exceed the maximum allowed size, if so clear out files
		if (currentSize > getMaxCacheSize()) {
			// Get all files that can be evicted
			List<CacheFile> evictableFiles = database.listEvictable();
			for (CacheFile file : evictableFiles) {
				// The check runs before each eviction, so the loop stops once the target is met.
				// With a cap of 100 and a current size of 130, files of 20 and 15 bring it to 110
				// and then 95, and the third file is kept.
				if (currentSize <= getMaxCacheSize()) {
					logger.log(LogLevel.DEBUG, "Cache clear complete");
					break;
				} else {
					logger.log(LogLevel.DEBUG, "Cache is currently %d and is required to be %d", currentSize, getMaxCacheSize());        					
				}
				// The entry is marked garbage before deletion, so if deleteEntry fails it is still
				// marked for a later garbage pass.
				if (database.markGarbage(file) == null) {
					logger.log(LogLevel.ERROR, "Issue marking DbCacheFile %s as garbage", file);
				}
				if (deleteEntry(file)) {
					// Only a successful deletion lowers currentSize. A failed one leaves it
					// unchanged, so further files are tried.
					currentSize -= file.getSize();
				} else {
					logger.log(LogLevel.ERROR, "Issue removing DbCacheFile: %s", file.getLocalPath());
				}
			}
		}
		logger.log(LogLevel.INFO, "Complete cache clean up");
	}
	
	public void clearAll() {
		trimCache(0, true);
	}
	
	public void autoTrim() {
		trimCache(0, false);
	}

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public long getCurrentSize(boolean notFavorited) {
    	return database.getTotalSize(notFavorited);
    }

    /**
     * Lowering the cap trims at once if the stored total already exceeds it. Raising the cap
     * changes nothing on disk.
     */
    public synchronized void setMaxCacheSize(long maxCacheSize) {
        logger.log(LogLevel.INFO, "Max cache size changed to %d", maxCacheSize);
        this.maxCacheSize = maxCacheSize;
        // Trim if we need
        if (needsCleanup()) {
        	trimCache(0, false);
        }
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Only later cacheFile calls see the new limit; files already cached stay.
     */
    public synchronized void setMaxFileSize(long maxFileSize) {
        logger.log(LogLevel.INFO, "Max file size changed to %d", maxFileSize);
        this.maxFileSize = maxFileSize;
    }
    
    /**
     * Resolves a stored relative path against cacheDir. deleteEntry and removeMissingEntries use
     * this method as well.
     */
    public File getFile(CacheFile entry) {
    	return new File(cacheDir, entry.getLocalPath());
    }
	
	private void removeMissingEntries() {
		// Only evictable entries are checked. An entry whose file is gone is marked garbage, and
		// the garbage step in trimCache then removes its row; deleteEntry skips the missing file.
		List<CacheFile> files = database.listEvictable();
		for (CacheFile file : files) {
			File fileEntry = getFile(file);
			if (!fileEntry.exists()) {
				database.markGarbage(file);
			}
		}
	}

	
	private boolean needsCleanup() {
		return wouldExceedLimit(0);
	}
	
	private boolean wouldExceedLimit(long additional) {
		return (database.getTotalSize(true) + additional) > getMaxCacheSize();
	}
	
	/**
	 * Returns false, leaving the row in place, if the file exists but can't be deleted; a file
	 * that is already gone counts as deleted. The parent time directory is then removed if empty,
	 * and the result is whether database.delete returned non-null.
	 */
	private boolean deleteEntry(CacheFile entry) {
		File entryFile = getFile(entry);
		File parent = entryFile.getParentFile();
		if (entryFile.exists()) {
			if (!entryFile.delete()) {
				logger.log(LogLevel.ERROR, "Issue removing %s", entry);
				return false;
			} else {
				logger.log(LogLevel.INFO, "File %s removed", entry.getLocalPath());
			}
		}

		try {
			// The lock is held while checking and deleting the parent, so this can't run between
			// writeAndHash creating that directory and creating its file.
			lock.lock();
			if (parent.exists()) {
				File[] files = parent.listFiles();
				if (files.length == 0) {
					if (parent.delete()) {
						logger.log(LogLevel.INFO, "Directory %s removed", parent.getAbsolutePath());
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return database.delete(entry) != null;
	}
	
	private File buildTempFile(String fileId) {
    	// Each call gets a directory named by the current time in milliseconds. The same fileId
    	// cached twice therefore lands in different directories unless both calls fall in the same
    	// millisecond.
    	File timeDir = new File(cacheDir, Long.toString(System.currentTimeMillis()));
    	return new File(timeDir, fileId);
	}
	
	/**
	 * Returns the lowercase-or-as-IoUtils hex SHA-384 of the bytes written, or null if the file
	 * cannot be opened or the algorithm is unavailable. A null result always fails the hash check.
	 */
	private String writeAndHash(File destFile, InputStream srcStream, ProgressListener progressListener) throws IOException {
		File newDir = destFile.getParentFile();
		FileOutputStream out = null;
		try {
			lock.lock();
			
			if (!newDir.isDirectory()) {
				if (!newDir.mkdir()) {
					throw new IOException("Failed to create directory: " + newDir.getPath());
				}
				// Other users get traverse permission, matching what initialize sets on cacheDir.
				if (!newDir.setExecutable(true, false)) {
					throw new IOException("Failed to make directory executable: " + newDir.getPath());
				}
			}
			
	    	MessageDigest md = MessageDigest.getInstance("SHA-384");
	    	DigestInputStream digestIn = new DigestInputStream(srcStream, md);
			out = new FileOutputStream(destFile);	
			// The directory stays locked until the file exists so it is not removed as empty
			lock.unlock();
			long totalReadCount = 0;
			int readCount = 0;
			byte[] buffer = new byte[10240];
			// read returns -1 at end of stream, which ends the loop. The listener gets the running
			// total: 25000 bytes read in full 10240-byte chunks reports 10240, then 20480, then
			// 25000.
			while ((readCount = digestIn.read(buffer)) > 0){
				out.write(buffer, 0, readCount);
				totalReadCount += readCount;
				if (progressListener != null) {
					progressListener.onBytesWritten(totalReadCount);
				}
			}
			// The file is made readable by all users, not only the owner.
			destFile.setReadable(true, false);
			return IoUtils.toHex(md.digest());
		} catch (FileNotFoundException e) {
			logger.log(LogLevel.ERROR, "Exception", e);        		
			return null;
		} catch (NoSuchAlgorithmException e) {
			logger.log(LogLevel.ERROR, "Exception", e);
			return null;
		} finally {
			// The output stream is closed on every path. The lock is released here only when an
			// exception came before the explicit unlock above.
			if (out != null) {
				out.close();				
			}
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
	
	/**
	 * A null expected hash means nothing to check; a null actual hash means nothing was written,
	 * so it never matches.
	 */
	private boolean hashMatches(String controlHash, String testHash) {
		if (testHash == null) {
			return false;
		}
		if (controlHash == null) {
			return true;
		}
		// String.equals is case-sensitive, so the expected hash must use the same hex case as
		// IoUtils.toHex.
		if (controlHash.equals(testHash)) {
			return true;
		}
		return false;
	}
	
	private String getRelativePath(File destPath) {
		// toURI percent-encodes characters such as spaces, so the relativized path is decoded: "a
		// b" becomes "a%20b" and then "a b" again.
		return Uri.decode(cacheDir.toURI().relativize(destPath.toURI()).toString());
	}
}
