package de.bradevia.gui;

import de.bradevia.control.ApplicationController;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.gui.action.OrderStateAdvancingAction;
import de.bradevia.localization.ResourceProvider;
import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import net.jakobmagiera.gui.button.ToolBarButton;

public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
	
	private final ApplicationController		controller;

	private final JToolBar					toolbar		= new JToolBar(ResourceProvider.instance().getText(
																"TEXT_Bradevia_toolbar_window_title"));
	private final ActionFactory				actionFactory;
	private Action							UNDO_ACTION;
	private Action							REDO_ACTION;

	private Action							SEARCH_ACTION;
	private Action							CONFIG_ACTION;
	private Action							SALESCHART_ACTION;
	private Action							GET_NEW_AUCTIONS_ACTION;

	/**
	 * Reads the action fields and the action factory, so they must be set before this runs.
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

		// State transition buttons are placed between the two separators in the order the factory
		// returns them.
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

		// A missing toolbar position falls back to PAGE_START. That is a relative constraint, so
		// the orientation mapping below leaves the toolbar's current orientation unchanged for it.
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
		// Starting from the current value is what lets unrecognised or null constraints keep it.
		int orientation = this.toolbar.getOrientation();
		if (constraint != null) {
			// Only the absolute compass constraints are matched. PAGE_START, LINE_END and the
			// other relative names differ as strings, so they keep the current orientation.
			if (constraint.equals(BorderLayout.EAST) || constraint.equals(BorderLayout.WEST)) {
				orientation = SwingConstants.VERTICAL;
			} else if (constraint.equals(BorderLayout.NORTH) || constraint.equals(BorderLayout.SOUTH)) {
				orientation = SwingConstants.HORIZONTAL;
			}
		}
		return orientation;
	}

}
