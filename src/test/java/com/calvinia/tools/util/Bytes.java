/*
 * Chained writers that append values little-endian. u8 keeps the low 8 bits, s16 writes the low
 * byte then the high byte, and s32 writes the low 16 bits then the high 16, so s32(0x11) gives 11
 * 00 00 00.
 */
package com.calvinia.tools.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the little-endian bytes that the tools read and write.
 */
public class Bytes extends ByteArrayOutputStream {
	public Bytes u8(int... values) {
		for (int v : values)
			write(v);
		return this;
	}

	public Bytes s16(int... values) {
		for (int v : values)
			u8(v & 0xff, (v >> 8) & 0xff);
		return this;
	}

	public Bytes s32(int... values) {
		for (int v : values)
			s16(v, v >> 16);
		return this;
	}

	public Bytes text(String s) {
		return data(s.getBytes(StandardCharsets.UTF_8));
	}

	public Bytes data(byte[] b) {
		writeBytes(b);
		return this;
	}
}
