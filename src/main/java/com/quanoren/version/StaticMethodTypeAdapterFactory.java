/*
 * Gson factory keyed by one version constant. It serves only types that declare a public method
 * named by getFactoryMethodName and taking the key enum. When reading, that method is invoked
 * statically with the key, and the class it returns decides which adapter parses the JSON. When
 * writing, the adapter for the declared type is used. Both paths reach Gson's adapters past this
 * factory.
 */
package com.quanoren.version;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.quanoren.commons.exception.ExceptionUtil;
import lombok.SneakyThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class StaticMethodTypeAdapterFactory<K extends Enum<K> & Versionable<K>> implements
    TypeAdapterFactory {

  private final Class<K> keyClass;
  private final K key;

  protected StaticMethodTypeAdapterFactory(K key, Class<K> keyClass) {
    this.keyClass = keyClass;
    this.key = key;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> TypeAdapter<T> create(Gson delegate, TypeToken<T> type) {
    Class<? super T> rawClass = type.getRawType();

    try {
      // getMethod also finds inherited public methods; a type without one lands in the catch below
      // and gets null, so Gson moves on to the next factory.
      Method m = rawClass.getMethod(getFactoryMethodName(), keyClass);
      if (m != null) {
        return (TypeAdapter<T>) new StaticMethodTypeAdapter<T>(delegate, key, (Class<T>) rawClass, m);
      }
    } catch (NoSuchMethodException e) {
      // do nothing
    }

    return null;
  }

  @SneakyThrows
  private void throwAsIOException(Exception e1) {
    ExceptionUtil.throwIfUnchecked(e1);
    ExceptionUtil.throwIfInstanceOf(e1, IOException.class);
    throw new IOException(e1);
  }


  /**
   * The name of the static method that, when invoked with the key supplied at the time of creation,
   * returns the class whose adapter is used to read the value.
   */
  protected abstract String getFactoryMethodName();


  protected class StaticMethodTypeAdapter<T> extends TypeAdapter<T> {

    private final Gson gson;
    private final K keyValue;
    private final Class<T> valueType;
    private final Method factoryMethod;

    public StaticMethodTypeAdapter(Gson gson, K keyValue, Class<T> clazz, Method m) {
      this.gson = gson;
      this.keyValue = keyValue;
      this.valueType = clazz;
      this.factoryMethod = m;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
      // Writing always uses the declared type, not the class the factory method would pick.
      getDelegateAdapter(valueType).write(out, value);
    }

    @Override
    public T read(JsonReader in) throws IOException {
      Class<?> clazz = this.valueType;
      try {
        // The null receiver means the method is called as a static method; the class it returns
        // replaces the declared type.
        clazz = (Class<?>) factoryMethod.invoke(null, keyValue);
      } catch (IllegalAccessException e1) {
        throwAsIOException(e1);
      } catch (InvocationTargetException e2) {
        throwAsIOException(e2);
      }

      return getDelegateAdapter(clazz).read(in);
    }

    @SuppressWarnings("unchecked")
    private TypeAdapter<T> getDelegateAdapter(Class<?> clazz) {
      // Asking for the delegate past this factory keeps Gson from handing back this same adapter,
      // which would otherwise recurse.
      return (TypeAdapter<T>) gson.getDelegateAdapter(StaticMethodTypeAdapterFactory.this, TypeToken.get(clazz));
    }

  }

}
