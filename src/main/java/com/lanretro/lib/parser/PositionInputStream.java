/*
 * Wraps an input stream and counts the bytes consumed through it, so a parser can report its
 * offset. Reads and skips add only what was actually consumed, end of stream adds nothing, and
 * mark and reset save and restore the count together with the underlying stream's position.
 */
package com.lanretro.lib.parser;

import java.io.IOException;
import java.io.InputStream;

final class PositionInputStream extends InputStream {
	private final InputStream in;
	private long pos = 0L;
	private long mark = 0L;
	
	PositionInputStream(InputStream in) {
		this.in= in;
	}
	
	public long position() {
		return pos;
	}

	public int read() throws IOException {
		int b= in.read();
		if( b >= 0)
			pos++;
		return b;
	}

	public int read(byte b[], int off, int len) throws IOException {
		int n= in.read(b,  off, len);
		if( n > 0)
			pos += n;
		return n;
	}

	public long skip(long skip) throws IOException {
		long n= in.skip(skip);
		if( n > 0)
			pos += n;
		return n;
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
		mark= pos;
	}
	
	public void reset() throws IOException {
		if( !markSupported() )
			throw new IOException("Mark not supported");
		in.reset();
		pos= mark;
	}

	public void close() throws IOException {
		in.close();
	}
	
}
