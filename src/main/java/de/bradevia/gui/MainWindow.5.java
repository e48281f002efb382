package de.bradevia.gui;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.menu.CLookAndFeelMenuPiece;
import bibliothek.gui.dock.common.menu.SingleCDockableListMenuPiece;
import bibliothek.gui.dock.facile.menu.RootMenuPiece;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList.Info;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelListener;
import bibliothek.gui.dock.support.menu.MenuPiece;
import com.google.inject.Provider;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AbstractUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.action.MoveOrdersActionFactory;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.PopupListener;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;

public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {
	private static final String[] LOOK_AND_FEELS;

	private final LookAndFeelList lookandFeelList = LookAndFeelList.getDefaultList();

    private OrderTable mainTable;
    private final ApplicationController controller;

    private CControl dockingControl;
    private final Provider<UserView> userView;
    private final JMenu viewFeedbackMenu = new JMenu("Bewertungen ansehen");

    private final JMenu agentcustomerMenu = new JMenu("Verkaufsagent");
    private final JMenu restoreBackupMenu = new JMenu("Backup wiederherstellen");
    private final JMenu editMenu = new JMenu("Bearbeiten");

    private Action IMPORT_ACTION;
    private Action CONFIG_WIZARD_ACTION;
    private Action GET_NEW_AUCTIONS_ACTION;
    private Action EXIT_ACTION;
    private Action ABOUT_ACTION;
    private Action DOC_ACTION;

    /**
     * Builds the menu bar and the table's context menu. mainTable must already be set, because the
     * popup listener is attached to it here.
     */
    private void initMenus() {
        // ##### Hauptmenü: System #####
        JMenu systemMenu = new JMenu("System");
        systemMenu.setMnemonic('S');
        systemMenu.add(IMPORT_ACTION);
        systemMenu.add(CONFIG_WIZARD_ACTION);
        systemMenu.addSeparator();

        // Backups
        JMenu backupMenu = new JMenu("Backups");
        backupMenu.add(new AbstractAction("Jetzt ein Backup erstellen") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The wait cursor is reset in the finally block, so it is restored even if
                    // makeBackup throws.
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    controller.makeBackup();
                    JOptionPane.showMessageDialog(MainWindow.this, "Backup erstellt");
                } finally {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                    setStatusText("Backup erstellt");
                }
            }
        });

        backupMenu.add(restoreBackupMenu);
        systemMenu.add(backupMenu);
        systemMenu.addSeparator();

        systemMenu.add(EXIT_ACTION);

        // ##### Hauptmenü: Bearbeiten #####
        editMenu.setMnemonic('B');
        refreshEditMenu();

        // ##### Hauptmenü: Ansicht #####
        JMenu viewMenu = new JMenu("Ansicht");
        viewMenu.setMnemonic('A');

        RootMenuPiece windowListPiece = new RootMenuPiece("Unteransichten", false);
        windowListPiece.add(new SingleCDockableListMenuPiece(dockingControl));
        // The count is read once before the loop, which assumes adding the child menus to viewMenu
        // does not change the piece's children.
        for (int i = 0, count = windowListPiece.getChildrenCount(); i < count; i++) {
            MenuPiece child = windowListPiece.getChild(i);
            viewMenu.add(child.getMenu());
        }

        viewMenu.add(windowListPiece.getMenu());

        // replace the default look and feels by the application's own list
        Collection<Info> defaultInfo = new ArrayList<Info>();
        for (int i = 0, n = lookandFeelList.size(); i < n; i++) {
            Info info = lookandFeelList.get(i);
            defaultInfo.add(info);
        }
        // Removal runs as a second pass over a copy, because removing inside the indexed loop
        // would shift later entries down and skip every other one.
        for (Info info : defaultInfo) {
            lookandFeelList.remove(info);
        }
        // After this the list holds only the entries from LOOK_AND_FEELS, in that order.
        for (String name : LOOK_AND_FEELS) {
            lookandFeelList.add(createLookAndFeelInfo(name));
        }

        CLookAndFeelMenuPiece lAFMenuPiece = new CLookAndFeelMenuPiece(this.dockingControl, this.lookandFeelList);

        // Only a change of the current look and feel is stored in the configuration, by class
        // name. The other events are ignored.
        lAFMenuPiece.getList().addLookAndFeelListener(new LookAndFeelListener() {
            @Override
            public void defaultLookAndFeelChanged(LookAndFeelList source,
                    Info info) {
            }
            @Override
            public void lookAndFeelAdded(LookAndFeelList source, Info info) {
            }
            @Override
            public void lookAndFeelChanged(LookAndFeelList source, Info info) {
                String name = info.getClassName();
                de.bradevia.config.BradeviaConfiguration configuration = controller.getConfiguration();
                configuration.setLookAndFeel(name);
            }
            @Override
            public void lookAndFeelRemoved(LookAndFeelList source, Info info) {
            }
            @Override
            public void systemLookAndFeelChanged(LookAndFeelList source,
                    Info info) {
            }
        });

        RootMenuPiece lAFWindowListPiece = new RootMenuPiece("Aussehen anpassen", false, lAFMenuPiece);
        viewMenu.addSeparator();
        viewMenu.add(lAFWindowListPiece.getMenu());

        // ##### benutzerspezifisches Hauptmenü: Benutzer #####
        JMenu userMenu = new JMenu("Benutzer");
        userMenu.setMnemonic('U');
        Action[][] userActions = userView.get().getUserActions();
        // Each inner array is one group of the user menu. An empty group adds nothing but its
        // separator, so it can leave two separators next to each other.
        for (int i = 0; i < userActions.length; i++) {
            // add all actions, separated by groups
            for (Action action : userActions[i]) {
                userMenu.add(action);
            }
            if (i < userActions.length - 1) {
                // show a separator if this is not the last group
                userMenu.addSeparator();
            }
        }

        // ##### Hauptmenü: eBay #####
        JMenu ebayMenu = new JMenu("eBay");
        ebayMenu.setMnemonic('E');
        ebayMenu.add(GET_NEW_AUCTIONS_ACTION);

        ebayMenu.add(viewFeedbackMenu);
        refreshViewFeedbackMenu();

        agentcustomerMenu.setMnemonic('V');
        refreshAgentcustomerMenu();

        // ##### Hauptmenü: Hilfe #####
        JMenu helpMenu = new JMenu("Hilfe");
        helpMenu.add(DOC_ACTION);
        helpMenu.add(BradeviaConstants.VISIT_SUPPORTPAGE_ACTION);
        helpMenu.add(ABOUT_ACTION);
        helpMenu.setMnemonic('H');

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(systemMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(userMenu);
        menuBar.add(ebayMenu);
        menuBar.add(agentcustomerMenu);
        menuBar.add(helpMenu);

        // ##### Kontextmenü für direkte Aktionen in der Haupttabelle #####
        PopupListener popupListener = new PopupListener() {
        	// Einsprungspunkt um "Verschieben nach" Menü hinzuzufuegen.
            @Override
            protected boolean showPopup(MouseEvent e) {
                // The popup is rebuilt on every trigger, so the move-to submenu reflects the users
                // at that moment rather than when the menu bar was built.
                if (!e.isPopupTrigger()) {
                    return false;
                }
                // build default menu
                final JPopupMenu popup = buildPopup();
                setPopupMenu(popup);
                // maybe add submenu for moving orders
                userView.get().maybeAddMoveToMenu(popup, new MoveOrdersActionFactory() {
                    @Override
                    public Action createMoveOrdersAction(
                            final AbstractUser sourceUser,
                            final AbstractUser targetUser) {
                        // The action is named after the target user. The selected orders are read
                        // when the action runs, and the edit keeps that same list, so undo and
                        // redo move exactly those orders even if the selection changes later.
                        return new AbstractAction(targetUser.getUsername()) {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                // get selected Orders
                                final List selectedOrders = mainTable.getSelectedOrders();
                                // create UndoableEdit to happen when an
                                // AbstractNamedUndoableEdit is posted on the
                                // UndoManager
                                AbstractNamedUndoableEdit undoableEdit = new AbstractNamedUndoableEdit(this) {
                                    // Method behaviour if undoManager.undo() is
                                    // called
                                    @Override
                                    protected void performUndo()
                                            throws CannotUndoException {
                                        // move orders from target to source
                                        controller.moveOrders(targetUser, selectedOrders, sourceUser);
                                    }
                                    // Method behaviour if undoManager.redo() is
                                    // called
                                    @Override
                                    protected void performRedo()
                                            throws CannotRedoException {
                                        // move orders from source to target
                                        // (perform what was done initially)
                                        controller.moveOrders(sourceUser, selectedOrders, targetUser);
                                    }
                                };
                                // post the edit on the manager
                                // (makes undo/redo available)
                                UndoManagerSingleton.instance().postEdit(undoableEdit);
                                // move the orders as the real action
                                controller.moveOrders(sourceUser, selectedOrders, targetUser);
                            }
                        };
                    }
                });
                // default behaviour
                if (super.showPopup(e)) {
                    int clickedRow = mainTable.rowAtPoint(e.getPoint());
                    // An existing selection is left alone, so a right-click on a multi-row
                    // selection keeps all of those orders selected for the popup actions.
                    if (mainTable.getSelectedRow() == -1) {
                        // no row selected yet => select row under mouse
                        mainTable.changeSelection(clickedRow, mainTable.getSelectedColumn(), e.isControlDown(), e.isShiftDown());
                    }
                    return true;
                }
                return false;
            }
        };
        mainTable.removeMouseListener(popupListener);
        mainTable.addMouseListener(popupListener);

        // The menu bar is installed only after every menu has been filled.
        setJMenuBar(menuBar);
    }

}
