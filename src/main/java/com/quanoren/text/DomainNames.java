/*
 * Two static helpers for domain names built on ICU: one canonicalises text for comparison, the
 * other converts a Unicode name to its ASCII-compatible form.
 */
package com.quanoren.text;

import com.quanoren.commons.exception.IdnaConversionException;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.IDNA;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.StringPrepParseException;

public final class DomainNames {
	
	/**
	 * Normalizes and case-folds a domain name
	 */
	public static String normalize(final String name) {
		// Null and empty names are returned unchanged.
		if (name != null && name.length() != 0) {
			// NFC first makes composed and decomposed forms fold to the same string; true selects
			// default case folding, so "Example.COM" becomes "example.com".
			return UCharacter.foldCase(Normalizer.normalize(name, Normalizer.NFC), true);
		} else {
			return name;
		}
	}
	
	/**
	 * Convert to ACE
	 * @throws IdnaConversionException if IDNA rejects the input
	 */
	public static String toAce(String input) throws IdnaConversionException {
		try {
			// CHECK_BIDI also enforces the bidirectional-text rules; "bücher.example" becomes
			// "xn--bcher-kva.example".
			return IDNA.convertIDNToASCII(input, IDNA.CHECK_BIDI).toString();
		} catch (final StringPrepParseException e) {
			// The ICU exception is kept as the cause.
			throw new IdnaConversionException("Provided input for conversion to ACE was rejected by IDNA", e);
		}
	}
}
