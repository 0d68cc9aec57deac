package com.quanoren.version;

/**
 * For the given Versionable type, provides the method to deserialize a type from a human-readable
 * version string (see {@link Versionable#getVersionString()}).
 *
 * @param <V> The version type
 */
public interface VersionParser<V> {

  /**
   * Implementations should accept the getVersionString output of the same version type.
   */
  V parse(String versionString);
}
