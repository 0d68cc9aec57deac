package com.quanoren.version;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quanoren.commons.exception.ExceptionUtil;
import com.quanoren.serialization.RuntimeTypeAdapterFactory;

import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;

/**
 * A collection of Gson instances associated with a key {@link Enum} type V, one per version, so
 * that incoming JSON can be read according to the version it was written with.
 * <p>
 * The latest version is the one found greatest by
 * {@link Versionable#isGreaterThanOrEqualTo(Object)} among the enum constants.
 *
 * @param <V> The version enum type
 */
public class VersionedGson<V extends Enum<V> & Versionable<V>> {

  private final Map<V, Gson> gsonByVersion;

  /**
   * The latest version is maintained so that the code referencing this class can use it in their
   * public class methods that deserialize JSON to type objects without adding the notion of
   * "version" to their method signature.
   */
  private final V latestVersion;



  /**
   * Constructs a version gson using the given {@link AdapterProvider} for the given versioned
   * class.
   */
  public VersionedGson(AdapterProvider<V> adapterProvider, Class<V> versionClazz) {
    this(adapterProvider, versionClazz, false);
  }

  /**
   * Constructs a version gson using the given {@link AdapterProvider} for the given versioned
   * class.
   *
   * @param prettyPrint Whether or not the builder option toggled by this flag is to be used.
   */
  public VersionedGson(AdapterProvider<V> adapterProvider, Class<V> versionClazz,
      boolean prettyPrint) {
    this.gsonByVersion = new EnumMap<V, Gson>(versionClazz);

    V[] versions = versionClazz.getEnumConstants();

    V latest = null;

    // Ties go to the later constant, because isGreaterThanOrEqualTo is true on equality.
    for (V version : versions) {
      if (latest == null || version.isGreaterThanOrEqualTo(latest)) {
        latest = version;
      }
      GsonBuilder builder = new GsonBuilder();

      if (prettyPrint) {
        builder.setPrettyPrinting();
      }
      // The adapter factories are registered in order: the version-specific provider first, so its
      // adapters are consulted before the enum and runtime-type ones.
      builder.registerTypeAdapterFactory(adapterProvider.adapterFor(version));
      builder.registerTypeAdapterFactory(new EnumTypeAdapterFactory());
      builder.registerTypeAdapterFactory(new RuntimeTypeAdapterFactory());

      // There is one immutable Gson instance per enum constant, so gsonFor never returns null for
      // a non-null key.
      gsonByVersion.put(version, builder.create());
    }

    // This stays null only if the enum has no constants.
    this.latestVersion = latest;
  }

  public V getLatestVersion() {
    return latestVersion;
  }

  /**
   * Delegate to {@link Gson#fromJson(String, Class)} of the Gson object for the given version, passing any
   * Gson library parse exception to the VersionException handling before rethrowing it.
   */
  public <T> T fromJson(V version, String json, Class<T> clazz) throws VersionException {
    try {
      return gsonFor(version).fromJson(json, clazz);
    } catch (JsonParseException e) {
      handleParseException(e);
      throw e;
    }
  }

  /**
   * Delegate to {@link Gson#fromJson(Reader, Class)} of the Gson object for the given version, passing any
   * Gson library parse exception to the VersionException handling before rethrowing it.
   */
  public <T> T fromJson(V version, Reader json, Class<T> clazz) throws VersionException {
    try {
      return gsonFor(version).fromJson(json, clazz);
    } catch (JsonParseException e) {
      handleParseException(e);
      throw e;
    }
  }

  /**
   * Accessor for the Gson instance that will use the correct version adapter
   */
  public <T> Gson gsonFor(V version) {
    // A null version is rejected immediately, before the map lookup.
    Preconditions.checkNotNull(version);
    return gsonByVersion.get(version);
  }

  private void handleParseException(JsonParseException e) throws VersionException {
    ExceptionUtil.throwCauseIfInstanceOf(e, VersionException.class);
  }


}
