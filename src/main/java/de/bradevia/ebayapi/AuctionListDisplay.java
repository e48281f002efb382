package de.bradevia.ebayapi;

import de.bradevia.model.Order;
import java.util.List;

/**
 * One-line progress text naming the imported orders by buyer and article numbers.
 */
class AuctionListDisplay {

	private final List<Order> orders;

	AuctionListDisplay(List<Order> orders) {
		this.orders = orders;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Importiert:");
		for (Order order : orders) {
			text.append(' ').append(order.getBuyerEbayName()).append(' ').append(order.getArticlenumber());
		}
		return text.toString();
	}
}
