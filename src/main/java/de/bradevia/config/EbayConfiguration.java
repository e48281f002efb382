/*
 * Holds the configuration's eBay accounts, which account is current, which accounts are picked for
 * synchronization, and the measured offset between the local clock and eBay time. The first entry
 * of the user list counts as the primary user: makePrimaryUser moves a user to the front, and
 * getCurrentUser and removeEbayUser fall back to that entry. Several mutators report their change
 * by passing a prebuilt static join point to PersistenceHandlerAspect.forwardModification. Both
 * the current user and the selection set are filled lazily on first read.
 */
package de.bradevia.config;

import de.bradevia.model.persistent.PersistenceHandlerAspect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.lang.reflection.NotForEquals;
import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class EbayConfiguration implements Persistent {
    /**
     * Order matters because index 0 is the primary user; the list is private and exposed only as
     * an unmodifiable view, so every change goes through the mutators of this class.
     */
    private List<EbayUser> ebayUsers = new ArrayList<EbayUser>();
    private AbstractUser currentUser;
    /**
     * Null until first read; getSelectedUsersForSynchronization then seeds it with the users
     * present at that moment, so users added later are not selected automatically.
     */
    private Collection<EbayUser> selectedUsersForSynchronization;
    /**
     * Millisekunden, um die die lokale Systemzeit von der offiziellen Ebayzeit abweicht.
     */
    private int diffMillisLaterThanEbayTime = 0;
    /**
     * Zeitpunkt an dem das letzte mal die Diff zwischen lokaler Zeit und Ebay-Zeit gesetzt wurde.
     */
    private Date lastEbayTimeDiff;
    /**
     * Static descriptions of each reported change, handed to forwardModification and set by
     * initJoinPoints.
     */
    private static JoinPoint.StaticPart ADD_USER_JOIN_POINT;
    private static JoinPoint.StaticPart REMOVE_USER_JOIN_POINT;
    private static JoinPoint.StaticPart SET_CURRENT_USER_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_ALL_SELECTED_USERS_JOIN_POINT;
    private static JoinPoint.StaticPart SET_YEAR_JOIN_POINT;

    static {
        // Runs once when the class loads, so the join points are set before any method can pass
        // them on.
        initJoinPoints();
    }

    boolean addEbayUser(EbayUser ebayUser) {
        // A user already present, judged by equals, is rejected with false and no change is
        // reported.
        if (!ebayUsers.contains(ebayUser)) {
            boolean added = ebayUsers.add(ebayUser);
            if (ebayUsers instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(ADD_USER_JOIN_POINT);
            }
            return added;
        }
        return false;
    }

    @NotForEquals
    public List<EbayUser> getEbayUsers() {
        return Collections.unmodifiableList(ebayUsers);
    }

    void removeEbayUser(EbayUser pUser) {
        ebayUsers.remove(pUser);
        if (ebayUsers instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(REMOVE_USER_JOIN_POINT);
        }
        // Removal comes first so getPrimaryUser cannot return the removed user, since addEbayUser
        // keeps the list free of duplicates; with [a, b, c] and current a, removing a makes b
        // current, and emptying the list leaves the current user null.
        if (pUser.equals(currentUser)) {
            currentUser = getPrimaryUser();
        }
    }

    /**
     * Sets the User to be the primary one.
     */
    void makePrimaryUser(EbayUser pUser) {
        // An empty list makes this a silent no-op even for an unlisted user; otherwise an unlisted
        // user throws.
        if (ebayUsers.isEmpty()) {
            return;
        }
        if (!ebayUsers.contains(pUser)) {
            throw new IllegalArgumentException("EbayUser " + pUser + " ist nicht in der Konfiguration eingetragen.");
        } else {
            // Swaps rather than moves: making c primary in [a, b, c] gives [c, b, a], so the old
            // primary takes c's former place.
            Collections.swap(ebayUsers, 0, ebayUsers.indexOf(pUser));
        }
    }

    AbstractUser getCurrentUser() {
        // With no users the primary is null, so currentUser stays null and this branch, report
        // included, runs again on every call.
        if(currentUser == null) {
            // current user defaults to the primary user
            setCurrentUser(getPrimaryUser());
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_CURRENT_USER_JOIN_POINT);
        }
        return currentUser;
    }

    @NotForEquals
    EbayUser getPrimaryUser() {
        // Reads through the unmodifiable view and returns null when the list is empty.
        if(getEbayUsers().size()>0) {
            return getEbayUsers().iterator().next();
        }
        return null;
    }
    void setCurrentUser(AbstractUser currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public boolean equals(Object obj) {
        return ModelHelper.equals(this, obj);
    }

    public boolean userExists(final String username) {
        @SuppressWarnings("unchecked")
        EbayUser eu = (EbayUser) CollectionUtils.find(getEbayUsers(), new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                // Matching is exact and case-sensitive, while EbayUser lowercases its username on
                // construction, so for a user created as "Seller" only userExists("seller")
                // returns true.
                return ((EbayUser) object).getUsername().equals(username);
            }
        });

        if (eu != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setSelectedUsersForSynchronization(Collection<EbayUser> selectedUsersForSynchronization) {
        // The getter call makes sure the set exists before it is cleared; the set keeps its
        // identity, so holders of it see the new content, and duplicates in the argument collapse
        // because it is a HashSet.
        getSelectedUsersForSynchronization().clear();
        this.selectedUsersForSynchronization.addAll(selectedUsersForSynchronization);
        if (this.selectedUsersForSynchronization instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(ADD_ALL_SELECTED_USERS_JOIN_POINT);
        }
    }

    @NotForEquals
    public Collection<EbayUser> getSelectedUsersForSynchronization() {
        if(selectedUsersForSynchronization == null) {
            // Defaults to every user present now, copied into a new set so later list changes do
            // not alter it.
            selectedUsersForSynchronization = new HashSet<>(getEbayUsers());
        }
        // Returns the live set, not a copy, so callers can change the selection directly.
        return selectedUsersForSynchronization;
    }

    public int getDiffMillisLaterThanEbayTime() {
        return diffMillisLaterThanEbayTime;
    }

    public void setDiffMillisLaterThanEbayTime(int diffMillisLaterThanEbayTime) {
        this.diffMillisLaterThanEbayTime = diffMillisLaterThanEbayTime;
        // Records when the offset was last set, read back through getLastEbayTimeDiff.
        this.lastEbayTimeDiff = Calendar.getInstance().getTime();
    }

    public Date getLastEbayTimeDiff() {
        // The replacement date is the start of 1976, so it always reads as long ago and does not
        // hang on the moment of the call. It is stored, so later calls return the same date.
        if(lastEbayTimeDiff == null) {
            // nur fürs Backward Compatibility wenn lastEbayTimeDiff null ist
            Calendar cal = Calendar.getInstance();
            // clear() resets every field, including today's date and time of day, so only the year
            // set next remains.
            cal.clear();
            cal.set(Calendar.YEAR, 1976);
            if (cal instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(SET_YEAR_JOIN_POINT);
            }
            this.lastEbayTimeDiff = cal.getTime();
        }
        return lastEbayTimeDiff;
    }

    private static void initJoinPoints() {
        // Each join point names a call signature (method, declaring type, parameter types and
        // names, return type) that forwardModification receives as the description of the change.
        Factory factory = new Factory("EbayConfiguration.java", EbayConfiguration.class);
        ADD_USER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "add", "java.util.List", "java.lang.Object", "arg0", "", "boolean"), 33);
        REMOVE_USER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "remove", "java.util.List", "java.lang.Object", "arg0", "", "boolean"), 48);
        SET_CURRENT_USER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("0", "setCurrentUser", "de.bradevia.config.EbayConfiguration",
                "de.bradevia.config.AbstractUser", "user", "", "void"), 66);
        ADD_ALL_SELECTED_USERS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "addAll", "java.util.Collection", "java.util.Collection", "arg0", "",
                "boolean"), 99);
        SET_YEAR_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "set", "java.util.Calendar", "int:int", "arg0:arg1", "", "void"), 122);
    }
}
