package de.bradevia.config;

/**
 * The InvoiceTemplateConfiguration is an abstract internal class for the management of templates in the config.
 */
public abstract class InvoiceTemplateConfiguration implements TemplateConfiguration<InvoiceTemplate> {

  /**
   * Uses the id as the localized name, with an empty header and footer. If the id already exists,
   * its text and name are overwritten.
   */
  public InvoiceTemplate createTemplate(String templateId) {
    setTemplate(templateId, templateId, new InvoiceText("", ""));
    return getTemplate(templateId);
  }

  
}
