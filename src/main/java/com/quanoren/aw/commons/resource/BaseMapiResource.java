/*
 * Reads a legacy-API resource from JSON through MapiApi for the given LegacyApiVersion, then has
 * the resource check its own fields. Both kinds of parse failure, and an empty payload, surface as
 * ResourceJsonException, so callers handle one checked type.
 */
package com.quanoren.aw.commons.resource;

import com.google.gson.JsonParseException;
import com.quanoren.aw.commons.LegacyApiVersion;
import com.quanoren.aw.commons.util.MapiApi;
import com.quanoren.commons.exception.IdnaConversionException;

import java.io.Reader;

/**
 * A resource of the legacy API, read as BaseResource reads its own, keyed by LegacyApiVersion.
 */
public abstract class BaseMapiResource<T> {

  public abstract void validate() throws ResourceJsonException;

  protected static <R extends BaseMapiResource<?>> R fromJson(LegacyApiVersion version,
      Reader reader, Class<R> clazz) throws ResourceJsonException {
    R resource;
    try {
      resource = MapiApi.parseReader(version, reader, clazz);
    } catch (IdnaConversionException | JsonParseException e) {
      throw new ResourceJsonException("Couldn't parse json", e);
    }
    // Checked before validate(), which would otherwise be called on a null reference.
    if (resource == null) {
      throw new ResourceJsonException("No Payload Specified");
    }
    resource.validate();
    return resource;
  }
}
