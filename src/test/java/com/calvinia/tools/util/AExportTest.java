/*
 * Checks AExport's entry point, its path helper and its two text helpers, none of which write
 * files here.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AExportTest {
	@Test
	void startReportsUsageAndUnknownExporters() throws Exception {
		assertTrue(Console.capture(() -> AExport.main(new String[0])).startsWith("usage:"));
		// The first argument is taken as a class name, so an unknown exporter reports
		// ClassNotFoundException.
		assertTrue(Console.capture(() -> AExport.main(new String[] { "ExportNothing" }))
				.startsWith("error while executing :java.lang.ClassNotFoundException"));
	}

	@Test
	void getFilePathKeepsTheDirectoryPart() throws Exception {
		AExport export = new ExportSheet();

		// getFilePath keeps everything up to the last / or \; with no separator, as in "out", it
		// gives "./".
		assertEquals("out/gen/", export.getFilePath("out/gen/IRes"));
		assertEquals("out/", export.getFilePath("out/"));
		assertEquals("./", export.getFilePath("out"));
		assertEquals("out\\", export.getFilePath("out\\IRes"));
	}

	@Test
	void commentsAndLiteralTextAreReplacedWhole() throws Exception {
		// Comments vanish along with their text, while the newline after a line comment stays.
		assertEquals("MD \"head\" \n", AExport.removeComment("MD /* old */\"head\" // hat\n"));
		// The dot is matched literally; read as a regex it would match every character.
		assertEquals("a-b+", AExport.insteadString("a.b+", ".", "-"));
	}
}
