/*
 * Keeps shared Guava Splitter instances for common separators. Splitters are immutable, so one
 * static instance can be reused by any caller and thread; only the trimmed comma and slash
 * splitters have accessors.
 */
package com.quanoren.text;

import com.google.common.base.Splitter;

/**
 * Centralized repository of separator splitters that we use in our codebase
 */
public final class Separators {

	private final static Splitter commaSplitter = Splitter.on(',');

	/**
	 * " a, ,b " splits to ["a", "b"], whereas the plain comma splitter gives [" a", " ", "b "].
	 */
	private final static Splitter trimmedCommaSplitter = Splitter.on(',')
		.trimResults().omitEmptyStrings();

	private final static Splitter colonSplitter = Splitter.on(':');

	private final static Splitter dotSplitter = Splitter.on('.');

	private final static Splitter semicolonSplitter = Splitter.on(';');

	/**
	 * Keeps empty parts: "/a//b" gives ["", "a", "", "b"]. Callers that chain omitEmptyStrings get
	 * a new splitter, and this one stays unchanged.
	 */
	private final static Splitter slashSplitter = Splitter.on('/');

	private final static Splitter spaceSplitter = Splitter.on(' ');

	private final static Splitter equalsSplitter = Splitter.on('=');

	private final static Splitter newlineSplitter = Splitter.on('\n');

	public static Splitter getTrimmedCommaSplitter() {
		return trimmedCommaSplitter;
	}

	public static Splitter getSlashSplitter() {
		return slashSplitter;
	}

}
