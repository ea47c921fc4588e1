/*
 * Runs ExportClassArray on the nested Tables class and compares each written file byte for byte
 * with the length-prefixed little-endian layout. In that layout every array starts with a 4-byte
 * length, a short takes 2 bytes and a byte takes 1. The files land in the working folder under
 * their field names, so they are deleted by name after each test.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExportClassArrayTest {
	static class Tables {
		static short[][][] exportClassArrayTestFrames = { { { 1, 2 }, { 3 } }, { { -1 } } };
		/**
		 * A private static field is exported as well.
		 */
		private static short[] exportClassArrayTestSpeeds = { 10, 258 };
		static byte[][] exportClassArrayTestMasks = { { 1, 2, 3 }, {} };
		static int[] exportClassArrayTestIgnored = { 5 };
		short[] exportClassArrayTestInstance = { 1 };
	}

	static final String[] written = { "exportClassArrayTestFrames", "exportClassArrayTestSpeeds",
			"exportClassArrayTestMasks", "exportClassArrayTestIgnored", "exportClassArrayTestInstance" };

	// The tool can only write into the working folder.
	@AfterEach
	void removeOutputs() {
		for (String name : written)
			new File(name).delete();
	}

	/**
	 * Narrows each int, so a value like 0xff can be given as the signed byte -1.
	 */
	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	@Test
	void writesEachStaticArrayOfTheClassToAFileNamedAfterItsField() throws Exception {
		ExportClassArray.main(new String[] { "-i", Tables.class.getName() });

		// Read as: outer length 2; first inner length 2, holding {1, 2} as length 2 then 01 00 02
		// 00 and {3} as length 1 then 03 00; second inner length 1, holding {-1} as length 1 then
		// ff ff.
		assertArrayEquals(bytes(2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 2, 0, 1, 0, 0, 0, 3, 0,
				1, 0, 0, 0, 1, 0, 0, 0, 0xff, 0xff),
				Files.readAllBytes(new File("exportClassArrayTestFrames").toPath()));
		// 258 is 0x0102, so it is written as 02 01.
		assertArrayEquals(bytes(2, 0, 0, 0, 10, 0, 2, 1),
				Files.readAllBytes(new File("exportClassArrayTestSpeeds").toPath()));
		// The empty inner array is written as just a length of 0.
		assertArrayEquals(bytes(2, 0, 0, 0, 3, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0),
				Files.readAllBytes(new File("exportClassArrayTestMasks").toPath()));
		// Other types and instance fields are left alone.
		assertFalse(new File("exportClassArrayTestIgnored").exists());
		assertFalse(new File("exportClassArrayTestInstance").exists());
	}

	@Test
	void reportsAMissingClassName() throws Exception {
		String out = Console.capture(() -> ExportClassArray.main(new String[0]));

		// Without -i there is nothing to read, and the tool prints this error.
		assertTrue(out.contains("ERR::no data file to parse"));
	}
}
