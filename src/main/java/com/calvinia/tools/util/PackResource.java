/*
 * Packs resource files listed in a plain-text configuration into an output tree, and writes
 * matching constants to DATA.as and DATA.js plus a data.json index. exec reads the options into
 * static settings and passes the configuration path to parse. parse opens the header writers,
 * builds top-level packages, subpackages and entries from words read by getWord, and calls pack on
 * each top-level package. pack loads each file, LZMA-compressing it through lzma.exe when asked,
 * writes it under outDir/rootDir, can bundle a package with 7z.exe, and appends constants and JSON
 * paths. The writers are static, so fileOpen must precede every pack and fileClose follow.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

class PackResource {
	static Vector s_Vector = new Vector();

	static void LOG(String message) {
		System.out.println(message);
	}

	static void ERR(String message) {
		System.err.println("ERROR :: " + message);
	}

	/**
	 * A package or subpackage from the configuration. Nesting stops at two levels because subpack
	 * and subzip are accepted only while isSub is false. packIndex is the position among siblings,
	 * and jsonPack holds either entry paths (plain packages) or the archive path (zip packages),
	 * with each subpackage's map nested under its name.
	 */
	class Package {
		String name, parentName;
		int packIndex, parentIndex, subPackIndex;
		boolean isSub, isZip;
		Vector<FFile> fileList;
		Vector<Package> subPackList;
		Map<String, Object> jsonPack = new HashMap<String, Object>();
		/**
		 * Sum of the numeric ver values of this package's own entries, filled by FFile.parse;
		 * subpackages keep their own sums. It becomes the ?ver= suffix of a zip package's archive
		 * path.
		 */
		int packVer;

		/**
		 * One entry declared by id: the source file name, its version string and, once load has
		 * run, its bytes.
		 */
		class FFile {
			String id;
			String ver = "0";
			String filename;
			String jsonFile;
			final int COMPRESS_NONE = 0;
			final int COMPRESS_LZMA = 1;
			final String strLZMA = "lzma".toLowerCase();
			int compression; // current file compression
			byte[] fileData;

			FFile(String _id) {
				this.id = _id;
				compression = COMPRESS_NONE;
				fileData = null;
			}

			String strFile = "file".toLowerCase();
			String strCompression = "compress".toLowerCase();
			String strVer = "ver".toLowerCase();

			/**
			 * Consumes file, compress and ver keywords, each followed by one value word, and
			 * returns the first other word so the caller can treat it as its next keyword. A later
			 * file or compress overwrites the name. ver 3 on one entry and ver 4 on another add 7
			 * to both packVer and totalVersion; a non-numeric ver is kept as text but adds
			 * nothing.
			 */
			String parse(BufferedReader in) throws Exception {
				String s = null;
				while (in.ready()) {
					s = getWord(in);
					if (s.equals(strFile)) {
						filename = getWord(in);
						compression = COMPRESS_NONE;
					} else if (s.equals(strCompression)) {
						filename = getWord(in);
						compression = COMPRESS_LZMA;
					} else if (s.equals(strVer)) {
						ver = getWord(in);
						try{
							totalVersion += Integer.parseInt(ver);
							packVer += Integer.parseInt(ver);
						}catch(Exception e){}
					} else {
						return s;
					}
				}
				return s;
			}

			// load the associated data
			void load() throws Exception {
				fileData = null;
				FileInputStream fd_dataIn = null;

				// A missing name or the word dummy gives an empty entry, which still gets its
				// constants and a zero-byte output file.
				if (filename == null || filename.equalsIgnoreCase("dummy")) {
					fileData = new byte[0];
					return;
				}

				// Paths are joined with "/" throughout.
				String fullFileName = inDir + "/" + filename;

				// compression
				if (compression == COMPRESS_LZMA) {
					// Compression requires compressorDir/lzma.exe; without it the usage text is
					// printed and the run exits with status 1.
					File fTest = new File(compressorDir + "/lzma.exe");
					if (!fTest.exists()) {
						ERR("Cant find lzma.exe");
						printHelp();
						System.exit(1);
						return;
					}

					try {
						// An existing .lzma beside the source is reused as is, so a changed source
						// is compressed again only after that file is removed.
						fTest = new File(fullFileName + ".lzma");
						if (!fTest.exists()) {
							Process p = Runtime
									.getRuntime()
									.exec(new String[] { compressorDir + "/lzma.exe", "e",
											fullFileName, fullFileName + ".lzma" });
							// A failed run leaves no .lzma file.
							if (p.waitFor() != 0) {
								fTest.delete();
								throw new Exception("lzma.exe failed");
							}
						}
						// compressed done, update data fullFileName
						fullFileName += ".lzma";
					} catch (Exception e) {
						ERR("file compression failed : " + fullFileName);
						System.exit(1);
						return;
					}
				}

				try {
					fd_dataIn = new FileInputStream(fullFileName);
				} catch (Exception e) {
					ERR("file not found:" + fullFileName);
					System.exit(1);
					return;
				}

				// available() is taken as the whole file length; a read returning fewer bytes ends
				// the run instead of storing partial data.
				int fileSize = fd_dataIn.available();
				fileData = new byte[fileSize];
				int dataread = fd_dataIn.read(fileData, 0, fileSize);
				if (dataread != fileSize) {
					ERR("fatal error, change method to read whole file");
					System.exit(1);
				}
				fd_dataIn.close();
			}

			int getSize() {
				if (fileData == null)
					return 0;
				return fileData.length;
			}

			byte[] getData() {
				return fileData;
			}

			/**
			 * Builds the data.json path from rootDir, the package directory, the stored entry name
			 * and the version, e.g. rootDir res, directory 0/2, entry 5 and ver 3 give
			 * res/0/2/5?ver=3.
			 */
			public void createJsonData(String packfileName, String entryFile) {
				this.jsonFile = rootDir + "/" + packfileName + "/" + entryFile + "?ver=" + this.ver;
			}

		}

		/**
		 * Cursors for the entry and subpackage most recently created, shared by parse and pack.
		 */
		FFile curFile = null;
		Package curSubPack = null;
		/**
		 * _parentName and _parentIndex matter only when _isSub is true; top-level packages get
		 * null and -1.
		 */
		Package(String _name, int _id, boolean _isSub, String _parentName,
				int _parentIndex, boolean _isZip) {
			name = _name;
			packIndex = _id;
			fileList = new Vector<FFile>();
			subPackList = new Vector<Package>();
			subPackIndex = 0;
			isSub = _isSub;
			parentName = _parentName;
			parentIndex = _parentIndex;
			isZip = _isZip;
		}

		final int MAX_NUMBER_OF_SUBPACK = 255;
		String strId = "id".toLowerCase();
		String strSubPack = "subPack".toLowerCase();
		String strSubZip = "subZip".toLowerCase();

		/**
		 * Reads a package body: subpack or subzip opens a child whose parse returns the word that
		 * ended it, and id starts an entry; any other word ends this package and goes back to the
		 * caller. A subpack met inside a subpackage is therefore handed to the parent and opened
		 * as a sibling. Matching ignores case only because getWord lowercases every word, names
		 * and ids included.
		 */
		String parse(BufferedReader in) throws Exception {
			String s = null;
			while (in.ready()) {
				// s may already hold the word a child parse returned, which must be tested before
				// a new one is read.
				if (s == null)
					s = getWord(in);

				if (s.equals(strSubPack) && !this.isSub) {
					s = getWord(in);
					curSubPack = new Package(s, subPackIndex++, true, name,
							packIndex, false);
					subPackList.add(curSubPack);
					s = curSubPack.parse(in);
				} else if (s.equals(strSubZip) && !this.isSub) {
					s = getWord(in);
					curSubPack = new Package(s, subPackIndex++, true, name,
							packIndex, true);
					subPackList.add(curSubPack);
					s = curSubPack.parse(in);
				} else if (s.equals(strId)) {
					s = getWord(in);
					curFile = new FFile(s);
					fileList.add(curFile);

					// parse file
					s = curFile.parse(in);
				} else {
					return s;
				}
			}
			return s;
		}

		/**
		 * Writes this package's PACK_ constant, packs every subpackage, then stores each entry and
		 * its constant, and ends with MAX. Subpackages take indexes 0 to nbPackData-1 and entries
		 * follow, so with 2 subpackages and 3 entries rename mode stores the entries as 2, 3 and 4
		 * and MAX is 5. Because of this order, a subpackage's constants sit between its parent's
		 * PACK_ line and the parent's entries.
		 */
		void pack() throws Exception {

			// load all data into memory
			int i;
			// Every entry is loaded before any output, so a missing source ends the run before
			// this package writes its directory or constants.
			if (fileList.size() > 0) {
				for (i = 0; i < fileList.size(); i++) {
					curFile = fileList.get(i);
					curFile.load();
				}
			}

			// create/store data
			FileOutputStream fd_dataOut = null;
			File dir;
			// Rename mode names directories by index, otherwise by configured name, and
			// subpackages sit inside the parent's directory, e.g. outDir/rootDir/0/1 or
			// outDir/rootDir/gui/icons. A zip package's archive path ends in a segment equal to
			// its directory name.
			if (isSub) {
				if (isRename) {
					fileNewPackage(parentName + "_" + name, String
							.valueOf(packIndex), isSub, isZip);
					dir = new File(outDir + "/" + rootDir + "/" +
							parentIndex + "/" +
							packIndex);
					if(isZip)
						jsonPack.put(this.name, rootDir + "/" + parentIndex + "/" + packIndex + "/" + packIndex + "?ver=" + this.packVer);
				} else {
					fileNewPackage(parentName + "_" + name, name, isSub, isZip);
					dir = new File(outDir + "/" + rootDir + "/" +
							parentName + "/" +
							name);
					if(isZip)
						jsonPack.put(this.name, rootDir + "/" + parentName + "/" + name + "/" + name + "?ver=" + this.packVer);
				}
			} else {
				if (isRename) {
					fileNewPackage(name, String.valueOf(packIndex), isSub, isZip);
					dir = new File(outDir + "/" + rootDir + "/" +
					packIndex);
					if(isZip)
						jsonPack.put(this.name, rootDir + "/" + packIndex + "/" + packIndex + "?ver=" + this.packVer);
				} else {
					fileNewPackage(name, name, isSub, isZip);
					dir = new File(outDir + "/" + rootDir + "/" +
					name);
					if(isZip)
						jsonPack.put(this.name, rootDir + "/" + name + "/" + name + "?ver=" + this.packVer);
				}
			}
			// check directory

			if (!dir.exists() || !dir.isDirectory())
				dir.mkdirs();

			// pack each subpackage into this package
			int nbPackData = subPackList.size();
			for (i = 0; i < nbPackData; i++) {
				Package curPack = subPackList.get(i);
				// create independent pack
				curPack.pack();
				// The child's map, filled by its own pack, is nested under its name.
				this.jsonPack.put(curPack.name, curPack.jsonPack);
			}

			if (!isSub) {
				interfaceFile.write("\n");
				interfaceJsFile.write("\n");
			}
			// pack each data of this package
			int nbFileData = fileList.size();
			for (i = 0; i < nbFileData; i++) {
				curFile = fileList.get(i);
				if (isSub) {
					if (isRename) {

						// file entry
						fileNewEntry(parentName + "_" + name, curFile.id,
								String.valueOf(nbPackData + i));
						curFile.createJsonData(parentIndex + "/" + packIndex, String.valueOf(nbPackData + i));
					} else {

						// file entry
						fileNewEntry(parentName + "_" + name, curFile.id,
								curFile.id);
						curFile.createJsonData(parentName + "/" + name , curFile.id);
					}
				} else {
					if (isRename) {

						// file entry
						fileNewEntry(name, curFile.id, String
								.valueOf(nbPackData + i));
						curFile.createJsonData(String.valueOf(packIndex), String.valueOf(nbPackData + i));

					} else {

						// file entry
						fileNewEntry(name, curFile.id, curFile.id);
						curFile.createJsonData(name, curFile.id);
					}
				}

				// A zip package lists only its archive in JSON, so entry paths are left out.
				if (!this.isZip)
					this.jsonPack.put(curFile.id, curFile.jsonFile);

				// Same path as the one given to createJsonData, with outDir in front and no
				// version query.
				String filename;
				if (isSub) {
					if (isRename) {
						filename = outDir + "/" + rootDir + "/" + parentIndex + "/" + packIndex + "/" + (nbPackData + i);
					} else {
						filename = outDir + "/" + rootDir + "/" + parentName  + "/" + name + "/" + curFile.id;
					}
				} else {
					if (isRename) {
						filename = outDir + "/" + rootDir + "/" + packIndex
								+ "/" + (nbPackData + i);
					} else {
						filename = outDir + "/" + rootDir + "/" + name
								+ "/" + curFile.id;
					}
				}

				// save data
				try {
					fd_dataOut = new FileOutputStream(filename);
				} catch (Exception e) {
					ERR("fatal error, cannot create output file:" + filename);
					System.exit(1);
				}
				if (fd_dataOut == null) {
					ERR("fatal error, cannot create output file:" + filename);
					System.exit(1);
				}
				fd_dataOut.write(curFile.getData());
				fd_dataOut.close();
			}
			
			// zip the files, then delete individual files; in rename mode the zip and its files
			// take index names as well
			if(isZip) {
				// 7z.exe gets the archive path and then each stored entry in order; on success the
				// entries are deleted and the .zip loses its extension, leaving one file named
				// like the directory, as recorded in jsonPack.
				String outPath = dir + "/";
				String zipName = isRename ? String.valueOf(packIndex) : name;
				
				Vector<String> makeZip = new Vector<String>();
				makeZip.add(compressorDir + "/7z.exe");
				makeZip.add("a");
				makeZip.add(outPath + zipName + ".zip");
				
				for(i = 0; i < nbFileData; i++) {
					makeZip.add(outPath + (isRename ? String.valueOf(nbPackData + i) : fileList.get(i).id));
				}
				
				// The archiver's output goes to this tool's own, and the files stay if it fails.
				Process p =
					new ProcessBuilder(makeZip).inheritIO().start();
				if (p.waitFor() != 0) {
					ERR("zip failed : " + outPath + zipName);
					System.exit(1);
				}
				
				File file = null;
				for(i = 0; i < nbFileData; i++) {
					file = new File(makeZip.get(3 + i));	// after "7z.exe a <zip>"
					file.delete();
				}
				
				file = new File(outPath + zipName + ".zip");
				file.renameTo(new File(outPath + zipName));
			}

			// MAX is subpackages plus entries, the first index this package does not use.
			if (isSub) {
				// number of data entries in this package
				fileNewEntry(parentName + "_" + name, "MAX", String
						.valueOf(nbPackData + nbFileData));
			} else {
				// number of data entries in this package
				fileNewEntry(name, "MAX", String.valueOf(nbPackData
						+ nbFileData));
			}
		}

	}

	/**
	 * Defaults are the working directory; exec turns all of these except rootDir into absolute
	 * paths.
	 */
	static String outDir = "./";
	static String headerDir = "./";
	static String inDir = "./";
	static String compressorDir = "./";
	
	/**
	 * Used verbatim as a path segment under outDir, in the ROOT constants and in every JSON path.
	 */
	static String rootDir = "./";
	static String projectName = "project";

	String getPath(String path) throws Exception {
		File dir = new File(path);
		return dir.getAbsolutePath();
	}

	/**
	 * Most failures call System.exit inside exec or parse, so this catch only logs what escapes
	 * them.
	 */
	public static void main(String[] args) {
		try {
			PackResource m = new PackResource();
			m.exec(args);
		} catch (Exception e) {
			LOG("error while executing :" + e);
		}
	}

	void printHelp() {
		LOG("usage:");
		LOG("    java packFile -d <outdir> -i <indir> -h <headerdir> -c <compressordir> confFile");
		LOG("      outdir    : output directory for the packaged data");
		LOG("      indir     : input directory (where to find the data to package)");
		LOG("      headerdir : output directory for header(src) files");
		LOG("      conFfile  : configuration file for packaging");
		LOG(" compressordir  : where can we find lzma.exe tool.");
	}

	/**
	 * An option takes the following argument as its value; one given as the last argument falls to
	 * the file-name branch. Every other argument is taken as the configuration path, so the last
	 * one wins. -rn takes no value and switches all output to index naming. All options are read
	 * before parse runs, so their order does not matter.
	 */
	void exec(String[] args) {
		try {
			if (args.length == 0) {
				printHelp();
				return;
			}

			// parse command line
			int i;
			String iniFilename = null;
			for (i = 0; i < args.length; i++) {
				if (args[i].compareToIgnoreCase("-d") == 0
						&& i + 1 < args.length) {
					outDir = args[i + 1];
					outDir = getPath(outDir);
					i++;
				} else if (args[i].compareToIgnoreCase("-i") == 0
						&& i + 1 < args.length) {
					inDir = args[i + 1];
					inDir = getPath(inDir);
					i++;
				} else if (args[i].compareToIgnoreCase("-h") == 0
						&& i + 1 < args.length) {
					headerDir = args[i + 1];
					headerDir = getPath(headerDir);
					i++;
				} else if (args[i].compareToIgnoreCase("-c") == 0
						&& i + 1 < args.length) {
					compressorDir = args[i + 1];
					compressorDir = getPath(compressorDir);
					i++;
				} else if (args[i].compareToIgnoreCase("-p") == 0
						&& i + 1 < args.length) {
					projectName = args[i + 1];
					i++;
				} else if (args[i].compareToIgnoreCase("-rn") == 0) {
					isRename = true;
				} else if (args[i].compareToIgnoreCase("-r") == 0
						&& i + 1 < args.length) {	// absolute root directory for the files
					rootDir = args[i + 1];
					i++;
				} else {
					iniFilename = new String(args[i]);
					iniFilename = getPath(iniFilename);
				}
			}
			if (iniFilename != null) {
				parse(iniFilename);
			} else {
				ERR("no data file to parse");
			}
		} catch (Exception e) {
			LOG("ERROR::" + e);
			System.exit(1);
		}
	}

	// interface file form the data
	static boolean isRename = false;
	/**
	 * Opened by fileOpen and written by every package through the static helpers.
	 */
	static FileWriter logFile;
	static FileWriter jsonFile;
	static FileWriter interfaceFile;
	static FileWriter interfaceJsFile;
	static JSONObject jsonData;


	/**
	 * Creates the log beside the configuration and data.json, DATA.as and DATA.js in headerDir,
	 * overwriting existing files, and writes the DATA class opening and ROOT constants. DATA.as
	 * stays open until fileClose adds its closing braces.
	 */
	static void fileOpen(String inFile) throws Exception {
		// open log file
		logFile = new FileWriter(inFile + ".log");
		jsonFile = new FileWriter(headerDir + "/" + "data.json");
		jsonData = new JSONObject();

		interfaceFile = new FileWriter(headerDir + "/" + "DATA.as");
		interfaceFile
				.write("// this file was created by the data exporter (packResource)\n");
		interfaceFile.write("package " + projectName);
		interfaceFile.write("\n{\n");
		interfaceFile.write("\tpublic class DATA \n");
		interfaceFile.write("\t{\n");

		interfaceFile
				.write("\t\tpublic static const ROOT:String \t\t\t= \"" + rootDir + "\";\n");
		
		interfaceJsFile = new FileWriter(headerDir + "/" + "DATA.js");
		interfaceJsFile
				.write("// this file was created by the data exporter (packResource)\n");
		interfaceJsFile.write("var DATA = {};\n\n");
		interfaceJsFile.write("DATA.ROOT = \"" + rootDir + "\";\n");
	}

	/**
	 * Closing flushes the writers, so data.json and the header files are complete only after this
	 * runs; parse reaches it only when reading and packing succeed.
	 */
	static void fileClose() throws Exception {
		// close log file
		if (logFile != null) {
			logFile.close();
		}
		if(jsonFile != null) {
			jsonFile.close();
		}
		// close interface file
		if (interfaceFile != null) {
			interfaceFile.write("\t}\n");
			interfaceFile.write("}\n");
			interfaceFile.close();
		}
		if (interfaceJsFile != null) {
			interfaceJsFile.close();
		}

	}

	static void fileLog(String s) throws Exception {
		if (logFile != null) {
			logFile.write(s + "\n");
		}
	}

	/**
	 * Writes the upper-cased PACK_ constant: an int index in rename mode, otherwise the quoted
	 * directory name plus an equal ZIP_ constant for zip packages. Top-level packages get a
	 * separator before it, subpackages a blank line after. Subpackage names arrive as
	 * parent_child, so icons inside gui gives PACK_GUI_ICONS.
	 */
	static void fileNewPackage(String packageName, String packageFileName,
			boolean isSub, boolean isZip) throws Exception {
		// interface file
		packageName = packageName.toUpperCase();
		interfaceFile.write("\n");
		interfaceJsFile.write("\n");
		
		if(!isSub) {
			interfaceFile.write("\t\t//--------------------------------------------------------------------------\n");
			interfaceJsFile.write("\t\t//--------------------------------------------------------------------------\n");
		}
		
		if (isRename) {
			interfaceFile
					.write("\t\tpublic static const PACK_" + packageName
							+ ":int \t\t\t= " + packageFileName
							+ ";\n");

			interfaceJsFile.write("DATA.PACK_" + packageName
					+ " = " + packageFileName + ";\n");
		} else {
			interfaceFile
					.write("\t\tpublic static const PACK_" + packageName
							+ ":String \t\t\t= \"" + packageFileName
							+ "\";\n");

			interfaceJsFile.write("DATA.PACK_" + packageName
					+ " = \"" + packageFileName + "\";\n");
			
			if(isZip) {
				interfaceFile.write("\t\tpublic static const ZIP_" + packageName
						+ ":String \t\t\t= \"" + packageFileName
						+ "\";\n");

				interfaceJsFile.write("DATA.ZIP_" + packageName
						+ " = \"" + packageFileName + "\";\n");
			}
		}
		
		if(isSub) {
			interfaceFile.write("\n");
			interfaceJsFile.write("\n");
		}
	}

	/**
	 * Emits PACKAGE_ENTRY in both header files, e.g. package gui, entry logo and value 3 give
	 * GUI_LOGO = 3 in rename mode, and value logo gives GUI_LOGO = "logo" otherwise.
	 */
	static void fileNewEntry(String packageName, String entryName, String value)
			throws Exception {
		packageName = packageName.toUpperCase();
		entryName = entryName.toUpperCase();

		if (isRename) {

			interfaceFile.write("\t\tpublic static const " + packageName
					+ "_" + entryName + ":int \t\t\t= " + value + ";\n");

			interfaceJsFile.write("DATA." + packageName
					+ "_" + entryName + " = " + value + ";\n");
		} else {

			interfaceFile.write("\t\tpublic static const " + packageName
					+ "_" + entryName + ":String \t\t\t= \"" + value + "\";\n");

			interfaceJsFile.write("DATA." + packageName
					+ "_" + entryName + " = \"" + value + "\";\n");
		}

	}

	// parsing files expression
	String strPackage = "package".toLowerCase();
	String strZip =  "zip".toLowerCase();
	
	Vector packageList = null;
	Package currentPack = null;

	// read a word from the file
	// dont care with relative position in file
	static String getWord(BufferedReader in) throws Exception {
		String out = new String("");
		char car[] = new char[2];
		boolean buffered = false;
		while (in.ready()) {
			if (buffered) {
				// get char from buffer
				car[0] = car[1];
				buffered = false;
			} else {
				// get char from file
				car[0] = (char) in.read();
			}

			if (car[0] == '/') {
				car[1] = (char) in.read();
				if (car[1] == '/') {
					// this is a comment, exit current line
					in.readLine();
					if (out.length() == 0)
						continue;
					else
						return out.toLowerCase();
				} else {
					buffered = true;
				}
			}
			if (car[0] == ' ' || car[0] == '\t' || car[0] == '\n'
					|| car[0] == '\r' || car[0] == ':') {
				// space

				if (out.length() != 0) // already found some data
					return out.toLowerCase();

			} else {
				out += car[0];
				out = out.trim();
			}
		}
		return out.toLowerCase();
	}

	// parse and execute
	private long totalVersion = 0;
	/**
	 * Top-level words other than package/zip are skipped. Any exception during parsing or packing
	 * is reported and stops the run.
	 */
	void parse(String inFile) throws Exception {
		fileOpen(inFile);
		int i;
		try {
			String s = null;

			BufferedReader in = new BufferedReader(new FileReader(inFile));

			packageList = new Vector();

			int packageCounter = 0;
			while (in.ready()) {
				if (s == null)
					s = getWord(in);

				if (s.equals(strPackage)) {
					s = getWord(in);
					currentPack = new Package(s, packageCounter++, false, null,
							-1, false);
					packageList.add(currentPack);

					s = currentPack.parse(in);
				} else if (s.equals(strZip)) {
					s = getWord(in);
					currentPack = new Package(s, packageCounter++, false, null,
							-1, true);
					packageList.add(currentPack);

					s = currentPack.parse(in);
				} else {
					s = null;
				}

			}
			in.close();

			// data.json becomes {version, data}, with data mapping each top-level package name to
			// its jsonPack; a plain package gui with entry logo and no ver gives data.gui.logo =
			// rootDir/gui/logo?ver=0 when names are kept.
			Map<String, Map> jsonRes = new HashMap<String, Map>();
			// create package files
			int nbPack = packageList.size();
			for (i = 0; i < nbPack; i++) {
				currentPack = (Package) packageList.get(i);
				currentPack.pack();
				jsonRes.put(currentPack.name, currentPack.jsonPack);
			}
			
			
			this.jsonData.put("version", this.totalVersion);
			this.jsonData.put("data", jsonRes);
			// toString(1) indents each nesting level by one space.
			this.jsonFile.write(this.jsonData.toString(1));

		} catch (Exception e) {
			ERR("error while parsing/processing :: " + e);
			System.exit(1);
		}

		fileClose();
	}
	
}
