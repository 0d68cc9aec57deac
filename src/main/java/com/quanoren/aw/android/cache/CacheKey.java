/*
 * Cache lookup key that pairs a remote path with its CacheFile and carries the unique ids of the
 * item and its parent. Two keys match when their normalized remote paths are equal and their
 * CacheFiles are equal, which means the same file id and download state.
 */
package com.quanoren.aw.android.cache;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.text.DomainNames;

/**
 * Domain object for keys in the cache.
 */
public class CacheKey {
  private final String remotePath;

  private final String uniqueId;

  private final String parentUniqueId;

  /**
   * Compared through CacheFile.equals, so a null on both sides matches.
   */
  private final CacheFile cacheFile;

  /**
   * No argument is checked; the unique ids are only carried for callers.
   */
  public CacheKey(final String remotePath, final String uniqueId, final String parentUniqueId, final CacheFile cacheFile) {
    this.remotePath = remotePath;
    this.uniqueId = uniqueId;
    this.parentUniqueId = parentUniqueId;
    this.cacheFile = cacheFile;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public String getParentUniqueId() {
    return parentUniqueId;
  }

  public CacheFile getCacheFile() {
    return cacheFile;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CacheKey)) {
      return false;
    }

    CacheKey that = (CacheKey) obj;

    // Remote paths are compared after DomainNames.normalize, as hashCode hashes them.
    return DomainNames.normalize(this.remotePath).equals(DomainNames.normalize(that.getRemotePath()))
        && Objects.equal(this.getCacheFile(), that.getCacheFile());
  }

  @Override
  public int hashCode() {
    // The unique ids take no part in equality or hashing.
    return Objects.hashCode(DomainNames.normalize(this.remotePath), this.cacheFile);
  }

  @Override
  public String toString() {
    // Like equals, this omits the unique ids.
    return MoreObjects.toStringHelper(this).add("remotePath", remotePath).add("cacheFile", cacheFile).toString();
  }
}
