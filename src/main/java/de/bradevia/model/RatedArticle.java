/*
 * Pairs a purchased article with an eBay comment type, POSITIVE by default, and an optional
 * comment text that starts empty. The constructor is package-private, so instances are created
 * only inside the model package.
 */
package de.bradevia.model;

import com.ebay.soap.eBLBaseComponents.CommentTypeCodeType;

public class RatedArticle {
    private CommentTypeCodeType rating =  CommentTypeCodeType.POSITIVE;
    /** Optionaler Freitextkommentar */
    private String commentText = "";
    private final PurchasedArticle article;

    RatedArticle(PurchasedArticle article) {
        this.article = article;
    }
    
    public CommentTypeCodeType getRating() {
        return rating;
    }

    public void setRating(CommentTypeCodeType rating) {
        this.rating = rating;
    }

    public PurchasedArticle getArticle() {
        return article;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }
}
