/*
 * Mutable holder that AccessUtils.buildPermissions fills with the visibilities and file
 * permissions a share may offer, and with whether the share starts out open.
 */
package com.quanoren.aw.android.util;

import java.util.EnumSet;
import java.util.Set;

public class AccessPermissions {

  private final EnumSet<Visibility> visibilities = EnumSet.noneOf(Visibility.class);
  private final EnumSet<FilePermission> permissions = EnumSet.noneOf(FilePermission.class);
  private boolean open = false;

  /**
   * Returns the live set, so changes made by a caller alter this holder.
   */
  public Set<Visibility> getVisibilities() {
    return visibilities;
  }

  public Set<FilePermission> getPermissions() {
    return permissions;
  }

  public boolean isOpen() {
    return open;
  }

  public void addVisibility(Visibility visibility) {
    this.visibilities.add(visibility);
  }

  public void addPermission(FilePermission permission) {
    this.permissions.add(permission);
  }

  public void setOpen(boolean flag) {
    this.open = flag;
  }

}
