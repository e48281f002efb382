package de.bradevia.gui;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import com.google.inject.Provider;
import de.bradevia.config.AbstractUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.chart.SalesChart;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.OrderTableModel;
import de.bradevia.paypalapi.PaypalApi;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import net.jakobmagiera.gui.button.ToolBarButton;
import org.jdesktop.swingx.JXMonthView;

@SuppressWarnings({"serial"})
public class MainWindow extends JFrame implements TableModelListener,
		PropertyChangeListener, MainView {

	private OrderTable mainTable;
	private final ApplicationController controller;

	private CControl dockingControl;

	private DefaultSingleCDockable tableDockable;
	final private Provider<UserView> userView;
	private final JPanel centerPanel = new JPanel(new BorderLayout());

	private DefaultSingleCDockable configDockable;

	private DefaultSingleCDockable chartDockable;

	private final JComponent configurationPanel = new JPanel(new BorderLayout());

	private SalesChart salesChartPanel;

	private void initDocking() {
		org.apache.log4j.Logger ebayLogger = org.apache.log4j.Logger
				.getLogger(EbayApi.class.getPackage().getName());
		org.apache.log4j.Logger paypalLogger = org.apache.log4j.Logger
				.getLogger(PaypalApi.class.getPackage().getName());
		org.apache.log4j.Logger globalLogger = org.apache.log4j.Logger
				.getRootLogger();

		// Each cast expects the named appender to be an AppenderPane configured on that logger; a
		// missing appender leaves null and fails at getJComponent below.
		final AppenderPane logpane = (AppenderPane) globalLogger
				.getAppender("SystemLog");
		AppenderPane paypallogpane = (AppenderPane) paypalLogger
				.getAppender("PaypalLog");
		AppenderPane ebaylogpane = (AppenderPane) ebayLogger
				.getAppender("EbayLog");
		// The docking control must exist before any createDockable call, because each new dockable
		// is registered with it.
		dockingControl = new CControl(this);
		dockingControl.setTheme("eclipse");
		centerPanel.add(dockingControl.getContentArea(), BorderLayout.CENTER);
		// createTablePanel wraps mainTable, so mainTable must already be set when this runs.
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
		// salesChartPanel must be set before initDocking is called.
		chartDockable = createDockable("saleschart", salesChartPanel,
				ResourceProvider.instance().getText("TEXT_Menu_revenue_chart"),
				null,
				ResourceProvider.instance().getText("TEXT_Tooltip_revenue_chart"));
		CGrid grid = new CGrid();
		grid.add(0, 0, 1, 1, usersDockable);
		grid.add(0, 1, 1, 1, calendarDockable);
		// The table, configuration and chart dockables share one stack in this cell and appear as
		// tabs.
		grid.add(1, 0, 5, 2, tableDockable, configDockable, chartDockable);
		// All three log panes share one low strip (height 0.1) below the main area.
		grid.add(0, 3, 5, 0.1, paypalLogPaneDockable, ebayLogPaneDockable,
				logPaneDockable);

		// Puts the table in front of its stack.
		grid.select(1, 0, 5, 2, tableDockable);
		usersDockable.setVisible(true);
		calendarDockable.setVisible(true);
		logPaneDockable.setVisible(true);
		paypalLogPaneDockable.setVisible(true);
		ebayLogPaneDockable.setVisible(true);
		tableDockable.setVisible(true);
		// Configuration and chart are hidden only after deploy, so they keep their place in the
		// grid when shown later.
		dockingControl.getContentArea().deploy(grid);
		configDockable.setVisible(false);
		chartDockable.setVisible(false);
		chartDockable.addFocusListener(new CFocusListener() {
			@Override
			public void focusGained(CDockable dockable) {
				// The chart is recomputed each time it gains focus.
				refreshSalesChart();
			}

			@Override
			public void focusLost(CDockable dockable) {
			}
		});
		// Runs last so a saved layout overrides the default grid built above.
		restoreDockingConfiguration();
	}

	private void restoreDockingConfiguration() {
		try {
			byte[] dockingModelState = controller.getConfiguration()
					.getDockingModelState();
			// Without saved state the default grid stays as deployed.
			if (dockingModelState != null) {
				dockingControl.getResources().readArray(dockingModelState);
			}
		} catch (IOException ex) {
			throw new ErrorMessageException(
					ResourceProvider.instance().getText("TEXT_Could_not_restore_window_state"), ex);
		}
	}

	private JPanel createTablePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createFilterPanel(), BorderLayout.PAGE_START);
		panel.add(new JScrollPane(mainTable), BorderLayout.CENTER);
		return panel;
	}

	private ToolBarButton createToolbarButtonFromAction(Action a) {
		return new ToolBarButton(a);
	}

	// Every dockable is closeable and registered with dockingControl under the given id.
	private DefaultSingleCDockable createDockable(String id,
			JComponent component, String title, Icon icon, String tooltip) {
		DefaultSingleCDockable result = new DefaultSingleCDockable(id, icon,
				title, component);
		dockingControl.add(result);
		result.setCloseable(true);
		result.setTitleToolTip(tooltip);
		return result;
	}

	// Replaces the table model with one for the given user, or with an empty model when there is
	// no user.
	private void initMainTable(final BradeviaData data, final AbstractUser user) {
		// Without a user the table is only reset when no eBay users are configured
		if (user == null && !controller.getConfiguration().getEbayConfiguration()
				.getEbayUsers().isEmpty()) {
			return;
		}
		// Saves the current table settings before the model is replaced.
		writeTableConfigValues();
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

}
