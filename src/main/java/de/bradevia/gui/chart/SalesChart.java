/*
 * Shows a bar chart of revenue for the selected users, with a side panel for the time range, the
 * resolution, the user selection and a summary. A refresh collects the filtered orders of each
 * selected user and buckets them into intervals between the two picker dates via
 * ChartModel.getSalesIntervals. It then turns those buckets into a dataset with one column per
 * interval and one series per user, and rebuilds the chart and summary. The sales chart interval
 * and resolution in the configuration are the shared state: picker and combobox listeners write
 * them, and every refresh reads the interval back into the pickers. Refreshes are triggered by
 * configuration property changes, picker commits, resolution changes, mouse-wheel scrolling and
 * the public refresh method.
 */
package de.bradevia.gui.chart;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.chart.ChartModel.Sale;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.CalendarConstant;
import de.bradevia.model.CalendarRange;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;
import org.jdesktop.swingx.calendar.DateUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Uses a BorderLayout with the side panel in WEST; the chart goes into CENTER only after the first
 * refresh has built it.
 */
public class SalesChart extends JPanel {

    private final JXTaskPaneContainer sidePanel = new JXTaskPaneContainer();
    /**
     * Its contents are rebuilt on every createDataSet call.
     */
    private final SummaryPanel summaryPanel = new SummaryPanel();
    /**
     * Offers every CalendarConstant value; the selection is kept in sync with the configured
     * resolution.
     */
    private final JComboBox resolutionCombobox = new JComboBox(CalendarConstant.values());
    /**
     * Stays null until the first addChart call and is reused afterwards, with only its chart
     * swapped.
     */
    private ChartPanel chartpanel;

    private final JXDatePicker beginDatePicker = new JXDatePicker();
    private final JXDatePicker endDatePicker = new JXDatePicker();

    private final BradeviaData orderData;
    private final BradeviaConfiguration configuration;
    private final JPanel timeRangePanel;
    private final UserSelectionPanel userSelectionpanel;

    public SalesChart(BradeviaData orderData, BradeviaConfiguration configuration) {
	this.orderData = orderData;
	this.configuration = configuration;

	// Must be created before addSidePanel, which adds it as a task pane.
	userSelectionpanel = new UserSelectionPanel(configuration);

	final BorderLayout layout = new BorderLayout();
	this.setLayout(layout);

	// Sets the picker dates before createTimeRangePanel attaches the commit listeners to the
	// pickers.
	initDatePickers();

	// Must be assigned before addSidePanel, which places this panel in the first task pane.
	timeRangePanel = createTimeRangePanel();

	addSidePanel();

	// A change of the user selection only redraws the chart; a change of users first rebuilds the
	// user list so the chart uses the current set.
	final PropertyChangeListener salesChartPropertyListener = new PropertyChangeListener() {

	    public void propertyChange(PropertyChangeEvent evt) {
		if ("saleschartuserselection".equals(evt.getPropertyName())) {
		    refreshSalesAndChart(false);
		} else if ("user".equals(evt.getPropertyName())) {
		    userSelectionpanel.refresh();
		    refreshSalesAndChart(false);
		}

	    }

	};
	configuration.addPropertyChangeListener("saleschartuserselection", salesChartPropertyListener);
	configuration.addPropertyChangeListener("user", salesChartPropertyListener);

	// Forced because the panel is not yet showing during construction; without force no chart
	// would be added at all.
	refreshSalesAndChart(true);
    }

    private void initDatePickers() {
	initDatePickerDates();
	final String tooltip = ResourceProvider.instance().getText("TEXT_you_can_change_the_date_with_mouse_wheel_and_keyboard");
	beginDatePicker.setToolTipText(tooltip);
	endDatePicker.setToolTipText(tooltip);

	// Only unit scrolling is handled, so block scrolling leaves the dates unchanged.
	final MouseWheelListener scrollListener = new MouseWheelListener() {

	    public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
		    // Negated so that wheel-up (negative rotation) moves the date forward, e.g. a rotation
		    // of -2 at WEEK resolution adds two weeks.
		    final int scrollAmount = -1 * e.getWheelRotation();
		    final JXDatePicker schedulingPicker = (JXDatePicker) e.getSource();
		    moveDateUpDown(scrollAmount, schedulingPicker);
		}
	    }
	};
	beginDatePicker.addMouseWheelListener(scrollListener);
	endDatePicker.addMouseWheelListener(scrollListener);
    }

    /**
     * Chooses the picker dates: a stored interval wins; otherwise the span of all sales is used,
     * or the current month when there are no orders.
     */
    private void initDatePickerDates() {
	Date begin = null;
	Date end = null;
	if (configuration.getSalesChartConfiguration().getSalesChartInterval() == null) {
	    // get interval that matches all sales
	    final List<Order> orders = getAllOrders();
	    if (!orders.isEmpty()) {
		for (Order order : orders) {
		    final Set<PurchasedArticle> articles = order.getArticles();
		    for (PurchasedArticle purchasedArticle : articles) {
			final Date date = purchasedArticle.getDateOfPurchase();
			// The first purchase date seeds both ends, and later dates only widen them. For
			// example, purchases on the 3rd and the 10th give the start of the 3rd to the end of
			// the 10th.
			if (begin == null) {
			    begin = DateUtils.startOfDay(date);
			}

			if (end == null) {
			    end = DateUtils.endOfDay(date);
			}

			if (date.after(end)) {
			    end = DateUtils.endOfDay(date);
			}
			if (date.before(begin)) {
			    begin = DateUtils.startOfDay(date);
			}
		    }
		}
		// Storing the span means later calls take the stored-interval branch, so the range stays
		// fixed until the user edits a picker.
		configuration.getSalesChartConfiguration().setSalesChartInterval(new CalendarRange(begin, end));
	    } else {
		// current month
		final Calendar calendarInstance = Calendar.getInstance();

		// low value
		final long startOfMonth = DateUtils.getStartOfMonth(Calendar.getInstance().getTimeInMillis());
		// The current-month range is not written to the configuration, so it is recomputed on each
		// call until orders appear.
		calendarInstance.setTimeInMillis(startOfMonth);
		begin = calendarInstance.getTime();

		// high value
		final long endOfMonth = DateUtils.getEndOfMonth(Calendar.getInstance().getTimeInMillis());
		calendarInstance.setTimeInMillis(endOfMonth);
		end = calendarInstance.getTime();
	    }
	} else {
	    // use interval from config
	    final CalendarRange range = configuration.getSalesChartConfiguration().getSalesChartInterval();
	    // Used as stored, with no extra start-of-day or end-of-day adjustment.
	    begin = range.getBegin();
	    end = range.getEnd();
	}

	beginDatePicker.setDate(begin);
	endDatePicker.setDate(end);
    }

    private void addTaskPane(JComponent comp, String title, JXTaskPaneContainer group) {
	final JXTaskPane taskPane = new JXTaskPane();
	taskPane.setTitle(title);
	taskPane.add(comp);
	group.add(taskPane);
    }

    /**
     * Adds three task panes in this order: time range, selected users, summary.
     */
    private void addSidePanel() {
	String title = ResourceProvider.instance().getText("TEXT_time_range");
	addTaskPane(timeRangePanel, title, sidePanel);

	title = ResourceProvider.instance().getText("TEXT_selected_users");
	addTaskPane(userSelectionpanel, title, sidePanel);

	title = ResourceProvider.instance().getText("TEXT_summary");
	addTaskPane(summaryPanel, title, sidePanel);

	this.add(sidePanel, BorderLayout.WEST);

    }

    /**
     * Computes the sales on the calling thread and hands only the chart update to
     * BradeviaUtil.invokeOnEDT. Skips the whole refresh while the panel is hidden unless force is
     * set.
     */
    private void refreshSalesAndChart(boolean force) {
	if (!isShowing() && !force) {
	    return;
	}
	// Reloads the pickers from the configured interval first, because getSales reads the picker
	// dates and a listener may just have changed the interval.
	initDatePickerDates();
	final long start = System.currentTimeMillis();
	final Map<CalendarRange, Collection<Sale>> sales = createSales();
	LogFactory.getLog(getClass()).debug("time to create sales: " + (System.currentTimeMillis() - start) + " ms");
	BradeviaUtil.invokeOnEDT(new Runnable() {

	    public void run() {
		addChart(sales);
	    }

	});
    }

    public void refresh() {
	refreshSalesAndChart(false);
    }

    private Map<CalendarRange, Collection<Sale>> createSales() {
	final List<Order> orders = getAllOrders();
	return getSales(orders);
    }

    /**
     * Concatenates the orders of each selected user after filterValidOrders; an empty selection
     * yields an empty list.
     */
    private List<Order> getAllOrders() {
	final List<Order> orders = new ArrayList<Order>();
	for (AbstractUser user : configuration.getSelectedSalesChartUsers()) {
	    final Collection<Order> currentOrders = BradeviaUtil.filterValidOrders(orderData.getOrders(user, false), configuration);
	    orders.addAll(currentOrders);
	}
	return orders;
    }

    public void setResolution(CalendarConstant resolution) {
	// The combobox sends a DESELECTED event carrying the old item, which equals the current
	// resolution and ends here. Only the SELECTED event for the new item updates the configuration
	// and refreshes.
	if (getResolution() == resolution) {
	    return;
	}
	configuration.getSalesChartConfiguration().setSalesChartResolution(resolution);
	refreshSalesAndChart(false);
    }

    private CalendarConstant getResolution() {
	return configuration.getSalesChartConfiguration().getSalesChartResolution();
    }

    /**
     * Translates the resolution into the Calendar field used both for bucketing sales and for
     * wheel steps. An unmapped constant throws with a localized message.
     */
    private int mapResolutionToCalendar(CalendarConstant resolution) {
	if (resolution == CalendarConstant.MONTH) {
	    return java.util.Calendar.MONTH;
	} else if (resolution == CalendarConstant.WEEK) {
	    return java.util.Calendar.WEEK_OF_YEAR;
	} else if (resolution == CalendarConstant.YEAR) {
	    return java.util.Calendar.YEAR;
	} else if (resolution == CalendarConstant.DAY) {
	    return java.util.Calendar.DAY_OF_YEAR;
	} else {
	    throw new IllegalArgumentException(MessageFormat.format(ResourceProvider.instance().getText("TEXT_unknown_time_unit"), resolution));
	}
    }

    private JPanel createTimeRangePanel() {
	final CalendarConstant resolution = getResolution();
	// Selected before the listener is attached, so setting the initial value does not trigger
	// setResolution.
	resolutionCombobox.setSelectedItem(resolution);
	final ItemListener resolutionListener = new ItemListener() {

	    public void itemStateChanged(ItemEvent e) {
		final CalendarConstant selectedItem = (CalendarConstant) e.getItem();
		setResolution(selectedItem);
	    }

	};
	resolutionCombobox.addItemListener(resolutionListener);

	final ActionListener beginDateChangeListener = new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		// Reacts only to committed edits, not to other picker actions.
		if ("datePickerCommit".equals(e.getActionCommand())) {
		    final CalendarRange timeRange = configuration.getSalesChartConfiguration().getSalesChartInterval();
		    final Date begin = DateUtils.startOfDay(beginDatePicker.getDate());
		    // The begin date is compared against the stored end if an interval exists. For
		    // example, with a stored end of the 10th, choosing the 12th as begin puts the begin
		    // picker back to the stored begin and stores nothing.
		    final Date end = timeRange != null ? timeRange.getEnd() : DateUtils.endOfDay(endDatePicker.getDate());
		    if (begin.after(end)) {
			if (timeRange != null) {
			    beginDatePicker.setDate(timeRange.getBegin());
			} else {
			    // With no stored interval, the pickers are reset to the computed default instead.
			    initDatePickerDates();
			}
		    } else {
			final CalendarRange range = new CalendarRange(begin, end);
			configuration.getSalesChartConfiguration().setSalesChartInterval(range);
			refreshSalesAndChart(false);
		    }
		}
	    }

	};
	beginDatePicker.addActionListener(beginDateChangeListener);
	final ActionListener endDateChangeListener = new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		if ("datePickerCommit".equals(e.getActionCommand())) {
		    final CalendarRange timeRange = configuration.getSalesChartConfiguration().getSalesChartInterval();
		    final Date end = DateUtils.endOfDay(endDatePicker.getDate());
		    final Date begin = timeRange != null ? timeRange.getBegin() : DateUtils.startOfDay(beginDatePicker.getDate());
		    // An end before the begin only moves the end picker onto the begin date; the
		    // configuration is left unchanged.
		    if (end.before(begin)) {
			endDatePicker.setDate(begin);
		    } else {
			final CalendarRange range = new CalendarRange(begin, end);
			configuration.getSalesChartConfiguration().setSalesChartInterval(range);
			refreshSalesAndChart(false);
		    }
		}
	    }

	};
	endDatePicker.addActionListener(endDateChangeListener);

	// Two columns (label, 7dlu gap, component) that append fills row by row, giving three label
	// and control pairs.
	final FormLayout layout = new FormLayout("pref, 7dlu, pref");
	final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
	builder.append(ResourceProvider.instance().getText("TEXT_time_range_begin"));
	builder.append(beginDatePicker);
	builder.append(ResourceProvider.instance().getText("TEXT_time_range_end"));
	builder.append(endDatePicker);
	builder.append(ResourceProvider.instance().getText("TEXT_time_range_resolution"));
	builder.append(resolutionCombobox);
	return builder.getPanel();
    }

    /**
     * Builds a new chart on every call rather than updating the old dataset. The y-axis label
     * includes the currency symbol of the default locale.
     */
    private void addChart(Map<CalendarRange, Collection<Sale>> allSales) {
	final CategoryDataset dataset = createDataSet(allSales);

	final JFreeChart chart = ChartFactory.createBarChart(ResourceProvider
	    .instance().getText("TEXT_Menu_revenue_chart"), ResourceProvider //$NON-NLS-1$
	    .instance().getText("TEXT_date"), //$NON-NLS-1$
	    MessageFormat.format(ResourceProvider.instance().getText(
		"TEXT_revenue_currency"), Currency.getInstance(//$NON-NLS-1$
		    Locale.getDefault()).getSymbol()), dataset, PlotOrientation.VERTICAL, true, true, true);
	final CategoryPlot plot = (CategoryPlot) chart.getPlot();
	final CategoryAxis domainAxis = plot.getDomainAxis();
	// 0.25 * PI is a 45-degree upward rotation, so long interval labels do not overlap.
	final CategoryLabelPositions createUpRotationLabelPositions = CategoryLabelPositions.createUpRotationLabelPositions(0.25 * Math.PI);
	domainAxis.setCategoryLabelPositions(createUpRotationLabelPositions);

	final BarRenderer renderer = (BarRenderer) plot.getRenderer();
	// Removes bar shadows and uses StandardBarPainter for flat bars.
	renderer.setShadowVisible(false);

	final StandardBarPainter createStandardBarPainter = new StandardBarPainter();
	renderer.setBarPainter(createStandardBarPainter);

	if (chartpanel == null) {
	    chartpanel = new ChartPanel(chart);
	} else {
	    chartpanel.setChart(chart);
	}
	// Adding to CENTER again replaces whatever BorderLayout held there; revalidate relays out
	// after the first insertion or a chart swap.
	add(chartpanel, BorderLayout.CENTER);
	chartpanel.revalidate();

    }

    /**
     * Also refreshes the summary panel as a side effect, using totals gathered while filling the
     * dataset.
     */
    private CategoryDataset createDataSet(final Map<CalendarRange, Collection<Sale>> allSales) {
	final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	int totalQuantity = 0;
	MonetaryValue totalSales = MonetaryValue.ZERO;
	for (Map.Entry<CalendarRange, Collection<Sale>> saleEntry : allSales.entrySet()) {
	    // generate list of users sold for each interval, this will make
	    // sure that each user gets a monetary value for each interval
	    final Map<AbstractUser, MonetaryValue> users = new HashMap<AbstractUser, MonetaryValue>();
	    for (AbstractUser abstractUser : configuration.getSelectedSalesChartUsers()) {
		users.put(abstractUser, MonetaryValue.ZERO);
	    }

	    // add sales values to the users
	    final Collection<Sale> salesEntries = saleEntry.getValue();
	    for (Sale sale : salesEntries) {
		// Sales whose owner is not among the selected users are left out of the chart bars.
		if (!users.containsKey(sale.getOwner())) {
		    continue;
		}
		MonetaryValue currentValue = users.get(sale.getOwner());
		currentValue = MonetaryValue.add(currentValue, sale.getValue());
		users.put((AbstractUser) sale.getOwner(), currentValue);
	    }

	    // add each user to the diagram
	    Set<Map.Entry<AbstractUser, MonetaryValue>> entrySet = users.entrySet();
	    for (Map.Entry<AbstractUser, MonetaryValue> entry : entrySet) {
		final double value = entry.getValue().doubleValue();
		// The series key is the user's toString and the column key is the interval itself. Two
		// users with equal strings would share one series.
		dataset.addValue(value, entry.getKey().toString(), saleEntry.getKey());
	    }

	    // update statistics
	    for (Sale sale : salesEntries) {
		totalSales = MonetaryValue.add(totalSales, sale.getValue());
		totalQuantity++;
	    }
	}
	// The number of time units is the number of intervals returned, used for the per-unit
	// averages.
	summaryPanel.refresh(totalSales, totalQuantity, allSales.keySet().size(), getResolution());
	return dataset;
    }

    private Map<CalendarRange, Collection<Sale>> getSales(List<Order> orders) {
	// Uses the picker dates, which refreshSalesAndChart has just synced with the configuration.
	return ChartModel.getSalesIntervals(beginDatePicker.getDate(), endDatePicker.getDate(), mapResolutionToCalendar(getResolution()), orders);
    }

    /**
     * Steps the date by whole units of the current resolution using Calendar.add. At MONTH
     * resolution, one step from the 31st of January lands on the last day of February.
     */
    private void moveDateUpDown(int totalScrollAmount, final JXDatePicker datePicker) {
	final Calendar calendarInstance = Calendar.getInstance();
	final Date date = datePicker.getDate();
	calendarInstance.setTime(date);
	final int timeUnit = mapResolutionToCalendar(getResolution());
	calendarInstance.add(timeUnit, totalScrollAmount);
	final Date time = calendarInstance.getTime();
	datePicker.setDate(time);
	try {
	    // Commits the new value like a typed edit. A ParseException is rethrown as an unchecked
	    // exception.
	    datePicker.commitEdit();
	} catch (ParseException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Clears and rebuilds its form on every refresh, using this panel as the builder's container.
     */
    private static class SummaryPanel extends JPanel {

	void refresh(MonetaryValue value, int amount, int timeUnits, CalendarConstant resolution) {
	    removeAll();
	    MonetaryValue averagePrice = MonetaryValue.ZERO;
	    // The average sale price is computed only when there are sales and otherwise stays zero.
	    if (amount > 0) {
		averagePrice = MonetaryValue.divide(value, amount);
	    }
	    final MonetaryValue avgRevenue = MonetaryValue.divide(value, timeUnits);

	    final FormLayout layout = new FormLayout("pref, 7dlu, pref");
	    final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

	    builder.append(ResourceProvider.instance().getText("TEXT_revenue"));
	    builder.append(value.toCurrencyString());
	    builder.append(MessageFormat.format(ResourceProvider.instance().getText("TEXT_revenue_per_time_unit"), resolution));
	    builder.append(avgRevenue.toCurrencyString());
	    builder.append(ResourceProvider.instance().getText("TEXT_average_soldprice"));
	    builder.append(averagePrice.toCurrencyString());
	    builder.append(ResourceProvider.instance().getText("TEXT_number_of_sales"));
	    builder.append(Integer.toString(amount));
	    builder.append(MessageFormat.format(ResourceProvider.instance().getText("TEXT_number_of_sales_per_time_unit"), resolution));
	    // Rounded to whole sales per unit, e.g. 7 sales over 3 weeks gives 2.33, shown as 2.
	    builder.append(Long.toString(Math.round(amount / (double) timeUnits)));
	}
    }
}
