/*
 * Turns a JSON list of protocol records fetched over HTTP into a header of #define lines. exec
 * reads the -h output path and the -url source, then parse ignores its argument and calls export.
 * export fetches the whole response body, truncates the header file and handles each record whose
 * del field is not "1": it writes a module mark once, a comment block, a path define and one key
 * define per request and response line. The header is rewritten on every run, so it reflects only
 * the latest fetch.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportProtoDefine extends AExport {

	/**
	 * Writer for the header; it is opened and closed within a single export call.
	 */
	FileWriter defineFile;

	String url;
	String manager;

	JSONObject reqJson;

	@Override
	void exec(String[] args) throws Exception {
		for (int i = 0; i < args.length; ++i) {
			if (args[i].compareToIgnoreCase("-h") == 0 && i + 1 < args.length) {
				headerDir = args[i + 1];
				i++;
			} else if (args[i].compareToIgnoreCase("-url") == 0 && i + 1 < args.length) {
				url = args[i + 1];
				i++;
			}
		}

		parse(null);
	}

	void export() throws Exception {
		StringBuffer conBuff = new StringBuffer();

		// 仅在指定了地址时从库中读取协议数据
		if (null != url && !url.equals("")) {
			try {
				URL urldb = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) urldb.openConnection();
				connection.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				System.out.println(" ============================= ");
				System.out.println(" Contents of get request ");
				System.out.println(" ============================= ");

				String lines;
				// Lines are appended without their line breaks; JSON treats line breaks between
				// tokens as whitespace, so the array still parses.
				while ((lines = in.readLine()) != null) {
					System.out.println(lines);
					conBuff.append(lines);
				}

				in.close();
				connection.disconnect();
			} catch (Exception e) {
				// A failed fetch is logged and ends the export, so the header is left as it was.
				System.out.println(" Read Protocol Data From Database Error!");
				throw e;
			}
		}

		String mark = "";
		String type = "";
		String descReq = "";
		String descResp = "";
		String describe = "";
		String del = "";
		String example = "";

		// Without -url the header is created and truncated, leaving it empty.
		defineFile = new FileWriter(headerDir);
		// Tracks modules that already have a MARK_ define, so records sharing a module emit it
		// once, before that module's first record.
		HashMap<String, String> marks = new HashMap<String, String>();
		if (conBuff.length() > 0) {
			//将读取的结果转化为JSON数组
			JSONArray jsonArray = new JSONArray(conBuff.toString());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				del = jsonObj.getString("del");
				// 没有被删除的协议才会被处理
				if (del.equals("1")) {
					continue;
				}
				mark = jsonObj.getString("module");
				type = jsonObj.getString("command");
				describe = jsonObj.getString("describe_data");
				example = jsonObj.getString("example");
				descReq = jsonObj.getString("request").trim();
				descResp = jsonObj.getString("response").trim();

				if (!marks.containsKey(mark)) {
					marks.put(mark, mark);
					defineFile.write("#define MARK_" + mark.toUpperCase() + " @\"" + mark + "\"\n");
				}

				defineFile.write("\n/*\n");
				defineFile.write("mark: " + mark + "\n");
				defineFile.write("type: " + type + "\n");
				defineFile.write("describe: " + describe + "\n");
				defineFile.write("example: " + example + "\n");
				defineFile.write("*/\n");

				// Slashes become underscores only in the macro name, e.g. command "user/login"
				// gives PATH_USER_LOGIN while the string keeps "user/login".
				defineFile.write("#define PATH_" + type.toUpperCase().replace("/", "_") + " @\"" + type + "\"\n");
				descReq = descReq.replace("\r", "");
				String[] reqs = descReq.split("\n");
				for (String req : reqs) {
					// A blank line names no key.
					if (req.trim().isEmpty())
						continue;
					// Only the first space-separated word names the key; the whole line follows as
					// a trailing comment.
					String[] reqKeys = req.split(" ");
					defineFile.write("#define KEYQ_" + type.toUpperCase().replace("/", "_") + "_"
							+ reqKeys[0].toUpperCase() + " @\"" + reqKeys[0] + "\" //" + req + "\n");
				}

				descResp = descResp.replace("\r", "");
				String[] resps = descResp.split("\n");
				// Holds the most recent key at depth 0 and at depth 1, so indented lines can
				// prefix their parents' names.
				String[] preKeys = new String[3];
				for (String resp : resps) {
					if (resp.trim().isEmpty())
						continue;
					String[] respKeys = resp.split(" ");
					// Leading spaces set the depth: one space leaves the first token empty, two
					// leave the first two empty. Under "user/login", lines "data obj", " list
					// arr", "  id int" give KEYP_USER_LOGIN_DATA, KEYP_USER_LOGIN_DATA_LIST and
					// KEYP_USER_LOGIN_DATA_LIST_ID.
					if (respKeys[0].equals("")) {
						if (respKeys[1].equals("")) {
							defineFile.write("#define KEYP_" + type.toUpperCase().replace("/", "_") + "_"
									+ preKeys[0].toUpperCase() + "_" + preKeys[1].toUpperCase() + "_"
									+ respKeys[2].toUpperCase() + " @\"" + respKeys[2] + "\" //" + resp + "\n");
						} else {
							defineFile.write("#define KEYP_" + type.toUpperCase().replace("/", "_") + "_"
									+ preKeys[0].toUpperCase() + "_" + respKeys[1].toUpperCase() + " @\""
									+ respKeys[1] + "\" //" + resp + "\n");
							preKeys[1] = respKeys[1];
						}
					} else {
						defineFile.write("#define KEYP_" + type.toUpperCase().replace("/", "_") + "_"
								+ respKeys[0].toUpperCase() + " @\"" + respKeys[0] + "\" //" + resp + "\n");
						preKeys[0] = respKeys[0];
					}
				}

			}

		}
		defineFile.close();
	}

	@Override
	void parse(String filename) throws Exception {
		export();
	}
}
