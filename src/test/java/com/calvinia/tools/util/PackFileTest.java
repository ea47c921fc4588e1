/*
 * Runs the PackFile and PackFolder packers through ToolProcess in a temporary folder, with the
 * configuration written as pack.conf, and checks the output byte for byte using Bytes. The packers
 * read inputs from "in put", write packs to out and headers to h, and take the compressor from the
 * stubs folder given with -c. Outputs are numbered: 0 holds the MIME list, packages follow from 1
 * unless packName renames them, and 999 holds the index.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackFileTest {
	@TempDir
	Path dir;

	/**
	 * Made absolute because every other path handed to the packers is relative to the temporary
	 * folder.
	 */
	static final String STUBS = new File("stubs").getAbsolutePath();

	/** The input folder's name holds a space, which the compressor's command must keep. */
	byte[] input(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Adding the size makes inputs of different sizes differ in content.
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7 + size);
		Files.createDirectories(dir.resolve("in put"));
		Files.write(dir.resolve("in put").resolve(name), data);
		return data;
	}

	byte[] out(String name) throws Exception {
		return Files.readAllBytes(dir.resolve("out").resolve(name));
	}

	String pack(String mainClass, String conf) throws Exception {
		Files.createDirectories(dir.resolve("out"));
		Files.createDirectories(dir.resolve("h"));
		Files.writeString(dir.resolve("pack.conf"), conf);
		return ToolProcess.run(dir.toFile(), mainClass, "-d", "out", "-i", "in put", "-h", "h", "-c", STUBS, "pack.conf");
	}

	/**
	 * The two MIME types give marker 0 to .png and 1 to .txt. With maxPackageSize 100, sprites is
	 * written under its packName and texts under its number, 2.
	 */
	static final String CONF = "// demo\nmime\n\textension .png\n\ttype image/png\nmime\n\textension .txt\n\ttype text/plain\n"
			+ "maxPackageSize 100\npackage sprites\n\tpackName spr\n\tid hero\tfile hero.png\n\tid sword\tfile sword.png\n"
			+ "\tid blank\tfile dummy\npackage texts\n\tid story\tcompress story.txt\n";

	byte[] hero;
	byte[] sword;

	/** Writes the inputs that CONF names and packs them with the given packer. */
	void packDemo(String mainClass) throws Exception {
		hero = input("hero.png", 60);
		sword = input("sword.png", 50);
		Files.writeString(dir.resolve("in put/story.txt"), "hello\n".repeat(50));
		pack(mainClass, CONF);
	}

	@Test
	void packFileWritesMimeTypesSubpacksIndexAndHeader() throws Exception {
		packDemo("com.calvinia.tools.util.PackFile");

		// The MIME file is a count, then each type as a length byte and its text: 2, then 9
		// "image/png", then 10 "text/plain".
		assertArrayEquals(new Bytes().u8(2, 9).text("image/png").u8(10).text("text/plain").toByteArray(), out("0"));
		// hero (61 bytes with its marker) fills subpack 0; sword and the empty dummy go to the next.
		assertArrayEquals(new Bytes().s16(3, 2, 0, 1).s32(16, 77).u8(0).data(hero).toByteArray(), out("SPR"));
		// This subpack's header is three offsets, 12 bytes. Sword runs from 12 to 63, and the
		// empty dummy starts and ends at 63 with no marker.
		assertArrayEquals(new Bytes().s32(12, 63, 63).u8(0).data(sword).toByteArray(), out("SPR.1"));
		// A compressed entry's marker is its MIME index plus 127, followed by the .lzma bytes.
		byte[] lzma = Files.readAllBytes(dir.resolve("in put/story.txt.lzma"));
		// The compressor's output is kept next to story.txt in the input folder.
		assertEquals(0x5d, lzma[0]);
		// After a 14-byte header comes marker 128, which is 1 + 127 for text/plain, so the entry
		// ends at 15 plus the .lzma length.
		assertArrayEquals(new Bytes().s16(1, 1, 0).s32(14, 15 + lzma.length).u8(128).data(lzma).toByteArray(), out("2"));
		// The index counts 4 files, then gives each file's name length, its name and its size. The
		// size of 0 is 22, that is 1 + 1 + 9 + 1 + 10; then come 77, 63 and the size of 2.
		assertArrayEquals(new Bytes().s32(4, 1).text("0").s32(22, 3).text("SPR").s32(77, 5).text("SPR.1").s32(63, 1)
				.text("2").s32(15 + lzma.length).toByteArray(), out("999"));

		String header = Files.readString(dir.resolve("h/DATA.java"));
		assertTrue(header.startsWith("// this file was created by the data exporter (packFile)\ninterface DATA \n{\n"));
		// Package constants hold the pack path with a leading '/'. Each entry gets its index,
		// followed by a _MAX equal to the entry count.
		assertTrue(header.contains("\tfinal static String  PACK_SPRITES \t\t\t= \"/SPR\";\n\n"
				+ "\tfinal static int SPRITES_HERO \t\t\t= 0;\n\tfinal static int SPRITES_SWORD \t\t\t= 1;\n"
				+ "\tfinal static int SPRITES_BLANK \t\t\t= 2;\n\tfinal static int SPRITES_MAX \t\t\t= 3;\n"));
		assertTrue(header.endsWith("\tfinal static int TEXTS_STORY \t\t\t= 0;\n\tfinal static int TEXTS_MAX \t\t\t= 1;\n};\n"));
		// The log writes a backslash before subpack names.
		assertTrue(Files.readString(dir.resolve("pack.conf.log")).contains("        in subpack   : \\SPR.1\n"));
	}

	@Test
	void markersFollowTheFirstMatchingExtension() throws Exception {
		input("a.png", 1);
		input("b.jpg", 1);
		input("c.bin", 1);

		// Keywords may share a line. a.png matches .png first and gets 0; b.jpg only ends in "g"
		// and gets 1; c.bin matches nothing and gets 2.
		pack("com.calvinia.tools.util.PackFile", "mime extension .png type image/png\nmime extension g type image/any\n"
				+ "package p\n\tid a file a.png\n\tid b file b.jpg\n\tid c file c.bin\n");

		byte[] pack = out("1");
		// With three 1-byte files in one subpack, each entry takes 2 bytes with its marker, so the
		// markers sit at 22, 24 and 26.
		assertEquals(0, pack[22]);
		assertEquals(1, pack[24]);
		assertEquals(2, pack[26]);
	}

	@Test
	void packFileStopsOnAFileBiggerThanMaxPackageSize() throws Exception {
		input("hero.png", 100);

		// The file is exactly 100 bytes, equal to maxPackageSize, and is still refused.
		String log = pack("com.calvinia.tools.util.PackFile", "maxPackageSize 100\npackage p\n\tid hero file hero.png\n");

		assertTrue(log.contains("fatal error, file <hero.png> is bigger than current maxpackagesize"));
		assertFalse(Files.exists(dir.resolve("out/1")));
	}

	@Test
	void packersStopWithAnErrorStatus() throws Exception {
		input("story.txt", 10);
		for (String packer : new String[] { "com.calvinia.tools.util.PackFile", "com.calvinia.tools.util.PackFolder" }) {
			// A maxPackageSize that is not a number makes the packer exit with status 1.
			pack(packer, "maxPackageSize big\npackage p\n\tid story file story.txt\n");
			assertEquals(1, ToolProcess.exitValue);
			// A compressor run that fails leaves no .lzma file to be reused.
			pack(packer, "package p\n\tid gone compress gone.txt\n");
			assertEquals(1, ToolProcess.exitValue);
			assertFalse(Files.exists(dir.resolve("in put/gone.txt.lzma")));
		}
		// None of the failed runs wrote an index file.
		assertFalse(Files.exists(dir.resolve("out/999")));
		for (String packer : new String[] { "PackFile", "PackFolder", "PackResource" }) {
			// Each of the three packers, PackResource included, also exits with 1 on this run with
			// -h none.
			ToolProcess.run(dir.toFile(), "com.calvinia.tools.util." + packer, "-d", "out", "-i", "in put", "-h", "none",
					"-c", STUBS, "pack.conf");
			assertEquals(1, ToolProcess.exitValue);
		}
	}

	@Test
	void packFolderWritesAFolderPerPackage() throws Exception {
		packDemo("com.calvinia.tools.util.PackFolder");

		assertArrayEquals(new Bytes().u8(2, 9).text("image/png").u8(10).text("text/plain").toByteArray(), out("0"));
		// Each package becomes a folder with one file per entry, named by its index and holding
		// the raw bytes with no marker.
		assertArrayEquals(hero, out("SPR/0"));
		assertArrayEquals(sword, out("SPR/1"));
		assertEquals(0, out("SPR/2").length);
		// The compressed entry is stored as the .lzma bytes.
		assertArrayEquals(Files.readAllBytes(dir.resolve("in put/story.txt.lzma")), out("2/0"));
		String header = Files.readString(dir.resolve("h/DATA.as"));
		// The .as header writes the pack path without the leading '/'.
		assertTrue(header.contains("\t\tpublic static const PACK_SPRITES:String \t\t\t= \"SPR\";\n\n"
				+ "\t\tpublic static const SPRITES_HERO:int \t\t\t= 0;\n"));
		assertTrue(header.endsWith("\t\tpublic static const TEXTS_MAX:int \t\t\t= 1;\n\t}\n}\n"));
	}

	@Test
	void packersPrintTheirUsageWithoutArguments() throws Exception {
		assertTrue(ToolProcess.run(dir.toFile(), "com.calvinia.tools.util.PackFile").startsWith("usage:"));
		assertTrue(ToolProcess.run(dir.toFile(), "com.calvinia.tools.util.PackFolder").startsWith("usage:"));
		// Printing usage creates nothing in the folder.
		assertEquals(0, dir.toFile().list().length);
	}
}
