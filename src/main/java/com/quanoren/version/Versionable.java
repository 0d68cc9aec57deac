package com.quanoren.version;

/**
 * An interface representing in the abstract sense a version. Implementations of this should be
 * immutable.
 */
public interface Versionable<T> extends Comparable<T> {

  /**
   * Returns whether or not this version is greater than or equal to the given version.
   */
  boolean isGreaterThanOrEqualTo(T v);

  /**
   * A string representation of this version. This is meant to be something a human reader would be
   * able to interpret clearly as a version identifier, such as "v3.1" or "1.0.0.0" or "2.0".
   */
  String getVersionString();
}
