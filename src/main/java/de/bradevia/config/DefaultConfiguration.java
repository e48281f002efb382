/*
 * Holds one user's application settings: table column layouts, window geometry, the ordered list
 * of order states, eBay users with their agent customers, email and invoice templates, shipping
 * types, feedback texts, commission models, numbering sequences and many single-value defaults.
 * Many getters fill a null field with a default on first read. This covers fields that Java
 * deserialization leaves unset, since it does not run this constructor. After every change to the
 * order-state list, refreshOrderStatePositions rebuilds positions and next/previous links and
 * re-registers this object as their listener. Change events are re-fired through a lazily created
 * PropertyChangeSupport on the Swing event thread. fillFromConfiguration copies another
 * configuration into this one in a fixed sequence, which cloneConfig relies on.
 */
package de.bradevia.config;

import com.ebay.soap.eBLBaseComponents.SiteCodeType;
import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;
import de.bradevia.model.annotation.PreferredColumnWidth;
import de.bradevia.model.persistent.Versioning;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.UIManager;

import net.jakobmagiera.gui.table.ColumnConfiguration;
import net.jakobmagiera.gui.table.TableConfiguration;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.lang.reflection.NotForEquals;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.util.OS;

/**
 * @see BradeviaConfiguration
 */
public class DefaultConfiguration implements BradeviaConfiguration, Serializable {

	/**
	 * Taken from Versioning rather than fixed here, so whether a stream can be read back follows
	 * whatever that method returns.
	 */
	private static final long serialVersionUID = Versioning.getSerialVersionUID();


	/**
	 * Keys into sequenceIndex for the invoice and packing-list counters; the other counters use
	 * the literal keys "item", "template" and "feedbacktext".
	 */
	private static final String SEQUENCE_ID_INVOICE = "invoice";
	private static final String SEQUENCE_ID_PACKINGLIST = "packinglist";


	/**
	 * Pads with leading zeros to at least ten digits, for example 42 becomes "0000000042"; longer
	 * numbers are kept whole. DecimalFormat is not synchronized, so every use below locks on this
	 * shared static instance.
	 */
	private static final Format INVOICE_ID_FORMAT = new DecimalFormat("0000000000"); // minimum 10 chars

	/**
	 * Created on first call to getBackgroundDialogConfig.
	 */
	private BackgroundWorkDisplayer.DialogConfigurations backgroundDialogConfig;

	private final DynamicProperties dynamicProperties;

	/**
	 * Overwritten with Versioning.getBradeviaVersion() on every initUserConfiguration call, which
	 * includes construction and each getUserConfiguration call.
	 */
	private String auctoberversion;

	/**
	 * maps short shipping names to long descriptive names.
	 */
	private Map<String, String> shippingServiceDescriptions;

	/**
	 * Keyed by the table-name constants filled in by initColumnConfigurations; the lookups below
	 * do not check the key, so an unknown table name ends in a NullPointerException.
	 */
	private Map<String, TableConfiguration> tableConfigurations;

	/** path where bradevia was previously installed. */
	private String oldBradeviaInstallDir;

	/**
	 * Keyed by Window.getName(); entries are created on demand by getWindowConfiguration, so
	 * windows sharing a name share one size and maximized flag.
	 */
	private Map<String, WindowConfiguration> windowConfigurations;

	/**
	 * Ordered workflow: index 1 is read as the initial state and the last index as the invalid
	 * state, so both ends of this list carry meaning.
	 */
	private List<OrderState> orderstates;

	/**
	 * Transient, so it and every registered listener are gone after deserialization;
	 * initChangeSupport recreates an empty one on the next use.
	 */
	private transient PropertyChangeSupport changeSupport;

	private EbayConfiguration ebayConfiguration;

	private Map<String, EmailTemplate> emailtemplates;

	private Proxy httpProxy;

	/**
	 * Defaults to 72 in the constructor and is stored and returned without range checks.
	 */
	private int joinLimitHours;

	/**
	 * Null reads as Germany; getEbaySite stores that default on first read.
	 */
	private SiteCodeType selectedSite;

	/**
	 * Stored and returned as the same array reference, without a copy.
	 */
	private byte[] dockingstate;

	/**
	 * Last number issued per sequence name; a missing name counts as 0, so its first issued number
	 * is 1. Read and written only inside synchronized methods.
	 */
	private final Map<String, Integer> sequenceIndex;

	private UserConfiguration userConfiguration;

	private SalesChartConfiguration salesChartConfiguration;

	private String lookAndFeelClassname;

	private String toolbarPosition;

	private Set<ShippingInformation> shippingTypes;

	private List<AddressGenerationScheme> addressGenerationSchemes;

	/**
	 * Zero means unset: getLabelPrintColumns turns it into 2 and getLabelPrintRows (for the next
	 * field) into 8.
	 */
	private int labelPrintColumns;

	private int labelPrintRows;

	private EmailConfiguration emailConfig;

	/**
	 * Looked up by model name; getCommissionModel creates missing entries and
	 * removeCommissionModel keeps at least one.
	 */
	private List<CommissionModel> commisionModels;

	/**
	 * Null falls back to the global configuration's image directory in getLastImageDir.
	 */
	private File lastImageDir;

	private InvoiceConfiguration invoiceConfiguration;

	/**
	 * <code>true</code>, wenn der Sender auf den Adressen gedruckt werden soll.
	 */
	private boolean includeSenderOnAddresses;

	private Set<FeedbackText> feedbackTexts;

	/**
	 * Verzeichnis, in dem sich die komplette iReport installation befindet.
	 */
	private File iReportHomeDirectory;

	/**
	 * Null falls back to the symbol of the default locale's currency on first read.
	 */
	private String currencySymbol;

	private Date lastShippingNameMappingUpdate;

	/**
	 * Null reads as 60 and is stored on first read.
	 */
	private Integer searchForAuctionsPastDays;
	
	/** 
	 * Bis zu welchem Bearbeitungsstatus kann die Versandadresse von Aufträgen
	 * noch nachträglich manuell geändert werden?
	 */
	private OrderState updateShippingAddressOrderStateLimit;

	/**
	 * Order states up to and including this one can be joined.
	 */
	private OrderState joinOrderStateLimit;
	
	/** states directly after joining (or manual addition) */
	private OrderState joinState;
	
	private PaypalConfiguration paypalConfiguration;

	private VisualConfiguration visualConfiguration;
	
    /**
     * Boolean so that null, which is what an absent serialized value gives, can be read as false
     * by conversion155Done().
     */
    private Boolean conversion155Done;

	/**
	 * Transient, so it is not part of the serialized form; cloneConfig hands this same instance to
	 * the copy.
	 */
	@Inject
	private final transient OrderState.Factory orderStateFactory;

	/**
	 * Also transient; supplies the fallback image directory and is passed on unchanged by
	 * cloneConfig.
	 */
	@Inject
	private final transient GlobalConfiguration globalConfiguration;



	/**
	 * The init calls at the end run in a required order. Email templates must exist before
	 * initDefaultOrderstates, which looks up "emailbill". invoiceConfiguration must already be
	 * set, since that state also fetches "standardinvoice". Building the order states also creates
	 * the visual configuration through refreshPropertyChangeListeners.
	 */
	@Inject
	public DefaultConfiguration(final OrderState.Factory orderStateFactory, final GlobalConfiguration globalConfiguration) {
		this.dynamicProperties = new DynamicProperties();
		// Default path of a previous install depends only on the operating system; it is a plain
		// string and nothing here checks that it exists.
		this.oldBradeviaInstallDir = (OS.isWindows() ? "c:/bradevia" : "/usr/local/bradevia");

		this.tableConfigurations = new HashMap<String, TableConfiguration>();
		this.orderStateFactory = orderStateFactory;

		this.windowConfigurations = new HashMap<String, WindowConfiguration>();
		this.globalConfiguration = globalConfiguration;

		this.ebayConfiguration = new EbayConfiguration();

		this.joinLimitHours = 72;
		// Records the look and feel active at construction time as the stored default.
		this.lookAndFeelClassname = UIManager.getLookAndFeel().getClass().getName();
		this.toolbarPosition = "First";
		this.emailConfig = new EmailConfiguration();
		this.commisionModels = new ArrayList<CommissionModel>();
		this.invoiceConfiguration = new InvoiceConfiguration();
		this.includeSenderOnAddresses = true;

		// Starts empty, so every sequence issues 1 first.
		this.sequenceIndex = new HashMap<String, Integer>();

		initColumnConfigurations();
		initDefaultEmailTemplates();
		initDefaultOrderstates();
		initUserConfiguration();
	}

	/**
	 * Re-stamps the version on every call but creates the placeholder user configuration only when
	 * none is set, so a configured user is never replaced here.
	 */
	private void initUserConfiguration() {
		this.auctoberversion = Versioning.getBradeviaVersion();
		if (this.userConfiguration == null) {
			this.userConfiguration = new UserConfiguration("Auc Bradevia", new EmailAddress("auctoberuser@example.com"));
		}
	}

	/**
	 * Builds the defaults only when the map is null; a map emptied by clearEmailTemplates stays
	 * empty, and fillFromConfiguration depends on that.
	 */
	private void initDefaultEmailTemplates() {
		if (this.emailtemplates == null) {
			this.emailtemplates = new HashMap<String, EmailTemplate>();
			createDefaultEmailTemplates();
		}
	}

	@Override
	public void createDefaultEmailTemplates() {
		// The extra arguments fill the localized text's positional placeholders in order: for
		// "emailbill", {0} becomes "[bname]", {1} becomes "[emailbill]" and so on. The bracketed
		// tokens go into the text literally.
		createEmailTemplate("emailbill", "[bname]", "[emailbill]", "[actholder]", "[bankname]", "[blz]", "[konto]", "[bic]", "[iban]", "[saddress]");
		createEmailTemplate("paymentreceived", "[bname]");
		createEmailTemplate("standard", "[bname]");
		createEmailTemplate("paymentreminder", "[bname]", "[solddate]", "[emailbill]", "[actholder]", "[bankname]", "[blz]", "[konto]", "[bic]", "[iban]", "[saddress]");
	}

	/**
	 * Reads the localized texts under id + "Subject" and id + "Text". The subject always receives
	 * "[articlenum]" as {0} and "[articlename]" as {1}. MessageFormat treats single quotes in
	 * those texts as quoting characters.
	 */
	private void createEmailTemplate(final String id, final Object... params) {
		this.emailtemplates.put(
				id,
				new EmailTemplate(
				id,
				new EmailText(
						MessageFormat.format(ResourceProvider.instance().getText(id + "Subject"), "[articlenum]", "[articlename]"),
						MessageFormat.format(ResourceProvider.instance().getText(id + "Text"), params))));
	}

	/**
	 * Builds the eight default states only when the list is null. A list emptied by
	 * clearOrderstates is not refilled here.
	 */
	private void initDefaultOrderstates() {
		if (this.orderstates == null) {
			this.orderstates = new ArrayList<OrderState>();

			int i = 0;
			{
				// "articlestatus" + i++ yields the current i before incrementing, and the
				// following i - 1 is evaluated after it, so icon and number agree. The first state
				// gets "articlestatus0.png" and 0, the second "articlestatus1.png" and 1.
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_incomplete"), "articlestatus" + i++
						+ ".png", i - 1);

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_itemordered"), "articlestatus" + i++
						+ ".png", i - 1);

				// This second state is what getInitialState returns; it carries the "emailbill"
				// template and the "standardinvoice" invoice template.
				orderState.addEmailTemplate(getEmailTemplate("emailbill"));
				orderState.addInvoiceTemplate(getInvoiceConfiguration().getInvoiceTemplateConfiguration().getTemplate("standardinvoice"));

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_awaiting_payment"), "articlestatus" + i++
						+ ".png", i - 1);

				// Marks the state that waits for payment with the check-payment flag.
				orderState.setCheckPaymentReceived(true);

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_payment_arrived"), "articlestatus" + i++
						+ ".png", i - 1);

				// The payment-arrived state combines the "paymentreceived" template with automatic
				// feedback, address generation and setting the paid date.
				orderState.addEmailTemplate(getEmailTemplate("paymentreceived"));
				orderState.setAutoleavefeedback(true);

				orderState.setGenerateAddresses(true);

				// Zahlungseingang
				orderState.setSetPaidDate(true);

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_ready_for_shipment"), "articlestatus" + i++
						+ ".png", i - 1);

				// Reaching this state is configured to set the shipping date.
				orderState.setSetShippingDate(true);

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_awaiting_feedback"), "articlestatus" + i++
						+ ".png", i - 1);

				// The state after shipment is configured to fetch feedback automatically.
				orderState.setAutofetchfeedback(true);

				this.orderstates.add(orderState);
			}

			{
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_completed"), "articlestatus" + i++
						+ ".png", i - 1);
				this.orderstates.add(orderState);
			}

			{
				// Must stay last: getOrderInvalidState reads the last element, and both state
				// limits default to the state just before it.
				final OrderState orderState = this.orderStateFactory.create(ResourceProvider.instance().getText("Orderstate_invalid"), "articlestatus" + i++ + ".png", i - 1);
				this.orderstates.add(orderState);
			}

			// Sets positions and next/previous links for the eight new states and registers this
			// object as their listener.
			refreshOrderStatePositions();
		}
	}

	/**
	 * Defaults are added only to an empty map, so column layouts restored from a saved
	 * configuration are kept.
	 */
	private void initColumnConfigurations() {
		if (tableConfigurations == null) {
			tableConfigurations = new HashMap<String, TableConfiguration>();
		}

		if (tableConfigurations.size() == 0) {
			// Hauptübersicht
			TableConfiguration tableConfiguration = new TableConfiguration();
			tableConfigurations.put(BradeviaConstants.MAIN_TABLE_NAME, tableConfiguration);
			// The main table gets one column per field of Order, the user table one per field of
			// AbstractUser, and the order-state table one per field of OrderState.
			setColumnDefaults(tableConfiguration, Order.class);

			// Userübersicht
			tableConfiguration = new TableConfiguration();
			tableConfigurations.put(BradeviaConstants.USER_TABLE_NAME, tableConfiguration);
			setColumnDefaults(tableConfiguration, AbstractUser.class);

			// Bearbeitungsstuftentabelle
			tableConfiguration = new TableConfiguration();
			tableConfigurations.put(BradeviaConstants.ORDER_STATES_TABLE_NAME, tableConfiguration);
			setColumnDefaults(tableConfiguration, OrderState.class);
		}
	}

	/**
	 * Adds one column per field in the order ModelHelper.getSortedFields returns. View indexes run
	 * from 0 upward, for example 0, 1, 2 for three fields. Width is 80 unless the field carries
	 * PreferredColumnWidth.
	 */
	private void setColumnDefaults(final TableConfiguration tableConfiguration, final Class<?> modelClass) {
		int i = 0;
		List<Field> sortedFields = ModelHelper.getSortedFields(modelClass);
		for (final Field field : sortedFields) {
			int preferredwidth = 80;
			if (field.isAnnotationPresent(PreferredColumnWidth.class)) {
				preferredwidth = field.getAnnotation(PreferredColumnWidth.class).width();
			}
			final ColumnConfiguration columnConfiguration = new ColumnConfiguration(field.getName());
			columnConfiguration.setPreferredWidth(preferredwidth);
			columnConfiguration.setViewIndex(i++);
			tableConfiguration.addColumnConfiguration(columnConfiguration);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getColumnConfiguration(java.lang.String, java.lang.String)
	 */
	@Override
	public ColumnConfiguration getColumnConfiguration(final String tableName, final String columnName) {
		// Throws NullPointerException for an unknown table name.
		return this.tableConfigurations.get(tableName).getColumnConfiguration(columnName);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addColumnConfiguration(java.lang.String, net.jakobmagiera.gui.table.ColumnConfiguration)
	 */
	@Override
	public void addColumnConfiguration(final String tableId, final ColumnConfiguration columnConfiguration) {
		final TableConfiguration tableConfiguration = this.tableConfigurations.get(tableId);
		tableConfiguration.addColumnConfiguration(columnConfiguration);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getColumnConfigurations(java.lang.String)
	 */
	@Override
	public List<ColumnConfiguration> getColumnConfigurations(final String tableId) {
		// A snapshot: columns added later do not appear in the returned list, and the list itself
		// cannot be changed.
		return Collections.unmodifiableList(new ArrayList<ColumnConfiguration>(this.tableConfigurations.get(tableId).getColumnConfigurations()));
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setToken(java.lang.String, de.bradevia.config.EbayUser.TokenData)
	 */
	@Override
	public void setToken(final String ebayUserName, final EbayUser.TokenData tokendata) {
		// getEbayUser creates the user when the name is unknown, so setting a token for a new name
		// also adds that user and fires a "user" event.
		final EbayUser ebayUser = getEbayUser(ebayUserName);
		ebayUser.setToken(tokendata);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getOldBradeviaInstallDir()
	 */
	@Override
	public String getOldBradeviaInstallDir() {
		return this.oldBradeviaInstallDir;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setOldBradeviaInstallDir(java.lang.String)
	 */
	@Override
	public void setOldBradeviaInstallDir(final String auctoberinstalldir) {
		this.oldBradeviaInstallDir = auctoberinstalldir;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getOrderStateById(java.lang.String)
	 */
	@Override
	public OrderState getOrderStateById(final String osid) {
		// Matches the state name exactly and case-sensitively, returns the first match and returns
		// null when none matches.
		for (final OrderState orderstate : orderstates) {
			if (orderstate.getOrderstateName().equals(osid)) {
				return orderstate;
			}
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getOrderstates()
	 */
	@Override
	public List<OrderState> getOrderstates() {
		// A read-only view backed by the live list, so later additions and moves show through it.
		return Collections.unmodifiableList(this.orderstates);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#clearOrderstates()
	 */
	@Override
	public void clearOrderstates() {
		// Neither refreshes links nor fires an event; fillFromConfiguration follows it with
		// addOrderStates, which does both.
		this.orderstates.clear();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeOrderStatus(de.bradevia.model.OrderState)
	 */
	@Override
	public void removeOrderStatus(final OrderState orderstate) {
		// If the state is absent the list is unchanged, but positions are still refreshed and an
		// event still fires.
		this.orderstates.remove(orderstate);
		refreshOrderStatePositions();
		firePropertyChange("orderState", null, this.orderstates);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addOrderState(de.bradevia.model.OrderState, int)
	 */
	@Override
	public void addOrderState(final OrderState orderstate, final int position) {
		// Checked only with assertions enabled. It demands an index below the current size, so
		// appending at the end goes through addOrderStatus.
		assert position < this.orderstates.size() : MessageFormat.format(ResourceProvider.instance().getText("TEXT_invalid_position_for_orderstate"), position);
		this.orderstates.add(position, orderstate);
		refreshOrderStatePositions();
		firePropertyChange("orderState", null, this.orderstates);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addOrderStatus(de.bradevia.model.OrderState)
	 */
	@Override
	public void addOrderStatus(final OrderState orderstate) {
		this.orderstates.add(orderstate);
		refreshOrderStatePositions();
		firePropertyChange("orderState", null, this.orderstates);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addOrderStates(java.util.List)
	 */
	@Override
	public void addOrderStates(final List<OrderState> orderstates) {
		// Adds the given state objects themselves and rewires their positions and neighbours to
		// this list.
		this.orderstates.addAll(orderstates);
		refreshOrderStatePositions();
		firePropertyChange("orderState", null, this.orderstates);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#moveOrderStatus(de.bradevia.model.OrderState, int)
	 */
	@Override
	public void moveOrderStatus(final OrderState orderstate, final int position) {
		assert position < orderstates.size() : MessageFormat.format(ResourceProvider.instance().getText("TEXT_invalid_position_for_orderstate"), position);
		// The index counts after removal. Moving A to 2 in [A, B, C, D] first gives [B, C, D],
		// then [B, C, A, D]. A state not in the list is simply inserted.
		this.orderstates.remove(orderstate);
		this.orderstates.add(position, orderstate);
		refreshOrderStatePositions();
		firePropertyChange("orderState", null, this.orderstates);
	}

	/**
	 * Gives each state its index as position and links it to its neighbours. The first state's
	 * previous and the last state's next point to the state itself. With three states, 0 has
	 * previous 0 and next 1, and 2 has next 2. A single state links to itself twice; an empty list
	 * does nothing.
	 */
	private void refreshOrderStatePositions() {
		int pos = 0;
		for (final OrderState orderstate : orderstates) {
			orderstate.setPosition(pos);

			int nextpos = pos + 1;
			int previouspos = pos - 1;

			if (nextpos == orderstates.size()) {
				nextpos--;
			}
			if (previouspos < 0) {
				previouspos++;
			}
			orderstate.setNext(this.orderstates.get(nextpos));
			orderstate.setPrevious(this.orderstates.get(previouspos));
			pos++;
		}
		// Re-registers listeners so that states added since the last call also report their
		// changes to this configuration.
		refreshPropertyChangeListeners();
	}

	/**
	 * Called after every order-state change and on every addPropertyChangeListener call. The
	 * visual configuration is fetched through its lazy getter, so it exists afterwards.
	 */
	private void refreshPropertyChangeListeners() {
		for (final OrderState orderstate : orderstates) {
			orderstate.addPropertyChangeListener("orderState", this);
		}
		getVisualConfiguration().addPropertyChangeListener("visualconfigAltColor", this);
		getVisualConfiguration().addPropertyChangeListener("visualconfigFont", this);
	}

	@Override
	public boolean isWindowMaximized(final Window window) {
		return getWindowConfiguration(window).isMaximized();
	}

	@Override
	public void setWindowMaximized(final Window window, final boolean maximized) {
		getWindowConfiguration(window).setMaximized(maximized);
	}

	@Override
	public void setWindowSize(final Window window, final Dimension size) {
		getWindowConfiguration(window).setSize(size);
	}

	@Override
	public Dimension getWindowSize(final Window window) {
		return getWindowConfiguration(window).getSize();
	}

	/**
	 * Creates and stores an empty WindowConfiguration for a name seen for the first time, so the
	 * getters above never get null here.
	 */
	private WindowConfiguration getWindowConfiguration(final Window window) {
		final String name = window.getName();
		if (!windowConfigurations.containsKey(name)) {
			windowConfigurations.put(name, new WindowConfiguration());
		}
		return windowConfigurations.get(name);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setTableSortedColumn(java.lang.String, net.jakobmagiera.gui.table.ColumnConfiguration.ColumnSortState)
	 */
	@Override
	public void setTableSortedColumn(final String tablename, final ColumnConfiguration.ColumnSortState sortedColumn) {
		// Throws NullPointerException for an unknown table name, as does the getter below.
		final TableConfiguration tableConfiguration = tableConfigurations.get(tablename);
		tableConfiguration.setSortedColumn(sortedColumn);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getTableSortedColumn(java.lang.String)
	 */
	@Override
	public ColumnConfiguration.ColumnSortState getTableSortedColumn(final String tablename) {
		return tableConfigurations.get(tablename).getSortedColumn();
	}

	// ------------------------begin ChangeListener-------------------------------------

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(final String property, final PropertyChangeListener changeListener) {
		// Listeners are held per property name; the order-state and visual-configuration
		// registrations are refreshed along with them.
		initChangeSupport();
		this.changeSupport.addPropertyChangeListener(property, changeListener);
		refreshPropertyChangeListeners();
	}

	/**
	 * Löst Events in der Swing-Eventdispatchergruppe aus
	 * 
	 * @param property der Name der Property
	 * @param oldval der alte Wert
	 * @param newval der neue Wert
	 */
	private void firePropertyChange(final String property, final Object oldval, final Object newval) {
		// Delivery happens through BradeviaUtil.invokeOnEDT with the values captured here.
		// PropertyChangeSupport skips events whose old and new values are equal and non-null, so
		// calls passing null as the old value always notify.
		initChangeSupport();

		BradeviaUtil.invokeOnEDT(new Runnable() {

			@Override
			public void run() {
				changeSupport.firePropertyChange(property, oldval, newval);
			}
		});
	}

	/**
	 * Needed because the field is transient and null after deserialization.
	 */
	private void initChangeSupport() {
		if (this.changeSupport == null) {
			this.changeSupport = new PropertyChangeSupport(this);
		}
	}

	// --------------------end ChangeListener--------------------------------------------
	//

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEbayConfiguration()
	 */
	@Override
	public EbayConfiguration getEbayConfiguration() {
		return this.ebayConfiguration;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getPrimaryEbayUser()
	 */
	@Override
	@NotForEquals
	public EbayUser getPrimaryEbayUser() {
		return getEbayConfiguration().getPrimaryUser();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#makePrimaryEbayUser(de.bradevia.config.EbayUser)
	 */
	@Override
	public void makePrimaryEbayUser(final EbayUser ebayUser) {
		// Nothing happens and no event fires when the given user is already primary.
		final EbayUser oldPrimaryUser = getPrimaryEbayUser();
		if (oldPrimaryUser != null && oldPrimaryUser.equals(ebayUser)) {
			return;
		}

		getEbayConfiguration().makePrimaryUser(ebayUser);
		firePropertyChange("user", oldPrimaryUser, ebayUser);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getCurrentUser()
	 */
	@Override
	@NotForEquals
	public AbstractUser getCurrentUser() {
		return getEbayConfiguration().getCurrentUser();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setCurrentUser(de.bradevia.config.AbstractUser)
	 */
	@Override
	public void setCurrentUser(final AbstractUser currentUser) {
		final AbstractUser oldUser = getEbayConfiguration().getCurrentUser();
		// The event carries the previous and new current user; if both are the same non-null user,
		// PropertyChangeSupport drops it.
		getEbayConfiguration().setCurrentUser(currentUser);
		firePropertyChange("userselection", oldUser, currentUser);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEbayUser(java.lang.String)
	 */
	@Override
	public EbayUser getEbayUser(final String username) {
		// Matches names case-insensitively. When none matches, it adds a new user through
		// addEbayUser, with chart selection and event, and searches again.
		final Collection<EbayUser> ebayUsers = getEbayConfiguration().getEbayUsers();
		for (final EbayUser ebayUser : ebayUsers) {
			if (ebayUser.getUsername().equalsIgnoreCase(username)) {
				return ebayUser;
			}
		}
		addEbayUser(new EbayUser(username));
		return getEbayUser(username);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getAgentCustomer(java.lang.String)
	 */
	@Override
	public AgentCustomer getAgentCustomer(final String username) {
		return getAgentCustomer(username, getPrimaryEbayUser());
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getAgentCustomer(java.lang.String, de.bradevia.config.EbayUser)
	 */
	@Override
	public AgentCustomer getAgentCustomer(final String username, final EbayUser parent) {
		// Searches customers of all eBay users, not only parent, case-insensitively. A new
		// customer gets the "standard" commission model, created if missing, and is attached to
		// parent. Unlike addChildUser, this path does not add it to the sales chart selection.
		final Collection<AgentCustomer> customers = getAgentCustomers();
		for (final AgentCustomer agentCustomer : customers) {
			if (agentCustomer.getUsername().equalsIgnoreCase(username)) {
				return agentCustomer;
			}
		}
		final AgentCustomer customer = new AgentCustomer(username);
		customer.setCommissionModel(getCommissionModel("standard"));
		parent.addChild(customer);
		firePropertyChange("user", null, customer);
		return customer;
	}

	/**
	 * Chart selection and the event happen only when the eBay configuration reports that it
	 * accepted the user.
	 */
	private boolean addEbayUser(final EbayUser ebayUser) {
		if (getEbayConfiguration().addEbayUser(ebayUser)) {
			addSelectedSalesChartUser(ebayUser);
			firePropertyChange("user", null, ebayUser);
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeEbayUser(de.bradevia.config.EbayUser)
	 */
	@Override
	public void removeEbayUser(final EbayUser ebayUser) {
		// The token is cleared before the user is dropped.
		removeToken(ebayUser);

		// Iterates over a copy because removeChild changes the collection being looped over.
		final List<AbstractUser> children = new ArrayList<AbstractUser>(ebayUser.getChildren());
		for (final AbstractUser abstractUser : children) {
			removeSelectedSalesChartUser(abstractUser);
			ebayUser.removeChild(abstractUser);
		}
		getEbayConfiguration().removeEbayUser(ebayUser);
		removeSelectedSalesChartUser(ebayUser);
		firePropertyChange("user", ebayUser, null);
	}

	@Override
	public void removeAgentCustomer(final AgentCustomer agentCustomer) {
		// The event fires only when the parent actually held this customer. As for a removed eBay
		// user, a removed current customer is no longer current: its eBay user is.
		final EbayUser parent = BradeviaUtil.getParent(agentCustomer, this);
		if (parent.removeChild(agentCustomer)) {
			removeSelectedSalesChartUser(agentCustomer);
			if (agentCustomer.equals(getCurrentUser())) {
				getEbayConfiguration().setCurrentUser(parent);
			}
			firePropertyChange("user", agentCustomer, null);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getJoinLimitHours()
	 */
	@Override
	public int getJoinLimitHours() {
		return joinLimitHours;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setJoinLimitHours(int)
	 */
	@Override
	public void setJoinLimitHours(final int joinLimitHours) {
		this.joinLimitHours = joinLimitHours;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getInitialState()
	 */
	@Override
	public OrderState getInitialState() {
		// Second element of the list; with the defaults that is the state carrying "emailbill".
		// Fewer than two states gives IndexOutOfBoundsException.
		return this.orderstates.get(1);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getOrderInvalidState()
	 */
	@Override
	public OrderState getOrderInvalidState() {
		// Last element of the list; an empty list gives IndexOutOfBoundsException.
		return this.orderstates.get(orderstates.size() - 1);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEbaySite()
	 */
	@Override
	public SiteCodeType getEbaySite() {
		if (selectedSite == null) {
			selectedSite = SiteCodeType.GERMANY;
		}
		return this.selectedSite;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setEbaySite(com.ebay.soap.eBLBaseComponents.SiteCodeType)
	 */
	@Override
	public void setEbaySite(final SiteCodeType selectedSite) {
		this.selectedSite = selectedSite;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEmailTemplate(java.lang.String)
	 */
	@Override
	public EmailTemplate getEmailTemplate(final String template) {
		// Returns null for an unknown id; the init call only matters when the map is still null.
		initDefaultEmailTemplates();
		return this.emailtemplates.get(template);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setEmailTemplate(java.lang.String, java.lang.String, de.bradevia.model.EmailText)
	 */
	@Override
	public void setEmailTemplate(final String template, final String localizedName, final EmailText emailText) {
		// An existing template is updated in place rather than replaced, so collections holding
		// that template object see the new text and name.
		initDefaultEmailTemplates();
		if (!emailtemplates.containsKey(template)) {
			emailtemplates.put(template, new EmailTemplate(template, localizedName, emailText));
		}
		else {
			emailtemplates.get(template).setEmailText(emailText);
			emailtemplates.get(template).setLocalizedName(localizedName);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setEmailTemplate(java.lang.String, de.bradevia.model.EmailText)
	 */
	@Override
	public void setEmailTemplate(final String templatename, final EmailText emailText) {
		initDefaultEmailTemplates();
		if (!emailtemplates.containsKey(templatename)) {
			emailtemplates.put(templatename, new EmailTemplate(templatename, emailText));
		}
		else {
			emailtemplates.get(templatename).setEmailText(emailText);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEmailTemplates()
	 */
	@Override
	public Collection<EmailTemplate> getEmailTemplates() {
		// A sorted snapshot using EmailTemplate's natural order; later changes to the map do not
		// show in it.
		final List<EmailTemplate> list = new ArrayList<EmailTemplate>(emailtemplates.values());
		Collections.sort(list);
		return Collections.unmodifiableList(list);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeEmailTemplate(java.lang.String)
	 */
	@Override
	public void removeEmailTemplate(final String templateId) {
		// The template is fetched before it is removed so that it can still be matched in each
		// state's collection. Each affected state gets a new collection without it. An event fires
		// for each affected state and once more after the loop.
		initDefaultEmailTemplates();

		final EmailTemplate template = getEmailTemplate(templateId);
		this.emailtemplates.remove(templateId);

		boolean orderstateChanged = false;

		for (OrderState orderstate : getOrderstates()) {
			final Collection<EmailTemplate> emailTemplatesForGeneration = orderstate.getEmailTemplatesForGeneration();
			if (emailTemplatesForGeneration.contains(template)) {
				final Collection<EmailTemplate> newtemplates = new ArrayList<EmailTemplate>(emailTemplatesForGeneration);
				newtemplates.remove(template);
				orderstate.setEmailTemplatesForGeneration(newtemplates);
				firePropertyChange("orderState", null, orderstates);

				orderstateChanged = true;
			}
		}

		if (orderstateChanged) {
			firePropertyChange("orderState", null, orderstates);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getDockingModelState()
	 */
	@Override
	@NotForEquals
	public byte[] getDockingModelState() {
		return dockingstate;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setDockingModelState(byte[])
	 */
	@Override
	public void setDockingModelState(final byte[] state) {
		this.dockingstate = state;
	}

	/** 
	 * leitet nur weiter
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Auction add and remove events become "userNumberOfSales" only when they carry a new
		// value. Both values are null, so PropertyChangeSupport always delivers them.
		if ("auctionAdd".equals(evt.getPropertyName()) || "auctionRemove".equals(evt.getPropertyName())) {
			assert evt.getSource() instanceof AbstractUser;
			if (evt.getNewValue() != null) {
				firePropertyChange("userNumberOfSales", null, null);
			}
		}
		else if ("orderState".equals(evt.getPropertyName())) {
			// State changes are passed on with the whole list as new value.
			firePropertyChange("orderState", null, orderstates);
		}
		else if ("visualconfigAltColor".equals(evt.getPropertyName()) || "visualconfigFont".equals(evt.getPropertyName())) {
			// Visual changes are passed on with the source's own name and values, which is why
			// refreshPropertyChangeListeners registers for exactly these two names.
			firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	}

	/**
	 * One lock on this object covers read and write. With increment the stored value grows by one
	 * and is returned: a fresh "item" gives 1, then 2. Without it, a fresh name returns 0 and
	 * stores nothing. Integer.MAX_VALUE + 1 wraps to a negative number.
	 */
	private synchronized Integer getSequenceId(final String name, final boolean increment) {
		Integer lastnr = sequenceIndex.get(name);
		if (lastnr == null) {
			lastnr = 0;
		}
		if (increment) {
			lastnr = lastnr + 1;
			sequenceIndex.put(name, lastnr);
		}
		return lastnr;
	}

	private synchronized Integer getNextSequenceId(final String name) {
		return getSequenceId(name, true);
	}

	private synchronized Integer getCurrentSequenceId(final String name) {
		return getSequenceId(name, false);
	}

	/**
	 * The next number issued is id + 1; a null id makes the name read as 0 again.
	 */
	private synchronized void setCurrentSequenceId(final String name, final Integer id) {
		sequenceIndex.put(name, id);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getNextItemId()
	 */
	@Override
	@NotForEquals
	public Integer getNextItemId() {
		return getNextSequenceId("item");
	}

	@Override
	@NotForEquals
	public String getNextInvoiceId() {
		// The counter advances under this object's lock and the formatting runs under the
		// formatter's lock; the third invoice gets "0000000003".
		final Integer id = getNextSequenceId(SEQUENCE_ID_INVOICE);
		synchronized (INVOICE_ID_FORMAT) {
			return INVOICE_ID_FORMAT.format(id);
		}
	}

	@Override
	@NotForEquals
	public Integer getNextTemplateId() {
		return getNextSequenceId("template");
	}

	private Integer getNextFeedbackTextId() {
		return getNextSequenceId("feedbacktext");
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getUserConfiguration()
	 */
	@Override
	public UserConfiguration getUserConfiguration() {
		// Runs the init every time, which also re-stamps the stored version.
		initUserConfiguration();
		return this.userConfiguration;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setUserConfiguration(de.bradevia.config.UserConfiguration)
	 */
	@Override
	public void setUserConfiguration(final UserConfiguration userConfiguration) {
		this.userConfiguration = userConfiguration;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getLookAndFeel()
	 */
	@Override
	public String getLookAndFeel() {
		return this.lookAndFeelClassname;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setLookAndFeel(java.lang.String)
	 */
	@Override
	public void setLookAndFeel(final String classname) {
		// Only stores and logs the class name; an equal name returns early without logging. A null
		// name throws NullPointerException.
		if (classname.equals(this.lookAndFeelClassname)) {
			return;
		}
		this.lookAndFeelClassname = classname;
		LogFactory.getLog(getClass()).info("Look & Feel gesetzt auf: " + classname);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEmailTemplates(de.bradevia.model.OrderState)
	 */
	@Override
	public Collection<EmailTemplate> getEmailTemplates(final OrderState orderstate) {
		// Side effect: clears the assigned flag on every stored template, then sets it on those
		// this state uses. The flags therefore describe the state queried last. Results follow the
		// map's iteration order.
		List<EmailTemplate> assignedTemplates = new ArrayList<EmailTemplate>();
		Collection<EmailTemplate> emailTemplates = emailtemplates.values();
		for (EmailTemplate template : emailTemplates) {
			template.setAssigned(false);
			if (orderstate.getEmailTemplatesForGeneration().contains(template)) {
				template.setAssigned(true);
				assignedTemplates.add(template);
			}
		}
		return assignedTemplates;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getUnassigendEmailTemplates()
	 */
	@Override
	public List<EmailTemplate> getUnassigendEmailTemplates() {
		// Also resets all assigned flags to false; removeAll then drops every template that any
		// state uses, matched by equals.
		List<EmailTemplate> unassigendTemplates = new ArrayList<EmailTemplate>();
		Collection<EmailTemplate> emailTemplates = emailtemplates.values();
		for (EmailTemplate template : emailTemplates) {
			template.setAssigned(false);
			unassigendTemplates.add(template);
		}
		for (OrderState orderstate : getOrderstates()) {
			Collection<EmailTemplate> templates = orderstate.getEmailTemplatesForGeneration();
			unassigendTemplates.removeAll(templates);
		}
		return unassigendTemplates;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#clearEmailTemplates()
	 */
	@Override
	public void clearEmailTemplates() {
		// Leaves an empty map rather than null, so later lookups do not rebuild the defaults.
		emailtemplates.clear();
	}

	@Override
	public boolean equals(final Object obj) {
		// ModelHelper.equals decides first. Templates are then compared separately through the
		// static overload, chosen because other is typed as BradeviaConfiguration.
		// CollectionUtils.isEqualCollection also compares how often each element occurs.
		if (ModelHelper.equals(this, obj)) {
			final BradeviaConfiguration other = (BradeviaConfiguration) obj;
			Collection<EmailTemplate> emailTemplates = getEmailTemplates(other);
			return CollectionUtils.isEqualCollection(emailtemplates.values(), emailTemplates);
		}
		return false;
	}

	/**
	 * Joins templates assigned to each state with the unassigned ones; the HashSet keeps one of
	 * each by equals. For this class the result holds every stored template. The calls change the
	 * assigned flags on config's templates.
	 */
	public static Collection<EmailTemplate> getEmailTemplates(final BradeviaConfiguration config) {
		final Set<EmailTemplate> emailTemplates = new HashSet<EmailTemplate>();
		for (OrderState orderstate : config.getOrderstates()) {
			final Collection<EmailTemplate> emailtemplates = config.getEmailTemplates(orderstate);
			emailTemplates.addAll(emailtemplates);
		}
		// unbenutzte vorlagen laden
		final List<EmailTemplate> unassigendEmailTemplates = config.getUnassigendEmailTemplates();
		emailTemplates.addAll(unassigendEmailTemplates);
		return emailTemplates;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Delegates to cloneConfig, so it never throws CloneNotSupportedException.
		return cloneConfig();
	}

	@Override
	public BradeviaConfiguration cloneConfig() {
		// The copy starts from constructor defaults, shares the injected factory and global
		// configuration, and is then overwritten by fillFromConfiguration.
		final DefaultConfiguration configuration = new DefaultConfiguration(this.orderStateFactory, this.globalConfiguration);
		configuration.fillFromConfiguration(this);
		return configuration;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#fillFromConfiguration(de.bradevia.config.BradeviaConfiguration)
	 */
	@Override
	public void fillFromConfiguration(final BradeviaConfiguration bradeviaConfiguration) {
		try {
			// BeanUtils.copyProperties copies each readable source property to the same-named
			// writable property here; object values are copied as references. Invoice and sales
			// chart settings are then copied into this object's own sub-objects.
			BeanUtils.copyProperties(this, bradeviaConfiguration);
			BeanUtils.copyProperties(getInvoiceConfiguration(), bradeviaConfiguration.getInvoiceConfiguration());
			BeanUtils.copyProperties(getSalesChartConfiguration(), bradeviaConfiguration.getSalesChartConfiguration());

			// achtung: nur die setter in der interface BradeviaConfiguration verwenden,
			// sonst wird kein ChangeEvent gefeuert
			clearOrderstates();
			// The source's state objects themselves are added, and refreshOrderStatePositions
			// rewires their positions and links to this list.
			addOrderStates(bradeviaConfiguration.getOrderstates());

			final Collection<EbayUser> ebayUsers = bradeviaConfiguration.getEbayConfiguration().getEbayUsers();
			for (final EbayUser ebayUser : ebayUsers) {
				// getEbayUser creates a user per source name. Customers come from
				// getAgentCustomer, which creates one under newebayuser when no customer of that
				// name, ignoring case, exists yet.
				final EbayUser newebayuser = this.getEbayUser(ebayUser.getUsername());
				BeanUtils.copyProperties(newebayuser, ebayUser);

				final Collection<AbstractUser> children = ebayUser.getChildren();
				for (final AbstractUser childuser : children) {
					final AgentCustomer agentCustomer = this.getAgentCustomer(childuser.getUsername(), newebayuser);
					BeanUtils.copyProperties(agentCustomer, childuser);
				}
			}

			// The map is emptied, not nulled, so setEmailTemplate builds new template objects. The
			// states still hold the source's objects until the matching loop below.
			clearEmailTemplates();
			final Collection<EmailTemplate> emailTemplates = getEmailTemplates(bradeviaConfiguration);
			for (final EmailTemplate emailTemplate : emailTemplates) {
				setEmailTemplate(emailTemplate.getId(), emailTemplate.getLocalizedName(), emailTemplate.getEmailText());
			}

			// The init runs first so the set is non-null; defaults it may seed are removed again
			// by clear.
			initShippingTypes();
			shippingTypes.clear();
			shippingTypes.addAll(bradeviaConfiguration.getShippingTypes());

			// When the set was null, the init seeds one text and uses up a "feedbacktext" number
			// before clear removes it.
			initFeedbackTexts();
			feedbackTexts.clear();
			for (final FeedbackText feedbackText : bradeviaConfiguration.getFeedbackTexts()) {
				this.feedbackTexts.add(feedbackText);
			}

			// Swaps each state's templates for the equal objects stored in this configuration;
			// templates with no equal here are dropped. Invoice templates are matched against the
			// main invoice template configuration the same way.
			for (final OrderState orderState : getOrderstates()) {
				final Collection<EmailTemplate> assignedtemplates = new ArrayList<EmailTemplate>();
				for (final EmailTemplate template : orderState.getEmailTemplatesForGeneration()) {
					for (final EmailTemplate emailTemplate : getEmailTemplates()) {
						if (template.equals(emailTemplate)) {
							assignedtemplates.add(emailTemplate);
						}
					}
				}
				orderState.setEmailTemplatesForGeneration(assignedtemplates);

				final Collection<InvoiceTemplate> assignedinvoicetemplates = new ArrayList<InvoiceTemplate>();
				for (final InvoiceTemplate template : orderState.getInvoiceTemplatesForGeneration()) {
					for (final InvoiceTemplate invoiceTemplate : getInvoiceConfiguration().getInvoiceTemplateConfiguration().getTemplates()) {
						if (template.equals(invoiceTemplate)) {
							assignedinvoicetemplates.add(invoiceTemplate);
						}
					}
				}
				orderState.setInvoiceTemplatesForGeneration(assignedinvoicetemplates);
			}

			// After clearing, getCommissionModel creates a fresh model for each source name,
			// firing "commissionmodel", and copyFrom fills it.
			commisionModels.clear();
			for (CommissionModel model : bradeviaConfiguration.getCommissionModels()) {
				getCommissionModel(model.getName()).copyFrom(model);
			}
			// The customers copied above still hold the source's models; they get these copies.
			for (final AgentCustomer agentCustomer : getAgentCustomers()) {
				// A name missing from the source's models creates an empty model of that name; a
				// customer without a model throws NullPointerException.
				agentCustomer.setCommissionModel(getCommissionModel(agentCustomer.getCommissionModel().getName()));
			}
		}
		catch (final IllegalAccessException e) {
			// Reflection failures from BeanUtils are rethrown unchecked, leaving this
			// configuration partly filled.
			throw new RuntimeException(e);
		}
		catch (final InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		// Checked only with assertions enabled; equals also resets assigned flags on both
		// configurations' templates.
		assert equals(bradeviaConfiguration) : "Fehler beim Import der Einstellungen";

		// A single "allConfigValues" event follows once copying is complete.
		fireGlobalChange();
	}

	@Override
	public void removeToken(final EbayUser ebayUser) {
		// Clears the token without firing an event.
		ebayUser.setToken(null);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getToolbarPosition()
	 */
	@Override
	public String getToolbarPosition() {
		return toolbarPosition;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setToolbarPosition(java.lang.String)
	 */
	@Override
	public void setToolbarPosition(final String toolbarPosition) {
		this.toolbarPosition = toolbarPosition;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEmailConfiguration()
	 */
	@Override
	public EmailConfiguration getEmailConfiguration() {
		// A missing BCC address is set to the user's email and stored, so later changes to the
		// user email do not reach it.
		if (this.emailConfig.getBccEmailAddress() == null) {
			this.emailConfig.setBccEmailAddress(getUserConfiguration().getEmail());
		}
		return this.emailConfig;
	}

	@Override
	public void setEmailConfiguration(final EmailConfiguration emailConfig) {
		this.emailConfig = emailConfig;
	}

	@Override
	@NotForEquals
	public Collection<AgentCustomer> getAgentCustomers() {
		// Assumes every child of an eBay user is an AgentCustomer; any other child type throws
		// ClassCastException. Returns a read-only snapshot.
		final List<AgentCustomer> customers = new ArrayList<AgentCustomer>();
		final Collection<EbayUser> ebayUsers = getEbayConfiguration().getEbayUsers();
		for (final EbayUser ebayUser : ebayUsers) {
			final Collection<AbstractUser> agentCustomers = ebayUser.getChildren();
			for (final AbstractUser abstractUser : agentCustomers) {
				final AgentCustomer agentCustomer = (AgentCustomer) abstractUser;
				customers.add(agentCustomer);
			}
		}
		return Collections.unmodifiableList(customers);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getCommissionModel(java.lang.String)
	 */
	@Override
	public CommissionModel getCommissionModel(final String commissionId) {
		// Finds the first model with exactly this name and never returns null: a missing name
		// creates, stores and announces a new model.
		CommissionModel commissionModel = (CommissionModel) CollectionUtils.find(commisionModels, new Predicate() {

			@Override
			public boolean evaluate(final Object object) {
				final CommissionModel cm = (CommissionModel) object;
				return cm.getName().equals(commissionId);
			}
		});
		// sicherstellen, daß ein model existiert
		if (commissionModel == null) {
			commissionModel = new CommissionModel(commissionId);
			commisionModels.add(commissionModel);
			firePropertyChange("commissionmodel", null, commissionModel);
		}
		return commissionModel;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getCommissionModels()
	 */
	@Override
	public Collection<CommissionModel> getCommissionModels() {
		// Read-only view of the live list.
		return Collections.unmodifiableList(commisionModels);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getHttpProxy()
	 */
	@Override
	public Proxy getHttpProxy() {
		return httpProxy;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setHttpProxy(java.net.Proxy)
	 */
	@Override
	public void setHttpProxy(final Proxy httpProxy) {
		this.httpProxy = httpProxy;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getLastImageDir()
	 */
	@Override
	public File getLastImageDir() {
		if (lastImageDir == null) {
			// The fallback is stored, so later changes to the global image directory no longer
			// affect this value.
			lastImageDir = globalConfiguration.getImageDir();
		}
		return lastImageDir;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setLastImageDir(java.io.File)
	 */
	@Override
	public void setLastImageDir(final File lastImageDir) {
		this.lastImageDir = lastImageDir;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getInvoiceConfiguration()
	 */
	@Override
	public InvoiceConfiguration getInvoiceConfiguration() {
		return invoiceConfiguration;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setChanged()
	 */
	@Override
	public void setChanged() {
		// we do nothing here. Persistent change counting is intercepted by an aspect
	}

	@Override
	public void createDefaultInvoiceTemplates() {
		// Both methods delegate template creation to the invoice configuration, one for normal and
		// one for agent invoice templates.
		getInvoiceConfiguration().getInvoiceTemplateConfiguration().createDefaultTemplates();
	}

	@Override
	public void createAgentDefaultInvoiceTemplates() {
		getInvoiceConfiguration().getAgentInvoiceTemplateConfiguration().createDefaultTemplates();
	}

	/**
	 * Entfernt eine Rechnungsvorlage.
	 * 
	 * @param templateId ID der zu löschenden Vorlage
	 */
	@Override
	public void removeInvoiceTemplate(final String templateId) {
		// Only the main invoice template configuration is touched here, not the agent one. One
		// event fires after the loop, and only when some state lost the template.
		final InvoiceTemplate template = getInvoiceConfiguration().getInvoiceTemplateConfiguration().getTemplate(templateId);
		getInvoiceConfiguration().getInvoiceTemplateConfiguration().removeTemplate(templateId);

		boolean changed = false;
		for (OrderState orderstate : getOrderstates()) {
			final Collection<InvoiceTemplate> invoiceTemplatesForGeneration = orderstate.getInvoiceTemplatesForGeneration();
			if (invoiceTemplatesForGeneration.contains(template)) {
				final Collection<InvoiceTemplate> newtemplates = new ArrayList<InvoiceTemplate>(invoiceTemplatesForGeneration);
				newtemplates.remove(template);
				orderstate.setInvoiceTemplatesForGeneration(newtemplates);

				changed = true;
			}
		}

		if (changed) {
			firePropertyChange("orderState", null, orderstates);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getIncludeSenderOnAddresses()
	 */
	@Override
	public boolean getIncludeSenderOnAddresses() {
		return includeSenderOnAddresses;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setIncludeSenderOnAddresses(boolean)
	 */
	@Override
	public void setIncludeSenderOnAddresses(final boolean includeSenderOnAddresses) {
		this.includeSenderOnAddresses = includeSenderOnAddresses;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeUser(de.bradevia.config.AbstractUser)
	 */
	@Override
	public void removeUser(final AbstractUser user) {
		// Every user that is not an EbayUser is cast to AgentCustomer, so other subtypes throw
		// ClassCastException.
		if (user instanceof EbayUser) {
			removeEbayUser((EbayUser) user);
		}
		else {
			removeAgentCustomer((AgentCustomer) user);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEbayUser(de.bradevia.config.AbstractUser)
	 */
	@Override
	public EbayUser getEbayUser(final AbstractUser user) {
		if (user instanceof EbayUser) {
			return (EbayUser) user;
		}
		else {
			// Customers are resolved to their eBay user through BradeviaUtil.getParent.
			return BradeviaUtil.getParent(user, this);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#findUserByUsername(java.lang.String)
	 */
	@Override
	public AbstractUser findUserByUsername(final String username) {
		// Exact, case-sensitive match, with eBay users checked before customers.
		// getEbayUser(String) ignores case, so "Shop" can be found there while userExists("shop")
		// returns false.
		Collection<AbstractUser> users = new ArrayList<AbstractUser>(getEbayConfiguration().getEbayUsers());
		users.addAll(getAgentCustomers());
		for (final AbstractUser abstractUser : users) {
			if (abstractUser.getUsername().equals(username)) {
				return abstractUser;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#userExists(java.lang.String)
	 */
	@Override
	public boolean userExists(final String username) {
		final AbstractUser user = findUserByUsername(username);
		if (user != null) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addChildUser(de.bradevia.config.AbstractUser, de.bradevia.config.AbstractUser)
	 */
	@Override
	public void addChildUser(final AbstractUser parentUser, final AbstractUser childUser) {
		// Chart selection and the event happen only when the parent reports the child as newly
		// added; null values ensure the event is delivered.
		final boolean childadded = parentUser.addChild(childUser);
		if (childadded) {
			addSelectedSalesChartUser(childUser);
			firePropertyChange("user", null, null);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeChildUser(de.bradevia.config.AbstractUser, de.bradevia.config.AbstractUser)
	 */
	@Override
	public void removeChildUser(final AbstractUser parent, final AbstractUser child) {
		// Mirrors addChildUser: chart deselection and event only when the child was actually
		// removed.
		final boolean childremoved = parent.removeChild(child);
		if (childremoved) {
			removeSelectedSalesChartUser(child);
			firePropertyChange("user", null, null);
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#addShippingType(de.bradevia.model.ShippingInformation)
	 */
	@Override
	public void addShippingType(final ShippingInformation shippingInformation) {
		// The TreeSet orders and deduplicates by ShippingInformation's compareTo, so an entry that
		// compares equal to an existing one is not added.
		initShippingTypes();
		this.shippingTypes.add(shippingInformation);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getShippingTypes()
	 */
	@Override
	public Collection<ShippingInformation> getShippingTypes() {
		initShippingTypes();
		// Read-only view of the live set.
		return Collections.unmodifiableSet(this.shippingTypes);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeShippingType(de.bradevia.model.ShippingInformation)
	 */
	@Override
	public void removeShippingType(final ShippingInformation shippingInformation) {
		initShippingTypes();
		this.shippingTypes.remove(shippingInformation);
	}

	@SuppressWarnings("deprecation")
	private void initShippingTypes() {
		// Also creates the short-to-long name map, which is why the name-mapping methods call
		// this. A null set is seeded with fixed entries. An empty set gets one zero-price pickup
		// entry back, so after this call the set is never empty.
		if (shippingServiceDescriptions == null) {
			shippingServiceDescriptions = new HashMap<String, String>();
		}
		if (shippingTypes == null) {
			shippingTypes = new TreeSet<ShippingInformation>();

			ShippingInformation st = new ShippingInformation(new MonetaryValue(690), "DHL Paket");
			shippingTypes.add(st);
			st = new ShippingInformation(new MonetaryValue(410), ResourceProvider.instance().getText("SHIPPINGTYPE_DHL_paeckchen"));
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(400), "Hermes Paket S");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(590), "Hermes Paket M");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(890), "Hermes Paket L");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(2590), "Hermes Paket XL");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(3090), "Hermes Paket XXL");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(165), "Warensendung");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(85), ResourceProvider.instance().getText("SHIPPINGTYPE_Buechersendung"));
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(250), "Presse und Buch international");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(145), ResourceProvider.instance().getText("SHIPPINGTYPE_Grossbrief"));
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(55), "Brief");
			shippingTypes.add(st);

			st = new ShippingInformation(new MonetaryValue(1000), "Sperrgut");
			shippingTypes.add(st);

			st = new ShippingInformation(MonetaryValue.ZERO, "Selbstabholer");
			shippingTypes.add(st);
		}
		else if (shippingTypes.isEmpty()) {
			final ShippingInformation st = new ShippingInformation(MonetaryValue.ZERO, "Selbstabholer");
			shippingTypes.add(st);
		}
	}
	@Override
	public FeedbackText addFeedbackText(final String text) {
		initFeedbackTexts();
		// The id is the next "feedbacktext" sequence number as a string, for example "1" for the
		// first text.
		final FeedbackText feedbackText = new FeedbackText(String.valueOf(getNextFeedbackTextId()), text);
		this.feedbackTexts.add(feedbackText);
		return feedbackText;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getFeedbackTexts()
	 */
	@Override
	public Collection<FeedbackText> getFeedbackTexts() {
		initFeedbackTexts();
		return Collections.unmodifiableSet(this.feedbackTexts);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeFeedbackText(java.lang.String)
	 */
	@Override
	public void removeFeedbackText(final String id) {
		initFeedbackTexts();
		// CollectionUtils.filter keeps the elements for which the predicate returns true, so this
		// removes every text whose id equals the given one.
		CollectionUtils.filter(feedbackTexts, new Predicate() {

			@Override
			public boolean evaluate(final Object object) {
				FeedbackText feedbackText = (FeedbackText) object;
				return !feedbackText.getId().equals(id);
			}
		});
	}

	/**
	 * Seeds one default text only when the set is null. A set emptied through removeFeedbackText
	 * stays empty.
	 */
	private void initFeedbackTexts() {
		if (feedbackTexts == null) {
			feedbackTexts = new TreeSet<FeedbackText>();
			addFeedbackText("Schnelle Zahlung, unkomplizierte Abwicklung, vielen Dank!");
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getRandomFeedbackText()
	 */
	@Override
	public FeedbackText getRandomFeedbackText() {
		final List<FeedbackText> texts = new ArrayList<FeedbackText>(getFeedbackTexts());
		// Picks uniformly over the sorted texts; an empty set makes nextInt(0) throw
		// IllegalArgumentException.
		final FeedbackText feedbackText = texts.get(new Random().nextInt(texts.size()));
		return feedbackText;
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getCurrentInvoiceId()
	 */
	@Override
	public Integer getCurrentInvoiceId() {
		// Returns the last issued invoice number without advancing it, 0 when none has been
		// issued.
		return getCurrentSequenceId(SEQUENCE_ID_INVOICE);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setCurrentInvoiceId(java.lang.Integer)
	 */
	@Override
	public void setCurrentInvoiceId(Integer invoiceId) {
		setCurrentSequenceId(SEQUENCE_ID_INVOICE, invoiceId);
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getEmailTemplateConfiguration()
	 */
	@Override
	@NotForEquals
	public EmailTemplateConfiguration getEmailTemplateConfiguration() {
		// A new adapter each call, forwarding to this configuration's email template methods.
		// setTemplate casts the text to EmailText, so other TemplateText kinds throw
		// ClassCastException.
		return new EmailTemplateConfiguration() {

			@Override
			public void setTemplate(final String templateId, final String localizedName, final TemplateText emailText) {
				setEmailTemplate(templateId, localizedName, (EmailText) emailText);
			}

			@Override
			public void createDefaultTemplates() {
				createDefaultEmailTemplates();
			}

			@Override
			public EmailTemplate getTemplate(final String templateId) {
				return getEmailTemplate(templateId);
			}

			@Override
			public Collection<EmailTemplate> getTemplates() {
				return getEmailTemplates();
			}

			@Override
			public void removeTemplate(final String templateId) {
				removeEmailTemplate(templateId);
			}
		};
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#getIReportHomeDirectory()
	 */
	@Override
	public File getIReportHomeDirectory() {
		initIReportHomeDirectory();
		return iReportHomeDirectory;
	}

	private void initIReportHomeDirectory() {
		if (iReportHomeDirectory == null) {
			// On Windows the path is built from the ProgramFiles variable; if it is unset,
			// System.getenv returns null and the path starts with "null".
			iReportHomeDirectory = new File(OS.isWindows() ? System.getenv("ProgramFiles") + File.separator + "iReport" : "/usr/local/share/iReport");
		}
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#setIReportHomeDirectory(java.io.File)
	 */
	@Override
	public void setIReportHomeDirectory(File iReportHomeDirectory) {
		this.iReportHomeDirectory = iReportHomeDirectory;
	}

	/**
	 * Entfernt ein Provisionsmodell; betroffene Kunden erhalten das erste
	 * verbleibende Modell.
	 * 
	 * @param name Name des Provisionsmodells
	 * @throws IllegalArgumentException wenn es das letzte Provisionsmodell ist
	 */
	@Override
	public void removeCommissionModel(final String name) {
		// Throws when the name is unknown or when it is the only model. Customers holding it, by
		// equals, move to the first remaining model in list order.
		final CommissionModel cm = (CommissionModel) CollectionUtils.find(commisionModels, new Predicate() {

			@Override
			public boolean evaluate(final Object object) {
				return ((CommissionModel) object).getName().equals(name);
			}
		});
		if (cm == null) {
			throw new IllegalArgumentException("Provisionsmodell " + name + " nicht gefunden.");
		}
		if (commisionModels.size() == 1) {
			throw new IllegalArgumentException("Es muss mindestens ein Provisionsmodell geben.");
		}
		commisionModels.remove(cm);
		// alle zuordnungen auf das erste verbleibende modell ändern
		final CommissionModel standardModel = commisionModels.get(0);
		for (AgentCustomer agentCustomer : getAgentCustomers()) {
			if (agentCustomer.getCommissionModel().equals(cm)) {
				agentCustomer.setCommissionModel(standardModel);
			}
		}
		firePropertyChange("commissionmodel", cm, null);
	}

	/**
	 * Schemata für das Generieren von Addresslisten, die statt Versandlabels
	 * verwendet werden können.
	 */
	@Override
	public List<AddressGenerationScheme> getAddressGenerationSchemes() {
		// Returns the live list, but it is rebuilt on every call, so changes made to it are lost
		// at the next call.
		initAddressGenerationSchemes();
		return addressGenerationSchemes;
	}

	/**
	 * Clears and rebuilds the fixed schemes on every call, then sorts them by their natural order.
	 */
	private void initAddressGenerationSchemes() {
		if (addressGenerationSchemes == null) {
			addressGenerationSchemes = new ArrayList<AddressGenerationScheme>();
		}
		addressGenerationSchemes.clear();

		AddressGenerationScheme addressLabelScheme = new AddressGenerationScheme("addressLabels", ResourceProvider.instance().getText("TEXT_generic_address_labels"), null);
		addressGenerationSchemes.add(addressLabelScheme);

		addressLabelScheme = new AddressGenerationScheme("hermesCsvFiles", "Hermes", "hermes");
		addressGenerationSchemes.add(addressLabelScheme);

		addressLabelScheme = new AddressGenerationScheme("deutschePostCsvFiles", "Deutsche Post", "deutsche post");
		addressGenerationSchemes.add(addressLabelScheme);

		addressLabelScheme = new AddressGenerationScheme("dpdCsvFiles", "DPD", "dpd");
		addressGenerationSchemes.add(addressLabelScheme);

		Collections.sort(addressGenerationSchemes);
	}

	@Override
	public AddressGenerationScheme getAddressGenerationScheme(final String id) {
		initAddressGenerationSchemes();
		// Returns null when no scheme has this id.
		return (AddressGenerationScheme) CollectionUtils.find(addressGenerationSchemes, new Predicate() {

			@Override
			public boolean evaluate(final Object object) {
				return ((AddressGenerationScheme) object).getId().equals(id);
			}
		});
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#fireGlobalChange()
	 */
	@Override
	public void fireGlobalChange() {
		// The whole configuration is sent as new value so listeners can reread everything.
		firePropertyChange("allConfigValues", null, this);
	}

	@Override
	public String getCurrencySymbol() {
		if (currencySymbol == null) {
			// Cached after the first read. Currency.getInstance throws IllegalArgumentException
			// when the default locale has no supported country.
			currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
		}
		return currencySymbol;
	}

	@Override
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	@Override
	public void addShippingNameMapping(String shortname, String longname) {
		initShippingTypes();
		// A second mapping for the same short name replaces the first.
		shippingServiceDescriptions.put(shortname, longname);
	}

	@Override
	public String getShippingName(String shortname) {
		initShippingTypes();
		// Unmapped short names come back unchanged, for example "X" returns "X".
		if (!shippingServiceDescriptions.containsKey(shortname)) {
			return shortname;
		}
		else {
			return shippingServiceDescriptions.get(shortname);
		}
	}

	@Override
	public Date getLastShippingNameMappingUpdate() {
		return lastShippingNameMappingUpdate;
	}

	@Override
	public void setLastShippingNameMappingUpdate(Date lastShippingNameMappingUpdate) {
		this.lastShippingNameMappingUpdate = lastShippingNameMappingUpdate;
	}

	@Override
	public Integer getSearchForAuctionsPastDays() {
		if (searchForAuctionsPastDays == null) {
			searchForAuctionsPastDays = 60;
		}
		return searchForAuctionsPastDays;
	}

	@Override
	public void setSearchForAuctionsPastDays(Integer searchForAuctionsPastDays) {
		this.searchForAuctionsPastDays = searchForAuctionsPastDays;
	}

	@Override
	public void addSelectedSalesChartUser(AbstractUser user) {
		// The event always fires, carrying the user as new value.
		initsalesChartConfiguration();
		salesChartConfiguration.addSelectedSalesChartUser(user);
		firePropertyChange("saleschartuserselection", null, user);
	}

	@Override
	public Collection<AbstractUser> getSelectedSalesChartUsers() {
		initsalesChartConfiguration();
		return salesChartConfiguration.getSelectedSalesChartUsers();
	}

	/* (non-Javadoc)
	 * @see de.bradevia.config.BradeviaConfiguration#removeSelectedSalesChartUser(de.bradevia.config.AbstractUser)
	 */
	@Override
	public void removeSelectedSalesChartUser(AbstractUser user) {
		initsalesChartConfiguration();
		salesChartConfiguration.removeSelectedSalesChartUser(user);
		firePropertyChange("saleschartuserselection", user, null);
	}

	private void initsalesChartConfiguration() {
		// On first creation every existing eBay user is selected, so a fresh chart shows all eBay
		// users.
		if (salesChartConfiguration == null) {
			salesChartConfiguration = new SalesChartConfiguration();

			// wird zugeordnet, wenn nichts anderes zugeordnet wurde
			for (EbayUser user : getEbayConfiguration().getEbayUsers()) {
				salesChartConfiguration.addSelectedSalesChartUser(user);
			}
		}
	}

	@Override
	public SalesChartConfiguration getSalesChartConfiguration() {
		initsalesChartConfiguration();
		return salesChartConfiguration;
	}

	@Override
	public int getLabelPrintColumns() {
		// Zero reads as the default 2 and is stored, so setting 0 restores it; other values,
		// negative ones included, are kept.
		if (labelPrintColumns == 0) {
			labelPrintColumns = 2;
		}
		return labelPrintColumns;
	}

	@Override
	public void setLabelPrintColumns(int labelPrintColumns) {
		this.labelPrintColumns = labelPrintColumns;
	}

	@Override
	public int getLabelPrintRows() {
		// Same rule with 8 as the default.
		if (labelPrintRows == 0) {
			labelPrintRows = 8;
		}
		return labelPrintRows;
	}

	@Override
	public void setLabelPrintRows(int labelPrintRows) {
		this.labelPrintRows = labelPrintRows;
	}

	@Override
	public void setUpdateShippingAddressOrderStateLimit(OrderState updateShippingAddressOrderStateLimit) {
		this.updateShippingAddressOrderStateLimit = updateShippingAddressOrderStateLimit;
	}

	@Override
	public OrderState getUpdateShippingAddressOrderStateLimit() {
		if (updateShippingAddressOrderStateLimit == null) {
			// Defaults to the state before the invalid state and stores it, so later reordering
			// does not move the limit.
			updateShippingAddressOrderStateLimit = getOrderInvalidState().getPrevious();
		}
		return updateShippingAddressOrderStateLimit;
	}

	@Override
	public PaypalConfiguration getPaypalConfiguration() {
		if (paypalConfiguration == null) {
			paypalConfiguration = new PaypalConfiguration();
		}
		return paypalConfiguration;
	}

	/**
	 * @see BackgroundWorkDisplayer.DialogConfigurations
	 */
	@Override
	public BackgroundWorkDisplayer.DialogConfigurations getBackgroundDialogConfig() {
		if (backgroundDialogConfig == null) {
			backgroundDialogConfig = new BackgroundWorkDisplayer.DialogConfigurations();
		}
		return backgroundDialogConfig;
	}

	@Override
	public TableConfiguration getTableConfiguration(String tablename) {
		return tableConfigurations.get(tablename);
	}

	@Override
	public VisualConfiguration getVisualConfiguration() {
		if (visualConfiguration == null) {
			visualConfiguration = new VisualConfiguration();
		}
		return visualConfiguration;
	}

	@Override
	public OrderState getJoinOrderStateLimit() {
		if (joinOrderStateLimit == null) {
			// Same default rule as the shipping-address limit: the state before the invalid state,
			// stored on first read.
			joinOrderStateLimit = getOrderInvalidState().getPrevious();
		}
		return joinOrderStateLimit;
	}

	@Override
	public void setJoinOrderStateLimit(OrderState joinOrderStateLimit) {
		this.joinOrderStateLimit = joinOrderStateLimit;
	}

	@Override
	public void setJoinState(OrderState joinState) {
		this.joinState = joinState;
	}

	@Override
	public OrderState getJoinState() {
		// Has no default and may return null.
		return joinState;
	}

    @Override
    public ShippingInformation getShippingTypeByKey(final Pair<MonetaryValue, String> key) {
        // Unlike shippingTypeExists, an unknown key is an error here.
        ShippingInformation shippingType = findShippingType( key );

        if( shippingType == null ) {
            throw new IllegalArgumentException("unknown shipping type: " + key.getSecond() + ", " + key.getFirst());
        }

        return shippingType;
    }

    private ShippingInformation findShippingType(final Pair<MonetaryValue, String> key) {
        // Linear scan over getShippingTypes, which may seed the defaults. Both price and name must
        // be equal; returns null when nothing matches.
        return (ShippingInformation) CollectionUtils.find(getShippingTypes(), new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
                final ShippingInformation shippingInformation = (ShippingInformation) object;
                if (shippingInformation.getPrice().equals(key.getFirst()) && shippingInformation.getName().equals(key.getSecond())) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean shippingTypeExists(final Pair<MonetaryValue, String> key) {
        ShippingInformation shippingType = findShippingType( key );

        return shippingType != null;
    }

    @Override
    public boolean conversion155Done() {
        // Null counts as not done and is stored as false; only setConversion155Done sets it to
        // true.
        if ( conversion155Done == null ) {
            // Defaultwert
            conversion155Done = false;
        }
        
        return conversion155Done;
    }

    @Override
    public void setConversion155Done() {
        conversion155Done = true;
    }

    @Override
    @NotForEquals
    public String getNextPackingListId() {
        // Packing lists have their own counter but share the ten-digit format and its lock, so the
        // first invoice and the first packing list are both "0000000001".
        final Integer id = getNextSequenceId(SEQUENCE_ID_PACKINGLIST);
        synchronized (INVOICE_ID_FORMAT) {
            return INVOICE_ID_FORMAT.format(id);
        }
    }
}
