/*
 * Checks the sales chart opened from the "Umsatzstatistik" toolbar button. Its summary must show
 * the revenue and number of sales of the selected users' valid orders, and unticking a user must
 * update it. An end date must be committable with no user selected, and a yearly interval must
 * start on 1 January of the begin date's year. waitForSummary works out the expected text from the
 * model and polls until a showing chart matches it. It also stores that chart in the chart field,
 * so the other helpers and the date-picker code can only be used after it has been called.
 */
package de.bradevia.gui.chart;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.calendar.DateUtils;
import org.jfree.chart.ChartPanel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.BradeviaUtil;
import de.bradevia.ProgramFixture;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.CalendarConstant;
import de.bradevia.model.CalendarRange;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

/**
 * The sales chart, opened from the toolbar, with its summary and user selection.
 */
public class SalesChartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private ApplicationController controller;

	private SalesChart chart;

	@Before
	public void startWithTwoSellingUsers() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		controller = program.get(ApplicationController.class);
		// Creates test sales for both users before any chart is opened; idle then lets that work
		// finish.
		program.createTestSales(100, "seller_one", "seller_two");
		ProgramFixture.idle();
	}

	@After
	public void exit() throws Exception {
		program.leaveTestModeAndExit();
	}

	@Test
	public void toolbarShowsTheSummaryOfTheSelectedUsersSales() throws Exception {
		program.toolbar("Umsatzstatistik");
		waitForSummary("seller_one", "seller_two");

		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				// The user's checkbox sits just before its name label in the same panel.
				List<Component> row = row("seller_two");
				((JCheckBox) row.get(row.indexOf(label("seller_two")) - 1)).doClick();
				return null;
			}
		});
		waitForSummary("seller_one");
	}

	@Test
	public void aDateCanBeCommittedWhenTheSelectedUsersHaveNoSales() throws Exception {
		final BradeviaConfiguration configuration = controller.getConfiguration();
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				// Iterates over a copy, so removing users cannot disturb the loop even if the
				// getter returns the live collection.
				for (AbstractUser user : new ArrayList<AbstractUser>(configuration.getSelectedSalesChartUsers())) {
					configuration.removeSelectedSalesChartUser(user);
				}
				return null;
			}
		});
		program.toolbar("Umsatzstatistik");
		// With no users selected, the expected summary is zero revenue and 0 sales.
		waitForSummary();
		final Date tomorrow = new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The second date picker in the chart is taken as the end date.
				JXDatePicker end = ProgramFixture.find(chart, JXDatePicker.class).get(1);
				end.setDate(tomorrow);
				end.commitEdit();
				return null;
			}
		});
		// The stored end is the end of the chosen day, not the exact time set.
		assertEquals(DateUtils.endOfDay(tomorrow), configuration.getSalesChartConfiguration().getSalesChartInterval().getEnd());
	}

	@Test
	public void yearlyIntervalsStartOnTheFirstOfJanuaryOfTheBeginDate() throws Exception {
		program.toolbar("Umsatzstatistik");
		waitForSummary("seller_one", "seller_two");
		final Calendar march = Calendar.getInstance();
		// Sets 15 March of the previous year as the begin date.
		march.set(march.get(Calendar.YEAR) - 1, Calendar.MARCH, 15);
		final Date begin = ProgramFixture.onEdt(new Callable<Date>() {
			@Override
			public Date call() throws Exception {
				ProgramFixture.find(chart, JComboBox.class).get(0).setSelectedItem(CalendarConstant.YEAR);
				JXDatePicker picker = ProgramFixture.find(chart, JXDatePicker.class).get(0);
				picker.setDate(march.getTime());
				picker.commitEdit();
				// The first column key of the plot's dataset is the earliest range, and its begin
				// is what the test checks.
				CalendarRange first = (CalendarRange) ProgramFixture.find(chart, ChartPanel.class).get(0).getChart()
						.getCategoryPlot().getDataset().getColumnKey(0);
				return first.getBegin();
			}
		});
		// Start of day, then day 1 of the year: 15 March of the previous year becomes 1 January of
		// that year at 00:00.
		march.setTime(DateUtils.startOfDay(march.getTime()));
		march.set(Calendar.DAY_OF_YEAR, 1);
		assertEquals(march.getTime(), begin);
	}

	/** Waits until the summary shows the revenue and number of sales of the valid orders of these users. */
	private void waitForSummary(final String... users) throws Exception {
		MonetaryValue revenue = MonetaryValue.ZERO;
		int sales = 0;
		for (String user : users) {
			for (Order order : BradeviaUtil.filterValidOrders(controller.getModel().getOrders(
					controller.getConfiguration().getEbayUser(user), false), controller.getConfiguration())) {
				for (PurchasedArticle article : order.getArticles()) {
					revenue = MonetaryValue.add(revenue, article.getTotal());
					sales++;
				}
			}
		}
		final String expected = revenue.toCurrencyString() + " / " + sales;
		ProgramFixture.waitFor("summary " + expected, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<SalesChart> shown = ProgramFixture.find(program.mainWindow(), SalesChart.class);
				chart = shown.isEmpty() ? null : shown.get(0);
				return chart != null && chart.isShowing() && expected.equals(value("Umsatz:") + " / " + value("Anzahl Verkäufe:"));
			}
		});
	}

	/** The text of the label after the one with the given text. */
	private String value(String name) {
		List<Component> row = row(name);
		return ((JLabel) row.get(row.indexOf(label(name)) + 1)).getText();
	}

	private JLabel label(String text) {
		for (JLabel label : ProgramFixture.find(chart, JLabel.class)) {
			if (text.equals(label.getText())) {
				return label;
			}
		}
		// A missing label fails the test with its text, rather than returning null.
		throw new AssertionError("no label " + text);
	}

	private List<Component> row(String text) {
		// The label's siblings are returned in their panel's component order, which is what value
		// and the checkbox lookup rely on.
		Container panel = label(text).getParent();
		return java.util.Arrays.asList(panel.getComponents());
	}
}
