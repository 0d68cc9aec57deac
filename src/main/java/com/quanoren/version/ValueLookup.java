package com.quanoren.version;

import com.quanoren.commons.exception.IdnaConversionException;

/**
 * For object that have a field type that can take different values depending on version, provides
 * a mechanism for serializing/deserializing values appropriate for the type.
 *
 * @param <V> The version type
 */
public interface ValueLookup<V> {

  /**
   * Returns a string which represents the given object for the given version.
   */
  String render(V version, Object object);

  /**
   * Returns an object of the appropriate type represented by the given string for the given
   * version.
   *
   * @throws IdnaConversionException if the string cannot be resolved
   */
  <T> T resolve(V version, String str, Class<T> clazz) throws IdnaConversionException;


}
