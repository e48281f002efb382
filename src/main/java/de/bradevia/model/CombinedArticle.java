/*
 * Groups the purchased articles of one order in a LinkedHashSet, so an article equal to one
 * already present is dropped and iteration keeps insertion order. Each list getter builds a new
 * list with one entry per article in that order. Each setter walks the articles and an iterator
 * over the given values in step, so the i-th value goes to the i-th article. When the values run
 * out, the remaining articles keep their old values. getTaxTotal folds each article's tax into a
 * running MonetaryValue.
 */
package de.bradevia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jakobmagiera.persistence.Persistent;

/**
 * The purchased articles of one order. The list getters and setters work element by element on
 * the articles, in the order they were added; surplus list elements are ignored.
 */
public class CombinedArticle implements Serializable, Persistent {

	/**
	 * This iteration order is the one every list getter returns and every list setter assumes.
	 */
	private final Set<PurchasedArticle> articles = new LinkedHashSet<PurchasedArticle>();

	public Set<PurchasedArticle> getArticles() {
		// The live set is returned, so adding or removing through it changes this object.
		return articles;
	}

	public void addArticle(final PurchasedArticle article) {
		// Adding an article equal to one already in the set has no effect, so the list getters
		// then return fewer entries than addArticle calls were made.
		articles.add(article);
	}

	/**
	 * Removes this very instance. Its hash may have changed since it was added (article number,
	 * date of purchase), so the set's own lookup is not used.
	 */
	public void removeArticle(final PurchasedArticle article) {
		// Removal goes through the iterator because removing from the set inside the loop would
		// throw ConcurrentModificationException.
		for (final Iterator<PurchasedArticle> it = articles.iterator(); it.hasNext();) {
			if (it.next() == article) {
				it.remove();
			}
		}
	}

	public Collection<ArticleInformation> getArticlenames() {
		// A fresh list per call; changing it does not touch the articles.
		final List<ArticleInformation> result = new ArrayList<ArticleInformation>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getArticleInformation());
		}
		return result;
	}

	/**
	 * Order hands in Strings typed as ArticleInformation, so each name is taken with toString().
	 */
	public void setArticlenames(final List<?> names) {
		// Example: three articles and names [a, b] rename the first two to a and b, and the third
		// keeps its name. A null element throws NullPointerException on toString.
		final Iterator<?> it = names.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setArticlename(it.next().toString());
			}
		}
	}

	public List<String> getArticlenumbers() {
		final List<String> result = new ArrayList<String>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getArticlenumber());
		}
		return result;
	}

	public void setArticlenumbers(final List<String> numbers) {
		// Elements are handed over as they are, so a null in the list reaches setArticlenumber
		// unchanged.
		final Iterator<String> it = numbers.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setArticlenumber(it.next());
			}
		}
	}

	public Collection<Date> getDateOfPurchase() {
		final List<Date> result = new ArrayList<Date>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getDateOfPurchase());
		}
		return result;
	}

	public void setDatesOfPurchase(final Collection<Date> dates) {
		// Any Collection is accepted, so the value each article gets depends on that collection's
		// iteration order.
		final Iterator<Date> it = dates.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setDateOfPurchase(it.next());
			}
		}
	}

	public List<MonetaryValue> getStartPrices() {
		final List<MonetaryValue> result = new ArrayList<MonetaryValue>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getStartPrice());
		}
		return result;
	}

	public void setStartPrices(final List<MonetaryValue> prices) {
		// Same pairing as the other setters: the first price goes to the first added article.
		final Iterator<MonetaryValue> it = prices.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setStartPrice(it.next());
			}
		}
	}

	public List<MonetaryValue> getSoldPrices() {
		final List<MonetaryValue> result = new ArrayList<MonetaryValue>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getSoldPrice());
		}
		return result;
	}

	public void setSoldPrices(final List<MonetaryValue> soldPrices) {
		// An empty list leaves every sold price unchanged.
		final Iterator<MonetaryValue> it = soldPrices.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setSoldPrice(it.next());
			}
		}
	}

	public List<Integer> getAmounts() {
		final List<Integer> result = new ArrayList<Integer>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getAmount());
		}
		return result;
	}

	public void setAmounts(final List<Integer> amounts) {
		// Example: amounts [2] with two articles set only the first article's amount to 2.
		final Iterator<Integer> it = amounts.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setAmount(it.next());
			}
		}
	}

	public List<TaxRate> getTaxrates() {
		final List<TaxRate> result = new ArrayList<TaxRate>();
		for (final PurchasedArticle article : articles) {
			result.add(article.getTaxrate());
		}
		return result;
	}

	public void setTaxrates(final List<TaxRate> taxrates) {
		// Each article gets its own TaxRate instance from the list; none is shared unless the list
		// repeats one.
		final Iterator<TaxRate> it = taxrates.iterator();
		for (final PurchasedArticle article : articles) {
			if (it.hasNext()) {
				article.setTaxrate(it.next());
			}
		}
	}

	/**
	 * Sum of the articles' tax.
	 */
	public MonetaryValue getTaxTotal() {
		// With no articles the result is MonetaryValue.ZERO. Example: article taxes 1.90 and 0.70
		// give 2.60 after two add calls.
		MonetaryValue total = MonetaryValue.ZERO;
		for (final PurchasedArticle article : articles) {
			total = MonetaryValue.add(total, article.getTax());
		}
		return total;
	}
}
