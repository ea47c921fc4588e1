/*
 * Reads XML descriptions of SWF libraries and emits a string constant for each script name, plus a
 * JSON index of names per file. exec takes the input directory from -i and the output directory
 * from -h. parse opens the "IRes" output through openFile and the guires.json writer, then runs
 * export on each .xml file. export collects every script name under libraries/library, writes Java
 * and ActionScript constants and appends a map to jsonData; the JSON is written and closeFile runs
 * after all files.
 */
package com.calvinia.tools.util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class ExportSwfClass extends AExport {

    /**
     * One map per XML file, with "file" set to the name before the first dot and "res" listing its
     * script names.
     */
    List jsonData = new ArrayList();
    FileWriter jsonFile;
    JSONObject jsonObject;

    @Override
    void exec(String[] args) throws Exception {

        for (int i = 0; i < args.length; ++i) {
            if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
                inDir = args[i + 1];
                // Paths below are joined by plain concatenation, so a trailing "/" is
                // ensured.
                if (!inDir.endsWith("/")) {
                    inDir += "/";
                }
                i++;
            } else if (args[i].compareToIgnoreCase("-h") == 0 && i + 1 < args.length) {
                headerDir = args[i + 1];
                if (!headerDir.endsWith("/")) {
                    headerDir += "/";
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

        HashMap swf = new HashMap();
        List swfRes = new ArrayList();

        String filename = file.getName();
        fd_java.write("\n\n\t/////" + filename + "\n");
        fd_as.write("\n\n\t\t/////" + filename + "\n");
        // E.g. "hud.skin.xml" gives "hud", which is used both as the constants' comment and as the
        // JSON file name.
        String filePrefix = filename.substring(0, filename.indexOf("."));

        String content = getFileAsString(file);

        Document doc = DocumentHelper.parseText(content);
        Element root = doc.getRootElement();

        List<Element> libraries = root.element("libraries").elements("library");

        for (Element library : libraries) {
            List<Element> scripts = library.elements("script");
            for (Element script : scripts) {
                String resName = script.attributeValue("name");
                // The constant name is the upper-cased script name while the value keeps the
                // original case; the file prefix goes into the trailing comment.
                defineString(resName.toUpperCase(), resName, filePrefix.toUpperCase());
                swfRes.add(resName);
            }
        }

        swf.put("res", swfRes);
        swf.put("file", filePrefix);
        jsonData.add(swf);
    }

    @Override
    void parse(String filename) throws Exception {
        Util.LOG(filename);
        String outfile = "IRes";
        openFile(outfile);

        jsonObject = new JSONObject();
        // Opened before any file is read, so the JSON file is truncated even if a later export
        // throws.
        jsonFile = new FileWriter(headerDir + "/guires.json");

        File file = new File(filename);
        File[] files = file.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".xml")) {
                    return true;
                }
                return false;
            }
        });

        for (int i = 0; i < files.length; ++i) {
            Util.LOG(files[i].getAbsolutePath());
            export(files[i]);
        }

        jsonObject.put("data", jsonData);
        jsonFile.write(jsonObject.toString(1));
        jsonFile.close();

        closeFile();
    }

    void defineString(String id, String nb, String comment) throws Exception {
        // Only the name is cleaned: spaces, slashes and hyphens become underscores, e.g.
        // "UI/MAIN-BTN" becomes UI_MAIN_BTN while the value stays "ui/main-btn".
        id = id.replaceAll(" ", "_");
        id = id.replaceAll("/", "_");
        id = id.replaceAll("-", "_");

        // Each constant is written to both outputs, as a Java static final String and as an
        // ActionScript static const.
        fd_java.write("\tpublic final static String " + id
                + " \t\t\t= \"" + nb + "\";//" + comment + "\n");
        fd_as.write("\t\tpublic static const " + id
                + ":String \t\t\t= \"" + nb + "\";//" + comment + "\n");
    }

}
