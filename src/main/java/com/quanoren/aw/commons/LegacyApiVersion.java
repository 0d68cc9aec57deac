/*
 * Enumerates the legacy API versions, each holding its dotted string and a parsed Version, and
 * maps incoming strings back to a constant through fromVersionString, which PARSER also uses.
 * Comparisons go through the parsed Version rather than declaration order.
 */
package com.quanoren.aw.commons;

import com.google.common.base.Preconditions;
import com.quanoren.version.Version;
import com.quanoren.version.Versionable;
import com.quanoren.version.VersionParser;

public enum LegacyApiVersion implements Versionable<LegacyApiVersion> {
  UNSET("0.0.0"),
  VERSION_210("2.1.0"),

  VERSION_400("4.0.0"),
  VERSION_410("4.1.0"),
  VERSION_420("4.2.0"),
  VERSION_430("4.3.0"),
  VERSION_432("4.3.2"),
  VERSION_440("4.4.0"),
  ;

  public static final VersionParser<LegacyApiVersion> PARSER = new VersionParser<LegacyApiVersion>() {
    @Override public LegacyApiVersion parse(String string) {
      return fromVersionString(string);
    }
  };

  private final String versionString;
  private final Version versionValue;

  LegacyApiVersion(final String version) {
    Preconditions.checkNotNull(version);
    this.versionString = version;
    this.versionValue = Version.parse(version);
  }

  /**
   * Compares parsed values, e.g. VERSION_432 against VERSION_430 gives true.
   */
  @Override public boolean isGreaterThanOrEqualTo(final LegacyApiVersion other) {
    return this.versionValue.isGreaterThanOrEqualTo(other.versionValue);
  }

  @Override public String getVersionString() {
    return this.versionString;
  }

  /**
   * Matches the trimmed input exactly against each version string, so " 4.1.0 " gives VERSION_410
   * while "4.1" or null gives UNSET; the result is never null.
   */
  public static LegacyApiVersion fromVersionString(String version) {
    if (version == null) {
      return UNSET;
    } else {
      String versionString = version.trim();
      LegacyApiVersion[] values = values();

      for (LegacyApiVersion v : values) {
        if (versionString.equals(v.getVersionString())) {
          return v;
        }
      }

      return UNSET;
    }
  }

  public String toString() {
    return this.versionString;
  }
}
