/*
 * Runs three GUI exporters on a temporary folder and checks the constants they generate.
 * ExportSwfClass and UIPsdExporter take script names from library XML, here the same LIBRARY text
 * for both. ExportGuiElement reads a JSON list of GUIs.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiExportersTest {
	@TempDir
	Path dir;

	/**
	 * The two script names show how constant names are formed: "main/btn-ok" becomes MAIN_BTN_OK
	 * and "Panel Bg" becomes PANEL_BG.
	 */
	static final String LIBRARY = "<root><libraries><library><script name=\"main/btn-ok\"/></library>"
			+ "<library><script name=\"Panel Bg\"/></library></libraries></root>";

	String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void exportSwfClassWritesAConstantPerScript() throws Exception {
		Files.createDirectories(dir.resolve("ui"));
		Files.writeString(dir.resolve("ui/main.ui.xml"), LIBRARY);
		Files.writeString(dir.resolve("ui/notes.txt"), "not a library");

		AExport.main(new String[] { "ExportSwfClass", "-i", dir.resolve("ui").toString(), "-h",
				dir.toString(), "-p", "game.ui" });

		// The trailing comment is MAIN, taken from main.ui.xml.
		assertTrue(read("IRes.java").contains(
				"\tpublic final static String MAIN_BTN_OK \t\t\t= \"main/btn-ok\";//MAIN\n"));
		// The -p value becomes the ActionScript package.
		assertTrue(read("IRes.as").startsWith("package game.ui\n{\n\tpublic class IRes\n"));
		assertTrue(read("IRes.as").contains("public static const PANEL_BG:String \t\t\t= \"Panel Bg\";//MAIN"));
		JSONObject json = new JSONObject(read("guires.json"));
		// notes.txt sits in the same folder, yet the first data entry is still main, with both
		// scripts.
		assertEquals("main", json.getJSONArray("data").getJSONObject(0).getString("file"));
		assertEquals(2, json.getJSONArray("data").getJSONObject(0).getJSONArray("res").length());
	}

	@Test
	void uiPsdExporterWritesIGuiAndGuimain() throws Exception {
		Files.createDirectories(dir.resolve("psd"));
		Files.writeString(dir.resolve("psd/hud.psd"), LIBRARY);

		AExport.main(new String[] { "UIPsdExporter", "-i", dir.resolve("psd").toString(), "-h",
				dir.toString() });

		assertTrue(read("IGui.java").startsWith("interface IGui \n{\n"));
		// Here the comment is HUD, from hud.psd.
		assertTrue(read("IGui.java").contains("MAIN_BTN_OK \t\t\t= \"main/btn-ok\";//HUD\n"));
		assertTrue(read("IGui.java").endsWith("};\n"));
		assertTrue(read("IGui.as").contains("PANEL_BG:String \t\t\t= \"Panel Bg\";//HUD\n\t}\n}\n"));
		assertEquals("hud", new JSONObject(read("guimain.json")).getJSONArray("data").getJSONObject(0)
				.getString("file"));
	}

	@Test
	void exportGuiElementWritesAConstantsFilePerGui() throws Exception {
		Files.writeString(dir.resolve("gui.json"), "[{\"name\":\"Shop\",\"desc\":\"shop window\",\"contents\":"
				+ "[{\"name\":\"buy-btn\",\"type\":\"Button\"}]},{\"name\":\"Bag\",\"desc\":\"bag\",\"contents\":[]}]");

		AExport.main(new String[] { "ExportGuiElement", "-i", dir.resolve("gui.json").toString(), "-h",
				dir.toString(), "-p", "game.gui" });

		// Each GUI gives an I-prefixed file holding a NAME constant and one constant per content.
		// A content name keeps its case with '-' turned into '_', and its type becomes the
		// comment.
		assertEquals("interface IShop \n{\n\tpublic final static String NAME \t\t\t= \"Shop\";//\n"
				+ "\tpublic final static String buy_btn \t\t\t= \"buy-btn\";//Button\n};\n", read("IShop.java"));
		// A GUI with no contents still gets its files.
		assertTrue(read("IBag.as").startsWith("package game.gui\n"));
		// views.txt has one line per GUI: its desc, four tabs, then its name.
		assertEquals("shop window\t\t\t\tShop\nbag\t\t\t\tBag\n", read("views.txt"));
	}
}
