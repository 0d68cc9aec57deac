package com.quanoren.aw.commons.util;

import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.text.DomainNames;

import java.io.File;

/**
 * Utilities for paths.
 */
public class PathUtils {

  /**
   * When the entry name's own parent already begins with parentPath, the name is treated as
   * already rooted and joined under "/" instead, so the prefix is not doubled.
   */
  public static String resolveEntryPath(final String parentPath, final Entry entry) {
    String entryPath = entry.getName();
    // A null parent means the root.
    String assignedPath = parentPath == null ? "/" : parentPath;
    if (!"/".equals(assignedPath) && getParentPath(entryPath).startsWith(assignedPath)) {
      assignedPath = "/";
    }

    return joinPath(assignedPath, entryPath);
  }

  /**
   * Join two path components. Trailing slashes in {@code parentPath} will be normalized as they would be by
   * {@link File#getAbsolutePath()}.
   *
   * @param parentPath  the parent path
   * @param filename    the filename to join
   * @return the joined absolute path
   */
  public static String joinPath(final String parentPath, final String filename) {
    // Relative parents resolve against the working directory, so the result is always absolute.
    return new File(parentPath, filename).getAbsolutePath();
  }

  public static String getFileName(final String path) {
    final File file = new File(path);
    return file.getName();
  }

  public static String getParentPath(final String path) {
    final File file = new File(path);
    String parent = file.getParent();
    // File.getParent returns null for a bare name or root; "/" is substituted so callers never see
    // null.
    return parent == null ? "/" : parent;
  }

  public static boolean isSamePath(final String p1, final String p2) {
    // Two nulls count as the same path; one null never matches.
    if (p1 == null && p2 == null) {
      return true;
    } else if (p1 == null || p2 == null) {
      return false;
    }

    return DomainNames.normalize(p1).equals(DomainNames.normalize(p2));
  }
}
