package com.quanoren.version;

/**
 * This is used to provide the adapter that will be used for a given
 * version when deserializing.
 *
 * @param <K> The version enum type
 */
public interface AdapterProvider<K extends Enum<K> & Versionable<K>> {
  /**
   * The returned factory is registered before the other factories in each per-version Gson
   * instance.
   */
  StaticMethodTypeAdapterFactory<K> adapterFor(K v);
}
