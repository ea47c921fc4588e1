/*
 * Writes a two-sheet .xls workbook with jxl, runs XLS2TXT.main on it, and then reads back the
 * per-version compatibility lists and the merged workbook. The second test gives too few arguments
 * and checks that only the input file remains.
 */
package com.calvinia.tools.xls2txt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvinia.tools.util.Console;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

class XLS2TXTTest {
	@TempDir
	Path dir;

	// The header texts that XLS2TXT.initSheetSrc looks for: brand, version, phones.
	static final String[] HEADER = { "\u7f01\ufffd\u7ed4\ufffd\u9a9e\u51b2\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7eef\u8bf2\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7f01\ufffd\u7ed4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" };

	/**
	 * The data goes on the second sheet, with the header in row 0 and the given rows from row 1
	 * down. The first sheet is left empty.
	 */
	void makeWorkbook(String[][] rows) throws Exception {
		WritableWorkbook book = Workbook.createWorkbook(dir.resolve("phones.xls").toFile());
		book.createSheet("first", 0);
		WritableSheet sheet = book.createSheet("second", 1);
		for (int c = 0; c < HEADER.length; c++)
			sheet.addCell(new Label(c, 0, HEADER[c]));
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r + 1, rows[r][c]));
		// The file is complete only after write and then close, and main reads it from disk.
		book.write();
		book.close();
	}

	@Test
	void writesOneListPerVersionAndTheMergedWorkbook() throws Exception {
		// The phones column is the first one, so the blank brand of row 2 is taken from above.
		makeWorkbook(new String[][] { { "nokia", "2.1", "n70, n73" }, { "", "2.2", "n95" },
				{ "sony", " 2.1", "k750" } });
		Path txt = dir.resolve("txt");

		// The arguments are the workbook path without its extension, a suffix, and the output
		// folder. The merged workbook comes out as phones_7.xls.
		XLS2TXT.main(new String[] { dir.resolve("phones").toString(), "7", txt.toString() });

		// Lines are brand_phone joined with CRLF, and comma-separated phones are split. The
		// version " 2.1" is trimmed, so sony lands in the 2.1 list.
		assertEquals("nokia_n70\r\nnokia_n73\r\nsony_k750\r\n",
				Files.readString(txt.resolve("CompatibilityList_2.1.txt")));
		assertEquals("nokia_n95\r\n", Files.readString(txt.resolve("CompatibilityList_2.2.txt")));

		Workbook merged = Workbook.getWorkbook(dir.resolve("phones_7.xls").toFile());
		// In sheet 1 the rows are grouped by version: rows 1 to 3 hold 2.1 and row 4 holds 2.2.
		// With the header that makes 5 rows.
		Sheet byVersion = merged.getSheet(1);
		assertEquals("2.1", byVersion.getCell(0, 1).getContents());
		assertEquals("nokia", byVersion.getCell(1, 1).getContents());
		assertEquals("n73", byVersion.getCell(2, 2).getContents());
		assertEquals("2.2", byVersion.getCell(0, 4).getContents());
		assertEquals(5, byVersion.getRows());
		merged.close();
	}

	@Test
	void tooFewArgumentsWriteNothing() throws Exception {
		makeWorkbook(new String[0][]);

		// With only one argument, the exception is printed rather than thrown.
		String out = Console.capture(() -> XLS2TXT.main(new String[] { dir.resolve("phones").toString() }));

		assertTrue(out.contains("ArrayIndexOutOfBoundsException"));
		// Only phones.xls remains, so nothing was written.
		assertEquals(1, dir.toFile().list().length);
		assertTrue(new File(dir.toFile(), "phones.xls").exists());
	}
}
