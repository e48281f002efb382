/*
 * Builds a configuration panel that edits every commission model of a BradeviaConfiguration as a
 * collapsible task pane, with one table of commission ranges on sold price and one on start price.
 * Edits are written straight into the model objects, and configuration.setChanged() is called in
 * most write paths. Any structural change (adding or removing a model or range, or a range begin
 * that reorders the list) discards the whole component tree and rebuilds it through
 * buildLayoutWithFocus. During a rebuild, buildRangePanel records the begin field of the range to
 * focus in the shared focusComponent field, and the rebuild focuses that field at its end.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.CommissionModel;
import de.bradevia.config.CommissionModel.CommissionRange.FixedPriceModel;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.MonetaryValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.Document;

import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.gui.image.ImageHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class CommissionModelConfigPanel extends ConfigPanel {

    /**
     * Set by buildRangePanel while a rebuild is running and read once that rebuild finishes; it is
     * reset at the start of each rebuild so that a focus target from an earlier build is never
     * reused.
     */
    private Component focusComponent = null;

    /**
     * The first entry in each range's type combo; when it is selected, the range is stored as a
     * percentage rather than as a fixed price.
     */
    private static final String percentChoice = "Prozent";

    /**
     * The combo shows this entry through Currency.toString, which is the ISO code of the default
     * locale's currency; when it is selected, the range uses a FixedPriceModel.
     */
    private static final Currency currencyChoice = Currency
            .getInstance(Locale.getDefault());

    public CommissionModelConfigPanel(BradeviaConfiguration configuration) {
        super(configuration);
    }

    protected void buildLayout() {
        buildLayoutWithFocus(null);
    }

    /**
     * Passing null focuses nothing; passing a range focuses its begin field if that range appears
     * in any range panel.
     */
    private void buildLayoutWithFocus(
            CommissionModel.CommissionRange focusRange) {
        focusComponent = null;

        // Clears the previous tree first, because every rebuild creates all components and
        // listeners from scratch.
        removeAll();
        setLayout(new BorderLayout());

        JXTaskPaneContainer tpc = new JXTaskPaneContainer();

        List<CommissionModel> commissionModels = new ArrayList<CommissionModel>(
                configuration.getCommissionModels());

        // Sorts a copy so that the configuration's own collection is left untouched; panes appear
        // in CommissionModel's natural order.
        Collections.sort(commissionModels);

        for (final CommissionModel commissionmodel : commissionModels) {
            JXTaskPane taskpane = buildTaskPane(commissionmodel, focusRange);
            tpc.add(taskpane);
        }
        // button to provide new commissionmodels
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JButton addNewModelButton = new JButton(new AbstractAction(
                ResourceProvider.instance().getText("TEXT_add_new_commission_model")) {
            public void actionPerformed(ActionEvent e) {
                String newName;
                // Draws random names until one is unused, so a new model never shares its name
                // with an existing one.
                do {
                    newName = "Modell" + new Random().nextInt(1000);
                } while (isModelNameUsed(newName));
                // The returned model is ignored; buildLayout then redraws from whatever the
                // configuration now holds.
                configuration.getCommissionModel(newName);
                buildLayout();
            }
        });

        buttonPanel.add(addNewModelButton);

        // add components to parent container
        add(buttonPanel, BorderLayout.NORTH);
        add(new JScrollPane(tpc), BorderLayout.CENTER);

        // Needed after removeAll/add so that Swing lays out the replaced children again.
        revalidate();
        if (focusComponent != null) {
            focusComponent.requestFocus();
        }
    }

    /**
     * Called once when the pane is built and again after each rename, so the delete link and its
     * tooltip always show the current model name.
     */
    private void refreshActionText(final CommissionModel currentModel,
            AbstractAction deleteAction) {
        deleteAction.putValue(Action.NAME, MessageFormat.format(ResourceProvider.instance()
                .getText("TEXT_Delete_commissionmodel_x"), currentModel.getName()));
        deleteAction.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(ResourceProvider
                .instance().getText("TEXT_Tooltip_commissionmodel_x"), currentModel.getName()));
    }

    private JXTaskPane buildTaskPane(final CommissionModel commissionmodel,
            CommissionModel.CommissionRange focusRange) {

        AbstractAction deleteAction = new AbstractAction("", new ImageIcon(ImageHelper
                .loadImageAsResource(BradeviaConstants.DELETE_ICON_SMALL))) {

            public void actionPerformed(ActionEvent e) {

                // If no agent customer uses the model, the list is empty and the model is deleted
                // without asking; otherwise the user must confirm with OK.
                Collection<AgentCustomer> assignedAgentCustomers = getAgentCustomersWithModel(commissionmodel);
                boolean deleteModel = true;

                if (!assignedAgentCustomers.isEmpty()) {
                    MultilineLabel questionLabel = new MultilineLabel(MessageFormat.format(
                            ResourceProvider.instance().getText("TEXT_commission_model_is_still_used_by_x"),
                            commissionmodel.getName(),
                            StringUtils.join(assignedAgentCustomers, ", ")));

                    deleteModel = JOptionPane.showConfirmDialog(
                            CommissionModelConfigPanel.this, questionLabel) == JOptionPane.OK_OPTION;
                }
                if (deleteModel) {
                    configuration.removeCommissionModel(commissionmodel
                            .getName());
                    buildLayout();
                }
            }
        };
        
        refreshActionText(commissionmodel, deleteAction);

        JXTaskPane taskpane = new JXTaskPane();
        taskpane.setTitle(commissionmodel.getName());
        JTextField nameTextfield = new JTextField(commissionmodel.getName());

        Document nameDocument = nameTextfield.getDocument();
        // Each edit of the name field renames the model at once and updates the pane title and
        // delete label; the pane order is only re-sorted on the next rebuild.
        nameDocument.addDocumentListener(new UpdaterDocumentListener() {

            @Override
            protected void updateOccured(String update) {
                commissionmodel.setName(update);
                configuration.setChanged();
                taskpane.setTitle(commissionmodel.getName());
                refreshActionText(commissionmodel, deleteAction);
            }
        });

        // Four columns: label, gap, a fixed-width field and a growing filler; the range panels
        // below span all four.
        FormLayout formLayout = new FormLayout(
                "pref, 7dlu, 120dlu, pref:grow",
                "");

        DefaultFormBuilder taskpaneBuilder = new DefaultFormBuilder(formLayout);
        taskpaneBuilder.append("Bezeichnung");
        taskpaneBuilder.append(nameTextfield);
        taskpaneBuilder.nextLine();
        taskpaneBuilder.appendUnrelatedComponentsGapRow();
        taskpaneBuilder.nextLine();
        JPanel commissionModelPanel = buildRangePanel(commissionmodel
                .getCommissionsOnSoldPrice(),
                ResourceProvider.instance().getText("TEXT_commission_on_sold_price"),
                focusRange);
        
        taskpaneBuilder.append(commissionModelPanel, 4);

        taskpaneBuilder.nextLine();
        JPanel startPanel = buildRangePanel(commissionmodel
                .getCommissionsOnStartPrice(),
                ResourceProvider.instance().getText("TEXT_commission_on_start_price"),
                focusRange);

        taskpaneBuilder.append(startPanel, 4);

        taskpaneBuilder.setDefaultDialogBorder();
        taskpane.add(taskpaneBuilder.getContainer());

        // The count is read when the pane is built, and any deletion triggers a rebuild, so the
        // link disappears as soon as only one model remains.
        if (configuration.getCommissionModels().size() > 1) {
            // we add deleteAction only if there are at least 2 models
            // so one model always remains!
            taskpane.add(deleteAction);
        }
        return taskpane;
    }

    /**
     * Compares each customer's model with equals and returns a new list, which is empty when no
     * customer is assigned.
     */
    private Collection<AgentCustomer> getAgentCustomersWithModel(
            CommissionModel commissionmodel) {
        Collection<AgentCustomer> assignedAgentCustomers = new ArrayList<AgentCustomer>();
        for (AgentCustomer ag : configuration.getAgentCustomers()) {
            if (ag.getCommissionModel().equals(commissionmodel)) {
                assignedAgentCustomers.add(ag);
            }
        }
        return assignedAgentCustomers;
    }

    /**
     * Exact, case-sensitive match against the names currently in the configuration.
     */
    private boolean isModelNameUsed(String name) {
        for (CommissionModel model : configuration.getCommissionModels()) {
            if (name.equals(model.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one row per range: begin amount, commission value, percent/currency combo, the
     * optional maximum-percentage panel and add/remove links. A shared red status label under the
     * rows shows the last failed begin edit. Every listener closes over its range r and the fields
     * of its own row.
     */
    private JPanel buildRangePanel(final CommissionModel.ComissionRangeList commissionRanges, String name,
            CommissionModel.CommissionRange range) {
        // Sixteen columns, which is why the status label below spans 16.
        FormLayout formLayout = new FormLayout(
                "pref, 7dlu, pref, 14dlu, 30dlu, 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref, pref:grow",
                "");
        DefaultFormBuilder formBuilder = new DefaultFormBuilder(formLayout);

        formBuilder.appendSeparator(name);
        formBuilder.nextLine();

        final List<CommissionModel.CommissionRange> commissionRangeList = commissionRanges.getList();

        final JLabel statusLabel = new JLabel();
        statusLabel.setForeground(Color.RED);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));

        for (final CommissionModel.CommissionRange r : commissionRangeList) {

            final FormattedField beginRangeValue = new FormattedField(NumberFormat
                    .getCurrencyInstance());
            beginRangeValue.setColumns(10);
            beginRangeValue.setValue(Double.valueOf(r.getBegin().doubleValue()));
            // A range that begins at zero cannot have its begin edited and never gets a remove
            // link, so the first range from zero stays in place.
            if (MonetaryValue.ZERO.equals(r.getBegin())) {
                beginRangeValue.setEditable(false);
            }

            final FormattedField maxPercentTextfield = new FormattedField(NumberFormat
                    .getPercentInstance());
            // Default for ranges without a fixed price; with a percent format, 0.1 is shown as
            // 10%.
            maxPercentTextfield.setValue(Double.valueOf(0.1));
            maxPercentTextfield.setColumns(4);

            final JPanel maxPercentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,
                    5, 0));
            maxPercentPanel.add(new JLabel("maximal"));
            maxPercentPanel.add(maxPercentTextfield);

            final JComboBox fixedOrPercent = new JComboBox(new Object[] { percentChoice,
                    currencyChoice });

            final FormattedField commissionTextfield = new FormattedField(
                    NumberFormat.getNumberInstance());

            if (r.getFixedPriceModel() != null) {
                commissionTextfield
                        .setValue(Double.valueOf(r.getFixedPriceModel().getFixedPrice()
                                .doubleValue()));
                maxPercentTextfield.setValue(Double.valueOf(r.getFixedPriceModel()
                        .getMaxPercentage()));
                fixedOrPercent.setSelectedItem(currencyChoice);

            } else {
                // Percentages are stored as fractions but edited as plain numbers: a stored 0.05
                // is shown as 5, and the listener divides by 100 again on commit.
                commissionTextfield.setValue(Double.valueOf(100 * r.getPercentage()));
                fixedOrPercent.setSelectedItem(percentChoice);
            }

            // Runs while the panel is being built, so each rebuild writes the current field values
            // back into r and marks the configuration changed.
            refreshRangetype(fixedOrPercent, maxPercentPanel, r, maxPercentTextfield,
                    commissionTextfield);

            beginRangeValue.addCommitListener(new FormattedField.CommitListener() {

                public void commitComplete(Object commitedValue) {

                    statusLabel.setText(""); // clear previous error
                    MonetaryValue currentBeginValue;
                    // The committed value may be a MonetaryValue or any Number; both are turned
                    // into a MonetaryValue for comparison and storage.
                    if (commitedValue instanceof MonetaryValue) {
                        currentBeginValue = (MonetaryValue) commitedValue;
                    } else {
                        currentBeginValue = new MonetaryValue(((Number) commitedValue)
                                .doubleValue());
                    }

                    // Returning here when nothing changed avoids a needless setRangeBegin and
                    // rebuild.
                    if (r.getBegin().equals(currentBeginValue)) {
                        return;
                    }

                    try {
                        // The index is taken before the change so that a reordering caused by
                        // setRangeBegin can be detected afterwards.
                        int rangeIndex = commissionRanges.getList().indexOf(r);

                        commissionRanges.setRangeBegin(r,
                                currentBeginValue);

                        configuration.setChanged();

                        // Example: moving a begin from 100 to 900 past a range that begins at 500
                        // changes r's index, so the panel is rebuilt with r's new begin field
                        // focused.
                        if (rangeIndex != commissionRanges.getList().indexOf(r)) {
                            // index of range has changed, we need to rebuild
                            // panel in order to get listeners for further
                            // updates right.
                            buildLayoutWithFocus(r);
                        }

                    } catch (Exception x) {
                        // Any exception from setRangeBegin is shown in the status label and
                        // logged, and the field is reset to the begin the range still holds.
                        String error = MessageFormat.format(ResourceProvider.instance()
                                .getText("TEXT_entered_invalid_value_error_message"),
                                currentBeginValue, x.getLocalizedMessage());
                        statusLabel.setText(error);
                        LogFactory.getLog(getClass()).warn(error, x);
                        // reset to old value
                        beginRangeValue.setValue(Double.valueOf(r.getBegin()
                                .doubleValue()));
                    }
                }
            });

            FormattedField.CommitListener percentUpdateListener = new FormattedField.CommitListener() {

                public void commitComplete(Object commitedValue) {
                    // Which value is written depends on the combo at commit time: for percent, 7.5
                    // is stored as 0.075; otherwise both fields are stored as a fixed price model.
                    if (percentChoice.equals(fixedOrPercent.getSelectedItem())) {
                        r.setPercentage(((Number) commitedValue).doubleValue() / 100);
                    } else {
                        storeFixedPriceModel(r,
                                maxPercentTextfield, commissionTextfield);
                    }

                }
            };

            commissionTextfield.addCommitListener(percentUpdateListener);

            // update method for fixedPriceListener
            FormattedField.CommitListener fixedPriceUpdateListener = new FormattedField.CommitListener() {

                public void commitComplete(Object commitedValue) {
                    storeFixedPriceModel(r, maxPercentTextfield, commissionTextfield);
                }
            };

            maxPercentTextfield.addCommitListener(fixedPriceUpdateListener);

            // Swing fires itemStateChanged for both the deselected and the selected item, so one
            // switch runs refreshRangetype twice; both calls read the same current selection.
            ItemListener typeListener = new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    refreshRangetype(fixedOrPercent, maxPercentPanel, r, maxPercentTextfield,
                            commissionTextfield);

                }
            };

            fixedOrPercent.addItemListener(typeListener);

            formBuilder.append("ab");
            formBuilder.append(beginRangeValue);
            formBuilder.append(commissionTextfield);
            formBuilder.append(fixedOrPercent);
            formBuilder.append(maxPercentPanel);
            // The add link is shown for an open-ended range, or when its end lies above its begin.
            if (r.getEnd() == null
                    || MonetaryValue.subtract(r.getEnd(),r.getBegin())
                            .greaterThan(MonetaryValue.ZERO)) {
                Action action = new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        // The new range begins MonetaryValue.ONE above this range's begin; for
                        // example, a range from 100 yields a new range from 101.
                        MonetaryValue newRangeStart = MonetaryValue.add(r.getBegin(), MonetaryValue.ONE);
                        commissionRanges.addRange(newRangeStart);
                        buildLayout();
                    }
                };

                formBuilder.append(BradeviaUtil.buildAddLineHyperlink(action, "TEXT_add_new_commission_range"));
            }

            // Removal requires a nonzero begin and at least two ranges in this list, so a list
            // never loses its zero-based first range.
            if (!MonetaryValue.ZERO.equals(r.getBegin()) && commissionRangeList.size() > 1) {
                Action action = new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        commissionRanges.removeRange(r);
                        buildLayout();
                    }
                };
                formBuilder.append(BradeviaUtil.buildRemoveLineHyperlink(action, "TEXT_remove_commission_range"));
            }
            formBuilder.nextLine();

            // Records the begin field of the range requested by buildLayoutWithFocus;
            // buildLayoutWithFocus focuses it once the whole tree is built.
            if (r.equals(range)) {
                focusComponent = beginRangeValue;
            }
        }

        formBuilder.append(statusLabel, 16);
        formBuilder.appendUnrelatedComponentsGapRow();
        return formBuilder.getPanel();

    }

    /**
     * Syncs both the row's look and the range with the combo: percent hides the maximum-percentage
     * panel and stores commission/100 as a fraction, while currency shows that panel and replaces
     * the range's fixed price model.
     */
    private void refreshRangetype(final JComboBox fixedOrPercent,
            final JPanel maxPercentPanel, final CommissionModel.CommissionRange r,
            JFormattedTextField maxPercentTextfield,
            JFormattedTextField commissionTextfield) {
        if (percentChoice.equals(fixedOrPercent.getSelectedItem())) {
            maxPercentPanel.setVisible(false);
            r.setPercentage(((Number) commissionTextfield.getValue())
                    .doubleValue() / 100);
            configuration.setChanged();
        } else {
            maxPercentPanel.setVisible(true);
            storeFixedPriceModel(r,
                    maxPercentTextfield, commissionTextfield);
        }

    }

    /**
     * Marks the configuration changed whenever the panel is hidden, whether or not any field was
     * edited.
     */
    @Override
    protected void panelHidden() {
        configuration.setChanged();
    }

    /**
     * Expects both fields to hold numbers; it builds a new FixedPriceModel from the commission
     * field as the price and the percent field's fraction (for example 0.1 for 10%) as the
     * maximum, replacing the range's previous model.
     */
    private void storeFixedPriceModel(CommissionModel.CommissionRange r,
            JFormattedTextField maxPercentTextfield, JFormattedTextField commissionTextfield) {
        final Number fixedTaxPrice = (Number) commissionTextfield.getValue();
        final Number maxPercentage = (Number) maxPercentTextfield.getValue();
        FixedPriceModel fixedPriceModel = new FixedPriceModel(
                new MonetaryValue(fixedTaxPrice
                .doubleValue()), maxPercentage.doubleValue());
        r.setFixedPriceModel(fixedPriceModel);
        configuration.setChanged();
    }

}
