/*
 * Shows one checkbox per eBay user and one indented checkbox per child account, letting the user
 * choose whose sales the chart includes. Each box is ticked when the configuration's selected
 * sales chart users contain that account. Toggling a box writes the change straight back to the
 * configuration, and refresh rebuilds the whole list from the configuration's current state.
 */
package de.bradevia.gui.chart;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UserSelectionPanel extends JPanel {
    private final BradeviaConfiguration configuration;

    public UserSelectionPanel(final BradeviaConfiguration configuration) {
        super();
        this.configuration = configuration;
        buildLayout();
    }

    /**
     * Rebuilds all rows so that users added to or removed from the configuration are shown.
     */
    void refresh() {
        buildLayout();
    }

    private void buildLayout() {
        // Clears the old rows first, because the builder appends to this panel and would otherwise
        // add the users a second time.
        removeAll();
        // Five columns: checkbox, gap, second column, gap, growing label column.
        final FormLayout layout = new FormLayout("pref, 7dlu, pref, 7dlu, pref:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

        final Collection<AbstractUser> selectedUsers = this.configuration.getSelectedSalesChartUsers();

        for (final EbayUser user : this.configuration.getEbayConfiguration().getEbayUsers()) {
            final JCheckBox userCb = new JCheckBox();
            // The state is set before the listener is attached, so the initial tick triggers no
            // add call.
            userCb.setSelected(selectedUsers.contains(user));
            userCb.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent event) {
                    if (event.getStateChange() == ItemEvent.SELECTED) {
                        UserSelectionPanel.this.configuration.addSelectedSalesChartUser(user);
                    } else if (event.getStateChange() == ItemEvent.DESELECTED) {
                        UserSelectionPanel.this.configuration.removeSelectedSalesChartUser(user);
                    }
                }
            });
            builder.append(userCb);
            // The name spans three columns, so a top-level name runs from column three to the end.
            builder.append(new JLabel(user.getUsername()), 3);
            builder.nextLine();

            for (final AbstractUser subuser : user.getChildren()) {
                // An empty label fills column one, moving the child's checkbox one column to the
                // right as an indent.
                builder.append("");
                final JCheckBox subUserCb = new JCheckBox();
                subUserCb.setSelected(selectedUsers.contains(subuser));
                subUserCb.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent event) {
                        if (event.getStateChange() == ItemEvent.SELECTED) {
                            UserSelectionPanel.this.configuration.addSelectedSalesChartUser(subuser);
                        } else if (event.getStateChange() == ItemEvent.DESELECTED) {
                            UserSelectionPanel.this.configuration.removeSelectedSalesChartUser(subuser);
                        }
                    }
                });
                builder.append(subUserCb);
                builder.append(subuser.getUsername());
                builder.nextLine();
            }
        }
    }

}
