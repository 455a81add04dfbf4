/*
 * Converts protocol text to US-ASCII bytes XORed with a repeating key, and back; the same XOR loop
 * serves both directions.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

class Decoder {

	private byte[] base;

	void setStringBase(String base) {
		clear();
		// A null key, or one of two characters or fewer, leaves base null, so encode and decode
		// then pass bytes through unchanged.
		if (base != null && base.length() > 2) {
			try {
				this.base = base.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				// Never happens
				throw new RuntimeException(e);
			}
		}
	}

	void clear() {
		this.base = null;
	}

	byte[] encode(String line) {
		byte[] rawdata;

		try {
			rawdata = line.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// Never happens
			throw new RuntimeException(e);
		}

		if (base != null) {
			// The key is read backwards from its last byte and wraps around to the end. With a
			// 4-byte key, byte 0 uses key[3] and byte 4 uses key[3] again.
			int indx = base.length;
			for (int i = 0; i < rawdata.length; i++) {
				rawdata[i] ^= base[--indx];
				if (indx == 0) {
					indx = base.length;
				}
			}
		}
		return rawdata;
	}

	String decode(byte[] rawdata) {

		if (base != null) {
			int indx = base.length;
			// The XOR is done in place, so the caller's array is altered.
			for (int i = 0; i < rawdata.length; i++) {
				rawdata[i] ^= base[--indx];
				if (indx == 0) {
					indx = base.length;
				}
			}
		}
		String line;
		try {
			line = new String(rawdata, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// Never happens
			throw new RuntimeException(e);
		}
		return line;
	}

}
