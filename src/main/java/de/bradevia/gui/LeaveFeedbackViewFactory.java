/*
 * Builds a LeaveFeedbackView from the application controller and a list of rating collections,
 * passing along the receiver that later gets the rated articles.
 */
package de.bradevia.gui;

import de.bradevia.control.ApplicationController;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.RatedArticle;

import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public interface LeaveFeedbackViewFactory {

	public abstract LeaveFeedbackView createLeaveFeedbackView(ApplicationController applicationController,
			List<FeedbackRatingCollection> list, BackgroundWorkDisplayer.ResultReceiver<List<RatedArticle>> ratingListener);
	
}
