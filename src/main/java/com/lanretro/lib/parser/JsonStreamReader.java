/*
 * Reads JSON objects one at a time from a file, optionally starting at a byte offset, and then
 * disposes of the file on close. Each read either serves the next element of a queued top-level
 * array or asks the parser for the next top-level value: an object is returned directly, an array
 * is queued, and anything else ends the stream. position gives the absolute file offset for
 * resuming later. Closing moves a non-empty file into dest, or deletes it when dest is null.
 */
package com.lanretro.lib.parser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStreamReader implements Closeable {
	private static final Logger logger =  LoggerFactory.getLogger(JsonStreamReader.class);
	private final JsonStreamParser parser;
	private final File file;
	/**
	 * Elements of the last top-level JSON array; pos indexes the next one to hand out, and read
	 * drains them all before parsing again.
	 */
	private List<Map<String,Object>> queue= Collections.emptyList();
	private int pos;
	private boolean eos;
	private final Path dest;
	private final long start;
	
	public JsonStreamReader(File file) throws IOException {
		this(file, 0, null);
	}

	public JsonStreamReader(File file, Path dest) throws IOException {
		this(file, 0, dest);
	}
	
	/**
	 * pos is a byte offset into the file; a negative one reads from the start and is recorded as
	 * 0.
	 */
	public JsonStreamReader(File file, long pos, Path dest) throws IOException {
		this.file = file;
		this.parser = createParser(file, pos);
		this.dest= dest;
		this.start= Math.max(pos, 0);
	}

	/**
	 * The parser counts bytes from where the stream was opened, so adding start gives an offset in
	 * the whole file, which can be passed back as pos to resume.
	 */
	public final long position() {
		return start + parser.position();
	}
	
	public Map<String, Object> read() throws IOException {
		if(eos)
			throw new EOFException(file.toString());

		if (pos < queue.size())
			return queue.get(pos++);

		Object data = parser.parse();
		
		// An empty array, end of input or any non-container value sets eos, so read returns null
		// once and every later call throws EOFException.
		if( data instanceof Map) {
			return (Map<String, Object>) data;
		}

		if( data instanceof List ) {
			queue = (List<Map<String,Object>>)data;
			pos = 0;
			
			if (pos < queue.size())
				return queue.get(pos++);
		}

		eos = true;
		return null;
	}
	
	public boolean closed() {
		return  eos;
	}
	
	protected void cleanup() {
		if( dest != null) {
			if(logger.isInfoEnabled())
				logger.info("moving file {} to {}", file.getPath(), dest);
			try {
				Path source= file.toPath();
				// The file keeps its name inside the dest directory; if the move fails, for
				// example because a file of that name already exists there, the failure is logged
				// and the file stays where it is.
				Files.move(source, dest.resolve(source.getFileName()));
			} catch (IOException e) {
				logger.warn(String.format("unable to move %s to %s", file.getPath(), dest), e);
			}
		} else
			delete();
	}
	
	@Override
	public void close() {
		parser.close();
		// Only a non-empty file is moved or deleted, since exists has already removed an empty
		// one.
		if (exists(file)) 
			cleanup();
	}
	
	@Override
	public String toString() {
		return file.getName();
	}
	
	private static JsonStreamParser createParser(File file, long pos) throws IOException {
		FileInputStream fs = new FileInputStream(file);
		if (pos > 0)
			fs.getChannel().position(pos);
		return new JsonStreamParser(fs);
	}

	private static boolean exists(File file) {
		// True only for a non-empty regular file; an empty one is deleted and reported as absent
		// without a warning, while a missing file or a failed delete is logged.
		if (file.isFile()) {
			if (file.length() > 0)
				return true;
			// try to remove empty file
			if (file.delete())
				return false;
		}
		logger.warn("unable to find file: {}", file);
		return false;
	}

	private void delete() {
		if (logger.isInfoEnabled())
			logger.info("delete file: {}", file.getPath());
		if (!file.delete())
			logger.warn("unable to delete file: {}", file.getPath());
	}
}
