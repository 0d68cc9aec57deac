package com.quanoren.text;

import com.google.a.a.r;

/**
 * Centralized repository of separator splitters that we use in our codebase
 */
public final class Separators {

	/**
	 * Only the trimmed comma and slash splitters are exposed; the others are private and unused
	 * here.
	 */
	private final static r commaSplitter = r.a(',');

	private final static r trimmedCommaSplitter = r.a(',')
		.b().a();

	private final static r colonSplitter = r.a(':');

	private final static r dotSplitter = r.a('.');

	private final static r semicolonSplitter = r.a(';');

	private final static r slashSplitter = r.a('/');

	private final static r spaceSplitter = r.a(' ');

	private final static r equalsSplitter = r.a('=');

	private final static r newlineSplitter = r.a('\n');

	public static r getTrimmedCommaSplitter() {
		return trimmedCommaSplitter;
	}

	public static r getSlashSplitter() {
		return slashSplitter;
	}

}
