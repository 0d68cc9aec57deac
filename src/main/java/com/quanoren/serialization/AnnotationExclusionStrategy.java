package com.quanoren.serialization;

import com.google.b.b_2;
import com.google.b.c_2;

public class AnnotationExclusionStrategy implements b_2 {

	@Override
	public boolean a(final c_2 field) {
		// A field is skipped when it carries @Exclude.
		return field.a(Exclude.class) != null;
	}

	@Override
	public boolean a(final Class<?> clazz) {
		// A class carrying @Exclude is skipped wherever it appears as a type.
		return clazz.isAnnotationPresent(Exclude.class);
	}

}
