/*
 * Base for actions that run performAction and then report resultMessage on a status displayer
 * supplied by the subclass. Every constructor chains to the six-argument one. With a root pane,
 * the glass pane shows a wait cursor while the action runs. Asynchronous actions skip the
 * immediate message.
 */
package de.bradevia.gui.action;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class StatusBarResultMessageAction extends ResultMessageAction
{
	public StatusBarResultMessageAction(String title, KeyStroke accelerator, String description)
	{
		this(title, accelerator, description, (JRootPane)null);
	}

	public StatusBarResultMessageAction(String title, KeyStroke accelerator, String description, JRootPane rootPane)
	{
		this(title, accelerator, description, rootPane, false);
	}

	public StatusBarResultMessageAction(String title, KeyStroke accelerator, String description, ImageIcon icon)
	{
		this(title, accelerator, description, null, false, icon);
	}
	
	/**
	 * @param rootPane blocks UI if != null
	 */
	public StatusBarResultMessageAction(String title, KeyStroke accelerator, String description, JRootPane rootPane, boolean async)
	{
		this(title, accelerator, description, rootPane, async, null);
	}

	public StatusBarResultMessageAction(String title, KeyStroke accelerator, String description, JRootPane rootPane, boolean async, ImageIcon icon)
	{
		super(title, accelerator, description);
		this.rootPane = rootPane;
		this.async = async;
		if(icon != null)
		{
			// Only set when an icon is given, so constructors without one leave SMALL_ICON
			// untouched.
			putValue(SMALL_ICON, icon);
		}
	}
	

	@Override
	protected abstract String resultMessage();
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(rootPane != null)
		{
			// Remembered so the finally block restores the earlier state instead of hiding a glass
			// pane that was already visible. The cursor is reset even if performAction throws, and
			// in that case no message is shown.
			boolean glassPaneWasVisible = rootPane.getGlassPane().isVisible();
			try
			{
				rootPane.getGlassPane().setVisible(true);
				rootPane.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				performAction(e);
				// When async is true, no message is shown at this point.
				displayResultMessage(!isAsync());
			}
			finally
			{
				rootPane.getGlassPane().setCursor(Cursor.getDefaultCursor());
				rootPane.getGlassPane().setVisible(glassPaneWasVisible);
			}
		}
		else
		{
			performAction(e);

			displayResultMessage(!isAsync());
		}
	}

	protected void displayResultMessage(boolean show)
	{
		if(show)
		{
			StatusDisplayer statusDisplayer = getStatusDisplayer();
			String message = resultMessage();
			// A missing displayer or a null message skips the update without any error.
			if(statusDisplayer != null && message != null)
			{
				statusDisplayer.setStatusText(message);
			}
		}
	}

	protected abstract StatusDisplayer getStatusDisplayer();
	
	protected abstract void performAction(ActionEvent e);
	
	public boolean isAsync()
	{
		return async;
	}

	private final boolean async;
	private JRootPane rootPane;
	
        public static interface StatusDisplayer
        {

            public abstract void setStatusText(String s);
        }

}
