/*
 * Contract for a Swing user panel. It hands out its component, action sets for users and agent
 * customers, and an invoice action for given customers. It reports the selected users, can add
 * move entries to a popup menu, writes its table config, and takes a status displayer and model
 * initialization from its owner.
 */
package de.bradevia.gui;

import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.EbayUser;
import de.bradevia.gui.action.MoveOrdersActionFactory;
import de.bradevia.gui.action.StatusBarResultMessageAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

public interface UserView {

  Action buildAgentcustomerInvoiceAction(JRootPane repaintable, AgentCustomer... customers);

  void writeTableConfig();

  Action[][] getUserActions();

  void maybeAddMoveToMenu(JPopupMenu menu, MoveOrdersActionFactory moveOrdersActionFactory);

  Action[] getAgentcustomerActions();

  Component getComponent();

  AbstractUser getSelectedUser();

  EbayUser getSelectedEbayUser();

  void setStatusDisplayer(StatusBarResultMessageAction.StatusDisplayer statusDisplayer);

  void initModel();

}
