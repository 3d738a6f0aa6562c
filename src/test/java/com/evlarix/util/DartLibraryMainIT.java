/*
 * Starts a separate JVM from the test's own Java home on the jars in target and checks each
 * version printer's exit code and output for no arguments, -a and a bad option. The relative paths
 * need the project root as working directory and the jars already built.
 */
package com.evlarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the two version printers from the jars that the build writes.
 */
public class DartLibraryMainIT {

	/**
	 * The running JVM's java executable, so the child process uses the same runtime.
	 */
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	/** Exit code, then stdout and stderr together. */
	private static String[] run(String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new ArrayList<>(Arrays.asList(command)));
		// Merging stderr into stdout leaves one stream to drain, so the child cannot block on a
		// full, unread error pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop once the child closes its
			// output.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		// waitFor runs after the stream is drained; the output is decoded as UTF-8.
		return new String[] { Integer.toString(p.waitFor()), new String(out.toByteArray(), StandardCharsets.UTF_8) };
	}

	private static List<String> lines(String s) {
		// Trims, then splits on LF or CRLF so the line checks hold on any platform.
		return Arrays.asList(s.trim().split("\\r?\\n"));
	}

	@Test
	public void dartlibraryJarPrintsVersionAndAttributes() throws Exception {
		// project.version comes from the build when it is set, otherwise "1.0.0".
		String version = System.getProperty("project.version", "1.0.0");
		String[] r = run(JAVA, "-jar", "target/dartlibrary.jar");
		// The full output is the failure message, so a nonzero exit shows what the jar printed.
		assertEquals(r[1], "0", r[0]);
		List<String> lines = lines(r[1]);
		assertEquals("KDSmartDatabaseUpgrader.DATABASE_VERSION=36", lines.get(0));
		assertEquals("---- dartlibrary.jar ----", lines.get(1));
		assertEquals("DartLibraryVersion: " + version, lines.get(2));
		assertTrue(lines.get(3), lines.get(3).matches("Build-Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(lines.get(4), lines.get(4).startsWith("Built-By: "));
		// Database version, banner and three attributes: exactly five lines.
		assertEquals(5, lines.size());

		r = run(JAVA, "-jar", "target/dartlibrary.jar", "-a");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("Class-Path: lib/"));
		assertTrue(r[1], ! r[1].contains("Main-Class"));

		r = run(JAVA, "-jar", "target/dartlibrary.jar", "-x");
		// An unknown option exits with 1 and prints "?Invalid option: " followed by it.
		assertEquals("1", r[0]);
		assertEquals("?Invalid option: -x", r[1].trim());
	}

	@Test
	public void dartlib4agroJarPrintsItsAttributes() throws Exception {
		// dartlib4agro.jar is run by naming the main class on the class path rather than with
		// -jar.
		String[] r = run(JAVA, "-cp", "target/dartlib4agro.jar", "com.evlarix.main.DartLibraryMain");
		assertEquals(r[1], "0", r[0]);
		List<String> lines = lines(r[1]);
		assertEquals("DartLibraryVersion: " + System.getProperty("project.version", "1.0.0"), lines.get(0));
		assertTrue(lines.get(1).startsWith("Build-Date: "));
		assertTrue(lines.get(2).startsWith("Built-By: "));
		// Unlike dartlibrary.jar there is no database version line or banner, only three attribute
		// lines.
		assertEquals(3, lines.size());

		r = run(JAVA, "-cp", "target/dartlib4agro.jar", "com.evlarix.main.DartLibraryMain", "-a");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("Class-Path: "));
		assertTrue(r[1], ! r[1].contains("Main-Class"));

		r = run(JAVA, "-cp", "target/dartlib4agro.jar", "com.evlarix.main.DartLibraryMain", "bad");
		// Any unknown argument, not only one starting with a dash, is rejected.
		assertEquals("1", r[0]);
		assertEquals("?Invalid option: bad", r[1].trim());
	}
}
