/*
 * Combines the hashes of many values into one int, seeded by Arrays.hashCode of the initial values
 * and extended by further appends. build only reads the current value, so it can be called more
 * than once.
 */
package com.quanoren.hash;

import java.util.Arrays;

/**
 * Helper class for computing hashes for objects with many fields
 */
public class HashBuilder {

	private int hash = 1;

	public static HashBuilder of(final Object... objects) {
		return new HashBuilder(objects);
	}

	private HashBuilder(final Object... objects) {
		hash = Arrays.hashCode(objects);
	}

	public HashBuilder appendAll(final Object... objects) {
		for (final Object o : objects) {
			append(o);
		}
		return this;
	}

	public HashBuilder append(final Object o) {
		// This is the same step Arrays.hashCode uses, so of(a).append(b).build() equals of(a,
		// b).build(); overflow simply wraps.
		hash = (hash * 31) + (o == null ? 0 : o.hashCode());
		return this;
	}

	public int build() {
		return hash;
	}

}
