/*
 * Supplies per-version type adapters for LegacyApiVersion by extending
 * StaticMethodTypeAdapterFactory with the method name getMapiApiClass; the private constructor
 * leaves Factory.adapterFor, which builds a new instance per call, as the only way in.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.commons.LegacyApiVersion;
import com.quanoren.version.AdapterProvider;
import com.quanoren.version.StaticMethodTypeAdapterFactory;

public class MapiApiClient extends StaticMethodTypeAdapterFactory<LegacyApiVersion> {
  private MapiApiClient(LegacyApiVersion version) {
    super(version, LegacyApiVersion.class);
  }

  @Override
  protected String getFactoryMethodName() {
    return "getMapiApiClass";
  }

  public static class Factory implements AdapterProvider<LegacyApiVersion> {
    public Factory() {
    }

    @Override
    public MapiApiClient adapterFor(LegacyApiVersion cv) {
      return new MapiApiClient(cv);
    }
  }
}
