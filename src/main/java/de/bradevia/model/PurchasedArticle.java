/*
 * Represents one purchased article line: article name and number, quantity, sold and start prices,
 * purchase date, transaction id, seller billing class, tax rate and payment methods. Total,
 * commission, remainder and tax are computed on demand from these fields rather than stored. The
 * seller lookup and the default tax rate both read from a transient BradeviaConfiguration, so
 * setConfiguration must be called before those getters are used. Identity, hashing and ordering
 * all rest on purchase date, article number and transaction id.
 */
package de.bradevia.model;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import net.jakobmagiera.lang.reflection.NotForEquals;
import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.persistence.annotation.NonPersistent;
import net.jakobmagiera.util.Nulltoolkit;

import org.apache.commons.beanutils.BeanUtils;

public class PurchasedArticle implements Comparable<PurchasedArticle>,java.io.Serializable,Persistent {
    
    /**
     * Quantity, defaulting to 1 and not range-checked; getTotal and getTax multiply the sold price
     * by it.
     */
    private int amount = 1;
    private final ArticleInformation articleInformation;
    private MonetaryValue soldPrice;
    private MonetaryValue startPrice;
    private Date dateOfPurchase;
    private final String transactionId;
    private AgentCustomer agentCustomer;
    /**
     * Transient, so it is not serialized and must be set again after deserialization before
     * getAgentCustomer or the default tax rate can be used.
     */
    private transient BradeviaConfiguration configuration;
    private TaxRate taxrate;
    private Set<PaymentMethod> paymentMethods;
    
    public PurchasedArticle(String name, String number, MonetaryValue soldPrice, MonetaryValue startPrice, Date purchaseDate, String transactionId) {
        this.startPrice = startPrice;
        this.soldPrice = soldPrice;
        this.articleInformation = new ArticleInformation(name, number);
        this.dateOfPurchase = purchaseDate;
        this.transactionId = transactionId;
    }

    public MonetaryValue getSoldPrice() {
        return soldPrice;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
    
    public String getArticlenumber() {
        return articleInformation.getNumber();
    }

    public ArticleInformation getArticleInformation() {
        return articleInformation;
    }
    
    public MonetaryValue getStartPrice() {
        return startPrice;
    }

    public Date getDateOfPurchase() {
        return dateOfPurchase;
    }
    
    public MonetaryValue getTotal() {
        // Unit price times quantity, e.g. sold price 10.00 and amount 3 give 30.00.
        return MonetaryValue.multiply(soldPrice, amount);
    }

    @Override
    public boolean equals(Object o) {
        // Two articles are equal when purchase date, article number and transaction id match;
        // prices, amount and seller are ignored.
        if(!(o instanceof PurchasedArticle))
            return super.equals(o);
        PurchasedArticle o1 = (PurchasedArticle)o;
        if(getDateOfPurchase().equals(o1.getDateOfPurchase()) && 
                getArticlenumber().equals(o1.getArticlenumber()) &&
                getTransactionId().equals(o1.getTransactionId()))
            return true;
        else return false;
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated string forms of the same three fields equals compares, so equal
        // articles hash alike.
        return (getDateOfPurchase()+getArticlenumber()+getTransactionId()).hashCode();
    }
    
    @Override
    public int compareTo(PurchasedArticle art) {
        // Orders by purchase date through the shared comparator, then by article number, then by
        // transaction id.
        int result = BradeviaConstants.DATE_COMPARATOR_DESCENDING.compare(getDateOfPurchase(), art.getDateOfPurchase());
        if(result!=0)
            return result;
        else {
            result = Nulltoolkit.compare(getArticlenumber(), art.getArticlenumber());
            if(result!=0)
                return result;
            else {
                return Nulltoolkit.compare(getTransactionId(), art.getTransactionId());
            }
        }
    }

    @NotForEquals
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * 
     * @return Abrechnungsklasse des Verkäufers für die betreffende Transaktion.
     */
    public AgentCustomer getAgentCustomer() {
        // The stored customer serves only as a username key; the instance returned is whatever the
        // configuration currently holds for that name.
        if(agentCustomer!=null) {
            return (AgentCustomer)configuration.findUserByUsername(agentCustomer.getUsername());
        } else return agentCustomer;
    }

    public void setAgentCustomer(AgentCustomer agentCustomer) {
        this.agentCustomer = agentCustomer;
    }

    void setDateOfPurchase(Date dateOfPurchase) {
        this.dateOfPurchase = dateOfPurchase;
    }

    public void setSoldPrice(MonetaryValue soldPrice) {
        this.soldPrice = soldPrice;
    }

    public void setStartPrice(MonetaryValue startPrice) {
        this.startPrice = startPrice;
    }

    public void setArticlenumber(String number) {
        this.articleInformation.setNumber(number);
    }
    
    public void setArticlename(String name) {
        this.articleInformation.setName(name);
    }
    
    public MonetaryValue getCommission() {
        // Delegates to the seller's commission model, passing this article; without a seller the
        // commission is zero.
        if(getAgentCustomer()!=null)
            return getAgentCustomer().getCommissionModel().calculateCommission(this);
        else return MonetaryValue.ZERO;
    }
    
    public MonetaryValue getRemainder() {
        // Example: total 30.00 and commission 4.50 leave a remainder of 25.50.
        return MonetaryValue.subtract(getTotal(), getCommission());
    }
    
    @NonPersistent
    public void setConfiguration(BradeviaConfiguration configuration) {
        assert configuration!=null : "Leere Konfiguration";
        this.configuration = configuration;
    }

    public TaxRate getTaxrate() {
        // Falls back to the invoice configuration's rate on first use and caches it, so later
        // configuration changes do not affect this article.
        if(taxrate==null) {
            taxrate = new TaxRate(configuration.getInvoiceConfiguration().getTaxrate());
        }
        return taxrate;
    }

    public void setTaxrate(TaxRate taxrate) {
        this.taxrate = taxrate;
    }
    
    public MonetaryValue getTax() {
        // Treats the sold price times amount as a gross value and extracts the tax contained in
        // it.
        return BradeviaUtil.calculateTaxFromGross(getTaxrate().getValue(), MonetaryValue.multiply(getSoldPrice(), getAmount()));
    }
    
    /**
     * The copy gets the given transaction id, which is final and fixed in the constructor;
     * BeanUtils then copies the bean properties, and payment methods are added one by one into the
     * copy's own set. Reflection errors are rethrown unchecked.
     */
    PurchasedArticle clone(String transctionId) {
        PurchasedArticle _return = new PurchasedArticle(getArticleInformation().getName(),
                getArticlenumber(), getSoldPrice(), getStartPrice(), getDateOfPurchase(), transctionId);
        try {
            BeanUtils.copyProperties(_return, this);
            for(PaymentMethod pm : getPaymentMethods()) {
                _return.addPaymentMethod(pm);
            }
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
        return _return;
    }

    @Override
    public String toString() {
        return getArticleInformation().toString();
    }
    
    public Collection<PaymentMethod> getPaymentMethods() {
        // Creates the set lazily; callers get a read-only view, so additions must go through
        // addPaymentMethod.
        initPaymentMethods();
        return Collections.unmodifiableSet(paymentMethods);
    }

    private void initPaymentMethods() {
        if(paymentMethods==null) {
            // A TreeSet keeps methods in their natural order and drops entries that compare equal.
            paymentMethods = new TreeSet<PaymentMethod>();
        }
    }
    
    public void addPaymentMethod(PaymentMethod paymentMethod) {
        initPaymentMethods();
        paymentMethods.add(paymentMethod);
    }
}
