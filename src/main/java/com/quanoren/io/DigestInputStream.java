/*
 * Wraps an input stream and passes every byte it returns to a caller-supplied MessageDigest, also
 * counting them. The digest covers exactly the bytes read through this wrapper, so its result is
 * complete only once the stream has been read to the end.
 */
package com.quanoren.io;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestInputStream extends InputStream {

	private final InputStream _stream;
	private final MessageDigest _digest;
	private long _bytesRead = 0;

	public DigestInputStream(final InputStream stream, final MessageDigest digest) {
		_stream = stream;
		_digest = digest;
	}

	@Override
	public int read (final byte[] cbuf, final int off, final int len) throws IOException {
		final int bytesRead = _stream.read(cbuf, off, len);

		// End of stream (-1) or a zero-length read adds nothing to the count or the digest.
		if (bytesRead > 0) {
			_bytesRead += bytesRead;
			_digest.update(cbuf, off, bytesRead);
		}

		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		final int byteRead = _stream.read();

		if (byteRead > -1) {
			_bytesRead += 1;
			// read() returns 0 to 255, and the cast restores the same bit pattern, e.g. 200
			// becomes -56.
			_digest.update((byte) byteRead);
		}

		return byteRead;
	}

	@Override
	public void close() throws IOException {
		// Closing leaves the digest untouched; its result is still read from the MessageDigest the
		// caller passed in.
		_stream.close();
	}

}
