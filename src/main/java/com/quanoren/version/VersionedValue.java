package com.quanoren.version;

import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.commons.tuple.Pair2;

/**
 * An immutable class representing a typed value that should only be active for certain version(s)
 * of a serialized representation.
 *
 * @param <V> The underlying type that represents a version object.
 * @param <T> The object type of and represented by the object to be deserialized.
 */
public abstract class VersionedValue<V extends Versionable<V>, T> {

  public final V version;
  public final T value;

  public VersionedValue(V version, T value) {
    this.version = version;
    this.value = value;
  }

  /**
   * Returns the string to prefix a value string with in order to designate the version it is meant
   * to represent.
   */
  public static <V extends Versionable<V>> String versionPrefix(V v) {
    // The trailing space is the separator that splitVersionAndValue later splits on.
    return v.getVersionString() + " ";
  }

  public String render(ValueLookup<V> lc) {
    return versionPrefix(version) + lc.render(version, value);
  }

  protected static <V, T> Pair2<V, T> parse(String s, VersionParser<V> vp, ValueLookup<V> lc,
      Class<T> clazz) throws IdnaConversionException {
    // For example "1.2 foo" gives version "1.2" and value "foo". Only the first space splits, so
    // the value may itself contain spaces.
    String[] tokens = splitVersionAndValue(s);
    V version = vp.parse(tokens[0]);
    T value = lc.resolve(version, tokens[1], clazz);

    return Pair2.of(version, value);
  }

  @SuppressWarnings("static-method")
  private static String[] splitVersionAndValue(String s) throws IdnaConversionException {
    String[] tokens = s.split(" ", 2);

    // Input with no space is rejected; an empty value after the space still passes.
    if (tokens.length != 2) {
      throw new IdnaConversionException("Input " + s + " did not have correct format");
    }

    return tokens;
  }
}
