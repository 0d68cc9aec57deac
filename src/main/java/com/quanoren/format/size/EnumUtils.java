/*
 * Turns a string into a constant of the given enum type, turning both a null input and an unknown
 * name into a checked InvalidEnumNameException that keeps the original cause.
 */
package com.quanoren.format.size;

import com.google.common.base.Splitter;
import com.quanoren.commons.exception.InvalidEnumNameException;
import com.quanoren.text.Separators;

public class EnumUtils {

	private final static Splitter trimmedCommaSplitter = Separators.getTrimmedCommaSplitter();

	public static <E extends Enum<E>> E parseEnum(final Class<E> enumClazz, final String input)
			throws InvalidEnumNameException {
		try {
			if (input == null) {
				// Enum.valueOf would throw NullPointerException on null, so null is converted here
				// to reach the same catch below.
				throw new IllegalArgumentException();
			}
			// Matching is exact and case-sensitive: "kb" does not find a constant named KB.
			return Enum.valueOf(enumClazz, input);
		} catch (IllegalArgumentException e) {
			throw new InvalidEnumNameException("Not a valid enum name " + input + " for type " + enumClazz, e);
		}
	}

}
