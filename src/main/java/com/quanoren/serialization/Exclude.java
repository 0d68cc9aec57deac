package com.quanoren.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When gson is configured with {@link AnnotationExclusionStrategy},
 * annotate fields or classes with this annotation to exclude them from
 * serialization.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Exclude {
}
