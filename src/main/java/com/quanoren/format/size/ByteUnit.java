package com.quanoren.format.size;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum ByteUnit {
	/** Byte */
	B(0),
	/** kilobyte */
	KB(1) {},
	/** megabyte */
	MB(2) {},
	/** gigabyte */
	GB(3) {},
	/** terabyte */
	TB(4) {},
	/** petabyte */
	PB(5) {};

	private static final double logOf1024 = Math.log(1024);

	private final double multiplier;

	private ByteUnit(final int exponent) {
		multiplier = Math.pow(1024.0, exponent);
	}

	/**
	 * Formats a size displaying to the most appropriate unit.
	 *
	 * @param size
	 *            the size to display
	 * @return the formated string
	 */
	public static String format(final double size, final Locale locale) {
		return format(size, ByteUnit.B, locale);
	}

	/**
	 * Formats a size displaying to the most appropriate unit.
	 *
	 * @param size
	 *            the size to display
	 * @param base
	 *            the unit for size
	 * @return the formated string with the most appropriate unit
	 */
	public static String format(final double size, final ByteUnit base, final Locale locale) {
		final double absoluteSize = Math.abs(size);

		// Values from 0.9 to under 1024 keep the caller's unit, e.g. 0.95 KB stays "0.9 KB"
		// instead of becoming bytes.
		if (absoluteSize >= 0.9 && absoluteSize < 1024) {
			return base.formatValue(size, locale);
		}

		// Truncated to whole bytes, so fractions below one byte become 0 and stay in B.
		final double sizeInBytes = base.toBytes(absoluteSize);

		int floor = 0;
		if (sizeInBytes >= 1024) {
			// Example: 1,572,864 bytes gives log/log(1024) = 2.06, floor 2, shown as "1.5 MB".
			floor = (int) (Math.log(sizeInBytes) / logOf1024);
		}

		final ByteUnit[] units = ByteUnit.values();

		// Clamp to the largest known unit
		final ByteUnit formatted = units[Math.min(floor, units.length - 1)];

		// Converts the signed size, so negative values keep their sign.
		return formatted.formatValue(base.convert(size, formatted), locale);
	}

	public String formatValue(final double value, final Locale locale) {
		if (locale == null) {
			return new DecimalFormat("0.#").format(value) + " " + this.name();
		}

		final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
		// At most one decimal, with the locale's separator, e.g. 1.25 becomes "1,2" in German.
		format.applyPattern("0.#");
		return format.format(value) + " " + localize(this.name(), locale);
	}

	public double convert(final double value, final ByteUnit unit) {
		return value * multiplier / unit.multiplier;
	}

	public long toBytes(final double value) {
		return (long) (value * multiplier);
	}

	public String localize(final String key, final Locale locale) {
		try {
			// Falls back to the enum name when the bundle or key is missing.
			return ResourceBundle.getBundle("com.quanoren.commons.util.LocalStrings", locale).getString(key);
		} catch(final MissingResourceException e) {
			return key;
		}
	}

}
