/*
 * Swing action that opens a fixed URI in the browser through BradeviaUtil. If toURL cannot convert
 * the URI, the resulting MalformedURLException is rethrown unchecked.
 */
package de.bradevia.gui.action;

import de.bradevia.BradeviaUtil;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class VisitWebsiteAction extends AbstractAction
{

	public VisitWebsiteAction(URI uri, String title)
	{
		this.uri = uri;
		putValue(Action.NAME, title);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			BradeviaUtil.openInBrowser(uri.toURL());
		}
		catch (MalformedURLException e1)
		{
			throw new RuntimeException(e1);
		}
	}

	private final URI uri;
}
