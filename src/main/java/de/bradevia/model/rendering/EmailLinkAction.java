/*
 * Shows an email-address table cell as a link that opens a popup with one entry per configured
 * email template, and builds the email for the clicked order. PopupLinkAction handles the popup:
 * on each click it calls getPopupTitle and then getPopupActions. This class returns the order's
 * address as the title and one action per template, sorted by COMPARATOR_BY_ASSIGN_AND_NAME.
 * Templates assigned to the order's status are marked with PROPERTY_BOLD. Choosing an entry calls
 * the static createEmail and opens the result in an EmailWindow.
 */
package de.bradevia.model.rendering;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EmailTemplate;
import de.bradevia.control.EmailSender;
import de.bradevia.gui.EmailWindow;
import de.bradevia.gui.OrderTable;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.Order;
import de.bradevia.model.PdfAttachment;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.jdesktop.swingx.renderer.StringValue;

public class EmailLinkAction extends PopupLinkAction<EmailAddress> {

  private final EmailSender emailSender;

  private final BradeviaConfiguration configuration;

  public EmailLinkAction(final BradeviaConfiguration configuration, final OrderTable table,
      final EmailSender emailSender) {
    // The cell text comes from a localized MessageFormat pattern whose {0} is the address's full
    // string; the cast expects the cell value to be an EmailAddress.
    super(table, new StringValue() {

      @Override
      public String getString(final Object o) {
        final MessageFormat format = new MessageFormat(
            ResourceProvider.instance().getText("TEXT_choose_email_template_for"));
        return format.format(new Object[] {((EmailAddress) o).toFullString()});
      }
    });
    this.emailSender = emailSender;
    this.configuration = configuration;
  }

  /**
   * Fills the template's subject and message with order and configuration data, addresses the mail
   * to the order's buyer, and sets the configured user address as sender.
   */
  public static Email createEmail(final EmailTemplate template,
      final BradeviaConfiguration configuration, final Order order, final Component parentComponent) {
    final EmailText et = template.getEmailText();
    final String newSubject = BradeviaUtil.replaceTemplateParameters(et.getSubject(), order,
        configuration);
    final String newMessage = BradeviaUtil.replaceTemplateParameters(et.getMessage(), order,
        configuration);

    // The display name combines the buyer's eBay name with the postal address name, so "buyer1"
    // and "Name" give "buyer1 (Name)".
    final Email e = new Email(order.getEmail(), order.getBuyerEbayName() + " ("
        + order.getBuyer().getAddress().getName() + ")");
    e.setContent(new EmailText(newSubject, newMessage));
    e.setSender(configuration.getUserConfiguration().getEmail());

    // Attachments are added only when the invoice configuration asks for it; each generated
    // document pair (data store, print) becomes one PdfAttachment, with parentComponent passed on.
    if (configuration.getInvoiceConfiguration().getSendInvoicesAsAttachment()) {
      for (final Pair<DataStore, JasperPrint> genDoc : order.getCurrentGeneratedDocuments()) {
        final PdfAttachment aInvoice = new PdfAttachment(genDoc.getFirst(), genDoc.getSecond(),
            parentComponent);
        e.addEmailAttachment(aInvoice);
      }
    }
    return e;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Collection<Action> getPopupActions() {
    // The order is resolved once, while the popup is built, and captured by every action, so a
    // later click still targets this order even if the table's last pressed point has moved.
    final Order order = getCurrentOrder();

    final Collection<EmailTemplate> assignedTemplates = configuration.getEmailTemplates(order
        .getStatus());

    // Copying into a new list lets the sort reorder entries without touching the configuration's
    // own collection.
    final List<EmailTemplate> templates = new ArrayList<EmailTemplate>(
        configuration.getEmailTemplates());
    Collections.sort(templates, COMPARATOR_BY_ASSIGN_AND_NAME);

    // collect returns a new collection of actions in the sorted order, which sets the order of the
    // links in the popup.
    return CollectionUtils.collect(templates, new Transformer() {

      @Override
      public Object transform(final Object o) {
        final EmailTemplate t = (EmailTemplate) o;
        final AbstractAction action = new AbstractAction(t.getLocalizedName()) {

          @Override
          public void actionPerformed(final ActionEvent e) {
            // The root component is the parent for the PDF attachments, while the window ancestor
            // owns the email window.
            final Email email = createEmail(t, configuration, order, SwingUtilities.getRoot(ownerTable));
            final EmailWindow window = new EmailWindow(
                SwingUtilities.getWindowAncestor(ownerTable), email, configuration, false,
                emailSender);
            window.setVisible(true);

          }
        };
        // Bold marks templates assigned to this order's status; buildPopupPanel in PopupLinkAction
        // reads this flag.
        action.putValue(PROPERTY_BOLD, Boolean.valueOf(assignedTemplates.contains(t)));
        return action;
      }
    });
  }

  /**
   * Assigned templates sort before unassigned ones, and ties fall back to the templates' own
   * compareTo. If e1 is assigned and e2 is not, true.compareTo(false) is 1, the minus sign makes
   * it -1, and e1 comes first.
   */
  private static final Comparator<EmailTemplate> COMPARATOR_BY_ASSIGN_AND_NAME = new Comparator<EmailTemplate>() {

    /**
     * {@inheritDoc}
     */
    public int compare(final EmailTemplate e1, final EmailTemplate e2) {
      final int r = -Boolean.valueOf(e1.isAssigned()).compareTo(e2.isAssigned());
      if (r == 0) {
        return e1.compareTo(e2);
      }
      return r;
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPopupTitle() {
    // The popup heading is the raw address value of the clicked order.
    return getCurrentOrder().getEmail().getValue();
  }

}
