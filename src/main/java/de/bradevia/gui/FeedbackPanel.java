/*
 * Builds a Swing panel for rating sold articles, with one collapsible task pane per buyer, sorted
 * by the buyer's eBay name. Each article gets a radio group (positive or leave later) and an
 * editable combo box of configured feedback texts. Every choice is written straight into the
 * article's RatedArticle, as a rating or a comment text. When the typed text is not already a
 * configured text, a link appears that adds it to the configuration and reloads the models of all
 * combo boxes. Those boxes and links are collected in two panel-wide lists, and a counter that
 * runs across all panes indexes the links.
 */
package de.bradevia.gui;

import com.ebay.soap.eBLBaseComponents.CommentTypeCodeType;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.FeedbackText;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.RatedArticle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXRadioGroup;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Panel zum Anzeigen von {@link FeedbackRatingCollection}-Elementen.
 */
public class FeedbackPanel extends JPanel {

  /** Alle Combo-Boxen mit Feedback-Texten. */
  private final Collection<JComboBox> allComboBoxes = new ArrayList<JComboBox>();
  /** Alle Links zum hinzufuegen von Feedback-Texten. */
  private final List<JXHyperlink> allAddFeedbackTextLinks = new ArrayList<JXHyperlink>();
  /** Gesamtliste der zu bewertenden Artikel. */
  private final List<FeedbackRatingCollection> feedbackRatings;
  /** Konfiguration fuer dieses Panel. */
  private final BradeviaConfiguration configuration;

  /**
   * Erstellt eine neues Panel.
   * 
   * @param feedbackRatings
   *          Die Liste der Bewertungen.
   */
  public FeedbackPanel(final List<FeedbackRatingCollection> feedbackRatings,
      final BradeviaConfiguration configuration) {
    super();

    this.configuration = configuration;
    this.feedbackRatings = feedbackRatings;
    buildLayout();
  }

  /**
   * Erstellt das Layout.
   */
  private void buildLayout() {
    final BorderLayout layout = new BorderLayout();
    setLayout(layout);

    final JXTaskPaneContainer container = new JXTaskPaneContainer();
    // The caller's list is sorted in place, so the caller sees the new order too.
    Collections.sort(feedbackRatings, new Comparator<FeedbackRatingCollection>() {

      @Override
      public int compare(final FeedbackRatingCollection first, final FeedbackRatingCollection second) {
        return first.getBuyer().getEbayName().compareTo(second.getBuyer().getEbayName());
      }
    });
    // The counter is shared by every buildPane call, so link indexes are unique across the whole
    // panel. They match positions in allAddFeedbackTextLinks: buyer A with two articles gets 0 and
    // 1, and buyer B's first article gets 2.
    final AtomicInteger nextIndex = new AtomicInteger(0);
    for (final FeedbackRatingCollection collection : feedbackRatings) {
      final JXTaskPane pane = buildPane(collection, nextIndex);
      container.add(pane);
      // A lone buyer's pane is shown expanded; with several buyers, every pane starts collapsed.
      if (feedbackRatings.size() == 1) {
        pane.setCollapsed(false);
      } else {
        pane.setCollapsed(true);
      }
    }
    add(new JScrollPane(container), BorderLayout.CENTER);
    setPreferredSize(new Dimension(800, 400));
  }

  /**
   * Erzeugt einen Panel fuer einen Kaeufer in dem die Artikel und
   * Bewertungs-Buttons enthalten sind.
   * 
   * @param collection
   *          Das Objekt welches den Kaeufer und die Objekte enthaelt.
   * @param nextIndex
   *          Naechster Index fuer die "Feedbacktext in Liste"-Links.
   * @return Einen JXTaskPane mit den entsprechenden Inhalten.
   */
  private JXTaskPane buildPane(final FeedbackRatingCollection collection,
      final AtomicInteger nextIndex) {
    final JXTaskPane pane = new JXTaskPane();
    // The title has the form "ebayName (addressName)", and String.valueOf turns a null eBay name
    // into "null".
    final String title =
        new StringBuilder(String.valueOf(collection.getBuyer().getEbayName())).append(" (")
            .append(collection.getBuyer().getAddress().getName()).append(")").toString();
    pane.setTitle(title);

    // Columns 1, 3, 5 and 7 are 7dlu gaps; column 2 grows and holds the label, the radio group and
    // the combo box, and column 4 holds the link.
    final FormLayout layout = new FormLayout("7dlu, pref:grow, 7dlu, pref, 7dlu, pref, 7dlu");
    final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    final CellConstraints cc = new CellConstraints();
    // i is the row offset of the current article. Each article appends nine rows, with its
    // components on the pref rows i+2, i+4, i+6 and i+8, so the second article starts at i=9 and
    // its name label sits on row 11.
    int i = 0;
    for (final RatedArticle articleRating : collection.getRatedArticles()) {
      final RowSpec[] rowSpecs =
          RowSpec.decodeSpecs("7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu");
      for (final RowSpec rowSpec : rowSpecs) {
        layout.appendRow(rowSpec);
      }

      final JLabel feedbacktextLabel = new JLabel("Bewertungstext");
      final JComboBox feedbackTextField =
          new JComboBox(configuration.getFeedbackTexts().toArray());
      feedbackTextField.setEditable(true);
      allComboBoxes.add(feedbackTextField);
      // The random preset is also stored on the article, so it carries a comment even if the user
      // never types.
      final FeedbackText feedbackText = configuration.getRandomFeedbackText();
      feedbackTextField.setSelectedItem(feedbackText);
      articleRating.setCommentText(feedbackText.getText());
      // The index is captured per article so the link action can find its own link in the shared
      // list later.
      final int index = nextIndex.getAndIncrement();
      final JXHyperlink actionAddToTexts =
          new JXHyperlink(
              new AbstractAction(ResourceProvider.instance().getText("TEXT_add_to_feedbacktexts")) {

                @Override
                public void actionPerformed(final ActionEvent event) {
                  // The text is trimmed and reselected, so the box shows exactly what was stored.
                  final String currentFeedbackText =
                      feedbackTextField.getSelectedItem().toString().trim();
                  feedbackTextField.setSelectedItem(currentFeedbackText);
                  final FeedbackText newFeedbackText =
                      configuration.addFeedbackText(currentFeedbackText);
                  // Only this article's link is hidden; links of other boxes with the same typed
                  // text stay visible.
                  allAddFeedbackTextLinks.get(index).setVisible(false);
                  // Every other box gets a fresh model holding the updated text list, and its
                  // previous selection is put back after the model swap.
                  for (final JComboBox box : allComboBoxes) {
                    final Object item = box.getSelectedItem();
                    // Other boxes whose selection already equals the new text keep their model.
                    if (box != feedbackTextField
                        && item.toString().equals(newFeedbackText.toString())) {
                      continue;
                    }
                    final DefaultComboBoxModel newModel =
                        new DefaultComboBoxModel(configuration.getFeedbackTexts().toArray());
                    box.setModel(newModel);
                    box.setSelectedItem(item);
                  }
                  FeedbackPanel.this.repaint();
                }
              });
      allAddFeedbackTextLinks.add(actionAddToTexts);
      // The link starts hidden because the preset text comes from the configured list.
      actionAddToTexts.setVisible(false);
      final Component editorComponent = feedbackTextField.getEditor().getEditorComponent();
      editorComponent.addKeyListener(new KeyAdapter() {

        @Override
        public void keyReleased(final KeyEvent event) {
          // The editor's current item is read on every key release, so the article's comment
          // follows the typing without the edit being committed first.
          final String currentFeedbackText = feedbackTextField.getEditor().getItem().toString();
          articleRating.setCommentText(currentFeedbackText);
          actionAddToTexts.setVisible(!feedbackTextExists(currentFeedbackText));
        }
      });

      final JRadioButton positiveButton = new JRadioButton(new AbstractAction("Positiv") {

        @Override
        public void actionPerformed(final ActionEvent e) {
          // Choosing positive shows the text controls again; the link reappears only if the
          // current text is not yet configured.
          articleRating.setRating(CommentTypeCodeType.POSITIVE);
          feedbackTextField.setVisible(true);
          actionAddToTexts.setVisible(!feedbackTextExists(feedbackTextField.getEditor().getItem()
              .toString()));
          feedbacktextLabel.setVisible(true);
        }
      });
      // Selecting the button in code fires no action event, so setRating is not called here.
      positiveButton.setSelected(true);
      final JRadioButton leaveLaterButton =
          new JRadioButton(new AbstractAction(ResourceProvider.instance().getText(
              "TEXT_leave_feedback_later")) {

            @Override
            public void actionPerformed(final ActionEvent e) {
              // A null rating marks the article as rated later; its text controls are hidden.
              articleRating.setRating(null);
              feedbackTextField.setVisible(false);
              actionAddToTexts.setVisible(false);
              feedbacktextLabel.setVisible(false);
            }
          });
      // The radio group makes the two buttons mutually exclusive.
      final JXRadioGroup radioGroup =
          new JXRadioGroup(new AbstractButton[] {positiveButton, leaveLaterButton});

      // The article line reads "name (articleNumber)".
      builder.addLabel(new StringBuilder(String.valueOf(articleRating.getArticle()
          .getArticleInformation().getName())).append(" (")
          .append(articleRating.getArticle().getArticlenumber()).append(")").toString(),
          cc.xy(2, i + 2));
      builder.add(radioGroup, cc.xyw(2, i + 4, 3));
      builder.add(feedbacktextLabel, cc.xyw(2, i + 6, 3));
      builder.add(feedbackTextField, cc.xy(2, i + 8));
      builder.add(actionAddToTexts, cc.xy(4, i + 8));
      i += rowSpecs.length;
    }

    pane.add(builder.getContainer());
    return pane;
  }

  /**
   * Matching uses exact String equality on the configured texts, so case and surrounding spaces
   * count: " good" is treated as new even when "good" exists. Trimming happens only when the link
   * is clicked.
   */
  private boolean feedbackTextExists(final String textAfterChange) {
    @SuppressWarnings("unchecked")
    final Collection<FeedbackText> select =
        CollectionUtils.select(configuration.getFeedbackTexts(), new Predicate() {

          @Override
          public boolean evaluate(final Object object) {
            return ((FeedbackText) object).getText().equals(textAfterChange);
          }
        });
    return !select.isEmpty();
  }

}
