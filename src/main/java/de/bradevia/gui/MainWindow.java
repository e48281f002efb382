package de.bradevia.gui;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;

import com.birosoft.liquid.LiquidLookAndFeel;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.EmailSender;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.gui.chart.SalesChart;
import de.bradevia.gui.config.DocumentTemplatePanel;
import de.bradevia.gui.config.InvoicePanelGeneral;
import de.bradevia.gui.config.InvoiceTemplatePanel;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.config.VisualConfigurationPanel;
import de.bradevia.gui.help.AboutPanel;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.Callable;

import javax.help.DefaultHelpBroker;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import org.jdesktop.swingx.JXStatusBar;

public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
	
	/**
	 * Captured once, when the class is initialized, so the time printed at the end of the
	 * constructor also covers the JFrame setup and every instance field initializer.
	 */
	private static final long start = System.currentTimeMillis();

	private static final String MAIN_TABLE_ID = "table";
	private static final String EBAY_LOG_PANE_ID = "ebaylogpane";
	private static final String PAYPAL_LOG_PANE_ID = "paypallogpane";
	private static final String LOG_PANE_ID = "logpane";
	private static final String USER_DOCK_ID = "ebayusers";
	private static final String CALENDAR_DOCK_ID = "calendar";
	private static final String CONFIG_DOCK_ID = "config";
	private static final String SALESCHART_DOCK_ID = "saleschart";
	/**
	 * The first entry is resolved from the running platform when the class is initialized; the
	 * other two are fixed look-and-feel classes.
	 */
	private static final String[] LOOK_AND_FEELS = new String[] { UIManager.getSystemLookAndFeelClassName(), LiquidLookAndFeel.class.getName(), NimRODLookAndFeel.class.getName()};
	private static final String MAINWINDOW_NAME = "mainWindow";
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
	 * Depends on field order: statusBar is declared above, so it is already set when this
	 * initializer runs. This also passes 'this' while the frame is still being constructed.
	 */
	private final BackgroundWorkDisplayer backgroundWorkDisplayer = new BackgroundWorkDisplayer(this, statusBar);
	private final JPanel centerPanel = new JPanel(new BorderLayout());
	private final JMenu viewFeedbackMenu = new JMenu("Bewertungen ansehen");
	private final JMenu agentcustomerMenu = new JMenu("Verkaufsagent");
	private final JMenu restoreBackupMenu = new JMenu("Backup wiederherstellen");
	private final JMenu editMenu = new JMenu("Bearbeiten");
	private final GlobalConfiguration globalConfiguration;
	private final NumberOfOrdersLabel numberOfOrdersLabel = new NumberOfOrdersLabel();
	private final JLabel infoLabel = new JLabel();
	private DefaultSingleCDockable configDockable;
	private DefaultSingleCDockable chartDockable;
	private final JComponent configurationPanel = new JPanel(new BorderLayout());
	private SalesChart salesChartPanel;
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
	 * These actions are not final and start as null; they must be assigned before they are used.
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
			// mainTable is not set by the constructor; this call throws NullPointerException if it
			// runs before mainTable is assigned.
			return mainTable.getDataFiltered();
		}
	};
	// supplies the orders selected in the main table
	private final Callable<List<Order>> selectedOrdersProvider = new Callable<List<Order>>() {
		@Override
		public List<Order> call() throws Exception {
			// Same precondition as orderProvider: mainTable must be assigned first.
			return mainTable.getSelectedOrders();
		}
	};

	/**
	 * Guice supplies every argument. The panels and the user view come as Providers, so each one
	 * is only built when get is called, not when the window is built.
	 */
	@Inject
	public MainWindow(ApplicationController controller, EmailSender emailSender, AddressLabelGenerator addressLabelGenerator, SplashDisplay splashdisplay, GlobalConfiguration globalConfiguration,
			Provider<UserView> userView, Provider<DocumentTemplatePanel> documentTemplatePanel, Provider<InvoicePanelGeneral> invoicePanelGeneral, Provider<OrderStatePanel> orderStatePanel,
			Provider<AboutPanel> aboutDialogPanel, 
			Provider<InvoiceTemplatePanel> invoiceTemplatePanel, ActionFactory actionFactory, Provider<VisualConfigurationPanel> visualConfigPanel) {
		// The frame title is fixed here; the toolbar title is looked up through ResourceProvider
		// instead.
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
		// Elapsed time since class initialization, not since this constructor was entered.
		System.out.println("MainWindow creation time: " + (System.currentTimeMillis() - start) + " ms");
	}
}
