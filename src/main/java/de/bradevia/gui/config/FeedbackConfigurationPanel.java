/*
 * Edits the configuration's list of feedback texts. buildLayout places a separator, an add button
 * and a sub-panel, then fills the sub-panel. rebuildFeedbackTextPanel discards and recreates every
 * row from configuration.getFeedbackTexts() after each add or remove. Typing writes straight into
 * the matching FeedbackText object without a rebuild. Hiding the panel marks the configuration as
 * changed.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.FeedbackText;
import de.bradevia.gui.LimitedTextField;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;

import java.awt.event.ActionEvent;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXHyperlink;

public class FeedbackConfigurationPanel extends ConfigPanel
{
	private final JPanel feedbackTextPanel = new JPanel();
	private final AbstractButton addTextButton = new JButton(new AbstractAction(ResourceProvider.instance().getText(
			"TEXT_add_new_feedbacktext"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The value is "Text" plus a random int, which may be negative (e.g. "Text-42"), so
			// repeated presses differ unless the random numbers collide.
			configuration.addFeedbackText("Text" + new Random().nextInt());
			rebuildFeedbackTextPanel();
		}
	});

	public FeedbackConfigurationPanel(BradeviaConfiguration configuration)
	{
		super(configuration);
	}

	@Override
	protected void buildLayout()
	{
		// The separator and the text sub-panel span all three columns, while the button takes only
		// the first; the last content row is top-aligned and absorbs extra height.
		FormLayout layout = new FormLayout("pref, 7dlu, pref:grow", "7dlu, pref, 7dlu, pref, 7dlu, top:pref:grow, 7dlu");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		CellConstraints cc = new CellConstraints();

		builder.addSeparator("Bewertungstexte", cc.rcw(2, 1, 3));
		builder.add(addTextButton, cc.rc(4, 1));
		builder.add(feedbackTextPanel, cc.rcw(6, 1, 3));
		builder.setDefaultDialogBorder();
		rebuildFeedbackTextPanel();
	}

	/**
	 * Recreates one row per feedback text, with a remove link when more than one text exists.
	 */
	private void rebuildFeedbackTextPanel()
	{
		// Old rows must be cleared first, otherwise each rebuild would append a duplicate set of
		// rows.
		feedbackTextPanel.removeAll();

		// No rows are declared up front, because builder.append and nextLine add a row for each
		// text.
		FormLayout layout = new FormLayout("pref, 7dlu, pref", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, feedbackTextPanel);

		for (final FeedbackText text : configuration.getFeedbackTexts())
		{
			final JTextField textField = new LimitedTextField(40, BradeviaConstants.MAX_FEEDBACKTEXT_LENGTH);
			textField.setText(text.getText());
			textField.getDocument().addDocumentListener(new UpdaterDocumentListener()
			{
				@Override
				protected void updateOccured(String newText)
				{
					// Edits change the FeedbackText in place; the configuration is flagged only
					// later, in panelHidden.
					text.setText(newText);
				}
			});
			@SuppressWarnings("serial")
			JXHyperlink link = new JXHyperlink(new AbstractAction(ResourceProvider.instance().getText(
					"TEXT_remove_this_feedback_text"))
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					configuration.removeFeedbackText(text.getId());
					rebuildFeedbackTextPanel();
				}
			});

			builder.append(textField);
			// With a single text the row holds only its field, so the last remaining text cannot
			// be removed here.
			if (configuration.getFeedbackTexts().size() > 1)
			{
				builder.append(link);
			}
			builder.nextLine();
		}

		// Components were swapped on a panel that may already be showing, so layout and painting
		// must be refreshed.
		feedbackTextPanel.revalidate();
		feedbackTextPanel.repaint();
	}

	@Override
	protected void panelHidden()
	{
		configuration.setChanged();
	}

}
