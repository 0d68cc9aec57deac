/*
 * Metadata record for one cached file: ids, local and remote paths, download state, size, times,
 * version and share level. Identity is the file id plus the download state, so the same file in
 * two states compares unequal. The only mutable part is the conflict flag. toEntry turns the
 * record into a FILE Entry for code that works with server entries.
 */
package com.quanoren.aw.android.cache;

import android.util.AndroidRuntimeException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.android.api.rest.RestApiVersions;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.commons.exception.InvalidEnumNameException;
import com.quanoren.format.size.EnumUtils;

/**
 * CacheFile domain object contains metadata about a file in the cache.
 */
public class CacheFile {
  /**
   * fromName parses a stored name back into a state and may throw InvalidEnumNameException for a
   * name that matches no constant.
   */
  public static enum DownloadState {
    IN_PROGRESS, COMPLETE, GARBAGE;

    public static DownloadState fromName(final String name) throws InvalidEnumNameException {
      return EnumUtils.parseEnum(DownloadState.class, name);
    }

  }

  private final long fileId;

  private final String localPath;

  private final String remotePath;

  /**
   * Forms part of identity together with fileId.
   */
  private final DownloadState state;

  private final long size;

  /**
   * This is the only mutable field, and it is left out of equals and hashCode, so marking a conflict
   * never changes where it sits in a hash-based collection.
   */
  private boolean conflict = false;

  private final long accessTime;

  private final long modifiedTime;

  private final String version;

  private final String uniqueId;

  private final String parentUniqueId;

  private final Entry.ShareLevel shareLevel;

  /**
   * Takes values as given, with no checks; modTime becomes modifiedTime.
   */
  public CacheFile(final long fileId, final String localPath, final String remotePath, final DownloadState state,
      final long size, final long accessTime, final long modTime, final String version, final String uniqueId, final String parentUniqueId,
      final Entry.ShareLevel shareLevel) {
    super();
    this.fileId = fileId;
    this.localPath = localPath;
    this.remotePath = remotePath;
    this.state = state;
    this.size = size;
    this.accessTime = accessTime;
    this.modifiedTime = modTime;
    this.version = version;
    this.uniqueId = uniqueId;
    this.parentUniqueId = parentUniqueId;
    this.shareLevel = shareLevel;
  }

  public long getFileId() {
    return fileId;
  }

  public String getLocalPath() {
    return localPath;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public DownloadState getState() {
    return state;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public String getParentUniqueId() {
    return parentUniqueId;
  }

  public long getSize() {
    return size;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  public String getVersion() {
    return version;
  }

  public void setConflict(final boolean conflict) {
    this.conflict = conflict;
  }

  @Override
  public boolean equals(final Object obj) {
    // Only fileId and state are compared. Paths, size, times and version are ignored, so an
    // updated record with the same id and state equals the old one.
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CacheFile)) {
      return false;
    }

    CacheFile that = (CacheFile) obj;

    return this.fileId == that.fileId && Objects.equal(this.state, that.state);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, which keeps the equals/hashCode contract.
    return Objects.hashCode(this.fileId, this.state);
  }

  @Override
  public String toString() {
    // uniqueId, parentUniqueId and conflict are left out of the text.
    return MoreObjects.toStringHelper(this).add("id", fileId).add("remotePath", remotePath).add("localPath", localPath).add("state", state)
        .add("size", size).add("aTime", accessTime).add("mTime", modifiedTime).add("version", version)
        .add("shareLevel", shareLevel).toString();
  }

  /**
   * Maps the record onto Entry.create. A ResourceJsonException is rethrown as an unchecked
   * AndroidRuntimeException with a fixed message.
   */
  public Entry toEntry() {
    try {
      // Always built at API_443 as a FILE entry, with the conflict flag passed as it stands at call
      // time.
      return Entry.create(RestApiVersions.API_443, Entry.EntryType.FILE, null, shareLevel, remotePath, version, null,
          modifiedTime, 0L, size, null, conflict, true, false, null, null, accessTime, false, uniqueId, parentUniqueId);
    } catch (ResourceJsonException e) {
      throw new AndroidRuntimeException("Error creating Entry");
    }
  }
}
