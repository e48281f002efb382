/*
 * Models one sales order: its status, buyer, shipping choice, packaging price, notes and a
 * CombinedArticle that holds the purchased articles. Most list getters and setters (names,
 * numbers, amounts, prices, dates, tax rates) pass straight through to that CombinedArticle.
 * Missing parts are created on first use by the init methods: the status comes from the
 * configuration's invalid state, the buyer and article container are created empty, and shipping
 * comes from the first configured shipping type. Setters that change a contained object report the
 * change by passing a static join point, built once in initJoinPoints, to
 * PersistenceHandlerAspect.forwardModification. The configuration is transient, so it must be
 * supplied through the constructor or through setConfiguration after loading before most methods
 * can run.
 */
package de.bradevia.model;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.DynamicProperties;
import de.bradevia.config.OrderOwner;
import de.bradevia.model.annotation.AllowFilter;
import de.bradevia.model.annotation.PreferredColumnWidth;
import de.bradevia.model.persistent.PersistenceHandlerAspect;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.jakobmagiera.gui.MultilineString;
import net.jakobmagiera.gui.table.annotation.DefaultSortColumn;
import net.jakobmagiera.gui.table.annotation.Editable;
import net.jakobmagiera.lang.Cloner;
import net.jakobmagiera.lang.reflection.Hidden;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.lang.reflection.NotForEquals;
import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.persistence.annotation.NonPersistent;
import net.jakobmagiera.util.Nulltoolkit;
import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Order implements Comparable<Order>, Serializable, Persistent {

    /**
     * Orders generated-document pairs by the name of their DataStore. The TreeSets built in
     * initCurrentGeneratedDocuments use it, so a second document whose store has the same name as
     * one already held counts as equal and is not added.
     */
    private static final Comparator<Pair<DataStore, JasperPrint>> DOC_COMPARATOR = new Comparator<Pair<DataStore, JasperPrint>>() {

        @Override
        public int compare(Pair<DataStore, JasperPrint> first, Pair<DataStore, JasperPrint> second) {
            return first.getFirst().getName().compareTo(second.getFirst().getName());
        }
    };

    @SortOrder(n = 0)
    @PreferredColumnWidth(width = 130)
    @Editable
    @AllowFilter
    private OrderState status;

    /**
     * The article columns in this block are read through getters such as getArticlename, which
     * take their values from the article container rather than from these fields.
     */
    @SortOrder(n = 1)
    @PreferredColumnWidth(width = 150)
    @Editable
    private List<ArticleInformation> articlename;

    @SortOrder(n = 2)
    @PreferredColumnWidth(width = 100)
    @Editable
    private List<String> articlenumber;

    /**
     * Holds the PurchasedArticle set behind every per-article getter and setter. initArticles
     * creates it empty, and setArticle replaces it and hands the configuration to each article.
     */
    @Hidden
    private CombinedArticle article;

    @SortOrder(n = 3)
    @PreferredColumnWidth(width = 50)
    @Editable
    private List<Integer> amount;

    @SortOrder(n = 4)
    @PreferredColumnWidth(width = 120)
    @DefaultSortColumn
    @Editable
    private List<Date> dateOfPurchase;

    @Editable
    @SortOrder(n = 5)
    private String buyerEbayName;

    @Editable
    @SortOrder(n = 6)
    @PreferredColumnWidth(width = 120)
    private Buyer buyer;

    @SortOrder(n = 7)
    @PreferredColumnWidth(width = 120)
    @Editable
    private EmailAddress email;

    @SortOrder(n = 8)
    @Editable
    private List<MonetaryValue> startPrice;

    @SortOrder(n = 9)
    @Editable
    private List<MonetaryValue> soldPrice;

    @SortOrder(n = 10)
    @Editable
    private ShippingInformation shippingInformation;

    /**
     * Starts at ZERO, so calculateSum and getTaxTotal have a value even when no packaging price
     * was ever set.
     */
    @SortOrder(n = 11)
    @Editable
    private MonetaryValue packagingPrice = MonetaryValue.ZERO;

    @SortOrder(n = 12)
    @Editable
    private Date shippingDate;

    @SortOrder(n = 13)
    @Editable
    private Date paidDate;

    @SortOrder(n = 14)
    @Editable
    private List<TaxRate> taxrate;

    @SortOrder(n = 15)
    private Collection<PaymentMethod> paymentMethods;

    /**
     * Transient and never stored; calculateSum rebuilds it from articles, shipping and packaging.
     */
    @SortOrder(n = 16)
    private transient MonetaryValue total;

    @SortOrder(n = 17)
    private transient MonetaryValue commission;

    @SortOrder(n = 18)
    @Editable
    private MultilineString notes;

    /**
     * Nicht direkt setzen, sondern setOrderOwner benutzen.
     */
    @Hidden
    private OrderOwner orderOwner;

    /**
     * Diese Map ist lazy geladen.
     */
    @Hidden
    private transient Map<OrderState, Set<Pair<DataStore, JasperPrint>>> currentGeneratedDocuments;

    @Hidden
    private DynamicProperties dynamicProperties;

    @Hidden
    private String id;

    /**
     * Id der Rechnung.
     */
    @Hidden
    private String invoiceId;

    /**
     * Id der Packliste.
     */
    @Hidden
    private String packingListId;

    /**
     * Being transient, this is null after Java deserialization until setConfiguration is called.
     * Status, shipping, owner and tax lookups all depend on it.
     */
    @Hidden
    private transient BradeviaConfiguration configuration;

    /**
     * Used only once, by setConfiguration, which registers these options with the configuration
     * and then sets this field to null.
     */
    @Hidden
    private ShippingOptions shippingOptions;

    // Join-Point-Informationen für den PersistenceHandlerAspect
    private static JoinPoint.StaticPart SET_STATUS_JOIN_POINT;
    /**
     * Each static part describes one method call and is passed to forwardModification right after
     * that call is made in this class.
     */
    private static JoinPoint.StaticPart SET_START_PRICES_JOIN_POINT;
    private static JoinPoint.StaticPart SET_EMAIL_ADDRESS_JOIN_POINT;
    private static JoinPoint.StaticPart SET_AMOUNTS_JOIN_POINT;
    private static JoinPoint.StaticPart REMOVE_ARTICLE_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_ARTICLE_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_SHIPPING_OPTION_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_CHOSEN_SHIPPING_OPTION_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_ID_JOIN_POINT;
    private static JoinPoint.StaticPart SET_AGENT_CUSTOMER_JOIN_POINT;
    private static JoinPoint.StaticPart SET_DATES_OF_PURCHASE_JOIN_POINT;
    private static JoinPoint.StaticPart SET_ARTICLENUMBERS_JOIN_POINT;
    private static JoinPoint.StaticPart SET_ARTICLENAMES_JOIN_POINT;
    private static JoinPoint.StaticPart SET_EBAY_NAME_JOIN_POINT;
    private static JoinPoint.StaticPart SET_SOLD_PRICES_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_ALL_DOCUMENTS_JOIN_POINT;
    private static JoinPoint.StaticPart SET_TAXRATES_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_ADD_ARTICLE_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_ARTICLE_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_AMOUNT_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_BUYER_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_PACKAGING_PRICE_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_SHIPPING_INFORMATION_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_ORDER_OWNER_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_STATUS_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_NOTES_JOIN_POINT;
    private static JoinPoint.StaticPart COPY_SET_SHIPPING_DATE_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_TAX_RATE_JOIN_POINT;
    private static JoinPoint.StaticPart ADD_ALL_PAYMENT_METHODS_JOIN_POINT;

    static {
        // Builds every join point when the class loads, so the static parts are set before any
        // instance can report a change.
        initJoinPoints();
    }

    /**
     * The assert only runs when assertions are enabled; otherwise a null configuration is accepted
     * here and fails later in the lookups.
     */
    public Order(BradeviaConfiguration configuration) {
        assert configuration != null : "Leere Konfiguration";
        this.configuration = configuration;
    }

    /**
     * Returns the configuration's current OrderState with the same name as the stored one, not the
     * stored object itself. If the configuration no longer knows that name, the last configured
     * state is stored, the change is reported, and the method calls itself again to resolve it.
     * For example, with configured states A, B, C and a stored state X that was removed, the
     * status becomes C and C is returned. An empty state list makes get(size - 1) throw.
     */
    public OrderState getStatus() {
        initStatus();
        OrderState storeState = configuration.getOrderStateById(status.getOrderstateName());
        if (storeState == null) {
            List<OrderState> states = configuration.getOrderstates();
            OrderState lastState = states.get(states.size() - 1);
            setStatus(lastState);

            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_STATUS_JOIN_POINT);

            return getStatus();
        }

        return storeState;
    }

    /**
     * The identity check only skips reassigning the same instance. This setter reports nothing
     * itself; getStatus and copyContent report after calling it.
     */
    public void setStatus(OrderState status) {
        if (this.status == status) {
            return;
        }

        this.status = status;
    }

    /**
     * The list getters below all call initArticles first, so on a fresh order they return the
     * empty values of a new CombinedArticle.
     */
    public Collection<ArticleInformation> getArticlename() {
        initArticles();
        return article.getArticlenames();
    }

    public List<String> getArticlenumber() {
        initArticles();
        return article.getArticlenumbers();
    }

    public Collection<Date> getDateOfPurchase() {
        initArticles();
        return article.getDateOfPurchase();
    }

    public Buyer getBuyer() {
        initBuyer();
        return buyer;
    }

    public void setBuyer(Buyer buyer) {
        this.buyer = buyer;
    }

    public List<MonetaryValue> getStartPrice() {
        initArticles();
        return article.getStartPrices();
    }

    /**
     * The change is reported only when the container is Persistent. The total is not recomputed
     * here, but getTotal recomputes it on every read.
     */
    public void setStartPrice(List<MonetaryValue> startPrice) {
        initArticles();
        article.setStartPrices(startPrice);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_START_PRICES_JOIN_POINT);
        }
    }

    public List<MonetaryValue> getSoldPrice() {
        initArticles();
        return article.getSoldPrices();
    }

    public MonetaryValue getPackagingPrice() {
        return packagingPrice;
    }

    /**
     * Recomputes the total at once so the transient total field matches the new price.
     */
    public void setPackagingPrice(MonetaryValue packagingPrice) {
        this.packagingPrice = packagingPrice;
        calculateSum();
    }

    public MonetaryValue getShippingPrice() {
        initShippingInformation();
        return shippingInformation.getPrice();
    }

    public ShippingInformation getShippingInformation() {
        initShippingInformation();
        return shippingInformation;
    }

    public void setShippingInformation(ShippingInformation shipping) {
        shippingInformation = shipping;
        calculateSum();
    }

    /**
     * Falls back to the first shipping type the configuration returns; if the configuration has
     * none, next() throws NoSuchElementException.
     */
    private void initShippingInformation() {
        if (shippingInformation == null) {
            shippingInformation = configuration.getShippingTypes().iterator().next();
        }
    }

    private boolean emptyOrNull(Collection<?> dates) {
        return dates == null || dates.isEmpty();
    }

    /**
     * Sortiert je nach Kaufdatum
     */
    @Override
    public int compareTo(Order other) {
        // Orders without purchase dates sort before orders that have them. Only the first date
        // from each collection's iterator is compared, and the comparison is other-to-this, so
        // later purchases come first. For example, if this order was bought later than the other,
        // otherDate.compareTo(myDate) is negative and this order sorts first.
        if (emptyOrNull(getDateOfPurchase()) && emptyOrNull(other.getDateOfPurchase()))
            return 0;
        else if (emptyOrNull(getDateOfPurchase()))
            return -1;
        else if (emptyOrNull(other.getDateOfPurchase()))
            return 1;

        Date otherDate = other.getDateOfPurchase().iterator().next();
        Date myDate = getDateOfPurchase().iterator().next();
        int result = otherDate.compareTo(myDate);
        // Equal first dates are separated by buyer name, so compareTo returns 0 only when both the
        // date and the name are equal.
        if (result == 0) {
            // Bei gleichem Kaufdatum nach eBay-Namen sortieren.
            return COMPARE_BY_EBAYNAME.compare(this, other);
        } else
            return result;
    }

    /**
     * Vergleicht zwei Bestellungen dahingehend, ob sie aus dem Inhaltlichen her
     * identisch sind.
     * 
     * @param that
     *            die zu vergleichende Bestellung.
     * @return true, wenn die bestellungen gleich sind
     */
    public boolean equalsByContent(Order that) {
        // Content equality needs three things: compareTo must give 0 (same first date and buyer
        // name), the article numbers must join to the same string, and the field-wise and
        // per-article checks below must pass.
        if (compareTo(that) == 0
                && StringUtils.join(this.getArticlenumber(), "").equals(StringUtils.join(that.getArticlenumber(), ""))) {
            // getArticles is marked @NotForEquals, so the article set is compared here instead:
            // first by size, then pair by pair.
            if (ModelHelper.equals(this, that) && //
                    this.getArticles().size() == that.getArticles().size()) {
                // The sets have equal size, so both iterators run out together. Articles are
                // paired in each set's iteration order, so equal sets that iterate in different
                // orders compare as unequal.
                Iterator<PurchasedArticle> thatArticles = that.getArticles().iterator();
                Iterator<PurchasedArticle> thisArticles = this.getArticles().iterator();
                while (thisArticles.hasNext()) {
                    if (!ModelHelper.equals(thisArticles.next(), thatArticles.next())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public List<Integer> getAmount() {
        initArticles();
        return article.getAmounts();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * total is worked out again on each read, so it also follows prices changed on the articles or
     * the shipping information themselves.
     */
    public MonetaryValue getTotal() {
        calculateSum();
        return total;
    }

    /**
     * Adds each article's total, then the shipping price, then the packaging price. For example,
     * articles of 10 and 5 with shipping 4 and packaging 1 give 20. With no article container the
     * total stays ZERO, even when shipping is set. getShippingPrice may fill in the
     * configuration's first shipping type as a side effect.
     */
    private void calculateSum() {
        total = MonetaryValue.ZERO;
        if (article == null) {
            return;
        }

        // The loop variable hides the field of the same name; inside the loop, article is the
        // single PurchasedArticle.
        for (PurchasedArticle article : article.getArticles()) {
            total = MonetaryValue.add(total, article.getTotal());
        }

        if (getShippingPrice() != null) {
            total = MonetaryValue.add(total, getShippingPrice());
        }

        if (getPackagingPrice() != null) {
            total = MonetaryValue.add(total, getPackagingPrice());
        }
    }

    public String getBuyerEbayName() {
        initBuyer();
        return buyer.getEbayName();
    }

    public EmailAddress getEmail() {
        initBuyer();
        return buyer.getEmailAddress();
    }

    /**
     * The container must not be null. Each article gets this order's configuration before the
     * total is recomputed from them.
     */
    public void setArticle(CombinedArticle article) {
        this.article = article;
        for (PurchasedArticle purchasedArticle : article.getArticles()) {
            purchasedArticle.setConfiguration(configuration);
        }
        calculateSum();
    }

    /**
     * The buyer is changed in place rather than replaced, so the change is reported every time.
     */
    public void setEmail(EmailAddress email) {
        initBuyer();
        this.buyer.setEmailAddress(email);
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(SET_EMAIL_ADDRESS_JOIN_POINT);
    }

    /**
     * Unlike most setters, this one does not call initArticles, so the article container must
     * already exist; copyContent calls setArticle first for this reason.
     */
    public void setAmount(List<Integer> amounts) {
        article.setAmounts(amounts);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_AMOUNTS_JOIN_POINT);
        }
        calculateSum();
    }

    @Override
    public String toString() {
        // Calls getStatus, which may replace a status the configuration no longer knows and report
        // that change.
        return getStatus() + ", " + getArticlename().toString() + getDateOfPurchase() //
                + getBuyerEbayName();
    }

    /**
     * Entfernt den Artikel mit der übergebenen uniqueOrderId
     * 
     * @return der entfernte Artikel oder null, falls keiner gefunden wurde
     */
    public PurchasedArticle removeArticle(UniqueOrderId uniqueOrderId) {
        // Rebuilds a UniqueOrderId for each article from its article number, this order's buyer
        // name and its transaction id. Only the first match is removed.
        PurchasedArticle removedArticle = null;
        for (PurchasedArticle article : getArticles()) {
            UniqueOrderId id = new UniqueOrderId(article.getArticlenumber(), getBuyerEbayName(), article
                    .getTransactionId());
            if (id.equals(uniqueOrderId)) {
                removedArticle = article;
                break;
            }
        }
        if (removedArticle != null) {
            // Here article is the field again, meaning the container, since the loop variable has
            // gone out of scope.
            article.removeArticle(removedArticle);
            if (article instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(REMOVE_ARTICLE_JOIN_POINT);
            }
            calculateSum();
        }

        return removedArticle;
    }

    /**
     * The configuration is set on the new article before it is added, so calculateSum can already
     * price it.
     */
    public void addArticle(PurchasedArticle addArticle) {
        addArticle.setConfiguration(configuration);
        initArticles();
        article.addArticle(addArticle);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(ADD_ARTICLE_JOIN_POINT);
        }
        calculateSum();
    }

    /**
     * Returns 0 without creating an empty container, unlike getArticles.
     */
    public int getNumberOfArticles() {
        if (article == null) {
            return 0;
        }

        return article.getArticles().size();
    }

    @NotForEquals
    public Set<PurchasedArticle> getArticles() {
        initArticles();
        return article.getArticles();
    }

    /**
     * Re-attaches the order to a configuration, for example after loading. The configuration is
     * passed to every article first. If pending shippingOptions exist, each option and the chosen
     * one are registered with the configuration, the chosen option's key selects the
     * configuration's own ShippingInformation, and the pending options are cleared so this runs
     * once. Otherwise the current shipping information is swapped for the configuration's instance
     * with the same key.
     */
    @NonPersistent
    public void setConfiguration(BradeviaConfiguration configuration) {
        assert configuration != null : "Leere Konfiguration";
        this.configuration = configuration;
        for (PurchasedArticle a : getArticles()) {
            a.setConfiguration(configuration);
        }

        if (shippingOptions != null) {
            for (ShippingInformation shipping : shippingOptions.getOptions()) {
                this.configuration.addShippingType(shipping);
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(ADD_SHIPPING_OPTION_JOIN_POINT);
            }
            this.configuration.addShippingType(shippingOptions.getChosenOption());
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(ADD_CHOSEN_SHIPPING_OPTION_JOIN_POINT);
            shippingInformation = this.configuration.getShippingTypeByKey(shippingOptions.getChosenOption()
                    .getKey());
            shippingOptions = null;
        } else {
            shippingInformation = this.configuration.getShippingTypeByKey(shippingInformation.getKey());
        }
    }

    /**
     * Builds one id per article, in getArticles iteration order, using the same key layout as
     * removeArticle so the ids it returns match there.
     */
    @NotForEquals
    public Collection<UniqueOrderId> getIds() {
        Collection<UniqueOrderId> result = new ArrayList<UniqueOrderId>();
        for (PurchasedArticle article : getArticles()) {
            UniqueOrderId id = new UniqueOrderId(article.getArticlenumber(), getBuyerEbayName(), article
                    .getTransactionId());
            result.add(id);
            if (result instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(ADD_ID_JOIN_POINT);
            }
        }
        return result;
    }

    /**
     * Only an AgentCustomer owner is passed to the articles; setting any other owner leaves the
     * articles' agent customer as it was.
     */
    public void setOrderOwner(OrderOwner user) {
        orderOwner = user;
        if (orderOwner instanceof AgentCustomer) {
            for (PurchasedArticle article : getArticles()) {
                article.setAgentCustomer((AgentCustomer) orderOwner);
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(SET_AGENT_CUSTOMER_JOIN_POINT);
            }
        }
    }

    /**
     * Looks the owner up by username in the current configuration, so the owner returned is the
     * configuration's object and not the stored one.
     */
    public OrderOwner getOrderOwner() {
        if (orderOwner == null) {
            return null;
        }

        return configuration.findUserByUsername(orderOwner.getUsername());
    }

    public void setDateOfPurchase(Collection<Date> datesOfPurchase) {
        initArticles();
        article.setDatesOfPurchase(datesOfPurchase);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_DATES_OF_PURCHASE_JOIN_POINT);
        }
    }

    public void setArticlenumber(List<String> articlenumbers) {
        initArticles();
        article.setArticlenumbers(articlenumbers);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_ARTICLENUMBERS_JOIN_POINT);
        }
    }

    /**
     * Each element is turned into its toString value before the list is handed to the container.
     */
    public void setArticlename(Collection<?> asArticleInformationList) {
        initArticles();
        ArrayList<ArticleInformation> temp = new ArrayList<ArticleInformation>(//
                (List<ArticleInformation>) CollectionUtils.collect(asArticleInformationList, new Transformer() {
                    @Override
                    public Object transform(Object obj) {
                        return obj.toString();
                    }
                }));
        article.setArticlenames(temp);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_ARTICLENAMES_JOIN_POINT);
        }
    }

    public void setBuyerEbayName(String ebayName) {
        initBuyer();
        buyer.setEbayName(ebayName);
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(SET_EBAY_NAME_JOIN_POINT);
    }

    /**
     * Sold prices feed the article totals, so the total is recomputed after they change.
     */
    public void setSoldPrice(List<MonetaryValue> soldPrice) {
        initArticles();
        article.setSoldPrices(soldPrice);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_SOLD_PRICES_JOIN_POINT);
        }
        calculateSum();
    }

    private void initBuyer() {
        if (buyer == null) {
            buyer = new Buyer();
        }
    }

    /**
     * A new order therefore starts in the configuration's invalid state until a status is set.
     */
    private void initStatus() {
        if (status == null) {
            status = configuration.getOrderInvalidState();
        }
    }

    private void initArticles() {
        if (article == null) {
            article = new CombinedArticle();
        }
    }

    /**
     * Compares buyer names through Nulltoolkit.compare. compareTo uses it as the tie-breaker on
     * equal purchase dates.
     */
    public static Comparator<Order> COMPARE_BY_EBAYNAME = new Comparator<Order>() {
        @Override
        public int compare(Order first, Order second) {
            return Nulltoolkit.compare(first.getBuyerEbayName(), second.getBuyerEbayName());
        }
    };

    /**
     * Returns a read-only view of the documents held for the current status. It may be empty,
     * because initCurrentGeneratedDocuments can clear the map first.
     */
    public Collection<Pair<DataStore, JasperPrint>> getCurrentGeneratedDocuments() {
        initCurrentGeneratedDocuments();
        OrderState state = getStatus();
        return Collections.unmodifiableSet(currentGeneratedDocuments.get(state));
    }

    /**
     * Adds to the current status's set. Entries whose DataStore name is already present are
     * dropped by DOC_COMPARATOR.
     */
    public void addCurrentGeneratedDocuments(Collection<Pair<DataStore, JasperPrint>> currentGeneratedDocuments) {
        initCurrentGeneratedDocuments();
        OrderState state = getStatus();
        Set<Pair<DataStore, JasperPrint>> set = this.currentGeneratedDocuments.get(state);
        set.addAll(currentGeneratedDocuments);
        if (set instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(ADD_ALL_DOCUMENTS_JOIN_POINT);
        }
    }

    /**
     * The map is transient, so it is rebuilt empty after loading. Whenever the current status has
     * neither invoice nor packing-list generation active, every held document for every state is
     * discarded. For example, documents added in state A are gone once the status moves to a state
     * B with no active generation. The method then makes sure an empty TreeSet exists for the
     * current state.
     */
    private void initCurrentGeneratedDocuments() {
        if (currentGeneratedDocuments == null) {
            currentGeneratedDocuments = new HashMap<OrderState, Set<Pair<DataStore, JasperPrint>>>();
        }
        OrderState state = getStatus();
        if (!(state.isActive(state.getInvoiceTemplatesForGenerationST()) || //
        state.isActive(state.getPackingListTemplatesForGenerationST()))) {
            currentGeneratedDocuments.clear();
        }
        if (!currentGeneratedDocuments.containsKey(state)) {
            currentGeneratedDocuments.put(state, new TreeSet<Pair<DataStore, JasperPrint>>(DOC_COMPARATOR));
        }
    }

    /**
     * Commission is counted only when the resolved owner is an AgentCustomer; it is then the sum
     * of each article's commission, and ZERO otherwise.
     */
    public MonetaryValue getCommission() {
        OrderOwner orderOwner = getOrderOwner();
        if (orderOwner instanceof AgentCustomer) {
            MonetaryValue result = MonetaryValue.ZERO;
            for (PurchasedArticle article : getArticles()) {
                result = MonetaryValue.add(result, article.getCommission());
            }
            return result;
        }
        return MonetaryValue.ZERO;
    }

    public Date getShippingDate() {
        return shippingDate;
    }

    public void setShippingDate(Date shippingDate) {
        this.shippingDate = shippingDate;
    }

    /**
     * Reads from the container without initArticles, so the article container must already exist.
     */
    public List<TaxRate> getTaxrate() {
        return article.getTaxrates();
    }

    public void setTaxrate(List<TaxRate> taxes) {
        article.setTaxrates(taxes);
        if (article instanceof Persistent) {
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(SET_TAXRATES_JOIN_POINT);
        }
    }

    /**
     * Shipping and packaging are taxed from their gross prices at the invoice configuration's
     * single rate. That tax is added to the articles' own tax total.
     */
    public MonetaryValue getTaxTotal() {
        double configurationTax = configuration.getInvoiceConfiguration().getTaxrate();
        MonetaryValue shipCost = BradeviaUtil.calculateTaxFromGross(configurationTax, getShippingPrice());
        MonetaryValue packCost = BradeviaUtil.calculateTaxFromGross(configurationTax, getPackagingPrice());
        return MonetaryValue.add(MonetaryValue.add(article.getTaxTotal(), packCost), shipCost);
    }

    public MultilineString getNotes() {
        return notes;
    }

    public void setNotes(MultilineString notes) {
        this.notes = notes;
    }

    /**
     * The copy shares this order's configuration. Its articles get new item ids through
     * copyContent.
     */
    @Override
    public Order clone() {
        Order duplicate = new Order(configuration);
        copyContent(this, duplicate, configuration);
        return duplicate;
    }

    /**
     * Übertragt den Inhalt der übergeben Bestelung in die aktuelle.
     */
    public void fillFrom(Order pastedCopy) {
        // Overwrites this order's content with the pasted one's, using this order's configuration
        // to draw new item ids.
        copyContent(pastedCopy, this, configuration);
    }

    /**
     * Each article is cloned under a new id from configuration.getNextItemId. The buyer is copied
     * with Cloner, and the packaging price and notes are rebuilt as new objects. The shipping
     * information and owner are taken as returned by the source's getters, not copied. The
     * destination's id, invoiceId, packingListId and paidDate are not touched, and its notes stay
     * as they were when the source has none.
     */
    private static void copyContent(Order source, Order dest, BradeviaConfiguration configuration) {
        CombinedArticle clonedArticle = new CombinedArticle();
        for (PurchasedArticle article : source.getArticles()) {
            PurchasedArticle copy = article.clone(Integer.toString(configuration.getNextItemId()));
            clonedArticle.addArticle(copy);
            if (clonedArticle instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(COPY_ADD_ARTICLE_JOIN_POINT);
            }
        }

        dest.setArticle(clonedArticle);
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_ARTICLE_JOIN_POINT);
        // Must follow setArticle, because setAmount writes into the container without creating it.
        dest.setAmount(new ArrayList<Integer>(source.getAmount()));
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_AMOUNT_JOIN_POINT);
        dest.setBuyer(Cloner.clone(source.getBuyer()));
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_BUYER_JOIN_POINT);
        dest.setPackagingPrice(new MonetaryValue(source.getPackagingPrice().getValue()));
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_PACKAGING_PRICE_JOIN_POINT);
        dest.setShippingInformation(source.getShippingInformation());
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_SHIPPING_INFORMATION_JOIN_POINT);
        dest.setOrderOwner(source.getOrderOwner());
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_ORDER_OWNER_JOIN_POINT);
        dest.setStatus(source.getStatus());
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_STATUS_JOIN_POINT);
        if (source.getNotes() != null) {
            dest.setNotes(new MultilineString(source.getNotes().getText()));
            PersistenceHandlerAspect.aspectOf()
                    .forwardModification(COPY_SET_NOTES_JOIN_POINT);
        }
        dest.setShippingDate(source.getShippingDate());
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(COPY_SET_SHIPPING_DATE_JOIN_POINT);
    }

    /**
     * Sucht den Artikel mit der entsprechenden transactionId
     * 
     * @param uniqueId
     * @return ein PurchasedArticle falls vorhanden
     * @throws IllegalArgumentException
     *             falls der Artikel nicht gefunden wurde
     */
    public PurchasedArticle getArticleById(UniqueOrderId uniqueId) {
        // Matches on transaction id and article number only; unlike removeArticle, the buyer name
        // part of the id is not checked.
        for (PurchasedArticle article : getArticles()) {
            if (Nulltoolkit.equals(article.getTransactionId(), uniqueId.getTransactionId()) //
                    && Nulltoolkit.equals(article.getArticlenumber(), uniqueId.getArticleId())) {
                return article;
            }
        }

        throw new IllegalArgumentException(MessageFormat.format("Artikel {0} nicht in Bestellung gefunden",
                uniqueId.getArticleId()));
    }

    /**
     * Articles without a tax rate are skipped. The result is true when at least two distinct rates
     * remain, as judged by TaxRate's equals and hashCode. For example, rates R1, R1 and R2 give
     * the set {R1, R2}, so the result is true.
     */
    public boolean hasDifferentTaxRates() {
        Set<TaxRate> differentRates = new HashSet<TaxRate>();
        for (PurchasedArticle article : getArticles()) {
            if (article.getTaxrate() != null) {
                differentRates.add(article.getTaxrate());
                if (differentRates instanceof Persistent) {
                    PersistenceHandlerAspect.aspectOf()
                            .forwardModification(ADD_TAX_RATE_JOIN_POINT);
                }
            }
        }

        if (differentRates.size() > 1) {
            return true;
        }
        return false;
    }

    public Collection<PaymentMethod> getPaymentMethods() {
        // A new TreeSet on each call, so the result holds the union of all articles' methods
        // without duplicates, in the natural order of PaymentMethod.
        Collection<PaymentMethod> result = new TreeSet<PaymentMethod>();
        for (PurchasedArticle article : getArticles()) {
            Collection<PaymentMethod> methods = article.getPaymentMethods();
            result.addAll(methods);
            if (result instanceof Persistent) {
                PersistenceHandlerAspect.aspectOf()
                        .forwardModification(ADD_ALL_PAYMENT_METHODS_JOIN_POINT);
            }
        }
        return result;
    }

    public Date getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(Date paidDate) {
        this.paidDate = paidDate;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getPackingListId() {
        return packingListId;
    }

    public void setPackingListId(String packingListId) {
        this.packingListId = packingListId;
    }

    /**
     * Builds each static part once, as a "method-call" part holding a method signature (declaring
     * type, parameter type and name, return type) and the fixed number shown.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("Order.java", Order.class);
        SET_STATUS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setStatus", "de.bradevia.model.Order", "de.bradevia.model.OrderState",
                        "status", "", "void"), 172);
        SET_START_PRICES_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setStartPrices", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "prices", "", "void"), 234);
        SET_EMAIL_ADDRESS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setEmailAddress", "de.bradevia.model.Buyer",
                        "de.bradevia.model.EmailAddress", "email", "", "void"), 362);
        SET_AMOUNTS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setAmounts", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "amounts", "", "void"), 369);
        REMOVE_ARTICLE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "removeArticle", "de.bradevia.model.CombinedArticle",
                        "de.bradevia.model.PurchasedArticle", "article", "", "void"), 392);
        ADD_ARTICLE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "addArticle", "de.bradevia.model.CombinedArticle",
                        "de.bradevia.model.PurchasedArticle", "article", "", "void"), 400);
        // This join point and the next have the same signature; only their final number argument
        // differs.
        ADD_SHIPPING_OPTION_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "addShippingType", "de.bradevia.config.BradeviaConfiguration",
                        "de.bradevia.model.ShippingInformation", "arg0", "", "void"), 426);
        ADD_CHOSEN_SHIPPING_OPTION_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "addShippingType", "de.bradevia.config.BradeviaConfiguration",
                        "de.bradevia.model.ShippingInformation", "arg0", "", "void"), 428);
        ADD_ID_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "add", "java.util.Collection", "java.lang.Object", "arg0", "", "boolean"),
                442);
        SET_AGENT_CUSTOMER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setAgentCustomer", "de.bradevia.model.PurchasedArticle",
                        "de.bradevia.config.AgentCustomer", "agentCustomer", "", "void"), 451);
        SET_DATES_OF_PURCHASE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setDatesOfPurchase", "de.bradevia.model.CombinedArticle",
                        "java.util.Collection", "dates", "", "void"), 464);
        SET_ARTICLENUMBERS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setArticlenumbers", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "numbers", "", "void"), 469);
        SET_ARTICLENAMES_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setArticlenames", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "names", "", "void"), 482);
        SET_EBAY_NAME_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setEbayName", "de.bradevia.model.Buyer", "java.lang.String", "ebayName", "",
                        "void"), 487);
        SET_SOLD_PRICES_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setSoldPrices", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "soldPrices", "", "void"), 492);
        ADD_ALL_DOCUMENTS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "addAll", "java.util.Set", "java.util.Collection", "arg0", "", "boolean"),
                524);
        SET_TAXRATES_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setTaxrates", "de.bradevia.model.CombinedArticle", "java.util.List",
                        "taxrates", "", "void"), 564);
        COPY_ADD_ARTICLE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "addArticle", "de.bradevia.model.CombinedArticle",
                        "de.bradevia.model.PurchasedArticle", "article", "", "void"), 595);
        COPY_SET_ARTICLE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setArticle", "de.bradevia.model.Order", "de.bradevia.model.CombinedArticle",
                        "article", "", "void"), 597);
        COPY_SET_AMOUNT_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setAmount", "de.bradevia.model.Order", "java.util.List", "amounts", "",
                        "void"), 598);
        COPY_SET_BUYER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setBuyer", "de.bradevia.model.Order", "de.bradevia.model.Buyer", "buyer",
                        "", "void"), 599);
        COPY_SET_PACKAGING_PRICE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setPackagingPrice", "de.bradevia.model.Order",
                        "de.bradevia.model.MonetaryValue", "packagingPrice", "", "void"), 600);
        COPY_SET_SHIPPING_INFORMATION_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setShippingInformation", "de.bradevia.model.Order",
                        "de.bradevia.model.ShippingInformation", "shipping", "", "void"), 601);
        COPY_SET_ORDER_OWNER_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setOrderOwner", "de.bradevia.model.Order", "de.bradevia.config.OrderOwner",
                        "user", "", "void"), 602);
        COPY_SET_STATUS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setStatus", "de.bradevia.model.Order", "de.bradevia.model.OrderState",
                        "status", "", "void"), 603);
        COPY_SET_NOTES_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setNotes", "de.bradevia.model.Order",
                        "net.jakobmagiera.gui.MultilineString", "notes", "", "void"), 605);
        COPY_SET_SHIPPING_DATE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "setShippingDate", "de.bradevia.model.Order", "java.util.Date",
                        "shippingDate", "", "void"), 607);
        ADD_TAX_RATE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "add", "java.util.Set", "java.lang.Object", "arg0", "", "boolean"), 624);
        ADD_ALL_PAYMENT_METHODS_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "addAll", "java.util.Collection", "java.util.Collection", "arg0", "",
                        "boolean"), 633);
    }

}
