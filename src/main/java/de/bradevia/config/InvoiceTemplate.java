/*
 * Wraps an InvoiceText together with an id and, through the three-argument constructor, a
 * localized name, both passed to AbstractTemplate; setInvoiceText is package-private, so only code
 * in this package, such as InvoiceConfiguration, can replace the text.
 */
package de.bradevia.config;

/**
 * The InvoiceTemplate stores an InvoiceText with an id and a localized name.
 */
public class InvoiceTemplate extends AbstractTemplate {

  private InvoiceText invoiceText;

  InvoiceTemplate(String templateId, InvoiceText invoiceText) {
    super(templateId);
    this.invoiceText = invoiceText;
  }

  InvoiceTemplate(String templateId, String localizedName, InvoiceText invoiceText) {
    super(templateId, localizedName);
    this.invoiceText = invoiceText;
  }
  
  public InvoiceText getInvoiceText() {
    return invoiceText;
  }

  void setInvoiceText(InvoiceText invoiceText) {
    this.invoiceText = invoiceText;
  }

  public TemplateText getTemplateText() {
    return getInvoiceText();
  }
}
