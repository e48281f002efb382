package de.bradevia.config;

import de.bradevia.BradeviaConstants;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.PurchasedArticle;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Nulltoolkit;

/**
 * Dieses Objekt repräsentiert ein Provisionsmodell.
 * 
 */
public class CommissionModel implements Comparable<CommissionModel>, Persistent {
	private String name;

	private final ComissionRangeList commissionsOnStartPrice = new ComissionRangeList();

	private final ComissionRangeList commissionsOnSoldPrice = new ComissionRangeList();

	CommissionModel(String name) {
		assert name != null : "Provisionsmodell: Name darf nicht null sein";
		this.name = name;
		// New ranges start at a percentage of 0.10. Only the start-price list is reset to 0 here.
		// A fresh model therefore charges nothing on the start price and 10% on the sold price.
		getCommissionsOnStartPrice().getList().get(0).setPercentage(0);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return Die Provisionen auf den Startpreis, nach Preisklassen sortiert.
	 */
	public ComissionRangeList getCommissionsOnStartPrice() {
		return commissionsOnStartPrice;
	}

	/**
	 * @return Die Provisionen auf den Verkaufspreis, nach Preisklassen
	 *         sortiert.
	 */
	public ComissionRangeList getCommissionsOnSoldPrice() {
		return commissionsOnSoldPrice;
	}

	/**
	 * Errechnet die Provision für die übergebene Rechnung. Berücksichtigt
	 * Startpreis- und Verkaufspreisprovision. Ereichen Endpreis und Startpreis
	 * verschiedene Provisionsklassen, wird für beide eine Provision berechnet,
	 * beide werden aufsummiert.
	 * 
	 * @param purchasedArticle
	 *            Die Rechnung, für die Provisionen berechnet werden sollen
	 * @return Die Gesamtprovision
	 */
	public MonetaryValue calculateCommission(PurchasedArticle purchasedArticle) {
		return new MonetaryValue(calculateCommissionDouble(purchasedArticle));
	}

	/**
	 * Errechnet die Provision für die übergebene Rechnung. Berücksichtigt
	 * Startpreis- und Verkaufspreisprovision. Ereichen Endpreis und Startpreis
	 * verschiedene Provisionsklassen, wird für beide eine Provision berechnet,
	 * beide werden aufsummiert.
	 * 
	 * @param purchasedArticle
	 *            Die Rechnung, für die Provisionen berechnet werden sollen
	 * @return Die Gesamtprovision als Double-Wert (bietet mehr
	 *         Genauigkeitsreserven!)
	 */
	public double calculateCommissionDouble(PurchasedArticle purchasedArticle) {
		// The two keys pair each price of the article with its own range list. Both results go
		// into one total, so the HashMap iteration order does not change the sum.
		double commission = 0;
		Map<String, MonetaryValue> amountsByName = new HashMap<String, MonetaryValue>();
		Map<String, List<CommissionRange>> rangesByName = new HashMap<String, List<CommissionRange>>();

		// Preis-Provisionsmodelle mit den dazu passenden Beträgen verknüpfen:
		rangesByName.put("startprice", getCommissionsOnStartPrice().getList());
		rangesByName.put("soldprice", getCommissionsOnSoldPrice().getList());
		amountsByName.put("startprice", purchasedArticle.getStartPrice());
		amountsByName.put("soldprice", purchasedArticle.getSoldPrice());

		for (String commissionRangeName : amountsByName.keySet()) {
			for (CommissionRange commissionRange : rangesByName.get(commissionRangeName)) {
				MonetaryValue value = amountsByName.get(commissionRangeName);
				// Ranges in a list are disjoint, so each price matches at most one range per list.
				// A price that falls into no range adds nothing.
				if (commissionRange.contains(value)) {
					double commissionPerBuy = 0;
					if (commissionRange.getFixedPriceModel() != null) {
						// Preisklasse ist als Festpreis modelliert:
						// Festpreis	: Provisionssatz * Menge
						// Prozentual	: -> Gesamtbetrag * Provisionssatz
						commissionPerBuy = commissionRange.getFixedPriceModel().getFixedPrice()
								.doubleValue()
								* purchasedArticle.getAmount();
						// The lower of the fixed part and the percentage cap is charged. Example:
						// fixed price 0.50, amount 3, price 2.00 and cap 0.10 give a fixed part of
						// 1.50 and a cap of 2.00 * 3 * 0.10 = 0.60, so 0.60 is charged. At a price
						// of 40.00 the cap is 12.00, so the 1.50 stays.
						double maxPercentageCommission = MonetaryValue.multiply(value, purchasedArticle.getAmount())
								.doubleValue()
								* commissionRange.getFixedPriceModel().getMaxPercentage();
						if (maxPercentageCommission < commissionPerBuy) {
							commissionPerBuy = maxPercentageCommission;
						}
					} else {
						// Preisklasse ist prozentual modelliert:
						commissionPerBuy = commissionPerBuy
								+ (MonetaryValue.multiply(value, purchasedArticle.getAmount()).doubleValue() * commissionRange.getPercentage());
					}

					// In the percentage branch commissionPerBuy starts at 0, so it is simply total
					// times percentage, e.g. 2.00 * 3 * 0.10 = 0.60.
					commission = commission + commissionPerBuy;
				}
			}
		}
		return commission;
	}

	/**
	 * Übernimmt die Preisklassen des übergebenen Provisionsmodells.
	 */
	void copyFrom(CommissionModel aCommissionModel) {
		// data is filled directly because getList() is read-only. Each CommissionRange is
		// copied, so a later setPercentage on one model does not show in the other. The source
		// lists are already sorted and gap-free, so no sort or limit update follows.
		getCommissionsOnSoldPrice().clear();
		getCommissionsOnStartPrice().clear();
		for (CommissionRange range : aCommissionModel.getCommissionsOnSoldPrice().data) {
			getCommissionsOnSoldPrice().data.add(copyOf(range));
		}
		for (CommissionRange range : aCommissionModel.getCommissionsOnStartPrice().data) {
			getCommissionsOnStartPrice().data.add(copyOf(range));
		}
	}

	private static CommissionRange copyOf(CommissionRange range) {
		CommissionRange copy = new CommissionRange(range.begin, range.end);
		copy.percentage = range.percentage;
		copy.fixedPriceModel = range.fixedPriceModel;
		return copy;
	}

	/**
	 * Allgemeiner Operator
	 */
	@Override
	public boolean equals(Object obj) {
		// Models are equal by name alone, matching compareTo. Range contents play no part.
		if (!(obj instanceof CommissionModel)) {
			return super.equals(obj);
		} else {
			CommissionModel other = (CommissionModel) obj;
			return getName().equals(other.getName());
		}
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * @return Alle Informationen über diese Klasse als String. Übersichtliche
	 *         Aufbereitung für Endanwender.
	 */
	public String toElaborateString() {
		StringBuilder sb = new StringBuilder();
		// The sold-price section comes before the start-price one. A section is left out when all
		// its ranges have percentage 0 and no fixed price.
		if (getCommissionsOnSoldPrice().hasPercentagesGreaterZero()) {
			sb.append(ResourceProvider.instance().getText(
					"TEXT_commission_ranges_on_sold_price")
					+ ":" + BradeviaConstants.NEWLINE);
			for (CommissionRange commissionRange : getCommissionsOnSoldPrice().getList()) {
				sb.append("    Ab "
						+ commissionRange.getBegin().toCurrencyString() + ": ");
				// The fixed-price check must come first. percentage is null while a fixed price
				// model is set, and getPercentage() would then throw on unboxing.
				if (commissionRange.getFixedPriceModel() == null) {
					sb.append(NumberFormat.getPercentInstance().format(
							commissionRange.getPercentage()));
				} else {
					sb.append(commissionRange.getFixedPriceModel().getFixedPrice()
							.toCurrencyString());
					sb.append(", maximal ");
					sb.append(NumberFormat.getPercentInstance().format(
							commissionRange.getFixedPriceModel().getMaxPercentage()));
				}
				sb.append(BradeviaConstants.NEWLINE);
			}
		}
		if (getCommissionsOnStartPrice().hasPercentagesGreaterZero()) {
			sb.append(ResourceProvider.instance().getText(
					"TEXT_commission_ranges_on_start_price")
					+ ":" + BradeviaConstants.NEWLINE);
			for (CommissionRange commissionRange : getCommissionsOnStartPrice().getList()) {
				sb.append("    Ab "
						+ commissionRange.getBegin().toCurrencyString() + ": ");
				// Checked in the same order as above, for the same reason.
				if (commissionRange.getFixedPriceModel() == null) {
					sb.append(NumberFormat.getPercentInstance().format(
							commissionRange.getPercentage()));
				} else {
					sb.append(commissionRange.getFixedPriceModel().getFixedPrice()
							.toCurrencyString());
					sb.append(", maximal ");
					sb.append(NumberFormat.getPercentInstance().format(
							commissionRange.getFixedPriceModel().getMaxPercentage()));
				}
				sb.append(BradeviaConstants.NEWLINE);
			}
		}
		return sb.toString();
	}

	/**
	 * Allgemeiner Operator.
	 */
	@Override
	public int compareTo(CommissionModel o) {
		// Uses case-sensitive String order of the names. A null name throws NullPointerException.
		return getName().compareTo(o.getName());
	}

	/**
	 * Liste von {@link CommissionModel.CommissionRange}-Objekten.
	 * <p>
	 * Diese Klasse repräsentiert eine Liste von {@link CommissionRange}-Objekten
	 * in der alle {@link CommissionRange}-Objekte disjunkt sind und die ganzen
	 * Zahlen zwischen 0 und unendlich umfassen.
	 */
	public static class ComissionRangeList implements Serializable {
		/**
		 * Wird nach jedem Einfügen nach Startwert sortiert.
		 */
		private final List<CommissionRange> data = new ArrayList<CommissionRange>();

		/**
		 * Erstellt eine neue Liste mit einer Preisspanne, die bei 0 beginnt und
		 * deren Endwert unendlich ist.
		 */
		public ComissionRangeList() {
			// Starts with one open-ended range from ZERO, so every value from ZERO upwards is
			// covered from the start.
			addRange(MonetaryValue.ZERO);
		}

		/**
		 * Fügt eine neue Preisspanne in der Liste ein. Splittet die bestehende
		 * Preisspanne, der begin des übergebenen Wertes noch nicht enthalten
		 * ist.
		 * 
		 * @param begin
		 *            Startwert der neuen Preisspanne
		 * @return Die neue Spanne
		 */
		public CommissionRange addRange(MonetaryValue begin) {
			// Keeps the list sorted, disjoint and without gaps. Example: from [0 - null], adding
			// 10 cuts the old range to [0 - 9] and adds [10 - null]. Adding 5 then cuts [0 - 9] to
			// [0 - 4] and adds [5 - 9].
			assert begin != null : "Der Startwert muss gesetzt sein.";
			MonetaryValue end = null;
			int pos = 0;
			int size = data.size();
			CommissionRange lastRange = null;
			for (CommissionRange range : data) {
				if (begin.equals(range.begin)) {
					throw new IllegalArgumentException("Wert " + begin
							+ " ist schon enthalten.");
				}
				// The first range with a larger begin bounds the new one, which ends one
				// MonetaryValue.ONE below that begin. The range before it is cut to end just below
				// the new begin.
				if (begin.lessThan(range.begin)) {
					end = range.begin;
					// Größere Spanne endet 1 BC ("kleinste Spanne") vor dieser:
					if (lastRange != null) {
						lastRange.end = MonetaryValue
								.subtract(begin, MonetaryValue.ONE);
					}
					break;
				}
				end = range.end;
				lastRange = range;
				// The begin lies beyond the last range. That range is cut, and its old end, which
				// may be null, passes to the new range.
				if (pos == size - 1) {
					range.end = MonetaryValue
							.subtract(begin, MonetaryValue.ONE);
				}
				pos++;
			}
			CommissionRange newRange;
			// end stays null only when the list is empty or the new range becomes the last one. In
			// both cases the new range is open upwards.
			if (end == null) {
				newRange = new CommissionRange(begin, end);
			} else {
				// Spanne endet 1 BC ("kleinste Spanne") vor der nächst-größeren
				// (diese gehört nicht mehr zu ihrem Intervall!!)
				newRange = new CommissionRange(begin, MonetaryValue.subtract(
						end, MonetaryValue.ONE));
			}
			assert newRange != null : "Der neue Provisionssatz konnte nicht erzeugt werden.";
			data.add(newRange);
			// Limits must already be cut before this sort, because compareTo throws
			// IllegalArgumentException on overlapping ranges.
			Collections.sort(data);
			return newRange;
		}

		/**
		 * Entfernt die angegebene Spanne aus der Liste von möglichen Spannen
		 * und stellt die Kontinuität der Spannen (kein "Loch")sicher.
		 * 
		 * @param rangeToRemove
		 *            Die zu entfernende Spanne
		 */
		public void removeRange(CommissionRange rangeToRemove) {
			// Removes by equals. updateRangeLimits then stretches the predecessor over the removed
			// interval. Removing the range at ZERO is not blocked here; values below the next
			// begin then fall into no range.
			data.remove(rangeToRemove);
			updateRangeLimits();
		}

		/**
		 * Setzt die Endwerte aller Spannen anhand der Startwerte der jeweils
		 * nächsten Spanne neu.
		 */
		private void updateRangeLimits() {
			// Relies on data being sorted by begin. The last range always gets an open end.
			for (int i = 0; i < data.size(); i++) {
				CommissionRange range = data.get(i);
				CommissionRange next = null;
				if (i < data.size() - 1) {
					next = data.get(i + 1);
				}
				if (next == null) {
					range.end = null;
				} else {
					range.end = MonetaryValue.subtract(next.getBegin(),
							MonetaryValue.ONE);
				}
			}
		}

		/**
		 * @return Nicht verändebare Liste aller vorhandenen Preisspannen.
		 */
		public List<CommissionRange> getList() {
			// A read-only view on the live list. It shows later changes, and the range objects in
			// it stay mutable.
			return Collections.unmodifiableList(data);
		}

		/**
		 * Löscht alle Daten, setzt diese Liste zurück.
		 */
		public void clear() {
			// Leaves the list without any range, not even the one at ZERO, until ranges are added
			// again.
			data.clear();
		}

		/**
		 * Allgemeiner Operator
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ComissionRangeList)) {
				return super.equals(obj);
			} else {
				// Lists are equal when their ranges are equal element by element, in the same
				// order.
				return data.equals(((ComissionRangeList) obj).data);
			}
		}

		/**
		 * @return Ob diese Liste mindenstens eine Preisklasse mit einem
		 *         Provisionssatz > 0 oder einem Festpreis enthält.
		 */
		public boolean hasPercentagesGreaterZero() {
			for (CommissionRange range : getList()) {
				// The fixed-price test comes first, so getPercentage() is never called on a null
				// percentage. Any fixed price counts, even a zero one.
				if (range.getFixedPriceModel() != null || range.getPercentage() > 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Setzt den Startwert einer Provisionsklasse. Nicht ohne Weiteres
		 * möglich, da es immer einen Provisionssatz geben muss, der bei 0
		 * Cents beginnt.
		 * <p>
		 * Wenn der als Parameter übergebene Wert schon identisch mit dem
		 * Startwert des übergebenen Bereiches ist, hat der Aufruf dieser
		 * Methode keine Wirkung.
		 * <p>
		 * <b>Achtung:</b> Wenn das übergebene Objekt noch nicht Bestandteil
		 * dieser Liste ist, wird eine {@link IllegalArgumentException}
		 * geworfen!
		 * 
		 * @param thisRange
		 *            Eine Preisklasse. <b>Muss</b> bereits Bestandteil dieser
		 *            Liste sein.
		 * @param newStart
		 *            Der neue Startwert der Preisklasse. Existiert dieser
		 *            bereits in einer anderen Preisklasse, wird eine
		 *            {@link IllegalArgumentException} geworfen.
		 */
		public void setRangeBegin(CommissionRange thisRange,
				MonetaryValue newStart) {
			// Returns before any other check, even when thisRange is not in this list.
			if (thisRange.getBegin().equals(newStart)) {
				return;
			}
			// The range at ZERO keeps the list covering values from ZERO, so it cannot move.
			if (MonetaryValue.ZERO.equals(thisRange.getBegin())) {
				throw new IllegalArgumentException(
						"Es muss einen Provisionssatz geben, der bei "
								+ MonetaryValue.ZERO.toCurrencyString()
								+ " beginnt.");
			} else if (hasRangeWithBegin(newStart)) {
				throw new IllegalArgumentException("Wert " + newStart
						+ " existiert bereits");
			} else if (!data.contains(thisRange)) {
				throw new IllegalArgumentException(MessageFormat.format(
						ResourceProvider.instance().getText(
								"TEXT_commission_range_not_in_model"),
						thisRange));
			} else {
				// Bestehende Preisklasse löschen und neue Klasse einfügen
				// (addRange splittet Klassen). Die gelöschte Klasse wird für
				// die Wieder-Erstellung benötigt!
				removeRange(thisRange);
				// removeRange merged the interval of thisRange into its predecessor. addRange
				// splits it again at newStart and creates a new range with the default percentage.
				CommissionRange addedRange = addRange(newStart);
				// Danach wird die gelöschte Klasse wieder erstellt:
				thisRange.begin = newStart;
				thisRange.end = addedRange.end;
				data.set(data.indexOf(addedRange), thisRange);
			}
		}

		/**
		 * Bestimmt ob eine Preisspanne in der Liste schon welche mit diesem
		 * Startwert vorhanden ist.
		 * 
		 * @param begin
		 *            Startwert der potentiellen neuen Preisspanne
		 * @return <code>true</code>, wenn eine Preisspanne mit diesem Startwert
		 *         bereits vorhanden ist, ansonsten <code>false</code>.
		 */
		private boolean hasRangeWithBegin(MonetaryValue begin) {
			for (CommissionRange range : data) {
				if (range.getBegin().equals(begin)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Diese Klasse repräsentiert eine Spanne von Preisen (begin und end
	 * inklusive), für die ein Provisionssatz gilt.
	 */
	public static class CommissionRange implements Comparable<CommissionRange>,
			Serializable {
		/**
		 * Inclusive lower limit.
		 */
		private MonetaryValue begin;

		/**
		 * Inclusive upper limit. Null means no upper limit.
		 */
		private MonetaryValue end;

		/**
		 * A fraction, where 0.10 means 10%. It is null while setFixedPriceModel was the last
		 * setter called.
		 */
		private Double percentage = 0.10;
		
		private FixedPriceModel fixedPriceModel;

		CommissionRange(MonetaryValue rangeBegin, MonetaryValue rangeEnd) {
			assert rangeBegin != null : "Die Preisspanne muss einen Startwert haben";
			// An end equal to begin is allowed and gives a range holding a single value.
			if (rangeEnd != null && rangeEnd.lessThan(rangeBegin)) {
				throw new IllegalArgumentException(MessageFormat.format(
						"Ende ({0}) darf nicht kleiner als Beginn ({1}) sein",
						rangeEnd, rangeBegin));
			}
			begin = rangeBegin;
			end = rangeEnd;
		}

		/**
		 * Vergleicht die Spannen nach ihrem Startwert. Überschneiden sich die
		 * Spannen, wird eine {@link IllegalArgumentException} geworfen.
		 */
		@Override
		public int compareTo(CommissionRange anotherRange) {
			// These overlap checks make Collections.sort in addRange fail on overlapping ranges.
			// Two open-ended ranges always overlap.
			String message = MessageFormat.format(ResourceProvider.instance().getText(
					"TEXT_commission_ranges_must_not_overlap"), this, anotherRange);
			if (end != null && anotherRange.end != null) {
				if (!begin.greaterThan(anotherRange.end)
						&& !anotherRange.begin.greaterThan(end)) {
					throw new IllegalArgumentException(message);
				}
			} else if (end == null && anotherRange.end == null) {
				throw new IllegalArgumentException(message);
			} else if (end == null) {
				if (begin.lessThan(anotherRange.end)) {
					throw new IllegalArgumentException(message);
				}
			} else if (anotherRange.end == null
					&& anotherRange.begin.lessThan(end)) {
				throw new IllegalArgumentException(message);
			}
			return begin.compareTo(anotherRange.begin);
		}

		/**
		 * Allgemeiner Operator.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CommissionRange)) {
				return super.equals(obj);
			} else {
				CommissionRange other = (CommissionRange) obj;
				if (!begin.equals(other.begin)) {
					return false;
				}
				if (!Nulltoolkit.equals(end, other.end)) {
					return false;
				}
				if (!Nulltoolkit.equals(fixedPriceModel, other.fixedPriceModel)) {
					return false;
				}
				if (fixedPriceModel == null) {
					// Prozentsätze nur vergleichen, wenn keine Festpreise benutzt werden:
					if (!Nulltoolkit.equals(percentage, other.percentage)) {
						return false;
					}
				}
				return true;
			}
		}

		/**
		 * Bestimmt, ob ein bestimmter Wert in diese Preisklasse fällt.
		 * 
		 * @param value
		 *            Der zu prüfende Wert
		 * @return <code>true</code>, wenn der Wert in diesem Intervall liegt,
		 *         ansonsten <code>false</code>.
		 */
		public boolean contains(MonetaryValue value) {
			// Both limits are inclusive: [10 - 19] holds 10 and 19 but not 20. A null end has no
			// upper limit.
			return !(value.lessThan(begin) || (end != null && end
					.lessThan(value)));
		}

		@Override
		public String toString() {
			return begin + " - " + end;
		}

		public MonetaryValue getBegin() {
			return begin;
		}

		public MonetaryValue getEnd() {
			return end;
		}

		/**
		 * Unboxes percentage, so this throws NullPointerException while a fixed price model is
		 * set. Check getFixedPriceModel() first.
		 */
		public double getPercentage() {
			return percentage;
		}

		public void setPercentage(double percentage) {
			// A fraction from 0 to 1, not 0 to 100, and checked only when assertions are enabled.
			// Clearing the fixed price switches the range back to percentage mode.
			assert (0 <= percentage && 1 >= percentage) : "Der Prozentsatz muss zwischen 0 und 100 liegen.";
			this.percentage = percentage;
			fixedPriceModel = null;
		}
		
		public FixedPriceModel getFixedPriceModel() {
			return fixedPriceModel;
		}

		public void setFixedPriceModel(FixedPriceModel fixedPriceModel) {
			// Passing null leaves neither mode set, so getPercentage() throws until setPercentage
			// is called.
			this.fixedPriceModel = fixedPriceModel;
			// Nicht noch expliziten Zugriff auf percentage...
			percentage = null;
		}

		/**
		 * <i>Beispiel:</i><br />
		 * Festpreis im Wert von 50 Cents und ein maximaler Prozentsatz von 10%
		 * bedeutet, dass 10% des Gesamtpreises (1 Euro) als Provision erhoben
		 * werden. Kostete ein Artikel 40 Euro, wird der Festpreis
		 * erhoben.
		 */
		static public class FixedPriceModel implements Serializable {
			private final MonetaryValue fixedPrice; 
			
			private final double maxPercentage;
			
			public FixedPriceModel(MonetaryValue fixedPrice, double maxPercentage) {
				if (fixedPrice == null) {
					throw new IllegalArgumentException("Der Festpreis darf nicht leer sein.");
				}
				// A fraction from 0 to 1, checked only when assertions are enabled.
				assert (0 <= maxPercentage && 1 >= maxPercentage) : "Der maximale Prozentsatz muss zwischen 0 und 100 liegen.";
				this.fixedPrice = fixedPrice;
				this.maxPercentage = maxPercentage;
			}
			
			public MonetaryValue getFixedPrice() {
				return fixedPrice;
			}
			
			public double getMaxPercentage() {
				return maxPercentage;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof FixedPriceModel)) {
					return super.equals(obj);
				} else {
					FixedPriceModel other = (FixedPriceModel) obj;
					// maxPercentage is compared as an exact double.
					if (fixedPrice.equals(other.fixedPrice) && maxPercentage == other.maxPercentage) {
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * There is no null check. The name drives equals, compareTo and toString, so renaming changes
	 * how the model compares and sorts.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
