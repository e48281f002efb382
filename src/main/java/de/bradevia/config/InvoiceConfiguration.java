/*
 * Holds the seller details, tax settings and three separate template maps (invoices, agent
 * customer invoices, packing lists) used when producing invoices. Code outside this class reaches
 * the maps only through InvoiceTemplateConfiguration views returned by the
 * get...TemplateConfiguration methods. Each view is a fresh anonymous object with no state of its
 * own that reads and writes this object's maps. The constructor, and most view methods, first call
 * initInvoiceTemplates, which creates any missing map and seeds it with its one default template.
 * getShowIndividualTaxrates combines two of the tax flags with a property of the given order.
 */
package de.bradevia.config;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.Order;
import de.bradevia.model.TelephoneNumber;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

/**
 * Public Configuration for invoices.
 *
 */
public class InvoiceConfiguration implements Persistent {

  /**
   * Ids of the default templates; createDefaultTemplates writes these same ids as literals, so
   * changing a constant here alone leaves them out of step.
   */
  public static final String INVOICE_TEMPLATE_STANDARD = "standardinvoice";

  public static final String AGENT_CUSTOMER_INVOICE_TEMPLATE_STANDARD = "agentcustomerinvoice";
  
  public static final String PACKINGLIST_TEMPLATE_STANDARD = "packinglist";
  
  private String invoiceLogoName = "companylogo.jpg";
  
  private String companyName = "Die Firma";

  private Address address = new Address();

  private TelephoneNumber telephoneNumber = new TelephoneNumber("+49 12 345 678");

  private EmailAddress emailAddress = new EmailAddress("info@company.example");

  private BankInformation bankInformation = new BankInformation("1234567", "Superbank",
      "0101010101", "Erika Muster");

  /**
   * Keyed by template id; left null by field initialisation and created in initInvoiceTemplates.
   */
  private Map<String, InvoiceTemplate> invoiceTemplates;
  
  private Map<String, InvoiceTemplate> agentInvoiceTemplates;
  
  private Map<String, InvoiceTemplate> packinglistTemplates;

  private double taxrate = 0.19;

  private String umsatzsteuerId = "DE 123 456 789";

  private String steuernummer = "00/123/4567";
  
  private boolean includeTaxOnInvoices = false;
  
  private boolean sendInvoicesAsAttachment = true;
  
  /**
   * Field initialisers run in declaration order, so this copies the value includeTaxOnInvoices has
   * at that point, false; later calls to setIncludeTaxOnInvoices do not change it.
   */
  private boolean showTaxOnEveryArticle = includeTaxOnInvoices;

  /**
   * Creates the InvoiceConfiguration.
   */
  InvoiceConfiguration() {
    // Runs before the address setup; afterwards all three maps exist and each holds its default
    // template.
    initInvoiceTemplates();
    this.address.setName("Erika Muster");
    this.address.clearAddressLines();
    this.address.addAddressLine("Musterstr. 1");
    this.address.addAddressLine("12345 Musterstadt");
    this.address.setCountryCode(CountryCodeType.DE);
  }

  /**
   * A map is built and seeded only when it is null, so repeated calls leave existing entries,
   * including user edits and removals, untouched. The map must be assigned before
   * createDefaultTemplates, because that method puts straight into the field.
   */
  private void initInvoiceTemplates() {
    if (this.invoiceTemplates == null) {
      this.invoiceTemplates = new HashMap<String, InvoiceTemplate>();
      getInvoiceTemplateConfiguration().createDefaultTemplates();
    }
    if (this.agentInvoiceTemplates == null) {
      this.agentInvoiceTemplates = new HashMap<String, InvoiceTemplate>();
      getAgentInvoiceTemplateConfiguration().createDefaultTemplates();
    }
    if (this.packinglistTemplates == null) {
      this.packinglistTemplates = new HashMap<String, InvoiceTemplate>();
      getPackingListTemplateConfiguration().createDefaultTemplates();
    }
  }
  
  public String getInvoiceLogoName() {
    return invoiceLogoName;
  }

  public void setInvoiceLogoName(String invoiceLogoName) {
    this.invoiceLogoName = invoiceLogoName;
  }

  
  public String getCompanyName() {
    return companyName;
  }

  
  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public double getTaxrate() {
    return taxrate;
  }
  
  public void setTaxrate(double taxrate) {
    this.taxrate = taxrate;
  }
  
  public String getUmsatzsteuerId() {
    return umsatzsteuerId;
  }
  
  public void setUmsatzsteuerId(String umsatzsteuerId) {
    this.umsatzsteuerId = umsatzsteuerId;
  }
  
  public String getSteuernummer() {
    return steuernummer;
  }
  
  public void setSteuernummer(String steuernummer) {
    this.steuernummer = steuernummer;
  }

  @Override
  public boolean equals(Object obj) {
    // Anything that is not an InvoiceConfiguration, including null, falls to Object's identity
    // comparison; otherwise the comparison is delegated to ModelHelper.
    if (!(obj instanceof InvoiceConfiguration)) {
      return super.equals(obj);
    }
    
    return ModelHelper.equals(this, obj);
  }

  /**
   * Inserts or updates: a new id gets a new InvoiceTemplate, while an existing one keeps its
   * object and has only its text and name replaced, so references already handed out see the
   * change. For example, setting "standardinvoice" twice leaves one map entry holding the second
   * text.
   */
  private void setInvoiceTemplate(String templateId, String localizedName, InvoiceText invoiceText,
      Map<String, InvoiceTemplate> templateMap) {
    initInvoiceTemplates();
    if (templateMap.containsKey(templateId) == false) {
      templateMap.put(templateId, new InvoiceTemplate(templateId, localizedName, invoiceText));
    }
    else {
      InvoiceTemplate template = templateMap.get(templateId);
      template.setInvoiceText(invoiceText);
      template.setLocalizedName(localizedName);
    }
  }

  /**
   * Returns the standard internal class for the management of templates in the config.
   * 
   * @return the InvoiceTemplateConfiguration for templateIds and templatetexts.
   */
  public InvoiceTemplateConfiguration getInvoiceTemplateConfiguration() {
    // A new view per call; its methods act on invoiceTemplates, so two views obtained at different
    // times see the same data.
    return new InvoiceTemplateConfiguration() {
      
      @Override
      public boolean equals(Object obj) {
          return ModelHelper.equals(this, obj);
      }
      
      public void setTemplate(String templateId, String localizedName,
          TemplateText templateText) {
        // The cast throws ClassCastException if a TemplateText other than InvoiceText is passed.
        setInvoiceTemplate(templateId, localizedName, (InvoiceText) templateText, invoiceTemplates);
      }

      public InvoiceTemplate getTemplate(String templateId) {
        initInvoiceTemplates();
        return invoiceTemplates.get(templateId);
      }

      public List<InvoiceTemplate> getTemplates() {
        // Copies the values and sorts them by InvoiceTemplate's natural ordering; the returned
        // list is a read-only snapshot that later map changes do not reach.
        List<InvoiceTemplate> invoiceTemplateList = new ArrayList<InvoiceTemplate>(invoiceTemplates
            .values());
        Collections.sort(invoiceTemplateList);
        return Collections.unmodifiableList(invoiceTemplateList);
      }

      public void removeTemplate(String templateId) {
        initInvoiceTemplates();
        invoiceTemplates.remove(templateId);
      }
      
      public void createDefaultTemplates() {
        // Header and footer texts come from ResourceProvider and have their MessageFormat
        // arguments {0}, {1} and so on replaced by the bracketed tokens, which stay in the text
        // for later substitution; put overwrites any existing entry with this id.
        invoiceTemplates.put("standardinvoice", new InvoiceTemplate("standardinvoice", new InvoiceText(MessageFormat.format(ResourceProvider.instance().getText("standardinvoiceheader"),"[bname]"), MessageFormat.format(ResourceProvider.instance().getText("standardinvoicefooter"),"[actholder]", "[bankname]", "[blz]", "[konto]", "[bic]", "[iban]"))));
      }
    };
  }

  /**
   * Returns the standard internal class for the management of packinglist templates in the config.
   * 
   * @return the InvoiceTemplateConfiguration for templateIds and templatetexts.
   */
  public InvoiceTemplateConfiguration getPackingListTemplateConfiguration() {
    // Same pattern as the invoice view, but every method works on packinglistTemplates.
    return new InvoiceTemplateConfiguration() {
      
      @Override
      public boolean equals(Object obj) {
          return ModelHelper.equals(this, obj);
      }
      
      public void setTemplate(String templateId, String localizedName,
          TemplateText templateText) {
        setInvoiceTemplate(templateId, localizedName, (InvoiceText) templateText, packinglistTemplates);
      }

      public InvoiceTemplate getTemplate(String templateId) {
        initInvoiceTemplates();
        return packinglistTemplates.get(templateId);
      }

      public List<InvoiceTemplate> getTemplates() {
        List<InvoiceTemplate> invoiceTemplateList = new ArrayList<InvoiceTemplate>(packinglistTemplates
            .values());
        Collections.sort(invoiceTemplateList);
        return Collections.unmodifiableList(invoiceTemplateList);
      }

      public void removeTemplate(String templateId) {
        initInvoiceTemplates();
        packinglistTemplates.remove(templateId);
      }
      
      public void createDefaultTemplates() {
        // Unlike the other defaults, the footer is used as the raw resource text with no
        // MessageFormat step.
        packinglistTemplates.put("packinglist", new InvoiceTemplate("packinglist", new InvoiceText(MessageFormat.format(ResourceProvider.instance().getText("packinglistheader"),"[bname]"), ResourceProvider.instance().getText("packinglistfooter"))));
      }
    };
  }
  
  /**
   * Returns the standard internal class for the management of agent customer invoices in the config.
   * 
   * @return the InvoiceTemplateConfiguration for templateIds and templatetexts.
   */
  public InvoiceTemplateConfiguration getAgentInvoiceTemplateConfiguration() {
    // Same pattern as the invoice view, backed by agentInvoiceTemplates.
    return new InvoiceTemplateConfiguration() {
      
      @Override
      public boolean equals(Object obj) {
          return ModelHelper.equals(this, obj);
      }
      
      public void setTemplate(String templateId, String localizedName,
          TemplateText templateText) {
        setInvoiceTemplate(templateId, localizedName, (InvoiceText) templateText, agentInvoiceTemplates);
      }

      public InvoiceTemplate getTemplate(String templateId) {
        initInvoiceTemplates();
        return agentInvoiceTemplates.get(templateId);
      }

      public List<InvoiceTemplate> getTemplates() {
        List<InvoiceTemplate> invoiceTemplateList = new ArrayList<InvoiceTemplate>(agentInvoiceTemplates
            .values());
        Collections.sort(invoiceTemplateList);
        return Collections.unmodifiableList(invoiceTemplateList);
      }

      public void removeTemplate(String templateId) {
        initInvoiceTemplates();
        agentInvoiceTemplates.remove(templateId);
      }
      
      public void createDefaultTemplates() {
        // The header takes three tokens instead of one; the footer takes the same six as the
        // standard invoice footer.
        agentInvoiceTemplates.put("agentcustomerinvoice", new InvoiceTemplate("agentcustomerinvoice", new InvoiceText(MessageFormat.format(ResourceProvider.instance().getText("agentcustomerinvoiceheader"),"[acname]", "[acfromdate]", "[actodate]"), MessageFormat.format(ResourceProvider.instance().getText("agentcustomerinvoicefooter"),"[actholder]", "[bankname]", "[blz]", "[konto]", "[bic]", "[iban]"))));
      }
    };
  }
  
  public boolean getIncludeTaxOnInvoices() {
    return includeTaxOnInvoices;
  }

  public void setIncludeTaxOnInvoices(boolean includeTaxOnInvoices) {
    this.includeTaxOnInvoices = includeTaxOnInvoices;
  }

  public boolean getSendInvoicesAsAttachment() {
    return sendInvoicesAsAttachment;
  }

  public void setSendInvoicesAsAttachment(boolean sendInvoicesAsAttachment) {
    this.sendInvoicesAsAttachment = sendInvoicesAsAttachment;
  }

  public boolean getShowTaxOnEveryArticle() {
    return showTaxOnEveryArticle;
  }

  public void setShowTaxOnEveryArticle(boolean showTaxOnEveryArticle) {
    this.showTaxOnEveryArticle = showTaxOnEveryArticle;
  }
  
  /**
   * True when tax is shown on every article, or when tax is included and the order has differing
   * tax rates. Example: includeTaxOnInvoices true, showTaxOnEveryArticle false and an order with a
   * single rate give false; the same order with showTaxOnEveryArticle true gives true.
   */
  public boolean getShowIndividualTaxrates(Order order){
    if( (getIncludeTaxOnInvoices() == true && order.hasDifferentTaxRates() == true) || getShowTaxOnEveryArticle() == true ) {
      return true;
    } else {
      return false;
    }
  }
}
