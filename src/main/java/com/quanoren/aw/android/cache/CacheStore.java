/*
 * Stores metadata for local copies of remote files in a SQLite database. It also keeps a favorites
 * table, whose rows may point at a cached row, and a capped list of failed uploads. Public methods
 * are synchronized on the store and get a database from the shared helper; write paths run in a
 * TransactionTask, which commits only when the body calls markSuccessful and then closes the
 * connection. A cache row moves between download states: openFile inserts it IN_PROGRESS,
 * closeFile makes it COMPLETE and turns older COMPLETE copies into GARBAGE, and delete removes
 * only GARBAGE rows. DatabaseHelper builds the three tables on a fresh install and upgrades older
 * schemas step by step.
 */
package com.quanoren.aw.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.quanoren.aw.android.cache.CacheFile.DownloadState;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry.ShareLevel;
import com.quanoren.commons.exception.InvalidEnumNameException;
import com.quanoren.format.size.EnumUtils;
import com.quanoren.text.DomainNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Data store implementation which uses an sqlite database to store the metadata of cache files.
 * Also responsible for favorites and the upload failure list.
 */
public class CacheStore
{
    /**
     * Shared by the helper and the store, so every log line from both carries the same tag.
     */
    private static final TaggedLogger LOG = TaggedLogger.create("DB");

    /**
     * Schema version thresholds in ascending order. onUpgrade runs every step whose threshold is
     * above the stored version, so a new step needs a larger value, and version must be moved to
     * it.
     */
    private static final int RELEASE_1_3_RC = 1300; // adds normalized paths
    private static final int SHARE_LEVEL_VERSION = 2000; // adds the share_level column
    private static final int RELEASE_4_6_R = 4400; // adds the unique id columns
    private static final int UPLOAD_FAILURES_VERSION = 4430; // adds the failed_uploads table

    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing installs go through onUpgrade the next
     * time the database is opened.
     */
    private static final int version = UPLOAD_FAILURES_VERSION;

    /**
     * Shared by every method. The methods close the database after each use, and the helper
     * reopens it on the next getReadableDatabase or getWritableDatabase call.
     */
    private final DatabaseHelper dbHelper;

    /**
     * Owns the schema. Tables are created or upgraded lazily, the first time a readable or
     * writable database is requested.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(final Context context)
        {
            super(context, "HCPA_DB", null, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase db)
        {
            // Runs only when no database file exists yet. The CREATE statements already hold every
            // column added by the upgrade steps, so a fresh install never needs onUpgrade.
            LOG.log(LogLevel.INFO, "Creating database tables");
            db.execSQL(CREATE_CACHE_FILE_SQL);
            db.execSQL(CREATE_FAVORITE_SQL);
            db.execSQL(CREATE_FAILED_UPLOADS_SQL);
        }

        /**
         * Only logs; opening needs no extra setup here.
         */
        @Override
        public void onOpen(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.DEBUG, "Opening database");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
        {
            LOG.log(LogLevel.INFO, "Upgrading database from %d to %d", oldVersion, newVersion);

            // This helper only knows how to reach the current version, so any other target aborts
            // the open with an SQLiteException. SQLiteOpenHelper runs onUpgrade inside a
            // transaction, so the throw leaves the old schema in place.
            if (newVersion != version)
            {
                throw new SQLiteException("Can't upgrade database from version " + oldVersion + " to " + newVersion);
            }

            // The steps are separate ifs, not else-ifs, so they add up. For example, oldVersion
            // 2000 skips the first two blocks, then adds the four unique id columns and creates
            // failed_uploads.
            if (oldVersion < RELEASE_1_3_RC)
            {
                fillCacheNormalizedPaths(db);
                fillFavoriteNormalizedPaths(db);
            }

            if (oldVersion < SHARE_LEVEL_VERSION)
            {
                addCacheShareLevelColumn(db);
            }

            if (oldVersion < RELEASE_4_6_R)
            {
                // Each add* helper checks table_info first, so a column that already exists is
                // left alone instead of failing the ALTER.
                addFavoriteUniqueIdColumn(db);
                addFavoriteParentUniqueIdColumn(db);
                addCacheUniqueIdColumn(db);
                addCacheParentUniqueIdColumn(db);
            }

            if (oldVersion < UPLOAD_FAILURES_VERSION)
            {
                // Schemas older than this threshold have no failed_uploads table, so it is created
                // outright with no existence check.
                db.execSQL(CREATE_FAILED_UPLOADS_SQL);
            }
        }

        /**
         * SQLiteOpenHelper throws on a downgrade by default. Overriding it to only log lets an
         * older build open a newer database and keep its schema as is.
         */
        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
        {
            LOG.log(LogLevel.INFO, "Downgrading database from %d to %d", oldVersion, newVersion);
        }

        /**
         * Reads id and remote_path for every cache row and writes the normalized path back to that
         * row by id. The cursor stays open while the same table is updated.
         */
        private void fillCacheNormalizedPaths(final SQLiteDatabase db)
        {
            Cursor cursor = db.query(CACHE_FILE_NAME, new String[] { CacheKeys.ID, CacheKeys.REMOTE_PATH }, null, null,
                    null, null, null);

            try
            {
                while (cursor.moveToNext())
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(CacheKeys.ID));
                    String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(CacheKeys.REMOTE_PATH));

                    ContentValues values = new ContentValues();
                    values.put(CacheKeys.NORMALIZED_PATH, DomainNames.normalize(remotePath));
                    db.update(CACHE_FILE_NAME, values, CacheKeys.ID + " = ?", new String[] { String.valueOf(id) });
                }
            }
            finally
            {
                // In finally, so the cursor is released even when normalize or update throws
                // partway through.
                cursor.close();
            }
        }

        /**
         * Favorites have no id column; normalized_path is their key. Each update therefore matches
         * the row by the normalized value just read from the cursor, then replaces it with the
         * normalized form of remote_path.
         */
        private void fillFavoriteNormalizedPaths(final SQLiteDatabase db)
        {
            Cursor cursor =
                    db.query(FAVORITE_NAME, new String[] { FavoriteKeys.REMOTE_PATH, FavoriteKeys.NORMALIZED_PATH },
                            null, null, null, null, null);

            try
            {
                while (cursor.moveToNext())
                {
                    String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.REMOTE_PATH));

                    String normalizedPath =
                            cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.NORMALIZED_PATH));

                    ContentValues values = new ContentValues();
                    values.put(FavoriteKeys.NORMALIZED_PATH, DomainNames.normalize(remotePath));

                    db.update(FAVORITE_NAME, values, FavoriteKeys.NORMALIZED_PATH + " = ?",
                            new String[] { normalizedPath });
                }
            }
            finally
            {
                cursor.close();
            }
        }

        private void addCacheShareLevelColumn(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.INFO, "Adding {%s} column to {%s} table", CacheKeys.SHARE_LEVEL, CACHE_FILE_NAME);

            boolean hasColumn = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + CACHE_FILE_NAME + ")", null);
            // The do-while reads the first row before calling moveToNext. It relies on the table
            // existing, so that table_info returns at least one column row.
            cursor.moveToFirst();
            do
            {
                if (cursor.getString(1).equals(CacheKeys.SHARE_LEVEL))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
            {
                db.execSQL(ADD_SHARE_LEVEL_SQL);
            }
        }

        /**
         * Same table_info check as addCacheShareLevelColumn, applied to favorite.unique_id.
         */
        private void addFavoriteUniqueIdColumn(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.INFO, "Adding {%s} column to {%s} table", FavoriteKeys.UNIQUE_ID, FAVORITE_NAME);

            boolean hasColumn = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + FAVORITE_NAME + ")", null);
            cursor.moveToFirst();
            do
            {
                if (cursor.getString(1).equals(FavoriteKeys.UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
            {
                db.execSQL(ADD_FAVORITE_UNIQUE_ID_SQL);
            }
        }

        /**
         * Same table_info check, applied to favorite.parent_unique_id.
         */
        private void addFavoriteParentUniqueIdColumn(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.INFO, "Adding {%s} column to {%s} table", FavoriteKeys.PARENT_UNIQUE_ID, FAVORITE_NAME);

            boolean hasColumn = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + FAVORITE_NAME + ")", null);
            cursor.moveToFirst();
            do
            {
                if (cursor.getString(1).equals(FavoriteKeys.PARENT_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
            {
                db.execSQL(ADD_FAVORITE_PARENT_UNIQUE_ID_SQL);
            }
        }

        /**
         * Same table_info check, applied to cache_file.unique_id.
         */
        private void addCacheUniqueIdColumn(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.INFO, "Adding {%s} column to {%s} table", CacheKeys.UNIQUE_ID, CACHE_FILE_NAME);

            boolean hasColumn = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + CACHE_FILE_NAME + ")", null);
            cursor.moveToFirst();
            do
            {
                if (cursor.getString(1).equals(CacheKeys.UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
            {
                db.execSQL(ADD_CACHE_UNIQUE_ID_SQL);
            }
        }

        /**
         * Same table_info check, applied to cache_file.parent_unique_id.
         */
        private void addCacheParentUniqueIdColumn(final SQLiteDatabase db)
        {
            LOG.log(LogLevel.INFO, "Adding {%s} column to {%s} table", CacheKeys.PARENT_UNIQUE_ID, CACHE_FILE_NAME);

            boolean hasColumn = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + CACHE_FILE_NAME + ")", null);
            cursor.moveToFirst();
            do
            {
                if (cursor.getString(1).equals(CacheKeys.PARENT_UNIQUE_ID))
                {
                    hasColumn = true;
                }
            }
            while (cursor.moveToNext());
            cursor.close();

            if (!hasColumn)
            {
                db.execSQL(ADD_CACHE_PARENT_UNIQUE_ID_SQL);
            }
        }
    }

    /**
     * Only builds the helper. No database file is opened, created or upgraded until the first
     * method asks for a database.
     */
    public CacheStore(final Context context)
    {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Closes whatever database the helper still has open. A later call on this store reopens it
     * through the helper.
     */
    public synchronized void close()
    {
        dbHelper.close();
    }

    public synchronized CacheFile openFile(final String remotePath, final String localPath, final long size,
                                            final long mtime, final String version, final String uniqueId,
                                            final String parentUniqueId, final ShareLevel shareLevel)
    {
        // The log line leaves out uniqueId and parentUniqueId even though they are stored.
        LOG.log(LogLevel.INFO, "openFile(%s, %s, %d, %d, %s, %s )", remotePath, localPath, size, mtime, version,
                shareLevel);
        // A null share level is stored as SQL NULL, and queryCacheFiles reads NULL back as a null
        // ShareLevel.
        String shareLvl = (shareLevel != null) ? shareLevel.toString() : null;

        // return cacheFile with unique id
        return insertCacheFile(remotePath, localPath, DomainNames.normalize(remotePath),
                DownloadState.IN_PROGRESS.toString(), size, System.currentTimeMillis(), mtime, version, uniqueId,
                parentUniqueId, shareLvl);
    }

    /**
     * Finishes a download by promoting the row from IN_PROGRESS to COMPLETE. All steps run in one
     * transaction, so either all of them land or none do.
     */
    public synchronized CacheFile closeFile(final CacheFile cacheFile)
    {
        LOG.log(LogLevel.DEBUG, "closeFile(%s)", cacheFile);

        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return closeFileInTx();
            }

            CacheFile closeFileInTx()
            {
                // This must run before updateState. It marks older COMPLETE rows for the same
                // remote_path as GARBAGE while the new row is still IN_PROGRESS and so is not
                // matched. If the order were reversed, the new row would be COMPLETE by then and
                // would be marked GARBAGE too. The match is on exact remote_path, not the
                // normalized path.
                markRemoteGarbage(database, cacheFile.getRemotePath());

                // Returns null when the row is no longer IN_PROGRESS, for example because it was
                // already marked GARBAGE or deleted. In that case no favorite is repointed.
                CacheFile cf = updateState(database, cacheFile, DownloadState.IN_PROGRESS, DownloadState.COMPLETE);

                if (cf != null)
                {
                    // Repoints a favorite for this path, if one exists, at the new row. The older
                    // garbage row loses that link and becomes evictable.
                    updateFavoriteCacheId(database, cf.getRemotePath(), cf.getFileId());
                }

                // Commits even when cf is null, so the garbage marking from markRemoteGarbage is
                // kept either way.
                markSuccessful();

                return cf;
            }
        }.execute();
    }

    /**
     * Passes existingState null, so the row is marked GARBAGE whatever its current state. The
     * result is null only if no row has that id.
     */
    public synchronized CacheFile markGarbage(final CacheFile cacheFile)
    {
        LOG.log(LogLevel.DEBUG, "markGarbage(%s)", cacheFile);

        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return markGarbageTx();
            }

            CacheFile markGarbageTx()
            {
                CacheFile result = updateState(database, cacheFile, null, DownloadState.GARBAGE);
                markSuccessful();
                return result;
            }
        }.execute();
    }

    /**
     * Deletes a row only if the database copy is in GARBAGE state, re-reading it by id rather than
     * trusting the caller's state. For any other state, or a missing row, it returns null without
     * committing.
     */
    public synchronized CacheFile delete(final CacheFile cacheFile)
    {
        LOG.log(LogLevel.DEBUG, "delete(%s)", cacheFile);

        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return deleteGarbageTx();
            }

            CacheFile deleteGarbageTx()
            {
                CacheFile dbFile = findCacheFileById(database, cacheFile.getFileId());
                // The state checked is the one read from the database, not cacheFile.getState(),
                // so a stale CacheFile object cannot cause a deletion.
                if (dbFile != null && dbFile.getState().equals(DownloadState.GARBAGE))
                {
                    if (database.delete(CACHE_FILE_NAME, CacheKeys.ID + " = ?",
                            new String[] { String.valueOf(cacheFile.getFileId()) }) > 0)
                    {
                        markSuccessful();
                        return dbFile;
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sets atime to now on COMPLETE rows with this normalized path, which puts them later in the
     * atime order used by listEvictable. It returns the first such row, or null when none matched.
     */
    public synchronized CacheFile touchFile(final String remotePath)
    {
        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return touchFileTx();
            }

            CacheFile touchFileTx()
            {
                final String normalizedPath = DomainNames.normalize(remotePath);
                if (touchCompleteFile(database, normalizedPath))
                {
                    CacheFile cacheFile = findCompleteByPath(database, normalizedPath);
                    markSuccessful();
                    return cacheFile;
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns cache rows in any state that no favorite points to, oldest atime first, so callers
     * see least recently used files first.
     */
    public synchronized List<CacheFile> listEvictable()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            // The "is not null" filter is needed: in SQL, NOT IN against a list containing NULL is
            // never true. Without it, one favorite lacking a cache file would make this return
            // nothing.
            return queryCacheFiles(db, CacheKeys.ID + " not in (select " + FavoriteKeys.CACHE_ID + " from "
                    + FAVORITE_NAME + " where " + FavoriteKeys.CACHE_ID + " is not null)", null, CacheKeys.ATIME);
        }
        finally
        {
            // Closed after every query. The helper hands back a fresh connection next time.
            db.close();
        }
    }

    /**
     * Rows already marked GARBAGE, whose local files are awaiting deletion through delete.
     */
    public synchronized List<CacheFile> listGarbage()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            return queryCacheFiles(db, CacheKeys.STATE + " = ?", new String[] { DownloadState.GARBAGE.toString() },
                    null);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Rows left IN_PROGRESS, meaning insert was called but closeFile has not yet promoted them.
     */
    public synchronized List<CacheFile> listInProgress()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try
        {
            return queryCacheFiles(db, CacheKeys.STATE + " = ?", new String[] { DownloadState.IN_PROGRESS.toString() },
                    null);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Sums the size column over cache rows, split by whether any favorite's cache_id points to
     * them. sum() over no matching rows yields SQL NULL rather than 0.
     */
    public synchronized long getTotalSize(final boolean notFavorited)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try
        {
            // notFavorited=true sums the files no favorite links to, and false sums the favorited
            // ones. The null branch can never be reached.
            String operator = notFavorited ? " not in " : (!notFavorited ? " in " : null);

            // Example: rows id 1 with size 10 and id 2 with size 30, and one favorite with
            // cache_id 2. Then notFavorited=true gives 10 and notFavorited=false gives 30.
            cursor = db.query(CACHE_FILE_NAME, new String[] { "sum(" + CacheKeys.SIZE + ")" }, CacheKeys.ID + operator
                    + "(select " + FavoriteKeys.CACHE_ID + " from " + FAVORITE_NAME + " where " + FavoriteKeys.CACHE_ID
                    + " is not null)", null, null, null, null);
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("sum(" + CacheKeys.SIZE + ")"));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Idempotent on the normalized path. An existing favorite is returned with its stored remote
     * path and linked file, and the uniqueId arguments are not written. A new favorite is linked
     * to the COMPLETE cache row for that path, if there is one.
     */
    public synchronized CacheKey addFavorite(final String remotePath, final String uniqueId,
                                             final String parentUniqueId)
    {
        return new TransactionTask<CacheKey>()
        {
            @Override
            CacheKey doInTransaction()
            {
                return addFavoriteTx();
            }

            CacheKey addFavoriteTx()
            {
                final String normalizedPath = DomainNames.normalize(remotePath);
                Pair<String, Long> favorite = findFavoriteByPath(database, normalizedPath);
                CacheFile cacheFile = null;
                if (favorite != null)
                {
                    // A favorite's cache_id can be NULL when no completed copy existed at the time
                    // it was added.
                    if (favorite.second != null)
                    {
                        cacheFile = findCacheFileById(database, favorite.second);
                    }
                }
                else
                {
                    // Only a COMPLETE copy is linked. An IN_PROGRESS row gets linked later, when
                    // closeFile calls updateFavoriteCacheId.
                    cacheFile = findCompleteByPath(database, normalizedPath);
                    insertFavorite(database, remotePath, normalizedPath, uniqueId, parentUniqueId, cacheFile);
                    // Re-read after inserting so both branches build the key from the stored
                    // remote path in the same Pair shape.
                    favorite = findFavoriteByPath(database, normalizedPath);
                }
                markSuccessful();
                return new CacheKey(favorite.first, uniqueId, parentUniqueId, cacheFile);
            }
        }.execute();
    }

    /**
     * Deletes the favorite for the normalized path and returns a key for it. It returns null, with
     * no commit, when the path is not a favorite. The cache row is kept and becomes evictable.
     */
    public synchronized CacheKey removeFavorite(final String remotePath)
    {
        LOG.log(LogLevel.DEBUG, "removeFavorite(%s)", remotePath);

        return new TransactionTask<CacheKey>()
        {
            @Override
            CacheKey doInTransaction()
            {
                return removeFavoriteTx();
            }

            CacheKey removeFavoriteTx()
            {
                final String normalizedPath = DomainNames.normalize(remotePath);
                Pair<String, Long> favorite = findFavoriteByPath(database, normalizedPath);
                CacheFile cacheFile = null;
                if (favorite != null)
                {
                    database.delete(FAVORITE_NAME, FavoriteKeys.NORMALIZED_PATH + " = ?",
                            new String[] { normalizedPath });
                    if (favorite.second != null)
                    {
                        cacheFile = findCacheFileById(database, favorite.second);
                    }
                    markSuccessful();
                    // Here the unique ids are taken from the cached file, not from the favorite row.
                    return new CacheKey(favorite.first, cacheFile != null ? cacheFile.getUniqueId() : null,
                            cacheFile != null ? cacheFile.getParentUniqueId() : null, cacheFile);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds a key for every favorite. The linked cache row is looked up on the same connection
     * while the favorites cursor is still open. A cache_id whose row is gone yields a null
     * cacheFile.
     */
    public synchronized List<CacheKey> listFavorites()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CacheKey> ret = new ArrayList<CacheKey>();
        Cursor cursor = null;
        try
        {
            cursor = db.query(FAVORITE_NAME, FAVORITE_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                String remotePath = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.REMOTE_PATH));
                String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.UNIQUE_ID));
                String parentUniqueId = cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.PARENT_UNIQUE_ID));
                int cacheIdIndex = cursor.getColumnIndexOrThrow(FavoriteKeys.CACHE_ID);
                CacheFile cacheFile = (!cursor.isNull(cacheIdIndex)) ? findCacheFileById(db,
                        cursor.getLong(cacheIdIndex)) : null;
                ret.add(new CacheKey(remotePath, uniqueId, parentUniqueId, cacheFile));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.close();
        }
        return ret;
    }

    /**
     * Reads every failed-upload row, then clears the whole table once something was read. Each
     * failure is therefore returned once. The query has no ORDER BY, so the list order is not
     * guaranteed to follow insertion_order.
     */
    public synchronized List<CachedItem> drainUploadFailures()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CachedItem> ret = new ArrayList<CachedItem>();
        Cursor cursor = null;
        try
        {
            cursor = db.query(FAILED_UPLOADS_NAME, null, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(FailedUploadsKeys.FILE_PATH));
                String failureReason = cursor.getString(cursor.getColumnIndexOrThrow(FailedUploadsKeys.FAILURE_REASON));
                ret.add(new CachedItem(filePath, failureReason));
            }
            if (!ret.isEmpty())
            {
                db.delete(FAILED_UPLOADS_NAME, null, null);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.close();
        }
        return ret;
    }

    /**
     * True when a favorite row exists for the normalized path. findFavoriteByPath throws
     * SQLiteException if more than one row matches.
     */
    public synchronized boolean hasFavorite(final String remotePath)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String normalizedPath = DomainNames.normalize(remotePath);
        try
        {
            Pair<String, Long> favorite = findFavoriteByPath(db, normalizedPath);
            if (favorite != null)
            {
                return true;
            }
            return false;
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Deletes all favorites. Cached rows stay, and all of them become candidates in listEvictable.
     */
    public synchronized void clearFavorites()
    {
        LOG.log(LogLevel.WARN, "clearFavorites");

        new TransactionTask<Boolean>()
        {
            @Override
            Boolean doInTransaction()
            {
                return clearFavoritesTx();
            }

            Boolean clearFavoritesTx()
            {
                database.delete(FAVORITE_NAME, null, null);
                markSuccessful();
                return true;
            }
        }.execute();
    }

    /*
     * The method saves the new unique Id with the favorite
     * */
    public synchronized CacheKey updateFavoriteUniqueId(final String remotePath, final String uniqueId,
                                                        final String parentUniqueId)
    {
        // Callers pass a path that is already a favorite, because the looked-up favorite is
        // dereferenced without a null check.
        LOG.log(LogLevel.DEBUG, "updateFavoriteUniqueId (%s)", remotePath);

        return new TransactionTask<CacheKey>()
        {
            @Override
            CacheKey doInTransaction()
            {
                return updateFavoriteUniqueIdTx();
            }

            CacheKey updateFavoriteUniqueIdTx()
            {
                // update the favorite table with the unique id
                final String normalizedPath = DomainNames.normalize(remotePath);
                // Looked up before the update, but only remote_path and cache_id are used, and the
                // update does not change those.
                Pair<String, Long> favorite = findFavoriteByPath(database, normalizedPath);
                CacheFile cacheFile = null;

                ContentValues cv = new ContentValues();
                cv.put(FavoriteKeys.UNIQUE_ID, uniqueId);
                cv.put(FavoriteKeys.PARENT_UNIQUE_ID, parentUniqueId);
                database.update(FAVORITE_NAME, cv, FavoriteKeys.NORMALIZED_PATH + " = ?",
                        new String[] { normalizedPath });

                if (favorite.second != null)
                {
                    // The file is found as the COMPLETE row for the path, not through the
                    // favorite's cache_id, so it can differ from the row the favorite links to.
                    cacheFile = findCompleteByPath(database, normalizedPath);
                }
                markSuccessful();
                return new CacheKey(favorite.first, uniqueId, parentUniqueId, cacheFile);
            }
        }.execute();
    }

    /**
     * Appends failure entries of file path and reason, trimming the oldest so the table stays near
     * MAX_FAILED_UPLOADS_ENTRIES. Returns false if recording threw.
     */
    public synchronized boolean addUploadFailures(final List<Pair<String, String>> list)
    {
        LOG.log(LogLevel.INFO, "addUploadFailure");

        return new TransactionTask<Boolean>()
        {
            @Override
            Boolean doInTransaction()
            {
                return addUploadFailuresTx();
            }

            Boolean addUploadFailuresTx()
            {
                // recordUploadFailures opens a nested transaction. If it fails, that transaction
                // ends without success, and SQLiteDatabase then rolls back the outer one as well,
                // despite the markSuccessful below.
                boolean recorded = recordUploadFailures(database, list);
                markSuccessful();
                return recorded;
            }
        }.execute();
    }

    // ////////////////////////////////
    // //////////// SQL //////////////
    // //////////////////////////////

    private static final String CACHE_FILE_NAME = "cache_file";

    /**
     * INTEGER PRIMARY KEY makes id an alias for the SQLite rowid, so the value insertOrThrow
     * returns is the new row's id.
     */
    private static final String CREATE_CACHE_FILE_SQL = "create table " + CACHE_FILE_NAME + "(" + CacheKeys.ID
            + " INTEGER PRIMARY KEY, " + CacheKeys.LOCAL_PATH + " TEXT, " + CacheKeys.REMOTE_PATH + " TEXT, "
            + CacheKeys.NORMALIZED_PATH + " TEXT, " + CacheKeys.STATE + " TEXT, " + CacheKeys.SIZE + " INTEGER, "
            + CacheKeys.ATIME + " INTEGER, " + CacheKeys.VERSION + " TEXT, " + CacheKeys.UNIQUE_ID + " TEXT, "
            + CacheKeys.PARENT_UNIQUE_ID + " TEXT, " + CacheKeys.MTIME + " INTEGER, " + CacheKeys.SHARE_LEVEL
            + " TEXT)";

    /**
     * Projection for queryCacheFiles. Columns are read by name, so their order here does not
     * matter.
     */
    private static final String[] CACHE_FILE_COLUMNS = { CacheKeys.ID, CacheKeys.LOCAL_PATH, CacheKeys.REMOTE_PATH,
            CacheKeys.NORMALIZED_PATH, CacheKeys.STATE, CacheKeys.SIZE, CacheKeys.ATIME, CacheKeys.MTIME,
            CacheKeys.VERSION, CacheKeys.UNIQUE_ID, CacheKeys.PARENT_UNIQUE_ID, CacheKeys.SHARE_LEVEL };

    /**
     * Nullable TEXT columns, so rows that existed before the upgrade read back NULL.
     * queryCacheFiles maps that to a null ShareLevel or unique id.
     */
    private static final String ADD_SHARE_LEVEL_SQL = "ALTER TABLE " + CACHE_FILE_NAME + " ADD COLUMN "
            + CacheKeys.SHARE_LEVEL + " TEXT";

    private static final String ADD_CACHE_UNIQUE_ID_SQL = "ALTER TABLE " + CACHE_FILE_NAME + " ADD COLUMN "
            + CacheKeys.UNIQUE_ID + " TEXT";

    private static final String ADD_CACHE_PARENT_UNIQUE_ID_SQL = "ALTER TABLE " + CACHE_FILE_NAME + " ADD COLUMN "
            + CacheKeys.PARENT_UNIQUE_ID + " TEXT";

    /**
     * Column names as stored in existing databases. Renaming one without a matching upgrade step
     * would break getColumnIndexOrThrow on installed copies.
     */
    private static final class CacheKeys
    {
        static final String ID = "id";
        static final String LOCAL_PATH = "local_path";
        static final String REMOTE_PATH = "remote_path";
        static final String NORMALIZED_PATH = "normalized_path";
        static final String STATE = "state";
        static final String SIZE = "size";
        static final String ATIME = "atime";// access time (used for LRU cache)
        static final String MTIME = "mtime";// last modified time
        static final String VERSION = "version";// version string
        static final String SHARE_LEVEL = "share_level"; // the file's share level
        static final String UNIQUE_ID = "unique_id"; // the file's unique id
        static final String PARENT_UNIQUE_ID = "parent_unique_id"; // the file's parent unique id
    }

    private static final String FAVORITE_NAME = "favorite";

    /**
     * normalized_path is the primary key, so there is at most one favorite per normalized path,
     * and insertFavorite's insertOrThrow throws on a duplicate. cache_id carries no foreign key,
     * so deleting a cache row leaves it pointing at nothing.
     */
    private static final String CREATE_FAVORITE_SQL = "create table " + FAVORITE_NAME + "("
            + FavoriteKeys.NORMALIZED_PATH + " TEXT PRIMARY KEY, " + FavoriteKeys.REMOTE_PATH + " TEXT, "
            + FavoriteKeys.UNIQUE_ID + " TEXT, " + FavoriteKeys.PARENT_UNIQUE_ID + " TEXT, " + FavoriteKeys.CACHE_ID
            + " INTEGER)";

    private static final String ADD_FAVORITE_UNIQUE_ID_SQL = "ALTER TABLE " + FAVORITE_NAME + " ADD COLUMN "
            + FavoriteKeys.UNIQUE_ID + " TEXT";

    private static final String ADD_FAVORITE_PARENT_UNIQUE_ID_SQL = "ALTER TABLE " + FAVORITE_NAME + " ADD COLUMN "
            + FavoriteKeys.PARENT_UNIQUE_ID + " TEXT";

    /**
     * Includes cache_id so findFavoriteByPath and listFavorites can resolve the linked cache row.
     */
    private static final String[] FAVORITE_COLUMNS = { FavoriteKeys.NORMALIZED_PATH, FavoriteKeys.REMOTE_PATH,
            FavoriteKeys.UNIQUE_ID, FavoriteKeys.PARENT_UNIQUE_ID, FavoriteKeys.CACHE_ID };

    private static final class FavoriteKeys
    {
        static final String NORMALIZED_PATH = "normalized_path";
        static final String REMOTE_PATH = "remote_path";
        static final String UNIQUE_ID = "unique_id";// the favorite's unique id
        static final String PARENT_UNIQUE_ID = "parent_unique_id";// the favorite's parent unique id
        static final String CACHE_ID = "cache_id";// nullable if no cache file for favorite
    }

    private static final String FAILED_UPLOADS_NAME = "failed_uploads";

    /**
     * Keyed by file_path. With CONFLICT_REPLACE, a repeated path replaces its row with the new
     * reason and a new, higher insertion_order, making it the newest entry.
     */
    private static final String CREATE_FAILED_UPLOADS_SQL =
            "create table " + FAILED_UPLOADS_NAME + "(" + FailedUploadsKeys.FILE_PATH + " TEXT PRIMARY KEY, "
                    + FailedUploadsKeys.FAILURE_REASON + " TEXT, " + FailedUploadsKeys.INSERTION_ORDER + " INTEGER)";

    private static final class FailedUploadsKeys
    {
        static final String FILE_PATH = "file_path";
        static final String FAILURE_REASON = "failure_reason";
        static final String INSERTION_ORDER = "insertion_order";
    }

    // ///////////////////////////////////////
    // //////////// SQL Queries //////////////
    // /////////////////////////////////////

    protected abstract class TransactionTask<T>
    {
        /**
         * Obtained when the task is constructed, inside the caller's synchronized method. Each
         * task therefore owns one writable connection for its whole run.
         */
        protected final SQLiteDatabase database = dbHelper.getWritableDatabase();

        /**
         * endTransaction commits only if markSuccessful was called; otherwise it rolls back. An
         * exception from doInTransaction still passes through the finally block, so the
         * transaction is ended and the connection closed before it propagates.
         */
        protected T execute()
        {
            try
            {
                database.beginTransaction();
                return doInTransaction();
            }
            finally
            {
                database.endTransaction();
                database.close();
            }
        }

        /**
         * Runs inside the open transaction on database and must call markSuccessful for its writes
         * to be kept.
         */
        abstract T doInTransaction();

        protected void markSuccessful()
        {
            database.setTransactionSuccessful();
        }
    }

    /**
     * Opens its own TransactionTask; called from openFile. The new row's id comes from the
     * INTEGER PRIMARY KEY, and the row is read back to build the returned CacheFile.
     */
    protected CacheFile insertCacheFile(final String remotePath, final String localPath, final String normalizedPath,
                                        final String state, final long size, final long atime, final long mtime,
                                        final String version, final String uniqueId, final String parentUniqueId,
                                        final String shareLevel)
    {
        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return insertCacheFileTx();
            }

            CacheFile insertCacheFileTx()
            {
                ContentValues cv = new ContentValues();
                cv.put(CacheKeys.LOCAL_PATH, localPath);
                cv.put(CacheKeys.REMOTE_PATH, remotePath);
                cv.put(CacheKeys.NORMALIZED_PATH, normalizedPath);
                cv.put(CacheKeys.STATE, state);
                cv.put(CacheKeys.SIZE, size);
                cv.put(CacheKeys.ATIME, atime);
                cv.put(CacheKeys.MTIME, mtime);
                cv.put(CacheKeys.VERSION, version);
                cv.put(CacheKeys.UNIQUE_ID, uniqueId);
                cv.put(CacheKeys.PARENT_UNIQUE_ID, parentUniqueId);
                cv.put(CacheKeys.SHARE_LEVEL, shareLevel);
                // insertOrThrow raises an SQLException on failure instead of returning -1, so
                // fileId is always a real row id here.
                long fileId = database.insertOrThrow(CACHE_FILE_NAME, null, cv);
                CacheFile result = findCacheFileById(database, fileId);
                markSuccessful();
                return result;
            }
        }.execute();
    }

    /**
     * Runs on the caller's transaction and does not commit. cache_id is left NULL when there is no
     * cache file, which the listEvictable and getTotalSize subqueries filter out.
     */
    protected void insertFavorite(final SQLiteDatabase db, final String remotePath, final String normalizedPath,
                                  final String uniqueId, final String parentUniqueId, final CacheFile cacheFile)
    {
        ContentValues cv = new ContentValues();
        cv.put(FavoriteKeys.NORMALIZED_PATH, normalizedPath);
        cv.put(FavoriteKeys.REMOTE_PATH, remotePath);
        cv.put(FavoriteKeys.UNIQUE_ID, uniqueId);
        cv.put(FavoriteKeys.PARENT_UNIQUE_ID, parentUniqueId);
        if (cacheFile != null)
        {
            cv.put(FavoriteKeys.CACHE_ID, cacheFile.getFileId());
        }
        db.insertOrThrow(FAVORITE_NAME, null, cv);
    }

    /**
     * Upper bound on failed_uploads rows, and also the most entries one recordUploadFailures call
     * inserts.
     */
    private static final int MAX_FAILED_UPLOADS_ENTRIES = 100;

    /**
     * Deletes the oldest rows by insertion_order to make room for new entries. Example: 95 rows
     * and 10 to insert gives spaceLeft 5, so 5 oldest rows are deleted. With 95 rows and 150 to
     * insert, 145 is capped to 95, which empties the table. An empty table is left as is.
     */
    private void trimUploadFailures(SQLiteDatabase db, int entriesToBeInserted)
    {
        long currentRecordsCount = DatabaseUtils.queryNumEntries(db, FAILED_UPLOADS_NAME);
        if (currentRecordsCount > 0)
        {
            long spaceLeft = MAX_FAILED_UPLOADS_ENTRIES - currentRecordsCount;
            LOG.log(LogLevel.DEBUG, "insertUploadFailure: currentRecordsCount = " + currentRecordsCount
                    + ", spaceLeft = " + spaceLeft);
            if (spaceLeft < entriesToBeInserted)
            {
                int recordsToDeleteCount = (int) (entriesToBeInserted - spaceLeft);
                recordsToDeleteCount =
                        recordsToDeleteCount > currentRecordsCount ? (int) currentRecordsCount : recordsToDeleteCount;
                LOG.log(LogLevel.DEBUG, "recordsToDeleteCount = " + recordsToDeleteCount);

                // The subquery picks the recordsToDeleteCount lowest insertion_order values, which
                // are the oldest entries.
                db.execSQL("delete from " + FAILED_UPLOADS_NAME + " where " + FailedUploadsKeys.INSERTION_ORDER
                        + " in (select " + FailedUploadsKeys.INSERTION_ORDER + " from " + FAILED_UPLOADS_NAME
                        + " order by " + FailedUploadsKeys.INSERTION_ORDER + " asc limit " + recordsToDeleteCount
                        + ")");
            }
        }
    }

    /**
     * Inserts at most MAX_FAILED_UPLOADS_ENTRIES entries from the front of the list. For example,
     * a 120-entry list stores its first 100. Any exception is logged and turned into false.
     */
    protected boolean recordUploadFailures(SQLiteDatabase db, final List<Pair<String, String>> list)
    {
        try
        {
            int entriesToBeInserted = Math.min(list.size(), MAX_FAILED_UPLOADS_ENTRIES);

            // Trimming runs before the nested transaction begins but still inside the caller's
            // transaction.
            trimUploadFailures(db, list.size());

            db.beginTransaction();

            // One ContentValues is reused. Every pass overwrites all three keys, so no value
            // carries over between rows.
            ContentValues cv = new ContentValues();

            // New entries are numbered from the current maximum plus one, so insertion_order keeps
            // growing and trimming removes the oldest first.
            int insertionOrder = getMaxInsertionOrder(db);

            // for loop for value insert
            for (int i = 0; i < entriesToBeInserted; i++)
            {
                Pair<String, String> entry = list.get(i);
                cv.put(FailedUploadsKeys.FILE_PATH, entry.first);
                cv.put(FailedUploadsKeys.FAILURE_REASON, entry.second);
                cv.put(FailedUploadsKeys.INSERTION_ORDER, ++insertionOrder);

                db.insertWithOnConflict(FAILED_UPLOADS_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e)
        {
            LOG.log(LogLevel.DEBUG, "insertUploadFailure exception: " + e.getMessage());
            return false;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Returns the largest insertion_order, or 0 if no row can be read. An aggregate query returns
     * a single row even on an empty table, where max() is SQL NULL.
     */
    private int getMaxInsertionOrder(SQLiteDatabase db)
    {
        Cursor cursor =
                db.rawQuery("select max(" + FailedUploadsKeys.INSERTION_ORDER + ") as insertionOrder from "
                        + FAILED_UPLOADS_NAME, null);
        int maxInsertionOrder = 0;
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                maxInsertionOrder = cursor.getInt(cursor.getColumnIndex("insertionOrder"));
            }
            cursor.close();
        }
        return maxInsertionOrder;
    }

    /**
     * Returns null when no row has this id, for example after delete or when a favorite's cache_id
     * points at nothing.
     */
    private CacheFile findCacheFileById(final SQLiteDatabase db, final long id)
    {
        List<CacheFile> cacheFiles = queryCacheFiles(db, CacheKeys.ID + " = ?", new String[] { Long.toString(id) },
                null);
        return cacheFiles.isEmpty() ? null : cacheFiles.get(0);
    }

    /**
     * Only COMPLETE rows match. With several COMPLETE rows for one path, the first one returned
     * wins, since there is no ORDER BY.
     */
    protected CacheFile findCompleteByPath(final SQLiteDatabase db, final String normalizedPath)
    {
        List<CacheFile> cacheFiles;
        cacheFiles = queryCacheFiles(db, CacheKeys.NORMALIZED_PATH + " = ? AND " + CacheKeys.STATE + " = '"
                + DownloadState.COMPLETE + "'", new String[] { normalizedPath }, null);

        return cacheFiles.isEmpty() ? null : cacheFiles.get(0);
    }

    /**
     * Turns each row into a CacheFile. A state or share level string that does not parse raises
     * SQLiteException, so one bad row fails the whole query.
     */
    private List<CacheFile> queryCacheFiles(final SQLiteDatabase db, final String where,
                                            final String[] whereArgs, final String orderBy)
    {
        Cursor cursor = db.query(CACHE_FILE_NAME, CACHE_FILE_COLUMNS, where, whereArgs, null, null, orderBy);
        try
        {
            List<CacheFile> cacheFiles = new ArrayList<CacheFile>();
            while (cursor.moveToNext())
            {
                String stateString = cursor.getString(cursor.getColumnIndexOrThrow(CacheKeys.STATE));
                DownloadState state;
                try
                {
                    state = DownloadState.fromName(stateString);
                }
                catch (InvalidEnumNameException e)
                {
                    throw new SQLiteException("invalid state: " + stateString);
                }

                ShareLevel shareLevel = null;
                // Rows from before the share_level column existed hold NULL here and keep a null
                // ShareLevel instead of failing.
                String shareLevelString = cursor.getString(cursor.getColumnIndexOrThrow(CacheKeys.SHARE_LEVEL));
                if (shareLevelString != null)
                {
                    try
                    {
                        shareLevel = EnumUtils.parseEnum(ShareLevel.class, shareLevelString);
                    }
                    catch (InvalidEnumNameException e)
                    {
                        throw new SQLiteException("invalid shareLevel: " + shareLevelString);
                    }
                }

                cacheFiles.add(new CacheFile(cursor.getLong(cursor.getColumnIndexOrThrow(CacheKeys.ID)), cursor
                        .getString(cursor.getColumnIndexOrThrow(CacheKeys.LOCAL_PATH)), cursor
                        .getString(cursor.getColumnIndexOrThrow(CacheKeys.REMOTE_PATH)), state, cursor
                        .getLong(cursor.getColumnIndexOrThrow(CacheKeys.SIZE)), cursor
                        .getLong(cursor.getColumnIndexOrThrow(CacheKeys.ATIME)), cursor
                        .getLong(cursor.getColumnIndexOrThrow(CacheKeys.MTIME)), cursor
                        .getString(cursor.getColumnIndexOrThrow(CacheKeys.VERSION)), cursor
                        .getString(cursor.getColumnIndexOrThrow(CacheKeys.UNIQUE_ID)), cursor
                        .getString(cursor.getColumnIndexOrThrow(CacheKeys.PARENT_UNIQUE_ID)), shareLevel));
            }
            return cacheFiles;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Returns true if at least one COMPLETE row for the normalized path had its atime updated.
     */
    final boolean touchCompleteFile(final SQLiteDatabase db, final String normalizedPath)
    {
        ContentValues cv = new ContentValues();
        cv.put(CacheKeys.ATIME, System.currentTimeMillis());

        return db.update(CACHE_FILE_NAME, cv, CacheKeys.NORMALIZED_PATH + " = ? AND " + CacheKeys.STATE + " = ?",
                new String[] { normalizedPath, DownloadState.COMPLETE.toString() }) > 0;
    }

    /**
     * Sets the new state and stamps atime, like a compare-and-set. With existingState null it
     * matches on id alone; otherwise the row must also be in that state. Example: closeFile passes
     * IN_PROGRESS, so a row already turned GARBAGE updates 0 rows and null is returned.
     */
    private CacheFile
            updateState(final SQLiteDatabase db, final CacheFile cacheFile, final DownloadState existingState,
                        final DownloadState newState)
    {
        final ContentValues cv = new ContentValues();
        cv.put(CacheKeys.STATE, newState.toString());
        cv.put(CacheKeys.ATIME, System.currentTimeMillis());

        String where;
        String[] whereArgs;

        if (existingState == null)
        {
            where = CacheKeys.ID + " = ?";
            whereArgs = new String[] { String.valueOf(cacheFile.getFileId()) };
        }
        else
        {
            where = CacheKeys.ID + " = ? AND " + CacheKeys.STATE + " = ?";
            whereArgs = new String[] { String.valueOf(cacheFile.getFileId()), existingState.toString() };
        }

        // Re-read after the update so the returned object has the stored state and atime, not the
        // caller's stale copy.
        if (db.update(CACHE_FILE_NAME, cv, where, whereArgs) > 0)
        {
            return findCacheFileById(db, cacheFile.getFileId());
        }
        return null;
    }

    /*
     * This method saves the new unique id to the cache if it exists
     * */
    public synchronized CacheFile updateCacheUniqueId(final String normalizedPath, final String uniqueId,
                                         final String parentUniqueId)
    {
        // Writes the ids to every row with this normalized path, whatever its state. It returns
        // the COMPLETE row, or null when no row matched. The parameter is normalized again before
        // matching.
        LOG.log(LogLevel.INFO, "updateDBCacheUniqueId (%s)", normalizedPath);
        return new TransactionTask<CacheFile>()
        {
            @Override
            CacheFile doInTransaction()
            {
                return updateCacheUniqueIdTx();
            }

            CacheFile updateCacheUniqueIdTx()
            {
                ContentValues cv = new ContentValues();
                cv.put(CacheKeys.UNIQUE_ID, uniqueId);
                cv.put(CacheKeys.PARENT_UNIQUE_ID, parentUniqueId);

                String where;
                String[] whereArgs;
                where = CacheKeys.NORMALIZED_PATH + " = ?";
                whereArgs = new String[] { DomainNames.normalize(normalizedPath) };

                int updatedCount = database.update(CACHE_FILE_NAME, cv, where, whereArgs);
                // Marked successful before the count is checked. An update that matched nothing
                // commits with no change.
                markSuccessful();

                if (updatedCount > 0)
                {
                    return findCompleteByPath(database, whereArgs[0]);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Matches on the exact remote_path, not normalized_path, and only flips COMPLETE rows. Atime
     * is left unchanged.
     */
    final void markRemoteGarbage(final SQLiteDatabase db, final String remotePath)
    {
        final ContentValues cv = new ContentValues();
        cv.put(CacheKeys.STATE, DownloadState.GARBAGE.toString());

        db.update(CACHE_FILE_NAME, cv, CacheKeys.REMOTE_PATH + " = ? AND " + CacheKeys.STATE + " = ?", new String[] {
                remotePath, DownloadState.COMPLETE.toString() });
    }

    /**
     * Returns (remote_path, cache_id) for the favorite, with a null second part when no cache file
     * is linked. Returns null when there is no favorite. More than one matching row raises
     * SQLiteException.
     */
    final Pair<String, Long> findFavoriteByPath(final SQLiteDatabase db, final String normalizedPath)
    {
        Cursor cursor = db.query(FAVORITE_NAME, FAVORITE_COLUMNS, FavoriteKeys.NORMALIZED_PATH + " = ?",
                new String[] { normalizedPath }, null, null, null);
        Pair<String, Long> ret;
        try
        {
            if (!cursor.moveToNext())
            {
                return null;
            }
            int cacheIdIndex = cursor.getColumnIndexOrThrow(FavoriteKeys.CACHE_ID);
            ret =
                    new Pair<String, Long>(cursor.getString(cursor.getColumnIndexOrThrow(FavoriteKeys.REMOTE_PATH)),
                            !cursor.isNull(cacheIdIndex) ? cursor.getLong(cacheIdIndex) : null);
            if (!cursor.isLast())
            {
                throw new SQLiteException("more than one Favorite with normalizedRemotePath: " + normalizedPath);
            }
        }
        finally
        {
            cursor.close();
        }
        return ret;
    }

    /**
     * Points the favorite with this normalized path at fileId. Nothing changes when the path is
     * not a favorite.
     */
    private void updateFavoriteCacheId(final SQLiteDatabase db, final String remotePath, final long fileId)
    {
        final ContentValues cv = new ContentValues();
        cv.put(FavoriteKeys.CACHE_ID, fileId);
        db.update(FAVORITE_NAME, cv, FavoriteKeys.NORMALIZED_PATH + " = ?",
                new String[] { DomainNames.normalize(remotePath) });
    }
}
