/*
 * Checks how CSprite reads a binary sprite into a dom4j document and how AExport's sprite
 * exporters write that document out as XML. Each test builds its bytes with Bytes through
 * sprite(), which wraps the module and frame blocks it is given in a fixed header and tail. The
 * result is then loaded directly or exported from a temporary folder. Every load also compares the
 * animation part against TAIL, so a block read with the wrong length under some flag layout shows
 * up there.
 */
package com.calvinia.tools.sprite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvinia.tools.util.AExport;
import com.calvinia.tools.util.Bytes;

class CSpriteTest {
	@TempDir
	Path dir;

	/**
	 * Version 1 and the flags, the modules, one frame module, the frames, then one animation frame
	 * (time 9) and one animation.
	 */
	static byte[] sprite(int flags, Bytes modules, Bytes frames) throws Exception {
		// The fixed parts read back as one fmodule (id 0, ox 2, oy 3, flags 0). After the frames
		// come one aframe (frame 0, time 9, offsets 0 and 0, flags 0) and one anim of 1 aframe
		// starting at 0, which is exactly TAIL.
		return new Bytes().s16(1).s32(flags).data(modules.toByteArray()).s16(1).u8(0).s16(2, 3).u8(0)
				.data(frames.toByteArray()).s16(1).u8(0, 9).s16(0, 0).u8(0).s16(1).u8(1).s16(0).toByteArray();
	}

	static Element load(byte[] file) {
		CSprite sprite = new CSprite();
		sprite.load(file, 0, 0xffffff, 1);
		return sprite.document.getRootElement();
	}

	static String afterFrames(Element root) {
		return root.element("aframes").asXML() + root.element("anims").asXML();
	}

	static final String TAIL = "<aframes><number>1</number><aframe><frame>0</frame><time>9</time><ox>0</ox><oy>0</oy>"
			+ "<flags>0</flags></aframe></aframes><anims><number>1</number><anim><number>1</number>"
			+ "<afstart>0</afstart></anim></anims>";

	@Test
	void exportSpriteXMLWritesTheSpriteDocumentBesideEachBinary() throws Exception {
		// The module block is a count of 1 and type byte 0, then x 1, y 2, w 8, h 9, since
		// BS_MODULES_XY_SHORT is set; the frame block is one frame of 1 fmodule starting at 0.
		Files.write(dir.resolve("hero.bsprite"), sprite(CSprite.BS_MODULES_XY_SHORT | CSprite.BS_SKIP_FRAME_RC,
				new Bytes().s16(1).u8(0).s16(1, 2, 8, 9), new Bytes().s16(1).u8(1).s16(0)));

		// With -h set to the folder holding hero.bsprite, the document is written beside it as
		// hero.xml.
		AExport.main(new String[] { "ExportSpriteXML", "-h", dir.toString() });

		String xml = Files.readString(dir.resolve("hero.xml"));
		// The two set flags print as their combined value, 4128.
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sprite><version>1</version><flags>4128</flags>"
				+ "<modules><number>1</number><module><type>0</type><x>1</x><y>2</y><w>8</w><h>9</h></module></modules>"
				+ "<fmodules><number>1</number><fmodule><id>0</id><ox>2</ox><oy>3</oy><flags>0</flags></fmodule></fmodules>"
				+ "<frames><number>1</number><frame><number>1</number><fmstart>0</fmstart></frame></frames>"));
		assertTrue(xml.endsWith(TAIL + "</sprite>"));
	}

	@Test
	void exportSpriteJsonWritesTheSameDocument() throws Exception {
		// Module and frame blocks that hold only a count of 0 still give number elements of 0.
		Files.write(dir.resolve("npc.bsprite"), sprite(CSprite.BS_SKIP_FRAME_RC, new Bytes().s16(0), new Bytes().s16(0)));

		// ExportSpriteJson also leaves an .xml file holding the same document.
		AExport.main(new String[] { "ExportSpriteJson", "-h", dir.toString() });

		assertTrue(Files.readString(dir.resolve("npc.xml")).endsWith("<modules><number>0</number></modules>"
				+ "<fmodules><number>1</number><fmodule><id>0</id><ox>2</ox><oy>3</oy><flags>0</flags></fmodule>"
				+ "</fmodules><frames><number>0</number></frames>" + TAIL + "</sprite>"));
	}

	@Test
	void moduleTypeBytesMapToTheirTypesAndRecordLayouts() throws Exception {
		Bytes b = new Bytes().s16(8);
		b.u8(0x00).s16(1, 2); // image: w, h (no x, y without BS_MODULES_XY_SHORT)
		b.u8(0xff).s32(0x11).s16(3, 4); // rect: color, w, h
		b.u8(0xfe).s32(0x12).s16(5, 6); // fill rect
		b.u8(0xfd).s16(7, 8); // marker: w, h
		b.u8(0xfc).s32(0x13).s16(9, 10, 11, 12); // arc: color, w, h, 2 extra
		b.u8(0xfb).s32(0x14).s16(13, 14, 15, 16); // fill arc
		b.u8(0xfa).s32(0x15).s16(17, 18, 19, 20); // triangle: color, 4 extra, no w, h
		b.u8(0xf9).s32(0x16).s16(21, 22, 23, 24); // fill triangle
		Element root = load(sprite(CSprite.BS_SKIP_FRAME_RC, b, new Bytes().s16(0)));

		// Concatenating the type texts checks order and mapping at once: 0x00, 0xff and 0xfe give
		// 0, 1 and 2; 0xfd gives 5; 0xfc and 0xfb give 3 and 4; 0xfa and 0xf9 give 6 and 7.
		String types = "";
		for (Element module : root.element("modules").elements("module"))
			types += module.elementText("type");
		assertEquals("01253467", types);
		// Module 5 is the 0xfb record: color 0x14 prints as 20, followed by w 13, h 14 and the two
		// extra shorts.
		assertEquals("<module><type>4</type><color>20</color><w>13</w><h>14</h><extrainfo0>15</extrainfo0>"
				+ "<extrainfo1>16</extrainfo1></module>", root.element("modules").elements("module").get(5).asXML());
		// Module 7, the 0xf9 record, has color 0x16 printed as 22 and four extra shorts, 21 to 24,
		// with no w or h.
		assertEquals("<module><type>7</type><color>22</color><extrainfo0>21</extrainfo0><extrainfo1>22</extrainfo1>"
				+ "<extrainfo2>23</extrainfo2><extrainfo3>24</extrainfo3></module>",
				root.element("modules").elements("module").get(7).asXML());
		assertEquals(TAIL, afterFrames(root));
	}

	@Test
	void flagsChangeTheRecordLayout() throws Exception {
		// Without BS_MODULES_XY_SHORT an image module has no x and y.
		Element root = load(sprite(CSprite.BS_SKIP_FRAME_RC, new Bytes().s16(1).u8(0).s16(8, 9), new Bytes().s16(0)));
		assertEquals("<module><type>0</type><w>8</w><h>9</h></module>",
				root.element("modules").element("module").asXML());
		assertEquals(TAIL, afterFrames(root));

		// BS_FRAME_RECTS: a rect block before the frames, and a rect count after each frame's start.
		root = load(sprite(CSprite.BS_FRAME_RECTS | CSprite.BS_SKIP_FRAME_RC, new Bytes().s16(0), new Bytes().s16(3)
				.u8(1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3).s16(2).u8(1).s16(0).u8(2).u8(1).s16(1).u8(1)));
		// The rect block holds 3 rects of 4 bytes each. Frame 0 counts 2 rects and frame 1 counts
		// 1, so rectstart runs 0, then 0 + 2 = 2.
		assertEquals("<frames><number>2</number><frame><number>1</number><fmstart>0</fmstart><rectstart>0</rectstart>"
				+ "</frame><frame><number>1</number><fmstart>1</fmstart><rectstart>2</rectstart></frame></frames>",
				root.element("frames").asXML());
		assertEquals(TAIL, afterFrames(root));

		// Without BS_SKIP_FRAME_RC, 4 collision bytes a frame follow the frames.
		root = load(sprite(0, new Bytes().s16(0), new Bytes().s16(2).u8(1).s16(0).u8(1).s16(1).u8(7, 7, 7, 7, 7, 7, 7, 7)));
		// TAIL still matching shows that all 8 of those bytes were consumed before the animation
		// frames.
		assertEquals(TAIL, afterFrames(root));
	}
}
