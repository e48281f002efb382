/*
 * A feedback view that is displayed with a single showView call.
 */
package de.bradevia.gui;

public interface LeaveFeedbackView {

	public abstract void showView();

}
