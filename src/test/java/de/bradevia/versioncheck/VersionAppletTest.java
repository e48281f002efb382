/*
 * Captures System.out around VersionApplet.main and checks that the printed text is a dotted
 * number, a slash, "SVN" and digits.
 */
package de.bradevia.versioncheck;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionAppletTest {

	@Test
	public void mainPrintsTheVersionWithItsSvnRevision() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			VersionApplet.main(new String[0]);
		} finally {
			// Restored in finally so that output after this test goes to the real stream even if
			// main throws.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8").trim();
		assertTrue(text, text.matches("\\d+(\\.\\d+)+/SVN\\d+"));
	}
}
