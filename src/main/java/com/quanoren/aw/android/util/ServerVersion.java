package com.quanoren.aw.android.util;

import com.google.common.base.Preconditions;
import com.quanoren.version.Version;
import com.quanoren.version.VersionParser;
import com.quanoren.version.Versionable;

/**
 * Server versions for Anywhere and REST API.
 */
public enum ServerVersion implements Versionable<ServerVersion> {
  /** Used by default when an exact version can't be obtained for some reason. */
  UNSET("0.0.0.0"),
  VERSION_440("4.4.0.0");

  public static final VersionParser<ServerVersion> PARSER = new VersionParser<ServerVersion>() {
    @Override public ServerVersion parse(String versionString) {
      return ServerVersion.parse(versionString);
    }
  };

  private final String versionString;
  private final Version parsedVersion;

  @Override
  public boolean isGreaterThanOrEqualTo(ServerVersion target) {
    return this.isAtLeast(target);
  }

  ServerVersion(String versionString) {
    Preconditions.checkNotNull(versionString);
    this.versionString = versionString;
    this.parsedVersion = Version.parse(versionString);
  }

  /**
   * Determines if this version is at least the given version.
   * @return <code>true</code> if this instance is at least the given version
   */
  public boolean isAtLeast(ServerVersion requiredVersion) {
    return parsedVersion.isAtLeast(requiredVersion.parsedVersion);
  }

  /**
   * Determines if this version is less than the given version.
   * @return <code>true</code> if this instance is less than the given version
   */
  public boolean isLessThan(ServerVersion targetVersion) {
    return parsedVersion.isLessThan(targetVersion.parsedVersion);
  }

  @Override
  public String getVersionString() {
    return versionString;
  }

  public static ServerVersion parse(String versionString) {
    if (versionString == null) {
      return UNSET;
    }
    String trimmed = versionString.trim();
    for (ServerVersion knownVersion : ServerVersion.values()) {
      if (trimmed.equals(knownVersion.getVersionString())) {
        return knownVersion;
      }
    }
    return UNSET; // default if all else fails
  }

  @Override
  public String toString() {
    return versionString;
  }

}
