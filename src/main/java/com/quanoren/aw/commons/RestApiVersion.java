package com.quanoren.aw.commons;

import com.google.common.base.Preconditions;
import com.quanoren.version.Version;
import com.quanoren.version.Versionable;
import com.quanoren.version.VersionParser;

import java.util.EnumSet;
import java.util.Set;

/**
 * This enum contains the supported versions of the Rest API.
 */
public enum RestApiVersion implements Versionable<RestApiVersion> {
  /**
   * UNSET is declared first so its ordinal is lowest; parse failures map here rather than to null,
   * and the supported-version ranges start after it.
   */
  UNSET("0.0.0"),

  /**
   * Constants must stay in ascending version order, because EnumSet.range in
   * getSupportedVersionSet uses declaration order, not the parsed Version.
   */
  VERSION_100("1.0.0"),
  VERSION_101("1.0.1"),
  VERSION_110("1.1.0"),
  VERSION_120("1.2.0"),

  VERSION_200("2.0.0"),
  VERSION_203("2.0.3"),
  VERSION_210("2.1.0"),

  VERSION_300("3.0.0"),
  VERSION_310("3.1.0"),

  /**
   * A new version goes below in order, and getLatest must then be moved to it.
   */
  VERSION_410("4.1.0"),
  VERSION_420("4.2.0"),
  VERSION_421("4.2.1"),
  VERSION_430("4.3.0"),
  VERSION_440("4.4.0"),
  VERSION_443("4.4.3"),

  ;

  public static final VersionParser<RestApiVersion> PARSER = new VersionParser<RestApiVersion>() {
    @Override public RestApiVersion parse(String string) {
      return getValueFromVersionString(string);
    }
  };

  private final String versionString;
  private final Version versionValue;

  RestApiVersion(final String version) {
    Preconditions.checkNotNull(version);
    versionString = version;
    versionValue = Version.parse(version);
  }

  /**
   * Returns a fixed constant, so it must be updated by hand whenever a newer constant is appended.
   */
  public static RestApiVersion getLatest() {
    return VERSION_443;
  }

  /**
   * The oldest real version; UNSET is excluded.
   */
  public static RestApiVersion getOldest() {
    return VERSION_100;
  }

  /**
   * Compares parsed Version values, not ordinals, so it stays correct even if declaration order
   * drifts; a null other throws.
   */
  @Override public boolean isGreaterThanOrEqualTo(final RestApiVersion other) {
    return versionValue.isGreaterThanOrEqualTo(other.versionValue);
  }

  public boolean isGreaterThan(final RestApiVersion other) {
    return versionValue.isGreaterThan(other.versionValue);
  }

  public boolean isLessThanOrEqualTo(final RestApiVersion other) {
    return versionValue.isAtMost(other.versionValue);
  }

  public boolean isLessThan(final RestApiVersion other) {
    return versionValue.isLessThan(other.versionValue);
  }

  @Override public String getVersionString() {
    return versionString;
  }

  public Version getVersion() {
    return versionValue;
  }

  /**
   * Get the RestApiVersion for the given version string. If the version string specified does not map
   * to a valid Rest API version or if null is specified, UNSET is returned.
   *
   * @param version String version to convert to a version object.
   * @return the matching version or UNSET if the version is not valid.
   */
  public static RestApiVersion getValueFromVersionString(final String version) {
    // Null maps to UNSET instead of throwing, so callers must check for UNSET to detect bad input.
    if (version == null) {
      return UNSET;
    }

    // Surrounding whitespace is ignored, but matching is otherwise exact: "1.0" does not match
    // "1.0.0".
    final String versionString = version.trim();
    for (final RestApiVersion v : RestApiVersion.values()) {
      if (versionString.equals(v.getVersionString())) {
        return v;
      }
    }
    return UNSET;
  }

  @Override public String toString() {
    return versionString;
  }

  /**
   * Any point in API surface can use this API and get list of all
   * supported API versions which it can use.
   *
   * @param maxSupportedApiVersion maximum version supported by
   *                               the caller. If you do not want to restrict the
   *                               caller, pass RestApiVersion.getLatest()
   * @return Set of all API versions from VERSION_100 up to maxSupportedApiVersion.
   */
  public static Set<RestApiVersion> getSupportedVersionSet(
      final RestApiVersion maxSupportedApiVersion) {
    // Inclusive on both ends by declaration order; passing UNSET throws IllegalArgumentException
    // because it precedes VERSION_100.
    return EnumSet.range(VERSION_100, maxSupportedApiVersion);
  }

  /**
   * Any point in API surface can use this API and get list of all
   * supported API versions which it can use.
   *
   * @param minSupportedApiVersion minimum API version supported by
   *                               the caller.
   * @param maxSupportedApiVersion maximum API version supported by
   *                               the caller.
   * @return Set of all API versions from minSupportedApiVersion up to maxSupportedApiVersion.
   */
  public static Set<RestApiVersion> getSupportedVersionSet(
      final RestApiVersion minSupportedApiVersion,
      final RestApiVersion maxSupportedApiVersion) {
    // EnumSet.range throws IllegalArgumentException if min is declared after max, so callers must
    // pass them in order.
    return EnumSet.range(minSupportedApiVersion, maxSupportedApiVersion);
  }
}
