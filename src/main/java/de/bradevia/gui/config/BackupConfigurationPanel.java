/*
 * Builds a form for three backup settings: the backup directory, how often backups are made, and
 * how many are kept. Each editor writes its change straight into the backup section of the
 * injected global configuration as soon as the user commits it. The directory is picked with a
 * browse button. The frequency and count editors check their input in listeners. On bad input, the
 * editor is reset to the stored value and an ErrorMessageException carries a localized message.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.localization.ResourceProvider;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTextField;

import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public class BackupConfigurationPanel extends ConfigPanel
{
    /**
     * Source of the current backup values shown in the editors and target of every change made in
     * this panel.
     */
    private final GlobalConfiguration globalConfiguration;

    @Inject
    public BackupConfigurationPanel(BradeviaConfiguration config,
            GlobalConfiguration globalConfig)
    {
        super(config);
        globalConfiguration = globalConfig;
    }

    @Override
    protected void buildLayout()
    {
        // Clears earlier components first, so building the layout again replaces the form instead
        // of appending a second copy.
        removeAll();

        final JTextField backupFileDirField = new JTextField(globalConfiguration
                .getBackupConfiguration().getBackupFileDir().getAbsolutePath());
        backupFileDirField.setEditable(false);

        JButton backupFileDirButton = new JButton(new AbstractAction(ResourceProvider.instance().getText("TEXT_Button_browse"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File file = BradeviaUtil.chooseDirectory(
                        backupFileDirField,
                        globalConfiguration.getBackupConfiguration()
                                .getBackupFileDir(),
                        BackupConfigurationPanel.this);
                // A null or non-existent selection leaves the configuration unchanged.
                if (file != null && file.exists())
                {
                    try
                    {
                        // The wait cursor covers the configuration update, which runs on the
                        // calling thread.
                        getRootPane().setCursor(
                                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        globalConfiguration.getBackupConfiguration()
                                .setBackupFileDir(file);
                    } catch (Throwable t)
                    {
                        // If storing the directory fails, the field is set back to the directory
                        // the configuration still reports. The failure is then rethrown as an
                        // unchecked exception.
                        backupFileDirField.setText(globalConfiguration
                                .getBackupConfiguration().getBackupFileDir()
                                .getAbsolutePath());
                        throw new RuntimeException(t);
                    } finally
                    {
                        // Runs on success and on the rethrown failure alike, so the wait cursor
                        // never stays on.
                        getRootPane().setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
        });

        // The editor starts from the stored pair, whose first element is the count and second is
        // the unit.
        final TimeUnitEditWidget backupFrequency = new TimeUnitEditWidget(globalConfiguration.getBackupConfiguration().getBackupFrequency().getFirst().intValue(), globalConfiguration.getBackupConfiguration().getBackupFrequency().getSecond());
        BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>>listener = new BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>>()
        {
            @Override
            public void receiveResult(Pair<Integer, TimeUnit> frequency)
            {
                // reject frequencies that amount to less than one second
                int seconds = (int) frequency.getSecond().toSeconds(frequency.getFirst());
                // For example, 500 MILLISECONDS converts to 0 seconds and is refused. Only the
                // stored count is passed back to the widget; the unit is not reset.
                if (seconds <= 0)
                {
                    int value = globalConfiguration.getBackupConfiguration().getBackupFrequency().getFirst();
                    backupFrequency.setValue(value);
                    throw new ErrorMessageException(ResourceProvider.instance().getText("TEXT_value_must_be_greater_than_0"));
                }
                // Reached only when the pair amounts to at least one second.
                globalConfiguration.getBackupConfiguration().setBackupFrequency(frequency);
            }

        };
        backupFrequency.addUpdateListener(listener);

        final FormattedField backupsToKeep = new FormattedField(NumberFormat.getIntegerInstance());
        backupsToKeep.setValue(globalConfiguration.getBackupConfiguration().getNumberOfBackupsToKeep());
        backupsToKeep.addCommitListener(new FormattedField.CommitListener()
        {
            @Override
            public void commitComplete(Object value)
            {
                // The committed value is read as a Number. Zero or a negative count restores the
                // stored count and aborts with the error message.
                int val = ((Number) value).intValue();
                if (val <= 0)
                {
                    backupsToKeep.setValue(globalConfiguration.getBackupConfiguration().getNumberOfBackupsToKeep());
                    throw new ErrorMessageException(ResourceProvider.instance().getText("TEXT_value_must_be_greater_than_0"));
                }
                globalConfiguration.getBackupConfiguration().setNumberOfBackupsToKeep(val);
            }
        });

        // Columns are the label, a gap, two columns that the directory field spans, a gap, and the
        // button. The empty row spec lets the builder add rows as components are appended.
        FormLayout layout = new FormLayout(
                "pref, 7dlu, pref, 70dlu:grow, 7dlu, pref", "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.appendTitle(ResourceProvider.instance().getText("TEXT_directory_for_backups"));
        // The span of 2 lets the field cover the growing column, so the button lands in the last
        // column.
        builder.append(backupFileDirField, 2);
        builder.append(backupFileDirButton);
        builder.nextLine();
        builder.appendTitle("Backup erstellen alle ");
        builder.append(backupFrequency);
        builder.nextLine();
        builder.appendTitle("Maximale Anzahl Backups");
        builder.append(backupsToKeep);
        builder.setDefaultDialogBorder();
        // Makes Swing lay out the newly added components again after the old ones were removed.
        revalidate();
    }
}
