package com.calvinia.tools.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a tool with standard output and standard error captured, and returns what both printed.
 */
public class Console {
	public interface Run {
		void run() throws Exception;
	}

	public static String capture(Run run) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString("UTF-8");
	}
}
