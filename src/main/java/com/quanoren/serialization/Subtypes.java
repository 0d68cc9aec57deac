package com.quanoren.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When applied to a class, this will allow serialization and deserialization
 * of the annotated class' subtypes if this type can't be inferred normally
 * (i.e., a field type is an interface, or other super class).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subtypes {
	/**
	 * Order matters on read: the first class whose label matches the JSON key wins.
	 */
	public Class<?>[] value();
}
