package com.quanoren.aw.android.util;

/**
 * AccessMode: model for whether the user may (possibly) add or delete entries
 * for the entry, or will only be allowed to view the entry's content
 * and its metadata.
 */
public enum AccessMode {
  READ, WRITE;
}
