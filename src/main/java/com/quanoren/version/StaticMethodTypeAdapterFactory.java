package com.quanoren.version;

import com.google.b.f;
import com.google.b.w;
import com.google.b.x;
import com.quanoren.commons.exception.ExceptionUtil;
import lombok.SneakyThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class StaticMethodTypeAdapterFactory<K extends Enum<K> & Versionable<K>> implements
    x {

  private final Class<K> keyClass;
  private final K key;

  protected StaticMethodTypeAdapterFactory(K key, Class<K> keyClass) {
    this.keyClass = keyClass;
    this.key = key;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> w<T> a(f delegate, com.google.b.c.a_2<T> type) {
    Class<? super T> rawClass = type.a();

    try {
      // getMethod finds only public methods taking exactly the key class; other types fall through
      // to null so Gson tries the next factory.
      Method m = rawClass.getMethod(getFactoryMethodName(), keyClass);
      if (m != null) {
        return (w<T>) new StaticMethodTypeAdapter<T>(delegate, key, (Class<T>) rawClass, m);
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


  protected class StaticMethodTypeAdapter<T> extends w<T> {

    private final f gson;
    private final K keyValue;
    private final Class<T> valueType;
    private final Method factoryMethod;

    public StaticMethodTypeAdapter(f gson, K keyValue, Class<T> clazz, Method m) {
      this.gson = gson;
      this.keyValue = keyValue;
      this.valueType = clazz;
      this.factoryMethod = m;
    }

    @Override
    public void a(com.google.b.d.c out, T value) throws IOException {
      getDelegateAdapter(valueType).a(out, value);
    }

    @Override
    public T b(com.google.b.d.a_2 in) {
      Class<?> clazz = this.valueType;
      try {
        // The static method is invoked with the fixed key, and its returned class chooses the read
        // adapter. A null return leads to a failure in getDelegateAdapter.
        clazz = (Class<?>) factoryMethod.invoke(null, keyValue);
      } catch (IllegalAccessException e1) {
        throwAsIOException(e1);
      } catch (InvocationTargetException e2) {
        throwAsIOException(e2);
      }

      return getDelegateAdapter(clazz).b(in);
    }

    @SuppressWarnings("unchecked")
    private w<T> getDelegateAdapter(Class<?> clazz) {
      // This factory is skipped during the lookup so the delegate is the next adapter and does not
      // recurse back into this one.
      return (w<T>) gson.a(StaticMethodTypeAdapterFactory.this, com.google.b.c.a_2.b(clazz));
    }

  }

}
