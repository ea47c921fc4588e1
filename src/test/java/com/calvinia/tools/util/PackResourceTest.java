/*
 * Runs PackResource through ToolProcess in a temporary folder and checks three outputs: the
 * resource tree under out/res, the DATA headers in h and the URLs in data.json. Each input file
 * holds its own name plus " data", so copied files can be told apart. story.txt is compressed with
 * the tool from the stubs folder, and -r res names the root.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackResourceTest {
	@TempDir
	Path dir;

	/**
	 * ui holds hero, the subPack icons and the subZip fonts, which includes the compressed story;
	 * sounds is a zip package. The versions sum to 2 + 1 + 3 + 1 + 4 = 11.
	 */
	static final String CONF = "package ui\n\tid hero\tfile hero.png\tver 2\n\tsubPack icons\n\t\tid sword\tfile sword.png\tver 1\n"
			+ "\tsubZip fonts\n\t\tid digits\tfile digits.png\tver 3\n\t\tid story\tcompress story.txt\tver 1\n"
			+ "zip sounds\n\tid click\tfile click.wav\tver 4\n";

	/** The input folder's name holds a space, which the compressor's command must keep. */
	String pack(String conf, String... more) throws Exception {
		Files.createDirectories(dir.resolve("in put"));
		for (String name : new String[] { "hero.png", "sword.png", "digits.png", "story.txt", "click.wav" })
			Files.writeString(dir.resolve("in put").resolve(name), name + " data");
		Files.createDirectories(dir.resolve("out/res"));
		Files.createDirectories(dir.resolve("h"));
		Files.writeString(dir.resolve("res.conf"), conf);
		// -p gives the ActionScript package, and -r the root folder name used in paths and URLs.
		List<String> args = new ArrayList<>(List.of("-d", "out", "-i", "in put", "-h", "h", "-c",
				new File("stubs").getAbsolutePath(), "-p", "game", "-r", "res"));
		Collections.addAll(args, more);
		args.add("res.conf");
		return ToolProcess.run(dir.toFile(), "com.calvinia.tools.util.PackResource", args.toArray(new String[0]));
	}

	List<String> zipped(String path) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(dir.resolve(path).toFile())) {
			zip.stream().forEach(entry -> names.add(entry.getName()));
		}
		return names;
	}

	@Test
	void packResourceWritesTheTreeHeadersAndUrls() throws Exception {
		pack(CONF);

		assertEquals("hero.png data", Files.readString(dir.resolve("out/res/ui/hero")));
		assertEquals("sword.png data", Files.readString(dir.resolve("out/res/ui/icons/sword")));
		// A subZip becomes one zip named after it, inside a folder of the same name, holding its
		// entries by id.
		assertEquals(List.of("digits", "story"), zipped("out/res/ui/fonts/fonts"));
		try (ZipFile zip = new ZipFile(dir.resolve("out/res/ui/fonts/fonts").toFile())) {
			// A compressed entry goes into the zip as the .lzma bytes left in the input folder.
			assertArrayEquals(Files.readAllBytes(dir.resolve("in put/story.txt.lzma")),
					zip.getInputStream(zip.getEntry("story")).readAllBytes());
		}
		assertEquals(List.of("click"), zipped("out/res/sounds/sounds"));
		// A zip package holds its files only inside the zip.
		assertFalse(Files.exists(dir.resolve("out/res/sounds/click")));

		String as = Files.readString(dir.resolve("h/DATA.as"));
		assertTrue(as.startsWith("// this file was created by the data exporter (packResource)\npackage game\n{\n"
				+ "\tpublic class DATA \n\t{\n\t\tpublic static const ROOT:String \t\t\t= \"res\";\n"));
		// A subZip gets both a PACK_ and a ZIP_ constant holding its name.
		assertTrue(as.contains("\t\tpublic static const PACK_UI_FONTS:String \t\t\t= \"fonts\";\n"
				+ "\t\tpublic static const ZIP_UI_FONTS:String \t\t\t= \"fonts\";\n"));
		// Entry constants hold the id, and the _MAX value is written as a quoted string.
		assertTrue(as.contains("\t\tpublic static const UI_HERO:String \t\t\t= \"hero\";\n"
				+ "\t\tpublic static const UI_MAX:String \t\t\t= \"3\";\n"));
		assertTrue(Files.readString(dir.resolve("h/DATA.js")).contains("DATA.UI_ICONS_SWORD = \"sword\";\n"));

		JSONObject json = new JSONObject(Files.readString(dir.resolve("h/data.json")));
		// The version is the sum of every entry's ver, 11 here.
		assertEquals(11, json.getInt("version"));
		JSONObject ui = json.getJSONObject("data").getJSONObject("ui");
		assertEquals("res/ui/hero?ver=2", ui.getString("hero"));
		assertEquals("res/ui/icons/sword?ver=1", ui.getJSONObject("icons").getString("sword"));
		// A zip's URL carries the sum of its entries' versions: 3 + 1 = 4 for fonts.
		assertEquals("res/ui/fonts/fonts?ver=4", ui.getJSONObject("fonts").getString("fonts"));
		assertEquals("res/sounds/sounds?ver=4", json.getJSONObject("data").getJSONObject("sounds").getString("sounds"));
	}

	@Test
	void renameGivesPackagesAndFilesIndexNames() throws Exception {
		// With -rn, the packages ui, sounds and sfx become folders 0, 1 and 2.
		pack("package ui\n\tid hero\tfile hero.png\tver 2\n\tsubPack icons\n\t\tid sword\tfile sword.png\tver 1\n"
				+ "package sounds\n\tid click\tfile click.wav\nzip sfx\n\tid click\tfile click.wav\tver 4\n", "-rn");

		// Inside ui, icons takes index 0 and hero takes 1, so hero lands at 0/1 and sword at
		// 0/0/0.
		assertEquals("hero.png data", Files.readString(dir.resolve("out/res/0/1")));
		assertEquals("sword.png data", Files.readString(dir.resolve("out/res/0/0/0")));
		assertEquals("click.wav data", Files.readString(dir.resolve("out/res/1/0")));
		String js = Files.readString(dir.resolve("h/DATA.js"));
		assertTrue(js.contains("DATA.PACK_UI = 0;\n\nDATA.PACK_UI_ICONS = 0;\n\nDATA.UI_ICONS_SWORD = 0;\nDATA.UI_ICONS_MAX = 1;\n"));
		assertTrue(js.contains("DATA.UI_HERO = 1;\nDATA.UI_MAX = 2;\n"));
		assertTrue(js.contains("DATA.PACK_SOUNDS = 1;\n"));
		JSONObject data = new JSONObject(Files.readString(dir.resolve("h/data.json"))).getJSONObject("data");
		JSONObject ui = data.getJSONObject("ui");
		assertEquals("res/0/1?ver=2", ui.getString("hero"));
		assertEquals("res/0/0/0?ver=1", ui.getJSONObject("icons").getString("sword"));
		// A zip package and the files in it take index names too.
		assertEquals(List.of("0"), zipped("out/res/2/2"));
		// The URL keeps ver 4 from the zip's single entry.
		assertEquals("res/2/2?ver=4", data.getJSONObject("sfx").getString("sfx"));
	}

	@Test
	void subPacksDoNotNestAndOnlyNumericVersionsAddUp() throws Exception {
		// digits has the version beta, which is not a number.
		pack("package ui\n\tsubPack icons\n\t\tid sword\tfile sword.png\tver 1\n\t\tsubPack big\n"
				+ "\t\tid digits\tfile digits.png\tver beta\n\tid hero\tfile hero.png\tver 2\n");

		// "subPack big" inside icons opens a sibling of icons, which then takes the entries after it.
		assertTrue(Files.exists(dir.resolve("out/res/ui/big/digits")));
		assertTrue(Files.exists(dir.resolve("out/res/ui/big/hero")));
		JSONObject json = new JSONObject(Files.readString(dir.resolve("h/data.json")));
		// Only 1 and 2 add up, giving 3; beta is left out of the sum but kept in its URL.
		assertEquals(3, json.getInt("version"));
		assertEquals("res/ui/big/digits?ver=beta",
				json.getJSONObject("data").getJSONObject("ui").getJSONObject("big").getString("digits"));
	}
}
