/*
 * Launcher that checks the Java version before handing control to de.bradevia.Main by reflection.
 * When JVM.is16() is false, it shows a localized upgrade dialog and exits with status 1. On Java 5
 * the dialog has a clickable link; otherwise it is plain text. Any throwable during that check is
 * printed on the event thread, followed by an exit. Otherwise main forwards its own arguments to
 * Main.main and wraps each reflection failure in a RuntimeException.
 */
package de.bradevia.versioncheck;

import com.thoughtworks.xstream.core.JVM;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.action.OpenBrowserAction;

public class JavaVersionCheck
{
	public static void main(final String[] args)
	{
		try
		{
			// The property is set before any Swing component is built, so the dialogs below use
			// the platform look and feel.
			System.setProperty("swing.defaultlaf", UIManager.getSystemLookAndFeelClassName());
			if(!JVM.is16())
			{
				final ResourceBundle bundle = ResourceBundle.getBundle("de.bradevia.text.BradeviaTexts");
				final String title = "Bradevia: " + bundle.getString("TEXT_Java_versioncheck");
				// The running java.version fills the bundle text's first placeholder. The trailing
				// newline separates it from actionText in the plain-text dialog.
				final String versionText = MessageFormat.format(bundle.getString("TEXT_Your_Java_version_is_not_current") + "\n", System.getProperty("java.version"));
				final String actionText = bundle.getString("TEXT_Please_download_the_latest_version");
				final String buttonString = " http://www.java.com";
				if(JVM.is15())
				{
					final JLabel versionLabel = new JLabel(versionText);
					final JLabel actionLabel = new JLabel(actionText);
					final OpenBrowserAction action = new OpenBrowserAction(new URL("http://www.java.com"));
					action.putValue(AbstractAction.NAME, buttonString);
					final JXHyperlink button = new JXHyperlink(action);
					final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
					// With leading FlowLayout, the fixed 450x70 size lets the labels and link wrap
					// into rows.
					panel.setPreferredSize(new Dimension(450, 70));
					panel.add(versionLabel);
					panel.add(actionLabel);
					Class	componentClass;
					try
					{
						componentClass = Class.forName("java.awt.Component");
					}
					catch(final ClassNotFoundException ex)
					{
						throw new NoClassDefFoundError(ex.getMessage());
					}
					Class	containerClass;
					try
					{
						containerClass = Class.forName("java.awt.Container");
					}
					catch(final ClassNotFoundException ex)
					{
						throw new NoClassDefFoundError(ex.getMessage());
					}
					// Container.add(Component) is invoked reflectively on the panel, appending the
					// hyperlink after both labels. Any failure here, including the
					// NoClassDefFoundError thrown above, reaches the outer Throwable catch.
					containerClass.getDeclaredMethod("add", new Class[] { componentClass }).invoke(panel, new Object[] { button });
					JOptionPane.showMessageDialog(null, panel, title, JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(null, versionText + actionText + buttonString, title, JOptionPane.INFORMATION_MESSAGE);
				}
				// The message dialog blocks until dismissed, so the exit follows the user's click.
				// Without it, control would fall through to Main.
				System.exit(1);
			}
		}
		catch(final Throwable t)
		{
			// invokeLater returns at once; the stack trace and exit run on the event thread, and
			// Main is not started.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					t.printStackTrace();
					System.exit(1);
				}
			});
			return;
		}
		Class	mainClass;
		try
		{
			mainClass = Class.forName("de.bradevia.Main");
		}
		catch(final ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
		Class	stringArrayClass;
		try
		{
			// This is the binary name of String[], needed to look up main(String[]).
			stringArrayClass = Class.forName("[Ljava.lang.String;");
		}
		catch(final ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
		final Class[] parameterTypes	=	{
			stringArrayClass
		};
		// The args array is wrapped in an Object[] so invoke passes it as the single String[]
		// parameter rather than spreading its elements.
		Object[] mainArgs			=	{
			args
		};
		try
		{
			// The receiver is null because main is static. Exceptions thrown inside Main.main
			// arrive as InvocationTargetException and are rewrapped below.
			mainClass.getDeclaredMethod("main", parameterTypes).invoke(null, mainArgs);
		}
		catch(final SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch(final NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch(final IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch(final IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(final InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
}
