package de.bradevia.gui;

import com.google.inject.Provider;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.action.ActionFactory;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.persistent.BackupService;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelListener;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
    private JPopupMenu buildPopup() {
        final JPopupMenu res = new JPopupMenu();
        addContextActions(res);
        return res;
    }

    /**
     * Fügt dem übergebenen Component die Kontextmenü-Actions hinzu.
     */
    private void addContextActions(final JComponent menu) {
        menu.add(new JMenuItem(actionFactory.getDeleteOrdersAction()));
        menu.add(new JMenuItem(SEARCH_ACTION));

        BradeviaUtil.addSeparator(menu);

        for (final Action action : actionFactory.getSelectionBasedOrderStateAdvancingActions()) {
            menu.add(new JMenuItem(action));
        }

        BradeviaUtil.addSeparator(menu);

        // Takes the selection provider instead of a fixed order list, so the submenu never works
        // on a stale selection.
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

    private void refreshEditMenu() {
        // Clearing first keeps repeated refreshes from duplicating entries.
        editMenu.removeAll();

        editMenu.add(UNDO_ACTION);
        editMenu.add(REDO_ACTION);

        editMenu.addSeparator();

        addContextActions(editMenu);

        // The menu items were just recreated, so the actions re-announce their enabled state to
        // them.
        refreshEnablement(actionFactory.getAllSelectionBasedActions());

        editMenu.addSeparator();

        editMenu.add(CONFIG_ACTION);
    }

    private void refreshViewFeedbackMenu() {
        viewFeedbackMenu.removeAll();

        // Adds one entry per configured eBay user. With none configured the menu stays empty.
        for (final EbayUser user : controller.getConfiguration().getEbayConfiguration().getEbayUsers()) {
            viewFeedbackMenu.add(actionFactory.createShowFeedbackAction(user));
        }
    }

    private void refreshAgentcustomerMenu() {
        agentcustomerMenu.removeAll();

        for (final AgentCustomer ac : controller.getConfiguration().getAgentCustomers()) {
            agentcustomerMenu.add(userView.get().buildAgentcustomerInvoiceAction(getRootPane(), ac));
        }

        for (final Action action : userView.get().getAgentcustomerActions()) {
            agentcustomerMenu.add(action);
        }
    }

    private void refreshBackupMenu(final List<File> backupDirs) {
        restoreBackupMenu.removeAll();
        // Reverses the caller's list in place, so the menu lists entries in the opposite order
        // from how they were passed in, and the caller sees its list reversed.
        Collections.reverse(backupDirs);
        for (final File backupdir : backupDirs) {
            try {
                // Each directory name must be "backup_" followed by text that BACKUPDIRNAME_FORMAT
                // can parse. A name shorter than the prefix throws
                // StringIndexOutOfBoundsException.
                final Date backupTimestamp = BackupService.BACKUPDIRNAME_FORMAT.parse(backupdir.getName()
                        .substring("backup_".length()));
                final String backupname = MessageFormat.format("Backup vom {0} wiederherstellen",
                                                               DateFormat.getDateTimeInstance()
                                                                         .format(backupTimestamp));
                restoreBackupMenu.add(new AbstractAction(backupname) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {

                        // Restoring erases all current data, so it runs only after an explicit
                        // Yes. No or closing the dialog does nothing.
                        final int res = JOptionPane.showConfirmDialog(MainWindow.this,
                                                                      ResourceProvider.instance()
                                                                                      .getText("TEXT_all_data_will_be_erased_continue"),
                                                                      backupname,
                                                                      JOptionPane.YES_NO_OPTION);
                        if (res == JOptionPane.YES_OPTION) {
                            try {
                                // The restore runs on the event thread, so the wait cursor shows
                                // while it blocks. The finally block resets the cursor even if the
                                // restore throws.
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
                // One unparseable name aborts the whole refresh. Entries already added stay in the
                // menu, and the enabled state below is not updated.
                throw new RuntimeException(ex);
            }
        }

        // With no backups the submenu is left empty and disabled.
        restoreBackupMenu.setEnabled(!backupDirs.isEmpty());
    }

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

    private OrderTable mainTable;

    private final ApplicationController controller;

    private final Provider<UserView> userView;

    private final JMenu viewFeedbackMenu = new JMenu("Bewertungen ansehen");

    private final JMenu agentcustomerMenu = new JMenu("Verkaufsagent");

    private final JMenu restoreBackupMenu = new JMenu("Backup wiederherstellen");

    private final JMenu editMenu = new JMenu("Bearbeiten");

    private final ActionFactory actionFactory;

    private Action UNDO_ACTION;

    private Action REDO_ACTION;

    private Action SEARCH_ACTION;

    private Action ADD_MANUAL_ORDER_ACTION;

    private Action CONFIG_ACTION;

    /**
     * Reads the table selection only when called, so menus built earlier act on the selection at
     * the time of use. mainTable must be set before this runs.
     */
    private final Callable<List<Order>> selectedOrdersProvider = new Callable<List<Order>>() {
        @Override
        public List<Order> call() throws Exception {
            return mainTable.getSelectedOrders();
        }
    };
}
