package de.bradevia.config;

import com.ebay.soap.eBLBaseComponents.SiteCodeType;

import de.bradevia.model.EmailText;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.Proxy;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.jakobmagiera.gui.table.ColumnConfiguration;
import net.jakobmagiera.gui.table.TableConfiguration;
import net.jakobmagiera.lang.reflection.NotForEquals;
import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.persistence.annotation.NonPersistent;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Configuration data for the application.
 */
public interface BradeviaConfiguration extends PropertyChangeListener, Cloneable, Persistent {

	/**
	 * Property names for addPropertyChangeListener(String, ...). A listener registered under one
	 * of these strings only hears events fired with the same string, so changing a value affects
	 * every registration and every fire that uses it.
	 */
	public static final String PROPERTY_ORDERSTATE = "orderState";
	public static final String PROPERTY_USER = "user";
	public static final String PROPERTY_USER_SELECTION = "userselection";
	public static final String PROPERTY_SALES_CHART_USER_SELECTION = "saleschartuserselection";
	public static final String PROPERTY_USER_NUMBER_OF_SALES = "userNumberOfSales";
	public static final String PROPERTY_COMMISSIONMODEL = "commissionmodel";
	public static final String PROPERTY_VISUAL_CONFIG_ALT_COLOR = "visualconfigAltColor";
	public static final String PROPERTY_VISUAL_CONFIG_FONT = "visualconfigFont";
	public static final String EMAIL_TEMPLATE_EMAILBILL = "emailbill";
	public static final String EMAIL_TEMPLATE_PAYMENTRECEIVED = "paymentreceived";
	public static final String EMAIL_TEMPLATE_STANDARD = "standard";
	public static final String EMAIL_TEMPLATE_PAYMENTREMINDER = "paymentreminder";
	public static final String EMAIL_TEMPLATE_GENERIC_PREFIX = "userDefinedEmailTemplate";
	public static final String ADDRESS_GENERATION_SCHEME_HERMES_CSV_FILES = "hermesCsvFiles";
	public static final String ADDRESS_GENERATION_SCHEME_DEUTSCHE_POST_CSV_FILES = "deutschePostCsvFiles";
	public static final String ADDRESS_GENERATION_SCHEME_DPD_CSV_FILES = "dpdCsvFiles";
	public static final String ADDRESS_GENERATION_SCHEME_GENERIC_LABELS = "addressLabels";
	public static final String PROPERTY_ALL = "allConfigValues";

	public abstract boolean equals(Object other);

	public abstract void fillFromConfiguration(BradeviaConfiguration source);

	public abstract ColumnConfiguration getColumnConfiguration(String tableName, String columnName);

	public abstract List<ColumnConfiguration> getColumnConfigurations(String tableName);

	public abstract void setToken(String username, EbayUser.TokenData tokenData);

	public abstract String getOldBradeviaInstallDir();

	public abstract void setOldBradeviaInstallDir(String auctoberinstallDir);

	public abstract List<OrderState> getOrderstates();

	public abstract OrderState getOrderStateById(String id);

	public abstract void clearOrderstates();

	/**
	 * Inserts at the given index, unlike addOrderStatus, which appends.
	 */
	public abstract void addOrderState(OrderState orderState, int index);

	/**
	 * Orderstate an die letzte Stelle.
	 *
	 * @param orderState
	 */
	public abstract void addOrderStatus(OrderState orderState);

	public abstract void moveOrderStatus(OrderState orderState, int toPos);

	public abstract void removeOrderStatus(OrderState orderState);

	/**
	 * Tells whether a window is maximized.
	 *
	 * @param window
	 * @return true if window is maximized, false otherwise
	 */
	public abstract boolean isWindowMaximized(Window window);

	/**
	 * Defines whether a window should be maximized.
	 *
	 * @param window
	 * @param maximized
	 */
	public abstract void setWindowMaximized(Window window, boolean maximized);

	public abstract void setWindowSize(Window window, Dimension size);

	public abstract Dimension getWindowSize(Window window);

	public abstract void setTableSortedColumn(String tableName, ColumnConfiguration.ColumnSortState sortState);

	/**
	 * Returns the default sorting for a table.
	 *
	 * @param tableName The table.
	 * @return the sort state or <b>null</b> if no sort state is configured.
	 */
	public abstract ColumnConfiguration.ColumnSortState getTableSortedColumn(String tableName);

	@NonPersistent
	public abstract void addPropertyChangeListener(String property,
			PropertyChangeListener listener);

	public abstract EbayConfiguration getEbayConfiguration();

	/**
	 * Returns the primary ebay user.
	 * The primary user is the ebay user that is used when there is no other
	 * selected user (e. g. no user is selected when adding items).
	 *
	 * @return the primary ebay user or <b>null</b> if none is configured
	 */
	@NotForEquals
	public abstract EbayUser getPrimaryEbayUser();

	/**
	 * Set the given ebay user as primary.
	 * A previously primary user will not be primary anymore.
	 *
	 * @param ebayUser
	 */
	public abstract void makePrimaryEbayUser(EbayUser ebayUser);

	/**
	 * Sets the current user.
	 * Its can be AgentCustomer or an ebay user (or <b>null</b> in case of no selection).
	 *
	 * @param user the user to select
	 */
	public abstract void setCurrentUser(AbstractUser user);

	/**
	 * Returns the currently selected user.
	 *
	 * @return the currently selected user.
	 */
	public abstract AbstractUser getCurrentUser();

	/**
	 * Lookups that do not create anything. getAgentCustomer(String, EbayUser) below creates the
	 * customer if it is missing.
	 */
	public abstract EbayUser getEbayUser(String username);

	public abstract AgentCustomer getAgentCustomer(String username);

	/**
	 * Creates a new or retrieves an existing agent customer for the given ebay user.
	 *
	 * @param ebayUser The ebay user.
	 * @param customerId The id of the agent customer.
	 * @return created or retrieved agent customer.
	 */
	public abstract AgentCustomer getAgentCustomer(String customerId, EbayUser ebayUser);

	public abstract void removeAgentCustomer(AgentCustomer customer);

	/**
	 * Entfernt ein Ebaykonto und die Tokens dazu.
	 * @param ebayUser
	 */
	public abstract void removeEbayUser(EbayUser ebayUser);

	/**
	 * Returns the number of hours within to remain joint orders will be joint.
	 *
	 * @return The join limit in hours.
	 */
	public abstract int getJoinLimitHours();

	public abstract void setJoinLimitHours(int joinLimitHours);

	public abstract OrderState getInitialState();

	public abstract OrderState getOrderInvalidState();

	public abstract SiteCodeType getEbaySite();

	public abstract void setEbaySite(SiteCodeType ebaySite);

	@NotForEquals
	public abstract byte[] getDockingModelState();

	public abstract void setDockingModelState(byte[] dockingModelState);

	@NotForEquals
	public abstract Integer getNextItemId();

	@NotForEquals
	public abstract String getNextInvoiceId();

	public abstract UserConfiguration getUserConfiguration();

	public abstract void setUserConfiguration(
			UserConfiguration userConfiguration);

	public abstract EmailTemplate getEmailTemplate(String name);

	public abstract void setEmailTemplate(String orderStateId, String name,
			EmailText emailText);

	public abstract void setEmailTemplate(String name, EmailText emailText);

	public abstract void removeEmailTemplate(String name);

	public abstract Collection<EmailTemplate> getEmailTemplates();

	public abstract List<EmailTemplate> getUnassigendEmailTemplates();

	public abstract void createDefaultEmailTemplates();

	public abstract String getLookAndFeel();

	public abstract String getToolbarPosition();

	public abstract void setToolbarPosition(String position);

	public abstract void setLookAndFeel(String preferredLookAndFeel);

	public abstract Collection<EmailTemplate> getEmailTemplates(
			OrderState orderState);

	public abstract void addOrderStates(List<OrderState> orderStates);

	public abstract void clearEmailTemplates();

	public abstract void removeToken(EbayUser configUser);

	public abstract EmailConfiguration getEmailConfiguration();

	public abstract void setEmailConfiguration(
			EmailConfiguration emailConfiguration);

	public abstract CommissionModel getCommissionModel(String name);

	public abstract Collection<CommissionModel> getCommissionModels();

	public abstract Collection<AgentCustomer> getAgentCustomers();

	public abstract Proxy getHttpProxy();

	public abstract void setHttpProxy(Proxy httpProxy);

	/**
	 * Returns the last directory where the user selectd an image {@link File}.
	 *
	 * @return the directory where the user last selected a file
	 */
	public abstract File getLastImageDir();

	/**
	 * Set the directory from where the user last selected an image file from.
	 *
	 * @param lastImageDir the direcotry from which the user last selected an image file
	 */
	public abstract void setLastImageDir(File lastImageDir);

	public abstract InvoiceConfiguration getInvoiceConfiguration();

	public abstract void createDefaultInvoiceTemplates();

	public abstract void createAgentDefaultInvoiceTemplates();

	public abstract void setChanged();

	public abstract Collection<FeedbackText> getFeedbackTexts();

	public abstract FeedbackText addFeedbackText(String text);

	public abstract void removeFeedbackText(String text);

	public abstract boolean getIncludeSenderOnAddresses();

	public abstract void setIncludeSenderOnAddresses(
			boolean includeSenderOnAddresses);

	/**
	 * Removes any connected data like key tokens before removing the user.
	 *
	 * @param abstractUser The user that should be removed.
	 */
	public abstract void removeUser(AbstractUser abstractUser);

	/**
	 * Searches both user kinds. getEbayUser(String) and getAgentCustomer(String) return only their
	 * own subtype.
	 */
	public abstract AbstractUser findUserByUsername(String username);

	public abstract EbayUser getEbayUser(AbstractUser user);

	public abstract boolean userExists(String username);

	/**
	 * AbstractUser.addChild and removeChild are package-private, so code outside this package
	 * changes the user hierarchy through these two methods.
	 */
	public abstract void addChildUser(AbstractUser parent, AbstractUser newUser);

	public abstract void removeChildUser(AbstractUser parent, AbstractUser user);

	public abstract void addShippingType(ShippingInformation shippingInformation);

	public abstract void removeShippingType(
			ShippingInformation shippingInformation);

	public abstract Collection<ShippingInformation> getShippingTypes();

	/**
	 * Shipping types are keyed by a pair of MonetaryValue and String. shippingTypeExists takes the
	 * same key form.
	 */
	public abstract ShippingInformation getShippingTypeByKey(
			Pair<MonetaryValue, String> key);

	public abstract boolean shippingTypeExists(
			Pair<MonetaryValue, String> shippingTypeKey);

	public abstract FeedbackText getRandomFeedbackText();

	/**
	 * Boxed Integer: unboxing a null return into an int throws NullPointerException, so callers
	 * must check before doing arithmetic with it.
	 */
	public abstract Integer getCurrentInvoiceId();

	public abstract void setCurrentInvoiceId(Integer currentInvoiceId);

	public abstract void addColumnConfiguration(String tableName,
			ColumnConfiguration columnConfiguration);

	public abstract void removeInvoiceTemplate(String invoiceTemplateName);

	public abstract Integer getNextTemplateId();

	public abstract EmailTemplateConfiguration getEmailTemplateConfiguration();

	public abstract File getIReportHomeDirectory();

	public abstract void setIReportHomeDirectory(File iReportHomeDirectory);

	/**
	 * Removes all references to the commission model with the given name from the
	 * configuration and its subordinate objects.
	 *
	 * @param commissionModelName The name of the commission model to remove
	 */
	public abstract void removeCommissionModel(String commissionModelName);

	public abstract List<AddressGenerationScheme> getAddressGenerationSchemes();

	public abstract AddressGenerationScheme getAddressGenerationScheme(
			String key);

	public abstract void fireGlobalChange();

	/**
	 * Gibt die Währung an.
	 *
	 * @return the currency
	 */
	public abstract String getCurrencySymbol();

	/**
	 * Stellt die Währung ein.
	 *
	 * @param currency the currency to set
	 */
	public abstract void setCurrencySymbol(String currency);

	/**
	 * Adds shipping names from a map to the configuration.
	 * Existing names will be overwritten by the provided values.
	 *
	 * @param key A key like "Sendungsverfolgung" from a Hermes CSV file.
	 * @param name The displayable name used in an interface.
	 */
	public abstract void addShippingNameMapping(String key, String name);

	/**
	 * Returns a displayable name for the given key.
	 *
	 * @return The displayable name for the key or the key itself if no
	 * 		good name was found
	 */
	public abstract String getShippingName(String key);

	public abstract Date getLastShippingNameMappingUpdate();

	public abstract void setLastShippingNameMappingUpdate(
			Date lastShippingNameMappingUpdate);

	/**
	 * Boxed Integer as well: check for null before using the value as an int day count.
	 */
	public abstract Integer getSearchForAuctionsPastDays();

	public abstract void setSearchForAuctionsPastDays(
			Integer searchForAuctionsPastDays);

	public abstract Collection<AbstractUser> getSelectedSalesChartUsers();

	public abstract void addSelectedSalesChartUser(AbstractUser abstractUser);

	public abstract void removeSelectedSalesChartUser(AbstractUser abstractUser);

	public abstract SalesChartConfiguration getSalesChartConfiguration();

	public abstract int getLabelPrintColumns();

	public abstract int getLabelPrintRows();

	public abstract void setLabelPrintColumns(int labelPrintColumns);

	public abstract void setLabelPrintRows(int labelPrintRows);

	public abstract BradeviaConfiguration cloneConfig();

	public abstract void setUpdateShippingAddressOrderStateLimit(
			OrderState orderState);

	public abstract OrderState getUpdateShippingAddressOrderStateLimit();

	public abstract PaypalConfiguration getPaypalConfiguration();

	public abstract BackgroundWorkDisplayer.DialogConfigurations getBackgroundDialogConfig();

	public abstract TableConfiguration getTableConfiguration(String tableName);

	public abstract VisualConfiguration getVisualConfiguration();

	public abstract OrderState getJoinOrderStateLimit();

	public abstract void setJoinOrderStateLimit(OrderState joinLimitOrderState);

	public abstract void setJoinState(OrderState joinState);

	public abstract OrderState getJoinState();

	/**
	 * One-way flag: this interface offers no way to clear it once set.
	 */
	public abstract boolean conversion155Done();

	public abstract void setConversion155Done();

	public abstract String getNextPackingListId();

}
