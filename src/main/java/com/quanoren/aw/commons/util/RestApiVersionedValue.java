/*
 * Pairs a value with a RestApiVersion, parsing through RestApiVersion.PARSER, which yields UNSET
 * for unknown version strings, and RestApi.serializer; toString renders through the same
 * serializer, so both directions share one per-version Gson setup.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.commons.tuple.Pair2;
import com.quanoren.version.VersionedValue;

public class RestApiVersionedValue<T> extends VersionedValue<RestApiVersion, T> {
  public RestApiVersionedValue(RestApiVersion version, T value) {
    super(version, value);
  }

  public static <T> Pair2<RestApiVersion, T> parse(String string, Class<T> cl) throws IdnaConversionException {
    return VersionedValue.parse(string, RestApiVersion.PARSER, RestApi.serializer, cl);
  }

  @Override
  public String toString() {
    return this.render(RestApi.serializer);
  }
}
