/*
 * Reads a whole character stream into one String, always closing the source, and renders byte
 * arrays as lowercase hex.
 */
package com.quanoren.io;

import com.quanoren.logging.ThrottledLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class IoUtils {

	private final static ThrottledLogger logger = ThrottledLogger.forCallingClass();

	private final static InputStream emptyStream = new InputStream() {
		@Override
		public int available() {
			return 0;
		}
		@Override
		public int read() {
			return -1;
		}
	};

	public static String readString(final InputStream in) throws IOException {
		// InputStreamReader without a charset decodes with the platform default charset.
		return readString(new InputStreamReader(in));
	}

	public static String readString(final Reader in) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		try {
			char[] cbuf = new char[10240];
			int readCount = 0;
			do {
				// The loop ends only at -1, the end of input; reads that return fewer chars just
				// append what they got.
				readCount = in.read(cbuf);
				if (readCount > 0) {
					buffer.append(cbuf, 0, readCount);
				}
			} while (readCount >= 0);
		} finally {
			// The reader is closed even when a read throws, which also closes any stream it wraps.
			in.close();
		}
		return buffer.toString();
	}

	public static String toHex(final byte[] data) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Each byte gives exactly two lowercase digits, with negative bytes shown unsigned: 10
			// gives "0a" and -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

}
