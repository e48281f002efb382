/*
 * Describes an article to be listed on eBay. Its name, description and prices are fixed at
 * construction, while the listing type, buy-it-now price, additional shipping price, best offer
 * flag and eBay article number are set later. Identity rests on the article number once one is
 * set, and on the internal id before that.
 */
package de.bradevia.model;

import com.ebay.soap.eBLBaseComponents.ListingTypeCodeType;

/**
 * Data representation for an item that is meant to be sold via eBay
 * 
 */
public class ItemToSell {

	private final String articleName;
	private final String articleDescription;
	private boolean bestOfferOptionActive = false;
	private final MonetaryValue startPrice;
	private final MonetaryValue shippingPrice;
	private MonetaryValue additionalShippingPrice;
	private final MonetaryValue packagingPrice;
	private String articleNumber;
	private final Integer id;
	private MonetaryValue buyItNowPrice;
	private ListingTypeCodeType listingType = ListingTypeCodeType.CHINESE;

	public void setListingType(ListingTypeCodeType listingType) {
		this.listingType = listingType;
	}

	public MonetaryValue getBuyItNowPrice() {
		return buyItNowPrice;
	}

	public void setBuyItNowPrice(MonetaryValue buyItNowPrice) {
		this.buyItNowPrice = buyItNowPrice;
	}

	public ItemToSell(String articleName, String articleDescription,
			MonetaryValue startPrice, MonetaryValue shippingPrice,
			MonetaryValue packagingPrice, int internalId) {
		super();
		this.articleName = articleName;
		this.articleDescription = articleDescription;
		this.startPrice = startPrice;
		this.shippingPrice = shippingPrice;
		this.packagingPrice = packagingPrice;
		this.id = internalId;
	}

	public String getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(String articleNumber) {
		this.articleNumber = articleNumber;
	}

	public String getArticleName() {
		return articleName;
	}

	public String getArticleDescription() {
		return articleDescription;
	}

	public MonetaryValue getStartPrice() {
		return startPrice;
	}

	public MonetaryValue getShippingPrice() {
		return shippingPrice;
	}

	public MonetaryValue getPackagingPrice() {
		return packagingPrice;
	}

	/**
	 * Two items with no article number are equal when their internal ids match, and two with
	 * article numbers are equal when the numbers match; an item with a number never equals one
	 * without. E.g. ids 3 and 3 with no numbers are equal, but after one gets number "A" they are
	 * not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ItemToSell))
			return super.equals(obj);

		ItemToSell item = (ItemToSell) obj;
		if (item.getArticleNumber() == null && getArticleNumber() == null)
			return getInternalId().equals(item.getInternalId());
		if (item.getArticleNumber() != null && getArticleNumber() != null)
			return getArticleNumber().equals(item.getArticleNumber());
		return false;
	}

	/**
	 * Follows the same split as equals, so equal items hash alike; because setArticleNumber
	 * changes the hash, an item stored in a hash-based collection should get its number before
	 * being added.
	 */
	@Override
	public int hashCode() {
		if (getArticleNumber() != null)
			return getArticleNumber().hashCode();
		return getInternalId().hashCode();
	}

	public Object getInternalId() {
		return id;
	}

	public ListingTypeCodeType getListingType() {
		return listingType;
	}

	public MonetaryValue getAdditionalShippingPrice() {
		return additionalShippingPrice;
	}

	public void setAdditionalShippingPrice(MonetaryValue additionalShippingPrice) {
		this.additionalShippingPrice = additionalShippingPrice;
	}

	public boolean isBestOfferOptionActive() {
		return bestOfferOptionActive;
	}

	public void setBestOfferOptionActive(boolean bestOfferOptionActive) {
		this.bestOfferOptionActive = bestOfferOptionActive;
	}
}
