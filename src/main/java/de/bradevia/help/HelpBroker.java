/*
 * Provides a JavaHelp broker whose help window remembers its position and other window state
 * through a BradeviaConfiguration. HelpBroker holds one private MainWindow presentation and
 * forwards nearly every broker call to it, so help set, current ID, size, font and display flags
 * all live in that presentation. MainWindow extends WindowPresentation: each time it builds the
 * help window, it restores the stored state and registers a listener that saves the state again
 * when the window is closing. Call setConfiguration before the window is created, because the
 * restore step reads the configuration at that moment.
 */
package de.bradevia.help;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Locale;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.InvalidHelpSetContextException;
import javax.help.Map;
import javax.help.WindowPresentation;

public class HelpBroker extends DefaultHelpBroker {

	/**
	 * Created once in the constructor and never replaced, so every delegating method below acts on
	 * the same presentation and the same window.
	 */
	private final MainWindow mainWindow;
	
	/**
	 * Builds a presentation with no help set, so no presentation settings are applied until a help
	 * set or presentation is supplied later.
	 */
	public HelpBroker() {
		super();
		mainWindow = MainWindow.getPresentation(null, null);
	}

	/**
	 * Passes a null name, so the presentation settings come from the help set's default
	 * presentation.
	 */
	public HelpBroker(javax.help.HelpSet helpSet) {
		super();
		mainWindow = MainWindow.getPresentation(helpSet, null);
	}

	/**
	 * The configuration is read by createHelpWindow for the restore and again by the closing
	 * listener for the save, so setting it later only affects saving.
	 */
	public void setConfiguration(BradeviaConfiguration bradeviaConfiguration) {
		mainWindow.setConfiguration(bradeviaConfiguration);
	}

	/**
	 * Window presentation that restores its window state on creation and saves it when the window
	 * closes.
	 */
	static class MainWindow extends WindowPresentation {

		// stores the window state when the help window is closed
		private final WindowAdapter setWindowStateWindowListener = 
			new WindowAdapter() {
				// Reads the configuration field when the event fires, not when the listener is
				// created, so it sees the latest value passed to setConfiguration.
				@Override
				public void windowClosing(WindowEvent e) {
					BradeviaUtil.setWindowState(e.getWindow(), 
							configuration);
				}
			};;
		
		/**
		 * Null until setConfiguration is called.
		 */
		BradeviaConfiguration configuration;
		
		private MainWindow(javax.help.HelpSet helpSet) {
			super(helpSet);
		}
		
		/**
		 * Looks up the named presentation first and falls back to the default when the name is
		 * null or the lookup gives null. For example, with name null it goes straight to
		 * getDefaultPresentation. With hs null, no presentation is applied.
		 */
		public static MainWindow getPresentation(javax.help.HelpSet hs, String name) {
			MainWindow p = new MainWindow(hs);
			if (hs != null) {
				javax.help.HelpSet.Presentation hp = null;
				if (name != null) {
					hp = hs.getPresentation(name);
				}
				if (hp == null) {
					hp = hs.getDefaultPresentation();
				}
				// hp can still be null here if the help set defines no default presentation.
				p.setHelpSetPresentation(hp);
			}
			return p;
		}

		public void setConfiguration(BradeviaConfiguration bradeviaConfiguration) {
			this.configuration = bradeviaConfiguration;
		}

		@Override
		public synchronized void createHelpWindow() {
			super.createHelpWindow();
			Window helpWindow = getHelpWindow();
			BradeviaUtil.restoreWindowState(helpWindow, configuration);
			// Removing the listener before adding it keeps exactly one registration when
			// createHelpWindow runs more than once on the same window. Otherwise each close would
			// save the state several times.
			helpWindow.removeWindowListener(setWindowStateWindowListener);
			helpWindow.addWindowListener(setWindowStateWindowListener);
		}

	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setHelpSetPresentation(javax.help.HelpSet.Presentation)
	 */
	public void setHelpSetPresentation(javax.help.HelpSet.Presentation presentation) {
		// Like the methods below, this forwards to mainWindow, so every setting and query targets
		// the window whose state is restored and saved.
		mainWindow.setHelpSetPresentation(presentation);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Two brokers are equal only when their wrapped presentations are equal.
		return obj instanceof HelpBroker && mainWindow.equals(((HelpBroker) obj).mainWindow);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getCurrentID()
	 */
	public Map.ID getCurrentID() {
		return mainWindow.getCurrentID();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setCurrentID(java.lang.String)
	 */
	public void setCurrentID(String id) throws BadIDException {
		mainWindow.setCurrentID(id);
	}

	public javax.help.HelpSet.Presentation getHelpSetPresentation() {
		return mainWindow.getHelpSetPresentation();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setCurrentID(javax.help.Map.ID)
	 */
	public void setCurrentID(Map.ID id) throws InvalidHelpSetContextException {
		mainWindow.setCurrentID(id);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getActivationWindow()
	 */
	public Window getActivationWindow() {
		return mainWindow.getActivationWindow();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getCurrentURL()
	 */
	public URL getCurrentURL() {
		return mainWindow.getCurrentURL();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setActivationWindow(java.awt.Window)
	 */
	public void setActivationWindow(Window ctrl) {
		mainWindow.setActivationWindow(ctrl);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setCurrentURL(java.net.URL)
	 */
	public void setCurrentURL(URL target) {
		mainWindow.setCurrentURL(target);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getHelpSet()
	 */
	public javax.help.HelpSet getHelpSet() {
		return mainWindow.getHelpSet();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setActivationObject(java.lang.Object)
	 */
	public void setActivationObject(Object act) {
		mainWindow.setActivationObject(act);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getCurrentView()
	 */
	public String getCurrentView() {
		return mainWindow.getCurrentView();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getLocale()
	 */
	public Locale getLocale() {
		return mainWindow.getLocale();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setCurrentView(java.lang.String)
	 */
	public void setCurrentView(String hsView) {
		mainWindow.setCurrentView(hsView);
	}

	public void setDestroyOnExit(boolean flag) {
		mainWindow.setDestroyOnExit(flag);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setHelpSet(javax.help.HelpSet)
	 */
	public void setHelpSet(javax.help.HelpSet hs) {
		mainWindow.setHelpSet(hs);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setDisplayed(boolean)
	 */
	public void setDisplayed(boolean displayed) {
		mainWindow.setDisplayed(displayed);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#isDisplayed()
	 */
	public boolean isDisplayed() {
		return mainWindow.isDisplayed();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setFont(java.awt.Font)
	 */
	public void setFont(Font font) {
		mainWindow.setFont(font);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getFont()
	 */
	public Font getFont() {
		return mainWindow.getFont();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setLocale(java.util.Locale)
	 */
	public void setLocale(Locale locale) {
		mainWindow.setLocale(locale);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getLocation()
	 */
	public Point getLocation() {
		return mainWindow.getLocation();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setLocation(java.awt.Point)
	 */
	public void setLocation(Point location) {
		mainWindow.setLocation(location);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getScreen()
	 */
	public int getScreen() {
		return mainWindow.getScreen();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setScreen(int)
	 */
	public void setScreen(int screen) {
		mainWindow.setScreen(screen);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getSize()
	 */
	public Dimension getSize() {
		return mainWindow.getSize();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setSize(java.awt.Dimension)
	 */
	public void setSize(Dimension size) {
		mainWindow.setSize(size);
	}

	public String getTitle() {
		return mainWindow.getTitle();
	}

	public void setTitle(String title) {
		mainWindow.setTitle(title);
	}

	public boolean isTitleSetFromDocument() {
		return mainWindow.isTitleSetFromDocument();
	}

	public void setTitleFromDocument(boolean titleFromDocument) {
		mainWindow.setTitleFromDocument(titleFromDocument);
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#isViewDisplayed()
	 */
	public boolean isViewDisplayed() {
		return mainWindow.isViewDisplayed();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#setViewDisplayed(boolean)
	 */
	public void setViewDisplayed(boolean viewDisplayed) {
		mainWindow.setViewDisplayed(viewDisplayed);
	}

	public boolean isToolbarDisplayed() {
		return mainWindow.isToolbarDisplayed();
	}

	public void setToolbarDisplayed(boolean toolbarDisplayed) {
		mainWindow.setToolbarDisplayed(toolbarDisplayed);
	}

	/**
	 * Goes through MainWindow's override, so the window created here gets the state restore and
	 * the closing listener.
	 */
	public void createHelpWindow() {
		mainWindow.createHelpWindow();
	}

	public Window getHelpWindow() {
		return mainWindow.getHelpWindow();
	}

	/* (non-Javadoc)
	 * @see javax.help.DefaultHelpBroker#getWindowPresentation()
	 */
	@Override
	public WindowPresentation getWindowPresentation() {
		// Returns the wrapped presentation, so callers that use the superclass API reach the same
		// window and state as the forwarding methods.
		return mainWindow;
	}
}
