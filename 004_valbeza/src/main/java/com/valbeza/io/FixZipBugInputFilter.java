package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes available() exact about whether a byte remains. Zip (inflater) streams answer 1 at the
 * end of their data and network streams may answer 0 before it, so readers that loop on
 * available(), such as LineEndingInputFilter, would read a false -1 or stop early. Here the next
 * byte is read ahead and held.
 */
public class FixZipBugInputFilter extends FilterInputStream {

	private int heldByte = -2; // -2: nothing read ahead

	public FixZipBugInputFilter(InputStream source) {
		super(source);
	}

	public int available() throws IOException {
		if (heldByte == -2) {
			heldByte = in.read();
		}
		return heldByte == -1 ? 0 : 1;
	}

	public int read() throws IOException {
		int b = heldByte;
		if (b == -2) {
			b = in.read();
		} else if (b != -1) {
			heldByte = -2;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (heldByte == -2 || len == 0) {
			return in.read(b, off, len);
		}
		if (heldByte == -1) {
			return -1;
		}
		b[off] = (byte) heldByte;
		heldByte = -2;
		int more = len > 1 && in.available() > 0 ? in.read(b, off + 1, len - 1) : 0;
		return 1 + Math.max(more, 0);
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() != -1) {
			skipped++;
		}
		return skipped;
	}

	public boolean markSupported() {
		return false;
	}
}
