/*
 * Builds the eBay settings form from two numeric fields and three order-state combo boxes, and
 * writes each edit straight back into the shared BradeviaConfiguration. The text fields push their
 * values through document listeners on every change. The combo boxes all come from one helper,
 * which takes a getter Callable for the initial selection and a ResultReceiver that receives later
 * selections. The join-state box is coupled to a checkbox that sets the join state to null and
 * disables the box. buildLayout overrides ConfigPanel's method and places everything with a
 * JGoodies DefaultFormBuilder.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.gui.UpdatetableCombobox;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.OrderState;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.Document;

import net.jakobmagiera.gui.IntegerTextField;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.lang.StringUtils;

public class EbayConfigurationPanel extends ConfigPanel {

	public EbayConfigurationPanel(final BradeviaConfiguration theConfiguration) {
		super(theConfiguration);
	}

	@Override
	protected void buildLayout() {
		// The field starts with the stored number of past days. The listener below writes every
		// edit back at once, with no separate save step.
		final JTextField pastDays = new IntegerTextField(Integer.toString(this.configuration.getSearchForAuctionsPastDays()));
		pastDays.setColumns(4);
		final Document pastDaysDocument = pastDays.getDocument();
		pastDaysDocument.addDocumentListener(new UpdaterDocumentListener() {

			@Override
			protected void updateOccured(final String thePastDaysText) {
				// An empty field, such as after the user deletes all digits, is stored as 0
				// because Integer.valueOf would throw on an empty string. Text "14" is stored as
				// 14.
				if (!StringUtils.isEmpty(thePastDaysText)) {
					EbayConfigurationPanel.this.configuration.setSearchForAuctionsPastDays(Integer.valueOf(thePastDaysText));
				} else {
					EbayConfigurationPanel.this.configuration.setSearchForAuctionsPastDays(0);
				}
			}
		});
		
		// Uses the same pattern for the hour window within which orders are joined; clearing the
		// field stores 0.
		final JTextField maxDistanceHours = new IntegerTextField(Integer.toString(this.configuration.getJoinLimitHours()));
		final Document maxDistanceHoursDocument = maxDistanceHours.getDocument();
		maxDistanceHoursDocument.addDocumentListener(new UpdaterDocumentListener() {
			
			@Override
			protected void updateOccured(final String theDistanceText) {
				if (!StringUtils.isEmpty(theDistanceText)) {
					EbayConfigurationPanel.this.configuration.setJoinLimitHours(Integer.valueOf(theDistanceText));
				} else {
					EbayConfigurationPanel.this.configuration.setJoinLimitHours(0);
				}
			}
		});
		// Each box gets a getter for its starting selection and a setter for later selections, so
		// one helper serves all three configuration properties.
		final UpdatetableCombobox shippingEbayStatesBox = this.buildOrderStateSelectionBox(new Callable<OrderState>() {
			@Override
			public OrderState call() throws Exception {
				return EbayConfigurationPanel.this.configuration.getUpdateShippingAddressOrderStateLimit();
			}
		}, new BackgroundWorkDisplayer.ResultReceiver<OrderState>() {
			@Override
			public void receiveResult(final OrderState theOrderState) {
				EbayConfigurationPanel.this.configuration.setUpdateShippingAddressOrderStateLimit(theOrderState);
			}
		});
		
		final UpdatetableCombobox maxApproveEbayState = this.buildOrderStateSelectionBox(new Callable<OrderState>() {
			@Override
			public OrderState call() throws Exception {
				return EbayConfigurationPanel.this.configuration.getJoinOrderStateLimit();
			}
		},new BackgroundWorkDisplayer.ResultReceiver<OrderState>() {
			@Override
			public void receiveResult(final OrderState theOrderState) {
				EbayConfigurationPanel.this.configuration.setJoinOrderStateLimit(theOrderState);
			}
		});
		
		final UpdatetableCombobox orderstateJoinStateBox = this.buildOrderStateSelectionBox(new Callable<OrderState>() {
			@Override
			public OrderState call() throws Exception {
				return EbayConfigurationPanel.this.configuration.getJoinState();
			}
		}, new BackgroundWorkDisplayer.ResultReceiver<OrderState>() {
			@Override
			public void receiveResult(final OrderState theOrderState) {
				EbayConfigurationPanel.this.configuration.setJoinState(theOrderState);
			}
		});
		
		// Checking stores null as the join state. Unchecking restores the state currently shown in
		// the combo box, which keeps its last choice while disabled.
		final JCheckBox dontEvaluateOrderstateJoinStateBox = new JCheckBox(new AbstractAction(ResourceProvider.instance().getText("TEXT_dont_evaluate_join_state")) {
			@Override
			public void actionPerformed(final ActionEvent theEventInfo) {
				if (((JCheckBox) theEventInfo.getSource()).isSelected()) {
					EbayConfigurationPanel.this.configuration.setJoinState(null);
				} else {
					EbayConfigurationPanel.this.configuration.setJoinState((OrderState)orderstateJoinStateBox.getSelectedItem());
				}
				
				// The box can be edited only while a join state is set, so it follows whichever
				// branch ran above.
				orderstateJoinStateBox.setEnabled(EbayConfigurationPanel.this.configuration.getJoinState() != null);
			}
		});
		// A null join state starts the checkbox checked, which matches the helper disabling the
		// box when its getter returns null.
		dontEvaluateOrderstateJoinStateBox.setSelected(this.configuration.getJoinState() == null ? true : false);
		
		
		// The pref columns hold content and the 7dlu columns are gaps. DefaultFormBuilder skips
		// the gaps on each append and wraps after the third content column, so each label, field
		// and trailing text fills one row.
		final FormLayout layout = new FormLayout("pref, 7dlu, pref, 7dlu, pref");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		builder.setDefaultDialogBorder();
		
		builder.append(ResourceProvider.instance().getText("TEXT_collect_auctions_of_last_x_days_1"));
		builder.append(pastDays);
		builder.append(ResourceProvider.instance().getText("TEXT_collect_auctions_of_last_x_days_2"));
		
		// This append wraps onto a new row. Only two content columns are used here, so nextLine is
		// needed to end the row.
		builder.append(ResourceProvider.instance().getText("TEXT_dont_sync_orders_after_state"));
		builder.append(shippingEbayStatesBox);
		builder.nextLine();
		builder.appendUnrelatedComponentsGapRow();
		builder.nextLine();
		
		builder.appendSeparator(ResourceProvider.instance().getText("TEXT_join_orders"));
		builder.nextLine();
		builder.appendRelatedComponentsGapRow();
		builder.nextLine();
		builder.append(ResourceProvider.instance().getText("TEXT_join_orders_within_x_hours_1"));
		builder.append(maxDistanceHours);
		builder.append(ResourceProvider.instance().getText("TEXT_join_orders_within_x_hours_2"));
		
		builder.append(ResourceProvider.instance().getText("TEXT_dont_join_orders_after_state"));
		builder.append(maxApproveEbayState);
		builder.nextLine();
		builder.append(ResourceProvider.instance().getText("TEXT_after_joining_orders_set_state_to"));
		builder.append(orderstateJoinStateBox);
		// The checkbox fills the third column beside the join-state box.
		builder.append(dontEvaluateOrderstateJoinStateBox);
	}

	private UpdatetableCombobox buildOrderStateSelectionBox(
			final Callable<OrderState> theGetter, final BackgroundWorkDisplayer.ResultReceiver<OrderState> theSetter) {
		final UpdatetableCombobox box = new UpdatetableCombobox(
				new Vector<OrderState>(this.configuration.getOrderstates()));

		final DefaultListCellRenderer renderer = new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(
					final JList theList, final Object theListItem,
					final int theIndex, final boolean isSelected,
					final boolean cellHasFocus) {
				final Component rendered = super.getListCellRendererComponent(
						theList, theListItem, theIndex, isSelected,
						cellHasFocus);
				// The cast holds because the model is filled only from getOrderstates. The icon is
				// set on the renderer itself, which is the component that super returned.
				final Icon imageIcon = ((OrderState) theListItem)
						.getImageIcon();

				this.setIcon(imageIcon);
				return rendered;
			}
		};
		box.setRenderer(renderer);
		try {
			final OrderState call = theGetter.call();
			// A null result leaves the box disabled; this is how an unset property, such as a
			// cleared join state, appears.
			if (call != null) {
				box.setSelectedItem(call);
			} else {
				box.setEnabled(false);
			}
		} catch (final Exception e) {
			// A getter exception is rethrown unchecked, which aborts building the layout.
			throw new RuntimeException(e);
		}
		// Registers the box for the configuration's orderState property, so it is notified when
		// that property changes.
		this.configuration.addPropertyChangeListener(
				"orderState", box);
		box.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent theEvent) {
				// Swing fires DESELECTED for the old item and SELECTED for the new one. Passing on
				// only SELECTED gives the setter the new state once per change.
				if (theEvent.getStateChange() == ItemEvent.SELECTED) {
					theSetter.receiveResult(((OrderState) theEvent.getItem()));
				}
			}
		});
		return box;
	}

}
