/*
 * Shows the configured order states in an editable table and keeps that table in step with the
 * configuration as states are added, moved or removed. The constructor builds a table that locks
 * the first column for the configuration's invalid state and lets rows only grow. buildLayout then
 * installs a renderer and an editor per column class, registers this panel as the status-change
 * listener on every state, and loads the model. addStatus, moveStatus and removeStatus change the
 * configuration first and the table model second, and the table layout is written back when the
 * panel is hidden.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.OrderStatusChangeListener;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ImageLoader;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.OrderState;
import de.bradevia.model.StatusTransition;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import net.jakobmagiera.gui.table.GenericTable;
import net.jakobmagiera.gui.table.GenericTableModel;
import net.jakobmagiera.gui.table.render.ActionsRendererEditor;
import net.jakobmagiera.gui.table.render.MultilineColumnRenderer;

@SuppressWarnings("serial")
public class OrderStatePanel extends ConfigPanel implements OrderStatusChangeListener {

	private final GenericTable<OrderState> table;
	private final ImageLoader imageLoader;
	private final GlobalConfiguration globalConfiguration;
	/**
	 * Attached only inside refreshModel, so it reaches the model only if set before buildLayout
	 * runs; null means no listener is attached.
	 */
	private TableModelListener tableModellistener;

	@Inject
	public OrderStatePanel(final GlobalConfiguration globalConfiguration, final BradeviaConfiguration configuration, final ImageLoader imageLoader) {
		super(configuration);
		this.imageLoader = imageLoader;
		this.globalConfiguration = globalConfiguration;
		this.table = new GenericTable<OrderState>(this.configuration.getTableConfiguration(BradeviaConstants.ORDER_STATES_TABLE_NAME), OrderState.class) {
			@Override
			public boolean isCellEditable(final int row, final int column) {
				boolean cellEditable = super.isCellEditable(row, column);
				OrderState itemAt = getGenericModel().getItemAt(row);
				// the first column of the invalid state is locked
				if (OrderStatePanel.this.configuration.getOrderInvalidState().equals(itemAt)) {
					// The view column is mapped to the model column, so the lock follows the
					// column if the user drags it, e.g. model column 0 shown at view position 2
					// stays read-only.
					cellEditable = cellEditable && (convertColumnIndexToModel(column)!=0);
				}
				return cellEditable;
			}

			@Override
			public void setRowHeight(final int row, final int height) {
				// rows only grow, never shrink
				if (getRowHeight(row)<height) {
					// A request for 60 on a row already 100 high is ignored, so a cell that asked
					// for more room earlier keeps it.
					super.setRowHeight(row, height);
				}
			}
		};
		this.table.setName(BradeviaConstants.ORDER_STATES_TABLE_NAME);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void buildLayout() {
		setLayout(new BorderLayout());

		table.setSortable(false);
		table.setColumnControlVisible(false);
		// Selected rows are painted like unselected ones, so clicking into an editor does not tint
		// the whole row.
		table.setSelectionBackground(table.getBackground());
		configureCellEditors();
		configureCellRenderers();

		final List<OrderState> orderstates = configuration.getOrderstates();
		for (OrderState orderstate : orderstates) {
			// Each state gets this panel as its listener, so its add, move and remove requests
			// come back through addStatus, moveStatus and removeStatus.
			orderstate.setStatusChangeListener(this);
		}
		this.refreshModel(orderstates);

		final JTableHeader tableHeader = table.getTableHeader();
		final MultilineColumnRenderer renderer = new MultilineColumnRenderer();
		tableHeader.setDefaultRenderer(renderer);
		// Base height for all rows; the per-row override above can only raise a row past it.
		table.setRowHeight(100);

		final JScrollPane scrollPane = new JScrollPane(table);
		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		// One wheel or arrow step scrolls 40 pixels, since a single pixel step is slow with rows
		// this tall.
		verticalScrollBar.setUnitIncrement(40);
		add(scrollPane, BorderLayout.CENTER);
	}

	private void refreshModel(final List<OrderState> orderstates) {
		// A fresh model is built on every refresh, so listeners on the previous model are lost;
		// the stored listener is reattached below.
		final GenericTableModel model =  new GenericTableModel(orderstates, OrderState.class, this, ResourceProvider.instance());
		table.setModel(model);
		if (tableModellistener!=null) {
			table.getModel().addTableModelListener(tableModellistener);
		}
	}

	private void configureCellRenderers() {
		// JTable looks up the renderer by the exact column class before trying superclasses, so an
		// ArrayList column gets the packing list renderer, not the invoice one registered for
		// List.
		table.setDefaultRenderer(Action[].class, new ActionsRendererEditor());
		table.setDefaultRenderer(OrderState.IconFilename.class, new IconChooserRenderEditor(globalConfiguration, configuration, imageLoader));
		table.setDefaultRenderer(Set.class, new EmailTemplateRendererEditor(configuration));
		table.setDefaultRenderer(java.util.List.class, new InvoiceTemplateRendererEditor(configuration));
		table.setDefaultRenderer(ArrayList.class, new PackingListTemplateRendererEditor(configuration));
		table.setDefaultRenderer(Collection.class, new AddressGenerationRendererEditor(configuration));
		table.setDefaultRenderer(StatusTransition[].class, new StatusTransitionRendererEditor(configuration));
	}

	private void configureCellEditors() {
		// Editors are separate instances from the renderers but use the same class keys, so each
		// column edits with the same kind of component it displays with.
		table.setDefaultEditor(Action[].class, new ActionsRendererEditor());
		table.setDefaultEditor(OrderState.IconFilename.class, new IconChooserRenderEditor(globalConfiguration, configuration, imageLoader));
		table.setDefaultEditor(Set.class, new EmailTemplateRendererEditor(configuration));
		table.setDefaultEditor(java.util.List.class, new InvoiceTemplateRendererEditor(configuration));
		table.setDefaultEditor(ArrayList.class, new PackingListTemplateRendererEditor(configuration));
		table.setDefaultEditor(Collection.class, new AddressGenerationRendererEditor(configuration));
		table.setDefaultEditor(StatusTransition[].class, new StatusTransitionRendererEditor(configuration));
	}

	public void setTableModelListener(final TableModelListener listener) {
		this.tableModellistener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void addStatus(final OrderState newOrderState, final int position) {
		newOrderState.setStatusChangeListener(this);
		configuration.moveOrderStatus(newOrderState, position);
		table.getGenericModel().addAll(Collections.singleton(newOrderState));
	}

	/** {@inheritDoc} */
	@Override
	public void moveStatus(final OrderState status, final boolean up) {
		// The old neighbours are collected before the move, because afterwards getPrevious and
		// getNext return the new ones. Moving the state at position 3 up targets position 2 and
		// refreshes the rows that were at 2, 3 and 4.
		final Collection<OrderState> changedStates = new ArrayList<OrderState>();
		changedStates.add(status.getPrevious());
		changedStates.add(status);
		changedStates.add(status.getNext());
		configuration.moveOrderStatus(status, status.getPosition()+ (up ? -1 : 1));
		table.getGenericModel().refresh(changedStates);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStatus(final OrderState status) {
		// The configuration drops the state before the table row goes, matching the
		// configuration-first order of addStatus and moveStatus.
		configuration.removeOrderStatus(status);
		table.getGenericModel().removeAll(Collections.singleton(status));
	}

	@Override
	protected void panelHidden() {
		// The column layout is saved each time the panel is left, not only on exit.
		writeTableConfig();
	}

	/** write table config */
	public void writeTableConfig() {
		table.writeTableConfig();
	}

	/** refresh UI of the table */
	public void refreshUIFont() {
		// updateUI reapplies the look and feel to the table, which picks up a changed font.
		table.updateUI();
	}

}
