package com.quanoren.aw.android.util;

/**
 * A position of visibility that can be assigned to an entry.
 */
public enum Visibility {
  PUBLIC, INTERNAL, NONE;
}
