package com.quanoren.version;

import com.google.a.c.aa;
import com.google.a.c.k;
import com.google.b.t;
import com.google.b.w;
import com.google.b.x;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

public class EnumTypeAdapterFactory implements x {

  public EnumTypeAdapterFactory() {}

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> w<T> a(com.google.b.f gson, com.google.b.c.a_2<T> type) {
    Class<? super T> rawType = type.a();

    // Bare Enum is excluded. A constant with a body is an anonymous subclass whose isEnum is
    // false, so its superclass is the real enum.
    if (Enum.class.isAssignableFrom(rawType) && rawType != Enum.class) {
      Class enumClass = rawType.isEnum() ? rawType : rawType.getSuperclass();
      return new EnumTypeAdapter(enumClass);
    } else {
      return null;
    }
  }

  public class EnumTypeAdapter<T extends Enum<T>> extends w {

    Class<T> enumClass;
    com.google.a.c.f<T, String> nameMap;

    public EnumTypeAdapter(Class<T> enumClass) {
      this.enumClass = enumClass;
      this.nameMap = makeNameMap(enumClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void a(com.google.b.d.c out, Object value) throws IOException {
      a(out, (T) value);
    }

    @Override
    public Object b(com.google.b.d.a_2 in) {
      return a(in);
    }

    public void a(com.google.b.d.c out, T value) throws IOException {
      // Null values are written as JSON null; other values use the annotated name or the constant
      // name.
      out.b(value == null ? null : nameMap.get(value));
    }

    public T a(com.google.b.d.a_2 in) {
      if (in.f() == com.google.b.d.b_2.NULL) {
        in.j();
        return null;
      } else {
        String name = in.h();

        // Unknown names raise an error instead of returning null, so bad input is not silently
        // lost.
        if (nameMap.containsValue(name)) {
          return nameMap.b().get(name);
        } else {
          throw new t(
              String.format("No enum constant for value '%s' in %s", name, enumClass
                  .getCanonicalName()));
        }
      }
    }
  }

  private static <T extends Enum<T>> com.google.a.c.f<T, String> makeNameMap(Class<T> klass) {
    Map<T, String> nameMap = aa.a(klass);
    // The map is keyed by constant and turned into a bidirectional map, so two constants with the
    // same serialized name make the conversion fail.
    for (T t : klass.getEnumConstants()) {
      try {
        Field field = klass.getField(t.name());
        com.google.b.a.c annot = field.getAnnotation(com.google.b.a.c.class);
        // The annotation value replaces the Java name, for example a constant A annotated "a" is
        // written and read as "a".
        String optionalName = annot != null ? annot.a() : t.name();
        nameMap.put(t, optionalName);
      } catch (NoSuchFieldException e) {
        // this will never happen!
      }
    }
    return k.b(nameMap);
  }

}
