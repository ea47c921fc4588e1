/*
 * Turns a JSON array of GUI descriptions into string constants and a view list. For each object it
 * reads the name and desc, plus the name and type of every entry in its contents array. openFile
 * and closeFile bracket that object's defineString calls, and a desc-to-name line is added to
 * views.txt in the -h directory.
 */
package com.calvinia.tools.util;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportGuiElement extends AExport {
	JSONArray jsonArray;

	@Override
	void exec(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			// Here -i names the input file itself, so no "/" is appended.
			if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
				inDir = args[i + 1];
				i++;
			} else if (args[i].compareToIgnoreCase("-h") == 0 && i + 1 < args.length) {
				headerDir = args[i + 1];
				if (!headerDir.endsWith("/")) {
					headerDir = headerDir + "/";
				}
				i++;
			} else if (args[i].compareToIgnoreCase("-p") == 0 && i + 1 < args.length) {
				packageDir = args[i + 1];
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
		FileWriter views = new FileWriter(headerDir + "/views.txt");
		String content = getFileAsString(file);
		jsonArray = new JSONArray(content);

		String name = "";
		String desc = "";

		// getString and getJSONArray throw when name, desc or contents is missing, which ends the
		// whole export.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject guiObject = jsonArray.getJSONObject(i);
			name = guiObject.getString("name");
			desc = guiObject.getString("desc");

			openFile("I" + name);
			defineString("NAME", name, "");
			JSONArray guiContents = guiObject.getJSONArray("contents");

			for(int j=0;j<guiContents.length();++j){
				JSONObject element = guiContents.getJSONObject(j);
				// Each element gives a constant whose identifier and value are both its name, with
				// its type as the trailing comment.
				defineString(element.getString("name"), element.getString("name"), element.getString("type"));
			}

			closeFile();

			views.write(desc + "\t\t\t\t" + name + "\n");
		}

		views.close();
	}

	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);
		File file = new File(filename);
		Util.LOG(file.getAbsolutePath());
		export(file);
	}

	/**
	 * Spaces, slashes and hyphens in id become underscores, so "ok-btn/2 a" becomes ok_btn_2_a. nb
	 * and comment are written as given.
	 */
	void defineString(String id, String nb, String comment) throws Exception {
		id = id.replaceAll(" ", "_");
		id = id.replaceAll("/", "_");
		id = id.replaceAll("-", "_");
		fd_java.write("\tpublic final static String "+ id + " \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );
		fd_as.write("\t\tpublic static const "+ id + ":String \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );

	}

}
