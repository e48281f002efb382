/*
 * Turns a table link into a small popup menu. A click opens an undecorated, modeless dialog at the
 * point where the table was last pressed. The dialog holds a bold title and one hyperlink per
 * action, and subclasses supply both through getPopupTitle and getPopupActions, which are called
 * again on every click. The dialog disposes itself when it loses focus or when any of its links
 * fires. getCurrentOrder maps the last pressed point to a model row, so subclasses can tell which
 * order was clicked.
 */
package de.bradevia.model.rendering;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.bradevia.BradeviaUtil;
import de.bradevia.gui.OrderTable;
import de.bradevia.model.Order;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.jakobmagiera.gui.table.GenericTableModelDataProvider;
import net.jakobmagiera.gui.table.render.ExtendedLinkAction;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.renderer.StringValue;

public abstract class PopupLinkAction<T> extends ExtendedLinkAction<T> {

  public PopupLinkAction(OrderTable table, StringValue toStringValue) {
    super(table, toStringValue);
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    final Window parent = SwingUtilities.getWindowAncestor(this.ownerTable);
    // Modeless, so the rest of the application stays usable while the popup is open.
    final JDialog dialog = new JDialog(parent, Dialog.ModalityType.MODELESS);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    final JPanel content = new JPanel(new BorderLayout());
    content.setBorder(new BevelBorder(BevelBorder.RAISED));
    dialog.setLayout(new BorderLayout());
    // This must happen before pack or setVisible, because Swing refuses to change decoration once
    // the dialog is displayable.
    dialog.setUndecorated(true);
    content.add(buildPopupPanel(getPopupTitle(), getPopupActions(), dialog), BorderLayout.CENTER);
    dialog.add(content, BorderLayout.CENTER);

    // Losing focus, for example when the user clicks elsewhere, disposes the dialog, so it closes
    // like a popup menu.
    dialog.addWindowFocusListener(new WindowFocusListener() {

      public void windowLostFocus(final WindowEvent e) {
        e.getWindow().dispose();
      }

      public void windowGainedFocus(final WindowEvent e) {
      }
    });

    // Show the dialog at the last pressed point of the table
    final Point screenPoint = new Point(ownerTable.getLastPressedPoint());
    // The table's point is copied first, so converting it to screen coordinates leaves the table's
    // stored point unchanged.
    SwingUtilities.convertPointToScreen(screenPoint, ownerTable);
    dialog.setLocation(screenPoint);

    // Packing after all content is added sizes the dialog to fit the title and links.
    dialog.pack();
    dialog.setVisible(true);
  }

  protected abstract String getPopupTitle();

  protected abstract Collection<Action> getPopupActions();

  /**
   * Creates the panel, shown in the dialog launched by the
   * {@link #actionPerformed(java.awt.event.ActionEvent)} method.
   */
  private JXPanel buildPopupPanel(final String title, final Collection<Action> actions,
      final Window dialog) {
    // A single "pref" column puts each appended title or link on its own row.
    final FormLayout layout = new FormLayout("pref");
    final JXPanel p = new JXPanel();
    final Painter headerPainter = BradeviaUtil.createVerticalGradientPainter(p);
    p.setBackgroundPainter(headerPainter);
    final DefaultFormBuilder builder = new DefaultFormBuilder(layout, p);

    final JLabel titleLabel = builder.append(title);
    final Font labelFont = titleLabel.getFont().deriveFont(Font.BOLD);
    titleLabel.setFont(labelFont);

    for (final Action action : actions) {
      final JXHyperlink link = new JXHyperlink(action);
      // Actions without the flag return null and stay plain; only an explicit TRUE makes the link
      // bold.
      final Boolean bold = (Boolean) action.getValue(PROPERTY_BOLD);
      if (bold != null && bold) {
        final Font font = link.getFont().deriveFont(Font.BOLD);
        link.setFont(font);
      }
      builder.append(link);
      // This extra listener disposes the popup once a link is chosen; the link's action is still
      // run, because the link was built from it.
      link.addActionListener(new ActionListener() {

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(final ActionEvent e) {
          dialog.dispose();
        }
      });
    }
    builder.setLineGapSize(Sizes.DLUX6);
    builder.setDefaultDialogBorder();
    return p;
  }

  /**
   * This key carries the bold flag from a subclass's actions to buildPopupPanel.
   */
  protected static final String PROPERTY_BOLD = "MAKE_BOLD_LINK";

  private GenericTableModelDataProvider<Order> getOrderModel() {
    return ownerTable.getGenericModel();
  }

  /**
   * Returns the {@link de.bradevia.model.Order} which we currently work with.
   */
  protected Order getCurrentOrder() {
    // The last pressed point must lie on a row; the view row is converted to a model index so
    // sorting or filtering still selects the right order.
    final int selectedRow = ownerTable.rowAtPoint(ownerTable.getLastPressedPoint());
    return getOrderModel().getItemAt(ownerTable.convertRowIndexToModel(selectedRow));
  }

}
