package com.quanoren.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default class alias is the class simple name, however, this annotation
 * can be used to change that.  Note that in order to deserialize
 * a json with an aliased name, the aliased class must be listed in the
 * {@link Subtypes} of the declared type
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassAlias {
	/**
	 * Must be unique among the Subtypes of the declared type, or reading picks the first match.
	 */
	String value();
}
