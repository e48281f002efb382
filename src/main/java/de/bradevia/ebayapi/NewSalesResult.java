package de.bradevia.ebayapi;

import com.ebay.soap.eBLBaseComponents.TransactionType;
import java.util.Collection;

/**
 * Counts of one sales import: all sales found and the new ones among them.
 */
class NewSalesResult {

	private final int salesFound;

	private final int newTransactionCount;

	NewSalesResult(int salesFound, int newTransactionCount, Collection<TransactionType> foundTransactions) {
		this.salesFound = salesFound;
		this.newTransactionCount = newTransactionCount;
	}

	int getSalesFound() {
		return salesFound;
	}

	int getNewTransactionCount() {
		return newTransactionCount;
	}
}
