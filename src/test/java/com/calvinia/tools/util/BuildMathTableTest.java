/*
 * Runs BuildMathTable into a temporary folder and reads back its cos and sqrt tables. Each table
 * is a little-endian int count followed by that many ints.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildMathTableTest {
	@TempDir
	Path dir;

	static int[] readInts(Path file) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		int[] values = new int[in.getInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.getInt();
		// No bytes may follow the last value.
		assertEquals(0, in.remaining());
		return values;
	}

	@Test
	void writesCosineAndSquareRootTables() throws Exception {
		BuildMathTable.main(new String[] { "-d", dir.toString(), "-a", "8", "-m", "8" });

		int[] cos = readInts(dir.resolve("cos"));
		// With -a 8 the table holds 65 entries ending at 0, a quarter turn, so index 32 is 45
		// degrees: 256 × cos 45° ≈ 181.
		assertEquals(65, cos.length);
		assertEquals(256, cos[0]);
		assertEquals(181, cos[32]);
		assertEquals(0, cos[64]);

		int[] sqrt = readInts(dir.resolve("sqrt"));
		assertEquals(256, sqrt.length);
		// Entries fit the root of i × 256 rounded down: 1 gives 16, and 255 gives about 255.5, so
		// 255.
		assertEquals(16, sqrt[1]);
		assertEquals(255, sqrt[255]);
	}

	@Test
	void fixedPointBasesScaleTheCosineTable() throws Exception {
		// The -a value may be written in hex; 0x6 gives 17 entries, and -m 10 scales 1.0 to 1024.
		BuildMathTable.main(new String[] { "-d", dir.toString(), "-a", "0x6", "-m", "10" });

		int[] cos = readInts(dir.resolve("cos"));
		assertEquals(17, cos.length);
		assertEquals(1024, cos[0]);
	}

	@Test
	void printsUsageWithoutArguments() throws Exception {
		String out = Console.capture(() -> BuildMathTable.main(new String[0]));

		assertTrue(out.startsWith("usage:"));
		// Printing usage must leave the folder empty.
		assertEquals(0, new File(dir.toString()).list().length);
	}
}
