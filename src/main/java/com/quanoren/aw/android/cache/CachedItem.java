package com.quanoren.aw.android.cache;

/**
 * A file whose upload failed, with the reason it failed.
 */
public class CachedItem {

  private final String filePath;
  private final String failureReason;

  public CachedItem(String filePath, String failureReason) {
    this.filePath = filePath;
    this.failureReason = failureReason;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getFailureReason() {
    return failureReason;
  }
}
