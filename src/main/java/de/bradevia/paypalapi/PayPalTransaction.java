/*
 * Holds one PayPal transaction as a mutable bean with a fixed transaction ID, plus nested enums
 * that turn PayPal's text status and type into constants. The ID is set only at construction.
 * Amounts, timestamp, payer data, buyer ID, status and type are filled in later through setters
 * and stay null until set. Each parse method strips all whitespace before matching, and returns
 * Unknown with a logged warning instead of throwing.
 */
package de.bradevia.paypalapi;

import de.bradevia.model.MonetaryValue;

import java.util.Date;

import org.apache.commons.logging.LogFactory;

public class PayPalTransaction {



	public static enum PaypalTransactionStatus {
		Completed, Unclaimed, Canceled, Unknown;

		/**
		 * Matching stays case-sensitive after whitespace removal, so "completed" yields Unknown
		 * rather than Completed.
		 */
		public static PaypalTransactionStatus parse(String s) {	
			try {
				return PaypalTransactionStatus.valueOf(s.replaceAll("\\s+", ""));
			} catch (IllegalArgumentException e) {

				LogFactory.getLog(PaypalTransactionStatus.class).warn("unknown transaction status:" + s);
				return Unknown;
			}
		}
	};

	public static enum PaypalTransactionType {
		Payment, CanceledPayment, Transfer, Unknown;
		public static PaypalTransactionType parse(String s) {
			try {
				// "Canceled Payment" becomes CanceledPayment here. A null input throws
				// NullPointerException, because only IllegalArgumentException is caught.
				return PaypalTransactionType.valueOf(s.replaceAll("\\s+", ""));
			} catch (IllegalArgumentException e) {

				LogFactory.getLog(PaypalTransactionType.class).warn("unknown transaction type:" + s);
				return Unknown;
			}

		}
	};
	
	private MonetaryValue grossValue;

	private MonetaryValue netValue;

	private MonetaryValue feeValue;

	private Date timestamp;

	private String payeremail;
	private String payername;
	
	private String buyerId;

	public String getPayername() {
		return payername;
	}

	public void setPayername(String payername) {
		this.payername = payername;
	}

	/**
	 * Final and assigned only by the constructor, so it stays the transaction's identity while all
	 * other fields change.
	 */
	final private String transactionID;
	private PaypalTransactionStatus status;
	private PaypalTransactionType type;

	public PayPalTransaction(String transactionID) {
		this.transactionID = transactionID;
	}

	public MonetaryValue getGrossValue() {
		return grossValue;
	}

	public void setGrossValue(MonetaryValue grossValue) {
		this.grossValue = grossValue;
	}



	public MonetaryValue getNetValue() {
		return netValue;
	}

	public void setNetValue(MonetaryValue netValue) {
		this.netValue = netValue;
	}

	public MonetaryValue getFeeValue() {
		return feeValue;
	}

	public void setFeeValue(MonetaryValue feeValue) {
		this.feeValue = feeValue;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}




	public String getPayeremail() {
		return payeremail;
	}

	public void setPayeremail(String payeremail) {
		this.payeremail = payeremail;
	}

	public PaypalTransactionStatus getStatus() {
		return status;
	}

	public void setStatus(PaypalTransactionStatus status) {
		this.status = status;
	}

	public PaypalTransactionType getType() {
		return type;
	}

	public void setType(PaypalTransactionType type) {
		this.type = type;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getBuyerId() {
		return buyerId;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}
	

}
