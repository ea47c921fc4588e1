package com.calvinia.tools.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a tool's main in a child JVM, so that its static state and System.exit stay there, and
 * returns what it printed.
 */
public class ToolProcess {
	/** The exit status of the last run. */
	public static int exitValue;

	public static String run(File workDir, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitValue = process.waitFor();
		return out;
	}
}
