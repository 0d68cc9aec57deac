/*
 * Lets Gson handle polymorphic values of any type marked @Subtypes. create returns an adapter only
 * for such types. On write, it wraps each value in a one-key object named by the value's runtime
 * class, using the ClassAlias or the simple name. On read, it takes that key, finds the listed
 * subtype with the same label and lets Gson's next adapter for that class parse the inner value.
 */
package com.quanoren.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;

public class RuntimeTypeAdapterFactory implements TypeAdapterFactory {

	/**
	 * TypeAdapter that reads and writes objects from/to a polymorphic JSON
	 * representation, e.g.
	 * 	{ "CLASSNAME": <object> }
	 * where CLASSNAME is either the simple name of the class
	 * or an @ClassAlias annotated string
	 *
	 */
	protected class RuntimeTypeAdapter<T> extends TypeAdapter<T> {

		private final Gson gson;
		/**
		 * Searched in order on read, so if two listed classes share a label, the first one wins.
		 */
		private final Class<?>[] subtypes;

		public RuntimeTypeAdapter(final Gson gson, final Class<?>[] subtypes) {
			this.gson = gson;
			this.subtypes = subtypes;
		}

		@Override
		public void write(final JsonWriter out, final T value) throws IOException {
			// Writes a one-entry object keyed by the runtime class label, e.g. {"Circle": {...}};
			// null is written as JSON null.
			if (value == null) {
				out.nullValue();
				return;
			}
			out.beginObject();
			final Class<?> clazz = value.getClass();
			// The label comes from the runtime class, so it is written even for a class not listed
			// in the Subtypes annotation.
			out.name(labelFor(clazz));
			getAdapter(clazz).write(out, value);
			out.endObject();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T read(final JsonReader in) throws IOException {
			// Input must be an object, and only its first key is taken as the type label.
			in.beginObject();
			final String typename = in.nextName();
			Object o = null;

			for (final Class<?> clazz : subtypes) {
				// For {"Circle": {"r": 1}} with subtypes [Square, Circle], the second entry
				// matches and its adapter reads {"r": 1}.
				if (typename.equals(labelFor(clazz))) {
					o = getAdapter(clazz).read(in);
					break;
				}
			}

			// Also thrown if the matched adapter itself returned null.
			if (o == null) {
				throw new JsonParseException("Could not find class with name " + typename + " in references " + Arrays.toString(subtypes));
			}

			// The wrapper must hold exactly one key; a second key makes endObject fail.
			in.endObject();
			return (T) o;
		}

		@SuppressWarnings("unchecked")
		private TypeAdapter<T> getAdapter(final Class<?> clazz) {
			// getDelegateAdapter skips this factory, so the concrete class is handled by the next
			// matching Gson adapter rather than being wrapped again by this one.
			return (TypeAdapter<T>) gson.getDelegateAdapter(RuntimeTypeAdapterFactory.this, TypeToken.get(clazz));
		}

		private String labelFor(final Class<?> clazz) {
			final ClassAlias classAlias = clazz.getAnnotation(ClassAlias.class);
			return classAlias != null ? classAlias.value() : clazz.getSimpleName();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		// Looked up on the raw type only, and Subtypes is not @Inherited, so subclasses of an
		// annotated type are not handled here.
		final Subtypes annotation =
			type.getRawType().getAnnotation(Subtypes.class);
		if (annotation != null) {
			return new RuntimeTypeAdapter<T>(gson, annotation.value());
		} else {
			// Returning null tells Gson this factory does not handle the type, so other factories
			// are tried.
			return null;
		}
	}
}
