/*
 * Gathers the application's shared constants in one class and configures the JVM as a side effect
 * of loading it. Static field initializers and static blocks run in the order they appear. The URL
 * stream handler factory is installed first, before any URL below it is built. Then the homepage,
 * support, accept, reject and privacy URIs are parsed, and the wizard sidebar image is registered
 * with UIManager. Most members are resource paths, placeholder tokens, file names and resource
 * bundle names. A few public static fields, such as USE_SANDBOX and DEBUG_MODE, are mutable flags,
 * and getEbayApiUrl and getRuName read USE_SANDBOX at call time.
 */
package de.bradevia;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.ebay.soap.eBLBaseComponents.SiteCodeType;

import de.bradevia.gui.OrderTable;
import de.bradevia.gui.UserTreeTable;
import de.bradevia.gui.action.VisitWebsiteAction;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.img.ImgPackageLocator;
import de.bradevia.model.EmailAddress;
import de.bradevia.url.ImageCachingURLStreamHandlerFactory;

import java.awt.Color;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.util.Nulltoolkit;

import org.jdesktop.swingx.util.OS;

public class BradeviaConstants {
    public static final String EBAY_API_VERSION = "615";
    public static final int MAX_FEEDBACKTEXT_LENGTH = 80;
    public static final String RESOURCE_PACKAGE_RES = "/de/bradevia/res";
    public static final String IMPORT_SCRIPT_FILENAME = "import.pl";
    /**
     * Resolves to "/de/bradevia/res/import.pl".
     */
    public static final String IMPORT_SCRIPT = BradeviaConstants.RESOURCE_PACKAGE_RES + "/" + IMPORT_SCRIPT_FILENAME;
    public static final String INVOICE_JRXML = RESOURCE_PACKAGE_RES + "/invoice.jrxml";
    public static final String INVOICE_JASPER = RESOURCE_PACKAGE_RES + "/invoice.jasper";
    public static final String ADDRESSES_JRXML = RESOURCE_PACKAGE_RES + "/addresses.jrxml";
    public static final String ADDRESSES_JASPER = RESOURCE_PACKAGE_RES + "/addresses.jasper";
    public static final String AGENT_INVOICE_JRXML = RESOURCE_PACKAGE_RES + "/agentinvoice.jrxml";
    public static final String AGENT_INVOICE_JASPER = RESOURCE_PACKAGE_RES + "/agentinvoice.jasper";
    public static final String PACKINGLIST_JRXML = RESOURCE_PACKAGE_RES + "/packinglist.jrxml";
    public static final String PACKINGLIST_JASPER = RESOURCE_PACKAGE_RES + "/packinglist.jasper";
    public static final String IMPORT_EXTENSION = ".xml";
    public static final String IMPORT_FILENAME_PREFIX = "importcustomersTie";
    /**
     * Concatenates prefix and extension, giving "importcustomersTie.xml".
     */
    public static final String IMPORT_STANDARD_AUCTION_FILENAME = IMPORT_FILENAME_PREFIX + IMPORT_EXTENSION;
    public static final String IMPORT_CONFIG_FILENAME = "importConfig.xml";
    /**
     * Package name in slash form, for example "de.bradevia.img" becomes "de/bradevia/img". It has
     * no leading slash, unlike RESOURCE_PACKAGE_RES.
     */
    public static final String RESOURCE_PACKAGEPATH = ImgPackageLocator.class.getPackage().getName().replace('.', '/');
    /**
     * Evaluated once, at class load. On Windows it takes the APPDATA variable, falling back to
     * USERPROFILE when APPDATA is unset. On other systems it takes the home directory reported by
     * FileSystemView. On Windows with both variables unset, the value is null.
     */
    public static final String DEFAULT_HOMEDIR = OS.isWindows() ? (System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getenv("USERPROFILE")) : FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
    public static final String GLOBAL_CONFIG_FILENAME = ".bradeviaConfig.config";
    public static final String CONFIG_FILENAME = "config.xml";
    public static final String AUCTOBERDATA_FILENAME = "auctoberdata.auc";
    public static final String UTF8_ENCODING = "UTF-8";
    public static final String LATIN1_ENCODING = "ISO-8859-1";
    public static final String BRADEVIA_RESOURCEBUNDLE = "de.bradevia.text.BradeviaTexts";
    public static final String BRADEVIA_VERSION_FIELD = "auctoberversion";
    public static final String COUNTRIES_RESOURCEBUNDLE = "de.bradevia.text.Countries";
    public static final String BRADEVIA_VERSION_RESOURCEBUNDLE = "de.bradevia.text.Version";
    public static final EmailAddress SUPPORT_EMAIL = new EmailAddress("support@vendor.example");
    /**
     * The bradevia.supportUrl system property replaces the default when present; it is read once,
     * when the class loads.
     */
    public static final String SUPPORT_URL = System.getProperty("bradevia.supportUrl", "http://www.vendor.example/support.php");
    /**
     * Holds the platform's line separator, read once at class load, for example "\r\n" on Windows
     * and "\n" elsewhere.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Mutable switch read on every call of getEbayApiUrl and getRuName, so changing it changes
     * both results from then on.
     */
    public static boolean USE_SANDBOX = false;
    public static final String getEbayApiUrl() {
        // The bradevia.ebay.apiUrl system property takes precedence over the sandbox switch.
        // USE_SANDBOX chooses between the sandbox and production endpoints only when that property
        // is absent.
        return System.getProperty("bradevia.ebay.apiUrl", USE_SANDBOX ? "https://api.sandbox.ebay.com/wsapi" : "https://api.ebay.com/wsapi");
    }
    public static String getRuName() {
        // Unlike getEbayApiUrl, no system property can override this value; it depends on
        // USE_SANDBOX alone.
        return USE_SANDBOX ? "YOUR_SANDBOX_RUNAME" : "YOUR_PRODUCTION_RUNAME";
    }
    /**
     * The pattern has ten zero digits, so 12345 formats as "0000012345", while a number with more
     * than ten digits keeps all of them.
     */
    public static final DecimalFormat EBAY_ARTICLENUMBER_DECIMAL_FORMAT = new DecimalFormat("0000000000");
    public static boolean DEBUG_MODE = false;
    public static boolean TEST_MODE = false;
    public static boolean EXCPTION_TEST = false;
    static {
        // Route URL loading through the image cache
        URL.setURLStreamHandlerFactory(ImageCachingURLStreamHandlerFactory.instance());
    }
    /**
     * Placeholder tokens are written in square brackets. The AC_ constants further down form a
     * separate set whose tokens start with "ac" inside the brackets.
     */
    public static final String TEMPLATE_PARAM_ARTICLENUM = "[articlenum]";
    public static final String TEMPLATE_PARAM_ARTICLENAME = "[articlename]";
    public static final String TEMPLATE_PARAM_ARTICLEURL = "[articleurl]";
    public static final String TEMPLATE_PARAM_ARTICLEPRICE = "[articleprice]";
    public static final String TEMPLATE_PARAM_ARTICLEPRICE_NO_CURRENCY = "[articlepricenocur]";
    public static final String TEMPLATE_PARAM_BNAME = "[bname]";
    public static final String TEMPLATE_PARAM_SOLD_DATE = "[solddate]";
    public static final String TEMPLATE_PARAM_BEBAYNAME = "[bebayname]";
    public static final String TEMPLATE_PARAM_EMAILBILL = "[emailbill]";
    public static final String TEMPLATE_PARAM_SHIPPINGADDRESS = "[saddress]";
    public static final String TEMPLATE_PARAM_BEMAIL = "[bemail]";
    public static final String TEMPLATE_PARAM_SHIPPINGTYPE = "[stype]";
    public static final String TEMPLATE_PARAM_ACCOUNTHOLDER = "[actholder]";
    public static final String TEMPLATE_PARAM_BANKNAME = "[bankname]";
    public static final String TEMPLATE_PARAM_BLZ = "[blz]";
    public static final String TEMPLATE_PARAM_ACCOUNTNUM = "[konto]";
    public static final String TEMPLATE_PARAM_BIC = "[bic]";
    public static final String TEMPLATE_PARAM_IBAN = "[iban]";
    public static final String TEMPLATE_PARAM_TOTAL = "[total]";
    /**
     * Holds the same text as TEMPLATE_PARAM_BEMAIL, so both constants match the same token in a
     * template.
     */
    public static final String TEMPLATE_PARAM_BUYER_EMAIL = "[bemail]";
    public static final String TEMPLATE_PARAM_SHIPPEDDATE = "[shippeddate]";
    public static final String TEMPLATE_PARAM_PAIDDATE = "[paiddate]";
    public static final String TEMPLATE_PARAM_AC_NAME = "[acname]";
    public static final String TEMPLATE_PARAM_AC_ADDRESS = "[acaddress]";
    public static final String TEMPLATE_PARAM_AC_ACCOUNTHOLDER = "[acactholder]";
    public static final String TEMPLATE_PARAM_AC_BANK = "[acbank]";
    public static final String TEMPLATE_PARAM_AC_BLZ = "[acblz]";
    public static final String TEMPLATE_PARAM_AC_ACCOUNTNUM = "[ackonto]";
    public static final String TEMPLATE_PARAM_AC_BIC = "[acbic]";
    public static final String TEMPLATE_PARAM_AC_IBAN = "[aciban]";
    public static final String TEMPLATE_PARAM_AC_FROM_DATE = "[acfromdate]";
    public static final String TEMPLATE_PARAM_AC_TO_DATE = "[actodate]";
    public static final String TEMPLATE_PARAM_ADDRESS = "[address]";
    /**
     * Blank finals assigned in the static block below. The compiler requires each to be assigned
     * exactly once on every path that completes normally, so the catch clauses rethrow rather than
     * leave them unset.
     */
    public static final URI BRADEVIA_HOMEPAGE;
    public static final VisitWebsiteAction VISIT_HOMEPAGE_ACTION;
    public static final VisitWebsiteAction VISIT_SUPPORTPAGE_ACTION;
    static {
        try {
            // Built as a URL and then converted with toURI, so both MalformedURLException and
            // URISyntaxException can arise. Because the handler factory is installed earlier in
            // textual order, these URLs are created with it in place.
            BRADEVIA_HOMEPAGE = new URL("http://www.vendor.example").toURI();
            VISIT_HOMEPAGE_ACTION = new VisitWebsiteAction(BRADEVIA_HOMEPAGE, BRADEVIA_HOMEPAGE.toString());
            // Reads the same bradevia.supportUrl property as SUPPORT_URL, so the two agree when
            // the property is set. When it is absent, the two defaults differ in their path.
            VISIT_SUPPORTPAGE_ACTION = new VisitWebsiteAction(new URL(System.getProperty("bradevia.supportUrl", "http://www.vendor.example/beta/support.php")).toURI(), "Hilfe/Support");
        } catch (MalformedURLException e) {
            // Wrapping in an unchecked exception makes the static initializer fail. The first use
            // of the class then throws ExceptionInInitializerError, and the class stays unusable
            // for the rest of the run.
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    public static final String USER_ICON_GREEN = RESOURCE_PACKAGEPATH + "/user_green.png";
    public static final String USER_ICON_RED = RESOURCE_PACKAGEPATH + "/user_red.png";
    public static final String USER_ICON_CUSTOMER = RESOURCE_PACKAGEPATH + "/user_customer.png";
    public static final String SPLASH_IMG = RESOURCE_PACKAGEPATH + "/splash.png";
    /**
     * Unlike the paths around it, this and COMPANY_LOGO_IMG are bare file names without
     * RESOURCE_PACKAGEPATH in front.
     */
    public static final String IMAGE_NOT_FOUND_ICON = "imagenotfound.png";
    public static final String FILTER_BUTTON_IMG = RESOURCE_PACKAGEPATH + "/filterbutton.png";
    public static final String FILTER_RESET_BUTTON_IMG = RESOURCE_PACKAGEPATH + "/filter_reset_button.png";
    public static final String LABELPRINT_CELL_IMG = RESOURCE_PACKAGEPATH + "/labelprintcell.png";
    public static final String LABELPRINT_CELL_FIRST_IMG = RESOURCE_PACKAGEPATH + "/labelprintcell_first.png";
    public static final String FRAME_LOGO_ICON = RESOURCE_PACKAGEPATH + "/window_icon.png";
    /**
     * Loads the three window icon sizes anew on each call, in the order base, medium, large, and
     * adds each result without checking it. FRAME_LOGO_ICON_MEDIUM and FRAME_LOGO_ICON_LARGE are
     * declared below and are not compile-time constants, because they depend on
     * RESOURCE_PACKAGEPATH. So this method must not be called from a static initializer placed
     * above their declarations, where both would still be null.
     */
    public static List<? extends Image> getFrameIcons() {
        List<Image> ret = new ArrayList<Image>();
        BufferedImage icon = ImageHelper.loadImageAsResource(FRAME_LOGO_ICON);
        ret.add(icon);
        BufferedImage iconMedium = ImageHelper.loadImageAsResource(FRAME_LOGO_ICON_MEDIUM);
        ret.add(iconMedium);
        BufferedImage iconLarge = ImageHelper.loadImageAsResource(FRAME_LOGO_ICON_LARGE);
        ret.add(iconLarge);
        return ret;
    }
    public static final String FRAME_LOGO_ICON_MEDIUM = RESOURCE_PACKAGEPATH + "/window_icon_medium.png";
    public static final String FRAME_LOGO_ICON_LARGE = RESOURCE_PACKAGEPATH + "/window_icon_large.png";
    public static final String INFO_BACKGROUND_IMG = RESOURCE_PACKAGEPATH + "/tree_over_water_Ch_E11.png";
    public static final String INFO_LOGO_IMG = RESOURCE_PACKAGEPATH + "/bradevia2_logo_text_no_slogan.png";
    public static final String TOOLBAR_FETCH_AUCTIONS_IMG = RESOURCE_PACKAGEPATH + "/toolbar_fetch_auctions.png";
    public static final String TOOLBAR_FETCH_AUCTIONS_SMALL_IMG = RESOURCE_PACKAGEPATH + "/toolbar_fetch_auctions_small.png";
    public static final String TOOLBAR_SEND_EMAILS_IMG = RESOURCE_PACKAGEPATH + "/toolbar_send_emails.png";
    public static final String TOOLBAR_GENERATE_ADDRESSES_IMG = RESOURCE_PACKAGEPATH + "/toolbar_generate_addresses.png";
    public static final String TOOLBAR_SET_SHIPPING_DATE_IMG = RESOURCE_PACKAGEPATH + "/toolbar_set_shipping_date.png";
    public static final String TOOLBAR_SET_PAID_DATE_IMG = RESOURCE_PACKAGEPATH + "/toolbar_set_paid_date.png";
    public static final String TOOLBAR_GENERATE_HERMES_CSV_ADDRESSES_IMG = RESOURCE_PACKAGEPATH + "/toolbar_generate_hermes_csv.png";
    public static final String TOOLBAR_CONFIGURATION_IMG = RESOURCE_PACKAGEPATH + "/toolbar_configuration.png";
    public static final String TOOLBAR_DELETE_IMG = RESOURCE_PACKAGEPATH + "/toolbar_delete.png";
    public static final String TOOLBAR_GET_FEEDBACK_IMG = RESOURCE_PACKAGEPATH + "/toolbar_get_feedback.png";
    public static final String TOOLBAR_CHECK_PAYMENT_RECEIVED_IMG = RESOURCE_PACKAGEPATH + "/toolbar_check_payment_received.png";
    public static final String TOOLBAR_LEAVE_FEEDBACK_IMG = RESOURCE_PACKAGEPATH + "/toolbar_leave_feedback.png";
    public static final String TOOLBAR_SEARCH_IMG = RESOURCE_PACKAGEPATH + "/toolbar_search.png";
    public static final String TOOLBAR_INVOICE_IMG = RESOURCE_PACKAGEPATH + "/toolbar_generate_invoice.png";
    public static final String TOOLBAR_PACKINGLIST_IMG = RESOURCE_PACKAGEPATH + "/toolbar_generate_packinglist.png";
    public static final String TOOLBAR_STATISTICS_IMG = RESOURCE_PACKAGEPATH + "/toolbar_statistics.png";
    public static final String TOOLBAR_GENERATE_IMG = RESOURCE_PACKAGEPATH + "/toolbar_generate.png";
    public static final String TOOLBAR_UNDO_IMG = RESOURCE_PACKAGEPATH + "/toolbar_undo.png";
    public static final String TOOLBAR_REDO_IMG = RESOURCE_PACKAGEPATH + "/toolbar_redo.png";
    public static final String SETTINGS_EMAIL_IMG = RESOURCE_PACKAGEPATH + "/settings_email.png";
    public static final String SETTINGS_BACKUPS_IMG = RESOURCE_PACKAGEPATH + "/settings_backups.png";
    public static final String SETTINGS_EMAILTEXTS_IMG = RESOURCE_PACKAGEPATH + "/settings_emailtexts.png";
    public static final String SETTINGS_AGENT_IMG = RESOURCE_PACKAGEPATH + "/settings_agent.png";
    public static final String SETTINGS_ORDER_STATES_IMG = RESOURCE_PACKAGEPATH + "/settings_order_states.png";
    public static final String SETTINGS_EBAY_IMG = RESOURCE_PACKAGEPATH + "/settings_ebay.png";
    public static final String SETTINGS_INVOICES_IMG = RESOURCE_PACKAGEPATH + "/settings_invoices.png";
    public static final String SETTINGS_INVOICE_TEMPLATES_IMG = RESOURCE_PACKAGEPATH + "/settings_invoice_templates.png";
    public static final String SETTINGS_COMMISSION_IMG = RESOURCE_PACKAGEPATH + "/settings_commission.png";
    public static final String SETTINGS_FEEDBACK_IMG = RESOURCE_PACKAGEPATH + "/settings_feedback.png";
    public static final String SETTINGS_FETCH_AUCTIONS_IMG = RESOURCE_PACKAGEPATH + "/settings_fetch_auctions.png";
    public static final String SETTINGS_PAYPAL_IMG = RESOURCE_PACKAGEPATH + "/settings_paypal.png";
    public static final String SETTINGS_TAX_IMG = RESOURCE_PACKAGEPATH + "/settings_tax.png";
    public static final String SETTINGS_BRADEVIA_IMG = RESOURCE_PACKAGEPATH + "/settings_bradevia.png";
    public static final String SETTINGS_PERSONAL_IMG = RESOURCE_PACKAGEPATH + "/settings_personal.png";
    public static final String SETTINGS_DOCUMENT_TEMPLATES_IMG = RESOURCE_PACKAGEPATH + "/settings_document_templates.png";
    public static final String SETTINGS_VISUALS_IMG = RESOURCE_PACKAGEPATH + "/settings_visuals.png";
    public static final String COMPANY_LOGO_IMG = "companylogo.jpg";
    public static final String DELETE_ICON_SMALL = RESOURCE_PACKAGEPATH + "/delete_icon_small.png";
    /**
     * Private, and read only by the static block that registers the wizard sidebar image. It is
     * declared above that block, so it is already set when the block runs.
     */
    private static final String WIZARD_BACKGROUND_IMG = RESOURCE_PACKAGEPATH + "/wizard_background.png";
    public static final String VIEW_FEEDBACK_IMG = RESOURCE_PACKAGEPATH + "/view_feedback.png";
    public static final String REMOVE_LINE_LINK_ACTION = RESOURCE_PACKAGEPATH + "/remove_line_link_action.gif";
    public static final String ADD_LINE_LINK_ACTION = RESOURCE_PACKAGEPATH + "/add_line_link_action.gif";
    public static final String ORDER_STATE_ACTION_NEW_BEFORE = RESOURCE_PACKAGEPATH + "/orderstate_new_before.png";
    public static final String ORDER_STATE_ACTION_NEW_AFTER = RESOURCE_PACKAGEPATH + "/orderstate_new_after.png";
    public static final String ORDER_STATE_ACTION_MOVE_UP =  RESOURCE_PACKAGEPATH + "/orderstate_move_up.png";
    public static final String ORDER_STATE_ACTION_MOVE_DOWN =  RESOURCE_PACKAGEPATH + "/orderstate_move_down.png";
    public static final String INTERNATIONAL_SHIPPING_ATTENTION_IMG = RESOURCE_PACKAGEPATH + "/international_shipping_attention.png";
    public static final String AUCTION_STATE_ACTION_DELETE = RESOURCE_PACKAGEPATH + "/orderstate_delete.png";
    /**
     * The DataFlavor(Class, String) constructor treats the second argument as the
     * human-presentable name. The MIME type is the serialized-object type for Object, and
     * DataFlavor equality compares MIME type and representation class, not this name.
     */
    public static final DataFlavor ORDER_DATA_FLAVOR = new DataFlavor(Object.class, "X-Bradevia/Order; class=<de.bradevia.model.Order>;");
    /**
     * Public and mutable. The block below puts in three site-to-country pairs, and a HashMap gives
     * no fixed iteration order over them.
     */
    public static Map<SiteCodeType, CountryCodeType> AVAILABLE_EBAY_SITES = new HashMap<SiteCodeType, CountryCodeType>();
    static {
        AVAILABLE_EBAY_SITES.put(SiteCodeType.GERMANY, CountryCodeType.DE);
        AVAILABLE_EBAY_SITES.put(SiteCodeType.AUSTRIA, CountryCodeType.AT);
        AVAILABLE_EBAY_SITES.put(SiteCodeType.SWITZERLAND, CountryCodeType.CH);
    }
    // Newest date first
    public static final Comparator<Date> DATE_COMPARATOR_DESCENDING = new Comparator<Date>(){
        @Override
        public int compare(final Date d1, final Date d2) {
            // Passes the arguments in swapped order, which reverses whatever order
            // Nulltoolkit.compare defines.
            return Nulltoolkit.compare(d2,d1);
        }
        
    };
    public static final String LOGNAME_EBAY_LOG = "EbayLog";
    public static final String LOGNAME_PAYPAL_LOG = "PaypalLog";
    public static final String LOGNAME_SYSTEM_LOG = "SystemLog";
    public static final String LOGNAME_SYSTEMLOGFILE_LOG = "SystemLogFile";
    /**
     * Derived from the canonical class name at class load, so renaming or moving OrderTable
     * changes this string. The same holds for USER_TABLE_NAME and for ORDER_STATES_TABLE_NAME,
     * which adds ".Table" to the OrderStatePanel name.
     */
    public static final String MAIN_TABLE_NAME = OrderTable.class.getCanonicalName();
    public static final String USER_TABLE_NAME = UserTreeTable.class.getCanonicalName();
    public static final String ORDER_STATES_TABLE_NAME = OrderStatePanel.class.getCanonicalName() + "." + "Table";
    public static final String BRADEVIA_NAME = "Bradevia";
    /**
     * Resolved to an absolute path once, at class load, so later changes to java.io.tmpdir are not
     * seen.
     */
    public static final String TEMPDIR = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
    public static final Color COLOR_BRADEVIA_RED = new Color(168, 27, 17);
    public static final FileFilter FILE_FILTER_IMAGES = new FileFilter() {
        @Override
        public boolean accept(final File f) {
            // Lowercasing first makes the suffix check case-insensitive, so "PHOTO.JPG" passes.
            // Directories are accepted whatever their name, so they stay listed in the chooser.
            final String n = f.getName().toLowerCase();
            return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".png") || f.isDirectory();
        }
        @Override
        public String getDescription() {
            return "Bilder";
        }
    };
    static {
        // Runs after WIZARD_BACKGROUND_IMG has its value because it comes later in the class. The
        // loaded image is stored in UIManager's defaults under the wizard.sidebar.image key.
        UIManager.put("wizard.sidebar.image", ImageHelper.loadImageAsResource(WIZARD_BACKGROUND_IMG));
    }
    /**
     * Public and not final: the block below assigns them once at class load, but other code can
     * reassign them later.
     */
    public static URI ACCEPT_URL;
    public static URI REJECT_URL;
    public static URI PRIVACY_POLICY_URL;
    static {
        try {
            ACCEPT_URL = new URI("https://secure.vendor.example/app2/accept.php");
            REJECT_URL = new URI("https://secure.vendor.example/app2/reject.php");
            PRIVACY_POLICY_URL = new URI("https://secure.vendor.example/app2/privacy.php");
        } catch (URISyntaxException e) {
            // As with the homepage block, a parse failure ends class initialization with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
