/*
 * Checks that a single file or folder name would be accepted by Windows, throwing
 * InvalidNameException with a short reason at the first rule it breaks. validate runs the checks
 * in a fixed order: a per-character scan against a lookup table, forbidden trailing characters,
 * emptiness, slashes, then three checks on the uppercased name. Those are exact ignored names,
 * reserved device names once the last extension is removed, and a temporary-file pattern. The
 * character table is filled once in the static initializer from illegalChars, so the two must stay
 * in step.
 */
package com.quanoren.filenames;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.quanoren.text.Separators;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides utility methods for checking the validity of file names
 * based on Windows rules.
 *
 */
public class FileNames {

	protected static final Splitter slashSplitter = Separators.getSlashSplitter().omitEmptyStrings();

	protected static final String[] reservedNames = new String[] {
		"CON", "PRN", "AUX", "NUL", "COM0", "COM1", "COM2", "COM3",
		"COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT0",
		"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7",
		"LPT8", "LPT9"
	};
	private static final Set<String> reservedNameSet = Sets.newHashSet(reservedNames);

	protected static final String[] ignoredNames = new String[] {
		"..", ".", ".DS_STORE", "THUMBS.DB", "DESKTOP.INI"
	};

	protected static final String[] invalidEndings = new String[] {
		" ", "."
	};

	private static final Set<String> ignoredNameSet = Sets.newHashSet(ignoredNames);

	/**
	 * Matched against the uppercased name, so case does not matter: "~$report.docx" and
	 * "~backup.tmp" match, but "~notes.txt" does not.
	 */
	protected static final Pattern tempFilePattern = Pattern.compile("^~((\\$.*)|(.*\\.TMP$))");

	protected static final boolean[] illegalCharTable = new boolean[0x60]; // 0x20 -> 0x7F

	public static char[] illegalChars() {
		// Builds a new array on each call, so changing the returned array cannot alter the table
		// built from it at class load.
		return new char[] { '<', '>', ':', '\\', '"',  '|', '?', '*', '\u007F' };
	}

	static {
		for (final char c : illegalChars()) {
			illegalCharTable[c - 0x20] = true;
		}
	}

	private static void checkEnding(final String filename) throws InvalidNameException {
		for (final String ending : invalidEndings) {
			// Rejects names such as "a." or "a ", and also "." and "..", which fail here before
			// the ignored-name check is reached.
			if (filename.endsWith(ending)) {
				throw new InvalidNameException("Invalid ending char");
			}
		}
	}

	public static void validate(final String fileName) throws InvalidNameException {
		checkCharacters(fileName);
		checkEnding(fileName);

		// An empty name passes both loops above untouched, so it is caught only here.
		if (fileName.isEmpty()) {
			throw new InvalidNameException("Name is empty");
		} else if (fileName.contains("/")) {
			throw new InvalidNameException("Name contains a slash");
		}

		// The set lookups and the pattern below all use uppercase, so "nul" and "Thumbs.db" are
		// rejected like their uppercase forms.
		final String uppercaseName = fileName.toUpperCase();

		if (ignoredNameSet.contains(uppercaseName)) {
			throw new InvalidNameException("Name contains illegal string");
		}

		final String nameWithoutExtension =
			stripExtension(uppercaseName);

		// Only the last extension is removed, so "NUL.TXT" becomes "NUL" and is rejected.
		if (reservedNameSet.contains(nameWithoutExtension)) {
			throw new InvalidNameException("Name contains illegal string");
		}

		if (tempFilePattern.matcher(uppercaseName).matches()) {
			throw new InvalidNameException("Name contains illegal string");
		}
	}

	private static void checkCharacters(final String name) throws InvalidNameException {
		for (int i = 0; i < name.length(); i++) {
			final int ch = name.charAt(i);
			// Control characters such as tab or newline are always rejected.
			if (ch < 0x20) {
				throw new InvalidNameException("Name contains illegal character");
			} else if (ch > 0x7f) {
				// Characters above 0x7F are accepted without a table lookup, which also keeps the
				// index inside the table's 0x60 slots.
				continue;
			} else if (illegalCharTable[ch-0x20]) {
				throw new InvalidNameException("Name contains illegal character");
			}
		}
	}

	/** @return The name stripped of any file extension. */
	private static String stripExtension(final String name) {
		final int lastDotIndex = name.lastIndexOf('.');
		return (lastDotIndex != -1)
			? name.substring(0, lastDotIndex)
			: name;
	}

}
