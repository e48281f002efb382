/*
 * Shows eBay users as top-level rows under an invisible root, with each user's agent customers as
 * children, and keeps that tree in step with the application configuration. The constructor wires
 * up several parts: a drop handler that moves dragged orders, a popup menu that is rebuilt on
 * every trigger, listeners on selection, and three groups of actions whose enabled state depends
 * on the selection. initModel builds the hierarchy once; after that, propertyChange inserts,
 * removes, rebuilds or reselects nodes in response to configuration events. The selection helpers
 * fall back to the configured current user, then the primary eBay user, and select that row as a
 * side effect. The agent invoice action opens a form and temporarily writes the chosen commission
 * models into the customers. It renders one invoice per customer and restores the original models
 * afterwards.
 */
package de.bradevia.gui;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.CommissionModel;
import de.bradevia.config.EbayUser;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.config.OrderOwner;
import de.bradevia.control.ApplicationController;
import de.bradevia.document.DocumentGenerator;
import de.bradevia.gui.action.ActionWithWaitCursor;
import de.bradevia.gui.action.MoveOrdersActionFactory;
import de.bradevia.gui.action.StatusBarResultMessageAction;
import de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.AgentCustomerNode;
import de.bradevia.model.CalendarRange;
import de.bradevia.model.EbayUserNode;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.UserNode;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.gui.PopupListener;
import net.jakobmagiera.gui.action.ActionWithAccelerator;
import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.table.ColumnConfiguration;
import net.jakobmagiera.gui.table.GenericTreeTableModel;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.calendar.DateUtils;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class UserTreeTable
		extends JXTreeTable implements PropertyChangeListener, UserView {
	/**
	 * Used only by the agent invoice action, which renders one invoice per agent customer through
	 * it.
	 */
	private final DocumentGenerator documentGenerator;

	/**
	 * Installed as the delegate of the JXTree renderer in the constructor. It uses the red icon
	 * for the primary eBay user, the customer icon for an AgentCustomer and the green icon for any
	 * other user. The root node carries no user, so it keeps the default icon.
	 */
	private final DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer() {
		@Override
		public Component getTreeCellRendererComponent(final JTree tree,
				final Object value, final boolean sel, final boolean expanded,
				final boolean leaf, final int row, final boolean hasFocus) {
			final Component result = super.getTreeCellRendererComponent(tree,
					value, sel, expanded, leaf, row, hasFocus);
			// Every node in the model is a UserNode, because createUserHierarchy and
			// createNewUserNode build only those.
			final UserNode<? extends AbstractUser> node = (UserNode) value;
			final AbstractUser abstractUser = node.getUser();
			if (abstractUser != null) {
				if (abstractUser.equals(controller.getConfiguration()
						.getPrimaryEbayUser())) {
					((JLabel) result).setIcon(redIcon);
				} else if (abstractUser instanceof AgentCustomer) {
					((JLabel) result).setIcon(agentCustomerIcon);
				} else {
					((JLabel) result).setIcon(greenIcon);
				}
			}
			return result;
		}
	};

	/**
	 * Accepts only drops that carry the order flavor, and moves the dragged orders from their
	 * owner to the user in the selected row.
	 */
	private final TransferHandler transferHandler = new TransferHandler() {
		@Override
		public boolean canImport(final TransferSupport support) {
			// Anything that is not a drop, such as a clipboard paste, is refused, as is any drop
			// without the order flavor.
			if (!support.isDrop()
					|| !support
							.isDataFlavorSupported(BradeviaConstants.ORDER_DATA_FLAVOR)) {
				return false;
			}
			return true;
		}

		@Override
		public boolean importData(final TransferSupport support) {
			try {
				final Object transferData = support.getTransferable()
						.getTransferData(BradeviaConstants.ORDER_DATA_FLAVOR);
				// A matching flavor alone is not enough: the payload must itself be an
				// OrderTransferable.
				if (!(transferData instanceof OrderTransferable)) {
					return false;
				}
				final OrderTransferable orderTransferable = (OrderTransferable) transferData;
				final AbstractUser sourceUser = orderTransferable.getOwner();
				// The target is taken from the currently selected row, not from the drop location.
				final AbstractUser targetUser = getSelectedUserNode().getUser();
				// Dropping orders onto their own owner returns false, so nothing is moved.
				if (sourceUser.equals(targetUser)) {
					return false;
				}
				controller.moveOrders(sourceUser,
						orderTransferable.getOrders(), targetUser);
				return true;
			} catch (final UnsupportedFlavorException e) {
				throw new RuntimeException(e);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Set after construction through setStatusDisplayer. Every action's getStatusDisplayer reads
	 * this field at call time, so actions created in the constructor still see a displayer
	 * assigned later.
	 */
	private StatusDisplayer statusDisplayer;

	private final ApplicationController controller;

	private final MainView mainView;

	private final Icon greenIcon = new ImageIcon(
			ImageHelper
					.loadImageAsResource(BradeviaConstants.USER_ICON_GREEN));

	private final Icon redIcon = new ImageIcon(ImageHelper
			.loadImageAsResource(BradeviaConstants.USER_ICON_RED));

	private final Icon agentCustomerIcon = new ImageIcon(
			ImageHelper
					.loadImageAsResource(BradeviaConstants.USER_ICON_CUSTOMER));

	/**
	 * Actions to add a new eBay user, delete the selected user and make the selected eBay user
	 * primary; getUserActions returns them as the second group.
	 */
	private final AbstractAction[] userActions;

	/**
	 * Holds the single action that adds an agent customer under the selected eBay user; the popup
	 * shows it as its own group.
	 */
	private final AbstractAction[] agentCustomerActions;

	/**
	 * Holds the actions to synchronize orders with eBay and to generate test orders;
	 * getUserActions returns them as the first group.
	 */
	private final AbstractAction[] orderActions;

	@Override
	public void setStatusDisplayer(final StatusDisplayer statusDisplayer) {
		this.statusDisplayer = statusDisplayer;
	}

	/**
	 * Only wires up listeners, the renderer and the actions here; the user hierarchy is built
	 * later by initModel.
	 */
	@Inject
	UserTreeTable(final ApplicationController controller,
			final MainView mainView, final DocumentGenerator documentGenerator) {
		this.controller = controller;
		this.mainView = mainView;
		this.documentGenerator = documentGenerator;
		setTransferHandler(transferHandler);
		setName(BradeviaConstants.USER_TABLE_NAME);
		setColumnControlVisible(true);
		setDefaultRenderer(int.class,
				new DefaultTableRenderer(new LabelProvider(JLabel.CENTER)));
		// These three property names are exactly the ones propertyChange distinguishes.
		controller.getConfiguration().addPropertyChangeListener("user", this);
		controller.getConfiguration().addPropertyChangeListener("userselection", this);
		controller.getConfiguration().addPropertyChangeListener(
				"userNumberOfSales", this);

		setDragEnabled(true);

		// The popup is rebuilt on every trigger, and the clicked row is selected before
		// configurePopupMenu runs, so the menu's contents reflect the user under the mouse.
		addMouseListener(new PopupListener() {
			@Override
			protected boolean showPopup(final MouseEvent e) {
				final JPopupMenu popup = buildPopup();
				setPopupMenu(popup);
				final int row = rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 when the click is below the last row; the existing selection
				// is then kept.
				if (row >= 0) {
					final ListSelectionModel selectionModel = getSelectionModel();
					selectionModel.setSelectionInterval(row, row);
				}
				configurePopupMenu(controller, popup);
				return super.showPopup(e);
			}
		});

		// The isEnabled overrides read the current selection, so their results are pushed into the
		// actions on every selection change.
		getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(final ListSelectionEvent e) {
						updateUserActionEnablement();
					}
				});
		// The cast relies on JXTreeTable using a JXTree.DelegatingRenderer; replacing only its
		// delegate keeps that wrapper in place.
		final JXTree.DelegatingRenderer delegatingRenderer = (JXTree.DelegatingRenderer) getTreeCellRenderer();
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		delegatingRenderer.setDelegateRenderer(treeCellRenderer);

		orderActions = new AbstractAction[] {
				new ActionWithAccelerator(ResourceProvider.instance().getText(
						"TEXT_Menu_synchronize_orders_with_ebay"),
						KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit
								.getDefaultToolkit().getMenuShortcutKeyMask()),
						ResourceProvider
								.instance()
								.getText(
										"TEXT_Tooltip_synchronize_orders_with_ebay_for_user"),
						new ImageIcon(
								ImageHelper
										.loadImageAsResource(BradeviaConstants.TOOLBAR_FETCH_AUCTIONS_SMALL_IMG))) {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Fetches new auctions for the selected user only, looking back the
						// configured number of days.
						controller.getNewAuctionsApiCall(
								Collections
										.singletonList(getSelectedUserNode()
												.getUser()),
								controller.getConfiguration()
										.getSearchForAuctionsPastDays());
					}

					// Enabled when the selected row is an eBay user, or an agent customer beneath
					// one.
					@Override
					public boolean isEnabled() {
						return getSelectedEbayUserNode() != null;
					}
				},
				new ActionWithWaitCursor(ResourceProvider.instance().getText(
						"TEXT_Menu_Generate_testorders"),
						KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK),
						ResourceProvider.instance().getText(
								"TEXT_Tooltip_Generate_testorders"),
						SwingUtilities
								.getRootPane(mainView.getFrame())) {
					// The same count is passed to createTestSales and shown in the result message.
					private int nOrders = 1000;

					@Override
					public void execute() {
						AbstractUser user = getSelectedUserNode().getUser();
						EbayUser parent = getSelectedEbayUserNode()
								.getUser();
						// If the selected node holds no user, an eBay user obtained from the
						// configuration under a generated name serves as both owner and parent.
						if (user == null) {
							user = parent = controller.getConfiguration().getEbayUser("User"+new Random().nextInt(1000)+1);
						}
						controller.createTestSales(user, parent, nOrders);
					}

					@Override
					protected String resultMessage() {
						return MessageFormat.format(ResourceProvider.instance()
								.getText("TEXT_Orders_generated"), nOrders);
					}

					@Override
					public boolean isEnabled() {
						return getSelectedUserNode() != null;
					}

					@Override
					protected StatusDisplayer getStatusDisplayer() {
						return statusDisplayer;
					}
				} };

		agentCustomerActions = new AbstractAction[] { new StatusBarResultMessageAction(
				ResourceProvider.instance().getText(
						"TEXT_Menu_add_new_agent_customer"), null,
				ResourceProvider.instance().getText(
						"TEXT_Tooltip_add_new_agent_customer")) {
			private String username;

			@Override
			public void performAction(final ActionEvent e) {
				// The dialog result may be empty on abort; resultMessage checks for that case and
				// reports an aborted action.
				username = BradeviaUtil
						.showUserNameEntryDialog(
								ResourceProvider.instance().getText(
										"TEXT_Menu_add_new_agent_customer"),
								UserTreeTable.this,
								controller.getConfiguration());
				final EbayUserNode selectedEbayUser = getSelectedEbayUserNode();
				// Undo removes this customer and its orders through the model, while redo repeats
				// this same configuration call with the remembered name and parent.
				final AgentCustomer user = controller.getConfiguration()
						.getAgentCustomer(username, selectedEbayUser.getUser());
				// The edit is posted after the change has already been made, so the undo manager
				// only records it and does not apply it again.
				UndoManagerSingleton.instance().postEdit(
						new AbstractNamedUndoableEdit(this) {
							@Override
							protected void performRedo()
									throws CannotUndoException {
								controller.getConfiguration().getAgentCustomer(
										username, selectedEbayUser.getUser());
							}

							@Override
							protected void performUndo()
									throws CannotRedoException {
								controller.getModel()
										.removeUserAndOrders(user);
							}
						});
				// If the new row took away the selection, this reselects the current user or the
				// primary eBay user.
				selectCurrentUser();
			}

			@Override
			public boolean isEnabled() {
				// Adding a customer needs an eBay parent, so this follows the same rule as the
				// synchronize action.
				return getSelectedEbayUserNode() != null;
			};

			@Override
			protected StatusDisplayer getStatusDisplayer() {
				return statusDisplayer;
			}

			@Override
			protected String resultMessage() {
				// An empty or null name means the dialog was cancelled.
				if (StringUtils.isEmpty(username)) {
					return ResourceProvider.instance().getText("TEXT_Aborted");
				}

				return MessageFormat.format(ResourceProvider.instance()
						.getText("TEXT_user_added"), username);
			}
		} };

		userActions = new AbstractAction[] {
				new StatusBarResultMessageAction(ResourceProvider.instance()
						.getText("TEXT_Menu_add_new_user"), null,
						ResourceProvider.instance().getText(
								"TEXT_Tooltip_add_new_user")) {
					private String username;

					@Override
					public void performAction(final ActionEvent e) {
						username = BradeviaUtil.showUserNameEntryDialog(
								ResourceProvider.instance().getText(
										"TEXT_Menu_add_new_user"),
								UserTreeTable.this,
								controller.getConfiguration());
						// The undo step removes this user and its orders, while redo repeats this
						// lookup by the remembered name.
						final EbayUser user = controller.getConfiguration()
								.getEbayUser(username);
						UndoManagerSingleton.instance().postEdit(
								new AbstractNamedUndoableEdit(this) {
									@Override
									protected void performRedo()
											throws CannotUndoException {
										controller.getConfiguration()
												.getEbayUser(username);
									}

									@Override
									protected void performUndo()
											throws CannotRedoException {
										controller.getModel()
												.removeUserAndOrders(user);
									}
								});
						// Reselects the eBay user row if the selection was lost while the node was
						// inserted.
						selectCurrentEbayUser();
					}

					@Override
					public boolean isEnabled() {
						// Adding an eBay user needs no selection, so this action is always
						// enabled.
						return true;
					};

					@Override
					protected StatusDisplayer getStatusDisplayer() {
						return statusDisplayer;
					}

					@Override
					protected String resultMessage() {
						if (StringUtils.isEmpty(username)) {
							return ResourceProvider.instance().getText(
									"TEXT_Aborted");
						}

						return MessageFormat.format(ResourceProvider.instance()
								.getText("TEXT_user_added"), username);
					}
				},
				new StatusBarResultMessageAction(ResourceProvider.instance()
						.getText("TEXT_Menu_Delete_user"), KeyStroke
						.getKeyStroke(KeyEvent.VK_DELETE, 0),
						ResourceProvider.instance().getText(
								"TEXT_Tooltip_Delete_user")) {
					// Bound to the Delete key. The field stays null when nothing is selected,
					// which gives an empty status text instead of a message about a deleted user.
					private String currentUsername;

					@Override
					public void performAction(final ActionEvent e) {
						final UserNode<? extends AbstractUser> userNode = getSelectedUserNode();
						if (userNode == null) {
							return;
						}
						final AbstractUser user = userNode.getUser();
						// The controller both removes the user and records the undo step; the name
						// is kept only for the status message.
						controller.removeUserWithUndo(user);
						currentUsername = user.toString();
					}

					@Override
					public boolean isEnabled() {
						return getSelectedUserNode() != null;
					}

					@Override
					protected StatusDisplayer getStatusDisplayer() {
						return statusDisplayer;
					}

					@Override
					protected String resultMessage() {
						if (currentUsername == null) {
							return "";
						}
						return MessageFormat
								.format(ResourceProvider.instance().getText(
										"TEXT_User_deleted"), currentUsername);
					}
				},
				new StatusBarResultMessageAction(ResourceProvider.instance()
						.getText("TEXT_Menu_make_primary_user"), null,
						ResourceProvider.instance().getText(
								"TEXT_Tooltip_make_primary_user")) {
					// Set only after a successful change, so resultMessage stays empty when no
					// eBay user was selected.
					private String currentUsername;

					@Override
					public void performAction(final ActionEvent e) {
						final EbayUserNode userNode = getSelectedEbayUserNode();
						if (userNode == null) {
							return;
						}
						controller.getConfiguration().makePrimaryEbayUser(
								userNode.getUser());
						currentUsername = userNode.getUser().toString();
					}

					@Override
					public boolean isEnabled() {
						final UserNode<? extends AbstractUser> selectedUserNode = getSelectedUserNode();
						final EbayUserNode selectedEbayUserNode = getSelectedEbayUserNode();
						// The two nodes are the same only when the selected row is itself an eBay
						// user. For example, selecting agent customer C under eBay user A gives C
						// and A, so the action is disabled.
						if (selectedUserNode != selectedEbayUserNode
								|| selectedEbayUserNode == null) {
							return false;
						}

						// An eBay user that is already primary cannot be made primary again.
						if (selectedEbayUserNode.getUser()
								.equals(controller.getConfiguration().getPrimaryEbayUser())) {
							return false;
						}

						return true;
					}

					@Override
					protected StatusDisplayer getStatusDisplayer() {
						return statusDisplayer;
					}

					@Override
					protected String resultMessage() {
						if (currentUsername == null) {
							return "";
						}
						return MessageFormat.format(ResourceProvider.instance()
								.getText("TEXT_user_made_primary_user"),
								currentUsername);
					}
				} };
		// Forwards every tree selection change to the main view and moves keyboard focus back to
		// the table.
		final TreeSelectionListener tsl = new TreeSelectionListener() {
			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				// getSelectedUser may itself select the current or primary user when no row is
				// selected.
				final AbstractUser selectedUser = getSelectedUser();

				requestFocusInWindow();

				if (selectedUser != null) {
					mainView.setSelectedUser(selectedUser);
				}
			}
		};
		addTreeSelectionListener(tsl);
	};

	@Override
	public void initModel() {
		// Builds the two-level hierarchy, wraps it in a model whose columns come from
		// AbstractUser, and then selects the current user. The setTreeTableModel override restores
		// the saved column layout.
		final UserNode<?> rootNode = createUserHierarchy();

		final TreeTableModel treeModel = new GenericTreeTableModel(rootNode,
				AbstractUser.class, ResourceProvider.instance());
		setTreeTableModel(treeModel);
		selectCurrentUser();
	}

	@Override
	public AbstractUser getSelectedUser() {
		// This can change the selection: with no selected row, the current or primary user gets
		// selected and returned.
		final UserNode<?> selectCurrentUser = selectCurrentUser();
		if (selectCurrentUser == null) {
			return null;
		}
		return selectCurrentUser.getUser();
	}

	/**
	 * Adds the order, user and agent customer action groups in that order, with separators between
	 * them. Actions with accelerators are also bound in the table's input and action maps here,
	 * keyed by the action name.
	 */
	private JPopupMenu buildPopup() {
		final JPopupMenu popupMenu = new JPopupMenu();
		final List<Action[]> actionsPerMenuItem = new ArrayList<Action[]>(
				Arrays.asList(getUserActions()));
		actionsPerMenuItem.add(agentCustomerActions);

		// one group per entry, separated from each other
		for (int i = 0; i < actionsPerMenuItem.size(); i++) {
			final Action[] actionsForMenuItem = actionsPerMenuItem
					.get(i);
			final int actionCount = actionsForMenuItem.length;
			for (int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
				final Action action = actionsForMenuItem[actionIndex];
				popupMenu.add(action);
				final Object acceleratorKey = action
						.getValue(Action.ACCELERATOR_KEY);
				if (acceleratorKey != null) {
					// The action name is the key linking the keystroke to the action, so two
					// actions with the same name would share one binding.
					getInputMap().put((KeyStroke) acceleratorKey,
							action.getValue(Action.NAME));
					getActionMap().put(action.getValue(Action.NAME), action);
				}
			}
			if (i < actionsPerMenuItem.size() - 1) {
				popupMenu.addSeparator();
			}
		}

		return popupMenu;
	}

	private void configurePopupMenu(final ApplicationController controller,
			final JPopupMenu popupMenu) {
		// reassign the selected agent customer to another eBay user
		maybeAddMoveToMenu(
				popupMenu,
				new MoveOrdersActionFactory() {
					@Override
					public Action createMoveOrdersAction(
							final AbstractUser sourceUser,
							final AbstractUser targetUser) {
						return new AbstractAction(targetUser.getUsername()) {
							@Override
							public void actionPerformed(final ActionEvent e) {
								final AgentCustomer agentCustomer = (AgentCustomer) sourceUser;
								final EbayUser newEbayParent = (EbayUser) targetUser;
								// The old parent is captured before the move so that undo can put
								// the customer back.
								final EbayUser oldEbayParent = BradeviaUtil
										.getParent(
												agentCustomer,
												controller.getConfiguration());
								final AbstractNamedUndoableEdit edit = new AbstractNamedUndoableEdit(
										this) {
									@Override
									protected void performUndo()
											throws CannotUndoException {
										controller.moveAgentCustomer(
												agentCustomer, oldEbayParent);
									}

									@Override
									protected void performRedo()
											throws CannotRedoException {
										controller.moveAgentCustomer(
												agentCustomer, newEbayParent);
									}
								};
								// Posted before the move is carried out. Undo and redo replay
								// moveAgentCustomer with the old or the new parent.
								UndoManagerSingleton.instance().postEdit(edit);
								controller.moveAgentCustomer(agentCustomer,
										newEbayParent);
							}
						};
					}
				},
				"Kunde neu zuordnen zu",
				CollectionUtils.select(controller.getConfiguration()
						.getEbayConfiguration().getEbayUsers(),
						new Predicate() {
							@Override
							public boolean evaluate(final Object user) {
								if (getSelectedEbayUserNode() == null) {
									return false;
								}
								// This is an identity comparison against the eBay user that is the
								// selected row or its parent.
								return user != getSelectedEbayUserNode()
										.getUser();
							}
						}), getSelectedAgentCustomer(), false);


		// Adds the general move-orders submenu, whose targets are all eBay users and agent
		// customers except the source. The source is shown only when it owns orders.
		maybeAddMoveToMenu(popupMenu, new MoveOrdersActionFactory() {
			@Override
			public Action createMoveOrdersAction(
					final AbstractUser sourceUser,
					final AbstractUser targetUser) {
				return new AbstractAction(targetUser.getUsername()) {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Copies the source's orders now, so that undo and redo move exactly this
						// set even if the source's order list changes later.
						final List movedOrders = new ArrayList(controller
								.getModel().getOrders(sourceUser));
						final AbstractNamedUndoableEdit edit = new AbstractNamedUndoableEdit(
								this) {
							@Override
							protected void performUndo()
									throws CannotUndoException {
								controller
										.moveOrders(targetUser, movedOrders, sourceUser);
							}

							@Override
							protected void performRedo()
									throws CannotRedoException {
								controller
										.moveOrders(sourceUser, movedOrders, targetUser);
							}
						};
						UndoManagerSingleton.instance().postEdit(edit);
						controller.moveOrders(sourceUser, movedOrders,
								targetUser);
					}
				};
			}
		});

		// For an agent customer, offers that customer's invoice. For an eBay user, offers one
		// action covering every child that has at least one valid order.
		final AgentCustomerNode selectedAgentCustomer = getSelectedAgentCustomer();
		if (selectedAgentCustomer != null) {
			final Collection<Order> validOrders = BradeviaUtil
					.filterValidOrders(controller.getModel().getOrders(
							selectedAgentCustomer.getUser()),
							controller.getConfiguration());

			// create agent customer invoice (commission)
			if (!validOrders.isEmpty()) {
				popupMenu.addSeparator();
				final Action rechnungAction = buildAgentcustomerInvoiceAction(
						getRootPane(), selectedAgentCustomer.getUser());
				popupMenu.add(rechnungAction);
			}
		} else {
			final EbayUserNode selectedEbayUserNode = getSelectedEbayUserNode();
			if (selectedEbayUserNode != null) {
				final List<AgentCustomer> validAgentCustomersToInvoice = new ArrayList<AgentCustomer>();
				// Every child of an eBay user is cast to AgentCustomer, matching how
				// createUserHierarchy builds the tree.
				for (final AbstractUser ac : selectedEbayUserNode
						.getUser().getChildren()) {
					final Collection<Order> validOrders = BradeviaUtil
							.filterValidOrders(controller.getModel().getOrders(
									ac), controller.getConfiguration());
					if (!validOrders.isEmpty()) {
						validAgentCustomersToInvoice.add((AgentCustomer) ac);
					}
				}
				if (!validAgentCustomersToInvoice.isEmpty()) {
					popupMenu.addSeparator();
					final Action rechnungAction = buildAgentcustomerInvoiceAction(
									getRootPane(),
									validAgentCustomersToInvoice
											.toArray(new AgentCustomer[0]));
					popupMenu.add(rechnungAction);
				}
			}
		}
	}

	/**
	 * Renames each column's identifier to the AbstractUser field with the same index in
	 * ModelHelper's sorted order. The saved column configuration can then be matched by field
	 * name; this needs at least as many fields as columns.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		final List<Field> sortedFields = ModelHelper
				.getSortedFields(AbstractUser.class);
		for (int i = 0; i < getColumnCount(); i++) {
			final TableColumnExt columnExt = getColumnExt(i);
			final String name = sortedFields.get(i).getName();
			columnExt.setIdentifier(name);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// An old value of null with a new value means an insert, a value with a new null means a
		// delete, and any other combination rebuilds the whole tree.
		if ("user".equals(event.getPropertyName())) {
			final DefaultTreeTableModel treeModel = (DefaultTreeTableModel) getTreeTableModel();

			if ((event.getOldValue() == null) && event.getNewValue() != null) {
				final AbstractUser user = (AbstractUser) event.getNewValue();
				// A repeated insert event for a user that already has a node is ignored.
				if (findNode(user) == null) {
					// insert
					final UserNode<? extends AbstractUser> child = createNewUserNode(user);
					// The new node goes under the top-level eBay node whose children contain the
					// user, or under the root if none does; a new eBay user therefore lands at the
					// top level.
					final MutableTreeTableNode parent = findParentNode(
							treeModel, child);
					// Appended as the last child of that parent.
					treeModel.insertNodeInto(child, parent,
							parent.getChildCount());
					expandPath(getTreeSelectionModel().getSelectionPath());
					selectUser(child);
				}
			} else if (event.getOldValue() != null
					&& event.getNewValue() == null) {
				final UserNode<?> node = findNode((AbstractUser) event
						.getOldValue());
				if (node != null) {
					// delete; the tree table model rejects a selected path whose node it no
					// longer holds, so the selection is cleared first
					clearSelection();
					treeModel.removeNodeFromParent(node);
				}
			} else {
				// For example, an event carrying both an old and a new user replaces the root. It
				// then reselects the selected or fallback eBay user and expands its row.
				final UserNode<?> rootNode = createUserHierarchy();
				treeModel.setRoot(rootNode);
				final EbayUserNode currentEbayUser = selectCurrentEbayUser();
				expandPathForUser(currentEbayUser);
			}
		} else if ("userNumberOfSales".equals(event.getPropertyName())) {
			// Sales counts are shown in the existing rows, so only a repaint is needed.
			revalidate();
			repaint();
		} else if ("userselection".equals(event.getPropertyName())) {
			// A user without a node, or a null value, leaves the selection unchanged.
			final UserNode<?> node = findNode((AbstractUser) event.getNewValue());
			if (node != null) {
				selectUser(node);
			}
		}
	}

	private MutableTreeTableNode findParentNode(
			final DefaultTreeTableModel treeModel,
			final UserNode<? extends AbstractUser> child) {
		// Only the root's direct children are searched, so the parent found is always a top-level
		// eBay node or the root itself.
		final MutableTreeTableNode rootDummyNode = (MutableTreeTableNode) treeModel
				.getRoot();
		for (int i = 0; i < rootDummyNode.getChildCount(); i++) {
			final UserNode<?> childAt = (UserNode) rootDummyNode.getChildAt(i);
			if (childAt.getUser().getChildren().contains(child.getUser())) {
				return childAt;
			}

		}
		return rootDummyNode;
	}

	private UserNode<? extends AbstractUser> createNewUserNode(
			final AbstractUser user) {
		// Every non-eBay user is treated as an AgentCustomer; any other subtype would fail this
		// cast.
		if (user instanceof EbayUser) {
			return new EbayUserNode((EbayUser) user);
		}
		return new AgentCustomerNode((AgentCustomer) user);
	}

	private UserNode<?> findNode(final AbstractUser user) {
		// Searches depth-first from the root and returns the first node whose user equals the
		// argument, or null.
		return findNodeRecursive((UserNode<?>) getTreeTableModel().getRoot(),
				user);
	}

	private UserNode<?> findNodeRecursive(final UserNode<?> node,
			final AbstractUser user) {
		if (node == null) {
			return null;
		}
		// The root holds a null user, so it never matches, even when the user searched for is
		// null.
		if (node.getUser() != null && node.getUser().equals(user)) {
			return node;
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			final UserNode<?> childAt = (UserNode) node.getChildAt(i);
			final UserNode<?> findNode = findNodeRecursive(childAt, user);
			if (findNode != null) {
				return findNode;
			}
		}
		return null;
	}

	@Override
	public EbayUser getSelectedEbayUser() {
		// Unlike getSelectedUser, this does not fall back to the current user: it returns null
		// when no row is selected.
		final EbayUserNode userNode = selectCurrentEbayUser();
		if (userNode == null) {
			return null;
		}
		return userNode.getUser();
	}

	private EbayUserNode getSelectedEbayUserNode() {
		// Walks up from the selected or fallback node to the nearest eBay user node. An agent
		// customer therefore yields its parent, and an eBay user yields itself.
		UserNode<?> selectCurrentUser = selectCurrentUser();
		while (!(selectCurrentUser instanceof EbayUserNode) && selectCurrentUser != null) {
			selectCurrentUser = (UserNode<?>) selectCurrentUser.getParent();
		}
		return (EbayUserNode) selectCurrentUser;
	}

	private AgentCustomerNode getSelectedAgentCustomer() {
		final UserNode<?> selectedUserNode = selectCurrentUser();
		// Returns a node only when the selected row itself is an agent customer, never its parent.
		if (!(selectedUserNode instanceof AgentCustomerNode)) {
			return null;
		}
		return (AgentCustomerNode) selectedUserNode;
	}

	private EbayUserNode selectCurrentEbayUser() {
		// Same upward walk as getSelectedEbayUserNode, but it starts from the actual selection
		// only and selects nothing.
		UserNode<?> selectedEbayUserNode = getSelectedUserNode();
		while (!(selectedEbayUserNode instanceof EbayUserNode) && selectedEbayUserNode != null) {
			selectedEbayUserNode = (UserNode<?>) selectedEbayUserNode.getParent();
		}
		return (EbayUserNode) selectedEbayUserNode;
	}

	@Override
	public final Action buildAgentcustomerInvoiceAction(
			final JRootPane tableRootPane,
			final AgentCustomer... agentCustomers) {
		// The joined customer names appear in the menu text, the tooltip and the dialog title.
		final String agentCustomerArrrayAsString = StringUtils.join(Arrays
				.asList(agentCustomers), ", ");
		return new ActionWithWaitCursor(
				MessageFormat
						.format(ResourceProvider.instance().getText(
								"TEXT_Menu_agentcustomer_invoice"),
								agentCustomerArrrayAsString),
				null,
				MessageFormat.format(ResourceProvider.instance().getText(
						"TEXT_Tooltip_agentcustomer_invoice"),
						agentCustomerArrrayAsString), tableRootPane) {
			@Override
			protected StatusDisplayer getStatusDisplayer() {
				return statusDisplayer;
			}

			@Override
			protected String resultMessage() {
				return "Rechnung generiert";
			}

			@Override
			protected void execute() {
				// The default billing range runs from the start of the day one month back to the
				// end of today.
				final Calendar cal = Calendar.getInstance();
				final Date today = DateUtils.endOfDay(cal.getTime());
				cal.add(Calendar.MONTH, -1);
				final CalendarRangeInput calendarRange = new CalendarRangeInput(
						new CalendarRange(DateUtils.startOfDay(cal.getTime()),
								today));
				final MultilineLabel messageText = new MultilineLabel(
						ResourceProvider.instance().getText(
								"TEXT_choose_billing_time_range"));
				// The template combo lists the configured agent invoice templates in their
				// collection order, and its selection picks the template.
				final Object[] array = controller
						.getConfiguration()
						.getInvoiceConfiguration()
						.getAgentInvoiceTemplateConfiguration()
						.getTemplates().toArray();
				final JComboBox invoiceTemplateSelect = new JComboBox(array);
				// Two columns with a 7 dlu gap; the message spans all three cells of the row.
				final FormLayout formLayout = new FormLayout("pref, 7dlu, pref");
				final DefaultFormBuilder defaultFormBuilder = new DefaultFormBuilder(
						formLayout);
				// Maps each customer to its configured commission model, so that the finally block
				// can undo the temporary changes the combos make.
				final Map<AgentCustomer, CommissionModel> map = new HashMap<AgentCustomer, CommissionModel>();
				defaultFormBuilder.setLineGapSize(Sizes.DLUX7);
				defaultFormBuilder.append(messageText, 3);
				defaultFormBuilder.nextLine();
				defaultFormBuilder.append("Abrechnungszeitraum:");
				defaultFormBuilder.append(calendarRange);
				defaultFormBuilder.nextLine();
				defaultFormBuilder.append("Rechnungsvorlage:");
				defaultFormBuilder.append(invoiceTemplateSelect);
				defaultFormBuilder.nextLine();
				try {
					for (final AgentCustomer ac : agentCustomers) {
						defaultFormBuilder.append(MessageFormat
								.format(ResourceProvider
										.instance()
										.getText(
												"TEXT_commission_model_for_x"),
										ac.getUsername())
								+ ":");
						final JComboBox commissionModelCombo = new JComboBox(
								controller.getConfiguration()
										.getCommissionModels().toArray());
						final CommissionModel configuredCommissionModel = ac
								.getCommissionModel();

						// The combo starts on the configured model, and each later selection is
						// written straight into the customer, so the invoice is rendered with the
						// chosen model.
						commissionModelCombo
								.setSelectedItem(configuredCommissionModel);
						// remember the configured model so it can be restored afterwards
						map.put(ac, ac.getCommissionModel());
						commissionModelCombo
								.addItemListener(new ItemListener() {
									@Override
									public void itemStateChanged(
											final ItemEvent e) {
										if (e.getStateChange() == ItemEvent.SELECTED) {
											ac
													.setCommissionModel((CommissionModel) e
															.getItem());
										}
									}
								});
						defaultFormBuilder.append(commissionModelCombo);
					}
					// The dialog blocks until closed, so the combos' listeners can fire only while
					// it is open.
					final int showConfirmDialog = JOptionPane
							.showConfirmDialog(
									UserTreeTable.this,
									defaultFormBuilder.getContainer(),
									MessageFormat
											.format(ResourceProvider
													.instance().getText(
															"TEXT_Menu_agentcustomer_invoice"),
													agentCustomerArrrayAsString),
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.PLAIN_MESSAGE);
					// Cancel or closing the dialog generates nothing.
					if (showConfirmDialog == JOptionPane.OK_OPTION) {
						final InvoiceTemplate invoiceTemplate = (InvoiceTemplate) invoiceTemplateSelect
								.getSelectedItem();
						final List<Pair<DataStore, JasperPrint>> invoices = new ArrayList<Pair<DataStore, JasperPrint>>();
						for (final AgentCustomer ac : agentCustomers) {
							final Collection<Order> orders = controller
									.getModel().getOrders(ac);
							final Collection<Order> validatedOrders = BradeviaUtil
									.filterValidOrders(new ArrayList<Order>(orders), controller
											.getConfiguration());
							final List<PurchasedArticle> articlesToRenderIntoInvoice = new ArrayList<PurchasedArticle>();
							for (final Order order : validatedOrders) {
								for (final PurchasedArticle article : order
										.getArticles()) {

									// Only articles whose purchase date lies inside the chosen
									// range are invoiced.
									if (calendarRange.getModel().contains(
											article.getDateOfPurchase())) {
										articlesToRenderIntoInvoice
												.add(article);
									}
								}
							}
							// If any one customer has no articles in the range, the whole run
							// stops after a message; invoices already rendered for earlier
							// customers are not shown.
							if (articlesToRenderIntoInvoice.isEmpty()) {
								final String noSalesText = ResourceProvider
										.instance().getText(
												"TEXT_no_sales_in_selected_time_range");
								JOptionPane
										.showMessageDialog(UserTreeTable.this,
												noSalesText,
												getValue(Action.NAME)
														.toString(),
												JOptionPane.INFORMATION_MESSAGE);
								throw new UserAbort(noSalesText);
							}
							// Produces one rendered invoice per customer, kept in the order of the
							// agentCustomers argument for the preview.
							final Pair<DataStore, JasperPrint> renderedInvoice = documentGenerator
									.generateAgentInvoice(ac, invoiceTemplate,
											articlesToRenderIntoInvoice,
											calendarRange.getModel());

							invoices.add(renderedInvoice);
						}
						// One preview window pages through all rendered invoices with its next and
						// previous controls.
						BradeviaUtil.createDocumentPreviewWindow(getValue(
								Action.NAME).toString(), UserTreeTable.this,
								invoices, ResourceProvider.instance().getText(
										"TEXT_agentcustomer_invoice"),
								ResourceProvider.instance().getText(
										"TEXT_next_invoice"),
								ResourceProvider.instance().getText(
										"TEXT_previous_invoice"));
					}
				} finally {
					// Runs after success, cancel, abort or failure alike, restoring each
					// customer's original commission model.
					for (final AgentCustomer ac : agentCustomers) {
						ac
								.setCommissionModel(map
										.get(ac));
					}
				}
			}
		};
	}

	private UserNode<AbstractUser> getSelectedUserNode() {
		@SuppressWarnings("unchecked")
		final int[] selectedRows = getSelectedRows();
		// Single selection mode means only the first selected row matters.
		if (selectedRows == null || selectedRows.length == 0) {
			return null;
		}
		final TreePath pathForRow = getPathForRow(selectedRows[0]);
		if (pathForRow == null) {
			return null;
		}
		final UserNode<? extends AbstractUser> node = (UserNode<? extends AbstractUser>) pathForRow
				.getLastPathComponent();
		// The invisible root holds no user, so selecting it counts as no selection.
		if (node == getTreeTableModel().getRoot()) {
			return null;
		}
		return (UserNode<AbstractUser>) node;
	}

	/**
	 * With no selected row, tries the configured current user and then the primary eBay user,
	 * selects whichever node is found and returns it. Returns null only when neither has a node.
	 */
	private UserNode<?> selectCurrentUser() {
		UserNode<?> selectedUserNode = getSelectedUserNode();
		if (selectedUserNode == null) {
			UserNode<?> node = null;
			final AbstractUser currentUser = controller.getConfiguration().getCurrentUser();
			if (currentUser != null) {
				node = findNode(currentUser);
			}
			// A current user that has no node in the tree falls through to the primary eBay user
			// as well.
			if (currentUser == null || node == null) {
				node = findNode(controller.getConfiguration().getPrimaryEbayUser());
			}
			if (node != null) {
				selectUser(node);
				selectedUserNode = node;
			}
		}
		return selectedUserNode;
	}

	/**
	 * Builds the path as root and child for a top-level node, or as root, parent and child for an
	 * agent customer; this covers the two-level tree only.
	 */
	private void selectUser(final UserNode<? extends AbstractUser> child) {
		final TreeTableModel treeModel = getTreeTableModel();
		final Collection<Object> selectedNodes = new ArrayList<Object>();
		final UserNode<?> rootNode = (UserNode<?>) treeModel.getRoot();
		selectedNodes.add(rootNode);
		if (child.getParent() == treeModel.getRoot()) {
			selectedNodes.add(child);
		} else {
			selectedNodes.add(child.getParent());
			selectedNodes.add(child);
			// The parent must be expanded before the row is looked up, because the children of a
			// collapsed node have no row.
			expandPathForUser((UserNode<EbayUser>) child.getParent());
		}

		final int rowForPath = getRowForPath(new TreePath(selectedNodes
				.toArray()));
		final ListSelectionModel selectionModel = getSelectionModel();
		selectionModel.setSelectionInterval(rowForPath, rowForPath);
	}

	@Override
	public void setTreeTableModel(final TreeTableModel treeModel) {
		// The new model creates fresh columns, so the saved widths, order and visibility are
		// reapplied right after it is set.
		super.setTreeTableModel(treeModel);
		ColumnConfiguration.restoreColumnConfiguration(this, controller
				.getConfiguration().getTableConfiguration(getName()),
				AbstractUser.class);
	}

	@Override
	public void writeTableConfig() {
		// Saves the column layout and the sorted column under this table's name; setTreeTableModel
		// reads that layout back.
		ColumnConfiguration.setColumnConfigurations(controller
				.getConfiguration().getTableConfiguration(getName()), this,
				null);
		ColumnConfiguration.setSortedColumn(controller.getConfiguration()
				.getTableConfiguration(getName()), this);

	}

	private UserNode<?> createUserHierarchy() {
		// The root is an EbayUserNode without a user; it is hidden from selection by
		// getSelectedUserNode.
		final UserNode<?> rootNode = new EbayUserNode(null);
		for (final EbayUser ebayUser : controller.getConfiguration()
				.getEbayConfiguration().getEbayUsers()) {
			final UserNode<?> ebayNode = new EbayUserNode(ebayUser);
			rootNode.add(ebayNode);
			for (final OrderOwner agentCustomer : ((EbayUser) ebayNode
					.getUser()).getChildren()) {
				final UserNode<?> aCNode = new AgentCustomerNode(
						(AgentCustomer) agentCustomer);
				ebayNode.add(aCNode);
			}
		}

		return rootNode;
	}

	@Override
	public Action[][] getUserActions() {
		// The order action group comes first, which is the order buildPopup shows them in.
		return new Action[][] { orderActions, userActions };
	}

	private void updateUserActionEnablement() {
		for (final Action[] actionArray : getUserActions()) {
			for (final Action action : actionArray) {
				// Writes each overridden isEnabled result into the action's enabled property, so
				// components bound to the action see the change.
				action.setEnabled(action.isEnabled());
			}
		}
		for (final AbstractAction action : agentCustomerActions) {
			action.setEnabled(action.isEnabled());
		}
	}

	@Override
	public void maybeAddMoveToMenu(final JPopupMenu popupMenu,
			final MoveOrdersActionFactory actionFactory) {
		// Offers every eBay user and every agent customer as a target of the move.
		final BradeviaConfiguration configuration = controller
				.getConfiguration();
		final Collection<AbstractUser> allUsers = new ArrayList<AbstractUser>(
				configuration.getEbayConfiguration().getEbayUsers());
		final Collection<AgentCustomer> agentCustomers = configuration
				.getAgentCustomers();
		allUsers.addAll(agentCustomers);
		maybeAddMoveToMenu(popupMenu, actionFactory, ResourceProvider
				.instance().getText("TEXT_Menu_move_orders_to"), allUsers,
				getSelectedUserNode(), true);
	}

	private void maybeAddMoveToMenu(final JPopupMenu popupMenu,
			final MoveOrdersActionFactory actionFactory,
			final String moveOrdersToString,
			final Collection< ? extends AbstractUser> users,
			final UserNode<?> sourceNode, final boolean requireOrders) {
		// can be null if JTrees root is selected!
		if (sourceNode == null) {
			return;
		}
		final AbstractUser sourceUser = sourceNode.getUser();
		// For moving orders, a source without orders gets no submenu at all.
		if (requireOrders
				&& controller.getModel().getOrders(sourceUser).isEmpty()) {
			return;
		}
		final JMenu moveOrdersToMenu = new JMenu(moveOrdersToString);
		int i = 0;
		for (final AbstractUser targetUser : users) {
			if (!sourceUser.equals(targetUser)) {
				final Action moveOrdersAction = actionFactory
						.createMoveOrdersAction(sourceUser, targetUser);
				moveOrdersToMenu.add(new JMenuItem(
						moveOrdersAction));
				i++;
			}
		}
		// The submenu and its separator are added only when at least one target other than the
		// source exists.
		if (i > 0) {
			popupMenu.addSeparator();
			popupMenu.add(moveOrdersToMenu);
		}
	}

	private void expandPathForUser(final UserNode<EbayUser> node) {
		final DefaultTreeTableModel treeModel = (DefaultTreeTableModel) getTreeTableModel();
		// The path is root plus node, so this only works for top-level eBay user nodes.
		expandPath(new TreePath(new Object[] { treeModel.getRoot(), node }));
	}

	@Override
	public Action[] getAgentcustomerActions() {
		return agentCustomerActions;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public void updateUI() {
		// After the look and feel changes, the table is updated first and then the tree renderer
		// it holds privately.
		super.updateUI();
		try {
			// the tree renderer of JXTreeTable is private and has to be updated as well
			final Field renderer = FieldUtils.getField(JXTreeTable.class,
					"renderer", true);
			final JComponent jComponent = (JComponent) renderer.get(this);
			if (jComponent != null) {
				jComponent.updateUI();
			}
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
