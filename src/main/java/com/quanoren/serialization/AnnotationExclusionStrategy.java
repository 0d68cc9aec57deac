/*
 * Tells Gson to leave out any field or class marked with @Exclude, so those fields and values of
 * those classes are neither written nor read.
 */
package com.quanoren.serialization;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class AnnotationExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(final FieldAttributes field) {
		return field.getAnnotation(Exclude.class) != null;
	}

	@Override
	public boolean shouldSkipClass(final Class<?> clazz) {
		// Checks only this class; Exclude is not marked @Inherited, so subclasses of an excluded
		// class are not skipped.
		return clazz.isAnnotationPresent(Exclude.class);
	}

}
