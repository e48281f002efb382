package de.bradevia.model;

import net.jakobmagiera.util.Pair;

/**
 * Keys an order by nesting the article id and buyer name in an inner pair, with the transaction id
 * as the outer second element. The getters unwrap that layout.
 */
public class UniqueOrderId extends Pair<Pair<String,String>,String> {

    public UniqueOrderId(String articleId, String buyerEbayname, String transactionId) {
        super(Pair.create(articleId, buyerEbayname), transactionId);
    }
    
    public String getArticleId() {
        return getFirst().getFirst();
    }
    
    public String getBuyerEbayname() {
        return getFirst().getSecond();
    }
    
    public String getTransactionId() {
        return getSecond();
    }
    
}
