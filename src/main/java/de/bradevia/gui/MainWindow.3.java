package de.bradevia.gui;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;
import com.google.inject.Provider;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApiException;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.help.BradeviaContentViewUI;
import de.bradevia.help.HelpSet;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSetException;
import javax.help.SwingHelpUtilities;
import javax.help.WindowPresentation;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.FontUIResource;
import net.jakobmagiera.gui.image.ImageHelper;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXStatusBar;

@SuppressWarnings("serial")
public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
    private final ApplicationController controller;

    private final Provider<UserView> userView;

    private final Provider<OrderStatePanel> orderStatePanel;

    private OrderTable mainTable;

    private final JXStatusBar statusBar = new JXStatusBar();

    private final JPanel centerPanel = new JPanel(new BorderLayout());

    private final NumberOfOrdersLabel numberOfOrdersLabel = new NumberOfOrdersLabel();

    private final JLabel infoLabel = new JLabel();

    private DefaultHelpBroker helpbroker;

    private final SplashDisplay splashdisplay;

    /**
     * Walks every font entry in the UI defaults and swaps in the configured UI font.
     * UIManager.put(key, null) first drops any earlier override, so a null configured font falls
     * back to the look-and-feel font. Wrapping in FontUIResource marks the value as a UI default,
     * which updateComponentTreeUI then installs on components that have no explicitly set font.
     */
    private void refreshFont() {
    	final UIDefaults defaults = UIManager.getDefaults();

    	for (Enumeration e = defaults.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = defaults.get(key);

			if (value == null || !(value instanceof Font)) {
				continue;
			}

			Font newFont = null;

			if (UIManager.getFont(key) != null) {
				UIManager.put(key, null);

				Font uiFont = controller.getConfiguration().getVisualConfiguration().getUiFont();
				if (uiFont != null) {
					newFont = uiFont;
					UIManager.put(key, new FontUIResource(newFont));
				}
			}
		}
    	// Already-built components only pick up the new defaults once their UI is reinstalled. The
    	// order state panel is refreshed separately afterwards.
    	SwingUtilities.updateComponentTreeUI(this);
		orderStatePanel.get().refreshUIFont();
    }

	/**
     * Closes the splash screen, applies the UI font, restores the window state and sets up the toolbar.
     */
    private void initializeAfterShowing() {
        splashdisplay.close();

        refreshFont();

    	BradeviaUtil.restoreWindowState(MainWindow.this, controller.getConfiguration());
    	initToolbar();

    	// When this flag is set, startup ends by throwing after all setup above has run.
    	if (BradeviaConstants.EXCPTION_TEST) {
    		throw new RuntimeException("lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.");
    	}
	}

    private void initHelpSystem() {
    	try {
    		// The content viewer UI class is set before the broker is created, so help viewers are
    		// built with it.
    		SwingHelpUtilities.setContentViewerUI(BradeviaContentViewUI.class.getName());

    		final URL hsURL = HelpSet.findHelpSet(getClass().getClassLoader(), "de/bradevia/help/helpset.hs");
    		final HelpSet hs = new HelpSet(hsURL);
    		HelpBroker hb = hs.createHelpBroker();

    		((de.bradevia.help.HelpBroker) hb).setConfiguration(controller.getConfiguration());

    		helpbroker = (de.bradevia.help.HelpBroker) hb;
    	} catch (final HelpSetException e) {
    		// A helpset that cannot be loaded aborts startup as an unchecked exception.
    		throw new RuntimeException(e);
    	}
	}

    @Override
	public void close() {
    	// Requires initHelpSystem to have run, or helpbroker is null. The help window is disposed
    	// explicitly so it does not outlive this frame.
    	final WindowPresentation windowPresentation = helpbroker.getWindowPresentation();
    	if (windowPresentation.getHelpWindow() != null) {
    		windowPresentation.getHelpWindow().dispose();
    	}
		dispose();
	}

    @Override
    public void modelInitialized(BradeviaData data) {
    	restoreDockingConfiguration();

    	controller.getConfiguration().addPropertyChangeListener("orderState", this);
    	controller.getConfiguration().addPropertyChangeListener("user", this);
    	controller.getConfiguration().addPropertyChangeListener("allConfigValues", this);
    	controller.getConfiguration().addPropertyChangeListener("visualconfigAltColor", mainTable);

    	controller.getConfiguration().addPropertyChangeListener("visualconfigFont", this);
    	// The user model must be initialized before the selected user is read below.
    	userView.get().initModel();
    	data.addPropertyChangeListener("auctionAdd", this);
    	data.addPropertyChangeListener("auctionRemove", this);

		final AbstractUser user = userView.get().getSelectedUser();

		if (user != null) {
			initMainTable(data, user);
			// only articles bought within the last 90 days get their missing pictures loaded
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -90);
			final Date youngestTime = cal.getTime();

			final List<PurchasedArticle> garbage = new ArrayList<PurchasedArticle>();

			for (final Order order : data.getOrders(user)) {
				for (final PurchasedArticle purchasedArticle : order.getArticles()) {
					if (purchasedArticle.getDateOfPurchase() != null && !purchasedArticle.getArticleInformation().isPicUrlLoaded()) {
						// Keeps purchases on or after the cutoff: with the cutoff at day 0, a
						// purchase on day 0 or later is kept, and one on day -1 is not. Articles
						// without a purchase date are never queued.
						if (!youngestTime.after(purchasedArticle.getDateOfPurchase())) {
							garbage.add(purchasedArticle);
						}
					}
				}
			}
			// Sorted by PurchasedArticle's natural ordering before loading.
			Collections.sort(garbage);

			// the first eBay user with a token is used
			for (EbayUser user2 : controller.getConfiguration().getEbayConfiguration().getEbayUsers()) {
				if (user2.getToken() != null) {
					maybeUpdateArticlePictureURLs(user2, garbage);
					controller.syncEbayTime(user2);
					break;
				}
			}
		}
	}

	private void maybeUpdateArticlePictureURLs(final EbayUser user, final Collection<PurchasedArticle> articles) {
	    final UpdateCallable<Object, String> pictureUpdate = new UpdateCallable<Object, String>() {
		    @Override
		    public int getNumberOfSteps() {
			    // Progress uses one step per article.
			    return articles.size();
		    }

		    @Override
            public Object call() throws Exception {
                for (final PurchasedArticle purchasedArticle : articles) {
                    try {
                        // Cancellation is checked before each article, so a cancel takes effect
                        // between articles.
                        BradeviaUtil.maybeCancel("Fehlende Artikelbilder nachladen");
                        update("Hole Artikelbild: " + purchasedArticle.getArticlenumber() + ", "
                        		 + purchasedArticle.getArticleInformation().getName() + ", " + purchasedArticle.getDateOfPurchase());
                        if (!BradeviaConstants.DEBUG_MODE) {
                        	controller.updateItemPictureUrl(user, purchasedArticle);
                        } else {
                        	// Debug mode sets a placeholder image and sleeps 200 ms instead of
                        	// calling eBay.
                        	purchasedArticle.getArticleInformation()
                        	.setPictureURL(getClass().getClassLoader()
                        			.getResource(BradeviaConstants.RESOURCE_PACKAGEPATH + "/" + "imagenotfound.png"));
							Thread.sleep(200L);
						}
                    } catch (final EbayApiException e) {
						LogFactory.getLog(getClass())
								.warn("Konnte Artikelbild nicht nachladen: "
										+ purchasedArticle.getArticlenumber() + ": "
										+ e.getLocalizedMessage());
                    }
                }
                return null;
            }
        };
	    displayLengthyOperationInBackground(TaskIds.UPDATE_ARTICLE_PICTURES, pictureUpdate, "Fehlende Artikelbilder nachladen", "Fehlende Artikelbilder nachladen", null);
    }

    private void initStatusBar() {
	    statusBar.add(numberOfOrdersLabel);
	    // FILL lets the info label take the width left over by the order count.
	    statusBar.add(infoLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
	    centerPanel.add(statusBar, BorderLayout.PAGE_END);
    }

    @Override
    public void setVisible(boolean b) {
    	// Both initializers run on every call, whatever b is. Window state restore and toolbar
    	// setup happen only after the frame is shown.
    	initializeBeforeShowing();

    	super.setVisible(b);

		initializeAfterShowing();
    }

	private LookAndFeelList.Info createLookAndFeelInfo(String className) {
        // The display name is the simple class name: "a.b.MetalLookAndFeel" gives
        // "MetalLookAndFeel". A name with no dot is used whole, since lastIndexOf returns -1.
        return new LookAndFeelList.Info(className, className.substring(className.lastIndexOf('.') + 1));
    }

	private Component createFilterPanel() {
    	final String tooltipText = ResourceProvider.instance().getText("TEXT_Tooltip_filter");
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JLabel textFilterLbl = new JLabel(ResourceProvider.instance().getText("TEXT_Filter"));
		textFilterLbl.setToolTipText(tooltipText);
		JTextField textFilter = new JTextField(10);
		textFilter.setToolTipText(tooltipText);

		AbstractAction filteraction = new AbstractAction() {
        	@Override
			public void actionPerformed(ActionEvent e) {
        		// Empty input gives {""}, not an empty array. Double spaces give empty entries: "a
        		// b" becomes {"a", "", "b"}.
        		final String[] words = textFilter.getText().trim().split("\\s");

        		mainTable.setFilterWords(words);
        		refreshOrderDependantDisplay();
			}
        };
		filteraction.putValue(Action.SMALL_ICON, new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.FILTER_BUTTON_IMG)));
		filteraction.putValue(Action.SHORT_DESCRIPTION, tooltipText);
		final JButton filterButton = new JButton(filteraction);
		filterButton.setBorder(BorderFactory.createEtchedBorder());

		AbstractAction resetAction = new AbstractAction() {
        	@Override
			public void actionPerformed(ActionEvent e) {
        		textFilter.setText("");
        		// An empty array clears the filter, unlike filtering on empty text.
        		mainTable.setFilterWords(new String[0]);
        		refreshOrderDependantDisplay();
			}
        };
        resetAction.putValue(Action.SMALL_ICON, new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.FILTER_RESET_BUTTON_IMG)));
        resetAction.putValue(Action.SHORT_DESCRIPTION, ResourceProvider.instance().getText("TEXT_Filter_reset"));
        final JButton resetButton = new JButton(resetAction);
        resetButton.setBorder(BorderFactory.createEtchedBorder());

        KeyAdapter ka = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter runs the same filter action. The null event is never read.
					filteraction.actionPerformed(null);
				}
			}
		};
		textFilter.addKeyListener(ka);
		filterPanel.add(textFilterLbl);
		filterPanel.add(textFilter);
		filterPanel.add(filterButton);
		filterPanel.add(resetButton);

		return filterPanel;
	}

}
