/*
 * Pairs a buyer with one RatedArticle per purchased article, built in the constructor in the given
 * iteration order.
 */
package de.bradevia.model;

import java.util.ArrayList;
import java.util.Collection;

public class FeedbackRatingCollection {

	private final Collection<RatedArticle> ratedArticles = new ArrayList<RatedArticle>();
	private final Buyer buyer;

	public FeedbackRatingCollection(final Buyer buyer,
			final Collection<PurchasedArticle> purchasedArticles) {
		this.buyer = buyer;
		for (PurchasedArticle article : purchasedArticles)
			ratedArticles.add(new RatedArticle(article));
	}

	/**
	 * Returns the internal list itself, so callers' changes show here.
	 */
	public Collection<RatedArticle> getRatedArticles() {
		return ratedArticles;
	}

	public Buyer getBuyer() {
		return buyer;
	}
}
