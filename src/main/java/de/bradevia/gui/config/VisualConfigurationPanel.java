/*
 * Builds a settings form for three visual options: whether an international address warning is
 * shown, the row alternation color of the orders table, and the UI font. Each control writes its
 * change straight into the shared configuration's visual settings and updates a preview beside it.
 * buildLayout creates the controls and their listeners, seeds them from the configuration, and
 * then places them with a JGoodies form builder. refreshFontPreviewLabel is shared by the font
 * choose and reset actions.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.localization.ResourceProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jakobmagiera.gui.image.ImageHelper;

import org.jdesktop.swingx.JXHyperlink;
import org.jfree.ui.FontChooserPanel;

/**
 * Provides the ui for configuring visual parameters (eg. colors)
 */
public class VisualConfigurationPanel extends ConfigPanel {

    @Inject
    protected VisualConfigurationPanel(final BradeviaConfiguration configuration) {
        // Hands the injected configuration to the superclass; every listener below reads and
        // writes it through the inherited configuration field.
        super(configuration);

    }

    @Override
    protected void buildLayout() {
        //Show International address warning checkbox
        final JCheckBox warningInternationalShippingCheck = new JCheckBox("anzeigen");

        final ImageIcon previewIcon = new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.INTERNATIONAL_SHIPPING_ATTENTION_IMG));

        final JLabel warningInternationalShippingPreview = new JLabel("Britta Beispiel");
        warningInternationalShippingPreview.setHorizontalTextPosition(SwingConstants.LEFT);

        // Keeps the configuration and the preview icon in step: the icon is shown only while the
        // box is ticked.
        ChangeListener warningCheckListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean selected = warningInternationalShippingCheck.isSelected();
                configuration.getVisualConfiguration().setShowInternationalAddressWarning(selected);
                warningInternationalShippingPreview.setIcon(selected ? previewIcon : null);
            }
        };
        // The listener is registered before the initial setSelected, so seeding a true value also
        // fires it and writes the same value back to the configuration.
        warningInternationalShippingCheck.addChangeListener(warningCheckListener);

        //check default from configuration
        final boolean selectedInitially =  configuration.getVisualConfiguration().getShowInternationalAddressWarning();
        warningInternationalShippingCheck.setSelected(selectedInitially);
        // Set explicitly because setSelected(false) on an already unticked box changes no state
        // and fires no event, so the listener would never clear the icon.
        warningInternationalShippingPreview.setIcon(selectedInitially ? previewIcon : null);

        //Alternation Color configuration
        final JLabel alternationcolorLabel = new JLabel(" ");
        alternationcolorLabel.setOpaque(true);
        alternationcolorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        // Keeps the label's natural height but fixes the width at 50 pixels, so the blank label
        // shows as a visible color swatch.
        alternationcolorLabel.setPreferredSize(new Dimension(50, alternationcolorLabel.getPreferredSize().height));
        alternationcolorLabel.setBackground(configuration.getVisualConfiguration().getAlternationColor());
        JButton chooseColorButton = new JButton(new AbstractAction(ResourceProvider.instance().getText("TEXT_open_choose_dialog")) {

            public void actionPerformed(ActionEvent e) {
                JColorChooser c = new JColorChooser(configuration.getVisualConfiguration().getAlternationColor());
                // DEFAULT_OPTION shows only an OK button; closing the dialog any other way returns
                // a different value and leaves the color unchanged.
                if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(VisualConfigurationPanel.this), c,
                        "Zeilenwechselfarbe der Bestellungstabelle",
                        JOptionPane.DEFAULT_OPTION) == JOptionPane.OK_OPTION) {
                    Color col = c.getColor();
                    configuration.getVisualConfiguration().setAlternationColor(col);
                    alternationcolorLabel.setBackground(col);
                }
            } });

        // Font Preview
        final JLabel fontpreviewLabel = new JLabel();
        refreshFontPreviewLabel(fontpreviewLabel);

        // Font choose button
        JButton chooseFontButton = new JButton(new AbstractAction(ResourceProvider.instance().getText("TEXT_open_choose_dialog")) {

            public void actionPerformed(ActionEvent e) {
                Font configFont = configuration.getVisualConfiguration().getUiFont();
                // With no font configured, the chooser starts from the panel's own font instead of
                // null.
                if (configFont == null) {
                    configFont = VisualConfigurationPanel.this.getFont();
                }
                FontChooserPanel fontChooser = new FontChooserPanel(configFont);
                if (JOptionPane.showConfirmDialog(VisualConfigurationPanel.this, fontChooser,
                        ResourceProvider.instance().getText("TEXT_choose_font"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    Font selectedFont = fontChooser.getSelectedFont();
                    configuration.getVisualConfiguration().setUiFont(selectedFont);
                    refreshFontPreviewLabel(fontpreviewLabel);
                }
            } });

        // Font reset link
        JXHyperlink resetFontButton = new JXHyperlink(new AbstractAction(ResourceProvider.instance().getText("TEXT_reset_font")) {

            public void actionPerformed(ActionEvent e) {
                // Null clears the custom font; the preview then falls back to the panel font.
                configuration.getVisualConfiguration().setUiFont(null);
                refreshFontPreviewLabel(fontpreviewLabel);
            } });

        //Build the layout
        FormLayout layout = new FormLayout("pref, 7dlu, pref, 20dlu, right:pref, 7dlu, left:pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();
        builder.append("Hinweis bei internationaler Lieferadresse");
        builder.append(warningInternationalShippingCheck);
        addPreviewComponent(warningInternationalShippingPreview, builder);
        // Each appended component moves to the next free column and the builder wraps to a new row
        // once all columns are used.
        builder.nextLine();
        builder.append("Zeilenwechselfarbe der Bestellungstabelle");
        builder.append(chooseColorButton);
        addPreviewComponent(alternationcolorLabel, builder);
        // In the font row the preview label takes the title column and the reset link takes the
        // preview column.
        builder.append(ResourceProvider.instance().getText("TEXT_font_for_ui"));
        builder.append(chooseFontButton);
        builder.append(fontpreviewLabel);
        builder.append(resetFontButton);
    }

    /**
     * Fills two columns: the localized preview heading followed by the component.
     */
    private void addPreviewComponent(JComponent component, DefaultFormBuilder builder) {
        builder.appendTitle(ResourceProvider.instance().getText("TEXT_preview") + ":");
        builder.append(component);
    }

    /**
     * Writes a readable summary of the effective font into the label: family, then any style
     * words, then the size.
     */
    private void refreshFontPreviewLabel(JLabel fontpreviewLabel) {
        StringBuffer fontText = new StringBuffer();
        Font actFont = configuration.getVisualConfiguration().getUiFont();
        if (actFont == null) {
            actFont = getFont();
        }
        fontText.append(actFont.getFamily());
        // Style is a bit mask, so BOLD|ITALIC (value 3) appends both localized words while PLAIN
        // (0) appends neither.
        if (actFont.getStyle() != Font.PLAIN) {
            if ((actFont.getStyle() & Font.BOLD) != 0) {
                fontText.append(", ");
                fontText.append(ResourceProvider.instance().getText("Bold"));
            }
            if ((actFont.getStyle() & Font.ITALIC) != 0) {
                fontText.append(", ");
                fontText.append(ResourceProvider.instance().getText("Italic"));
            }
        }
        fontText.append(", ");
        // The size goes in as a String, so MessageFormat inserts it without number formatting; a
        // bold 12-point Dialog font gives the family, the bold word and the size text filled with
        // 12.
        fontText.append(MessageFormat.format(ResourceProvider.instance().getText("TEXT_Fontsize_x"), String.valueOf(actFont.getSize())));
        fontpreviewLabel.setText(fontText.toString());
    }

}
