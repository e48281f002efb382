/*
 * A modal dialog that shows a FeedbackPanel for the given rating collections, with a single button
 * that submits them through the controller and then closes. Guice injects the controller, while
 * the feedback list and the result callback are assisted arguments supplied by whoever creates the
 * view. The dialog title and the button label are both taken from the localized name of the
 * configuration's initial autoleavefeedbackST state. Clicking the button forwards the current
 * user's eBay account, the collections and the callback to controller.leaveFeedback, and then
 * disposes the dialog.
 */
package de.bradevia.gui;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.RatedArticle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Default implementation for a feedback leaving dialog.
 */
public class DefaultLeaveFeedbackView extends JDialog implements LeaveFeedbackView
{

	/**
	 * Constructor.
	 *
	 * @param controller
	 * @param feedbackToLeave
	 * @param feedbackGivenCallback
	 */
	@Inject
	DefaultLeaveFeedbackView(final ApplicationController controller,
			@Assisted final List<FeedbackRatingCollection> feedbackToLeave,
			@Assisted final BackgroundWorkDisplayer.ResultReceiver<List<RatedArticle>> feedbackGivenCallback)
	{
		// The final true makes the dialog modal, so setVisible in showView blocks until the dialog
		// is disposed.
		super( controller.getMainView().getFrame(), controller.getConfiguration().getInitialState()
				.getAutoleavefeedbackST().getLocalizedName(), true );

		// This is the same localized name as the title, reused here as the text of the submit
		// button.
		final String localizedName = controller.getConfiguration().getInitialState().getAutoleavefeedbackST()
				.getLocalizedName();

		final FeedbackPanel feedbackPanel = new FeedbackPanel( feedbackToLeave, controller.getConfiguration() );

		final JPanel centerPanel = new JPanel( new BorderLayout( 10, 10 ) );
		centerPanel.add( feedbackPanel, BorderLayout.CENTER );

		// Button bar at the bottom
		final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
		final AbstractAction closeAction = new AbstractAction( localizedName )
		{
			public void actionPerformed(final ActionEvent e)
			{
				// The eBay account is looked up for whoever is the current user at click time, not
				// at construction. The callback is passed on to the controller instead of being
				// called here.
				controller.leaveFeedback( controller.getConfiguration().getEbayUser(
						controller.getConfiguration().getCurrentUser() ), feedbackToLeave, feedbackGivenCallback );
				// The dialog is disposed only after leaveFeedback returns, which also ends the
				// blocking setVisible call in showView.
				dispose();
			}
		};
		final JButton closeButton = new JButton( closeAction );
		buttons.add( closeButton );

		centerPanel.add( buttons, BorderLayout.SOUTH );

		// build layout
		final FormLayout layout = new FormLayout( "fill:pref:grow", //$NON-NLS-1$
				"fill:pref:grow"); //$NON-NLS-1$
		final DefaultFormBuilder builder = new DefaultFormBuilder( layout );
		// This wraps the content in the standard dialog border before the panel is added to the
		// dialog.
		builder.setDefaultDialogBorder();
		builder.append( centerPanel );

		add( builder.getPanel() );

		// close on escape key
		BradeviaUtil.addEscapeKeyMapping( this );

		// Packing before positioning means the final size is known when the dialog is centered
		// over the main frame.
		pack();
		setLocationRelativeTo( controller.getMainView().getFrame() );

		// Focusing the button lets the user submit with the keyboard straight away.
		closeButton.requestFocus();
	}

	/**
	 * Because the dialog is modal, this call returns only after the dialog is closed.
	 */
	public void showView()
	{
		setVisible( true );
	}

}
