/*
 * Shows every agent customer in the configuration as a collapsed task pane, in sorted order,
 * beneath a row of buttons built from the supplied actions. Each pane holds the customer's
 * personal data, a commission model selector with an edit link, and a delete action. buildLayout
 * rebuilds everything from the configuration. propertyChange keeps the panes in step with "user"
 * and "commissionmodel" events, adding or removing one pane where it can and rebuilding otherwise.
 * The task pane container is one field reused across rebuilds, and panes are found again by their
 * title, which is the username.
 */
package de.bradevia.gui.config;

import com.bric.swing.PreferencePanel;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.CommissionModel;
import de.bradevia.control.ApplicationController;
import de.bradevia.localization.ResourceProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.jakobmagiera.gui.action.ActionWithAccelerator;
import net.jakobmagiera.gui.image.ImageHelper;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class AgentCustomerConfigPanel extends ConfigPanel implements PropertyChangeListener {

	private final ApplicationController controller;
	private final JXTaskPaneContainer taskpaneContainer = new JXTaskPaneContainer();
	private final Action[] agentCustomerActions;
	private final PreferencePanel.SearchProvider preferencePanelSearchProvider;

	public AgentCustomerConfigPanel(final PreferencePanel.SearchProvider preferencePanelSearchProvider,
		final ApplicationController controller, final Action[] agentCustomerActions) {
		super(controller.getConfiguration());
		this.controller = controller;
		this.agentCustomerActions = agentCustomerActions;
		this.preferencePanelSearchProvider = preferencePanelSearchProvider;
	}

	@Override
	protected void buildLayout() {
		// Clears the button row and scroll pane from any earlier call, so repeated rebuilds do not
		// stack components.
		removeAll();

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		for (final Action action : agentCustomerActions) {
			final JButton button = new JButton(action);
			buttonPanel.add(button);
		}

		// The container outlives each rebuild, so its old panes must be removed before new ones
		// are added.
		taskpaneContainer.removeAll();
		setLayout(new BorderLayout());

		final List<AgentCustomer> agentCustomers = getSortedAgentCustomers();
		for (final AgentCustomer ac : agentCustomers) {
			final JXTaskPane taskPane = buildTaskPane(ac);
			taskpaneContainer.add(taskPane);
		}

		add(buttonPanel, BorderLayout.NORTH);
		add(new JScrollPane(taskpaneContainer), BorderLayout.CENTER);
		revalidate();
	}

	private List<AgentCustomer> getSortedAgentCustomers() {
		// Sorts a copy, leaving the configuration's own collection in its order; the order comes
		// from AgentCustomer's natural ordering.
		final List<AgentCustomer> agentCustomers = new ArrayList<AgentCustomer>(configuration
			.getAgentCustomers());
		Collections.sort(agentCustomers);
		return agentCustomers;
	}

	private JXTaskPane buildTaskPane(final AgentCustomer ac) {
		final PersonalDataConfigPanel dataPanel = new PersonalDataConfigPanel(configuration, ac
			.getAddress(), ac.getBankInformation());
		final JComboBox commissionModelBox = new JComboBox(configuration.getCommissionModels()
			.toArray());
		// The listener is attached only afterwards, so this preselection neither changes the
		// customer nor marks the configuration changed.
		commissionModelBox.setSelectedItem(ac.getCommissionModel());
		final AbstractAction linkAction = new AbstractAction() {

			public void actionPerformed(final ActionEvent e) {
				// Navigates to the commission model page by the selected model's string form.
				preferencePanelSearchProvider.findAndNavigateTo("Verkaufsagent", "Provisionsmodelle",
					commissionModelBox.getSelectedItem().toString());
			}
		};
		// Swing fires this for the deselected item and then for the selected one, so the customer
		// ends up holding the newly selected model, and each change marks the configuration as
		// changed.
		commissionModelBox.addItemListener(new ItemListener() {

			public void itemStateChanged(final ItemEvent e) {
				final CommissionModel commissionModel = (CommissionModel) e.getItem();
				ac.setCommissionModel(commissionModel);
				configuration.setChanged();
				updateLinkText(commissionModel, linkAction);
			}
		});
		final JXHyperlink link = new JXHyperlink(linkAction);
		// Sets the initial link text, because the listener only runs on later selections.
		updateLinkText((CommissionModel) commissionModelBox.getSelectedItem(), linkAction);
		final JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 12, 5));
		comboPanel.add(new JLabel("Provisionsmodell"));
		comboPanel.add(commissionModelBox);
		comboPanel.add(link);
		final JXTaskPane taskPane = new JXTaskPane();
		taskPane.setTitle(ac.getUsername());
		taskPane.add(dataPanel);
		final Action deleteAction = new ActionWithAccelerator(MessageFormat.format(ResourceProvider
			.instance().getText("TEXT_Delete_agentcustomer_x"), ac.getUsername()), null,
			MessageFormat.format(ResourceProvider.instance().getText(
				"TEXT_Tooltip_delete_agentcustomer_x"), ac.getUsername()), new ImageIcon(ImageHelper
				.loadImageAsResource(BradeviaConstants.DELETE_ICON_SMALL))) {

			public void actionPerformed(final ActionEvent e) {
				controller.removeUserWithUndo(ac);
			}
		};
		taskPane.add(comboPanel);
		taskPane.add(deleteAction);
		taskPane.setCollapsed(true);
		return taskPane;
	}

	/**
	 * For a model named "Basis", the link reads "Provisionsmodell Basis bearbeiten".
	 */
	private void updateLinkText(final CommissionModel commissionModel, final AbstractAction linkAction) {
		linkAction.putValue(AbstractAction.NAME, MessageFormat.format(
			"Provisionsmodell {0} bearbeiten", commissionModel.getName()));
	}

	public void propertyChange(final PropertyChangeEvent e) {
		if ("user".equals(e.getPropertyName())) {
			if (e.getOldValue() == null && e.getNewValue() != null) {
				final AbstractUser newUser = (AbstractUser) e.getNewValue();
				if (newUser instanceof AgentCustomer) {
					final List<AgentCustomer> agentCustomers = getSortedAgentCustomers();
					// The customer's index in a freshly sorted list puts its pane in sort order,
					// which assumes the configuration already contains the customer when the event
					// fires.
					taskpaneContainer.add(buildTaskPane((AgentCustomer) newUser), agentCustomers
						.indexOf(newUser));
				}
			} else if (e.getOldValue() != null && e.getNewValue() == null) {
				final AbstractUser oldUser = (AbstractUser) e.getOldValue();
				if (oldUser instanceof AgentCustomer) {
					// Relies on the pane title being the username, as set in buildTaskPane.
					final JXTaskPane taskPane = findTaskPane(oldUser.getUsername());
					taskpaneContainer.remove(taskPane);
					taskpaneContainer.revalidate();
				}
			} else if (e.getOldValue() != null && e.getNewValue() != null) {
				// update of user
				final AbstractUser newUser = (AbstractUser) e.getNewValue();
				// An update of an existing agent customer rebuilds the whole layout rather than
				// patching one pane.
				if (newUser instanceof AgentCustomer)
					buildLayout();
			}
		} else if ("commissionmodel".equals(e.getPropertyName())) {
			// Adding or removing a model rebuilds every pane, so each combo box lists the current
			// models; an event with both values set is ignored.
			if (e.getOldValue() == null && e.getNewValue() != null)
				buildLayout();
			else if (e.getOldValue() != null && e.getNewValue() == null)
				buildLayout();
		}
	}

	/**
	 * Linear search over the container. On duplicate titles the first match wins, and null is
	 * returned when no pane has the title.
	 */
	private JXTaskPane findTaskPane(final String title) {
		for (final Component component : taskpaneContainer.getComponents())
			if (component instanceof JXTaskPane) {
				final JXTaskPane taskPane = (JXTaskPane) component;
				if (taskPane.getTitle().equals(title))
					return taskPane;
			}
		return null;
	}

}
