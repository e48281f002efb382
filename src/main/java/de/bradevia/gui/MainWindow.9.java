package de.bradevia.gui;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import com.google.inject.Provider;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.gui.chart.SalesChart;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.help.AboutPanel;
import de.bradevia.localization.ResourceProvider;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.logging.LogFactory;

/**
 * Main frame. It refreshes its order-dependent display on table model events and on property
 * changes from the model and configuration. Lengthy operations are handed to
 * backgroundWorkDisplayer.
 */
@SuppressWarnings({ "serial" })
public class MainWindow extends JFrame implements TableModelListener,
		PropertyChangeListener, MainView {

	private OrderTable mainTable;
	private final ApplicationController controller;
	private CControl dockingControl;
	private DefaultSingleCDockable tableDockable;
	private final Provider<UserView> userView;
	private final JToolBar toolbar = new JToolBar(ResourceProvider.instance()
			.getText("TEXT_Bradevia_toolbar_window_title"));
	private final Provider<OrderStatePanel> orderStatePanel;
	private final Provider<AboutPanel> aboutDialogPanel;
	private final BackgroundWorkDisplayer backgroundWorkDisplayer = new BackgroundWorkDisplayer(this, statusBar);
	private final NumberOfOrdersLabel numberOfOrdersLabel = new NumberOfOrdersLabel();
	private final JLabel infoLabel = new JLabel();
	private final JComponent configurationPanel = new JPanel(new BorderLayout());
	private SalesChart salesChartPanel;
	private final ActionFactory actionFactory;
	private Action UNDO_ACTION;
	private Action REDO_ACTION;

	/* (non-Javadoc)
	 * @see de.bradevia.gui.MainView#writeCurrentState()
	 */
	@Override
	public void writeCurrentState() {
		writeTableConfigValues();
		BradeviaUtil.setWindowState(this, controller.getConfiguration());
		try {
			// Serialization failure is wrapped in ErrorMessageException with a localized text, so
			// callers get no checked IOException.
			byte[] state = dockingControl.getResources().writeArray();
			controller.getConfiguration().setDockingModelState(state);
		} catch (IOException e) {
			throw new ErrorMessageException(ResourceProvider.instance().
					getText("TEXT_Could_not_store_window_state"), e);
		}
		// The cast requires the content pane to keep a BorderLayout. The toolbar must be a direct
		// child of it, or getConstraints gives null and toString throws. If the docking state
		// write above throws, the table config and window state are already stored but the toolbar
		// position is not.
		controller.getConfiguration().setToolbarPosition(
				((BorderLayout) getContentPane().getLayout())
						.getConstraints(this.toolbar).toString());
	}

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
		// A null String result clears the status text instead of passing null to the label.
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
		LogFactory.getLog(getClass()).debug("propertyChange:" +
				evt.getPropertyName());
		if ("auctionAdd".equals(evt.getPropertyName()) ||
				"auctionRemove".equals(evt.getPropertyName())) {
			final AbstractUser currentUser = this.userView.get()
					.getSelectedUser();
			// Checked only with assertions enabled. Without them, a source that is not an
			// AbstractUser fails with ClassCastException on the cast below.
			assert evt.getSource() instanceof AbstractUser ;
			// With no user selected, an add or remove from any user triggers a refresh. Otherwise
			// only events from the selected user do.
			if (((AbstractUser) evt.getSource()).equals(currentUser) ||
					currentUser == null) {
				this.refreshOrderDependantDisplay();
			}
		} else if ("orderState".equals(evt.getPropertyName())) {
			this.refreshOrderDependantDisplay();
		} else if ("user".equals(evt.getPropertyName())) {
			// The menus are refreshed before the table is rebuilt for the event's new value.
			this.refreshViewFeedbackMenu();
			this.refreshAgentcustomerMenu();
			this.initMainTable(this.controller.getModel(),
					(AbstractUser) evt.getNewValue());
		} else if ("allConfigValues".equals(evt.getPropertyName())) {
			// The preference panel is replaced, not updated. revalidate makes the layout pick up
			// the new child.
			this.configurationPanel.removeAll();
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
		this.infoLabel.setText(text);
		// Every status text is also logged at info level.
		LogFactory.getLog(getClass()).info(text);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(final TableModelEvent e) {
		this.refreshOrderDependantDisplay();
	}

	private void refreshOrderDependantDisplay() {
		// Counts the rows of mainTable, not of the underlying model.
		this.numberOfOrdersLabel.setNumber(this.mainTable.getRowCount());
		this.refreshEnablement(this.actionFactory.getAllOrderStateAdvancingActions());
		// These calls reuse each action's own enabled value, so enablement itself does not change
		// here.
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
		// Running workers are cancelled before the about panel shuts down.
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
		final Callable<Object> refreshTask = new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				MainWindow.this.salesChartPanel.refresh();
				return null;
			}
		};
		// The null receiver discards the result. The same localized text serves as both title and
		// description.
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
		// Before the table dockable exists, only the tooltip update is skipped.
		if (this.tableDockable != null) {
			this.tableDockable.setTitleToolTip(
					MessageFormat.format(ResourceProvider.instance().
							getText("TEXT_Orders_of_user"), newUser));
		}
		// newUser must not be null. Re-selecting the current data owner only updates the tooltip:
		// the table is not rebuilt and the configuration is not written.
		if (!newUser.equals(this.mainTable.getGenericModel().getDataOwner())) {
			this.initMainTable(this.controller.getModel(), newUser);
			this.controller.getConfiguration().setCurrentUser(newUser);
		}
	}
}
