/*
 * Keeps two shared Gson instances built from one builder that skips anything marked @Exclude. The
 * compact instance backs the static helpers, and the pretty-printing instance is exposed directly.
 */
package com.quanoren.format.size;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.quanoren.serialization.AnnotationExclusionStrategy;

import java.io.Reader;
import java.lang.reflect.Type;

public class Json {
	private final static Gson gson;
	public final static Gson prettyGson;

	static {
		final AnnotationExclusionStrategy exclusionStrategy = new AnnotationExclusionStrategy();
		final GsonBuilder gsonBuilder = new GsonBuilder().setExclusionStrategies(exclusionStrategy);

		// Created before the builder is changed further, so this instance keeps compact output and
		// default HTML escaping; moving this line after the next would make both instances
		// pretty-print.
		gson = gsonBuilder.create();
		prettyGson = gsonBuilder.setPrettyPrinting().disableHtmlEscaping().create();
	}

	public static String toJson (final Object obj, final Class<?> clazz) {
		return gson.toJson(obj, clazz);
	}

	public static void toJson(final Object obj, final Type t, final JsonWriter writer) {
		gson.toJson(obj, t, writer);
	}

	public static <T> T fromJson (final String json, final Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	public static <T> T fromJson (final Reader json, final Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

}
