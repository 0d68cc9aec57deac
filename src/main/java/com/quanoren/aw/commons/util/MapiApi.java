/*
 * Converts objects to and from JSON for a chosen LegacyApiVersion through one VersionedGson whose
 * per-version adapters come from MapiApiClient.Factory. Parse failures reported as
 * VersionException are rethrown as IdnaConversionException, and serializer packages the parse and
 * render paths as a ValueLookup.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.commons.LegacyApiVersion;
import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.format.size.Json;
import com.quanoren.version.ValueLookup;
import com.quanoren.version.VersionException;
import com.quanoren.version.VersionedGson;

import java.io.Reader;

public class MapiApi extends Json {
  private static final VersionedGson<LegacyApiVersion> clientFactory = new VersionedGson<>(
      new MapiApiClient.Factory(), LegacyApiVersion.class);

  /**
   * Must stay declared after clientFactory: static fields initialise in textual order, so moving
   * this line above it would call getLatestVersion on null.
   */
  public static final LegacyApiVersion defaultVersion = clientFactory.getLatestVersion();

  public static final ValueLookup<LegacyApiVersion> serializer = new ValueLookup<LegacyApiVersion>() {
    @Override public <T> T resolve(LegacyApiVersion v, String str, Class<T> cl) throws IdnaConversionException {
      return parseString(v, str, cl);
    }

    @Override public String render(final LegacyApiVersion v, final Object object) {
      return serialize(v, object);
    }
  };

  public static <T> T parseString(LegacyApiVersion v, String string, Class<T> cl) throws IdnaConversionException {
    try {
      return clientFactory.fromJson(v, string, cl);
    } catch (VersionException e) {
      throw new IdnaConversionException(e);
    }
  }

  public static <T> T parseReader(LegacyApiVersion v, Reader reader, Class<T> cl) throws IdnaConversionException {
    try {
      return clientFactory.fromJson(v, reader, cl);
    } catch (VersionException e) {
      throw new IdnaConversionException(e);
    }
  }

  /**
   * Picks the Gson configured for v; unlike the parse methods, no checked exception is declared.
   */
  public static <T> String serialize(final LegacyApiVersion v, final T object) {
    return clientFactory.gsonFor(v).toJson(object);
  }
}
