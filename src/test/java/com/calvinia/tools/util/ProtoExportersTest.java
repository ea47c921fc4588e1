/*
 * Checks two protocol exporters reached through AExport. ExportProtoClass writes ActionScript
 * classes for protocol rows, and ExportProtoDefine writes a header of #define lines. Rows come
 * from an XML file or from JSON served by a local HttpServer, which serve() starts and stop()
 * shuts down after each test. ExportProtoClass turns only rows of kind 1 that are not marked del 1
 * into classes, and a service that answers takes the place of the file.
 */
package com.calvinia.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ProtoExportersTest {
	@TempDir
	Path dir;

	HttpServer server;

	/** Serves the rows as /protocols.json on 127.0.0.1 and returns its URL. */
	String serve(JSONArray rows) throws Exception {
		// The rows are sent as an indented JSON array.
		byte[] body = rows.toString(1).getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which the returned URL reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/protocols.json", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/protocols.json";
	}

	@AfterEach
	void stop() {
		// Tests that never call serve leave server null.
		if (server != null)
			server.stop(0);
	}

	/**
	 * describe_data and example are derived from the module and command, so the expected text can
	 * be built from them.
	 */
	static JSONObject row(String module, String command, String kind, String del, String request, String response) {
		return new JSONObject().put("module", module).put("command", command).put("kind", kind).put("del", del)
				.put("request", request).put("response", response).put("describe_data", module + " " + command)
				.put("example", command + "()");
	}

	/**
	 * Every XML row shares the same request, response and description.
	 */
	static String xmlRow(String module, String command, String kind, String del) {
		return "<row><module>" + module + "</module><command>" + command + "</command><kind>" + kind + "</kind><del>"
				+ del + "</del><request>{\"account\":\"a\"}</request><response>{\"uid\":1}</response>"
				+ "<describe_data>log in</describe_data></row>";
	}

	String[] classArgs(String... more) throws Exception {
		Files.createDirectories(dir.resolve("out/proto"));
		String[] args = { "ExportProtoClass", "-i", dir.resolve("protocols.xml").toString(), "-h",
				dir.resolve("out").toString(), "-p", "game.net", "-f", "game" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	String out(String name) throws Exception {
		return Files.readString(dir.resolve("out").resolve(name));
	}

	@Test
	void exportProtoClassWritesTheClassesOfEachRowOfTheFile() throws Exception {
		Files.writeString(dir.resolve("protocols.xml"), "<rows>" + xmlRow("user", "login", "1", "0")
				+ xmlRow("user", "getType", "1", "0") + "</rows>");

		AExport.main(classArgs());

		// Class names join the capitalized module and command: user and login give
		// UserLoginRequest.
		assertTrue(out("UserLoginRequest.as").startsWith(
				"package game.net\n{\n\timport game.net.proto.IUserLoginRequest\n\n\tpublic class UserLoginRequest"));
		assertTrue(out("UserLoginResponse.as").contains("\timport game.framework.util.Validator;\n"));
		// The interface file opens with the description, then the request JSON re-spaced as
		// {"account": "a"}, each in its own comment block.
		assertTrue(out("proto/IUserLoginRequest.as").startsWith("/*\nlog in\n*/\n\n/*\n{\"account\": \"a\"}\n*/"));
		// It ends with a commented-out field and assignment for each request key.
		assertTrue(out("proto/IUserLoginRequest.as").endsWith(
				"/*\n\t\tpublic var account:String = null;\n\n\n\t\t\tinfo.account = account;\n*/"));
		assertTrue(out("proto/IUserLoginResponse.as").contains("\t\tpublic static const TYPE:String = \"login\";"));
		// A response field is copied only when Validator finds it not empty.
		assertTrue(out("proto/IUserLoginResponse.as").endsWith(
				"\n\t\t\tif(!Validator.checkObjectEmpty(info.uid))\n\t\t\t\tuid = info.uid;\n*/"));
		// The registry maps MARK+TYPE of each response to its class, in row order.
		assertTrue(out("MsgClassCreater.as").contains(
				"\t\t{\n\t\t\tmsgClasses[IUserLoginResponse.MARK+IUserLoginResponse.TYPE] = UserLoginResponse;\n"
				+ "\t\t\tmsgClasses[IUserGetTypeResponse.MARK+IUserGetTypeResponse.TYPE] = UserGetTypeResponse;\n\t\t}\n"));
		// A value that holds a token's name is written as it is.
		assertTrue(out("proto/IUserGetTypeRequest.as").contains("\t\tpublic static const TYPE:String = \"getType\";"));
	}

	@Test
	void exportProtoClassReadsTheRowsFromTheServiceBeforeTheFile() throws Exception {
		Files.writeString(dir.resolve("protocols.xml"), "<rows>" + xmlRow("user", "login", "1", "0") + "</rows>");
		String url = serve(new JSONArray().put(row("shop", "buy", "1", "0", "item id", "gold left")));

		AExport.main(classArgs("-url", url));

		// Text that is not a JSON object is copied as it is.
		assertTrue(out("proto/IShopBuyRequest.as").startsWith("/*\nshop buy\n*/\n\n/*\nitem id\n*/"));
		// Only the served row gives classes; the login row in the file is not used.
		assertTrue(Files.exists(dir.resolve("out/ShopBuyResponse.as")));
		assertFalse(Files.exists(dir.resolve("out/UserLoginRequest.as")));
	}

	@Test
	void exportProtoClassSkipsDeletedRowsAndOtherKinds() throws Exception {
		Files.writeString(dir.resolve("protocols.xml"), "<rows>" + xmlRow("user", "logout", "1", "1")
				+ xmlRow("shop", "notify", "2", "0") + xmlRow("shop", "buy", "1", "0") + "</rows>");

		AExport.main(classArgs());
		// A service that cannot be read leaves the file's rows.
		AExport.main(classArgs("-url", "http://127.0.0.1:1/protocols.json"));

		// Of logout (del 1), notify (kind 2) and buy, only buy gives interface files, on both
		// runs.
		assertEquals(Set.of("IShopBuyRequest.as", "IShopBuyResponse.as"),
				Set.of(dir.resolve("out/proto").toFile().list()));
		// Splitting on "msgClasses[" counts the registrations: one, for buy.
		assertEquals(1, out("MsgClassCreater.as").split("msgClasses\\[").length - 1);

		String url = serve(new JSONArray().put(row("user", "logout", "1", "1", "", "")).put(row("shop", "notify", "2", "0", "", "")));
		// With the file gone, only the served rows remain, and both of them are skipped.
		Files.delete(dir.resolve("protocols.xml"));
		AExport.main(classArgs("-url", url));
		assertFalse(out("MsgClassCreater.as").contains("msgClasses["));
	}

	@Test
	void exportProtoDefineWritesTheDefinesOfTheServiceRows() throws Exception {
		// The request holds a key with a description, a blank CRLF line and a bare key. The first
		// word of each non-empty line becomes the key, and the whole line becomes the comment.
		String url = serve(new JSONArray().put(row("user", "login", "1", "0", "account player account\r\n\r\npassword", "uid id"))
				.put(row("user", "logout", "1", "1", "uid", "result")).put(row("user", "sign/in", "2", "0", "day", "gold")));
		Path header = dir.resolve("proto.h");

		AExport.main(new String[] { "ExportProtoDefine", "-h", header.toString(), "-url", url });

		// MARK_USER is written once for the module. Logout, marked del, is absent, while sign/in
		// of kind 2 is kept, with its '/' turned into '_' in names.
		assertEquals("#define MARK_USER @\"user\"\n\n/*\nmark: user\ntype: login\ndescribe: user login\nexample: login()\n*/\n"
				+ "#define PATH_LOGIN @\"login\"\n"
				+ "#define KEYQ_LOGIN_ACCOUNT @\"account\" //account player account\n"
				+ "#define KEYQ_LOGIN_PASSWORD @\"password\" //password\n"
				+ "#define KEYP_LOGIN_UID @\"uid\" //uid id\n"
				+ "\n/*\nmark: user\ntype: sign/in\ndescribe: user sign/in\nexample: sign/in()\n*/\n"
				+ "#define PATH_SIGN_IN @\"sign/in\"\n"
				+ "#define KEYQ_SIGN_IN_DAY @\"day\" //day\n"
				+ "#define KEYP_SIGN_IN_GOLD @\"gold\" //gold\n", Files.readString(header));
	}

	@Test
	void exportProtoDefineNestsIndentedResponseKeys() throws Exception {
		// Leading spaces nest a key under the last less-indented one: name goes under profile, exp
		// and max under level, and rank returns to the top.
		String url = serve(new JSONArray().put(row("user", "info", "1", "0", "uid",
				"profile player\n name shown\n\n level\n  exp in level\n  max\nrank")));
		Path header = dir.resolve("proto.h");

		AExport.main(new String[] { "ExportProtoDefine", "-h", header.toString(), "-url", url });

		// Each nested name chains its parents' keys, and the comment keeps the line's indent.
		assertTrue(Files.readString(header).endsWith("#define KEYP_INFO_PROFILE @\"profile\" //profile player\n"
				+ "#define KEYP_INFO_PROFILE_NAME @\"name\" // name shown\n"
				+ "#define KEYP_INFO_PROFILE_LEVEL @\"level\" // level\n"
				+ "#define KEYP_INFO_PROFILE_LEVEL_EXP @\"exp\" //  exp in level\n"
				+ "#define KEYP_INFO_PROFILE_LEVEL_MAX @\"max\" //  max\n"
				+ "#define KEYP_INFO_RANK @\"rank\" //rank\n"));
	}
}
