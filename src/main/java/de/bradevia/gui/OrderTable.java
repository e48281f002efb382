/*
 * Shows a user's orders in a sortable, filterable Swing table, with a renderer and an editor for
 * each value type. The constructor assigns the fields the helpers read, then installs renderers
 * and editors keyed by value type. A header popup, rebuilt on each trigger, offers bulk
 * order-state changes and per-column value filters. Every bulk state change goes through
 * changeOrderStates, which posts an undoable edit to the shared undo manager before applying the
 * new states. Selected orders can be dragged out as a move, and a property listener keeps the row
 * alternation colour in step with the configuration.
 */
package de.bradevia.gui;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.EmailSender;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.ArticleInformation;
import de.bradevia.model.Buyer;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;
import de.bradevia.model.TaxRate;
import de.bradevia.model.annotation.AllowFilter;
import de.bradevia.model.rendering.BuyerCellEditor;
import de.bradevia.model.rendering.BuyerComponentProvider;
import de.bradevia.model.rendering.EmailLinkAction;
import de.bradevia.model.rendering.OrderStateComponentProvider;
import de.bradevia.model.rendering.ShippingLinkAction;
import de.bradevia.model.rendering.ShippingOptionsCellEditor;
import de.bradevia.url.ImageCachingURLStreamHandlerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.gui.MultilineString;
import net.jakobmagiera.gui.PopupListener;
import net.jakobmagiera.gui.html.HTMLConstants;
import net.jakobmagiera.gui.table.GenericTable;
import net.jakobmagiera.gui.table.render.CellEditorValueConverter;
import net.jakobmagiera.gui.table.render.CompoundHyperlinkProvider;
import net.jakobmagiera.gui.table.render.ExtendedHyperlinkProvider;
import net.jakobmagiera.gui.table.render.ExtendedLinkAction;
import net.jakobmagiera.gui.table.render.ExtendedTableRenderer;
import net.jakobmagiera.gui.table.render.GenericStringEditor;
import net.jakobmagiera.gui.table.render.MultiLineCellRenderer;
import net.jakobmagiera.gui.table.render.MultilineCellEditor;
import net.jakobmagiera.gui.table.render.TooltipLabelProvider;
import net.jakobmagiera.gui.table.render.UndoEnabledComboboxCellEditor;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.util.Pair;

import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.FormatStringValue;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Also registered for property changes, but propertyChange reacts to only one property name.
 */
public class OrderTable extends GenericTable<Order> implements
		PropertyChangeListener {
	/**
	 * Builds the payload for drag and drop from the current selection, tagged with the model's
	 * data owner.
	 */
	private final TransferHandler transferHandler = new TransferHandler() {
		@Override
		protected Transferable createTransferable(JComponent c) {
			// Only drags that start on this table yield a payload; for any other component null is
			// returned, so no transfer starts.
			if (c.equals(OrderTable.this)) {
				// The model's data owner is cast to AbstractUser, so the model must be filled with
				// an AbstractUser as owner before a drag begins.
				AbstractUser owner = (AbstractUser) getGenericModel()
						.getDataOwner();
				return new OrderTransferable(owner, getSelectedOrders());
			}
			return null;
		};

		// Only MOVE is offered, so drop targets are told the orders leave their source rather than
		// being copied.
		public int getSourceActions(JComponent c) {
			return TransferHandler.MOVE;
		};
	};

	private final EmailLinkAction emailAction;

	private final BradeviaConfiguration config;
	private final ShippingLinkAction shippingLinkAction;

	/**
	 * Builds the hover text for article links from the article's string form.
	 */
	private final StringValue articleInformationLinkTooltipProvider = new StringValue() {
		public String getString(Object value) {
			return new StringBuilder("Artikel '").append(value).append(
					"' bei ebay ansehen").toString();
		};
	};
	/**
	 * Builds an HTML tooltip: the article in bold, followed by its picture when one is known.
	 */
	private final StringValue articleInformationTooltipProvider = new StringValue() {

		public String getString(Object value) {
			StringBuilder builder = new StringBuilder();
			builder.append("<html>");
			builder.append("<b>");
			// The value is appended through its string form before the cast below, so the bold
			// heading is the article's toString.
			builder.append(value);
			builder.append("</b>");
			builder.append("<br />");
			ArticleInformation information = (ArticleInformation) value;
			// The image is added only when a picture URL exists; it is routed through the
			// image-caching URL handler instead of the raw URL.
			if (information.getPictureURL() != null) {
				builder
						.append(HTMLConstants
								.img(ImageCachingURLStreamHandlerFactory
										.createImageCachingURL(information
												.getPictureURL())));
			}

			builder.append("</html>");
			return builder.toString();
		}
	};

	private final ExtendedHyperlinkProvider emailHyperlinkProvider;

	/**
	 * Date and time in the default locale's default styles; used for Date cells inside multi-line
	 * list cells.
	 */
	private static final FormatStringValue DATETIME_FORMAT = new FormatStringValue(
			DateFormat.getDateTimeInstance());

	/**
	 * Medium date with short time; used for the table's own Date columns and their editor, unlike
	 * DATETIME_FORMAT above.
	 */
	private static final FormatStringValue SHIPPING_DATE_FORMAT = new FormatStringValue(
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.SHORT));

	/**
	 * Formats MonetaryValue cells with the default locale's currency format by converting them to
	 * double first.
	 */
	private static final FormatStringValue MONETARY_VALUE_FORMAT = new FormatStringValue(
			NumberFormat.getCurrencyInstance()) {
		@Override
		public String getString(Object value) {
			// Null goes straight to the base formatter, because the cast and doubleValue call
			// below would fail on it.
			if (value == null) {
				return super.getString(value);
			}
			return super.getString(((MonetaryValue) value).doubleValue());
		}
	};

	public OrderTable(BradeviaConfiguration config, EmailSender emailSender,
			AddressLabelGenerator generator){
		// The table configuration is looked up under the same name that is set as the component
		// name below.
		super(config.getTableConfiguration(BradeviaConstants.MAIN_TABLE_NAME),
				Order.class);
		setTransferHandler(transferHandler);
		setDragEnabled(true);
		// Both config and the two link actions must be assigned before configureRenderers and
		// configureCellEditors run, since those methods read them.
		this.config = config;
		this.emailAction = new EmailLinkAction(config, this, emailSender);
		shippingLinkAction = new ShippingLinkAction(config, this, generator);
		emailHyperlinkProvider = new ExtendedHyperlinkProvider(emailAction);
		this.setAlternationColor(config.getVisualConfiguration()
				.getAlternationColor());
		setName(BradeviaConstants.MAIN_TABLE_NAME);
		// Maps value types to cell providers used inside the multi-line renderer for List and Set
		// cells, not as the table's own default renderers.
		Map<Class< ? >, ComponentProvider< ? >> cellRendererMap = new HashMap<Class< ? >, ComponentProvider< ? >>();

		cellRendererMap.put(Date.class, new TooltipLabelProvider(
				DATETIME_FORMAT));
		cellRendererMap.put(MonetaryValue.class, new TooltipLabelProvider(
				MONETARY_VALUE_FORMAT, SwingConstants.TRAILING));
		// Numbers shown inside list cells are centred; monetary values are trailing-aligned.
		cellRendererMap.put(Number.class, new TooltipLabelProvider(
				SwingConstants.CENTER));
		// Opens the article's auction page in the browser.
		ExtendedLinkAction articlLinkAction = new ExtendedLinkAction<ArticleInformation>(
				this, articleInformationLinkTooltipProvider) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				ArticleInformation target = getTarget();
				// When the event source is itself an article, that article wins over the action's
				// stored target.
				if (e.getSource() instanceof ArticleInformation) {
					target = (ArticleInformation) e.getSource();
				}
				BradeviaUtil.openInBrowser(BradeviaUtil.getEbayAuctionUrl(target
						.getNumber(), config));
			};
		};

		// Article entries are links whose text is the article's toString and whose tooltip is the
		// HTML built by articleInformationTooltipProvider.
		cellRendererMap.put(ArticleInformation.class,
				new CompoundHyperlinkProvider(articlLinkAction,
						StringValue.TO_STRING,
						articleInformationTooltipProvider));
		configureRenderers(cellRendererMap);

		// Converters that MultilineCellEditor uses to turn edited text in list cells back into
		// typed values.
		Map<Class< ? >, CellEditorValueConverter> cellEditorMap = new HashMap<Class< ? >, CellEditorValueConverter>();
		cellEditorMap.put(Date.class, new CellEditorValueConverter(
				DATETIME_FORMAT));
		cellEditorMap.put(MonetaryValue.class, MONETARY_VALUE_CONVERTER);
		cellEditorMap.put(TaxRate.class, TAXRATE_CONVERTER);
		configureCellEditors(cellEditorMap);
		JTableHeader tableHeader = getTableHeader();
		// The popup is rebuilt on every trigger, so its entries and enabled states reflect the
		// filtered data and the column under the mouse at that moment.
		PopupListener headerPopupListener = new PopupListener() {
			@Override
			protected boolean showPopup(MouseEvent event) {
				setPopupMenu(buildHeaderPopup(event));
				return super.showPopup(event);
			}
		};
		tableHeader.addMouseListener(headerPopupListener);
	}

	/**
	 * Builds the header context menu: bulk state entries for all filtered orders, and, when the
	 * clicked column's model field carries AllowFilter, entries to filter or reset that column.
	 */
	private JPopupMenu buildHeaderPopup(MouseEvent event) {
		JPopupMenu p = new JPopupMenu();
		// The callable defers reading the filtered data until a state is chosen, so rows filtered
		// after the menu opened are taken into account.
		JMenu changeStatesMenu = buildChangeStatesMenu(
				new Callable<List<Order>>() {
					public List<Order> call() throws Exception {
						return getDataFiltered();
					}
				}, ResourceProvider.instance().getText(
						"TEXT_set_all_order_states_to"));
		p.add(changeStatesMenu);

		AbstractAction advanceAction = new AbstractAction(ResourceProvider
				.instance().getText("TEXT_advance_all_order_states")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Moves each filtered order to the state its current state names as next, all in
				// one undoable edit named after this action.
				List<Pair<Order, OrderState>> newStates = new ArrayList<Pair<Order, OrderState>>();
				for (Order order : getDataFiltered()) {
					Pair<Order, OrderState> p = Pair.create(order, order
							.getStatus().getNext());
					newStates.add(p);
				}
				changeOrderStates(newStates, (String) this.getValue("Name"));
			}

			@Override
			public boolean isEnabled() {
				boolean enabled = false;
				for (Order order : getDataFiltered()) {
					if (!order.getStatus().equals(
							config.getOrderInvalidState())) {
						return true;
					}
				}
				return enabled;
			}
		};
		p.add(advanceAction);
		if (event != null) {
			// The column comes from the mouse position, and its identifier is looked up as a field
			// name on Order to read its annotations.
			int columnIndex = getTableHeader().columnAtPoint(event.getPoint());
			final TableColumnExt columnExt = getColumnExt(columnIndex);
			String columnId = columnExt.getIdentifier().toString();
			Field modelField = ModelHelper.findField(Order.class, columnId);
			if (modelField.isAnnotationPresent(AllowFilter.class)) {
				p.addSeparator();

				// Copied into a final local so the anonymous actions below can capture it.
				final int ci = columnIndex;
				AbstractAction filterAction = new AbstractAction(MessageFormat
						.format(ResourceProvider.instance().getText(
								"TEXT_filter_x_by"), columnExt.getTitle())) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Collects the distinct values of this column over the visible rows; the
						// set drops duplicates, so each value is offered once.
						int rowCount = getRowCount();
						Set<Object> values = new HashSet<Object>();
						for (int i = 0; i < rowCount; i++) {
							Object cellValue = getValueAt(i, ci);
							values.add(cellValue);
						}
						final JPanel panel = new JPanel(new BorderLayout(0, 10));
						// The list draws its entries with the renderer of the column's first row,
						// so values look as they do in the table.
						TableCellRenderer cellRenderer = getCellRenderer(0, ci);
						final ColumnValueList list = new ColumnValueList(values
								.toArray(), cellRenderer);
						panel.add(new MultilineLabel(MessageFormat.format(
								ResourceProvider.instance().getText(
										"TEXT_Select_one_or_more_values_hold_key"),
								KeyEvent.getKeyModifiersText(Toolkit
										.getDefaultToolkit()
										.getMenuShortcutKeyMask()))),
								BorderLayout.NORTH);

						panel.add(new JScrollPane(list), BorderLayout.CENTER);
						
						// The dialog is anchored on the popup menu and titled with this action's
						// name.
						int result = JOptionPane.showConfirmDialog(p, panel,
								(String) this.getValue("Name"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.PLAIN_MESSAGE);
						// Only OK applies a filter; cancelling or closing the dialog leaves the
						// current filters as they were.
						if (result == JOptionPane.OK_OPTION) {
							final Collection<Object> selectedValues = Arrays
									.asList(list.getSelectedValues());
							// The column filter is set to exactly the chosen values; choosing none
							// passes an empty collection.
							setColumnFilter(ci, selectedValues);
						}
					}
				};
				p.add(filterAction);
				AbstractAction resetFilterAction = new AbstractAction(
						ResourceProvider.instance().getText(
								"TEXT_Filter_reset")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeFilter(ci);
					}
				};
				// Reset is enabled only when the table has a column filter of any kind.
				resetFilterAction.setEnabled(hasColumnFilters());
				p.add(resetFilterAction);
			}
		}
		return p;
	}

	/**
	 * Builds one menu entry per configured order state, with the state's icon; choosing an entry
	 * moves every order the provider returns to that state.
	 */
	public JMenu buildChangeStatesMenu(
			final Callable<List<Order>> orderProvider, String menuTitle) {
		JMenu menu = new JMenu(menuTitle);
		for (final OrderState status : config.getOrderstates()) {
			AbstractAction action = new AbstractAction(status
					.getOrderstateName()) {
				public void actionPerformed(ActionEvent e) {
					setAllStatesTo(orderProvider, status);
				}
			};
			action.putValue(AbstractAction.SMALL_ICON, status.getImageIcon());
			menu.add(action);
		}
		return menu;
	}

	/**
	 * Asks the provider for the orders at click time and sets each to the given state in one
	 * undoable edit.
	 */
	private void setAllStatesTo(Callable<List<Order>> orderProvider,
			final OrderState orderState) {
		List<Order> data;
		try {
			data = orderProvider.call();
		} catch (Exception e) {
			// Checked exceptions from the provider are rethrown unchecked, so menu code need not
			// handle them.
			throw new RuntimeException(e);
		}
		// With no orders, nothing is posted to the undo manager, so no empty edit appears in the
		// undo history.
		if (data.isEmpty()) {
			return;
		}
		List<Pair<Order, OrderState>> changedOrderStatePairs = new ArrayList<Pair<Order, OrderState>>();
		for (Order order : data) {
			Pair<Order, OrderState> orderStatePair = Pair.create(order,
					orderState);
			changedOrderStatePairs.add(orderStatePair);
		}
		// The edit name is the localized prefix, a space and the state, for example the prefix
		// then " " then the state's toString.
		changeOrderStates(changedOrderStatePairs, new StringBuilder(
				String.valueOf(ResourceProvider.instance().getText(
						"TEXT_set_all_order_states_to"))).append(" ").append(
				orderState).toString());
	}

	/**
	 * Applies a list of order and target state pairs as one named undoable edit; undo restores the
	 * states read here, redo reapplies the given pairs.
	 */
	public void changeOrderStates(
			final List<Pair<Order, OrderState>> newStates, String actionTitle) {
		// The old states must be captured before any setStatus call below, or undo would restore
		// the new states.
		final List<Pair<Order, OrderState>> oldStatesCache = new ArrayList<Pair<Order, OrderState>>(
				newStates.size());
		for (Pair<Order, OrderState> pair : newStates) {
			Order order = pair.getFirst();
			Pair<Order, OrderState> cachedOrder = Pair.create(order, order
					.getStatus());
			oldStatesCache.add(cachedOrder);
		}
		AbstractNamedUndoableEdit edit = new AbstractNamedUndoableEdit(
				actionTitle) {
			@Override
			protected void performUndo() throws CannotUndoException {
				for (Pair<Order, OrderState> cachedPair : oldStatesCache) {
					cachedPair.getFirst().setStatus(cachedPair.getSecond());
				}
				// The refresh event spans every row of the model, so the changed orders are
				// repainted whatever rows they sit in.
				tableChanged(new TableModelEvent(getModel(), 0, getModel()
						.getRowCount() - 1));
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				// Redo reads the caller's list directly, so it reapplies whatever that list holds
				// at redo time.
				for (Pair<Order, OrderState> stateChange : newStates) {
					stateChange.getFirst().setStatus(stateChange.getSecond());
				}
				tableChanged(new TableModelEvent(getModel(), 0, getModel()
						.getRowCount() - 1));
			}
		};
		// The edit is posted before the states change; the forward change itself is the loop
		// below, not performRedo.
		UndoManagerSingleton.instance().postEdit(edit);
		for (Pair<Order, OrderState> stateChange : newStates) {
			stateChange.getFirst().setStatus(stateChange.getSecond());
		}
		// One event over all model rows repaints every changed order, wherever it sits after
		// sorting or filtering.
		tableChanged(new TableModelEvent(getModel(), 0, getModel().getRowCount() - 1));
	}

	@Override
	public void setModel(TableModel model) {
		// After the new model is in place, the first visible row is selected whenever any filtered
		// data exists.
		super.setModel(model);
		if (!getDataFiltered().isEmpty()) {
			getSelectionModel().setSelectionInterval(0, 0);
		}
		// config is assigned only after the superclass constructor returns, so any call reaching
		// this override earlier sees null and skips the row-height step.
		if (config != null) {
			// The row height becomes the tallest state renderer height, never below the current
			// height: heights 20, 32 and 24 with a current height of 16 give 32.
			int maxHeight = 0;
			for (OrderState state : config.getOrderstates()) {
				int height = state.getRendererHeight();
				if (maxHeight < height) {
					maxHeight = height;
				}
			}
			maxHeight = Math.max(maxHeight, getRowHeight());
			setRowHeight(maxHeight);
		}
	}

	/**
	 * Turns edited text into a MonetaryValue through its String constructor.
	 */
	private static final CellEditorValueConverter MONETARY_VALUE_CONVERTER = new CellEditorValueConverter() {
		@Override
		public Object fromString(String s) {
			return new MonetaryValue(s);
		}
	};
	/**
	 * Parses text with the default locale's percent format, so "19%" yields a TaxRate of 0.19;
	 * text that format cannot parse ends in a RuntimeException wrapping the ParseException.
	 */
	private static final CellEditorValueConverter TAXRATE_CONVERTER = new CellEditorValueConverter() {
		@Override
		public Object fromString(String s) {
			try {
				return new TaxRate(NumberFormat.getPercentInstance().parse(s)
						.doubleValue());
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Installs one editor per value type; the Object editor is the fallback for types without
	 * their own entry.
	 */
	private void configureCellEditors(
			Map<Class< ? >, CellEditorValueConverter> cellEditorMap) {
		this.setDefaultEditor(Object.class, GenericStringEditor.create());
		this.setDefaultEditor(MonetaryValue.class, GenericStringEditor
				.create(MONETARY_VALUE_CONVERTER));
		this.setDefaultEditor(Buyer.class, new BuyerCellEditor());
		this.setDefaultEditor(List.class, new MultilineCellEditor(
				cellEditorMap));
		this.setDefaultEditor(ShippingInformation.class,
				new ShippingOptionsCellEditor(config));
		// Multi-line text is edited in a word-wrapping text area with a preferred size of 250 by
		// 150 pixels.
		JTextArea c = new JTextArea();
		c.setLineWrap(true);
		c.setWrapStyleWord(true);
		c.setPreferredSize(new Dimension(250, 150));
		this.setDefaultEditor(MultilineString.class, GenericStringEditor
				.create(c, new CellEditorValueConverter() {
					@Override
					public Object fromString(String s) {
						return new MultilineString(s);
					}
				}));
		// Date cells are edited in the same medium-date, short-time format used to render them,
		// and empty input is accepted.
		CellEditorValueConverter converter = new CellEditorValueConverter(
				SHIPPING_DATE_FORMAT);
		converter.setAllowEmptyInput(true);
		this.setDefaultEditor(Date.class, GenericStringEditor.create(converter,
				new Callable<String>() {
					@Override
					public String call() {
						return SHIPPING_DATE_FORMAT.getString(Calendar
								.getInstance().getTime());
					}
				}));
		this.setDefaultEditor(EmailAddress.class, GenericStringEditor
				.create(new CellEditorValueConverter() {
					@Override
					public Object fromString(String s) {
						return EmailAddress.parse(s, true);
					}
				}));
		// The combobox gets its own copy of the configured states and listens for "orderState"
		// changes on the configuration.
		Vector<OrderState> states = new Vector<OrderState>(config.getOrderstates());
		UpdatetableCombobox updatetableCombobox = new UpdatetableCombobox(
				states);
		config.addPropertyChangeListener("orderState", updatetableCombobox);
		// The dropdown entries are drawn by the same component provider as OrderState cells in the
		// table.
		updatetableCombobox.setRenderer(COMBOBOX_ORDERSTATE_RENDERER);
		// Choices made in the combobox go through an undo-aware editor.
		UndoEnabledComboboxCellEditor cellEditor = new UndoEnabledComboboxCellEditor(
				updatetableCombobox);
		this.setDefaultEditor(OrderState.class, cellEditor);
	}

	private static final DefaultListRenderer COMBOBOX_ORDERSTATE_RENDERER = new DefaultListRenderer(
			new OrderStateComponentProvider());

	/**
	 * Installs default renderers per value type; componentMap supplies the per-element providers
	 * for List and Set cells.
	 */
	private void configureRenderers(
			Map<Class< ? >, ComponentProvider< ? >> componentMap) {
		// Shipping cells are links run by shippingLinkAction, showing the price through
		// SHIPPING_INFORMATION_FORMAT alongside the shipping option's name.
		ExtendedTableRenderer shippingRenderer = new ExtendedTableRenderer(
				new CompoundHyperlinkProvider(shippingLinkAction,
						SHIPPING_INFORMATION_FORMAT, new StringValue() {
							public String getString(Object value) {
								return ((ShippingInformation) value).getName();
							}
						}));
		setDefaultRenderer(ShippingInformation.class, shippingRenderer);

		// Email cells are links bound to the same action as the email hyperlink provider.
		this.setDefaultRenderer(EmailAddress.class, new ExtendedTableRenderer(
				new CompoundHyperlinkProvider(emailAction)));
		this.setDefaultRenderer(OrderState.class, new ExtendedTableRenderer(
				new OrderStateComponentProvider()));

		this.setDefaultRenderer(MonetaryValue.class,
				new ExtendedTableRenderer(MONETARY_VALUE_FORMAT,
						SwingConstants.TRAILING));
		// List and Set cells share one renderer, each element drawn by the provider registered for
		// its type.
		MultiLineCellRenderer multiLineCellRenderer = new MultiLineCellRenderer(
				componentMap);
		this.setDefaultRenderer(List.class, multiLineCellRenderer);
		this.setDefaultRenderer(Set.class, multiLineCellRenderer);
		// Dates are leading-aligned in the medium-date, short-time format, matching the Date
		// editor.
		this.setDefaultRenderer(Date.class, new ExtendedTableRenderer(
				SHIPPING_DATE_FORMAT, SwingConstants.LEADING));
		this.setDefaultRenderer(Buyer.class, new ExtendedTableRenderer(
				new BuyerComponentProvider(config)));
		this.setDefaultRenderer(MultilineString.class,
				new ExtendedTableRenderer(new TooltipLabelProvider(
						new StringValue() {
							@Override
							public String getString(Object value) {
								// Null cells show as empty text; other values are shown as their
								// HTML form.
								if (value == null) {
									return "";
								}
								return ((MultilineString) value).toHTML();
							}
						})));
	}

	/**
	 * Returns the orders behind the selected view rows, in selection order; with nothing selected
	 * the list is empty.
	 */
	public List<Order> getSelectedOrders() {
		List<Order> orders = new ArrayList<Order>();
		List<Integer> modelIndices = new ArrayList<Integer>();
		int[] selectedRows = getSelectedRows();
		// getRowCount counts view rows, so selected indices at or beyond it are skipped before
		// conversion.
		int unfilteredRowCount = getRowCount();
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] < unfilteredRowCount) {
				// View indices are converted to model indices because sorting and filtering
				// reorder rows: view row 0 may show model row 5.
				Integer modelIndex = convertRowIndexToModel(selectedRows[i]);
				modelIndices.add(modelIndex);
			}
		}
		if (!modelIndices.isEmpty()) {
			for (int index : modelIndices) {
				Order order = getGenericModel().getItemAt(index);
				orders.add(order);
			}
		}
		return orders;
	}

	/**
	 * Only "visualconfigAltColor" is handled; the colour is read from the configuration again
	 * rather than from the event's new value.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("visualconfigAltColor".equals(evt.getPropertyName())) {
			this.setAlternationColor(config.getVisualConfiguration()
					.getAlternationColor());
		}
	}

	/**
	 * Formats a shipping option by its price with the default locale's currency format.
	 */
	private static final FormatStringValue SHIPPING_INFORMATION_FORMAT = new FormatStringValue(
			NumberFormat.getCurrencyInstance()) {
		@Override
		public String getString(Object value) {
			// Null goes to the base formatter, because the cast and getPrice call below would fail
			// on it.
			if (value == null) {
				return super.getString(value);
			}
			return super.getString(((ShippingInformation) value).getPrice()
					.doubleValue());
		}
	};

}
