/*
 * Writes a .sprite text description for each PNG in the -i directory, treating each image as a
 * strip of -n equal-width characters. exec collects the options, parse lists the PNG files, and
 * export reads each image. export then writes one module per character cell and one frame per
 * module before closing the file.
 */
package com.calvinia.tools.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;

import javax.imageio.ImageIO;

public class ExportFontSprite extends AExport {
	FileWriter spriteFile;

	int charNum;

	@Override
	void exec(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			// Output paths are built by concatenating onto inDir, so a trailing "/" is
			// added.
			if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
				inDir = args[i + 1];
				if (!inDir.endsWith("/")) {
					inDir = inDir + "/";
				}
				i++;
			} else if (args[i].compareToIgnoreCase("-n") == 0	&& i + 1 < args.length) {
				// charNum stays 0 unless -n is given, and export then divides by zero.
				charNum = Integer.parseInt(args[i + 1]);
				i++;

			}
		}

		if (inDir != null) {
			parse(inDir);
		} else {
			Util.ERR("no data file to parse");
		}

	}

	void export(File file) throws Exception {
		Util.LOG(file.getAbsolutePath());

		BufferedImage buff = ImageIO.read(file);

		int allw = buff.getWidth();
		int allh = buff.getHeight();
		// Integer division sets the cell width. A 325-pixel strip with charNum 10 gives w 32, so
		// module i starts at x 32*i and the last 5 columns fall in no module.
		int w = allw / charNum;
		int h = allh;

		// The name is cut at the first ".png", so font.png gives font.sprite, written next to the
		// image in inDir.
		spriteFile = new FileWriter(inDir + file.getName().substring(0, file.getName().indexOf(".png")) + ".sprite");

		spriteFile.write("{\n\tVERSION 0001\n");

		spriteFile.write("\tIMAGE 0x0000 \".\\" + file.getName() + "\" TRANSP 0x00FF00FF\n\n");
		spriteFile.write("\tMODULES\n\t{\n");

		for(int i=0;i<charNum;++i){
			int id = i+0x1000; // magic number for module id
			spriteFile.write("\t\tMD\t0x" + Integer.toHexString(id).toUpperCase() + "\tMD_IMAGE\t0\t" + (w*i) + "\t0\t" + w + "\t" + h+"\t\"\"" + "\n");
		}
		spriteFile.write("\t}\n\n");

		for(int i=0;i<charNum;++i){
			int id = i+0x2000; // magic number for frame id
			spriteFile.write("\tFRAME \"\"\n\t{\n");
			spriteFile.write("\t\t0x"+Integer.toHexString(id).toUpperCase()+"\n");
			// Frame i refers to module i through the same offset, pairing 0x2000+i with 0x1000+i.
			int mid = i+0x1000;
			spriteFile.write("\t\tFM\t0x"+Integer.toHexString(mid).toUpperCase()+"\t1"+"\t"+(-h)+"\n");
			spriteFile.write("\t}\n\n");
		}
		spriteFile.write("\tSPRITE_END\n}");

		spriteFile.flush();
		spriteFile.close();
	}
	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);

		File file = new File(filename);
		File[] files = file.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The match is case-sensitive, so names ending in ".PNG" are left out.
				if (name.endsWith(".png")) {
					return true;
				}
				return false;
			}
		});

		// listFiles returns null when filename is not a directory, and this loop then throws.
		for (File png : files) {
			export(png);
		}
	}

	void defineString(String id, String nb, String comment) throws Exception {
		id = id.replaceAll(" ", "_");
		id = id.replaceAll("/", "_");
		id = id.replaceAll("-", "_");
		fd_java.write("\tpublic final static String "+ id + " \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );
		fd_as.write("\t\tpublic static const "+ id + ":String \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );

	}

}
