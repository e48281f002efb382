package de.bradevia.gui;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;
import com.google.inject.Provider;

import de.bradevia.BradeviaConstants;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.EmailSender;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.gui.chart.SalesChart;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.DefaultHelpBroker;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.gui.window.WindowToolkit;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.action.OpenBrowserAction;

/**
 * The application's main window.
 */
public class MainWindow extends JFrame implements TableModelListener,
		PropertyChangeListener, MainView {
	private final LookAndFeelList lookandFeelList = LookAndFeelList
			.getDefaultList();

	private OrderTable mainTable;

	private final ApplicationController controller;

	private final Provider<UserView> userView;

	private final BackgroundWorkDisplayer backgroundWorkDisplayer = new BackgroundWorkDisplayer(
			this, statusBar);

	private final JPanel centerPanel = new JPanel(new BorderLayout());

	private final JMenu viewFeedbackMenu = new JMenu("Bewertungen ansehen");

	private DefaultSingleCDockable configDockable;

	private DefaultSingleCDockable chartDockable;

	private final JComponent configurationPanel = new JPanel(new BorderLayout());

	private SalesChart salesChartPanel;

	private DefaultHelpBroker helpbroker;

	private final EmailSender emailSender;

	private final AddressLabelGenerator addressLabelGenerator;

	private final SplashDisplay splashdisplay;

	private final ActionFactory actionFactory;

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

	/**
	 * Deferred refresh handed to actions that change orders, so the order-dependent display
	 * updates after they run.
	 */
	private final Runnable displayUpdate = new Runnable() {

		@Override
		public void run() {
			refreshOrderDependantDisplay();
		}
	};

	/**
	 * Reads mainTable only when called, because this initializer runs before
	 * initializeBeforeShowing creates the table; calling it earlier throws a NullPointerException.
	 */
	private final Callable<List<Order>> orderProvider = new Callable<List<Order>>() {

		@Override
		public List<Order> call() throws Exception {
			return mainTable.getDataFiltered();
		}
	};
	/**
	 * Same deferred lookup as orderProvider, but returns only the rows currently selected.
	 */
	private final Callable<List<Order>> selectedOrdersProvider = new Callable<List<Order>>() {

		@Override
		public List<Order> call() throws Exception {
			return mainTable.getSelectedOrders();
		}
	};

	/**
	 * Reads mainTable, configDockable, chartDockable and helpbroker as they are at call time, so
	 * it must run after those fields are assigned.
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
		UndoManagerSingleton.instance().addUndoAction(UNDO_ACTION);
		UndoManagerSingleton.instance().addRedoAction(REDO_ACTION);

		actionFactory.createSelectionBasedOrderActions(mainTable);
		actionFactory.createOrderStateAdvancingActions(orderProvider,
				selectedOrdersProvider, displayUpdate);

		// Sets the initial enabled state of the order state actions before any selection event has
		// happened.
		refreshEnablement(actionFactory.getAllOrderStateAdvancingActions());
	}

	/**
	 * Builds all components before the frame is shown; mainTable must exist before initActions,
	 * which in turn must precede initMenus.
	 */
	private void initializeBeforeShowing() {
		Logger.getLogger(OpenBrowserAction.class.getName())
				.setLevel(Level.FINE);
		splashdisplay.update("Look & Feel setzen");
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
		mainTable.setTableModelListener(this);

		mainTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent event) {
						// Refreshes enablement later on the event thread, after the current
						// selection event has finished being delivered.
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
		// The frame never closes itself; closing is left to controller.exit() in the listener
		// below.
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
		// Runs after initDocking and initHelpSystem, whose results some actions take as arguments.
		initActions();
		splashdisplay.update(ResourceProvider.instance().getText(
				"TEXT_init_menus"));
		initMenus();
		initStatusBar();
		splashdisplay.update("erzeuge Einstellungsansicht");
		configurationPanel.add(createPreferencePanel());
		setLayout(new BorderLayout());
		add(centerPanel, BorderLayout.CENTER);
		setSize(controller.getConfiguration().getWindowSize(this));
		// Centering uses the frame's current size, so it must follow setSize.
		WindowToolkit.centerOnScreen(this);
	}

}
