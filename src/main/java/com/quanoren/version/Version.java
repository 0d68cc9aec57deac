package com.quanoren.version;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A simple Versionable implementation for numeric, dot-separated versions.
 */
public class Version implements Versionable, Comparable {

  private static final Pattern VERSION_PATTERN = Pattern.compile("((\\d+\\.)+\\d+)");

  @Override
  public int compareTo(Object other) {
    return this.compareVersion((Version) other);
  }

  @Override
  public boolean isGreaterThanOrEqualTo(Object obj) {
    return this.isAtLeast((Version) obj);
  }

  private final Integer[] components;

  public static Version parse(String v) {
    return (v == null) ? null : new Version(v);
  }

  private Version(String version) {
    // Each dot-separated token must be a decimal integer, or Integer.valueOf throws
    // NumberFormatException; for example "1.10" gives [1, 10].
    String[] tokens = version.split("\\.");
    components = new Integer[tokens.length];
    for (int i = 0; i < tokens.length; i++) {
      components[i] = Integer.valueOf(tokens[i]);
    }
  }

  @Override
  public boolean equals(Object oth) {
    if (oth == this) {
      return true;
    } else if (oth instanceof Version) {
      return Arrays.equals(components, ((Version) oth).components);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode((Object[]) components);
  }

  public int compareVersion(Version other) {
    if (other == null) {
      // A null argument sorts below every version.
      return 1;
    }
    int i = 0;
    int n = Math.min(components.length, other.components.length);
    while (i < n) {
      if (!components[i].equals(other.components[i])) {
        return components[i].compareTo(other.components[i]);
      }
      i++;
    }
    // When one version is a prefix of the other, the longer one is greater, so 1.2 < 1.2.0 and the
    // two are also unequal.
    return components.length - other.components.length;
  }

  @Override
  public String toString() {
    return Joiner.on('.').join(components);
  }

  @Override
  public String getVersionString() {
    return this.toString();
  }

  /**
   * Returns true if this version is greater than or equal to the given version, false otherwise.
   */
  public boolean isAtLeast(Version other) {
    return compareVersion(other) >= 0;
  }

  /**
   * Returns true if this version is strictly greater than the given version, false otherwise.
   */
  public boolean isGreaterThan(Version other) {
    // A null argument counts as greater here but as not less in isLessThan, because of how
    // compareVersion treats null.
    return !isAtMost(other);
  }

  /**
   * Returns true if this version is less than or equal to the given version, false otherwise.
   */
  public boolean isAtMost(Version other) {
    return compareVersion(other) <= 0;
  }

  /**
   * Returns true if this version is strictly less than the given version, false otherwise.
   */
  public boolean isLessThan(Version other) {
    return !isAtLeast(other);
  }

}
