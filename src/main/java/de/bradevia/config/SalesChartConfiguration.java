/*
 * Holds the sales chart settings: selected users, date interval and resolution. The user set and
 * the resolution are filled in lazily when first touched, so neither is ever returned as null; the
 * interval has no default and may be null.
 */
package de.bradevia.config;

import de.bradevia.model.CalendarConstant;
import de.bradevia.model.CalendarRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

public class SalesChartConfiguration implements Persistent {

    /**
     * Backed by a HashSet, so adding the same user twice keeps one entry, removing an absent user
     * does nothing, and the order is not fixed.
     */
    private Collection<AbstractUser> selectedSalesChartUsers;
    private CalendarRange salesChartInterval;
    private CalendarConstant salesChartResolution;

    public Collection<AbstractUser> getSelectedSalesChartUsers() {
        initSalesChartUsers();
        // Copies the set into a list before wrapping it, so callers get a read-only snapshot that
        // later adds and removes do not change.
        return Collections.unmodifiableList(new ArrayList<AbstractUser>(selectedSalesChartUsers));
    }

    public void addSelectedSalesChartUser(AbstractUser user) {
        initSalesChartUsers();
        selectedSalesChartUsers.add(user);
    }

    public void removeSelectedSalesChartUser(AbstractUser user) {
        initSalesChartUsers();
        selectedSalesChartUsers.remove(user);
    }

    private void initSalesChartUsers() {
        if (selectedSalesChartUsers == null) {
            selectedSalesChartUsers = new HashSet<AbstractUser>();
        }
    }

    public CalendarRange getSalesChartInterval() {
        return this.salesChartInterval;
    }

    public void setSalesChartInterval(CalendarRange salesChartRange) {
        this.salesChartInterval = salesChartRange;
    }

    public CalendarConstant getSalesChartResolution() {
        // The MONTH default is written back into the field, so it stays set from then on.
        if (this.salesChartResolution == null) {
            this.salesChartResolution = CalendarConstant.MONTH;
        }
        return this.salesChartResolution;
    }

    public void setSalesChartResolution(CalendarConstant salesChartResolution) {
        this.salesChartResolution = salesChartResolution;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SalesChartConfiguration)) {
            return false;
        }

        return ModelHelper.equals(this, obj);
    }
}
