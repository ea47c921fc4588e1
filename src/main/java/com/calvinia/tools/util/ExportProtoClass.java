/*
 * Generates ActionScript message classes from protocol records. Records come from a JSON array
 * fetched from the -url address, or otherwise from the row elements of the XML file named by -i.
 * Each record with kind "1" and del other than "1" goes to exportClassFile, which fills the string
 * templates below through fill. That method writes a request, a response and two proto base
 * classes under the -h directory, then appends one registration line to MsgClassCreater.as. export
 * writes the head template to mngFile before the first record and the end template after the last,
 * so exportClassFile must only run between them.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportProtoClass extends AExport {
	FileWriter classFile;
	FileWriter mngFile;
	String framework;		//framework pkg
	String url;

	@Override
	void exec(String[] args) throws Exception {
		// -i and -h gain a trailing "/". -p supplies the value for PACKAGE, -f the value for
		// FRAMEWORK, and -url the address tried before the file.
		for (int i = 0; i < args.length; i++) {
			if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
				inDir = args[i + 1];
				if (!inDir.endsWith("/")) {
					inDir = inDir + "/";
				}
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
			} else if (args[i].compareToIgnoreCase("-f") == 0 && i + 1 < args.length) {
				framework = args[i + 1];
				i++;
			} else if(args[i].compareToIgnoreCase("-url")==0 && i + 1 < args.length) {
				url = args[i + 1];
				i++;
			}

		}

		if (inDir != null) {
			parse(inDir);
		} else {
			Util.ERR("no data file to parse");
		}
	}

	/**
	 * Templates for generated code. fill replaces the tokens PACKAGE, FRAMEWORK, mark, type, Mark
	 * and Type case-sensitively, so MARK and TYPE stay as they are.
	 */
	private String irequest = "\n\n"+
			"package PACKAGE.proto\n"+
			"{\n" +
			"\timport PACKAGE.CMessage\n" +
			"\n" +
			"\tpublic class IMarkTypeRequest extends CMessage\n" +
			"\t{\n" +
			"\t\tpublic function IMarkTypeRequest()\n" +
			"\t\t{\n" +
			"\t\t\tsuper(MARK, TYPE);\n" +
			"\t\t}\n" +
			"\t\t\n" +
			"\t\tpublic static const MARK:String = \"mark\";\n" +
			"\t\tpublic static const TYPE:String = \"type\";\n" +
			"\t}\n" +
			"}";

	private String request = "package PACKAGE\n"+
			"{\n" +
			"\timport PACKAGE.proto.IMarkTypeRequest\n" +
			"\n" +
			"\tpublic class MarkTypeRequest extends IMarkTypeRequest\n" +
			"\t{\n" +
			"\t\tpublic function MarkTypeRequest()\n" +
			"\t\t{\n" +
			"\t\t\tsuper();\n" +
			"\t\t}\n" +
			"\t\t\n" +
			"\t\toverride public function writeJson():void\n" +
			"\t\t{//\u7035\ufffdinfo\u6769\ufffd\u741b\ufffd\ufffd\ufffd\ufffd\u6d63\ufffd\n" +
			"\t\t}\n" +
			"\t}\n" +
			"}";

	private String iresponse = "\n\n"+
			"package PACKAGE.proto\n"+
			"{\n" +
			"\timport PACKAGE.CMessage\n" +
			"\n" +
			"\tpublic class IMarkTypeResponse extends CMessage\n" +
			"\t{\n" +
			"\t\tpublic function IMarkTypeResponse()\n" +
			"\t\t{\n" +
			"\t\t\tsuper(MARK, TYPE);\n" +
			"\t\t}\n" +
			"\n" +
			"\t\tpublic static const MARK:String = \"mark\";\n" +
			"\t\tpublic static const TYPE:String = \"type\";\n" +
			"\t}\n" +
			"}";

	private String response = "package PACKAGE\n"+
			"{\n" +
			"\timport PACKAGE.proto.IMarkTypeResponse\n" +
			"\timport FRAMEWORK.framework.util.Validator;\n" +
			"\n" +
			"\tpublic class MarkTypeResponse extends IMarkTypeResponse\n" +
			"\t{\n" +
			"\t\tpublic function MarkTypeResponse()\n" +
			"\t\t{\n" +
			"\t\t\tsuper();\n" +
			"\t\t}\n" +
			"\n" +
			"\t\toverride public function parseJson():void\n" +
			"\t\t{//\u7035\ufffdinfo\u6769\ufffd\u741b\ufffd\ufffd\ufffd\ufffd\u6d63\ufffd\n" +
			"\t\t}\n" +
			"\n" +
			"\t\toverride public function excute():void\n" +
			"\t\t{\n" +
			"\t\t}\n" +
			"\t}\n" +
			"}";

	/**
	 * Per-field snippets in which NAME becomes each key of a request or response JSON object.
	 * define declares a field, write copies it into info, and parse copies it back only when
	 * Validator finds it non-empty.
	 */
	private String define = "\n" +
			"\t\tpublic var NAME:String = null;";
	private String write = "\n" +
			"\t\t\tinfo.NAME = NAME;";
	private String parse = "\n" +
			"\t\t\tif(!Validator.checkObjectEmpty(info.NAME))\n" +
			"\t\t\t\tNAME = info.NAME;";

	/**
	 * Head and end of MsgClassCreater.as; each record adds one line between them.
	 */
	private String classCreaterHead = "package PACKAGE\n" +
			"{\n" +
			"\timport PACKAGE.proto.*;\n" +
			"\timport flash.utils.Dictionary;\n" +
			"\n" +
			"\tpublic class MsgClassCreater\n" +
			"\t{\n" +
			"\t\tpublic static function create(msgClasses: Dictionary):void\n" +
			"\t\t{\n";

	private String classCreaterEnd = "\t\t}\n" +
			"\t}\n" +
			"}";

	String manager;

	/**
	 * Holds the last parsed description; the request and then the response are each parsed into
	 * this one field.
	 */
	JSONObject reqJson;

	void export(File file) throws Exception {
		StringBuffer conBuff = new StringBuffer();

		// Data from -url takes precedence. A failed fetch is reported and drops what it read, so the
		// local file is used. readLine drops line breaks, and the reader decodes with the
		// platform default charset.
		if(url != null && !url.equals("")) {
			try {
				URL url;
				url = new URL(this.url);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String lines = "";
				System.out.println(" ============================= ");
				System.out.println(" Contents of get request ");
				System.out.println(" ============================= ");
				while ((lines = reader.readLine()) != null) {
					System.out.println(lines);
					conBuff.append(lines);
				}
				reader.close();
				// Disconnect the connection
				connection.disconnect();
			} catch (Exception e) {
				System.out.println(" Read Protocol Data From Database Error!");
				conBuff.setLength(0);
			}
		}

		// MsgClassCreater.as is opened before any record is read, because exportClassFile appends
		// to mngFile for each record.
		mngFile = new FileWriter(headerDir + "/MsgClassCreater.as");
		classCreaterHead = classCreaterHead.replaceAll("PACKAGE", packageDir);
		mngFile.write(classCreaterHead);

		String mark="";
		String type="";
		String descReq="";
		String descResp="";
		String describe="";
		String del="";
		String kind="";

		//解析从数据库读取的协议数据
		if(conBuff.length() > 0) {
			// The fetched text must be a JSON array, otherwise the JSONArray constructor throws
			// out of export.
			JSONArray jsonArray=new JSONArray(conBuff.toString());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);   ////遍历jsonarray数组，把每一个对象转成json对象

				// kind is checked before del, so a record of another kind is skipped even when it
				// has no del key.
				kind = jsonObj.getString("kind");
				if (!kind.equals("1"))
					continue;

				del = jsonObj.getString("del");
				if (del.equals("1"))
					continue;

				// getString throws when a kept record lacks module, command, request, response or
				// describe_data.
				mark = jsonObj.getString("module");
				type = jsonObj.getString("command");
				descReq = jsonObj.getString("request");
				descResp = jsonObj.getString("response");
				describe = jsonObj.getString("describe_data");

				exportClassFile(mark, type, describe, descReq, descResp);
			}
		} else {
			//解析本地协议文件
			String content = getFileAsString(file);
			// external entities and DTDs are not resolved
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = saxReader.read(new StringReader(content));
			Element root = doc.getRootElement();

			List<Element> rows = root.elements("row");

			for (Element row : rows) {
				// elementTextTrim returns null for a missing child, so a row without kind, or a
				// kept row without del, throws at the equals call.
				kind = row.elementTextTrim("kind");
				if (!kind.equals("1"))
					continue;

				del = row.elementTextTrim("del");
				if (del.equals("1"))
					continue;

				mark = row.elementTextTrim("module");
				type = row.elementTextTrim("command");
				descReq = row.elementTextTrim("request");
				descResp = row.elementTextTrim("response");
				describe = row.elementTextTrim("describe_data");

				exportClassFile(mark, type, describe, descReq, descResp);
			}
		}

		mngFile.write(classCreaterEnd);
		mngFile.close();
	}

	void exportClassFile(String mark, String type, String describe,
						 String descReq, String descResp) throws IOException {
		StringBuffer strDefine = new StringBuffer();
		StringBuffer strWrite = new StringBuffer();
		// Capitalizes the first letter: mark "user" and type "login" give UserLoginRequest.as,
		// UserLoginResponse.as, proto/IUserLoginRequest.as and proto/IUserLoginResponse.as. An
		// empty mark or type throws here.
		String bMark = mark.substring(0, 1).toUpperCase() + mark.substring(1);
		String bType = type.substring(0, 1).toUpperCase() + type.substring(1);
		// Each output file is opened, written and closed before the next one, and FileWriter
		// replaces any existing file of that name.
		classFile = new FileWriter(headerDir + "/" + bMark + bType + "Request.as");

		String curRequest = request;
		// All tokens are replaced in one pass, so a value holding a token, such as command
		// "getType", is not rewritten again.
		curRequest = fill(curRequest, mark, type, bMark, bType);
		classFile.write(curRequest);
		classFile.write(strDefine.toString());
		classFile.write(strWrite.toString());
		classFile.close();

		classFile = new FileWriter(headerDir + "/" + bMark + bType + "Response.as");
		String curResponse = response;
		curResponse = fill(curResponse, mark, type, bMark, bType);
		classFile.write(curResponse);
		classFile.write(strDefine.toString());
		classFile.write(strWrite.toString());
		classFile.close();

		classFile = new FileWriter(headerDir + "/proto/I" + bMark + bType + "Request.as");
		curRequest = irequest;
		curRequest = fill(curRequest, mark, type, bMark, bType);
		// The proto file begins with describe and then the request description, each in its own
		// comment block, ahead of the class.
		classFile.write("/*\n");
		classFile.write(describe);
		classFile.write("\n*/\n\n/*\n");
		try {
			reqJson = new JSONObject(descReq);
			classFile.write(reqJson.toString(1));   //jsonobj对象转成字符串，缩进为1

			strDefine = new StringBuffer();
			strWrite = new StringBuffer();
			strDefine.append("\n\n/*");
			strWrite.append("\n\n");
			for(Iterator<String> iter = reqJson.keys();iter.hasNext();) {
				String vName = iter.next();
				strDefine.append(define.replaceAll("NAME", vName));
				strWrite.append(write.replaceAll("NAME", vName));
			}
			strWrite.append("\n*/");
		} catch (Exception e) {
			// Text that is not a JSON object is copied raw, and no field lines are written.
			classFile.write(descReq);
			strDefine = new StringBuffer();
			strWrite = new StringBuffer();
		}
		classFile.write("\n*/");
		classFile.write(curRequest);
		classFile.write(strDefine.toString());
		classFile.write(strWrite.toString());
		classFile.close();

		classFile = new FileWriter(headerDir + "/proto/I" + bMark + bType + "Response.as");
		curResponse = iresponse;
		curResponse = fill(curResponse, mark, type, bMark, bType);
		classFile.write("/*\n");
		classFile.write(describe);
		classFile.write("\n*/\n\n/*\n");
		try {
			// Same steps as the request file, except that the parse snippet replaces write, so
			// each key is read from info.
			reqJson = new JSONObject(descResp);
			classFile.write(reqJson.toString(1));   //jsonobj对象转成字符串，缩进为1

			strDefine = new StringBuffer();
			strWrite = new StringBuffer();
			strDefine.append("\n\n/*");
			strWrite.append("\n\n");
			for(Iterator<String> iter = reqJson.keys();iter.hasNext();) {
				String vName = iter.next();
				strDefine.append(define.replaceAll("NAME", vName));
				strWrite.append(parse.replaceAll("NAME", vName));
			}
			strWrite.append("\n*/");
		} catch (Exception e) {
			classFile.write(descResp);
			strDefine = new StringBuffer();
			strWrite = new StringBuffer();
		}
		classFile.write("\n*/");
		classFile.write(curResponse);
		classFile.write(strDefine.toString());
		classFile.write(strWrite.toString());
		classFile.close();

		// The registration line keys the response class by its MARK and TYPE constants. mark user
		// and type login give msgClasses[IUserLoginResponse.MARK+IUserLoginResponse.TYPE] =
		// UserLoginResponse.
		manager = "\t\t\tmsgClasses[IMarkTypeResponse.MARK+IMarkTypeResponse.TYPE] = MarkTypeResponse;\n";
		manager = fill(manager, mark, type, bMark, bType);
		mngFile.write(manager);
	}

	/**
	 * Replaces every token of the template by its value in one pass, each value taken literally.
	 */
	String fill(String template, String mark, String type, String bMark, String bType) {
		// With packageDir a.b, mark user and type login, "package PACKAGE.proto" becomes "package
		// a.b.proto" and MARK:String = "mark" becomes MARK:String = "user". default covers Type,
		// the only token left. A null framework, which is the case when -f is not given, or a null
		// packageDir, throws in quoteReplacement.
		return TOKENS.matcher(template).replaceAll(token -> Matcher.quoteReplacement(switch (token.group()) {
			case "PACKAGE" -> packageDir;
			case "FRAMEWORK" -> framework;
			case "mark" -> mark;
			case "type" -> type;
			case "Mark" -> bMark;
			default -> bType;
		}));
	}

	/**
	 * The pattern also matches inside longer words, so IMarkTypeRequest becomes IUserLoginRequest.
	 */
	static final Pattern TOKENS = Pattern.compile("PACKAGE|FRAMEWORK|mark|type|Mark|Type");

	@Override
	void parse(String filename) throws Exception {
		Util.LOG(filename);
		File file = new File(filename);
		export(file);
	}

	void defineString(String id, String nb, String comment) throws Exception {
		id = id.replaceAll(" ", "_");
		id = id.replaceAll("/", "_");
		id = id.replaceAll("-", "_");
		fd_java.write("\tpublic final static String "+ id + " \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );
		fd_as.write("\t\tpublic static const "+ id + ":String \t\t\t= \"" + nb + "\";" +"//"+comment + "\n" );

	}
}
