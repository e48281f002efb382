package de.bradevia.config;

import java.io.Serializable;

/**
 * A stock feedback comment. The id is a number as text; texts sort by it.
 */
public class FeedbackText implements Comparable<FeedbackText>, Serializable {

	private final String id;
	private String text;

	public FeedbackText(final String id, final String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	@Override
	public int compareTo(final FeedbackText other) {
		return Long.valueOf(id).compareTo(Long.valueOf(other.id));
	}

	/**
	 * The text itself, as combo boxes show it.
	 */
	@Override
	public String toString() {
		return getText();
	}
}
