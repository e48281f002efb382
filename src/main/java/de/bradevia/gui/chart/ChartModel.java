/*
 * Groups the sales in a list of orders into consecutive calendar periods of a chosen size for
 * charting. getSalesIntervals first asks createRanges for periods from the start of from's year,
 * month, week or day up to the period holding until. It then files each purchased article into the
 * matching period as a Sale. Sale is an immutable holder of purchase time, order owner and article
 * total.
 */
package de.bradevia.gui.chart;

import de.bradevia.model.CalendarRange;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdesktop.swingx.calendar.DateUtils;

public class ChartModel {

    /**
     * Returns every range, even one with no sales, as a key with an empty list. A TreeMap with no
     * comparator orders these keys by CalendarRange's natural ordering.
     */
    public static Map<CalendarRange, Collection<Sale>> getSalesIntervals(final Date from, final Date until, final int field, final List<Order> orders) {
        final Map<CalendarRange, Collection<Sale>> result = new TreeMap<CalendarRange, Collection<Sale>>();
        final Collection<CalendarRange> ranges = createRanges(from, until, field);

        // Seeds each range before the scan so result.get(range) below always finds a list.
        for (final CalendarRange range : ranges) {
            if (!result.containsKey(range)) {
                result.put(range, new ArrayList<Sale>());
            }
        }

        for (final Order order : orders) {
            for (final PurchasedArticle article : order.getArticles()) {
                // An article whose purchase date falls outside every range is dropped. A new Sale
                // is added for each range that contains the date.
                for (final CalendarRange range : ranges) {
                    if (range.contains(article.getDateOfPurchase())) {
                        final Sale sale = new Sale(article.getDateOfPurchase(), order.getOrderOwner(), article.getTotal());
                        result.get(range).add(sale);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The first range starts at the beginning of from's year, month, week or day. With field MONTH and
     * from on 15 March, ranges run 1 Mar to 31 Mar, 1 Apr to 30 Apr, and so on.
     */
    private static Collection<CalendarRange> createRanges(final Date from, final Date until, final int field) {
        final Collection<CalendarRange> ranges = new ArrayList<CalendarRange>();

        Date current = null;
        // Year ranges start on 1 January: month start of from, then month set to 0.
        if (Calendar.YEAR == field) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(DateUtils.getStartOfMonth(from.getTime()));
            c.set(Calendar.MONTH, 0);
            current = c.getTime();
        } else if (Calendar.MONTH == field) {
            final long monthStart = DateUtils.getStartOfMonth(from.getTime());
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(monthStart);
            current = c.getTime();
        } else if (Calendar.WEEK_OF_YEAR == field) {
            final Calendar c = Calendar.getInstance();
            c.setTime(DateUtils.startOfDay(from));

            // step back to the first day of the week
            while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
                c.add(Calendar.DATE, -1);
            }

            current = c.getTime();
        } else {
            current = DateUtils.startOfDay(from);
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(current);

        // c now runs one period ahead of current and marks where the next range starts.
        c.add(field, 1);

        CalendarRange range = null;

        // each range ends on the day before the next one starts
        while ((range == null) || !range.contains(until)) {
            final Date start = current;
            current = DateUtils.startOfDay(c.getTime());
            c.add(Calendar.DATE, -1);
            final Date end = DateUtils.endOfDay(c.getTime());
            range = new CalendarRange(start, end);
            ranges.add(range);
            c.add(Calendar.DATE, 1);
            c.add(field, 1);
        }

        return ranges;
    }

    /**
     * Constructed only through the private constructor, so only ChartModel creates instances.
     */
    public static class Sale {
        private final Date saleTime;
        private final Object owner;
        private final MonetaryValue value;

        private Sale(final Date saleTime, final Object owner, final MonetaryValue value) {
            this.saleTime = saleTime;
            this.owner = owner;
            this.value = value;
        }

        public Date getSaleTime() {
            return this.saleTime;
        }

        public Object getOwner() {
            return this.owner;
        }

        public MonetaryValue getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();
            result.append(this.saleTime);
            result.append("/");
            result.append(this.owner);
            result.append("/");
            result.append(this.value);
            return result.toString();
        }
    }
}
