/*
 * Builds a one-row form for choosing the directory where all program data lives. The field shows
 * the current home directory from the global configuration and cannot be edited. The browse button
 * is the only way to change it: a chosen existing directory is written to the configuration under
 * a wait cursor. If that write fails, the field goes back to the stored directory and the failure
 * is rethrown unchecked.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.localization.ResourceProvider;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTextField;

public class BradeviaConfigPanel extends ConfigPanel
{
    private final GlobalConfiguration globalConfiguration;

    @Inject
    public BradeviaConfigPanel(BradeviaConfiguration config,
            GlobalConfiguration globalConfig)
    {
        super(config);
        globalConfiguration = globalConfig;
    }

    @Override
    protected void buildLayout()
    {
        // Thirty columns set the field's preferred width; the growing layout column can widen it
        // further.
        final JTextField bradeviaHomeDirField = new JTextField(30);
        bradeviaHomeDirField.setText(globalConfiguration
                .getBradeviaHomeDir().getAbsolutePath());
        bradeviaHomeDirField.setEditable(false);

        JButton bradeviaButton = new JButton(new AbstractAction(ResourceProvider.instance().getText("TEXT_Button_browse"))
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                File file = BradeviaUtil.chooseDirectory(bradeviaHomeDirField,
                        globalConfiguration.getBradeviaHomeDir(),
                        BradeviaConfigPanel.this);
                // Cancelled or non-existent choices change nothing.
                if (file != null && file.exists())
                {
                    try
                    {
                        getRootPane().setCursor(
                                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        globalConfiguration.setBradeviaHomeDir(file);
                    } catch (Throwable t)
                    {
                        // Restores the displayed path to the configured one before the error
                        // propagates.
                        bradeviaHomeDirField.setText(globalConfiguration.getBradeviaHomeDir().getAbsolutePath());
                        throw new RuntimeException(t);
                    } finally
                    {
                        // Resets the cursor whether or not the update threw.
                        getRootPane().setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
        });

        // Columns are the label, a gap, the growing field column, a gap, and the button.
        FormLayout layout = new FormLayout("pref, 7dlu, 70dlu:grow, 7dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();
        builder.appendTitle(ResourceProvider.instance()
                .getText("TEXT_directory_for_all_data"));
        builder.append(bradeviaHomeDirField);
        builder.add(bradeviaButton);
        builder.nextLine();
    }
}
