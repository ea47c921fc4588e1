/*
 * Loads every .bsprite file in the directory given with -h into a CSprite and writes that sprite's
 * document as XML beside it, with ".xml" in place of the last extension. Only the top level of the
 * directory is listed.
 */
package com.calvinia.tools.util;

import com.calvinia.tools.sprite.CSprite;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;

public class ExportSpriteXML extends AExport {

	@Override
	void exec(String[] args) throws Exception {

		for (int i = 0; i < args.length; ++i) {
			if (args[i].compareToIgnoreCase("-h") == 0 && i + 1 < args.length) {
				headerDir = args[i + 1];
				i++;
			}
		}

		if (headerDir != null) {
			parse(headerDir);
		} else {
			Util.ERR("no data file to parse");
		}

	}

	void export(File file) throws Exception {
		byte[] data = getFileAsBinary(file);

		CSprite sprite = new CSprite();
		sprite.load(data, 0, 0xffffff, 1);

		// Any XML file with the same base name is overwritten, e.g. "hero.bsprite" replaces
		// "hero.xml".
		FileWriter write = new FileWriter(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")) + ".xml");
		write.write(sprite.document.asXML());
		write.flush();
		write.close();
	}

	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);

		File file = new File(filename);
		File[] files = file.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// The match is case-sensitive, so only lower-case ".bsprite" names are taken.
				if (name.endsWith(".bsprite")) {
					return true;
				}
				return false;
			}
		});

		for (int i = 0; i < files.length; ++i) {
			Util.LOG(files[i].getAbsolutePath());
			export(files[i]);
		}
	}
}
