/*
 * Rewrites a comma-separated sheet file in place as tab-separated MD module lines. exec takes the
 * file path from -i. export reads the text, treats newlines as field separators and emits one line
 * per group of eight fields, each with the next id from moduleId.
 */
package com.calvinia.tools.util;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;

public class ExportSheet extends AExport {

	@Override
	void exec(String[] args) throws Exception {

		for (int i = 0; i < args.length; ++i) {
			if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
				inDir = args[i + 1];
				i++;
			}
		}

		if (inDir != null) {
			parse(inDir);
		} else {
			Util.ERR("no data file to parse");
		}
	}

	JSONArray jsonArray;

	/**
	 * Output row n takes entry n, so this table bounds how many rows can be written.
	 */
	public static String[] moduleId = { "0x1000", "0x1001", "0x1002", "0x1003", "0x1004", "0x1005", "0x1006", "0x1007",
			"0x1008", "0x1009", "0x100A", "0x100B", "0x100C", "0x100D", "0x100E", "0x100F", "0x1010", "0x1011",
			"0x1012", "0x1013", "0x1014", "0x1015", "0x1016", "0x1017", "0x1018", "0x1019", "0x101A", "0x101B",
			"0x101C", "0x101D", "0x101E", "0x101F", "0x1020", "0x1021", "0x1022", "0x1023", "0x1024", "0x1025",
			"0x1026", "0x1027", "0x1028", "0x1029", "0x102A", "0x102B", "0x102C", "0x102D", "0x102E", "0x102F" };

	void export(File file) throws Exception {
		String content = getFileAsString(file);

		// Everything before the first "0" character is dropped.
		content = content.substring(content.indexOf("0"));

		// 每8个字段为一行，取前4个字段生成一条模块定义
		content = content.replace("\n", ",");
		String[] contents = content.split(",");

		StringBuffer result = new StringBuffer();
		// With i stepping by 8, i >> 3 is the row number: i = 16 gives row 2 and id "0x1002".
		// Fields 4 to 7 of each row are not written.
		for (int i = 0; i < contents.length; i += 8) {
			result.append("\t\tMD\t");
			result.append(moduleId[i >> 3]);
			result.append("\tMD_IMAGE\t0\t");
			result.append(contents[i]);
			result.append("\t");
			result.append(contents[i + 1]);
			result.append("\t");
			result.append(contents[i+2]);
			result.append("\t");
			result.append(contents[i+3]);
			result.append("\n");
		}
		// The result overwrites the same file that was read.
		FileWriter write = new FileWriter(file);
		write.write(result.toString());
		write.flush();
		write.close();
	}

	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);
		File file = new File(filename);
		Util.LOG(file.getAbsolutePath());
		export(file);
	}

}
