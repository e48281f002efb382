/*
 * Holds one feedback entry received for a sold article: who commented, the comment text, its eBay
 * comment type, and the article and transaction it refers to. Instances are filled through setters
 * and sorted by commenting user.
 */
package de.bradevia.model;

import com.ebay.soap.eBLBaseComponents.CommentTypeCodeType;

import de.bradevia.localization.ResourceProvider;

/**
 * Holds data on feedback on an article.
 * 
 */
public class Feedback implements Comparable<Feedback> {

	private String commentingUser;
	private String feedbackComment;
	/**
	 * Evaluated per instance at construction from the localized text, so an entry whose article
	 * name is never set shows that text instead of null.
	 */
	private String articlename = ResourceProvider.instance().getText(
			"TEXT_not_available_anymore");
	private CommentTypeCodeType feedbackType;
	private String articlenumber;
	private String transactionId;

	public String getCommentingUser() {
		return commentingUser;
	}

	public void setCommentingUser(String commentingUser) {
		this.commentingUser = commentingUser;
	}

	public String getFeedbackComment() {
		return feedbackComment;
	}

	public void setFeedbackComment(String feedbackComment) {
		this.feedbackComment = feedbackComment;
	}

	public String getArticlename() {
		return articlename;
	}

	public void setArticlename(String articlename) {
		this.articlename = articlename;
	}

	public CommentTypeCodeType getFeedbackType() {
		return feedbackType;
	}

	public void setFeedbackType(CommentTypeCodeType feedbackType) {
		this.feedbackType = feedbackType;
	}

	/**
	 * Orders alphabetically by commenting user name with String.compareTo; a null user on either
	 * side raises a NullPointerException.
	 */
	@Override
	public int compareTo(final Feedback feedback) {
		return getCommentingUser().compareTo(feedback.getCommentingUser());
	}

	/**
	 * set ebay generated identifier for an article
	 * 
	 * @param articlenumber
	 */
	public void setArticlenumber(String articlenumber) {
		this.articlenumber = articlenumber;
	}

	/**
	 * get ebay generated identifier for an article
	 * 
	 * @return
	 */
	public String getArticlenumber() {
		return articlenumber;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

}
