/*
 * Turns an entry's access role and the server preferences into what the user may do with the
 * entry. getAccessModes maps a role to read and write modes, and falls back to full access for a
 * null or unknown role. buildPermissions checks the preferences in a fixed order: the global link
 * switches, then share level, entry type and REST API version. It adds visibilities and
 * permissions to a fresh AccessPermissions, and returns it empty when both link switches are off
 * or the entry is mobilized.
 */
package com.quanoren.aw.android.util;

import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.EnumSet;
import java.util.Set;

public class AccessUtils {

  /**
   * Example: VIEWER gives {READ}, NO_ACCESS gives an empty set, and null gives {READ, WRITE}.
   */
  public static Set<AccessMode> getAccessModes(Entry.Access accessRole) {
    if (accessRole != null) {
      if (Entry.Access.NO_ACCESS.equals(accessRole)) {
        return EnumSet.noneOf(AccessMode.class);
      } else if (Entry.Access.VIEWER.equals(accessRole)) {
        return EnumSet.of(AccessMode.READ);
      } else if (Entry.Access.COLLABORATOR.equals(accessRole)) {
        return EnumSet.of(AccessMode.READ, AccessMode.WRITE);
      }
    }
    // allow unspecified access
    // or any other access role that we don't recognize
    return EnumSet.of(AccessMode.READ, AccessMode.WRITE);
  }

  public static AccessPermissions buildPermissions(Entry entry, PrivatePreferences preferences) {
    AccessPermissions p = new AccessPermissions();

    // With both link sharing and link upload sharing disabled, the result has no visibility and no
    // permission, and open stays false.
    if (!preferences.isLinkSharingEnabled()
        && !preferences.isLinkUploadSharingEnabled()) {
      return p; // nothing enabled
    }
    boolean mobilized = entry.getShareLevel() != null && Entry.ShareLevel.MOBILIZED.equals(entry.getShareLevel());
    if (mobilized) {
      return p; // not allowed
    }

    p.setOpen(preferences.isLinkSharingDefaultTypePublic()); // default is set here
    p.addVisibility(Visibility.INTERNAL);

    // A folder gets PUBLIC when either public sharing or public upload sharing is enabled; a file
    // needs public sharing itself.
    if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
      if (preferences.isLinkPublicSharingEnabled()
          || preferences.isLinkPublicUploadSharingEnabled()) {
        p.addVisibility(Visibility.PUBLIC);
      }
    } else {
      if (preferences.isLinkPublicSharingEnabled()) {
        p.addVisibility(Visibility.PUBLIC);
      }
    }

    if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
      // Below VERSION_210 a folder gets no read or write permission here, while a file gets read
      // permissions at any version; write permissions also require the COLLABORATOR role.
      if (preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
        if (preferences.isLinkSharingEnabled()) {
          p.addPermission(FilePermission.READ_INTERNAL);
        }
        if (preferences.isLinkPublicSharingEnabled()) {
          p.addPermission(FilePermission.READ_PUBLIC);
        }
        if (Entry.Access.COLLABORATOR.equals(entry.getAccess())) {
          if (preferences.isLinkUploadSharingEnabled()) {
            p.addPermission(FilePermission.WRITE_INTERNAL);
          }
          if (preferences.isLinkPublicUploadSharingEnabled()) {
            p.addPermission(FilePermission.WRITE_PUBLIC);
          }
        }
      }
    } else {
      // file
      if (preferences.isLinkSharingEnabled()) {
        p.addPermission(FilePermission.READ_INTERNAL);
      }
      if (preferences.isLinkPublicSharingEnabled()) {
        p.addPermission(FilePermission.READ_PUBLIC);
      }
    }

    if (preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      boolean isOfficeOnlineServerEnabled = preferences.isOfficeOnlineServerEnabled();
      boolean isEditSharingEnabled = preferences.isEditSharingEnabled();
      boolean isEntryShareable = preferences.isLinkSharingEnabled() || preferences.isLinkPublicSharingEnabled();
      // A null access role does not count as read-only, so EDIT can still be granted for it.
      boolean hasReadOnlyRole = entry.getAccess() != null && entry.getAccess().equals(Entry.Access.VIEWER);

      if (isOfficeOnlineServerEnabled && isEditSharingEnabled && isEntryShareable && !hasReadOnlyRole) {
        p.addPermission(FilePermission.EDIT);
      }
    }

    return p;
  }
}
