package de.bradevia.model;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Pair;

/**
 * Describes one shipping choice as a name plus price. Sorting goes by name and then price, while
 * equality and hashing use both fields.
 */
public class ShippingInformation implements Comparable<ShippingInformation>,java.io.Serializable,Persistent {
    private MonetaryValue price = MonetaryValue.ZERO;
    private String name = "";

    public ShippingInformation(MonetaryValue price, String name) {
        this.price = price;
        this.name = name;
    }
    
    public MonetaryValue getPrice() {
        return price;
    }

    public void setPrice(MonetaryValue price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(ShippingInformation o) {
        // Name decides first, so two options with the same name are ordered by price.
        int _return = getName().compareTo(o.getName());
        if(_return==0) {
            _return = getPrice().compareTo(o.getPrice());
        }
        return _return;
    }
    
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ShippingInformation))
            return false;
        ShippingInformation info = (ShippingInformation)o;
        if(getPrice().equals(info.getPrice()) && getName().equals(info.getName()))
            return true;
        else return false;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the two fields that equals compares, keeping equal objects
        // hash-equal.
        return getPrice().hashCode()+getName().hashCode();
    }
    
    @Override
    public String toString() {
        // Produces the name followed by the price's currency string in parentheses, with a space
        // before the closing bracket.
        StringBuilder _return = new StringBuilder();
        _return.append(getName());
        _return.append(" (");
        _return.append(getPrice().toCurrencyString());
        _return.append(" )");
        return _return.toString();
    }
    
    public Pair<MonetaryValue, String> getKey() {
        // The key puts price first and name second, the reverse of the order compareTo uses.
        return Pair.create(getPrice(), getName()); 
    }
}
