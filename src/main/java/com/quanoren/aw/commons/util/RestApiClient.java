/*
 * Supplies per-version type adapters for RestApiVersion, giving the base class the method name
 * getRestApiClass; Factory.adapterFor creates a fresh instance for each requested version, since
 * the constructor is private.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.version.AdapterProvider;
import com.quanoren.version.StaticMethodTypeAdapterFactory;

public class RestApiClient extends StaticMethodTypeAdapterFactory<RestApiVersion> {
  private RestApiClient(RestApiVersion version) {
    super(version, RestApiVersion.class);
  }

  @Override
  protected String getFactoryMethodName() {
    return "getRestApiClass";
  }

  public static class Factory implements AdapterProvider<RestApiVersion> {
    public Factory() {
    }

    @Override
    public RestApiClient adapterFor(RestApiVersion cv) {
      return new RestApiClient(cv);
    }
  }

}
