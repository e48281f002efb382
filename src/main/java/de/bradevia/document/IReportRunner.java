package de.bradevia.document;

import java.io.File;
import java.io.IOException;

import org.jdesktop.swingx.util.OS;

import de.bradevia.gui.ErrorMessageException;

/**
 * Opens document templates in the iReport designer installed in the given directory.
 */
public class IReportRunner {

	private final File iReportHome;

	public IReportRunner(File iReportHome) {
		this.iReportHome = iReportHome;
	}

	/**
	 * Starts iReport on the given template and returns at once.
	 */
	public void openWith(File jrxml) {
		try {
			new ProcessBuilder(getIReportExecutable(iReportHome).getAbsolutePath(), jrxml.getAbsolutePath()).start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the launcher <code>bin/ireport</code> (<code>bin/ireport.exe</code> on Windows) of the iReport installation
	 * @throws ErrorMessageException if the directory holds no iReport launcher
	 */
	public static File getIReportExecutable(File iReportHome) {
		File executable = new File(new File(iReportHome, "bin"), OS.isWindows() ? "ireport.exe" : "ireport");
		if (!executable.isFile()) {
			throw new ErrorMessageException("Kein iReport gefunden in " + iReportHome);
		}
		return executable;
	}

}
