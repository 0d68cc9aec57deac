/*
 * Gson factory that writes and reads enum constants by their @SerializedName value, or by the
 * constant name when that annotation is absent. create hands enum types to an EnumTypeAdapter and
 * returns null for all other types, which lets Gson try its next factory. Each adapter builds a
 * two-way name map once, when it is constructed, and uses it in both directions.
 */
package com.quanoren.version;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

public class EnumTypeAdapterFactory implements TypeAdapterFactory {

  public EnumTypeAdapterFactory() {}

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();

    if (Enum.class.isAssignableFrom(rawType) && rawType != Enum.class) {
      // A constant that has its own body is an anonymous subclass whose isEnum() is false, so its
      // superclass (the declared enum) is used instead.
      Class enumClass = rawType.isEnum() ? rawType : rawType.getSuperclass();
      return new EnumTypeAdapter(enumClass);
    } else {
      return null;
    }
  }

  public class EnumTypeAdapter<T extends Enum<T>> extends TypeAdapter {

    Class<T> enumClass;
    BiMap<T, String> nameMap;

    public EnumTypeAdapter(Class<T> enumClass) {
      this.enumClass = enumClass;
      this.nameMap = makeNameMap(enumClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, Object value) throws IOException {
      writeEnum(out, (T) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
      return readEnum(in);
    }

    public void writeEnum(JsonWriter out, T value) throws IOException {
      // A null value is written as JSON null.
      out.value(value == null ? null : nameMap.get(value));
    }

    public T readEnum(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      } else {
        String name = in.nextString();

        // Checking the value first turns an unknown string into a JsonSyntaxException naming the
        // enum, rather than a silent null.
        if (nameMap.containsValue(name)) {
          return nameMap.inverse().get(name);
        } else {
          throw new JsonSyntaxException(
              String.format("No enum constant for value '%s' in %s", name, enumClass
                  .getCanonicalName()));
        }
      }
    }
  }

  private static <T extends Enum<T>> BiMap<T, String> makeNameMap(Class<T> klass) {
    Map<T, String> nameMap = Maps.newEnumMap(klass);
    for (T t : klass.getEnumConstants()) {
      try {
        // Each enum constant is a public static field with the constant's name, so getField finds
        // it and its annotation.
        Field field = klass.getField(t.name());
        SerializedName annot = field.getAnnotation(SerializedName.class);
        String optionalName = annot != null ? annot.value() : t.name();
        nameMap.put(t, optionalName);
      } catch (NoSuchFieldException e) {
        // this will never happen!
      }
    }
    // If two constants share one serialized name, HashBiMap.create rejects the duplicate value and
    // the adapter cannot be built.
    return HashBiMap.create(nameMap);
  }

}
