/*
 * Permission kinds that AccessUtils.buildPermissions can grant for a shared entry.
 */
package com.quanoren.aw.android.util;

public enum FilePermission {
  READ_INTERNAL, READ_PUBLIC, WRITE_INTERNAL, WRITE_PUBLIC, EDIT;
}
