/*
 * Each test builds its input in a fresh JUnit temporary folder, runs AExport.main with one
 * exporter's command name and switches, and checks the text files that exporter leaves beside its
 * input. The inputs are blank PNGs, an XML animation config, hand-written sprite text and a CSV
 * sheet. The results are compared as exact strings, substrings or parsed JSON. No state is shared
 * between tests, because each gets its own folder.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpriteExportersTest {
	@TempDir
	Path dir;

	@Test
	void exportFontSpriteCutsEachPngIntoEqualCells() throws Exception {
		// With a width of 100 and -n 8, each cell is 100/8 = 12 pixels wide in integer division,
		// and the image height of 12 gives the cell height.
		ImageIO.write(new BufferedImage(100, 12, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("digits.png").toFile());

		AExport.main(new String[] { "ExportFontSprite", "-i", dir.toString(), "-n", "8" });

		String sprite = Files.readString(dir.resolve("digits.sprite"));
		assertTrue(sprite.startsWith("{\n\tVERSION 0001\n\tIMAGE 0x0000 \".\\digits.png\" TRANSP 0x00FF00FF\n"));
		// The eighth cell starts at x = 7 * 12 = 84, and its module ID is 0x1000 + 7 = 0x1007.
		assertTrue(sprite.contains("\t\tMD\t0x1007\tMD_IMAGE\t0\t84\t0\t12\t12\t\"\"\n\t}\n"));
		assertTrue(sprite.contains("\tFRAME \"\"\n\t{\n\t\t0x2007\n\t\tFM\t0x1007\t1\t-12\n\t}\n"));
		assertTrue(sprite.endsWith("\tSPRITE_END\n}"));
	}

	@Test
	void exportFontSpriteNeedsACellCount() throws Exception {
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("a.png").toFile());

		// Without -n the exporter fails with an ArithmeticException. The failure is printed
		// instead of thrown, so capture still returns.
		String out = Console.capture(() -> AExport.main(new String[] { "ExportFontSprite", "-i", dir.toString() }));

		assertTrue(out.contains("error while executing :java.lang.ArithmeticException"));
		assertFalse(Files.exists(dir.resolve("a.sprite")));
	}

	@Test
	void exportCatSpriteConvertsEachSubFolder() throws Exception {
		Files.createDirectories(dir.resolve("hero"));
		// The IDs in this config show up in hex in the output: module 10 becomes 0x100A, frame 1
		// becomes 0x2001, and action 0 becomes 0x3000.
		Files.writeString(dir.resolve("hero/aniConfig.aef"), "<?xml version=\"1.0\"?>\n<Animation>"
				+ "<Images><Image ID=\"0\" FilePath=\"hero.png\"/></Images>"
				+ "<Modules><Module ID=\"10\" ImageID=\"0\" x=\"8\" y=\"0\" w=\"8\" h=\"16\" desc=\"body\"/></Modules>"
				+ "<Frames><Frame ID=\"1\"><Module ID=\"10\" InFrameX=\"0\" InFrameY=\"-8\"/></Frame></Frames>"
				+ "<Actions><Action ID=\"0\"><Frame ID=\"1\" ReplayTimes=\"2\"/></Action></Actions></Animation>\n");

		// The sprite is written inside the subfolder as modules.sprite, and the image path is
		// taken from the config's FilePath.
		AExport.main(new String[] { "ExportCatSprite", "-i", dir.toString() });

		assertEquals("{\n\tVERSION 0001\n\tIMAGE 0x0000 \".\\hero.png\" TRANSP 0x00FF00FF\n\n"
				+ "\tMODULES\n\t{\n\t\tMD\t0x100A\tMD_IMAGE\t0\t8\t0\t8\t16\t\"body\"\n\t}\n\n"
				+ "\tFRAME \"\"\n\t{\n\t\t0x2001\n\t\tFM\t0x100A\t0\t-8\n\t}\n\n"
				+ "\tANIM \"\"\n\t{\n\t\t0x3000\n\t\tAF\t0x2001\t6\t0\t0\n\t}\n\n\tSPRITE_END\n}",
				Files.readString(dir.resolve("hero/modules.sprite")));
	}

	/**
	 * NAME is replaced per sprite. Modules, frames and anims are each numbered from 0 in file
	 * order, so body, walk and idle get 1, 1 and 0.
	 */
	static final String SPRITE = "// NAME sprite\n{\n\tVERSION 0001\n\tIMAGE 0x0000 \".\\NAME.png\" TRANSP 0x00FF00FF\n\n"
			+ "\tMODULES\n\t{\n\t\tMD\t0x1000\tMD_IMAGE\t0\t0\t0\t8\t8\t\"head\"\n"
			+ "\t\tMD\t0x1001\tMD_IMAGE\t0\t8\t0\t8\t8\t\"body\"\n\t}\n"
			+ "////////////////\n\tFRAME \"stand\"\n\t{\n\t\t0x2000\n\t\tFM\t0x1000\t0\t0\n\t}\n"
			+ "\tFRAME \"walk\"\n\t{\n\t\t0x2001\n\t\tFM\t0x1001\t0\t0\n\t}\n"
			+ "////////////////\n\tANIM \"idle\"\n\t{\n\t\t0x3000\n\t\tAF\t0x2000\t1\t0\t0\n\t}\n"
			+ "////////////////\n\tSPRITE_END\n}\n";

	@Test
	void exportSpriteAFNumbersModulesFramesAndAnimsOfSubFoldersToo() throws Exception {
		Files.createDirectories(dir.resolve("sprites/npc"));
		Files.writeString(dir.resolve("sprites/hero.sprite"), SPRITE.replace("NAME", "hero"));
		Files.writeString(dir.resolve("sprites/npc/guard.sprite"), SPRITE.replace("NAME", "guard"));
		Files.writeString(dir.resolve("sprites/npc/cat.sprite"), SPRITE.replace("NAME", "cat"));

		// The constants go to the folder part of -h.
		AExport.main(new String[] { "ExportSpriteAF", "-h", dir.resolve("sprites") + "/", "-p", "game.anim" });

		String java = Files.readString(dir.resolve("sprites/ANIM.java"));
		// Sprites in the nested npc folder get constants too, and each sprite's numbering restarts
		// at 0.
		for (String name : new String[] { "HERO", "GUARD", "CAT" }) {
			assertTrue(java.contains("\tpublic final static int " + name + "_MODULE_BODY \t\t\t= 1;\n"));
			assertTrue(java.contains("\tpublic final static int " + name + "_FRAME_WALK \t\t\t= 1;\n"));
			assertTrue(java.contains("\tpublic final static int " + name + "_ANIM_IDLE \t\t\t= 0;\n"));
		}
		assertTrue(Files.readString(dir.resolve("sprites/ANIM.as")).contains(
				"\t\tpublic static const HERO_FRAME_STAND:int \t\t\t= 0;\n"));
		// guispriteres.json holds one data entry per sprite file, keyed by the lower-case file
		// name.
		JSONArray data = new JSONObject(Files.readString(dir.resolve("sprites/guispriteres.json"))).getJSONArray("data");
		Set<String> files = new HashSet<>();
		for (int i = 0; i < data.length(); i++) {
			files.add(data.getJSONObject(i).getString("file"));
			// Each entry lists only its own sprite's names, though guard and cat share a folder.
			String name = data.getJSONObject(i).getString("file").toUpperCase();
			assertEquals(List.of(name + "_MODULE_HEAD", name + "_MODULE_BODY"),
					data.getJSONObject(i).getJSONArray("moduleres").toList());
		}
		// A set is compared so that the order of the entries does not matter.
		assertEquals(Set.of("hero", "guard", "cat"), files);
	}

	@Test
	void exportSheetRewritesRowsAsModules() throws Exception {
		Path sheet = dir.resolve("sheet.csv");
		// The header row is skipped. Each other row becomes one MD line, using only its first four
		// columns, with IDs counting up from 0x1000.
		Files.writeString(sheet, "x,y,w,h,a,b,c,d\n0,0,16,16,1,1,1,1\n16,0,16,8,1,1,1,1\n");

		AExport.main(new String[] { "ExportSheet", "-i", sheet.toString() });

		// The CSV is overwritten in place with the module lines.
		assertEquals("\t\tMD\t0x1000\tMD_IMAGE\t0\t0\t0\t16\t16\n\t\tMD\t0x1001\tMD_IMAGE\t0\t16\t0\t16\t8\n",
				Files.readString(sheet));
	}
}
