/*
 * Builds JasperReports documents from the configuration and order data: invoices and packing lists
 * per order, an invoice for an agent customer, and address label sheets. Each generator collects
 * report parameters, wraps its beans in a JRBeanCollectionDataSource, gets a compiled report from
 * getReport (which recompiles the jrxml when the compiled file is missing or older), fills it,
 * and, except for address sheets, exports a PDF through createPdf unless the test flag is set.
 * Invoices and packing lists share generateInvoicesPackingList, which returns a callable that
 * reports progress once per document and differs only in template lookup, document id and file
 * prefix. The test entry points use a second generator with test set, add temporary state or dummy
 * data, show the result in a viewer and remove the temporary entries in a finally block.
 */
package de.bradevia.document;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.InvoiceConfiguration;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.control.Controller;
import de.bradevia.gui.ImageLoader;
import de.bradevia.gui.config.DocumentTemplateStoreFactory;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.CalendarRange;
import de.bradevia.model.DefaultBradeviaData;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.persistent.annotation.InvoiceFileStore;

import java.awt.Frame;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.jakobmagiera.lang.functional.Function1;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.DataStoreFactory;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.UpdateCallable;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.calendar.DateUtils;

/**
 * Instances are built by injection; the test entry points construct a second instance from the
 * same collaborators, so setting test on it leaves this instance still exporting PDFs.
 */
public class DocumentGenerator
{
	/**
	 * Configuration keys for the dummy seller and agent customer used by the preview methods; each
	 * preview removes them from the configuration again in finally.
	 */
	private static final String TEST_USER = "test_bradevia_user_dont_use";
	private static final String TEST_AGENTCUSTOMER = "test_agentcustomer_dont_use";
	
	/**
	 * Parameter names looked up by the report templates; Jasper ignores values whose name no
	 * template parameter declares, so renaming a constant without the matching jrxml change leaves
	 * that field empty.
	 */
	private static final String ADDRESS_PARAMETER_SENDER_ADDRESS_ONE_LINE = "senderAddressOneLine";
	private static final String ADDRESS_PARAMETER_START_POSITION = "startposition";
	private static final String INVOICE_PARAMETER_TOTAL = "total";
	private static final String INVOICE_PARAMETER_SHIPPING_TOTAL = "shippingtotal";
	private static final String INVOICE_PARAMETER_PACKAGING_TOTAL = "packagingtotal";
	private static final String INVOICE_PARAMETER_SHOW_PACKAGING = "showpackaging";
	private static final String INVOICE_PARAMETER_INTRO = "intro";
	private static final String INVOICE_PARAMETER_TOTAL_WITHOUT_TAX = "totalWithoutTax";
	private static final String INVOICE_PARAMETER_FOOTER_TEXT = "footerText";
	private static final String INVOICE_PARAMETER_TAXRATE = "taxrate";
	private static final String INVOICE_PARAMETER_TAX = "tax";
	private static final String INVOICE_PARAMETER_INCLUDETAX = "includetax";	
	private static final String INVOICE_PARAMETER_DONT_INCLUDETAX = "dontincludetax";
	private static final String INVOICE_PARAMETER_SHOW_INDIVIDUAL_TAXRATES = "showindividualtaxrates";
	private static final String INVOICE_PARAMETER_DONT_SHOW_INDIVIDUAL_TAXRATES = "dontshowindividualtaxrates";
	private static final String INVOICE_PARAMETER_KONTO = "konto";
	private static final String INVOICE_PARAMETER_BLZ = "blz";
	private static final String INVOICE_PARAMETER_BANK = "bank";
	private static final String INVOICE_PARAMETER_USTID = "ustid";
	private static final String INVOICE_PARAMETER_INVOICENUMBER = "invoicenumber";
	private static final String INVOICE_PARAMETER_RECIPIENT_ADDRESS = "recipientAddress";
	private static final String INVOICE_PARAMETER_COMPANY_ADDRESS = "companyAddress";
	private static final String INVOICE_PARAMETER_COMPANY_ADDRESS_SMALL = "companyAddressSmall";
	private static final String INVOICE_PARAMETER_COMPANY_LOGO = "companyLogo";
	private static final String INVOICE_PARAMETER_STEUERNUMMER = "steuernummer";
	
	/**
	 * Used only by the agent invoice, which fills it with the commission model text.
	 */
	private static final String AGENT_INVOICE_PARAMETER_COMMISSIONMODEL = "commissionModel";
	
	/**
	 * One slot on an address label sheet: the formatted address, empty for skipped slots, and its
	 * position on the sheet. JRBeanCollectionDataSource reads bean properties through getters, so
	 * the template's fields depend on the names getLetterString and getCount.
	 */
	public static final class ReportAddress
	{
		private final String letterString;
		private final Integer count;

		ReportAddress(String letterString, int count)
		{
			this.letterString = letterString;
			this.count = count;
		}

		public String getLetterString()
		{
			return letterString;
		}

		public int getCount()
		{
			return count;
		}
	}
	
	/**
	 * Creates the target store for one PDF; the name is the prefix directly followed by the id and
	 * ".pdf", with no separator, so prefix "Invoice" and id "123" give "Invoice123.pdf".
	 */
	private static class PdfStoreFactory {
		private final DataStoreFactory dataStoreProvider;

		@Inject
		PdfStoreFactory(@InvoiceFileStore
		final DataStoreFactory dataStoreProvider)
		{
			this.dataStoreProvider = dataStoreProvider;
		}
		
		public DataStore create(final String prefix, final String invoiceId) {
			DataStore target = dataStoreProvider.create();
			target.setName(prefix + invoiceId + ".pdf");
			return target;
		}
	}
		
	private final BradeviaConfiguration configuration;
	private final OrderState.Factory orderstateFactory;
	/**
	 * When true, createPdf returns before writing, so previews fill reports but leave no PDF
	 * behind.
	 */
	private boolean test = false;
	private final DocumentTemplateStoreFactory documentTemplateStoreFactory;
	private final ImageLoader imageLoader;
	private final PdfStoreFactory pdfStoreFactory;

	@Inject
	public DocumentGenerator(
			final BradeviaConfiguration configuration,
			final OrderState.Factory orderstateFactory,
			final DocumentTemplateStoreFactory documentTemplateStoreFactory,
			final ImageLoader imageLoader,
			final PdfStoreFactory pdfStoreFactory)
	{
		this.configuration = configuration;
		this.orderstateFactory = orderstateFactory;
		this.documentTemplateStoreFactory = documentTemplateStoreFactory;
		this.imageLoader = imageLoader;
		this.pdfStoreFactory = pdfStoreFactory;
	}

	public void testInvoice()
	{
		testInvoicePackingList("/de/bradevia/res/invoice.jasper", "/de/bradevia/res/invoice.jrxml", configuration.getInvoiceConfiguration().getInvoiceTemplateConfiguration().getTemplates(), true);
	}
	
	public void testPackinglist()
	{
		testInvoicePackingList("/de/bradevia/res/packinglist.jasper", "/de/bradevia/res/packinglist.jrxml", configuration.getInvoiceConfiguration().getPackingListTemplateConfiguration().getTemplates(), false);
	}
	
	/**
	 * Registers a temporary order state that carries the given templates, creates one random order
	 * in that state and previews every filled document. Exceptions from the callable are rethrown
	 * unchecked, and the state is removed from the configuration in finally even when generation
	 * fails.
	 */
	private void testInvoicePackingList(final String jasperFile, final String jrxmlFile, final Collection<InvoiceTemplate> templates, final boolean invoice) {
		final OrderState testOrderState = orderstateFactory.create("testtemplate", configuration.getInitialState().getImagename().getFilename(), 0);
		try
		{
			// Generation runs on a separate generator with test set so that no PDF is written,
			// while this instance's flag stays unchanged.
			final DocumentGenerator documentGenerator = new DocumentGenerator(configuration, orderstateFactory, documentTemplateStoreFactory, imageLoader, pdfStoreFactory);
			documentGenerator.test = true;
			
			final List<Order> orders = new ArrayList<Order>();
			if(invoice) {
				testOrderState.setInvoiceTemplatesForGeneration(templates);
			} else {
				testOrderState.setPackingListTemplatesForGeneration(templates);
			}
			configuration.addOrderStatus(testOrderState);
			
			Order currentOrder = Controller.createOneOrder(new Random(), configuration, 0, Calendar.getInstance(), 10);
			currentOrder.setStatus(testOrderState);
			orders.add(currentOrder);
			final UpdateCallable<List<Pair<DataStore, JasperPrint>>, String> callable;
			if(invoice) {
				callable = documentGenerator.generateInvoices(jasperFile, jrxmlFile, orders);
			} else {
				// A null template makes the packing-list lookup use the templates stored on the
				// order's state, which were set just above.
				callable = documentGenerator.generatePackingList(jasperFile, jrxmlFile, orders, null);
			}
			try
			{
				// The callable runs on this thread, so previews open only after every document of
				// the order has been filled.
				final List<Pair<DataStore, JasperPrint>> documents = callable.call();
				for (final Pair<DataStore, JasperPrint> element : documents)
				{
					final DataStore dataStore = element.getFirst();
					final JasperPrint jasperPrint = element.getSecond();
					preview(dataStore.getName(), jasperPrint);
				}
			}
			catch (final Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			configuration.removeOrderStatus(testOrderState);
		}
	}

	/**
	 * Previews an address sheet for 20 dummy orders; start position 1 means no blank labels come
	 * before the first address.
	 */
	public void testAddresses()
	{
		final EbayUser user = configuration.getEbayUser(TEST_USER);
		try
		{
			final DocumentGenerator documentGenerator = new DocumentGenerator(configuration, orderstateFactory, documentTemplateStoreFactory, imageLoader, pdfStoreFactory);
			documentGenerator.test = true;
			final List<Order> testData = Controller.createDummyData(20, user, configuration);
			final JasperPrint jasperPrint = documentGenerator.generateAddresses("/de/bradevia/res/addresses.jasper", testData, 1);
			preview("Adressen", jasperPrint);
		}
		finally
		{
			configuration.removeUser(user);
		}
	}

	/**
	 * Moves eight dummy orders to the test agent customer, collects all their articles and
	 * previews the agent invoice for the purchase period those orders span.
	 */
	public void testAgentInvoice()
	{
		final EbayUser user = configuration.getEbayUser(TEST_USER);
		final DocumentGenerator generator = new DocumentGenerator(configuration, orderstateFactory, documentTemplateStoreFactory, imageLoader, pdfStoreFactory);
		generator.test = true;
		final AgentCustomer agentCustomer = configuration.getAgentCustomer(TEST_AGENTCUSTOMER);
		try
		{
			final BradeviaData data = new DefaultBradeviaData(configuration);
			data.addOrders(user, Controller.createDummyData(8, user, configuration));
			data.moveOrders(user, data.getOrders(user), agentCustomer);
			final List<PurchasedArticle> articles = new ArrayList<PurchasedArticle>();
			final List<Order> customerOrders = data.getOrders(agentCustomer);
			// Begin and end start at the first order's first purchase date and are widened by each
			// order's first date; dates on the 3rd, 1st and 5th give a range from the 1st to the
			// 5th.
			Date beginDate = customerOrders.get(0).getDateOfPurchase().iterator().next();
			Date endDate = beginDate;
			for (final Order order : customerOrders)
			{
				final Date dateOfPurchase = order.getDateOfPurchase().iterator().next();
				if (dateOfPurchase.before(beginDate)) beginDate = dateOfPurchase;
				if (dateOfPurchase.after(endDate)) endDate = dateOfPurchase;
				final Set<PurchasedArticle> purchasedArticles = order.getArticles();
				articles.addAll(purchasedArticles);
			}
			final InvoiceTemplate template = configuration.getInvoiceConfiguration().getAgentInvoiceTemplateConfiguration().getTemplate("agentcustomerinvoice");
			// Expanding to start and end of day makes the range cover both boundary days
			// completely.
			final CalendarRange range = new CalendarRange(DateUtils.startOfDay(beginDate), DateUtils.endOfDay(endDate));
			final JasperPrint invoiceReport = generator.generateAgentInvoice(agentCustomer, template, articles, range).getSecond();
			preview("agentInvoice", invoiceReport);
		}
		finally
		{
			configuration.removeUser(agentCustomer);
			configuration.removeUser(user);
		}
	}

	/**
	 * Generates the invoice report for one agent customer.
	 * @param agentCustomer the {@link AgentCustomer} for which to generate the invoice report
	 * @param template the {@link InvoiceTemplate} to use
	 * @param articles all the {@link PurchasedArticle}s that are to be included<br>
	 * <b>Attention:</b> Will be sorted! (to ensure that there's a deterministic sorting in the resulting output, e.g. a list of orders and their purchased articles)
	 * @param range the {@link CalendarRange} in which the articles have been bought/sold
	 * @return the {@link DataStore} of the PDF together with the {@link JasperPrint}
	 */
	public Pair<DataStore, JasperPrint> generateAgentInvoice(final AgentCustomer agentCustomer, final InvoiceTemplate template, final List<PurchasedArticle> articles, final CalendarRange range)
	{
		try
		{
			Collections.sort(articles);
			// The id fetched here serves both as the printed invoice number and as part of the PDF
			// name.
			final String invoiceID = configuration.getNextInvoiceId();
			MonetaryValue totalMonetaryValue = MonetaryValue.ZERO;
			MonetaryValue taxTotalValue = MonetaryValue.ZERO;
			for (final PurchasedArticle article : articles)
			{
				// The total sums article remainders and the tax sums the tax contained in each remainder at
				// the article's rate. The net amount is derived later: a total of 119.00 with 19.00 tax
				// prints 100.00 without tax.
				totalMonetaryValue = MonetaryValue.add(totalMonetaryValue, article.getRemainder());
				taxTotalValue = MonetaryValue.add(taxTotalValue,
						BradeviaUtil.calculateTaxFromGross(article.getTaxrate().getValue(), article.getRemainder()));
			}
			final String intro = template.getInvoiceText().getHeader();
			final String intro2 = BradeviaUtil.replaceTemplateParameters(intro, agentCustomer, range.getBegin(), range.getEnd());
			final String footer = template.getInvoiceText().getFooter();
			final String footer2 = BradeviaUtil.replaceTemplateParameters(footer, agentCustomer, range.getBegin(), range.getEnd());
			// Shared invoice parameters are built here with the agent customer's address as
			// recipient; the commission model text is added to the same map afterwards.
			final Map<String, Object> insertParameters = insertParameters(totalMonetaryValue, taxTotalValue, intro2, footer2, invoiceID, agentCustomer.getAddress());
			// The commission text is a fixed German heading followed on the next line by the
			// model's detailed description.
			final String commissionModelText = new StringBuilder("Die Provision wird nach folgendem Modell berechnet:").append(BradeviaConstants.NEWLINE).
				append(agentCustomer.getCommissionModel().toElaborateString()).toString();
			insertParameters.put(DocumentGenerator.AGENT_INVOICE_PARAMETER_COMMISSIONMODEL, commissionModelText);
			// getReport takes the jrxml path first and the compiled path second, the reverse of
			// the public generator methods' argument order.
			final JasperReport report = getReport("/de/bradevia/res/agentinvoice.jrxml", "/de/bradevia/res/agentinvoice.jasper");
			final JasperPrint jasperPrint = generateJasperPrint(report, insertParameters, createDataSourceAgentInvoice(articles));
			// The PDF is named from the prefix "Verkaufsagentrechnung" and the invoice id; in test
			// mode createPdf skips writing, but the store is still returned.
			final DataStore target = pdfStoreFactory.create("Verkaufsagentrechnung", invoiceID);
			createPdf(jasperPrint, target);
			return Pair.create(target, jasperPrint);
		}
		catch (final JRException e)
		{
			throw new RuntimeException(e);
		}
		catch (final FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a viewer that does not end the application when closed, maximizes it and applies
	 * fit-page zoom after it has been shown.
	 */
	public static void preview(final String title, final JasperPrint jasperPrint)
	{
		final JasperViewer viewer = new JasperViewer(jasperPrint, false);
		viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
		viewer.setVisible(true);
		viewer.setTitle(title);
		viewer.setSize(viewer.getSize());
		viewer.setFitPageZoomRatio();
	}

	/**
	 * With a null template each order uses the packing-list templates of its current state;
	 * otherwise the given template is used once for every order. Documents are identified by the
	 * order's packing-list id and named with the localized packing-list prefix.
	 */
	public UpdateCallable<List<Pair<DataStore, JasperPrint>>, String> generatePackingList(final String jasperFileResource, final String reportJrxml, final List<Order> sales, final InvoiceTemplate template) {
		return generateInvoicesPackingList(jasperFileResource, reportJrxml, sales, new Function1<Collection<InvoiceTemplate>, OrderState>() {
			@Override
			public Collection<InvoiceTemplate> apply(final OrderState status) {
				if(template == null) {
					return status.getPackingListTemplatesForGeneration();
				} else
				{
					return Collections.singleton(template);
				}
			}

		}, new Function1<String, Order>() {

			@Override
			public String apply(final Order order) {
				return order.getPackingListId();
			}

		}, ResourceProvider.instance().getText("TEXT_PackingList"));
	}
	
	/**
	 * Each order uses the invoice templates of its current state and is identified by its invoice
	 * id; files get the localized invoice prefix.
	 */
	public UpdateCallable<List<Pair<DataStore, JasperPrint>>, String> generateInvoices(final String jasperFileResource, final String reportJrxml, final List<Order> sales)
	{
		return generateInvoicesPackingList(jasperFileResource, reportJrxml, sales, new Function1<Collection<InvoiceTemplate>, OrderState>() {

			@Override
			public Collection<InvoiceTemplate> apply(final OrderState status) {
				return status.getInvoiceTemplatesForGeneration();
			}

		}, new Function1<String, Order>() {

			@Override
			public String apply(final Order order) {
				return order.getInvoiceId();
			}

		}, ResourceProvider.instance().getText("TEXT_Invoice"));
	}
	
	/**
	 * Nothing is generated until call() runs; the orders and their states are read at that time,
	 * not when the callable is created.
	 */
	public UpdateCallable<List<Pair<DataStore, JasperPrint>>, String> generateInvoicesPackingList(final String jasperFileResource, final String reportJrxml, final List<Order> sales, final Function1<Collection<InvoiceTemplate>, OrderState> templateGetter, final Function1<String, Order> documentIdGetter, final String fileprefix)
	{
		return new UpdateCallable<List<Pair<DataStore, JasperPrint>>, String>()
		{
			// Counts one step per template of each order's state; orders with two and one
			// templates give 3, matching the update calls a complete run makes.
			public int getNumberOfSteps()
			{
				int result = 0;
				for (final Order order : sales) {
					result += templateGetter.apply(order.getStatus()).size();
				}
				return result;
			}

			@Override
			public List<Pair<DataStore, JasperPrint>> call() throws Exception
			{
				final List<Pair<DataStore, JasperPrint>> result = new ArrayList<Pair<DataStore, JasperPrint>>(sales.size());
				for (final Order order : sales)
				{
					// Documents are gathered per order so that each order records only its own
					// documents.
					final List<Pair<DataStore, JasperPrint>> currentInvoices = new ArrayList<Pair<DataStore, JasperPrint>>();
					final Collection<InvoiceTemplate> templates = templateGetter.apply(order.getStatus());
					for (final InvoiceTemplate template : templates)
					{
						// A new data source is created for each template because filling consumes
						// the bean iterator; reusing one would leave the second document without
						// article rows.
						final JRDataSource dataSource = createDataSource(order);
						final String invoiceID = documentIdGetter.apply(order);
						final String intro = template.getInvoiceText().getHeader();
						final String intro2 = BradeviaUtil.replaceTemplateParameters(intro, order, configuration);
						final String footer = template.getInvoiceText().getFooter();
						final String footer2 = BradeviaUtil.replaceTemplateParameters(footer, order, configuration);
						// Totals, tax and billing address come from the order; the parameters
						// added below are only for invoice and packing-list templates.
						final Map<String, Object> parameters = insertParameters(order.getTotal(), order.getTaxTotal(), intro2, footer2, invoiceID, order.getBuyer().getBillingAddress());
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_SHIPPING_TOTAL, order.getShippingPrice());
						// Packaging is shown only when the packaging price differs from zero.
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_SHOW_PACKAGING, !order.getPackagingPrice().equals(MonetaryValue.ZERO));
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_PACKAGING_TOTAL, order.getPackagingPrice());
						// The two include flags are always opposites. The "don't show individual
						// rates" flag is true only when tax is included and individual rates are
						// off: include true and show false give dontshow true, while include false
						// makes dontshow false whatever show is.
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_INCLUDETAX, configuration.getInvoiceConfiguration().getIncludeTaxOnInvoices());
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_DONT_INCLUDETAX, !configuration.getInvoiceConfiguration().getIncludeTaxOnInvoices());
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_SHOW_INDIVIDUAL_TAXRATES, 
								configuration.getInvoiceConfiguration().getShowIndividualTaxrates(order));
						parameters.put(DocumentGenerator.INVOICE_PARAMETER_DONT_SHOW_INDIVIDUAL_TAXRATES, 
								configuration.getInvoiceConfiguration().getIncludeTaxOnInvoices() && 
								!configuration.getInvoiceConfiguration().getShowIndividualTaxrates(order));
						try
						{
							// The report is looked up for every document, but getReport recompiles
							// only when the compiled file is missing or older than the jrxml.
							final JasperReport report = getReport(reportJrxml, jasperFileResource);
							final DataStore target = pdfStoreFactory.create(fileprefix, invoiceID);
							generatePdf(target, report, parameters, dataSource, currentInvoices);
							// Progress is reported with the file name once per finished document.
							update(target.getName());
						}
						catch (final JRException e)
						{
							// Before the fill error is rethrown, BradeviaUtil.maybeCancel receives
							// the localized name taken from the initial state.
							BradeviaUtil.maybeCancel(configuration.getInitialState().getInvoiceTemplatesForGenerationST().getLocalizedName());
							throw new RuntimeException(e);
						}
						catch (final IOException e)
						{
							throw new RuntimeException(e);
						}
					}
					// Documents are recorded on the order only after all of its templates succeed;
					// a failure on a later template leaves earlier PDFs written but not recorded.
					order.addCurrentGeneratedDocuments(currentInvoices);
					result.addAll(currentInvoices);
				}
				return result;
			}
		};
	}

	/**
	 * Returns only the filled sheet and writes no PDF. The compiled path is passed in, but the
	 * jrxml path is fixed, and startPosition goes both to the template and to the slot numbering.
	 */
	public JasperPrint generateAddresses(final String jasperFile, final List<Order> orders, final int startPosition)
	{
		final Map<String, Object> parameters = new HashMap<String, Object>();
		String senderAddressString = "";
		// Without the include-sender setting the template receives an empty sender line, not null.
		if (configuration.getIncludeSenderOnAddresses()) senderAddressString = configuration.getUserConfiguration().getAddress().toOnelineString();
		parameters.put(DocumentGenerator.ADDRESS_PARAMETER_SENDER_ADDRESS_ONE_LINE, senderAddressString);
		parameters.put(DocumentGenerator.ADDRESS_PARAMETER_START_POSITION, startPosition);
		final JRDataSource dataSource = createDataSourceAddress(orders, startPosition);
		try
		{
			final JasperReport report = getReport("/de/bradevia/res/addresses.jrxml", jasperFile);
			return generateJasperPrint(report, parameters, dataSource);
		}
		catch (final JRException e)
		{
			BradeviaUtil.maybeCancel(configuration.getInitialState().getGenerateAddressesST().getLocalizedName());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each article of the order becomes one detail row.
	 */
	private JRDataSource createDataSource(final Order order)
	{
		return new JRBeanCollectionDataSource(order.getArticles());
	}

	/**
	 * Slots before startPosition are filled with empty labels, and addresses are numbered from
	 * startPosition onwards; startPosition 3 with two orders gives empty slots 1 and 2 and
	 * addresses in 3 and 4. For startPosition 1 or lower no blanks are added, and numbering starts
	 * at the given value itself.
	 */
	private JRDataSource createDataSourceAddress(final Collection<Order> orders, final int startPosition)
	{
		final Collection<ReportAddress> addresses = new ArrayList<ReportAddress>();
		// empty labels fill the positions before the start position
		int i = 1;
		while (i < startPosition)
		{
			addresses.add(new ReportAddress("", i));
			i++;
		}
		i = startPosition;
		for (final Order order : orders)
		{
			// The shipping address is formatted relative to the seller's country code.
			addresses.add(new ReportAddress(order.getBuyer().getShippingAddress().getLetterString(configuration.getUserConfiguration().getAddress().getCountryCode()), i));
			i++;
		}
		return new JRBeanCollectionDataSource(addresses);
	}

	private JRDataSource createDataSourceAgentInvoice(final Collection<PurchasedArticle> articles)
	{
		return new JRBeanCollectionDataSource(articles);
	}

	/**
	 * The pair is added only after the PDF export succeeded, so a failed export leaves the
	 * collection unchanged.
	 */
	private void generatePdf(final DataStore target, final JasperReport report, final Map<?, ?> parameters, final JRDataSource dataSource, final Collection<Pair<DataStore, JasperPrint>> generatedInvoices) throws JRException, IOException
	{
		final JasperPrint print = generateJasperPrint(report, parameters, dataSource);
		createPdf(print, target);
		generatedInvoices.add(Pair.create(target, print));
	}

	/**
	 * In test mode nothing is written and nothing is logged. Otherwise the stream is closed in
	 * finally even when export fails, and the log line follows only a successful export.
	 */
	private void createPdf(final JasperPrint print, final DataStore target) throws JRException, FileNotFoundException, IOException
	{
		if (test) return;
		final OutputStream stream = target.getWritableStream();
		try
		{
			JasperExportManager.exportReportToPdfStream(print, stream);
		}
		finally
		{
			stream.close();
		}
		LogFactory.getLog(getClass()).info("PDF erzeugt: " + target.getName());
	}

	private JasperPrint generateJasperPrint(final JasperReport report, final Map<?, ?> parameters, final JRDataSource dataSource) throws JRException
	{
		return JasperFillManager.fillReport(report, parameters, dataSource);
	}

	/**
	 * Sets the Jasper compiler's temporary directory, compiles the jrxml and stores the serialized
	 * report in compiledJasper, which getReport then loads. The input is closed quietly, while an
	 * error on closing the output propagates and is wrapped, like compile errors, in a
	 * RuntimeException.
	 */
	private void compile(final DataStore jrxml, final DataStore compiledJasper) {
		try
		{
			JRProperties.setProperty("net.sf.jasperreports.compiler.temp.dir", BradeviaConstants.TEMPDIR);
			final JasperReport compiled;
			final InputStream in = jrxml.getReadableStream();
			try
			{
				compiled = JasperCompileManager.compileReport(JRXmlLoader.load(in));
			}
			finally
			{
				IOUtils.closeQuietly(in);
			}
			final OutputStream out = compiledJasper.getWritableStream();
			try
			{
				JRSaver.saveObject(compiled, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (final JRException e)
		{
			throw new RuntimeException(e);
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the parameters shared by all invoice-like documents and returns a mutable map to
	 * which callers add their own entries. Amounts are gross; the net amount is total minus tax.
	 */
	private Map<String, Object> insertParameters(final MonetaryValue totalMonetaryValue, final MonetaryValue taxTotalValue, final String intro, final String footer, final String invoiceID, final Address recipientAddress)
	{
		final Map<String, Object> parameters = new HashMap<String, Object>();
		InvoiceConfiguration ic = configuration.getInvoiceConfiguration();
		final String logoImage = ic.getInvoiceLogoName();
		// Without a configured logo name the parameter is left out entirely, not set to null.
		if(logoImage != null) {
			parameters.put(DocumentGenerator.INVOICE_PARAMETER_COMPANY_LOGO, imageLoader.loadImageFromResources(logoImage));
		}
		final Address address = configuration.getUserConfiguration().getAddress();
		String companyAddressSmallString = "";
		final List<String> addresslines = address.getAddresslines();
		// The short sender address is the name, a line break, the first address line, then ", "
		// and the remaining lines joined by "," plus a line break; lines A, B, C give "A, B," then
		// "C" on the next line. Without address lines only the name and a line break remain.
		if(!addresslines.isEmpty()) {
			final String street = addresslines.get(0);
			companyAddressSmallString += street;
			final List<String> remainingLines = addresslines.subList(1, addresslines.size());
			if (!remainingLines.isEmpty())
			{
				final String remainingLinesText = StringUtils.join(remainingLines, "," + BradeviaConstants.NEWLINE);
				companyAddressSmallString += ", " + remainingLinesText;
			}
		}
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_COMPANY_ADDRESS_SMALL, address.getName() + BradeviaConstants.NEWLINE + companyAddressSmallString);
		String companyAddressString = address.toString();
		companyAddressString += BradeviaConstants.NEWLINE + "Tel.: " + configuration.getUserConfiguration().getTelephoneNumber();
		companyAddressString += BradeviaConstants.NEWLINE + "E-Mail: " + configuration.getUserConfiguration().getEmail();
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_COMPANY_ADDRESS, companyAddressString);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_INVOICENUMBER, invoiceID);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_USTID, ic.getUmsatzsteuerId());
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_STEUERNUMMER, ic.getSteuernummer());
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_BANK, configuration.getUserConfiguration().getBankinformation().getBankname());
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_BLZ, configuration.getUserConfiguration().getBankinformation().getBlz());
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_KONTO, configuration.getUserConfiguration().getBankinformation().getAccountnumber());
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_TOTAL, totalMonetaryValue);
		// The printed rate is the single configured rate, even where articles carry their own
		// rates in the tax sum.
		final double taxRate = ic.getTaxrate();
		final MonetaryValue totalWithoutTax = MonetaryValue.subtract(totalMonetaryValue, taxTotalValue);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_TAX, taxTotalValue);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_TOTAL_WITHOUT_TAX, totalWithoutTax);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_TAXRATE, taxRate);
		// The recipient address is formatted relative to the sender's country code.
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_RECIPIENT_ADDRESS, recipientAddress.getLetterString(configuration.getUserConfiguration().getAddress().getCountryCode()));
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_INTRO, intro);
		parameters.put(DocumentGenerator.INVOICE_PARAMETER_FOOTER_TEXT, footer);
		return parameters;
	}
	
	private JasperReport getReport(final String jrxmlFileResource, final String jasperFileResource) throws JRException
	{
		// Both stores come from the template store factory and are resolved from the resource
		// paths, so their write times can be compared below.
		final DataStore jrxml = documentTemplateStoreFactory.create(jrxmlFileResource);
		final DataStore compiledJasper = documentTemplateStoreFactory.create(jasperFileResource);
		// recompile when the compiled report is missing or older than its jrxml
		if (!compiledJasper.isPersisted() || compiledJasper.getLastWriteTime() < jrxml.getLastWriteTime()) compile(jrxml, compiledJasper);
		// The report is always loaded from the compiled store, also right after a recompile.
		final InputStream in = compiledJasper.getReadableStream();
		try
		{
			return (JasperReport) JRLoader.loadObject(in);
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
	}
}
