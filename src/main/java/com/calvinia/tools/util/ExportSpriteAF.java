/*
 * Walks directories of .sprite text files and emits numbered constants for their module, frame and
 * animation names, plus a JSON index of those names. exec takes the directory from -h. parse opens
 * the "ANIM" output through openFile, runs export on each ";"-separated path, then writes
 * guispriteres.json and calls closeFile. export recurses into subdirectories and, for each sprite,
 * writes constants through defineString while collecting their names into a map appended to
 * jsonData.
 */
package com.calvinia.tools.util;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExportSpriteAF extends AExport {

	String outfile;

	/**
	 * Shared by all export calls, recursive ones included; holds one map per sprite with "file"
	 * and, when the sections exist, "moduleres", "frameres" and "animres".
	 */
	List jsonData = new ArrayList();
	FileWriter jsonFile;
	JSONObject jsonObject;

	@Override
	void exec(String[] args) throws Exception {

		for (int i = 0; i < args.length; ++i) {
			if (args[i].compareToIgnoreCase("-h") == 0 && i + 1 < args.length) {
				headerDir = args[i + 1];
				i++;
			} else if (args[i].compareToIgnoreCase("-p") == 0 && i + 1 < args.length) {
				packageDir = args[i + 1];
				i++;
			}
		}

		if (headerDir != null) {
			parse(headerDir);
		} else {
			Util.ERR("no data file to parse");
		}

	}

	void export(String directory) throws Exception {
		// Paths are joined with "/", so a trailing one is ensured first.
		if (!directory.endsWith("/")) {
			directory += "/";
		}

		File file = new File(directory);
		// Sprites and their constant blocks come out in the order file.list() returns.
		String[] subFiles = file.list();

		HashMap swf = null;

		for (int i = 0; i < subFiles.length; ++i) {
			swf = new HashMap();
			// Each sprite's entry lists only its own names.
			List spriteFrameRes = new ArrayList();
			List spriteAnimRes = new ArrayList();
			List spriteModuleRes = new ArrayList();

			file = new File(directory + subFiles[i]);

			if (file.isDirectory()) {
				export(directory + subFiles[i] + "/");
			} else {

				if (subFiles[i].endsWith(".sprite")) {
					fd_java.write("/////" + subFiles[i] + "\n");

					// ─────────────ModuleId─────────────────
					String content = getFileAsString(directory + subFiles[i]);

					// The module section is read from the comment-stripped full text, while the
					// frame and animation sections use the text removeContent returns.
					String subContent = removeContent(content);

					String filename = file.getName();
					// The prefix stops at the first dot, e.g. "hero.walk.sprite" gives "hero".
					filename = filename.substring(0, filename.indexOf("."));

					content = removeComment(content);
					int idx;
					if ((idx = content.indexOf("MODULES")) >= 0) {
						content = content.substring(content.indexOf("MODULES"));
						// Skips the "{" and the character after it, keeps the text up to the first
						// "}", and then drops its last line.
						content = content.substring(content.indexOf("{") + 2);
						content = content.substring(0, content.indexOf("}"));

						content = content.substring(0, content.lastIndexOf("\n"));

						// When a MAPPING block sits inside the module list, it is cut off together
						// with the two lines before it.
						if (content.indexOf("MAPPING") >= 0) {
							content = content.substring(0, content.indexOf("MAPPING"));
							content = content.substring(0, content.lastIndexOf("\n"));
							content = content.substring(0, content.lastIndexOf("\n"));
						}

						String[] lines = content.split("\n");

						String[] names;
						for (int k = 0; k < lines.length; ++k) {
							names = getContent(lines[k], "\"");
							if (names.length == 0 || names[0].trim().equals("")) {
								continue;
							}

							// The value is the line index k, which also counts skipped lines, so a
							// module's id is its line position in the block.
							defineString(filename.toUpperCase().trim() + "_" + "MODULE" + "_" + names[0].toUpperCase().trim(), k + "");
							spriteModuleRes.add(filename.toUpperCase().trim() + "_" + "MODULE" + "_" + names[0].toUpperCase().trim());
						}

						swf.put("moduleres", spriteModuleRes);
					}

					fd_java.write("\n");
					fd_as.write("\n");

					// ──────────────FrameId────────────────
					if ((idx = subContent.indexOf("FRAME \"")) >= 0) {
						String frame = subContent.substring(idx);
						// The frame block ends at the first run of seven slashes after it.
						frame = frame.substring(0, frame.indexOf("///////"));

						frame = removeComment(frame);
						String[] names = getContent(frame, "\"");
						for (int j = 0; j < names.length; ++j) {
							if (names[j].trim().equals("")) {
								continue;
							}
							// As with modules, j also counts blank entries, so ids are positions
							// in the names array rather than a running count.
							defineString(filename.toUpperCase().trim() + "_" + "FRAME" + "_" + names[j].toUpperCase().trim(), j + "");
							spriteFrameRes.add(filename.toUpperCase().trim() + "_" + "FRAME" + "_" + names[j].toUpperCase().trim());
						}

						swf.put("frameres", spriteFrameRes);
					}

					fd_java.write("\n");
					fd_as.write("\n");

					// ────────────── AnimId ────────────
					if ((idx = subContent.indexOf("ANIM \"")) >= 0) {
						String anim = subContent.substring(subContent.indexOf("ANIM \""));
						// The animation block stops at a run of six slashes, one fewer than the
						// frame block uses.
						anim = anim.substring(0, anim.indexOf("//////"));

						anim = removeComment(anim);
						String[] names = getContent(anim, "\"");
						for (int j = 0; j < names.length; ++j) {
							if (names[j].trim().equals("")) {
								continue;
							}
							defineString(filename.toUpperCase().trim() + "_" + "ANIM" + "_" + names[j].toUpperCase().trim(), j + "");
							spriteAnimRes.add(filename.toUpperCase().trim() + "_" + "ANIM" + "_" + names[j].toUpperCase().trim());
						}

						swf.put("animres", spriteAnimRes);
					}

					// Every .sprite file gets an entry, even when none of the three sections was
					// found.
					swf.put("file", filename);
					jsonData.add(swf);

					fd_java.write("\n");
					fd_as.write("\n");
				}
			}
		}
	}

	@Override
	void parse(String filename) throws Exception {
		String[] filenames;
		Util.LOG(filename);

		if (outfile == null || outfile.equals("")) {
			outfile = "ANIM";
		}

		openFile(outfile);

		jsonObject = new JSONObject();
		// Written inside the directory given with -h, which is also the directory being walked.
		jsonFile = new FileWriter(headerDir + "/guispriteres.json");

		filenames = filename.split(";");
		for (int i = 0; i < filenames.length; i++) {
			export(filenames[i]);
		}

		jsonObject.put("data", jsonData);
		// toString(1) indents the JSON by one space per level.
		jsonFile.write(jsonObject.toString(1));
		jsonFile.close();

		closeFile();

		System.out.print("\n");
	}

}
