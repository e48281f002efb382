package de.bradevia.versioncheck;

import java.applet.Applet;
import java.awt.Graphics;
import java.util.ResourceBundle;

/**
 * This applet shows the current version (svn revision) of Bradevia.
 * 
 */
public class VersionApplet extends Applet
{
	
	public VersionApplet()
	{
	}
	
	/**
	 * Returns a short description of the applet.
	 */
	@Override
	public String getAppletInfo()
	{
		return "Aktuelle Bradevia Version";
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void start()
	{
	}
	
	/**
	 * <p>
	 * Paint this applet. The String output is drawn on the applet panel.
	 * </p>
	 * 
	 * @param g the Graphics context for this applet
	 */
	@Override
	public void paint(final Graphics g)
	{
		super.paint(g);
		// The y coordinate is the text baseline, so 12 keeps the glyphs inside the top edge.
		g.drawString(getVersionString(), 0, 12);
	}
	
	private static String getVersionString()
	{
		final ResourceBundle bundle = ResourceBundle.getBundle("de.bradevia.text.Version");
		// Version 1.2 and svnRevision 345 give "1.2/SVN345". A missing key throws
		// MissingResourceException.
		return bundle.getString("version") + "/SVN" + bundle.getString("svnRevision");
	}
	
	public static void main(final String[] args)
	{
		System.out.println(getVersionString());
	}
}
