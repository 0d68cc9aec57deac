/*
 * Converts objects to and from JSON for a chosen RestApiVersion through one VersionedGson whose
 * per-version adapters come from RestApiClient.Factory. Parse failures reported as
 * VersionException are rethrown as IdnaConversionException, and serializer exposes the parse and
 * render paths as a ValueLookup.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.format.size.Json;
import com.quanoren.version.ValueLookup;
import com.quanoren.version.VersionException;
import com.quanoren.version.VersionedGson;

import java.io.Reader;

/**
 * This "API" contains methods to convert objects to/from JSON strings for any supported RestApiVersion.
 */
public class RestApi extends Json {

  private static final VersionedGson<RestApiVersion> clientFactory = new VersionedGson<>(new RestApiClient.Factory(),
      RestApiVersion.class);

  /**
   * Must stay declared after clientFactory: static fields initialise in textual order, so moving
   * this line above it would call getLatestVersion on null.
   */
  public static final RestApiVersion defaultVersion = clientFactory.getLatestVersion();

  /**
   * Used by RestApiVersionedValue both to parse and to render, so changes here also change its
   * toString output.
   */
  public static final ValueLookup<RestApiVersion> serializer = new ValueLookup<RestApiVersion>() {
    @Override public <T> T resolve(RestApiVersion v, String str, Class<T> cl) throws IdnaConversionException {
      return parseString(v, str, cl);
    }

    @Override public String render(final RestApiVersion v, final Object object) {
      return serialize(v, object);
    }
  };

  public static <T> T parseString(RestApiVersion v, String string, Class<T> cl) throws IdnaConversionException {
    try {
      return clientFactory.fromJson(v, string, cl);
    } catch (VersionException e) {
      throw new IdnaConversionException(e);
    }
  }

  public static <T> T parseReader(RestApiVersion v, Reader reader, Class<T> cl) throws IdnaConversionException {
    try {
      return clientFactory.fromJson(v, reader, cl);
    } catch (VersionException e) {
      throw new IdnaConversionException(e);
    }
  }

  public static <T> String serialize(final RestApiVersion v, final T object) {
    return clientFactory.gsonFor(v).toJson(object);
  }
}
