package com.quanoren.aw.android.util.logging;

import android.util.Log;

/**
 * Severity of a log message, mapped to the android.util.Log priority it is written with.
 */
public enum LogLevel {
	VERBOSE(Log.VERBOSE),
	DEBUG(Log.DEBUG),
	INFO(Log.INFO),
	WARN(Log.WARN),
	ERROR(Log.ERROR);

	private final int priority;

	LogLevel(final int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
