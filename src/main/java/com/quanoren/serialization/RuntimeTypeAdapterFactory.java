package com.quanoren.serialization;

import com.google.b.f;
import com.google.b.p;
import com.google.b.w;
import com.google.b.x;

import java.io.IOException;
import java.util.Arrays;

public class RuntimeTypeAdapterFactory implements x {

	/**
	 * TypeAdapter that reads and writes objects from/to a polymorphic JSON
	 * representation, e.g.
	 * 	{ "CLASSNAME": <object> }
	 * where CLASSNAME is either the simple name of the class
	 * or an @ClassAlias annotated string
	 *
	 */
	protected class RuntimeTypeAdapter<T> extends w<T> {

		private final f gson;
		private final Class<?>[] subtypes;

		public RuntimeTypeAdapter(final f gson, final Class<?>[] subtypes) {
			this.gson = gson;
			this.subtypes = subtypes;
		}

		@Override
		public void a(final com.google.b.d.c out, final T value) throws IOException {
			// Writes a one-entry object keyed by the runtime class label, e.g. {"Circle": {...}}.
			out.d();
			final Class<?> clazz = value.getClass();
			out.a(labelFor(clazz));
			// Passing this factory to skip itself keeps the concrete class from being wrapped a
			// second time.
			getAdapter(clazz).a(out, value);
			out.e();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T b(final com.google.b.d.a_2 in) {
			// Expects exactly one entry; extra entries after the first leave the closing brace
			// unmatched and reading fails.
			in.c();
			final String typename = in.g();
			Object o = null;

			for (final Class<?> clazz : subtypes) {
				if (typename.equals(labelFor(clazz))) {
					o = getAdapter(clazz).b(in);
					break;
				}
			}

			// A label not in the subtype list, or a value read as JSON null, ends up here.
			if (o == null) {
				throw new p("Could not find class with name " + typename + " in references " + Arrays.toString(subtypes));
			}

			in.d();
			return (T) o;
		}

		@SuppressWarnings("unchecked")
		private w<T> getAdapter(final Class<?> clazz) {
			return (w<T>) gson.a(RuntimeTypeAdapterFactory.this, com.google.b.c.a_2.b(clazz));
		}

		private String labelFor(final Class<?> clazz) {
			final ClassAlias classAlias = clazz.getAnnotation(ClassAlias.class);
			// An alias wins over the simple name; two nested classes with the same simple name get
			// the same label.
			return classAlias != null ? classAlias.value() : clazz.getSimpleName();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> w<T> a(final f gson, final com.google.b.c.a_2<T> type) {
		final Subtypes annotation =
			type.a().getAnnotation(Subtypes.class);
		if (annotation != null) {
			return new RuntimeTypeAdapter<T>(gson, annotation.value());
		} else {
			return null;
		}
	}
}
