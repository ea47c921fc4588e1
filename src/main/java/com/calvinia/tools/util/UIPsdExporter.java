/*
 * Reads every .psd file in the input directory as XML and turns each script name listed under its
 * libraries into a string constant, written in a Java form to fd_java and an ActionScript form to
 * fd_as (writers inherited from AExport), plus a JSON index. exec reads the -i and -h directory
 * flags and calls parse. parse calls openFile("IGui") before any export, runs export on each file,
 * then writes guimain.json and calls closeFile. export adds one {res, file} map per file to the
 * shared jsonData list, so guimain.json lists the files in listing order.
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

/**
 * create GUI define file and json file  from psd for use for client
 */
public class UIPsdExporter extends AExport {

	/**
	 * Collects one map per exported file; parse wraps it as the "data" array.
	 */
	List jsonData = new ArrayList();
	FileWriter jsonFile;
	JSONObject jsonObject;

	@Override
	void exec(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if ((args[i].compareToIgnoreCase("-i") == 0)
					&& ((i+1) < args.length) ) {
				inDir = args[i + 1];
				// Each directory gets a trailing "/" so file names can be appended directly.
				if(!inDir.endsWith("/")){
					inDir += "/";
				}
				// Skips the consumed value; a flag given last with no value after it is ignored.
				i++;
			} else if ((args[i].compareToIgnoreCase("-h") == 0)
					&& ((i+1) < args.length) ) {
				headerDir = args[i + 1];
				if(!headerDir.endsWith("/")){
					headerDir += "/";
				}
				i++;
			}
		}

		if (inDir != null) {
			parse(inDir);
		}else{
			Util.ERR("no data file to parse");
		}
	}
	void export(File file) throws Exception{
		HashMap<String, Object> swf = new HashMap<String, Object>();
		List swfRes = new ArrayList();
		
		String filename = file.getName();
		fd_java.write("\n\n\t/////"+filename+"\n");
		fd_as.write("\n\n\t\t/////"+filename+"\n");
		// Text before the first dot, e.g. "Main.ui.psd" gives "Main"; it becomes the JSON "file"
		// value and, upper-cased, each constant's trailing comment.
		String filePrefix = filename.substring(0,filename.indexOf("."));
		String content = getFileAsString(file);
		Document doc = DocumentHelper.parseText(content); 
		Element root = doc.getRootElement();
		Element library = root.element("libraries");
		List<Element> libraries = library.elements("library");
		for (Element l : libraries) {
			List<Element> scripts = l.elements("script");
			for (Element script:scripts) {				
				String name = script.attributeValue("name");
				defineString(name.toUpperCase(),name,filePrefix.toUpperCase());
				swfRes.add(name);
			}
		}
		swf.put("res", swfRes);
		swf.put("file", filePrefix);
		jsonData.add(swf);
	}
	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);
		openFile("IGui");
		
		jsonObject = new JSONObject();	
		jsonFile = new FileWriter(headerDir+"/guimain.json");
				
		File file = new File(filename);
		File[] files = file.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if(name.endsWith(".psd")){
					return true;
				}else{
					return false;
				}
			}
			
		});
		for(int i=0;i<files.length;i++){
			Util.LOG(files[i].getAbsolutePath());
			export(files[i]);
		}
		
		jsonObject.put("data", jsonData);
		jsonFile.write(jsonObject.toString(1));	
		jsonFile.close();

		closeFile();
	}
	void defineString(String id,String name,String comment) throws Exception{	
		// Spaces, slashes and hyphens become underscores, e.g. "MAIN PANEL/BTN-OK" gives
		// "MAIN_PANEL_BTN_OK", while the unchanged name stays as the value.
		id = id.replaceAll(" ","_");
		id = id.replaceAll("/","_");
		id = id.replaceAll("-","_");
		
		fd_java.write("\tpublic final static String "+ id+ " \t\t\t= "+ "\""+name+"\";//"+comment+"\n");
		fd_as.write("\t\tpublic static const "+ id+ ":String \t\t\t= "+ "\""+name+"\";//"+comment+"\n");
	}
}
