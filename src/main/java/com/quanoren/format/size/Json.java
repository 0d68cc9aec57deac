package com.quanoren.format.size;

import com.google.b.f;
import com.google.b.g;
import com.quanoren.serialization.AnnotationExclusionStrategy;

import java.io.Reader;
import java.lang.reflect.Type;

public class Json {
	private final static f gson;
	public final static f prettyGson;

	static {
		final AnnotationExclusionStrategy exclusionStrategy = new AnnotationExclusionStrategy();
		// Both instances share this builder, so the exclusion strategy applies to each.
		final g gsonBuilder = new g().a(exclusionStrategy);

		gson = gsonBuilder.c();
		// Built second: the pretty options change the shared builder and must not reach the
		// compact instance.
		prettyGson = gsonBuilder.a().b().c();
	}

	public static String toJson (final Object obj, final Class<?> clazz) {
		return gson.a(obj, clazz);
	}

	public static void toJson(final Object obj, final Type t, final com.google.b.d.c writer) {
		gson.a(obj, t, writer);
	}

	public static <T> T fromJson (final String json, final Class<T> clazz) {
		return gson.a(json, clazz);
	}

	public static <T> T fromJson (final Reader json, final Class<T> clazz) {
		return gson.a(json, clazz);
	}

}
