package com.quanoren.aw.commons.resource;

import com.google.gson.JsonParseException;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.RestApi;
import com.quanoren.aw.commons.util.RestApiVersionedValue;
import com.quanoren.commons.exception.IdnaConversionException;

import java.io.Reader;

/**
 * A resource of the REST API: read from JSON with the Gson setup of its API version, then
 * validated; written with the default version's.
 */
public abstract class BaseResource<T> {

  public abstract void validate() throws ResourceJsonException;

  public String toJson() {
    return RestApi.serialize(RestApi.defaultVersion, this);
  }

  protected static <R extends BaseResource<?>> R fromJson(RestApiVersion version, Reader reader,
      Class<R> clazz) throws ResourceJsonException {
    R resource;
    try {
      resource = RestApi.parseReader(version, reader, clazz);
    } catch (IdnaConversionException | JsonParseException e) {
      throw new ResourceJsonException("Couldn't parse json", e);
    }
    return validated(resource);
  }

  protected static <R extends BaseResource<?>> R fromVersionedJson(String json, Class<R> clazz)
      throws ResourceJsonException {
    R resource;
    try {
      resource = RestApiVersionedValue.parse(json, clazz).second;
    } catch (IdnaConversionException | JsonParseException e) {
      throw new ResourceJsonException("Couldn't parse json", e);
    }
    return validated(resource);
  }

  /** An empty payload reads as null and is refused; anything else must pass validate(). */
  private static <R extends BaseResource<?>> R validated(R resource) throws ResourceJsonException {
    if (resource == null) {
      throw new ResourceJsonException("No Payload Specified");
    }
    resource.validate();
    return resource;
  }
}
