/*
 * Imports data from an older installation of the program into a fresh configuration and returns it
 * as ImportData. The callable checks that the old directory has module_import.pl and a modules
 * folder, writes a bundled Perl script to the temp directory and runs it there. The script writes
 * importConfig.xml plus one auction XML file per customer, and it names those files in its console
 * output. readXmlConfigElements fills the configuration: eBay users, bank data, e-mail templates,
 * order states, commission models, proxy and join limit. readXmlAuctionElements then turns each
 * auction file into orders, using the order states that were created first. A failing auction is
 * recorded as an import error and does not stop the import.
 */
package de.bradevia.importFromOld;

import com.ebay.soap.eBLBaseComponents.SiteCodeType;
import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.BankInformation;
import de.bradevia.config.CommissionModel;
import de.bradevia.config.DefaultConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.EmailConfiguration;
import de.bradevia.config.EmailTemplate;
import de.bradevia.config.UserConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;
import de.bradevia.model.CombinedArticle;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.ShippingInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jakobmagiera.lang.Cloner;
import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ImportHelper {

	/**
	 * Path of the old installation; the Perl script reads it, and status images are copied from
	 * its html subfolder.
	 */
	private final String oldBradeviaInstallDir;
	private final GlobalConfiguration globalConfiguration;
	/**
	 * Creates the OrderState objects for the fresh configuration and for the statuses read from
	 * the old one.
	 */
	private final OrderState.Factory orderstateFactory;

	/**
	 * The old install directory comes in as a plain String, so it is injected along with the
	 * global configuration and the order state factory.
	 */
	@Inject
	public ImportHelper(final String olddir, GlobalConfiguration globalConfiguration, OrderState.Factory orderstateFactory) {
		this.oldBradeviaInstallDir = olddir;
		this.globalConfiguration = globalConfiguration;
		this.orderstateFactory = orderstateFactory;
	}

	/**
	 * Builds the import as an UpdateCallable so that a caller can run it and report progress
	 * through update(); importFromBradevia1 runs the same callable directly on the calling thread.
	 */
	public UpdateCallable<ImportData, String> createImportCallable() {
		return new UpdateCallable<ImportData, String>() {
			// Starts at 2 for the two fixed update() calls. The count grows once the number of
			// matching customer files and auction output files is known.
			private int steps = 2;

			public int getNumberOfSteps() {
				return steps ;
			}

			@Override
			public ImportData call() throws Exception {
				try {
					BradeviaConfiguration newConfiguration = new DefaultConfiguration(
							ImportHelper.this.orderstateFactory, ImportHelper.this.globalConfiguration);
					ImportData importData = new ImportData(newConfiguration);

					// Temporary directory for the import script and its output
					String tempdir = BradeviaConstants.TEMPDIR;

					// If the directory does not exist, the import stops with a localized message
					// that includes the path.
					File oldBradevia = new File(oldBradeviaInstallDir);

					if (!oldBradevia.exists()) {
						throw new ErrorMessageException(MessageFormat.format(ResourceProvider.instance().getText(
								"TEXT_directory_x_does_not_exist"), oldBradevia));
					}

					// Counts the entries of the old directory whose lowercased name matches the
					// given pattern, and adds that count to the progress total.
					steps += oldBradevia.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().matches("customerstie\\w*\\s\\.dat");

						}
					}).length;

					
					update("Importskript aufrufen");
					newConfiguration.setOldBradeviaInstallDir(oldBradeviaInstallDir);

					String moduleDirPath = oldBradevia.getAbsolutePath() + "/modules";
					StringBuffer buffer = new StringBuffer();
					// The script runs only if both module_import.pl and the modules folder are
					// present. Otherwise the import stops with a message saying that no
					// installation was found there.
					if (new File(oldBradevia.getAbsolutePath() + "/module_import.pl").exists() && (new File(moduleDirPath).exists())) {
						// normaler Pfad zum Starten des Importscripts
						File script = new File(tempdir + File.separator + "import.pl");

						// The bundled script is copied from the classpath to a real file, because
						// perl needs a file path. The output stream is closed in its own finally
						// block, before the input stream.
						InputStream istream = this.getClass().getResourceAsStream("/de/bradevia/res/import.pl");
						try {
							LogFactory.getLog(getClass()).info("Importscript kopiert nach " + script);
							FileOutputStream out = new FileOutputStream(script);
							try {
								IOUtils.copy(istream, out);
							} finally {
								out.close();
							}
						} finally {
							IOUtils.closeQuietly(istream);
						}

						LogFactory.getLog(getClass()).info("Starte import aus " + oldBradevia);
						// perl gets the old modules folder on its include path (-I). The script
						// gets the old install directory and the temp directory as arguments, so
						// its XML output lands in tempdir.
						String[] cmdArgs = new String[] { "perl", "-I", moduleDirPath, script.getAbsolutePath(),
								oldBradevia.getAbsolutePath(), tempdir };
						ProcessBuilder builder = new ProcessBuilder(Arrays.asList(cmdArgs));
						// Merges stderr into stdout, so one stream carries the whole output.
						// Reading it to the end before waitFor keeps the child from blocking on a
						// full pipe.
						builder.redirectErrorStream(true);
						Process start = builder.start();

						InputStream inputStream = start.getInputStream();
						int chari;
						try {
							// Collects the full console output one char at a time. parseOutput
							// later scans it for the names of the auction files, and the error
							// message below includes it.
							while ((chari = inputStream.read()) != -1) {
								buffer.append((char) chari);
							}
						} finally {
							inputStream.close();
						}
						LogFactory.getLog(ImportHelper.class).info(buffer);

						// Any nonzero exit code stops the import with the command line and the
						// captured output.
						if (start.waitFor() != 0) {
							throw new RuntimeException(ResourceProvider.instance().getText("TEXT_Could_not_execute_script")
									+ ": [" + StringUtils.join((Collection<?>) Arrays.asList(cmdArgs), " ") + "]"
									+ buffer.toString());
						}
					} else {
						throw new ErrorMessageException("Keine Bradevia-Installation in '" + oldBradevia.getAbsolutePath()
								+ "' gefunden.");
					}
					// Importskript hat geklappt, jetzt folgt das auslesen aus
					// den xml-dateien

					SAXBuilder saxBuilder = new SAXBuilder();
					// keine externen Entitäten auflösen
					saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// External entities and external DTDs are turned off, so parsing the generated
					// XML never loads other files or URLs.
					saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

					update("Konfiguration einlesen");
					// The script writes importConfig.xml into tempdir. If it is missing, the
					// import stops before any auction file is read.
					File configfile = new File(tempdir + File.separator + "importConfig.xml");
					if (!configfile.exists()) {
						throw new ErrorMessageException(ResourceProvider.instance().getText(
								"TEXT_Import_configuration_not_readable")
								+ BradeviaConstants.NEWLINE
								+ MessageFormat.format(ResourceProvider.instance()
										.getText("TEXT_file_x_does_not_exist"), configfile.getAbsolutePath())
						);
					}
					Document configDocument = saxBuilder.build(configfile);
					// Fills newConfiguration from the config XML. The returned primary eBay user
					// becomes the parent of every customer user that readXmlAuctionElements
					// creates.
					EbayUser primaryEbayUser = readXmlConfigElements(configDocument.getRootElement(), newConfiguration);

					// The auction files are found from the script's output, not by listing
					// tempdir. Each one is parsed in the order it was announced.
					Collection<File> outputFiles = parseOutput(tempdir, buffer.toString());
					steps += outputFiles.size();
					for (File f : outputFiles) {
						if (!f.exists()) {
							throw new ErrorMessageException(ResourceProvider.instance().getText("TEXT_Import_auctions_not_readable")
									+ BradeviaConstants.NEWLINE + MessageFormat.format(ResourceProvider.instance().getText(
											"TEXT_file_x_does_not_exist"), f.getAbsolutePath()));
						}
						update("Auktionsdaten aus " + f + " lesen");
						Document docAuction = saxBuilder.build(f);
						//Dateiname nutzen um ein TreeTie-Filter zuzuweisen 
						String filename = f.getName();
						// The customer name is the text between the prefix and .xml. For example,
						// importcustomersTieMeier.xml gives Meier, and importcustomersTie.xml
						// gives an empty name, which readXmlAuctionElements replaces with the
						// localized name for personal auctions.
						String customerName = filename.substring(filename.indexOf("importcustomersTie")
								+ "importcustomersTie".length(), filename.indexOf(".xml"));
						readXmlAuctionElements(docAuction.getRootElement(), primaryEbayUser, importData, customerName);
					}

					// Entfernen leerer Standard- und Testaccounts
					List<AbstractUser> children = new ArrayList<AbstractUser>(importData.getConfiguration()
							.getPrimaryEbayUser().getChildren());
					for (AbstractUser user : children) {
						if (importData.getImportedData().getOrders(user).isEmpty()) {
							// Only the users named standard or TestAuktionen are dropped, and only
							// when they have no orders.
							if ("standard".equals(user.getUsername())
									|| "TestAuktionen".equals(user.getUsername())) {
								importData.getImportedData().removeUserAndOrders(user);
							}
						}
					}

					// Ändern der Orderowner in EbayUser-Instanzen, um
					// Standard-Auctoberfunktion zu nutzen
					if (importData.getConfiguration().getPrimaryEbayUser().getChildren().size() == 1) {
						AbstractUser user = importData.getConfiguration().getPrimaryEbayUser().getChildren().iterator().next();
						if ("Eigene Auktionen".equals(user.getUsername())) {
							//There is only one user, its orders are moved to the primary user
							List<Order> orders = importData.getImportedData().getOrders(user);
							importData.getImportedData().moveOrders(user, orders, importData.getConfiguration().getPrimaryEbayUser());
							importData.getImportedData().removeUserAndOrders(user);
						}
					}
					return importData;
				} catch (IOException e_) {
					throw new RuntimeException(e_);
				} catch (JDOMException e_) {
					throw new RuntimeException(e_);
				} catch (InterruptedException e_) {
					Thread.currentThread().interrupt();
					throw new ErrorMessageException("Import wurde unterbrochen", e_);
				}
			}
		};
	}

	/**
	 * Runs the whole import on the calling thread. Any exception, ErrorMessageException included,
	 * comes back wrapped in a RuntimeException.
	 */
	public ImportData importFromBradevia1() {
		try {
				return this.createImportCallable().call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits the script output at each "EXPORT AUCTIONS: " marker. From each segment it takes the
	 * text from importcustomersTie onward, trims it, and resolves it against tempdir.
	 */
	private Collection<File> parseOutput(String tempdir, String output) {
		Collection<File> outputFilesList = new ArrayList<File>();
		String startIndicator = "EXPORT AUCTIONS: ";
		boolean finished = false;

		int currentIndex = output.indexOf(startIndicator);

		do {
			// Each segment runs up to the next marker. For the last segment, the end is set to one
			// before the end of the output and the loop stops.
			int nextIndex = output.indexOf(startIndicator, currentIndex + 1);
			int startIdx = currentIndex + startIndicator.length();
			if (nextIndex < 0) {
				nextIndex = output.length() - 1;
				finished = true;
			}

			String xmlline = output.substring(startIdx, nextIndex);
			String xmlfile = xmlline.substring(xmlline.indexOf("importcustomersTie"))
					.trim();
			File file = new File(tempdir + File.separator + xmlfile);
			outputFilesList.add(file);
			currentIndex = nextIndex;
		} while (!finished);
		return outputFilesList;
	}

	/**
	 * Reads every global setting from the root element of importConfig.xml into newConfiguration.
	 * It returns the eBay user for the first EBAYUSERNAME element, or null if there is none.
	 */
	private EbayUser readXmlConfigElements(Element element, BradeviaConfiguration newConfiguration) {
		String imgdir = oldBradeviaInstallDir + File.separator + "html";

		List<?> ebayUserNameElements = element.getChildren("EBAYUSERNAME");
		EbayUser primaryEbayUser = null;
		for (Object object : ebayUserNameElements) {
			Element ebayUserNameElement = ((Element) object);
			// Each EBAYUSERNAME is looked up through getEbayUser. Only the first becomes the
			// primary user.
			EbayUser ebayUser = newConfiguration.getEbayUser(ebayUserNameElement.getValue());
			if (primaryEbayUser == null) {
				primaryEbayUser = ebayUser;
			}
		}

		UserConfiguration uconf = new UserConfiguration(element.getChildText("NAME"), new EmailAddress(
				element.getChildText("EMAILADDRESS")));
		BankInformation bi = new BankInformation(element.getChildText("BLZ"), element
				.getChildText("BANKNAME"), element.getChildText("ACCOUNTNUM"), element
				.getChildText("ACCOUNTHOLDER"));

		bi.setBic(element.getChildText("BIC"));
		bi.setIban(element.getChildText("IBAN"));
		uconf.setBankinformation(bi);

		Address a = uconf.getAddress();
		a.clearAddressLines();
		// The address is rebuilt from scratch: country code, the street line, then postal code and
		// city on one line.
		a.setCountryCode(Address.getCountryCode(element.getChildText("COUNTRY")));
		a.addAddressLine(element.getChildText("STREET"));
		a.addAddressLine(element.getChildText("PLZ") + " " + element.getChildText("CITY"));

		newConfiguration.setUserConfiguration(uconf);
		// The company name is taken from the address name, after the user configuration has been
		// set.
		newConfiguration.getInvoiceConfiguration().setCompanyName(a.getName());

		String mwst1 = element.getChildText("MWST1");
		if (mwst1 != null) {
			// MWST1 is optional; a value that is present but not numeric throws
			// NumberFormatException.
			Double stuerSatz = Double.valueOf(mwst1);
			newConfiguration.getInvoiceConfiguration().setTaxrate(stuerSatz);
		}
		String site = element.getChildText("EBAYCOUNTRY");
		// Only Germany, Switzerland and Austria are mapped. Any other EBAYCOUNTRY value leaves the
		// eBay site unchanged.
		if ("Germany".equals(site)) {
			newConfiguration.setEbaySite(SiteCodeType.GERMANY);
		} else if ("Switzerland".equals(site)) {
			newConfiguration.setEbaySite(SiteCodeType.SWITZERLAND);
		} else if ("Austria".equals(site)) {
			newConfiguration.setEbaySite(SiteCodeType.AUSTRIA);
		}

		// Betreff der Standard-Rechnungsvorlage dient als Basis fuer alle
		// importierten Vorlagen
		EmailText baseEmailText = newConfiguration.getEmailTemplate("emailbill")
				.getEmailText();
		// Maps the old template element names to the new template ids. Custom templates are added
		// to the same map, so the ACTIONS of a status can refer to either kind by its old name.
		Map<String, String> emailIdMapping = new HashMap<String, String>();
		// Anlegen der E-Mail-Vorlagen
		newConfiguration.clearEmailTemplates();
		// The subject of the bill template was read before clearEmailTemplates ran, and it is
		// reused as the subject of every imported template.
		emailIdMapping.put("BILLPART", "emailbill");
		emailIdMapping.put("PAYREMINDER", "paymentreminder");
		emailIdMapping.put("STANDARDEMAIL", "standard");
		emailIdMapping.put("MONEYIN", "paymentreceived");

		for (String key : emailIdMapping.keySet()) {
			// Placeholder ersetzen
			String text = replacePlaceHolders(element.getChildText(key));
			newConfiguration.setEmailTemplate(emailIdMapping.get(key), new EmailText(baseEmailText.getSubject(), text));
		}
		// eventuell vorhandene EmailTemplates einfügen
		Element emailtemplates = element.getChild("EXTRAEMAILS");
		if (emailtemplates != null) {
			for (Element emailTemplate : (List<Element>) emailtemplates.getChildren()) {
				// Each extra template gets a fresh id from getNextItemId and keeps its XML element
				// name as its display name.
				String templateId = "userDefinedEmailTemplate" + newConfiguration.getNextItemId();
				newConfiguration.setEmailTemplate(templateId, emailTemplate.getName(),
						new EmailText(baseEmailText.getSubject(), replacePlaceHolders(emailTemplate.getValue())));
				emailIdMapping.put(emailTemplate.getName(), templateId);
			}
		}

		// idx is each status's position in the AUCTIONSTATUS order. readXmlAuctionElements later
		// uses the STATUS number of an auction as an index into this same list.
		int idx = 0;
		List<Element> statusElements = element.getChildren("AUCTIONSTATUS");
		newConfiguration.clearOrderstates();
		List<OrderState> newOrderstatesList = new ArrayList<OrderState>();
		for (Element element2 : statusElements) {
			try {
				String bild = element2.getAttributeValue("IMG");
				String source = imgdir + File.separator + bild;
				// The status image is copied into the data directory's resource path. A failed
				// copy throws and ends the whole import.
				FileUtils.copyFileToDirectory(new File(source), new File(globalConfiguration.getDataDir() + File.separator
						+ BradeviaConstants.RESOURCE_PACKAGEPATH));
				OrderState os = this.orderstateFactory.create(element2.getAttributeValue("NAME"), bild, idx);
				// GETFEEDBACK and GENADDR count as true only for a case-insensitive yes; a missing
				// attribute gives false.
				os.setAutofetchfeedback(getBooleanAttribute(element2.getAttributeValue("GETFEEDBACK")));
				os.setGenerateAddresses(getBooleanAttribute(element2.getAttributeValue("GENADDR")));
				List<?> actionsElements = element2.getChildren("ACTIONS");
				for (Object object : actionsElements) {
					Element actionElement = (Element) object;
					EmailTemplate mailTemplate = newConfiguration.getEmailTemplate(emailIdMapping.get(actionElement.getValue()));
					os.addEmailTemplate(mailTemplate);
				}
				newOrderstatesList.add(os);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			idx++;
		}
		newConfiguration.addOrderStates(newOrderstatesList);

		// EmailConfiguration
		EmailConfiguration emailConfiguration = new EmailConfiguration();
		emailConfiguration.setSmtpHostName(element.getChild("SMTPSERVER").getValue());
		emailConfiguration.setSmtpUsername(element.getChild("SMTPUSER").getValue());
		// The stored SMTP password is decoded with decrypt before it is kept in the configuration.
		emailConfiguration.setSmtpPassword(decrypt(element.getChild("SMTPPASS").getValue()));

		Element copyOfSentEmailsElement = element.getChild("COPYOFSENTEMAILS");
		if (copyOfSentEmailsElement != null) {
			// Unlike the status attributes, only the exact lowercase value yes turns on BCC
			// copies.
			emailConfiguration.setSendBcc("yes".equals(copyOfSentEmailsElement.getValue()));
		}

		newConfiguration.setEmailConfiguration(emailConfiguration);

		// Commission
		List<Element> commissionElements = (List<Element>) element.getChildren("COMMISSION");
		for (Element element2 : commissionElements) {
			// Each COMMISSION element fills the model with its name attribute. The soldprice
			// ranges and the startprice ranges are handled separately.
			CommissionModel commissionModel = newConfiguration.getCommissionModel(element2.getAttributeValue("name"));
			importToCommissionModel(commissionModel.getCommissionsOnSoldPrice(), element2.getChild("soldprice"));
			importToCommissionModel(commissionModel.getCommissionsOnStartPrice(), element2.getChild("startprice"));
		}

		String internetproxy = element.getChildText("INTERNETPROXY");
		if (!StringUtils.isEmpty(internetproxy)) {
			int idxofcolon = internetproxy.lastIndexOf(':');
			String host = internetproxy.substring("http://".length(), idxofcolon);
			int port = Integer.valueOf(internetproxy.substring(idxofcolon + 1));
			newConfiguration.setHttpProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		}

		String jointime = element.getChildText("JOINTIME");
		if (!StringUtils.isEmpty(jointime)) {
			// Jointime ist in Minuten angegeben und wird hier in
			// Stunden gespeichert
			newConfiguration.setJoinLimitHours(Integer.valueOf(jointime) / 60);

		}

		return primaryEbayUser;
	}

	/**
	 * Replaces the contents of rangeList with the ranges from element, sorted by their end value.
	 * Each range starts 0.01 above the end of the one before it.
	 */
	private void importToCommissionModel(CommissionModel.ComissionRangeList rangeList, Element element) {
		List ranges = new ArrayList(element.getChildren("ranges"));
		// A range with an empty end sorts last, through parseRangeEnd; the loop below skips it.
		Collections.sort(ranges, new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				Double double1 = Double.valueOf(parseRangeEnd(o1.getAttributeValue("end")));
				Double double2 = Double.valueOf(parseRangeEnd(o2.getAttributeValue("end")));
				return double1.compareTo(double2);
			}
		});

		MonetaryValue begin = MonetaryValue.ZERO;
		rangeList.clear();
		for (Object object : ranges) {
			Element element2 = (Element) object;
			String end = element2.getAttributeValue("end");
			if (StringUtils.isEmpty(end)) {
				continue; // ranges without an end value are skipped
			}
			// Example: ends 50 and 100 give ranges starting at 0 and at 50.01. The first range has
			// no lower neighbor, so it starts at MonetaryValue.ZERO.
			MonetaryValue nextBegin = new MonetaryValue(Double.parseDouble(end) + 0.01);

			CommissionModel.CommissionRange range = rangeList.addRange(begin);
			double percent = Double.parseDouble(element2.getAttributeValue("percent"));
			// With type absolute, the percent value is used as a fixed amount together with
			// maxpercent. Any other type, or none, makes it a plain percentage.
			if (element2.getAttributeValue("type") != null && element2.getAttributeValue("type").equals("absolute")) {
				range.setFixedPriceModel(new CommissionModel.CommissionRange.FixedPriceModel(new MonetaryValue(percent),
						Double.parseDouble(element2.getAttributeValue("maxpercent"))));
			} else {
				range.setPercentage(percent);
			}
			begin = nextBegin;
		}
	}

	/**
	 * An empty end counts as Double.MAX_VALUE, so a range without an end compares higher than
	 * every numbered range.
	 */
	private static double parseRangeEnd(String end) {
		return StringUtils.isEmpty(end) ? Double.MAX_VALUE : Double.parseDouble(end);
	}

	/**
	 * Rewrites the old placeholder names in a template text into the current ones. [bankdaten]
	 * expands into a labeled block of the six bank placeholders, and [emailrechnung] gets two line
	 * breaks after it.
	 */
	private String replacePlaceHolders(String text) {
		return text.replaceAll("\\[kname\\]", "[bname]").replaceAll("\\[kvname\\]\\s*\\[knname\\]", "[bname]")
				.replaceAll("\\[emailrechnung\\]", "[emailbill]" + BradeviaConstants.NEWLINE + BradeviaConstants.NEWLINE)
				.replaceAll("\\[ladresse\\]", "[saddress]")
				.replaceAll("\\[datum\\]", "[solddate]")
				.replaceAll("\\[artikelnr\\]", "[articlenum]")
				.replaceAll("\\[kemail\\]", "[bemail]")
				.replaceAll("\\[versandart\\]", "[stype]")
				.replaceAll("\\[vkadresse\\]", "[acaddress]")
				.replaceAll("\\[adresse\\]", "[address]")
				.replaceAll("\\[vkblz\\]", "[acblz]")
				.replaceAll("\\[vkkonto\\]", "[ackonto]")
				.replaceAll("\\[vkbic\\]", "[acbic]")
				.replaceAll("\\[vkiban\\]", "[aciban]")
				.replaceAll(
						"\\[bankdaten\\]",
						BradeviaConstants.NEWLINE + "Kontoinhaber: " + "[actholder]" + BradeviaConstants.NEWLINE
								+ "Bank: " + "[bankname]" + BradeviaConstants.NEWLINE + "BLZ: "
								+ "[blz]" + BradeviaConstants.NEWLINE + "Kontonummer: "
								+ "[konto]" + BradeviaConstants.NEWLINE + "BIC: "
								+ "[bic]" + BradeviaConstants.NEWLINE + "IBAN: "
								+ "[iban]" + BradeviaConstants.NEWLINE).replaceAll(
						"\\[kebayname\\]", "[bebayname]");
	}

	/**
	 * A missing value gives false; otherwise the test is a case-insensitive yes, so YES and Yes
	 * also give true.
	 */
	private boolean getBooleanAttribute(String value) {
		if (value == null) {
			return false;
		}
		return value.equalsIgnoreCase("yes");
	}

	/**
	 * Turns one customer's auction file into orders owned by the customer user named treetieName,
	 * which is made a child of the primary eBay user. Orders are collected and added in a single
	 * call at the end. Auctions that fail are logged and recorded as import errors.
	 */
	private void readXmlAuctionElements(Element rootElement, EbayUser primaryEbayUser, ImportData importData, String treetieName) {
		// lesen der Angebote
		BradeviaConfiguration newConfiguration = importData.getConfiguration();
		AgentCustomer treeTie = null;
		if (StringUtils.isEmpty(treetieName)) {
			treetieName = ResourceProvider.instance().getText("TEXT_old_bradevia_personal_auctions");
		}
		treeTie = newConfiguration.getAgentCustomer(treetieName);
		newConfiguration.addChildUser(primaryEbayUser, treeTie);

		List<Order> addedOrderList = new ArrayList<Order>();

		@SuppressWarnings("unchecked")
		List<Element> auctions = rootElement.getChildren("AUCTION");
		for (Element auction : auctions) {
			String attributeValue = auction.getAttributeValue("ID");

			try {
				// An auction with ID -1 carries no sale; it holds this customer's address, bank
				// data and commission model, and it never becomes an order.
				if ("-1".equals(attributeValue)) {
					if (treeTie != null) {
						Element agentCustomerElement = auction.getChild("AGENTCUSTOMER");
						Address address = new Address();

						String country = agentCustomerElement.getAttributeValue("COUNTRY");
						if (country != null) {
							address.setCountryCode(Address.getCountryCode(country));
						}
						String firstname = agentCustomerElement.getAttributeValue("FIRSTNAME");
						String lastname = agentCustomerElement.getAttributeValue("LASTNAME");
						if (firstname != null && lastname != null) {
							address.setName(firstname + " " + lastname);
						}
						// Adresse erzeugen
						String strasse = agentCustomerElement.getAttributeValue("STREET");
						String plz = agentCustomerElement.getAttributeValue("PLZ");
						String stadt = agentCustomerElement.getAttributeValue("CITY");
						// The default address lines are cleared only when street, postal code and
						// city are all present. Otherwise the parts that exist are added after any
						// existing lines.
						if (strasse != null && plz != null && stadt != null) {
							address.clearAddressLines();
						}
						if (strasse != null) {
							address.addAddressLine(strasse);
						}
						if (plz != null && stadt != null) {
							address.addAddressLine(plz + " " + stadt);
						}
						treeTie.setAddress(address);

						BankInformation bankinfo = new BankInformation(agentCustomerElement.getAttributeValue("BLZ"), "",
								agentCustomerElement.getAttributeValue("ACCOUNTNUMBER"), address.getName());
						bankinfo.setBic(agentCustomerElement.getAttributeValue("BIC"));
						bankinfo.setIban(agentCustomerElement.getAttributeValue("IBAN"));
						treeTie.setBankInformation(bankinfo);

						// Recover Commission
						String commisionname = agentCustomerElement.getAttributeValue("COMMISSION");
						if (commisionname != null) {
							treeTie.setCommissionModel(newConfiguration.getCommissionModel(commisionname));
						}
					}

					continue;
				}
				// Auctions with JOINEDBY are skipped because the auction that lists them in JOIN
				// takes them in. For example, if auction 5 has JOIN 7, then auction 7 has JOINEDBY
				// and becomes part of order 5. Elements with no attributes and no children are
				// also skipped.
				if (auction.getChild("JOINEDBY") != null || (auction.getAttributes().isEmpty() && auction.getChildren().isEmpty())) {
					// zusammengefasste oder leere Auktionen ueberspringen
					continue;
				}

				// Einlesen der einzelnen Artikel in Order

				Order order = new Order(newConfiguration);
				order.setId(attributeValue);
				order.setOrderOwner(treeTie);

				// lese den Artikel ein
				CombinedArticle combinedArticle = new CombinedArticle();
				fillArticle(combinedArticle, auction, treeTie);

				@SuppressWarnings("unchecked")
				List<Element> joinedAuctions = auction.getChildren("JOIN");
				for (Element element : joinedAuctions) {
					String id = element.getTextNormalize();
					// Every JOIN reference must name an auction in the same file. A missing one
					// ends this order with an ImportException.
					Element foundElement = findAuction(auctions, id);
					if (foundElement != null) {
						fillArticle(combinedArticle, foundElement, treeTie);
					} else {
						throw new ImportException(attributeValue, "Referenzierte Auktion mit der internen ID " + id + " nicht gefunden",
								treeTie);
					}
				}
				order.setArticle(combinedArticle);
				String shippingPriceValue = auction.getChildText("SHIPPING");
				String shippingType = auction.getChildText("SHIPPINGTYPE");
				if (StringUtils.isEmpty(shippingPriceValue)) {
					shippingPriceValue = "0";
				}
				if (StringUtils.isEmpty(shippingType)) {
					shippingType = "";
				}
				// A missing shipping price counts as 0 and a missing type as empty. Each shipping
				// combination is also registered in the configuration.
				ShippingInformation shipping = new ShippingInformation(new MonetaryValue(shippingPriceValue), shippingType);
				newConfiguration.addShippingType(shipping);
				order.setShippingInformation(shipping);

				Buyer buyer = new Buyer();
				String ebayname = auction.getChildText("EBAYNAME");
				// Platzhalter, falls kein eBay-Name vorhanden ist
				if (StringUtils.isEmpty(ebayname)) {
					ebayname = "<no_user>";
				}
				buyer.setEbayName(ebayname);
				List<Element> addressElements = auction.getChildren("ADDRESS");
				List<Element> shippingAddressElements = auction.getChildren("SHIPPINGADDRESS");

				Address buyerAddress = fillAddress(addressElements, false);
				buyer.setAddress(buyerAddress);
				String childText = auction.getChildText("NAME");
				if (!StringUtils.isEmpty(childText)) {
					buyerAddress.setName(childText);
				}
				// With no SHIPPINGADDRESS, the shipping address is the same object as the buyer
				// address. The billing address is always a separate clone.
				Address shipAddress = buyerAddress;
				if (!shippingAddressElements.isEmpty()) {
					shipAddress = fillAddress(shippingAddressElements, true);
				}
				buyer.setShippingAddress(shipAddress);
				buyer.setBillingAddress(Cloner.clone(buyerAddress));

				String emailText = auction.getChildText("EMAIL");
				if (StringUtils.isEmpty(emailText)) {
					emailText = ResourceProvider.instance().getText("TEXT_No_Email");
				}
				buyer.setEmailAddress(new EmailAddress(emailText));
				order.setBuyer(buyer);
				String packagingPriceValue = auction.getChildText("PACKAGING");
				if (StringUtils.isEmpty(packagingPriceValue)) {
					packagingPriceValue = "0";
				}

				order.setPackagingPrice(new MonetaryValue(packagingPriceValue));
				// STATUS is a position in the order state list built from AUCTIONSTATUS. A missing
				// or out-of-range value throws, and that exception is recorded as an import error
				// by the Throwable catch.
				order.setStatus(newConfiguration.getOrderstates().get(Integer.valueOf(auction.getChildText("STATUS"))));
				addedOrderList.add(order);
			} catch (ImportException e_) {
				LogFactory.getLog(getClass()).warn(
						"Fehler beim Importieren der Auktion " + e_.getAuctionID() + " im Attribut " + e_.getAttributeInError(), e_);
				importData.addImportError(e_);
			} catch (Throwable e_) {
				LogFactory.getLog(getClass()).warn("Fehler beim Importieren der Auktion " + attributeValue, e_);
				importData.addImportError(new ImportException(attributeValue, e_.getClass().getSimpleName() + ":"
						+ e_.getLocalizedMessage(), treeTie));

			}
		}
		// Orders are added only after the loop, so failed auctions leave no partial orders behind.
		importData.getImportedData().addOrders(treeTie, addedOrderList);
	}

	/**
	 * Linear search by ID attribute; returns null if no auction matches.
	 */
	private Element findAuction(List<Element> auctions, String id) {
		for (Element elem : auctions) {
			if (id.equals(elem.getAttributeValue("ID"))) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Adds one purchased article to the combined article. AMOUNT defaults to 1 and STARTPRICE may
	 * be absent, giving zero.
	 */
	private void fillArticle(CombinedArticle artikel, Element auction, AgentCustomer treetie) throws ImportException {
		// The calendar starts at the current time, and every field is then overwritten by one of
		// the two branches below.
		Calendar cal = Calendar.getInstance();
		String attAmount = auction.getChildText("AMOUNT");
		int amount = 1;
		if (attAmount != null) {
			amount = Integer.valueOf(attAmount);
		}
		String attribute = auction.getChildText("STARTPRICE");
		MonetaryValue startPrice = MonetaryValue.ZERO;
		if (attribute != null) {
			startPrice = new MonetaryValue(attribute);
		}
		Element elem = auction.getChild("DATE");
		// Each of the six date parts is required. If any one is missing, the NUMERICAL value is
		// read as epoch milliseconds; if that is missing too, the article fails with an
		// ImportException.
		String numerical = elem.getAttributeValue("NUMERICAL");
		String year = elem.getAttributeValue("year");
		String month = elem.getAttributeValue("month");
		String day = elem.getAttributeValue("day");
		String hour = elem.getAttributeValue("hour");
		String minute = elem.getAttributeValue("minute");
		String second = elem.getAttributeValue("second");
		boolean errored = StringUtils.isEmpty(year) || StringUtils.isEmpty(month) || StringUtils.isEmpty(day)
				|| StringUtils.isEmpty(hour) || StringUtils.isEmpty(minute) || StringUtils.isEmpty(second);
		String articleNumber = auction.getChildText("ARTICLENUM");
		String articleName = auction.getChildText("ARTICLE");
		if (errored) {
			if (StringUtils.isEmpty(numerical)) {
				throw new ImportException(articleName, articleNumber, "Auktionsende", numerical, "Kein Zeitstempel vorhanden",
						treetie);
			}
			long time = Long.parseLong(numerical);
			cal.setTimeInMillis(time);
		} else {
			int y = Integer.valueOf(year);
			cal.set(Calendar.YEAR, y);
			// Calendar months count from zero, so month 3 becomes index 2, which is March.
			int m = Integer.valueOf(month) - 1;
			cal.set(Calendar.MONTH, m);
			int d = Integer.valueOf(day);
			cal.set(Calendar.DAY_OF_MONTH, d);
			int h = Integer.valueOf(hour);
			cal.set(Calendar.HOUR_OF_DAY, h);
			int min = Integer.valueOf(minute);
			cal.set(Calendar.MINUTE, min);
			int sec = Integer.valueOf(second);
			cal.set(Calendar.SECOND, sec);
			cal.set(Calendar.MILLISECOND, 0);
		}

		// PRICE is required: a missing price throws and fails the whole order.
		PurchasedArticle purchasedArticle = new PurchasedArticle(articleName, articleNumber, new MonetaryValue(auction
				.getChildText("PRICE")), startPrice, cal.getTime(), "");
		purchasedArticle.setAmount(amount);
		purchasedArticle.setAgentCustomer(treetie);
		artikel.addArticle(purchasedArticle);

	}

	/**
	 * Builds an address from consecutive elements: optionally a name first, then address lines,
	 * with the last element always read as the country. For example, four elements with a name
	 * give name, two lines and a country. A single element with containName gives only a name.
	 */
	private Address fillAddress(List<Element> addressElements, boolean containName) {
		Address adressTmp = new Address();
		if (addressElements.isEmpty()) {
			return adressTmp;
		}
		int j = 0;
		if (containName) {
			j = 1;
			adressTmp.setName(addressElements.get(0).getTextNormalize());
		}

		if (!addressElements.isEmpty()) {
			adressTmp.clearAddressLines();
		}
		for (int i = j; i < addressElements.size(); i++) {
			if (i == addressElements.size() - 1) {
				adressTmp.setCountryCode(Address.getCountryCode(addressElements.get(addressElements.size() - 1).getTextNormalize()));
			} else {
				adressTmp.addAddressLine(addressElements.get(i).getTextNormalize());
			}
		}
		return adressTmp;
	}

	// Entschlüßeln des smtp-Passworts nach Altauctoralgorithmus
	private String decrypt(String encString) {
		// SMTP Passwort muss mit dem Wort Auctions entschlüsselt werden
		String key = "Auctions";
		// Each character is reduced by the key character at the same position modulo the key
		// length. For example, the character at index 9 uses the key character at index 1, and
		// encoded value 150 minus key value 65 gives 85.
		char[] keyAsChar = new char[key.length()];
		char[] chars = new char[encString.length()];
		encString.getChars(0, encString.length(), chars, 0);
		key.getChars(0, key.length(), keyAsChar, 0);
		String result = "";
		for (int j = 0; j < chars.length; j++) {
			char encChar = (char) (chars[j] - keyAsChar[j % key.length()]);
			result += encChar;
		}
		return result;
	}
}
