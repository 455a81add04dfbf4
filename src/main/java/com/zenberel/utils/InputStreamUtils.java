/*
 * Drains an input stream fully into memory, either as UTF-8 text or as a byte-array stream, and
 * closes the source in both cases. Read errors are swallowed rather than thrown.
 */
package com.zenberel.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class InputStreamUtils {
	/**
	 * Closes a stream that may be null, ignoring a failure to close.
	 */
	public static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads in chunks of 8K chars. On an error it returns the text read so far, which may be
	 * empty.
	 */
	public static String toString(InputStream istream) {
		Writer writer = new StringWriter();

		char[] buffer = new char[8 * 1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception ex) {
		} finally {
			try {
				istream.close();
			} catch (Exception ex) {
			}
		}
		return writer.toString();
	}
	
	/**
	 * The empty stream created first is what callers get on failure. It is replaced only after the
	 * whole source has been copied, so a partial read is never returned.
	 */
	public static ByteArrayInputStream toByteStream(InputStream istream) {
		ByteArrayInputStream byteistream = new ByteArrayInputStream(new byte[] {});

		try {
			ByteArrayOutputStream byteostream = new ByteArrayOutputStream(8 * 1024);
			int lenght = 0;
			byte[] buffer = new byte[8 * 1024];
			while ((lenght = istream.read(buffer)) != -1) {
				byteostream.write(buffer, 0, lenght);
			}
			byteistream = new ByteArrayInputStream(byteostream.toByteArray());
			byteostream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("toByteStream", "failed to copy input stream!");
		} finally {
			try {
				istream.close();
			} catch (Exception ex) {
			}
		}
		return byteistream;
	}
}
