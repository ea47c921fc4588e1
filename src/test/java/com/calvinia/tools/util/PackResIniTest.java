/*
 * Runs PackResIni from the stubs folder on a small res tree and checks the .ini listing it writes
 * to out as data<o>-ui.ini. The tree holds two .sprite files, one of them under icons, a .png that
 * the -t filter drops, and an empty folder that adds nothing to the listing.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackResIniTest {
	@TempDir
	Path dir;

	/** PackResIni runs y:/subversion/bin/svn.exe relative to its working folder, stubs/. */
	String run(String... more) throws Exception {
		Files.createDirectories(dir.resolve("res/icons"));
		Files.createDirectories(dir.resolve("res/empty"));
		Files.createDirectories(dir.resolve("out"));
		Files.writeString(dir.resolve("res/hero.sprite"), "");
		Files.writeString(dir.resolve("res/bg.png"), "");
		Files.writeString(dir.resolve("res/icons/sword.sprite"), "");
		// -p gives the package name and -f the prefix of each listed file name.
		String[] args = { "-d", dir.resolve("out").toString(), "-i", dir.resolve("res").toString(), "-p", "ui", "-f",
				"img", "-t", ".sprite" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return ToolProcess.run(new File("stubs"), "com.calvinia.tools.util.PackResIni", all);
	}

	@Test
	void packResIniListsMatchingFilesAndSubPacks() throws Exception {
		String log = run("-s", "-o", "1");

		// Each id is the upper-cased base name. The file name joins the -f prefix, the folder path
		// and the base name with '_', and swaps .sprite for .bsprite, so icons/sword.sprite
		// becomes img_icons_sword.bsprite.
		assertEquals("\npackage:ui\n\tid:HERO\t\t\t\tfile:img_hero.bsprite\t\t\t\tver:0\n\tsubPack:icons"
				+ "\n\t\tid:SWORD\t\t\t\tfile:img_icons_sword.bsprite\t\t\t\tver:0\n",
				Files.readString(dir.resolve("out/data1-ui.ini")));
		// Without a revision from svn the version stays 0.
		assertTrue(log.contains("<error>"));
	}

	@Test
	void zipAndCompressChangeTheHeaderAndEntries() throws Exception {
		// With -c and -z the header becomes zip and entries use compress; without -s the icons
		// folder is not listed.
		run("-o", "2", "-c", "-z");
		// -z without -c keeps the package header but lists the subfolder as subZip.
		run("-o", "3", "-s", "-z");

		assertEquals("\nzip:ui\n\tid:HERO\t\t\t\tcompress:img_hero.bsprite\t\t\t\tver:0\n",
				Files.readString(dir.resolve("out/data2-ui.ini")));
		assertEquals("\npackage:ui\n\tid:HERO\t\t\t\tfile:img_hero.bsprite\t\t\t\tver:0\n\tsubZip:icons"
				+ "\n\t\tid:SWORD\t\t\t\tfile:img_icons_sword.bsprite\t\t\t\tver:0\n",
				Files.readString(dir.resolve("out/data3-ui.ini")));
	}
}
