package com.quanoren.aw.android.util.logging;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ObjectArrays;

/**
 * Wraps android.util.Log with a fixed tag built once in create(); every entry point checks
 * isLoggable before any formatting work.
 */
public class TaggedLogger {
	private final String tag;

	/**
	 * Creates a TaggedLogger instances.
	 *
	 * @param logTag tag used to identify log entities
	 * @return TaggedLogger instance
	 */
	public static TaggedLogger create(String logTag) {
		Preconditions.checkNotNull(logTag, "Log tag must be provided");
		// The prefix and joiner add five characters, so a caller tag may hold at most 18; "Sync"
		// becomes "HCPA_Sync" (9 characters).
		logTag = Joiner.on(JOINER_CHARACTER).join(TAG_PREFIX, logTag);
		// The length is checked after joining, so the prefix counts toward the 23-character limit
		// and an over-long tag fails here instead of at log time.
		Preconditions.checkArgument(
			ANDROID_MAX_TAG_LENGTH >= logTag.length(),
			"Log tag %s exceeds max length of %s", logTag, ANDROID_MAX_TAG_LENGTH
		);
		return new TaggedLogger(logTag);
	}

	/**
	 * These constants are read only inside create(), after class initialization, so declaring them
	 * below it is fine.
	 */
	private static final String TAG_PREFIX = "HCPA";
	private static final String JOINER_CHARACTER = "_";
	private static final int ANDROID_MAX_TAG_LENGTH = 23;

	private TaggedLogger(String logTag) {
		this.tag = logTag;
	}

	/**
	 * Logs a message using the provided LogLevel severity level.
	 *
	 * @param level message log level
	 * @param message log message
	 */
	public void log(final LogLevel level, final String message) {
		if (!isLoggable(level)) {
			return;
		}
		write(level, message, null, (Object[]) null);
	}

	/**
	 * Logs a formatted message using the provided LogLevel severity level and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param p1 message arg
	 */
	public void log(final LogLevel level, final String message, final Object p1) {
		if (!isLoggable(level)) {
			return;
		}

		write(level, message, null, p1);
	}

	/**
	 * Logs a formatted message using the provided LogLevel severity level and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param p1 message arg
	 * @param p2 message arg
	 */
	public void log(final LogLevel level, final String message, final Object p1, final Object p2) {
		if (!isLoggable(level)) {
			return;
		}

		write(level, message, null, p1, p2);
	}

	/**
	 * Logs a formatted message using the provided LogLevel severity level and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param p1 message arg
	 * @param p2 message arg
	 * @param p3 message arg
	 */
	public void log(final LogLevel level, final String message,
        final Object p1, final Object p2, final Object p3
    ) {
		if (!isLoggable(level)) {
			return;
		}

		write(level, message, null, p1, p2, p3);
	}

	/**
	 * Logs a formatted message using the provided LogLevel severity level and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param p1 message arg
	 * @param p2 message arg
	 * @param p3 message arg
	 * @param p4 message arg
	 */
	public void log(final LogLevel level, final String message,
        final Object p1, final Object p2, final Object p3, final Object p4
    ) {
		if (!isLoggable(level)) {
			return;
		}

		write(level, message, null, p1, p2, p3, p4);
	}

	/**
	 * Logs a formatted message using the provided LogLevel severity level and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param p1 message arg
	 * @param p2 message arg
	 * @param p3 message arg
	 * @param p4 message arg
	 * @param pn message args
	 */
	public void log(final LogLevel level, final String message,
        final Object p1, final Object p2, final Object p3, final Object p4, final Object... pn
    ) {
		if (!isLoggable(level)) {
			return;
		}

		// The first four args are copied into an array ahead of pn so String.format sees them in
		// call order; an empty pn leaves just the four.
		write(level, message, null, ObjectArrays.concat(new Object[]{p1, p2, p3, p4}, pn, Object.class));
	}

	/**
	 * Logs a message with a the throwable exception's stack trace using the provided LogLevel severity level.
	 *
	 * @param level message log level
	 * @param message message
	 * @param throwable any throwbale exception to print to the log with
	 */
	public void log(final LogLevel level, final String message, final Throwable throwable) {
		if (!isLoggable(level)) {
			return;
		}
		// A null args array makes write() append the message verbatim, so a '%' in it is never
		// treated as a format specifier.
		write(level, message, throwable, (Object[]) null);
	}

	/**
	 * Logs a formatted message with a the throwable exception's stack trace using the provided LogLevel severity level
	 * and format args.
	 *
	 * @see String#format(String, Object...)
	 * @param level message log level
	 * @param message message format
	 * @param throwable any throwbale exception to print to the log with
	 * @param p1 message arg
	 */
	public void log(final LogLevel level, final String message, final Throwable throwable, final Object p1) {
		if (!isLoggable(level)) {
			return;
		}

		write(level, message, throwable, p1);
	}

	/**
	 * Determines whether a tagged message is loggable.
	 *
	 * @see Log#isLoggable(String, int)
	 * @param level message log level
	 * @return true, if message is loggable based on the provided level
	 */
	public boolean isLoggable(final LogLevel level) {
		// The check uses the prefixed tag, so enabling a level through the system log properties
		// must name the full joined tag.
		return Log.isLoggable(tag, level.getPriority());
	}

	private void write(
		final LogLevel level, final String message,
		final Throwable throwable, final Object... formatArgs
	) {
		// This repeats the callers' check, so write() stays guarded if a new overload skips it.
		if (!isLoggable(level)) {
			return;
		}

		final StringBuilder log = new StringBuilder();
		if (formatArgs != null) {
			// Any args, even a single null, send the message through String.format, so a stray '%'
			// or a format/argument mismatch throws here.
			log.append(String.format(message, formatArgs));
		} else {
			log.append(message);
		}
		if (throwable != null) {
			// The stack trace goes on its own line after the message in the same entry.
			log.append("\n").append(Log.getStackTraceString(throwable));
		}
		// noinspection WrongConstant
		Log.println(level.getPriority(), tag, log.toString());
	}
}
