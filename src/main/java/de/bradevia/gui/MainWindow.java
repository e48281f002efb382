/*
 * Builds the main frame: an order table, a user list, a calendar, three log panes, a configuration
 * view and a sales chart are laid out as dockable views, with menus, a toolbar, a filter row and a
 * status bar around them. All setup runs inside setVisible, in a fixed order, because later steps
 * read fields filled by earlier ones: table and docking, then help, actions, menus and
 * preferences, and after showing the toolbar. When the controller has loaded data,
 * modelInitialized subscribes this window to configuration and data events. Those events are
 * dispatched in propertyChange and mostly end in refreshOrderDependantDisplay. writeCurrentState
 * and cleanup save layout and stop background work.
 */
package de.bradevia.gui;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.menu.CLookAndFeelMenuPiece;
import bibliothek.gui.dock.common.menu.SingleCDockableListMenuPiece;
import bibliothek.gui.dock.facile.menu.RootMenuPiece;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList.Info;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelListener;
import bibliothek.gui.dock.support.menu.MenuPiece;
import com.birosoft.liquid.LiquidLookAndFeel;
import com.bric.swing.PreferencePanel;
import com.bric.swing.PreferenceSetting;
import com.bric.swing.TitledWindow;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.EbayUser;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.EmailSender;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.ebayapi.EbayApiException;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.gui.action.MoveOrdersActionFactory;
import de.bradevia.gui.action.OrderStateAdvancingAction;
import de.bradevia.gui.chart.SalesChart;
import de.bradevia.gui.config.AgentCustomerConfigPanel;
import de.bradevia.gui.config.BackupConfigurationPanel;
import de.bradevia.gui.config.BradeviaConfigPanel;
import de.bradevia.gui.config.CommissionModelConfigPanel;
import de.bradevia.gui.config.DocumentTemplatePanel;
import de.bradevia.gui.config.EbayConfigurationPanel;
import de.bradevia.gui.config.EmailConfigurationPanel;
import de.bradevia.gui.config.EmailTemplatePanel;
import de.bradevia.gui.config.FeedbackConfigurationPanel;
import de.bradevia.gui.config.InvoicePanelGeneral;
import de.bradevia.gui.config.InvoiceTemplatePanel;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.config.PayPalConfigurationPanel;
import de.bradevia.gui.config.PersonalDataConfigPanel;
import de.bradevia.gui.config.VisualConfigurationPanel;
import de.bradevia.gui.help.AboutPanel;
import de.bradevia.gui.help.BradeviaContentViewUI;
import de.bradevia.help.HelpSet;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Order;
import de.bradevia.model.OrderTableModel;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.persistent.BackupService;
import de.bradevia.paypalapi.PaypalApi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSetException;
import javax.help.SwingHelpUtilities;
import javax.help.WindowPresentation;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.PopupListener;
import net.jakobmagiera.gui.button.ToolBarButton;
import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.gui.window.WindowToolkit;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMonthView;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.action.OpenBrowserAction;

@SuppressWarnings("serial")
public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
	
	/**
	 * Taken when the class is loaded, so the time the constructor prints covers class loading and
	 * injection up to the end of construction.
	 */
	private static final long start = System.currentTimeMillis();

	/**
	 * Identifiers under which initDocking registers the single dockables with the docking control;
	 * createDockable receives the same strings as literals, so both must stay in step.
	 */
	private static final String MAIN_TABLE_ID = "table";
	private static final String EBAY_LOG_PANE_ID = "ebaylogpane";
	private static final String PAYPAL_LOG_PANE_ID = "paypallogpane";
	private static final String LOG_PANE_ID = "logpane";
	private static final String USER_DOCK_ID = "ebayusers";
	private static final String CALENDAR_DOCK_ID = "calendar";
	private static final String CONFIG_DOCK_ID = "config";
	private static final String SALESCHART_DOCK_ID = "saleschart";
	/**
	 * The only choices offered in the look and feel menu: the platform's system look and feel plus
	 * two bundled ones. initMenus removes the library's default entries and adds exactly these
	 * three.
	 */
	private static final String[] LOOK_AND_FEELS = new String[] { UIManager.getSystemLookAndFeelClassName(), LiquidLookAndFeel.class.getName(), NimRODLookAndFeel.class.getName()};
	private static final String MAINWINDOW_NAME = "mainWindow";
	/**
	 * The library's default list, shared with the look and feel menu piece;
	 * initializeBeforeShowing applies the configured entry before any component is created, and
	 * initMenus later replaces its contents.
	 */
	private final LookAndFeelList lookandFeelList = LookAndFeelList.getDefaultList();
	private OrderTable mainTable;
	private final ApplicationController controller;
	private CControl dockingControl;
	private DefaultSingleCDockable tableDockable;
	private final Provider<UserView> userView;
	private final JToolBar toolbar = new JToolBar(ResourceProvider.instance().getText("TEXT_Bradevia_toolbar_window_title"));
	private final Provider<OrderStatePanel> orderStatePanel;
	private final Provider<AboutPanel> aboutDialogPanel;
	private final JXStatusBar statusBar = new JXStatusBar();
	/**
	 * Created during field initialization together with the status bar it reports into;
	 * initializeBeforeShowing later supplies its dialog configuration and its log.
	 */
	private final BackgroundWorkDisplayer backgroundWorkDisplayer = new BackgroundWorkDisplayer(this, statusBar);
	private final JPanel centerPanel = new JPanel(new BorderLayout());
	/**
	 * These menus are fields so that refreshViewFeedbackMenu, refreshAgentcustomerMenu,
	 * refreshBackupMenu and refreshEditMenu can empty and refill them in place while the menu bar
	 * keeps the same JMenu objects.
	 */
	private final JMenu viewFeedbackMenu = new JMenu("Bewertungen ansehen");
	private final JMenu agentcustomerMenu = new JMenu("Verkaufsagent");
	private final JMenu restoreBackupMenu = new JMenu("Backup wiederherstellen");
	private final JMenu editMenu = new JMenu("Bearbeiten");
	private final GlobalConfiguration globalConfiguration;
	/**
	 * Shows the main table's row count, set by refreshOrderDependantDisplay; infoLabel next to it
	 * receives every text passed to setStatusText.
	 */
	private final NumberOfOrdersLabel numberOfOrdersLabel = new NumberOfOrdersLabel();
	private final JLabel infoLabel = new JLabel();
	private DefaultSingleCDockable configDockable;
	private DefaultSingleCDockable chartDockable;
	/**
	 * Fixed container inside the configuration dockable; on an "allConfigValues" event only its
	 * single child, the preference panel, is swapped, so the dockable itself never changes.
	 */
	private final JComponent configurationPanel = new JPanel(new BorderLayout());
	private SalesChart salesChartPanel;
	/**
	 * Null until the first createPreferencePanel call; that null check decides whether the look
	 * and feel and focus listeners are registered, and those listeners read this field when they
	 * fire.
	 */
	private PreferencePanel currentPreferencePanel;
	private AgentCustomerConfigPanel currentAgentCustomerPanel;
	/**
	 * Reads currentAgentCustomerPanel when an event arrives, so after the preference panel is
	 * rebuilt the events reach the new agent customer panel. It is subscribed in modelInitialized
	 * and relies on createPreferencePanel having set the field first.
	 */
	private final PropertyChangeListener agentForwarder = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			currentAgentCustomerPanel.propertyChange(evt);
		}
	};
	/**
	 * Set by initHelpSystem, which runs before initActions because the documentation action is
	 * created with this broker; close also reads its window presentation.
	 */
	private DefaultHelpBroker helpbroker;
	private final EmailSender emailSender;
	private final AddressLabelGenerator addressLabelGenerator;
	private final SplashDisplay splashdisplay;
	private final Provider<DocumentTemplatePanel> documentTemplatePanel;
	private final Provider<InvoicePanelGeneral> invoicePanelGeneral;
	private final Provider<InvoiceTemplatePanel> invoiceTemplatePanel;
	private final ActionFactory actionFactory;
	private final Provider<VisualConfigurationPanel> visualConfigPanel;
	/**
	 * Filled by initActions; initMenus, initToolbar, addContextActions and
	 * refreshOrderDependantDisplay read these fields, so they work only once initActions has run.
	 */
	private Action IMPORT_ACTION;
	private Action UNDO_ACTION;
	private Action CONFIG_WIZARD_ACTION;
	private Action REDO_ACTION;
	private Action SEARCH_ACTION;
	private Action ADD_MANUAL_ORDER_ACTION;
	private Action CONFIG_ACTION;
	private Action SALESCHART_ACTION;
	private Action GET_NEW_AUCTIONS_ACTION;
	private Action EXIT_ACTION;
	private Action ABOUT_ACTION;
	private Action DOC_ACTION;
	// refreshes everything that depends on the current orders
	private final Runnable displayUpdate = new Runnable() {
		@Override
		public void run() {
			refreshOrderDependantDisplay();
		}
	};
	// supplies the currently filtered orders of the main table
	private final Callable<List<Order>> orderProvider = new Callable<List<Order>>() {
		@Override
		public List<Order> call() throws Exception {
			return mainTable.getDataFiltered();
		}
	};
	// supplies the orders selected in the main table
	private final Callable<List<Order>> selectedOrdersProvider = new Callable<List<Order>>() {
		@Override
		public List<Order> call() throws Exception {
			return mainTable.getSelectedOrders();
		}
	};

	/**
	 * Only stores the injected collaborators; no component is built here, and all setup waits for
	 * setVisible. The view providers are resolved with get() at the points where a view is needed.
	 */
	@Inject
	public MainWindow(ApplicationController controller, EmailSender emailSender, AddressLabelGenerator addressLabelGenerator, SplashDisplay splashdisplay, GlobalConfiguration globalConfiguration,
			Provider<UserView> userView, Provider<DocumentTemplatePanel> documentTemplatePanel, Provider<InvoicePanelGeneral> invoicePanelGeneral, Provider<OrderStatePanel> orderStatePanel,
			Provider<AboutPanel> aboutDialogPanel, 
			Provider<InvoiceTemplatePanel> invoiceTemplatePanel, ActionFactory actionFactory, Provider<VisualConfigurationPanel> visualConfigPanel) {
		super("Bradevia");
		this.splashdisplay = splashdisplay;
		this.controller = controller;
		this.emailSender = emailSender;
		this.addressLabelGenerator = addressLabelGenerator;
		this.globalConfiguration = globalConfiguration;
		this.userView = userView;
		this.documentTemplatePanel = documentTemplatePanel;
		this.invoicePanelGeneral=invoicePanelGeneral;
		this.invoiceTemplatePanel=invoiceTemplatePanel;
		this.orderStatePanel = orderStatePanel;
		this.aboutDialogPanel = aboutDialogPanel;
		this.actionFactory = actionFactory;
		this.visualConfigPanel=visualConfigPanel;
		System.out.println("MainWindow creation time: " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Creates the actions from the factory and hands each one an object built earlier in
	 * initializeBeforeShowing: the main table for search, the configuration and chart dockables,
	 * the help broker, the two order suppliers and the display refresh callback. The configuration
	 * action therefore needs initDocking done first, and the documentation action needs
	 * initHelpSystem.
	 */
	private void initActions() {
		IMPORT_ACTION = actionFactory.createImportAction();
		UNDO_ACTION = actionFactory.createUndoAction();
		CONFIG_WIZARD_ACTION = actionFactory.createConfigWizardAction();
		REDO_ACTION = actionFactory.createRedoAction();
		SEARCH_ACTION = actionFactory.createSearchAction(mainTable);
		ADD_MANUAL_ORDER_ACTION = actionFactory
				.createAddManualOrderAction(displayUpdate);
		CONFIG_ACTION = actionFactory.createShowConfigAction(configDockable);
		SALESCHART_ACTION = actionFactory
				.createShowSalesChartAction(chartDockable);
		GET_NEW_AUCTIONS_ACTION = actionFactory.createSyncOrdersWithEbayAction();
		EXIT_ACTION = actionFactory.createExitAction();
		ABOUT_ACTION = actionFactory.createAboutAction();
		DOC_ACTION = actionFactory.createShowDocumentationAction(helpbroker);
		// The shared undo manager receives the undo and redo actions so it can update their state
		// as edits are posted.
		UndoManagerSingleton.instance().addUndoAction(UNDO_ACTION);
		UndoManagerSingleton.instance().addRedoAction(REDO_ACTION);

		// The factory keeps the actions it creates here; menus, toolbar and refresh methods fetch
		// them later through its getter methods.
		actionFactory.createSelectionBasedOrderActions(mainTable);
		actionFactory.createOrderStateAdvancingActions(orderProvider,
				selectedOrdersProvider, displayUpdate);

		refreshEnablement(actionFactory.getAllOrderStateAdvancingActions());
	}

	/**
	 * Builds the frame in dependency order. The look and feel is set first, so components are
	 * created under it. The sales chart and order table must exist before initDocking places them.
	 * Help must come before actions, and actions before menus. The preference panel is built last,
	 * because its title callback and focus listener use the configuration dockable. Each stage
	 * reports its step to the splash screen.
	 */
	private void initializeBeforeShowing() {
		Logger.getLogger(OpenBrowserAction.class.getName())
				.setLevel(Level.FINE);
		splashdisplay.update("Look & Feel setzen");
		// The configuration holds a look and feel class name; createLookAndFeelInfo wraps it with
		// a display name derived from that class name.
		lookandFeelList.setLookAndFeel(createLookAndFeelInfo(controller
				.getConfiguration().getLookAndFeel()));

		splashdisplay.update("erzeuge Umsatzstatistikansicht");
		salesChartPanel = new SalesChart(controller.getModel(),
				controller.getConfiguration());

		setName("mainWindow");
		backgroundWorkDisplayer.setConfigurations(controller.getConfiguration()
				.getBackgroundDialogConfig());

		splashdisplay.update("erzeuge Bestellungsansicht");
		mainTable = new OrderTable(controller.getConfiguration(), emailSender,
				addressLabelGenerator);
		// Table model events from the order table come back to tableChanged, which refreshes the
		// order count, action states and chart.
		mainTable.setTableModelListener(this);

		// Each selection change refreshes the selection based actions; invokeLater runs that
		// refresh after the current selection event has been handled.
		mainTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent event) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								refreshEnablement(actionFactory
										.getAllSelectionBasedActions());
							}
						});
					}
				});

		splashdisplay.update("erzeuge Benutzeransicht");
		final UserView userViewInstance = userView.get();
		userViewInstance.setStatusDisplayer(this);

		viewFeedbackMenu.setIcon(new ImageIcon(ImageHelper
				.loadImageAsResource(BradeviaConstants.VIEW_FEEDBACK_IMG)));

		setIconImages(BradeviaConstants.getFrameIcons());
		// With DO_NOTHING_ON_CLOSE the window is not disposed by the close button; windowClosing
		// leaves the whole shutdown to controller.exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				controller.exit();
			}
		});
		backgroundWorkDisplayer.setLog(LogFactory.getLog(getClass()));

		splashdisplay.update(ResourceProvider.instance().getText(
				"TEXT_init_docking"));
		initDocking();
		splashdisplay.update("initialisiere Benutzeraktionen");
		initHelpSystem();
		initActions();
		splashdisplay.update(ResourceProvider.instance().getText(
				"TEXT_init_menus"));
		initMenus();
		initStatusBar();
		splashdisplay.update("erzeuge Einstellungsansicht");
		// Added only after initDocking, because the preference panel's title callback writes to
		// configDockable, which exists from then on.
		configurationPanel.add(createPreferencePanel());
		setLayout(new BorderLayout());
		add(centerPanel, BorderLayout.CENTER);
		// Size comes from the stored configuration and the frame is centered; the remaining window
		// state is restored after showing, in initializeAfterShowing.
		setSize(controller.getConfiguration().getWindowSize(this));
		WindowToolkit.centerOnScreen(this);
	}

    /**
     * Applies the configured UI font to every font entry of the look and feel defaults, then
     * updates the whole component tree and the order state panel. A configured font is stored
     * wrapped in FontUIResource, so updateComponentTreeUI installs it on components whose current
     * font is a UI resource. Without a configured font the keys are only cleared and nothing new
     * is put.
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

			// A null put first removes the existing entry for the key, so a font set earlier does
			// not linger when the configured font is absent.
			if (UIManager.getFont(key) != null) {
				UIManager.put(key, null);

				Font uiFont = controller.getConfiguration().getVisualConfiguration().getUiFont();
				if (uiFont != null) {
					newFont = uiFont;
					UIManager.put(key, new FontUIResource(newFont));
				}
			}
		}
    	// Reinstalls the UI of every component in this frame, so the new defaults reach components
    	// that already exist.
    	SwingUtilities.updateComponentTreeUI(this);
		orderStatePanel.get().refreshUIFont();
    }

	/**
     * Closes the splash screen, applies the UI font, restores the window state and sets up the toolbar.
     */
    private void initializeAfterShowing() {
        // Runs after super.setVisible, so the splash screen closes only once the main frame is on
        // screen.
        splashdisplay.close();

        refreshFont();

    	// Applied to the frame after it is visible, on top of the size and centering set in
    	// initializeBeforeShowing.
    	BradeviaUtil.restoreWindowState(MainWindow.this, controller.getConfiguration());
    	initToolbar();

    	if (BradeviaConstants.EXCPTION_TEST) {
    		throw new RuntimeException("lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.lots of other text. lots of other text. lots of other text.");
    	}
	}

    /**
     * Sets up JavaHelp. The content viewer UI class is registered before the help set and broker
     * are created. The help set is searched on the class path. Its broker is cast to the
     * application's own broker type, which receives the configuration. A HelpSetException becomes
     * a RuntimeException and aborts the setup in initializeBeforeShowing.
     */
    private void initHelpSystem() {
    	try {
    		SwingHelpUtilities.setContentViewerUI(BradeviaContentViewUI.class.getName());

    		// Looked up through this class's class loader, so the help set has to be packaged at
    		// that resource path.
    		final URL hsURL = HelpSet.findHelpSet(getClass().getClassLoader(), "de/bradevia/help/helpset.hs");
    		final HelpSet hs = new HelpSet(hsURL);
    		HelpBroker hb = hs.createHelpBroker();

    		((de.bradevia.help.HelpBroker) hb).setConfiguration(controller.getConfiguration());

    		helpbroker = (de.bradevia.help.HelpBroker) hb;
    	} catch (final HelpSetException e) {
    		throw new RuntimeException(e);
    	}
	}

    /**
     * Disposes the help window first, when one was ever created, and then this frame; helpbroker
     * must have been set by initHelpSystem.
     */
    @Override
	public void close() {
    	final WindowPresentation windowPresentation = helpbroker.getWindowPresentation();
    	if (windowPresentation.getHelpWindow() != null) {
    		windowPresentation.getHelpWindow().dispose();
    	}
		dispose();
	}

    /**
     * Called once the controller has loaded data. It reapplies the stored docking layout and
     * subscribes this window, agentForwarder and the table to configuration and data events. It
     * then initializes the user view's model. If a user is selected, it also fills the main table
     * and starts loading the missing article pictures.
     */
    @Override
    public void modelInitialized(BradeviaData data) {
    	restoreDockingConfiguration();

    	controller.getConfiguration().addPropertyChangeListener("orderState", this);
    	controller.getConfiguration().addPropertyChangeListener("user", this);
    	controller.getConfiguration().addPropertyChangeListener("allConfigValues", this);
    	// agentForwarder gets the user and commission model events, and the table listens to
    	// alternating color changes itself; all other names subscribed here reach propertyChange.
    	controller.getConfiguration().addPropertyChangeListener("user", agentForwarder);
    	controller.getConfiguration().addPropertyChangeListener("commissionmodel", agentForwarder);
    	controller.getConfiguration().addPropertyChangeListener("visualconfigAltColor", mainTable);

    	controller.getConfiguration().addPropertyChangeListener("visualconfigFont", this);
    	userView.get().initModel();
    	data.addPropertyChangeListener("auctionAdd", this);
    	data.addPropertyChangeListener("auctionRemove", this);

		final AbstractUser user = userView.get().getSelectedUser();

		if (user != null) {
			initMainTable(data, user);
			// only articles bought within the last 90 days get their missing pictures loaded
			final Calendar cal = Calendar.getInstance();
			// The cutoff is the current moment minus 90 days. An article bought 89 days ago passes
			// the !after test, one bought 91 days ago fails, and one bought exactly at the cutoff
			// passes because after() is false for equal dates.
			cal.add(Calendar.DAY_OF_MONTH, -90);
			final Date youngestTime = cal.getTime();

			final List<PurchasedArticle> articlesWithoutPicture = new ArrayList<PurchasedArticle>();

			for (final Order order : data.getOrders(user)) {
				for (final PurchasedArticle purchasedArticle : order.getArticles()) {
					// Articles without a purchase date are skipped, and so are those whose picture
					// URL is already loaded.
					if (purchasedArticle.getDateOfPurchase() != null && !purchasedArticle.getArticleInformation().isPicUrlLoaded()) {
						if (!youngestTime.after(purchasedArticle.getDateOfPurchase())) {
							articlesWithoutPicture.add(purchasedArticle);
						}
					}
				}
			}
			// Sorted by the articles' natural ordering; the background task then visits them in
			// this order.
			Collections.sort(articlesWithoutPicture);

			// the first eBay user with a token is used
			for (EbayUser ebayUser : controller.getConfiguration().getEbayConfiguration().getEbayUsers()) {
				if (ebayUser.getToken() != null) {
					// Picture loading and time sync both use this user; if no configured eBay user
					// has a token, neither runs.
					maybeUpdateArticlePictureURLs(ebayUser, articlesWithoutPicture);
					controller.syncEbayTime(ebayUser);
					break;
				}
			}
		}
	}

	/**
	 * Wraps the picture loading in an UpdateCallable whose step count equals the number of
	 * articles, and submits it as a background task. For each article it checks for cancellation,
	 * reports progress with the article number, name and purchase date, then lets the controller
	 * fetch the picture URL.
	 */
	private void maybeUpdateArticlePictureURLs(final EbayUser user, final Collection<PurchasedArticle> articles) {
	    final UpdateCallable<Object, String> pictureUpdate = new UpdateCallable<Object, String>() {
		    @Override
		    public int getNumberOfSteps() {
			    return articles.size();
		    }

		    @Override
            public Object call() throws Exception {
                for (final PurchasedArticle purchasedArticle : articles) {
                    try {
                        // Called before each article, so cancellation is checked once per step.
                        BradeviaUtil.maybeCancel("Fehlende Artikelbilder nachladen");
                        update("Hole Artikelbild: " + purchasedArticle.getArticlenumber() + ", "
                        		 + purchasedArticle.getArticleInformation().getName() + ", " + purchasedArticle.getDateOfPurchase());
                        // In debug mode no eBay request is made: the bundled "imagenotfound.png"
                        // resource is set as the picture URL, followed by a 200 ms pause.
                        if (!BradeviaConstants.DEBUG_MODE) {
                        	controller.updateItemPictureUrl(user, purchasedArticle);
                        } else {
                        	purchasedArticle.getArticleInformation()
                        	.setPictureURL(getClass().getClassLoader()
                        			.getResource(BradeviaConstants.RESOURCE_PACKAGEPATH + "/" + "imagenotfound.png"));
							Thread.sleep(200L);
						}
                    } catch (final EbayApiException e) {
						// An eBay failure for one article is only logged and the loop goes on with
						// the next article; any other exception leaves call() and ends the whole
						// task.
						LogFactory.getLog(getClass())
								.warn("Konnte Artikelbild nicht nachladen: "
										+ purchasedArticle.getArticlenumber() + ": "
										+ e.getLocalizedMessage());
                    }
                }
                return null;
            }
        };
	    // No result receiver is given, since call() always returns null.
	    displayLengthyOperationInBackground(TaskIds.UPDATE_ARTICLE_PICTURES, pictureUpdate, "Fehlende Artikelbilder nachladen", "Fehlende Artikelbilder nachladen", null);
    }

    /**
     * The order count label keeps its own width and the info label fills the rest; the status bar
     * sits at the bottom of centerPanel, below the docking area.
     */
    private void initStatusBar() {
	    statusBar.add(numberOfOrdersLabel);
	    statusBar.add(infoLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
	    centerPanel.add(statusBar, BorderLayout.PAGE_END);
    }

    /**
     * The frame is built before it appears and completed after it is shown; see
     * initializeBeforeShowing and initializeAfterShowing.
     */
    @Override
    public void setVisible(boolean b) {
    	initializeBeforeShowing();

    	super.setVisible(b);

		initializeAfterShowing();
    }

	/**
	 * The display name is the part after the last dot: "com.nilo.plaf.nimrod.NimRODLookAndFeel"
	 * gives "NimRODLookAndFeel". A name without a dot gives lastIndexOf -1, so substring(0) keeps
	 * the whole string.
	 */
	private LookAndFeelList.Info createLookAndFeelInfo(String className) {
        return new LookAndFeelList.Info(className, className.substring(className.lastIndexOf('.') + 1));
    }

	/**
	 * Builds the filter row above the table: a label, a text field, a filter button and a reset
	 * button, all sharing one tooltip text. Filtering and reset both end in
	 * refreshOrderDependantDisplay, so the order count, action states and chart follow the new
	 * filter.
	 */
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
        		// The text is trimmed and split at single whitespace characters: "foo  bar" yields
        		// "foo", "", "bar", and an empty field yields one empty word, whereas reset passes
        		// an empty array.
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
					// Enter runs the same action as the filter button; the action never reads its
					// event, so null is passed.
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

	// Builds the preference panel with its setting categories and hooks it
	// into the configuration dockable and look and feel changes.
	private PreferencePanel createPreferencePanel() {
		// A new panel with new setting panels is built on every call: once at startup, and again
		// on each "allConfigValues" event, where propertyChange puts the result into
		// configurationPanel. Transition animations are switched off.
		final PreferencePanel pp = new PreferencePanel();
		pp.setAnimateTransitions(false);

		final PreferenceSetting[] emailSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_EMAIL_IMG)),
						"Allgemein", new EmailConfigurationPanel(controller.getConfiguration())),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_EMAILTEXTS_IMG)),
						"E-Mailtexte", new EmailTemplatePanel(controller.getConfiguration()))
		};

		// The agent panel gets this panel's search provider, so it is bound to this pp instance.
		final AgentCustomerConfigPanel agentCustomerPanel = new AgentCustomerConfigPanel(
				pp.getSearchProvider(),
				controller, userView.get().getAgentcustomerActions());

		// User and commission model changes reach the agent panel of the current preference panel
		// through agentForwarder, which modelInitialized registers with each loaded configuration.
		currentAgentCustomerPanel = agentCustomerPanel;

		final PreferenceSetting[] agentSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_AGENT_IMG)),
						"Kundenverwaltung", agentCustomerPanel),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_COMMISSION_IMG)),
						"Provisionsmodelle",
						new CommissionModelConfigPanel(controller.getConfiguration()))
		};
		final PreferenceSetting[] ebaySettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_FEEDBACK_IMG)),
						"Bewertungen", new FeedbackConfigurationPanel(controller
								.getConfiguration())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper
										.loadImageAsResource(BradeviaConstants.SETTINGS_FETCH_AUCTIONS_IMG)),
						ResourceProvider.instance().getText("TEXT_ebay_sync_settings"),
						new EbayConfigurationPanel(controller.getConfiguration())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper.loadImageAsResource(BradeviaConstants.SETTINGS_PAYPAL_IMG)),
						ResourceProvider.instance().getText("TEXT_Paypal_Configuration"),
						new PayPalConfigurationPanel(controller.getConfiguration()))
		};

		final PreferenceSetting[] documentSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_INVOICES_IMG)),
						"Einstellungen", invoicePanelGeneral.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_INVOICE_TEMPLATES_IMG)),
						"Rechnungstexte", invoiceTemplatePanel.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_DOCUMENT_TEMPLATES_IMG)),
						"Dokumentvorlagen", documentTemplatePanel.get())
		};

		// The order state panel reports its table model changes to this window, which then
		// refreshes the order dependent display.
		final OrderStatePanel orderStates = orderStatePanel.get();
		orderStates.setTableModelListener(MainWindow.this);

		final PreferenceSetting[] bradeviaSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_BRADEVIA_IMG)),
						"Allgemein", new BradeviaConfigPanel(controller.getConfiguration(),
								globalConfiguration)),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_BACKUPS_IMG)),
						"Backups", new BackupConfigurationPanel(controller
								.getConfiguration(), globalConfiguration)),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_PERSONAL_IMG)),
						ResourceProvider.instance().getText("TEXT_personal_data"),
						new PersonalDataConfigPanel(controller
								.getConfiguration(), controller
								.getConfiguration().getUserConfiguration()
								.getAddress(), controller
								.getConfiguration().getUserConfiguration()
								.getBankinformation())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper
										.loadImageAsResource(BradeviaConstants.SETTINGS_ORDER_STATES_IMG)),
						ResourceProvider.instance().getText("TEXT_Orderstates"),
						false,
						orderStatePanel.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
					.loadImageAsResource(BradeviaConstants.SETTINGS_VISUALS_IMG)),
					ResourceProvider.instance().getText("TEXT_visual_configuration"),
					visualConfigPanel.get()),
		};

		// Categories appear in the order they are added.
		pp.addPreferenceCategory("Bradevia", bradeviaSettings);
		pp.addPreferenceCategory("E-Mail", emailSettings);
		pp.addPreferenceCategory("Dokumente & Rechnungen", documentSettings);
		pp.addPreferenceCategory("ebay", ebaySettings);
		pp.addPreferenceCategory("Verkaufsagent", agentSettings);

		// Titles chosen inside the preference panel become the configuration dockable's title, so
		// configDockable must already exist when this method runs.
		pp.setTitledWindow(new TitledWindow() {
			@Override
			public void setTitle(final String title) {
				configDockable.setTitleText(title);
			}
		});
		// The UIManager and dockable focus listeners are added once and act on the current
		// preference panel, so a replaced panel is not kept reachable by them.
		if (currentPreferencePanel == null) {
			UIManager.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if ("lookAndFeel".equals(evt.getPropertyName())) {
						SwingUtilities.updateComponentTreeUI(currentPreferencePanel);
					}
				}
			});
			configDockable.addFocusListener(new CFocusListener() {
				@Override
				public void focusLost(final CDockable dockable) {
					currentPreferencePanel.firePreferenceSettingHidden();
				}

				@Override
				public void focusGained(final CDockable dockable) {
					currentPreferencePanel.firePreferenceSettingShown();
				}
			});
		}
		currentPreferencePanel = pp;

		return pp;
	}

    /**
     * Builds the menu bar with System, Bearbeiten, Ansicht, Benutzer, eBay, Verkaufsagent and
     * Hilfe in that order, plus the context menu of the main table. It reads the action fields, so
     * initActions must have run. The edit, feedback and agent menus are filled by their refresh
     * methods, which propertyChange and refreshOrderDependantDisplay call again later.
     */
    private void initMenus() {
        // ##### Hauptmenü: System #####
        JMenu systemMenu = new JMenu("System");
        systemMenu.setMnemonic('S');
        systemMenu.add(IMPORT_ACTION);
        systemMenu.add(CONFIG_WIZARD_ACTION);
        systemMenu.addSeparator();

        // Backups
        JMenu backupMenu = new JMenu("Backups");
        backupMenu.add(new AbstractAction("Jetzt ein Backup erstellen") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The wait cursor is reset in finally, so it is cleared even when makeBackup
                    // throws.
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    controller.makeBackup();
                    JOptionPane.showMessageDialog(MainWindow.this, "Backup erstellt");
                } finally {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                    setStatusText("Backup erstellt");
                }
            }
        });

        backupMenu.add(restoreBackupMenu);
        systemMenu.add(backupMenu);
        systemMenu.addSeparator();

        systemMenu.add(EXIT_ACTION);

        // ##### Hauptmenü: Bearbeiten #####
        editMenu.setMnemonic('B');
        refreshEditMenu();

        // ##### Hauptmenü: Ansicht #####
        JMenu viewMenu = new JMenu("Ansicht");
        viewMenu.setMnemonic('A');

        // The docking library's menu piece lists the single dockables registered with
        // dockingControl.
        RootMenuPiece windowListPiece = new RootMenuPiece("Unteransichten", false);
        windowListPiece.add(new SingleCDockableListMenuPiece(dockingControl));
        for (int i = 0, count = windowListPiece.getChildrenCount(); i < count; i++) {
            MenuPiece child = windowListPiece.getChild(i);
            viewMenu.add(child.getMenu());
        }

        viewMenu.add(windowListPiece.getMenu());

        // replace the default look and feels by the application's own list
        Collection<Info> defaultInfo = new ArrayList<Info>();
        // The current entries are copied first and removed in a second loop, so no removal shifts
        // the indices this loop reads.
        for (int i = 0, n = lookandFeelList.size(); i < n; i++) {
            Info info = lookandFeelList.get(i);
            defaultInfo.add(info);
        }
        for (Info info : defaultInfo) {
            lookandFeelList.remove(info);
        }
        for (String name : LOOK_AND_FEELS) {
            lookandFeelList.add(createLookAndFeelInfo(name));
        }

        CLookAndFeelMenuPiece lAFMenuPiece = new CLookAndFeelMenuPiece(this.dockingControl, this.lookandFeelList);

        // Only a change of the chosen look and feel matters: its class name is written to the
        // configuration, which initializeBeforeShowing applies at the next start. The other
        // callbacks do nothing.
        lAFMenuPiece.getList().addLookAndFeelListener(new LookAndFeelListener() {
            @Override
            public void defaultLookAndFeelChanged(LookAndFeelList source,
                    Info info) {
            }
            @Override
            public void lookAndFeelAdded(LookAndFeelList source, Info info) {
            }
            @Override
            public void lookAndFeelChanged(LookAndFeelList source, Info info) {
                String name = info.getClassName();
                de.bradevia.config.BradeviaConfiguration configuration = controller.getConfiguration();
                configuration.setLookAndFeel(name);
            }
            @Override
            public void lookAndFeelRemoved(LookAndFeelList source, Info info) {
            }
            @Override
            public void systemLookAndFeelChanged(LookAndFeelList source,
                    Info info) {
            }
        });

        RootMenuPiece lAFWindowListPiece = new RootMenuPiece("Aussehen anpassen", false, lAFMenuPiece);
        viewMenu.addSeparator();
        viewMenu.add(lAFWindowListPiece.getMenu());

        // ##### benutzerspezifisches Hauptmenü: Benutzer #####
        JMenu userMenu = new JMenu("Benutzer");
        userMenu.setMnemonic('U');
        Action[][] userActions = userView.get().getUserActions();
        // With three groups the menu gets two separators, one after each of the first two groups.
        for (int i = 0; i < userActions.length; i++) {
            // add all actions, separated by groups
            for (Action action : userActions[i]) {
                userMenu.add(action);
            }
            if (i < userActions.length - 1) {
                // show a separator if this is not the last group
                userMenu.addSeparator();
            }
        }

        // ##### Hauptmenü: eBay #####
        JMenu ebayMenu = new JMenu("eBay");
        ebayMenu.setMnemonic('E');
        ebayMenu.add(GET_NEW_AUCTIONS_ACTION);

        ebayMenu.add(viewFeedbackMenu);
        refreshViewFeedbackMenu();

        agentcustomerMenu.setMnemonic('V');
        refreshAgentcustomerMenu();

        // ##### Hauptmenü: Hilfe #####
        JMenu helpMenu = new JMenu("Hilfe");
        helpMenu.add(DOC_ACTION);
        helpMenu.add(BradeviaConstants.VISIT_SUPPORTPAGE_ACTION);
        helpMenu.add(ABOUT_ACTION);
        helpMenu.setMnemonic('H');

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(systemMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(userMenu);
        menuBar.add(ebayMenu);
        menuBar.add(agentcustomerMenu);
        menuBar.add(helpMenu);

        // ##### Kontextmenü für direkte Aktionen in der Haupttabelle #####
        PopupListener popupListener = new PopupListener() {
        	// Einsprungspunkt um "Verschieben nach" Menü hinzuzufuegen.
            @Override
            protected boolean showPopup(MouseEvent e) {
                // A non-trigger event returns false without building anything; for a trigger, a
                // fresh popup is built each time, so it reflects the current actions and users.
                if (!e.isPopupTrigger()) {
                    return false;
                }
                // build default menu
                final JPopupMenu popup = buildPopup();
                setPopupMenu(popup);
                // maybe add submenu for moving orders
                userView.get().maybeAddMoveToMenu(popup, new MoveOrdersActionFactory() {
                    @Override
                    public Action createMoveOrdersAction(
                            final AbstractUser sourceUser,
                            final AbstractUser targetUser) {
                        // The action is named after the target user; the selection is read when it
                        // runs, so undo and redo later move that same list even if the selection
                        // has changed.
                        return new AbstractAction(targetUser.getUsername()) {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                // get selected Orders
                                final List selectedOrders = mainTable.getSelectedOrders();
                                // create UndoableEdit to happen when an
                                // AbstractNamedUndoableEdit is posted on the
                                // UndoManager
                                AbstractNamedUndoableEdit undoableEdit = new AbstractNamedUndoableEdit(this) {
                                    // Method behaviour if undoManager.undo() is
                                    // called
                                    @Override
                                    protected void performUndo()
                                            throws CannotUndoException {
                                        // move orders from target to source
                                        controller.moveOrders(targetUser, selectedOrders, sourceUser);
                                    }
                                    // Method behaviour if undoManager.redo() is
                                    // called
                                    @Override
                                    protected void performRedo()
                                            throws CannotRedoException {
                                        // move orders from source to target
                                        // (perform what was done initially)
                                        controller.moveOrders(sourceUser, selectedOrders, targetUser);
                                    }
                                };
                                // post the edit on the manager
                                // (makes undo/redo available)
                                UndoManagerSingleton.instance().postEdit(undoableEdit);
                                // move the orders as the real action
                                controller.moveOrders(sourceUser, selectedOrders, targetUser);
                            }
                        };
                    }
                });
                // default behaviour
                if (super.showPopup(e)) {
                    // After the popup is shown and no row is selected, the row under the pointer
                    // is selected with the current Ctrl and Shift states, so the context actions
                    // have a target.
                    int clickedRow = mainTable.rowAtPoint(e.getPoint());
                    if (mainTable.getSelectedRow() == -1) {
                        // no row selected yet => select row under mouse
                        mainTable.changeSelection(clickedRow, mainTable.getSelectedColumn(), e.isControlDown(), e.isShiftDown());
                    }
                    return true;
                }
                return false;
            }
        };
        mainTable.removeMouseListener(popupListener);
        mainTable.addMouseListener(popupListener);

        setJMenuBar(menuBar);
    }

    /**
     * Shares addContextActions with the edit menu, so both offer the same action objects.
     */
    private JPopupMenu buildPopup() {
        final JPopupMenu res = new JPopupMenu();
        addContextActions(res);
        return res;
    }

    /**
     * Fügt dem übergebenen Component die Kontextmenü-Actions hinzu.
     */
    private void addContextActions(final JComponent menu) {
        // The popup and the edit menu get the same action objects, so enabling or disabling an
        // action affects both. Separators split the menu into delete and search, state advancing,
        // state change and advance, join, copy and manual order, and the packing list.
        menu.add(new JMenuItem(actionFactory.getDeleteOrdersAction()));
        menu.add(new JMenuItem(SEARCH_ACTION));

        BradeviaUtil.addSeparator(menu);

        for (final Action action : actionFactory.getSelectionBasedOrderStateAdvancingActions()) {
            menu.add(new JMenuItem(action));
        }

        BradeviaUtil.addSeparator(menu);

        // The table builds the state change submenu on each call; it applies to whatever
        // selectedOrdersProvider returns when an entry is chosen.
        final JMenu changeStateMenu = mainTable.buildChangeStatesMenu(selectedOrdersProvider,
                ResourceProvider.instance().getText("TEXT_set_selected_order_states_to"));
        menu.add(changeStateMenu);

        menu.add(new JMenuItem(actionFactory.getAdvanceSelectedOrdersAction()));

        BradeviaUtil.addSeparator(menu);

        menu.add(new JMenuItem(actionFactory.getJoinSelectedOrdersAction()));
        menu.add(new JMenuItem(actionFactory.getCreateCopyOfOrderAction()));
        menu.add(new JMenuItem(ADD_MANUAL_ORDER_ACTION));

        BradeviaUtil.addSeparator(menu);
        
        menu.add(new JMenuItem(actionFactory.getGeneratePackingListAction()));
    }

    /**
     * Rebuilds the edit menu from scratch: undo and redo first, then the context actions, then the
     * configuration action. It runs from initMenus and from every refreshOrderDependantDisplay, so
     * the state change submenu is rebuilt each time too.
     */
    private void refreshEditMenu() {
        editMenu.removeAll();

        editMenu.add(UNDO_ACTION);
        editMenu.add(REDO_ACTION);

        editMenu.addSeparator();

        addContextActions(editMenu);

        refreshEnablement(actionFactory.getAllSelectionBasedActions());

        editMenu.addSeparator();

        editMenu.add(CONFIG_ACTION);
    }

    /**
     * One entry per configured eBay user, rebuilt on every "user" configuration event; with no
     * users the submenu is empty.
     */
    private void refreshViewFeedbackMenu() {
        viewFeedbackMenu.removeAll();

        for (final EbayUser user : controller.getConfiguration().getEbayConfiguration().getEbayUsers()) {
            viewFeedbackMenu.add(actionFactory.createShowFeedbackAction(user));
        }
    }

    /**
     * Invoice actions for each agent customer come first, then the user view's general agent
     * customer actions.
     */
    private void refreshAgentcustomerMenu() {
        agentcustomerMenu.removeAll();

        for (final AgentCustomer ac : controller.getConfiguration().getAgentCustomers()) {
            agentcustomerMenu.add(userView.get().buildAgentcustomerInvoiceAction(getRootPane(), ac));
        }

        for (final Action action : userView.get().getAgentcustomerActions()) {
            agentcustomerMenu.add(action);
        }
    }

    /**
     * Rebuilds the restore submenu from the directories passed to postBackup. The list is reversed
     * in place, which also changes the caller's list, so the entries appear in the opposite of the
     * given order. Each directory name must be "backup_" followed by a timestamp in
     * BackupService.BACKUPDIRNAME_FORMAT; a name that fails to parse throws a RuntimeException and
     * stops the rebuild. The submenu is disabled when the list is empty.
     */
    private void refreshBackupMenu(final List<File> backupDirs) {
        restoreBackupMenu.removeAll();
        Collections.reverse(backupDirs);
        for (final File backupdir : backupDirs) {
            try {
                // substring("backup_".length()) drops the 7-character prefix; the rest is parsed
                // and shown as a localized date and time.
                final Date backupTimestamp = BackupService.BACKUPDIRNAME_FORMAT.parse(backupdir.getName()
                        .substring("backup_".length()));
                final String backupname = MessageFormat.format("Backup vom {0} wiederherstellen",
                                                               DateFormat.getDateTimeInstance()
                                                                         .format(backupTimestamp));
                restoreBackupMenu.add(new AbstractAction(backupname) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {

                        // Restoring erases the current data, so the user must confirm; only YES
                        // goes on, and the cursor is reset in finally even if restoreBackup
                        // throws.
                        final int res = JOptionPane.showConfirmDialog(MainWindow.this,
                                                                      ResourceProvider.instance()
                                                                                      .getText("TEXT_all_data_will_be_erased_continue"),
                                                                      backupname,
                                                                      JOptionPane.YES_NO_OPTION);
                        if (res == JOptionPane.YES_OPTION) {
                            try {
                                getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                controller.restoreBackup(backupdir);
                            } finally {
                                // Cursor in jedem Fall wieder auf default setzen
                                getRootPane().setCursor(Cursor.getDefaultCursor());
                            }
                        }
                    }
                });

            }
            catch (final ParseException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Disabled when there are no backups, so an empty submenu is never opened.
        restoreBackupMenu.setEnabled(!backupDirs.isEmpty());
    }

    /**
     * Calls setEnabled with each action's own isEnabled() value. For an AbstractAction, setEnabled
     * notifies listeners only when the stored flag changes. The call therefore has an effect for
     * actions whose isEnabled() computes a value different from the stored flag, and it brings
     * their menu items and buttons in line.
     */
    @SuppressWarnings("unchecked")
    private void refreshEnablement(final Collection<? extends Action> actions) {
        CollectionUtils.forAllDo(actions, new Closure() {
            @Override
            public void execute(final Object input) {
                final Action a = (Action) input;
                // Setzt den Enabled-Status erneut, damit die Action ihre Listener benachrichtigt
                a.setEnabled(a.isEnabled());
            }
        });
    }

	/**
	 * Adds buttons in a fixed order: eBay sync, generate all, one button per order state
	 * transition action, then undo, redo, delete and search, then configuration and sales chart.
	 * The toolbar goes into the frame's BorderLayout at the stored position, and its orientation
	 * follows that position.
	 */
	private void initToolbar() {

		ToolBarButton newAuctionsItem = createToolbarButtonFromAction(GET_NEW_AUCTIONS_ACTION);
		ToolBarButton configItem = createToolbarButtonFromAction(CONFIG_ACTION);
		ToolBarButton deleteOrdersItem = createToolbarButtonFromAction(actionFactory.getDeleteOrdersAction());
		ToolBarButton searchItem = createToolbarButtonFromAction(SEARCH_ACTION);
		ToolBarButton salesChartItem = createToolbarButtonFromAction(SALESCHART_ACTION);

		OrderStateAdvancingAction generateAllAction = actionFactory.getGenerateAllAction();
		ToolBarButton generateAllItem = createToolbarButtonFromAction(generateAllAction);
		ToolBarButton undoItem = createToolbarButtonFromAction(UNDO_ACTION);
		ToolBarButton redoItem = createToolbarButtonFromAction(REDO_ACTION);

		// add the items to the toolbar in order...
		this.toolbar.add(newAuctionsItem);
		this.toolbar.addSeparator();
		this.toolbar.add(generateAllItem);
		this.toolbar.addSeparator();

		for (Action action : actionFactory.getOrderstateTransitionActions()) {
			ToolBarButton actionItem = createToolbarButtonFromAction(action);
			this.toolbar.add(actionItem);
		}

		this.toolbar.addSeparator();
		this.toolbar.add(undoItem);
		this.toolbar.add(redoItem);
		this.toolbar.add(deleteOrdersItem);
		this.toolbar.add(searchItem);
		this.toolbar.addSeparator();
		this.toolbar.add(configItem);
		this.toolbar.add(salesChartItem);

		// With no stored position the toolbar goes to PAGE_START.
		String position = controller.getConfiguration().getToolbarPosition();
		if (position == null) {
			position = BorderLayout.PAGE_START;
		}
		this.add(this.toolbar, position);
		this.toolbar.setOrientation(mapConstraintToOrientation(position));
	}

	/**
	 * maps a BorderLayout constraint to a toolbar orientation; constraints
	 * other than the four compass directions keep the current orientation
	 */
	private int mapConstraintToOrientation(final String constraint) {
		// "East" gives VERTICAL and "North" gives HORIZONTAL. The default PAGE_START is "First",
		// which matches neither, so the toolbar keeps its current orientation, horizontal for a
		// new JToolBar.
		int orientation = this.toolbar.getOrientation();
		if (constraint != null) {
			if (constraint.equals(BorderLayout.EAST) || constraint.equals(BorderLayout.WEST)) {
				orientation = SwingConstants.VERTICAL;
			} else if (constraint.equals(BorderLayout.NORTH) || constraint.equals(BorderLayout.SOUTH)) {
				orientation = SwingConstants.HORIZONTAL;
			}
		}
		return orientation;
	}

	/**
	 * Takes three log4j appenders by name: "SystemLog" on the root logger, and "PaypalLog" and
	 * "EbayLog" on the loggers of the two API packages. It casts them to AppenderPane and shows
	 * their components as dockables, so the logging configuration must define them with that type.
	 * It then creates the docking control, registers all dockables, deploys the default grid and
	 * hides configuration and chart. Last, it applies any stored layout over the grid.
	 */
	private void initDocking() {
		org.apache.log4j.Logger ebayLogger = org.apache.log4j.Logger
				.getLogger(EbayApi.class.getPackage().getName());
		org.apache.log4j.Logger paypalLogger = org.apache.log4j.Logger
				.getLogger(PaypalApi.class.getPackage().getName());
		org.apache.log4j.Logger globalLogger = org.apache.log4j.Logger
				.getRootLogger();

		// The casts require the named appenders to be AppenderPane instances.
		final AppenderPane logpane = (AppenderPane) globalLogger
				.getAppender("SystemLog");
		AppenderPane paypallogpane = (AppenderPane) paypalLogger
				.getAppender("PaypalLog");
		AppenderPane ebaylogpane = (AppenderPane) ebayLogger
				.getAppender("EbayLog");
		// The control belongs to this frame, and its content area fills centerPanel above the
		// status bar.
		dockingControl = new CControl(this);
		dockingControl.setTheme("eclipse");
		centerPanel.add(dockingControl.getContentArea(), BorderLayout.CENTER);
		tableDockable = createDockable(
				"table",
				createTablePanel(),
				ResourceProvider.instance().getText("TEXT_Orders"),
				null,
				MessageFormat.format(
						ResourceProvider.instance().getText("TEXT_Orders_of_user"),
						userView.get().getSelectedEbayUser()));
		DefaultSingleCDockable paypalLogPaneDockable = createDockable(
				"paypallogpane",
				paypallogpane.getJComponent(),
				"PayPal API Log",
				null,
				"Hier erscheinen Ausgaben bei Aufruf der PayPal Programmierschnittstelle");
		DefaultSingleCDockable ebayLogPaneDockable = createDockable(
				"ebaylogpane",
				ebaylogpane.getJComponent(),
				"eBay API Log",
				null,
				"Hier erscheinen Ausgaben bei Aufruf der eBay Programmierschnittstelle");
		DefaultSingleCDockable logPaneDockable = createDockable("logpane",
				logpane.getJComponent(), "System Log", null,
				"Hier erscheinen generelle Systemmeldungen");
		DefaultSingleCDockable usersDockable = createDockable("ebayusers",
				new JScrollPane(userView.get().getComponent()), "eBay Benutzer",
				null, "eBay Benutzer");
		DefaultSingleCDockable calendarDockable = createDockable("calendar",
				new JXMonthView(), "Kalender", null, "Kalender");
		configDockable = createDockable("config", configurationPanel,
				ResourceProvider.instance().getText("TEXT_Menu_configuration"),
				null,
				ResourceProvider.instance().getText("TEXT_Menu_configuration"));
		chartDockable = createDockable("saleschart", salesChartPanel,
				ResourceProvider.instance().getText("TEXT_Menu_revenue_chart"),
				null,
				ResourceProvider.instance().getText("TEXT_Tooltip_revenue_chart"));
		// Default layout: the user list at column 0, row 0, with the calendar below it. Table,
		// configuration and chart are stacked in one area 5 wide and 2 high to their right. The
		// three log panes are stacked in a thin strip 5 wide and 0.1 high at row 3.
		CGrid grid = new CGrid();
		grid.add(0, 0, 1, 1, usersDockable);
		grid.add(0, 1, 1, 1, calendarDockable);
		grid.add(1, 0, 5, 2, tableDockable, configDockable, chartDockable);
		grid.add(0, 3, 5, 0.1, paypalLogPaneDockable, ebayLogPaneDockable,
				logPaneDockable);

		// Makes the table the front tab of its stack.
		grid.select(1, 0, 5, 2, tableDockable);
		usersDockable.setVisible(true);
		calendarDockable.setVisible(true);
		logPaneDockable.setVisible(true);
		paypalLogPaneDockable.setVisible(true);
		ebayLogPaneDockable.setVisible(true);
		tableDockable.setVisible(true);
		dockingControl.getContentArea().deploy(grid);
		// Configuration and chart are hidden only after deploy, so they start closed;
		// CONFIG_ACTION and SALESCHART_ACTION hold these dockables to show them.
		configDockable.setVisible(false);
		chartDockable.setVisible(false);
		chartDockable.addFocusListener(new CFocusListener() {
			@Override
			public void focusGained(CDockable dockable) {
				// The chart is recomputed each time it gains focus, once it shows: the focus comes
				// while the dockable is still being made visible.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						refreshSalesChart();
					}
				});
			}

			@Override
			public void focusLost(CDockable dockable) {
			}
		});
		// Applied here over the grid and again in modelInitialized.
		restoreDockingConfiguration();
	}

	/**
	 * Without a stored state the grid layout from initDocking stays; a read failure becomes an
	 * ErrorMessageException with a localized message.
	 */
	private void restoreDockingConfiguration() {
		try {
			byte[] dockingModelState = controller.getConfiguration()
					.getDockingModelState();
			// The bytes come from writeCurrentState, which stores dockingControl's written
			// resources.
			if (dockingModelState != null) {
				dockingControl.getResources().readArray(dockingModelState);
			}
		} catch (IOException ex) {
			throw new ErrorMessageException(
					ResourceProvider.instance().getText("TEXT_Could_not_restore_window_state"), ex);
		}
	}

	/**
	 * Filter row above the scrolled order table; mainTable must exist first.
	 */
	private JPanel createTablePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createFilterPanel(), BorderLayout.PAGE_START);
		panel.add(new JScrollPane(mainTable), BorderLayout.CENTER);
		return panel;
	}

	private ToolBarButton createToolbarButtonFromAction(Action a) {
		return new ToolBarButton(a);
	}

	/**
	 * Registers the dockable with dockingControl, which must already exist, and makes it closeable
	 * with the given tooltip; every caller here passes a null icon.
	 */
	private DefaultSingleCDockable createDockable(String id,
			JComponent component, String title, Icon icon, String tooltip) {
		DefaultSingleCDockable result = new DefaultSingleCDockable(id, icon,
				title, component);
		dockingControl.add(result);
		result.setCloseable(true);
		result.setTitleToolTip(tooltip);
		return result;
	}

	/**
	 * Switches the main table to the orders of the given user. When the user is null and eBay
	 * users exist, nothing changes. Otherwise column settings are saved, the old order model is
	 * detached from the data, and a new model is set: an OrderTableModel for a user, or an empty
	 * DefaultTableModel for null.
	 */
	private void initMainTable(final BradeviaData data, final AbstractUser user) {
		// Without a user the table is only reset when no eBay users are configured
		if (user == null && !controller.getConfiguration().getEbayConfiguration()
				.getEbayUsers().isEmpty()) {
			return;
		}
		// Column settings of the user view, table and order state panel are saved while the old
		// model is still in place.
		writeTableConfigValues();
		// The replaced model stops listening, so it no longer reloads the orders of a user shown before.
		if (mainTable.getModel() instanceof OrderTableModel) {
			data.removePropertyChangeListener("auctionAdd", (OrderTableModel) mainTable.getModel());
			data.removePropertyChangeListener("auctionRemove", (OrderTableModel) mainTable.getModel());
		}
		// The empty DefaultTableModel is only kept when user is null, the case where no eBay users
		// are configured.
		TableModel newModel = new DefaultTableModel();
		if (user != null ) {
			newModel = new OrderTableModel(data, user);
		}
		mainTable.setModel(newModel);
	}

	@Override
	public OrderTable getMainTable() {
		return mainTable;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#writeCurrentState()
	 */
	@Override
	public void writeCurrentState() {
		// Saves the column settings, the window state, the docking layout as bytes for
		// restoreDockingConfiguration, and the toolbar's layout constraint for initToolbar. A
		// docking write failure throws an ErrorMessageException, and the toolbar position is then
		// not saved.
		writeTableConfigValues();
		BradeviaUtil.setWindowState(this, controller.getConfiguration());
		try {
			byte[] state = dockingControl.getResources().writeArray();
			controller.getConfiguration().setDockingModelState(state);
		} catch (IOException e) {
			throw new ErrorMessageException(ResourceProvider.instance().
					getText("TEXT_Could_not_store_window_state"), e);
		}
		// A toolbar placed on the right is stored as "East", which initToolbar later passes back
		// to add and to mapConstraintToOrientation, giving a vertical toolbar.
		controller.getConfiguration().setToolbarPosition(
				((BorderLayout) getContentPane().getLayout())
						.getConstraints(this.toolbar).toString());
	}

	/**
	 * Called before a table model is replaced and when the window state is written.
	 */
	private void writeTableConfigValues() {
		this.userView.get().writeTableConfig();
		this.mainTable.writeTableConfig();
		this.orderStatePanel.get().writeTableConfig();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperation(java.lang.Object, java.util.concurrent.Callable, java.lang.String, java.lang.String, net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver)
	 */
	@Override
	public <T> void displayLengthyOperation(final Object taskId,
			final Callable<T> task, final String taskTitle,
			final String taskDescription,
			final BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver) {
		// These overloads forward unchanged to the background work displayer; the
		// displayLengthyOperation variants call submit, the displayLengthyOperationInBackground
		// variants call submitToBackground.
		this.backgroundWorkDisplayer.submit(taskId, task, taskTitle,
				taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperation(java.lang.Object, net.magiera.jakob.rib.UpdateCallable, java.lang.String, java.lang.String, net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver)
	 */
	@Override
	public <T, U> void displayLengthyOperation(final Object taskId,
			final UpdateCallable<T, U> task, final String taskTitle,
			final String taskDescription,
			final BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver) {
		this.backgroundWorkDisplayer.submit(taskId, task, taskTitle,
				taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperationInBackground(java.lang.Object, net.magiera.jakob.rib.UpdateCallable, java.lang.String, java.lang.String, net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver)
	 */
	@Override
	public <T, U> void displayLengthyOperationInBackground(final Object taskId,
			final UpdateCallable<T, U> task, final String taskTitle,
			final String taskDescription,
			final BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver) {
		// Also used for the picture loading and the sales chart refresh, both with a null result
		// receiver.
		this.backgroundWorkDisplayer.submitToBackground(taskId, task,
				taskTitle, taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperationInBackground(java.lang.Object, java.util.concurrent.Callable, java.lang.String, java.lang.String, net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver)
	 */
	@Override
	public <T> void displayLengthyOperationInBackground(final Object taskId,
			final Callable<T> task, final String taskTitle,
			final String taskDescription,
			final BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver) {
		this.backgroundWorkDisplayer.submitToBackground(taskId, task,
				taskTitle, taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperation(java.lang.Object, java.util.concurrent.Callable, java.lang.String, java.lang.String)
	 */
	@Override
	public void displayLengthyOperation(final Object taskId,
			final Callable<String> task, final String taskTitle,
			final String taskDescription) {
		// A String result becomes the status text; a null result becomes an empty text, which
		// clears the label.
		final BackgroundWorkDisplayer.ResultReceiver<String> resultReceiver = new BackgroundWorkDisplayer.ResultReceiver<String>() {
			@Override
			public void receiveResult(final String text) {
				MainWindow.this.setStatusText(text != null ? text : "");
			}
		};
		this.backgroundWorkDisplayer.submit(taskId, task, taskTitle,
				taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#displayLengthyOperation(java.lang.Object, net.magiera.jakob.rib.UpdateCallable, java.lang.String, java.lang.String)
	 */
	@Override
	public <T> void displayLengthyOperation(final Object taskId,
			final UpdateCallable<String, T> task, final String taskTitle,
			final String taskDescription) {
		final BackgroundWorkDisplayer.ResultReceiver<String> resultReceiver = new BackgroundWorkDisplayer.ResultReceiver<String>() {

			@Override
			public void receiveResult(final String text) {
				MainWindow.this.setStatusText(text != null ? text : "");
			}
		};
		this.backgroundWorkDisplayer.submit(taskId, task, taskTitle,
				taskDescription, resultReceiver);
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Central dispatch for the events subscribed in modelInitialized. Auction add or remove
		// refreshes only when the event's source is the selected user or no user is selected.
		// "orderState" refreshes the display. "user" rebuilds the feedback and agent menus and
		// switches the table to the new value. "allConfigValues" puts a new preference panel into
		// configurationPanel, and "visualconfigFont" reapplies the font. Other names are only
		// logged.
		LogFactory.getLog(getClass()).debug("propertyChange:" +
				evt.getPropertyName());
		if ("auctionAdd".equals(evt.getPropertyName()) ||
				"auctionRemove".equals(evt.getPropertyName())) {
			final AbstractUser currentUser = this.userView.get()
					.getSelectedUser();
			// The assert runs only with assertions enabled; the cast below needs the source to be
			// a user.
			assert evt.getSource() instanceof AbstractUser ;
			if (((AbstractUser) evt.getSource()).equals(currentUser) ||
					currentUser == null) {
				this.refreshOrderDependantDisplay();
			}
		} else if ("orderState".equals(evt.getPropertyName())) {
			this.refreshOrderDependantDisplay();
		} else if ("user".equals(evt.getPropertyName())) {
			this.refreshViewFeedbackMenu();
			this.refreshAgentcustomerMenu();
			// The event's new value is cast to AbstractUser and may be null, a case initMainTable
			// handles.
			this.initMainTable(this.controller.getModel(),
					(AbstractUser) evt.getNewValue());
		} else if ("allConfigValues".equals(evt.getPropertyName())) {
			this.configurationPanel.removeAll();
			// The old panel is removed first, so configurationPanel always holds exactly one
			// preference panel; revalidate then lays out the new child.
			this.configurationPanel.add(this.createPreferencePanel());
			this.configurationPanel.revalidate();
		} else if ("visualconfigFont".equals(evt.getPropertyName())) {
			this.refreshFont();
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#setStatusText(java.lang.String)
	 */
	@Override
	public void setStatusText(final String text) {
		// The text is both shown and logged at info level.
		this.infoLabel.setText(text);
		LogFactory.getLog(getClass()).info(text);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(final TableModelEvent e) {
		// Any change in the order table's model refreshes everything that depends on the orders.
		this.refreshOrderDependantDisplay();
	}

	private void refreshOrderDependantDisplay() {
		// Reached from table model events, the display update callback, filtering and order
		// events; it needs initActions done, since it reads UNDO_ACTION and REDO_ACTION. Undo and
		// redo get their enabled state reasserted like refreshEnablement, the chart refresh is
		// submitted as a background task, and the edit menu is rebuilt.
		this.numberOfOrdersLabel.setNumber(this.mainTable.getRowCount());
		this.refreshEnablement(this.actionFactory.getAllOrderStateAdvancingActions());
		this.UNDO_ACTION.setEnabled(this.UNDO_ACTION.isEnabled());
		this.REDO_ACTION.setEnabled(this.REDO_ACTION.isEnabled());
		this.mainTable.repaint();
		this.refreshSalesChart();
		this.refreshEditMenu();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#cleanup()
	 */
	@Override
	public void cleanup() {
		// Stops all running background tasks and shuts down the about panel.
		this.backgroundWorkDisplayer.cancelAllRunningWorkers();
		this.aboutDialogPanel.get().shutdown();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#preBackup()
	 */
	@Override
	public void preBackup() {}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#postBackup(java.util.List)
	 */
	@Override
	public void postBackup(final List<File> backups) {
		// The given list is reversed in place by refreshBackupMenu.
		this.refreshBackupMenu(backups);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#getFrame()
	 */
	@Override
	public Frame getFrame() {
		return this;
	}

	private void refreshSalesChart() {
		// Each call submits a new background task under REFRESH_REVENUE_CHART with no result
		// receiver; it runs after every order dependent refresh and when the chart dockable gains
		// focus.
		final Callable<Object> refreshTask = new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				MainWindow.this.salesChartPanel.refresh();
				return null;
			}
		};
		this.displayLengthyOperationInBackground(TaskIds.REFRESH_REVENUE_CHART,
				refreshTask, ResourceProvider.instance().
						getText("TEXT_Menu_revenue_chart"),
						ResourceProvider.instance().
						getText("TEXT_Menu_revenue_chart"), null);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#setSelectedUser(de.bradevia.config.AbstractUser)
	 */
	@Override
	public void setSelectedUser(final AbstractUser newUser) {
		// The tooltip is updated only once the table dockable exists, since this can be called
		// before initDocking.
		if (this.tableDockable != null) {
			this.tableDockable.setTitleToolTip(
					MessageFormat.format(ResourceProvider.instance().
							getText("TEXT_Orders_of_user"), newUser));
		}
		// The model is replaced and the current user stored only when the new user differs from
		// the owner of the table's data, so choosing the shown user again changes nothing but the
		// tooltip.
		if (!newUser.equals(this.mainTable.getGenericModel().getDataOwner())) {
			this.initMainTable(this.controller.getModel(), newUser);
			this.controller.getConfiguration().setCurrentUser(newUser);
		}
	}
}
