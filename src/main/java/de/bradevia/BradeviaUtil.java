/*
 * Collects static helpers for an eBay sales tool: filling text templates with order, buyer and
 * bank data, building eBay URLs, opening URLs in a browser, and assorted Swing, file and dialog
 * utilities. The invoice path starts in replaceTemplateParameters for an order. It picks a column
 * set and fills a string matrix per article, then sizes the columns with determineSizesForColumns
 * and writes header, rows and totals through the append helpers. The message then goes to
 * replaceOrderParameters and replaceBankParameters. Placeholders are matched literally through
 * escape. The class keeps no mutable state: its fields are a logger plus constant strings and
 * arrays that are only read.
 */
package de.bradevia;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.BankInformation;
import de.bradevia.config.EbayUser;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.gui.FlipFrame;
import de.bradevia.gui.MainView;
import de.bradevia.gui.UserAbort;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.window.BugfixFileChooser;
import net.jakobmagiera.gui.window.DirChooser;
import net.jakobmagiera.lang.functional.Function1;
import net.jakobmagiera.lang.functional.Procedure2;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.util.Nulltoolkit;
import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.action.OpenBrowserAction;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.renderer.StringValue;

public class BradeviaUtil {
    
    private static final String BACKSLASH = "\\";

    private static final Log log = LogFactory.getLog(BradeviaUtil.class);

    /**
     * appendLine repeats this once per character of the total column width to draw separator rows,
     * and appendHeaders can use it to mask header text.
     */
    private static final String DASH_STRING = "-";

    private static final String SPACE_STRING = " ";

    private static final String COMMA_SEPARATOR = ", ";

    /**
     * Header row for the article table when some article has an amount above 1. Each header's
     * length is the column's minimum width, so the spaces in " Gesamt " make the last column at
     * least 8 wide. The order of entries must match the order in which replaceTemplateParameters
     * fills each row.
     */
    private static final String[] EMAILBILL_COLUMNS = {"Artikel","Menge","Artikelnummer", "Einzelpreis", " Gesamt "};

    /**
     * Used when no article has an amount above 1: quantity and unit price are dropped, leaving
     * name, number and one price column.
     */
    private static final String[] EMAILBILL_COLUMNS_SMALL = {"Artikel","Artikelnummer", " Preis "};

    /**
     * Variant of EMAILBILL_COLUMNS with a tax-rate column between article number and unit price,
     * chosen when individual tax rates are shown.
     */
    private static final String[] EMAILBILL_COLUMNS_TAX = {"Artikel","Menge","Artikelnummer", "USt", "Einzelpreis", " Gesamt "};

    /**
     * Small layout plus a tax-rate column before the price, for single-quantity orders that show
     * individual tax rates.
     */
    private static final String[] EMAILBILL_COLUMNS_SMALL_TAX = {"Artikel","Artikelnummer","USt", " Preis "};

    /**
     * Fills widths with each header's length as the column minimum. It fills alignments with LEFT
     * for the first column, RIGHT for the last two and CENTER for the rest. Both arrays must be at
     * least columns.length long. For the five EMAILBILL_COLUMNS this gives LEFT, CENTER, CENTER,
     * RIGHT, RIGHT; for the three small columns it gives LEFT, RIGHT, RIGHT, so the article number
     * is right-aligned too. The i == 0 test comes first, so column 0 stays LEFT even in a
     * two-column table.
     */
    private static void initDefaults(final String[] columns, final int[] widths, final int[] alignments) {
        for (int i = 0; i < columns.length; i++) {
            widths[i] = columns[i].length();
            alignments[i] = SwingConstants.CENTER;
            if (i == 0){
                alignments[i] = SwingConstants.LEFT;
            } else if (i >= columns.length - 2){
                alignments[i] = SwingConstants.RIGHT;
            }
            
        }
    }

    /**
     * Fills a template for an agent customer. Bank placeholders come first, from the customer's
     * own bank data; then the name and the from/to dates follow, in the default locale's date
     * format. The name goes through Matcher.quoteReplacement, so '$' and backslashes in it stay
     * literal.
     */
    public static String replaceTemplateParameters(final String message, final AgentCustomer customer, final Date from, final Date to) {
        return replaceBankParameters(message, customer.getBankInformation())
            .replaceAll(escape("[acname]"), Matcher.quoteReplacement(customer.getAddress().getName()))
            .replaceAll(escape("[acfromdate]"), DateFormat.getDateInstance().format(from))
            .replaceAll(escape("[actodate]"), DateFormat.getDateInstance().format(to))
        ;
    }

    /**
     * Returns the value followed by the configured currency symbol.
     *
     * Only if no currency symbol is configured, monetaryValue.toCurrencyString() is used.
     */
    private static String toCurrencyString(final MonetaryValue monetaryValue, final BradeviaConfiguration config) {
        final String currencySymbol = config.getCurrencySymbol();
        if (StringUtils.isEmpty(currencySymbol)) {
            return monetaryValue.toCurrencyString();
        }

        // The value's toString is joined to the symbol by a single space: a value printing as
        // 12,50 with symbol "EUR" yields "12,50 EUR".
        final StringBuilder sb = new StringBuilder(monetaryValue.toString());
        sb.append(" ");
        sb.append(currencySymbol);
        return sb.toString();
    }

    /**
     * A path that already exists passes, even if it is a regular file. Otherwise mkdirs creates it
     * together with any missing parents, and a false result raises a RuntimeException carrying the
     * localized message and the absolute path.
     */
    public static void maybeCreateDir(final File dir) {
        if ( !dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException(MessageFormat.format(ResourceProvider
                    .instance().getText("TEXT_Could_not_create_dir"),
                    dir.getAbsolutePath()));
        }
    }

    /**
     * Builds the resource key from the enum's simple class name and the lower-cased constant name;
     * for an enum class named Color and name "RED" the key is "TEXT_enum.Color.red". The enum
     * constant itself is never looked up, so name is used only as text.
     */
    public static <T extends Enum<T>> String toStringEnum(final Class<T> enumClass, final String name) {
        return ResourceProvider.instance().getText("TEXT_enum." + enumClass.getSimpleName() + "." + name.toLowerCase());
    }

    public static String replaceTemplateParameters(final String message, final Order order, final BradeviaConfiguration config) {
        final StringBuilder tableStringBuilder =new StringBuilder();
        boolean moreThanOneArticle = false;
        // The flag ends true as soon as an article with an amount above 1 is found, and the loop
        // stops there; otherwise the last assignment leaves it false. An empty article list also
        // leaves it false.
        for (final PurchasedArticle article : order.getArticles()) {
            moreThanOneArticle = article.getAmount() > 1;
            if (moreThanOneArticle){
                break;
            }
        }

        // Decides per order whether a tax-rate column is added and whether the tax line below
        // shows the rate-free label or the configured flat rate.
        final boolean showIndividualTaxrates = config.getInvoiceConfiguration().getShowIndividualTaxrates(order);

        // The two flags give four layouts. The array chosen here fixes the row length, the
        // alignments and the header text.
        String[] columns;
        if (moreThanOneArticle) {
            columns = EMAILBILL_COLUMNS;
            if (showIndividualTaxrates) {
                columns = EMAILBILL_COLUMNS_TAX;
            }
        } else {
            columns = EMAILBILL_COLUMNS_SMALL;
            if (showIndividualTaxrates) {
                columns = EMAILBILL_COLUMNS_SMALL_TAX;
            }
        }
        // minimums starts as the header lengths and is widened later by the cell contents.
        final int[] minimums = new int[columns.length];
        final int[] alignments = new int[columns.length];
        initDefaults(columns, minimums, alignments);

        // One row per article, one cell per column. Cells are filled in the same order as the
        // chosen header array: name, amount if shown, number, tax rate if shown, unit price if
        // shown, line total. Each optional cell is guarded by the same flag that picked the column
        // set, so every row gets exactly columns.length entries.
        final String[][] articleStrings = new String[order.getArticles().size()][columns.length];
        int articleIndex = 0;
        for (final PurchasedArticle article : order.getArticles()) {
            int index = 0;
            articleStrings[articleIndex][index++] = article.getArticleInformation().getName();
            if (moreThanOneArticle) {
                articleStrings[articleIndex][index++] = Integer.toString(article.getAmount());
            }
            articleStrings[articleIndex][index++] = article.getArticleInformation().getNumber();
            if (showIndividualTaxrates) {
                articleStrings[articleIndex][index++] = article.getTaxrate().toString();
            }
            if (moreThanOneArticle) {
                articleStrings[articleIndex][index++] = toCurrencyString(article.getSoldPrice(), config);
            }
            articleStrings[articleIndex][index++] = toCurrencyString(article.getTotal(), config);
            articleIndex++;
        }

        // Table layout: header row, dashed line, article rows, dashed line, shipping row, dashed
        // line, optional tax block closed by a dashed line, and the invoice total. Every row uses
        // the same sizes, so the columns line up in a monospaced font.
        final int[] sizes = determineSizesForColumns(articleStrings, minimums);
        appendHeaders(tableStringBuilder, sizes, false, alignments, columns);
        appendLine(tableStringBuilder, sizes);
        appendArticles(tableStringBuilder, articleStrings, sizes, alignments, columns);
        appendLine(tableStringBuilder, sizes);
        appendBeginEnd(tableStringBuilder, "Versand:", toCurrencyString(order.getShippingInformation().getPrice(), config), sizes, alignments);
        appendLine(tableStringBuilder, sizes);

        // With tax included, three extra rows show the gross total, the contained tax and the net
        // total, where net is order total minus tax total. For example, a total of 119.00 with tax
        // 19.00 prints 100.00 as net. Without individual rates, the tax label carries the
        // configured rate formatted as a percentage, e.g. 0.19 as "19%" in the default locale.
        if (config.getInvoiceConfiguration().getIncludeTaxOnInvoices()) {
            appendBeginEnd(tableStringBuilder, "Summe (Brutto):", toCurrencyString(order.getTotal(), config), sizes, alignments);
            if (showIndividualTaxrates) {
                appendBeginEnd(tableStringBuilder, "enthaltene Mwst.:", toCurrencyString(order.getTaxTotal(), config), sizes, alignments);
            } else {
                appendBeginEnd(tableStringBuilder, MessageFormat.format("enthaltene Mwst. {0}:", NumberFormat.getPercentInstance().format(config.getInvoiceConfiguration().getTaxrate())), toCurrencyString(order.getTaxTotal(), config), sizes, alignments);
            }
            appendBeginEnd(tableStringBuilder, "Summe (Netto):", toCurrencyString(MonetaryValue.subtract(order.getTotal(), order.getTaxTotal()), config), sizes, alignments);
            appendLine(tableStringBuilder, sizes);
        }

        // This repeats order.getTotal(), so with tax included the gross sum and the invoice amount
        // show the same value.
        appendBeginEnd(tableStringBuilder, "Rechnungsbetrag:", toCurrencyString(order.getTotal(), config), sizes, alignments);

        // Order and bank placeholders are replaced first and the table is inserted last. The table
        // text goes through escapeReplacement because its currency strings may contain '$'.
        return replaceOrderParameters(message, order, config).replaceAll(escape("[emailbill]"), escapeReplacement(tableStringBuilder
                .toString()));
    }
    
    /**
     * Replaces order and buyer placeholders in a chain, then bank placeholders. The bank data
     * comes from the seller's user configuration, not the buyer. Single-valued placeholders such
     * as [solddate], [articleurl] and [articleprice] take the first element of their collection,
     * so an empty date, number or price collection makes iterator().next() throw
     * NoSuchElementException. Shipping and paid dates become empty strings when null; the paid
     * date includes the time, the shipping date only the date.
     */
    private static String replaceOrderParameters(final String message, final Order order, final BradeviaConfiguration config) {
        final BankInformation bankInformation = config.getUserConfiguration().getBankinformation();
        // Each placeholder includes its closing bracket and is quoted by escape, so
        // "[articleprice]" does not match inside "[articlepricenocur]" and both can appear in one
        // template.
        return replaceBankParameters(
                message
               .replaceAll(escape("[articlename]"), escapeReplacement(StringUtils.join(order.getArticlename(), COMMA_SEPARATOR)))
               .replaceAll(escape("[articlenum]"), StringUtils.join(order.getArticlenumber(), COMMA_SEPARATOR))
               .replaceAll(escape("[bname]"), escapeReplacement(order.getBuyer().getAddress().getName()))
               .replaceAll(escape("[bebayname]"), escapeReplacement(order.getBuyer().getEbayName()))
               .replaceAll(escape("[bemail]"), order.getBuyer().getEmailAddress().getValue())
               .replaceAll(escape("[saddress]"), escapeReplacement(order.getBuyer().getShippingAddress().getLetterString(config.getUserConfiguration().getAddress().getCountryCode())))
               .replaceAll(escape("[solddate]"), DateFormat.getDateInstance().format(order.getDateOfPurchase().iterator().next()))
               .replaceAll(escape("[articleurl]"), getEbayAuctionUrl(order.getArticlenumber().iterator().next(), config))
               .replaceAll(escape("[total]"), toCurrencyString(order.getTotal(), config))
               .replaceAll(escape("[bemail]"), order.getBuyer().getEmailAddress().toString())
               .replaceAll(escape("[shippeddate]"), order.getShippingDate() != null ? DateFormat.getDateInstance().format(order.getShippingDate()) : "")
               .replaceAll(escape("[paiddate]"), order.getPaidDate() != null ? DateFormat.getDateTimeInstance().format(order.getPaidDate()) : "")
               .replaceAll(escape("[articleprice]"), toCurrencyString(order.getSoldPrice().iterator().next(), config))
               .replaceAll(escape("[articlepricenocur]"), order.getSoldPrice().iterator().next().toString())
               , bankInformation);
    }

    /**
     * Replaces the six bank placeholders with the given account data. Only the account holder goes
     * through Matcher.quoteReplacement, which keeps '$' and backslashes in that value literal.
     */
    private static String replaceBankParameters(final String message, final BankInformation bankInformation) {
        return message
            .replaceAll(escape("[bankname]"), bankInformation.getBankname())
            .replaceAll(escape("[blz]"), bankInformation.getBlz())
            .replaceAll(escape("[konto]"), bankInformation.getAccountnumber())
            .replaceAll(escape("[actholder]"), Matcher.quoteReplacement(bankInformation.getAccountholder()))
            .replaceAll(escape("[bic]"), bankInformation.getBic())
            .replaceAll(escape("[iban]"), bankInformation.getIban());
    }

    /**
     * Writes a summary row across the table: the label in the first column, the amount in the
     * last, and blank cells of each column's width in between, each aligned by its column's rule.
     * The label is therefore left-aligned and the amount right-aligned. A label wider than the
     * first column gets no padding and pushes the rest of the row to the right.
     */
    private static void appendBeginEnd(final StringBuilder builder, final String begin, final String end, final int[] sizes, final int[] alignments) {
        for (int i = 0; i < sizes.length; i++) {
            String value = createEmptyString(sizes[i]);
            if (i == 0) {
                value = begin;
            } else if (i == sizes.length - 1) {
                value = end;
            }

            appendColumnValue(builder, value, sizes[i], alignments[i]);
        }

        builder.append(BradeviaConstants.NEWLINE);
    }

    /**
     * Writes each article row cell by cell, padded to the column width and aligned by the column
     * rule. Each row of articleStrings must have at least columns.length cells.
     */
    private static void appendArticles(final StringBuilder builder, final String[][] articleStrings, final int[] sizes, final int[] alignments, final String[] columns) {
        for (final String[] article : articleStrings) {
            for (int i = 0; i < columns.length; i++) {
                appendColumnValue(builder, article[i], sizes[i], alignments[i]);
            }

            builder.append(BradeviaConstants.NEWLINE);
        }
    }

    /**
     * Pads value with spaces up to minSize. LEFT puts all padding after the value, RIGHT puts it
     * all before, and any other alignment splits it with the smaller half before; e.g. "Menge" (5)
     * in a width of 8 gets 1 space before and 2 after. A value longer than minSize gives negative
     * padding, which createEmptyString turns into no spaces, so the value is written whole and the
     * row grows.
     */
    private static void appendColumnValue(final StringBuilder builder, final String value, final int minSize, final int alignment) {
        final int wantedSize = minSize - value.length();
        if (alignment == SwingConstants.LEFT) {
            builder.append(value);
            builder.append(createEmptyString(wantedSize));
        } else if (alignment == SwingConstants.RIGHT) {
            builder.append(createEmptyString(wantedSize));
            builder.append(value);
        } else {
            final int beforeSize = wantedSize / 2;
            final int afterSize = wantedSize - beforeSize;
            builder.append(createEmptyString(beforeSize));
            builder.append(value);
            builder.append(createEmptyString(afterSize));
        }
    }

    /**
     * Returns spaceNum spaces; zero or a negative count yields an empty string because the loop
     * body never runs.
     */
    private static String createEmptyString(final int spaceNum) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < spaceNum; i++) {
            builder.append(SPACE_STRING);
        }
        return builder.toString();
    }

    /**
     * Draws a dashed line as long as the sum of all column widths, which matches the width of a
     * row whose cells all fit.
     */
    private static void appendLine(final StringBuilder builder, final int[] sizes) {
        for (final int length : sizes) {
            for (int i = 0; i < length; i++) {
                builder.append(DASH_STRING);
            }
        }

        builder.append(BradeviaConstants.NEWLINE);
    }

    /**
     * With replaceValues true, every character of a header becomes a dash, giving an underline the
     * length of the header. The invoice path passes false and writes the header text itself.
     */
    private static void appendHeaders(final StringBuilder builder, final int[] sizes, final boolean replaceValues, final int[] alignments, final String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            String value = columns[i];
            if (replaceValues) {
                value = value.replaceAll(".", DASH_STRING);
            }

            appendColumnValue(builder, value, sizes[i], alignments[i]);
        }

        builder.append(BradeviaConstants.NEWLINE);
    }

    /**
     * Starts from a copy of the minimums, so the caller's array is untouched, and widens each
     * column to its longest cell. It then adds 1 to every column, so each cell gets at least one
     * space of padding. E.g. header "Artikel" (7) with names "Buch" and "Kaffeemaschine" (14)
     * gives 15. Rows may not have more cells than mininums has entries.
     */
    private static int[] determineSizesForColumns(final String[][] input, final int[] mininums) {
        final int[] result = new int[mininums.length];
        System.arraycopy(mininums, 0, result, 0, mininums.length);

        for (final String[] item : input) {
            for (int i = 0; i < item.length; i++) {
                result[i] = Math.max(result[i], item[i].length());
            }
        }

        for (int i = 0; i < result.length; i++) {
            result[i] += 1;
        }

        return result;
    }

    /**
     * Quotes the placeholder so that brackets and any other regex characters in it match literally
     * in replaceAll.
     */
    private static String escape(final String s) {
        return Pattern.quote(s);
    }

    /**
     * replaceAll treats '$' in a replacement as a group reference, so each '$' gets a backslash in
     * front to make it literal. Example: "5 $"
     * becomes "5 \$", which replaceAll writes back as "5 $".
     */
    private static String escapeReplacement(final String s) {
        final char[] charArray = s.toCharArray();
        final StringBuilder stringBuilder = new StringBuilder();
        for (final char c : charArray) {
            if ('$' == c) {
                stringBuilder.append(BACKSLASH);
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    /**
     * The system property, when set, replaces the built URL entirely. Otherwise the host is chosen
     * by the sandbox switch and ends with the suffix from getCountrySuffix; e.g. suffix "de" gives
     * signin.ebay.de.
     */
    public final static String getEbaySigninUrl(final BradeviaConfiguration config) {
        if (System.getProperty("bradevia.ebay.signinUrl") != null) {
            return System.getProperty("bradevia.ebay.signinUrl");
        }
        final String ebaySite = getCountrySuffix(config);
        if (BradeviaConstants.USE_SANDBOX) {
            return "https://signin.sandbox.ebay." + ebaySite + "/ws/eBayISAPI.dll?SignIn";
        } else {
            return "https://signin.ebay." + ebaySite + "/ws/eBayISAPI.dll?SignIn";
        }
    }

    /**
     * The article number is URL-encoded as ISO-8859-1 before being appended as the item parameter.
     * Every Java platform must support that charset, so the wrapped UnsupportedEncodingException
     * is not expected in practice. Sandbox and live URLs differ only in the host name.
     */
    public final static String getEbayAuctionUrl(final String articleNumber, final BradeviaConfiguration config) {
        final String ebaySite = getCountrySuffix(config);
        try {
            final String itemNumber = URLEncoder.encode(articleNumber, "ISO-8859-1");
            if (BradeviaConstants.USE_SANDBOX) {
                return "http://cgi.sandbox.ebay." + ebaySite + "/ws/eBayISAPI.dll?ViewItem&item=" + itemNumber;
            }else{
                return "http://cgi.ebay." + ebaySite + "/ws/eBayISAPI.dll?ViewItem&item=" + itemNumber;
            }
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other URL builders here, this one does not consult the sandbox switch and always
     * points at the live community host.
     */
    public final static String getEbaySystemAnnouncementsUrl(final BradeviaConfiguration config) {
        final String ebaySite = getCountrySuffix(config);
        return "http://community.ebay." + ebaySite + "/communitynews/search/listCategory/8";
    }

    /**
     * Looks up the configured site in AVAILABLE_EBAY_SITES and lower-cases the entry's toString to
     * form the domain ending used by every URL builder in this class.
     */
    private static String getCountrySuffix(final BradeviaConfiguration config) {
        return BradeviaConstants.AVAILABLE_EBAY_SITES.get(config.getEbaySite()).toString().toLowerCase();
    }

    /**
     * Requests up to 100 feedback entries for the user, on the sandbox or live host depending on
     * the sandbox switch.
     */
    public static String getFeedbackUrl(final EbayUser user, final BradeviaConfiguration config) {
        final String ebaySite = getCountrySuffix(config);
        if (BradeviaConstants.USE_SANDBOX) {
            return "http://feedback.sandbox.ebay." + ebaySite + "/ws/eBayISAPI.dll?ViewFeedback&items=100&userid=" + user.getUsername();
        } else {
            return "http://feedback.ebay." + ebaySite + "/ws/eBayISAPI.dll?ViewFeedback&items=100&userid=" + user.getUsername();
        }
    }

    /**
     * Lets a running task stop once its thread has been interrupted, by throwing UserAbort with
     * the given description. isInterrupted does not clear the flag, so later checks on the same
     * thread throw again.
     */
    public static void maybeCancel(final String operationDescription) {
        if (Thread.currentThread().isInterrupted()){
            throw new UserAbort(operationDescription);
        }
    }

    /**
     * Converts every string before opening anything, so one malformed URL aborts the whole call
     * with a RuntimeException. Calling this with no arguments reaches the IllegalArgumentException
     * in the private overload.
     */
    public static void openInBrowser(final String ... urls) {
        final URL[] buildUrls = new URL[urls.length];
        try {
            for (int i = 0; i < urls.length; i++) {
                buildUrls[i] = new URL(urls[i]);
            }

        } catch (final MalformedURLException e) {
            throw new RuntimeException(e);
        }

        openInBrowser(true, buildUrls);
    }

    /**
     * Same as the String form without the conversion step; the availability check is on.
     */
    public static void openInBrowser(final URL ... urls) {
        openInBrowser(true, urls);
    }

    /**
     * Opens the first URL that passes the check and returns, so the later URLs act only as
     * fallbacks. A URL is skipped when fetching its headers throws IOException, or when any header
     * value contains "404 not found" in any case with whitespace between the words. If every URL
     * is skipped, the method calls itself with checking off, which opens the first URL unchecked.
     * At most one URL is opened per call.
     */
    private static void openInBrowser(final boolean checkAvailability, final URL ... urls) {
        if (urls.length == 0) {
            throw new IllegalArgumentException("Keine URL angegeben");
        }

        try {
            for (final URL url : urls) {
                LogFactory.getLog(BradeviaUtil.class).debug("trying to open URL " + url);
                if (checkAvailability) {
                    boolean pageNotFound = false;
                    // Starts empty so that after an IOException the header scan below has nothing
                    // to check and the pageNotFound flag already set decides.
                    Map<String, List<String>> headers = new HashMap<String, List<String>>();
                    try {
                        headers = url.openConnection().getHeaderFields();
                    } catch (final IOException e) {    //NOPMD
                        LogFactory.getLog(BradeviaUtil.class).error(e);
                        pageNotFound = true;
                    }

                    // The inner break leaves only the current header's values; the outer check
                    // then stops scanning the remaining headers once a match has been found.
                    for (final List<String> headerCollection : headers.values()) {
                        for (final String headerString : headerCollection) {
                            if (headerString.toLowerCase().matches(".*404\\s+not\\s+found.*")) {
                                pageNotFound = true;
                                break;
                            }
                        }
                        
                        if (pageNotFound) {
                            break;
                        }
                    }

                    if (pageNotFound) {
                        LogFactory.getLog(BradeviaUtil.class).warn("URL " + url + " konnte nicht gefunden werden (HTTP Fehler: 404)");
                        continue;
                    }
                }

                // Prefers the Desktop API. If it is unavailable, lacks BROWSE, or browse throws
                // IOException, the flag turns false and SwingX's OpenBrowserAction is run directly
                // with a synthetic event.
                boolean desktopSupported = Desktop.isDesktopSupported();
                if (desktopSupported) {
                    LogFactory.getLog(BradeviaUtil.class).debug("Desktop is supported");
                    if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        LogFactory.getLog(BradeviaUtil.class).debug("BROWSE is supported");
                        try {
                            Desktop.getDesktop().browse(url.toURI());
                        } catch (final IOException e) {
                            LogFactory.getLog(BradeviaUtil.class).error(e);
                            desktopSupported = false;
                        }
                    } else {
                        desktopSupported = false;
                    }
                }

                if (!desktopSupported) {
                    LogFactory.getLog(BradeviaUtil.class).debug("Desktop not supported, using  OpenBrowserAction");
                    final AbstractAction action = new OpenBrowserAction(url);
                    action.actionPerformed(new ActionEvent(url, ActionEvent.ACTION_PERFORMED, "browse"));
                }

                return;
            }
        } catch (final URISyntaxException e) {
            throw new RuntimeException(e);
        }

        openInBrowser(false, urls);
    }

    /**
     * Builds a horizontal gradient from white to the component's background colour. The background
     * is read once here, so a later change of the component's background is not reflected.
     */
    public static Painter getHorizontalGradientPainter(final Component component) {
        final MattePainter painter = new MattePainter(new GradientPaint(new Point(0, 0), Color.WHITE, new Point(10, 0),
                component.getBackground()));
        painter.setPaintStretched(true);
        return painter;
    }

    /**
     * Vertical counterpart: the gradient runs along y from white to the component's background,
     * read at creation time.
     */
    public static Painter createVerticalGradientPainter(final Component component) {
        final MattePainter painter = new MattePainter(new GradientPaint(new Point(0, 0), Color.WHITE, new Point(0, 10),
                component.getBackground()));
        painter.setPaintStretched(true);
        return painter;
    }

    /**
     * Runs the task at once when already on the event dispatch thread. From any other thread it is
     * queued with invokeLater and the caller continues without waiting, so the task may not have
     * run yet when this returns.
     */
    public static void invokeOnEDT(final Runnable doRun) {
        if ( ! SwingUtilities.isEventDispatchThread()) {
            LogFactory.getLog(BradeviaUtil.class).debug("switching to EDT: invoking " + doRun);
            SwingUtilities.invokeLater(doRun);
        } else {
            doRun.run();
        }
    }

    /**
     * Stores the window state in the configuration. For a maximized Frame only the flag is saved,
     * so the stored size stays the last non-maximized one. In every other case the flag is cleared
     * and the current size is saved, and windows that are not Frames are never recorded as
     * maximized.
     */
    public static void setWindowState(final Window window, final BradeviaConfiguration config) {
        if (window instanceof Frame) {
            final Frame frame = (Frame) window;
            if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) {
                config.setWindowMaximized(window, true);
            }else{
                config.setWindowMaximized(window, false);
                config.setWindowSize(window, window.getSize());
            }
        }else{
            config.setWindowMaximized(window, false);
            config.setWindowSize(window, window.getSize());
        }
    }

    /**
     * Inverse of setWindowState: a Frame flagged as maximized is maximized again without its size
     * being set, while other frames and all non-Frame windows get the stored size.
     */
    public static void restoreWindowState(final Window window, final BradeviaConfiguration config) {
        if (window instanceof Frame) {
            if (config.isWindowMaximized(window)) {
                ((Frame)window).setExtendedState(Frame.MAXIMIZED_BOTH);
            }else{
                window.setSize(config.getWindowSize(window));
            }
        }else{
            window.setSize(config.getWindowSize(window));
        }
    }

    /**
     * Markers are found with indexOf, so they match as literal text.
     * The loop ends when no start marker remains or no end marker follows it. Example: "a<x>b"
     * with "<" and ">" yields ["<x>"].
     */
    public static Collection<String> extractMatches(String input, final String startMarker, final String endMarker) {
        final Collection<String> matches = new ArrayList<String>();
        
        while (true) {
            final int startIndex = input.indexOf(startMarker);
            // endIndex is one past the position of the end marker's first character. With "a<x>b",
            // startIndex is 1 and searchOffset 3; ">" is found at offset 1 of "x>b", so endIndex
            // is 4. When no end marker is found, indexOf gives -1 and endIndex equals searchOffset
            // - 1, which the check below treats as the stop case.
            final int searchOffset = startIndex + startMarker.length() + 1;
            final int endIndex = input.substring(startIndex + startMarker.length()).indexOf(endMarker) + searchOffset;
            if (startIndex == -1 || endIndex == searchOffset - 1) {
                return matches;
            }
            matches.add(input.substring(startIndex, endIndex));
            // endIndex - 1 is the end marker's position in the current input, so the next search
            // starts right after the whole end marker; with "a<x>b" the rest is "b".
            input = input.substring(endIndex - 1 + endMarker.length());
        }
    }

    /**
     * Starts in the last image directory if it still exists, otherwise in the global image
     * directory. On approval the chooser's current directory is remembered, and a file outside the
     * image directory is copied into it. The returned File is still the one originally selected,
     * not the copy. Cancelling returns null, and a failed copy raises a RuntimeException.
     */
    public static File chooseImageFile(final GlobalConfiguration globalConfig, final BradeviaConfiguration userConfig, final Component parent) {
        File lastImageDir = userConfig.getLastImageDir();
        if (lastImageDir == null || !lastImageDir.exists()) {
            lastImageDir = globalConfig.getImageDir();
        }

        final JFileChooser fc = new BugfixFileChooser(lastImageDir);
        fc.setFileFilter(BradeviaConstants.FILE_FILTER_IMAGES);

        if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(parent)) {
            final File selectedFile = fc.getSelectedFile();
            userConfig.setLastImageDir(fc.getCurrentDirectory());
            if ( ! globalConfig.getImageDir().equals(selectedFile.getParentFile())) {
                try {
                    FileUtils.copyFileToDirectory(selectedFile, globalConfig.getImageDir());
                } catch (final IOException e) {
                    throw new RuntimeException("Konnte Bild nicht nach " + globalConfig.getImageDir() + " kopieren.", e);
                }
            }

            return selectedFile;
        }

        return null;
    }

    public static DefaultFormBuilder getDefaultFormBuilder(final FormLayout layout) {
        final DefaultFormBuilder result = new DefaultFormBuilder(layout);
        result.setComponentFactory(new DefaultComponentFactory());
        return result;
    }

    /**
     * Returns the first configured eBay user whose children collection contains child, or null
     * when no user does.
     */
    public static EbayUser getParent(final AbstractUser child, final BradeviaConfiguration config) {
        for (final EbayUser user : config.getEbayConfiguration().getEbayUsers()) {
            if (user.getChildren().contains(child)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Counts article entries across all orders, not quantities: an order with one article of
     * amount 3 adds 1.
     */
    public static int countArticles(final Collection<Order> orders) {
        int count = 0;
        for (final Order order : orders) {
            count += order.getArticles().size();
        }

        return count;
    }

    /**
     * Builds a dynamic proxy class for the single interface proxyClass in that interface's class
     * loader. It then instantiates it through the constructor every proxy class has that takes an
     * InvocationHandler. proxyClass must be an interface, or getProxyClass throws
     * IllegalArgumentException before the try block. Every reflective failure inside the try is
     * rethrown as an unchecked RuntimeException.
     */
    public static <RETURNTYPE> RETURNTYPE createProxy(final Class<RETURNTYPE> proxyClass, final InvocationHandler theInterceptor) {
        final Class<?> clazz = Proxy.getProxyClass(proxyClass.getClassLoader(), proxyClass);
        try {
            return (RETURNTYPE) clazz.getConstructor(InvocationHandler.class).newInstance(theInterceptor);
        } catch (final IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (final SecurityException e) {
            throw new RuntimeException(e);
        } catch (final InstantiationException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the user cancels the chooser or declines to create a missing directory. A
     * missing directory the user agrees to create is made together with its parents, and a failure
     * raises ErrorMessageException. Only a directory that exists at the end is written to
     * directoryField as an absolute path and returned.
     */
    public static File chooseDirectory(final JTextField directoryField, final File initialDirectory, final Component component) {
        final DirChooser chooser = new DirChooser(initialDirectory);

        if (JFileChooser.APPROVE_OPTION != (chooser.showOpenDialog(component))) {
            return null;
        }

        final File selectedFile = chooser.getSelectedFile();

        if (!selectedFile.exists()) {
            final int returnValue = JOptionPane.showConfirmDialog(component, "Das Verzeichnis " + selectedFile + " existiert noch nicht." + 
                    BradeviaConstants.NEWLINE + "Soll es erzeugt werden?", "Verzeichnis exisistiert nicht", JOptionPane.OK_CANCEL_OPTION);

            if (returnValue != JOptionPane.OK_OPTION) {
                return null;
            }

            if ( ! selectedFile.mkdirs()) {
                throw new ErrorMessageException("Verzeichnis " + selectedFile + " konnte nicht erzeugt werden.");
            }
        }

        directoryField.setText(selectedFile.getAbsolutePath());
        return selectedFile;
    }

    /**
     * Builds one page per print: a JRViewer fitted to the page, headed by a bar with the data
     * store's name and a "(pageTitle i/n)" counter in which i starts at 1. The pages go to a
     * FlipFrame, which is shown, sized to 800 by 600 and then maximized.
     */
    public static void createDocumentPreviewWindow(final String appTitle, final Component component,
            final List<Pair<DataStore, JasperPrint>> printMap, final String pageTitle, final String printTitle, final String previewTitle) {
        int i = 1;
        final Collection<JRViewer> viewers = new ArrayList<JRViewer>();
        
        final Collection<Component> viewerComps = new ArrayList<Component>();
        for (final Pair<DataStore, JasperPrint> documentData : printMap) {
            final JRViewer previewComp = new JRViewer(documentData.getSecond());
            previewComp.setFitPageZoomRatio();
            viewers.add(previewComp);

            final JPanel subPanel = new JPanel(new BorderLayout(10, 10));
            subPanel.setName(documentData.getFirst().getName());
            subPanel.add(previewComp, BorderLayout.CENTER);

            JComponent anchor = new JLabel(documentData.getFirst().getName());    
            // When the desktop can open files, the name becomes a link that opens the file at the
            // path given by the DataStore name; an IOException from opening is rethrown as
            // RuntimeException.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                anchor = new JXHyperlink(new AbstractAction(documentData.getFirst().getName()) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        try {
                            Desktop.getDesktop().open(new File(documentData.getFirst().getName()));
                        } catch (final IOException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                });
            }
            final JXPanel labelPanel = new JXPanel(new FlowLayout(FlowLayout.LEADING, 10, 5));
            labelPanel.setBackgroundPainter(getHorizontalGradientPainter(component));
            labelPanel.add(anchor);
            labelPanel.add(new JLabel("(" + pageTitle + " " + i + "/" + printMap.size() + ")"));
            subPanel.add(labelPanel, BorderLayout.NORTH);
            viewerComps.add(subPanel);
            
            i++;
        }

        final FlipFrame flipFrame  = new FlipFrame(viewerComps, printTitle, previewTitle);
        flipFrame.setIconImage(ImageHelper.loadImageAsResource(BradeviaConstants.FRAME_LOGO_ICON));
        flipFrame.setPageCountVisible(false);
        flipFrame.setTitle(appTitle);
        flipFrame.setLocationByPlatform(true);
        flipFrame.setVisible(true);
        flipFrame.setSize(800, 600);
        flipFrame.setExtendedState(Frame.MAXIMIZED_BOTH);

        // On the event dispatch thread the zoom is reapplied immediately; from any other thread it
        // is queued behind pending events.
        invokeOnEDT(new Runnable() {
            @Override
            public void run() {
                // re-apply the fit-page zoom once the frame is shown
                for (final JRViewer viewer : viewers) {
                    viewer.setFitPageZoomRatio();
                }
            }
        });
    }

    /**
     * Asks for a username prefilled with defaultUsername. Cancelling or an empty entry throws
     * UserAbort. A name for which config.userExists is true is reported, and the dialog is shown
     * again through a recursive call, so each repeated duplicate adds one stack level. Only a
     * non-empty name not yet known to the configuration is returned.
     */
    public static String showUserNameEntryDialog(final String defaultUsername, final Component parent, final BradeviaConfiguration config) {
        String ebayUsername = JOptionPane.showInputDialog(SwingUtilities.getRoot(parent),
                ResourceProvider.instance().getText("TEXT_Enter_Username"), defaultUsername, JOptionPane.PLAIN_MESSAGE);

        if (StringUtils.isEmpty(ebayUsername)) {
            throw new UserAbort(ResourceProvider.instance().getText("TEXT_Enter_Username"));
        }

        if (config.userExists(ebayUsername)) {
            JOptionPane.showMessageDialog(SwingUtilities.getRoot(parent),
                    MessageFormat.format(ResourceProvider.instance().getText("TEXT_user_already_exists"), ebayUsername),
                    "Bradevia", JOptionPane.INFORMATION_MESSAGE);
            ebayUsername = showUserNameEntryDialog(defaultUsername, parent, config); 
        }

        return ebayUsername;
    }

    /**
     * Copies the list and keeps the orders whose status is not equal to the configured invalid
     * state. The input list is left unchanged and the result is a new collection.
     */
    public static Collection<Order> filterValidOrders(final List<Order> orders, final BradeviaConfiguration config) {
        @SuppressWarnings("unchecked")
        final Collection<Order> validOrders = CollectionUtils.select(new ArrayList<Order>(orders), new Predicate() {
            @Override
            public boolean evaluate(final Object object) {
                return !((Order)object).getStatus().equals(config.getOrderInvalidState());
            }
            
        });

        return validOrders;
    }

    /**
     * Sets the add icon on the passed Action itself, so every component sharing that Action shows
     * the icon too, and then builds the link.
     */
    public static JXHyperlink buildAddLineHyperlink(final Action action, final String toolTipTextMsgKey) {
        action.putValue(Action.SMALL_ICON, new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.ADD_LINE_LINK_ACTION)));
        return buildAddRemoveHyperlink(action, toolTipTextMsgKey);
    }
    
    /**
     * Same as buildAddLineHyperlink with the remove icon, which is likewise stored on the shared
     * Action.
     */
    public static JXHyperlink buildRemoveLineHyperlink(final Action action, final String toolTipMsgKey) {
        action.putValue(Action.SMALL_ICON, new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.REMOVE_LINE_LINK_ACTION)));
        return buildAddRemoveHyperlink(action, toolTipMsgKey);
    }

    /**
     * The tooltip text is looked up once from the resource key, when the link is built.
     */
    private static JXHyperlink buildAddRemoveHyperlink(final Action action, final String toolTipTextMsgKey) {
        final JXHyperlink hyperlink = new JXHyperlink(action);
        final String toolTipText = ResourceProvider.instance().getText(toolTipTextMsgKey);
        hyperlink.setToolTipText(toolTipText);
        return hyperlink;
    }

    /**
     * Points the root logger's appender named SystemLogFile at system.log in the home directory,
     * and activateOptions reopens the appender on the new file. The appender must exist and be a
     * FileAppender, or the cast or the setFile call fails.
     */
    public static void refreshSystemLogFile(final GlobalConfiguration config) {
        final FileAppender appender = (FileAppender) Logger.getRootLogger().getAppender("SystemLogFile");
        final String newLogFileName = config.getBradeviaHomeDir() + File.separator + "system.log";
        
        appender.setFile(newLogFileName);
        appender.activateOptions();
    }

    /**
     * Wraps each value so the list shows the converter's text, sorted case-insensitively by that
     * text. The model holds wrappers. setSelectedItem wraps the raw value it is given,
     * getSelectedObjects and item events hand out raw values, and getSelectedItem still returns
     * the wrapper, whose getValue gives the raw value.
     */
    @SuppressWarnings("serial")
    public static <T> JComboBox buildComboBox(final T[] values, final StringValue toStringConverter) {
        final List<ToStringWrapper<T>> list = new ArrayList<ToStringWrapper<T>>(values.length);
        for (final T t : values) {
            list.add(new ToStringWrapper<T>(t, toStringConverter));
        }

        Collections.sort(list);
        return new JComboBox(list.toArray()){
            @Override
            public void setSelectedItem(final Object item) {
            	// JComboBox matches the given object against its model items with equals, and
            	// wrapper equality compares the held values, so selecting by raw value finds the
            	// matching list entry.
            	super.setSelectedItem(new ToStringWrapper<Object>(item, toStringConverter));
            }
            
            @Override
            public Object getSelectedItem() {
                return super.getSelectedItem();
            }

            @Override
            public Object[] getSelectedObjects() {
                final Object[] objects = super.getSelectedObjects();
                final Object[] result = new Object[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = ((ToStringWrapper<?>)objects[i]).getValue();
                }

                return result;
            }

            @Override
            protected final void fireItemStateChanged(final ItemEvent e) {
                // Rebuilds the event with the unwrapped value as its item, so ItemListeners
                // receive raw values instead of wrappers.
                super.fireItemStateChanged(new ItemEvent((ItemSelectable) e.getSource(), e.getID(), ((ToStringWrapper<?>)e.getItem()).getValue(), e.getStateChange()));
            }
        };
    }

    /**
     * An existing target is first moved to "<target>.backup", recursively, so an existing backup
     * is itself moved aside first; then original is renamed. If that rename fails, the backup is
     * moved back and ErrorMessageException is thrown. On success the backup is deleted, and a
     * failed delete is only logged. E.g. a.tmp to a.xml with a.xml present: a.xml becomes
     * a.xml.backup, a.tmp becomes a.xml, and a.xml.backup is deleted.
     */
    public static void renameFile(final File original, final File renamedFile) throws IOException {
        final boolean backupNecessary = renamedFile.exists();
        final File backupFile = new File(renamedFile + ".backup");

        if (backupNecessary) {
            renameFile(renamedFile, backupFile);
        }

        if ( ! original.renameTo(renamedFile)) {
            final String errorMsg = MessageFormat.format(ResourceProvider.instance().getText("TEXT_could_not_rename_file_x_to_y"),
                    original, renamedFile);
            log.error(errorMsg);
            if (backupNecessary) {
                renameFile(backupFile, renamedFile);
            }

            throw new ErrorMessageException(errorMsg);
        }

        log.debug(MessageFormat.format(ResourceProvider.instance().getText("TEXT_renamed_file_x_to_y"),
                original, renamedFile));

        if (backupNecessary) {
            removeFile(backupFile);
        }
    }

    /**
     * Binds Escape to dispose the dialog on its content pane and on every descendant JComponent
     * present at this moment. getInputMap() is the WHEN_FOCUSED map, so the key works only while
     * one of these components has focus. Components added later are not bound.
     */
    public static void addEscapeKeyMapping(final JDialog dialog) {
        addKeyMapping(dialog.getContentPane(), "ESCAPE_PRESSED_FOR_DIALOG", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dialog.dispose();
            }
        });
    }

    /**
     * Calculates the tax which is included in the grossMonetaryValue.
     *
     * @param taxrate e.g. 0.19 (= 19%)
     * @param grossMonetaryValue tax gross e.g. 169.0
     */
    public static MonetaryValue calculateTaxFromGross(final double taxrate, final MonetaryValue grossMonetaryValue) {
        // Net is gross divided by 1 + taxrate, and the tax is the remainder. For example, gross
        // 119.00 at rate 0.19 gives net 100.00 and tax 19.00. With 169.0, net is about 142.02 and
        // tax about 26.98, rounded as MonetaryValue does.
        return MonetaryValue.subtract(grossMonetaryValue, MonetaryValue.divide(grossMonetaryValue, 1D + taxrate));
    }

    /**
     * Recursion stops at any component that is not a JComponent, so children below such a
     * component are not bound. The same id is used at every level, so a later call with that id
     * replaces the earlier action.
     */
    private static void addKeyMapping(final Component comp, final Object id, final KeyStroke keyStroke, final Action action) {
        if (comp instanceof JComponent) {
            final JComponent jComp = (JComponent) comp;
            jComp.getInputMap().put(keyStroke, id);
            jComp.getActionMap().put(id, action);
            for (final Component childComp : jComp.getComponents()) {
                addKeyMapping(childComp, id, keyStroke, action);
            }
        }
    }
    
    /**
     * A failed delete is logged, not thrown, so callers such as renameFile complete normally.
     */
    private static void removeFile(final File deleteFile) {
        if (deleteFile.delete()) {
            log.debug(MessageFormat.format(ResourceProvider.instance().getText("TEXT_deleted_file"), deleteFile));
        } else {
            log.error(MessageFormat.format(ResourceProvider.instance().getText("TEXT_could_not_delete_file"), deleteFile));
        }
    }

    /**
     * Shows the input dialog again until the text parses as an int or the dialog is cancelled,
     * which returns null. messageKey and windowTitleKey are shown as given, not looked up as
     * resources. Integer.valueOf does not trim, so " 5" is rejected; the error dialog names the
     * entered text before asking again.
     */
    public static Integer showNumberInputDialog(final Frame parentFrame, final Object messageKey,
            final String windowTitleKey, final int initialValue) {
        while (true) {
            final Object result = JOptionPane.showInputDialog(parentFrame, messageKey,
                    windowTitleKey, JOptionPane.QUESTION_MESSAGE, null, null,
                    initialValue);

            if (result == null) {
                return null;
            }

            try {
                return Integer.valueOf(result.toString());
            } catch (final NumberFormatException e) {
                JOptionPane.showMessageDialog(parentFrame,
                        MessageFormat.format(ResourceProvider.instance().getText("TEXT_invalid_input"), result),
                        windowTitleKey, JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * On every resize the last character is selected, which puts the caret at the end of the text,
     * so the end of a long value such as a file path stays in view.
     */
    public static JTextField createRightAlignedTextField(final String string) {
        final JTextField field = new JTextField(string);
        final ComponentAdapter listener = new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                field.select(field.getText().length() - 1, field.getText().length());
            }
        };

        field.addComponentListener(listener);
        return field;
    }

    public static JTextField createFileTextField(final File file) {
        return createRightAlignedTextField(file.getAbsolutePath());
    }

    /**
     * Splits on runs of whitespace. A single word is capitalized fully: first letter upper case,
     * the rest lower case. With two or more words only the first and last are capitalized fully,
     * middle words keep their original case, and all words are rejoined with single spaces. E.g.
     * "jOHN  von NEUMANN" becomes "John von Neumann".
     */
    public static String capitalizeName(final String inputName) {
        final String name = inputName;
        final String[] seperatedNames = name.split("\\s+");
        if (seperatedNames.length < 2) {
            return WordUtils.capitalizeFully(name);
        }
        
        final String firstName = seperatedNames[0];
        final String[] midNames = (String[]) ArrayUtils.subarray(seperatedNames, 1, seperatedNames.length - 1);
        final String lastName  = seperatedNames[seperatedNames.length - 1];

        final StringBuilder sb = new StringBuilder();
        sb.append(WordUtils.capitalizeFully(firstName));
        for (final String midName : midNames) {
            sb.append(" ");
            sb.append(midName);
        }

        sb.append(" ");
        sb.append(WordUtils.capitalizeFully(lastName));
        return sb.toString();
    }

    /**
     * When no eBay user is configured, prompts for a name, prefilled with a German hint text, and
     * passes the entered name to getEbayUser, discarding its result. Cancelling lets the UserAbort
     * from showUserNameEntryDialog propagate.
     */
    public static void checkUsersEmpty(final BradeviaConfiguration config, final MainView mainView) {
        if (config.getEbayConfiguration().getEbayUsers().isEmpty()) {
            final String username = showUserNameEntryDialog("ebay Benutzername fehlt", mainView.getFrame(), config);
            config.getEbayUser(username);
        }
    }

    /**
     * Reads the initial state once through getter and writes back on every ChangeEvent. Button
     * models also fire change events for rollover, arm and press, so setter can be called several
     * times per click with an unchanged value.
     */
    public static <T> JCheckBox createCheckBox(final T object, final Procedure2<T, Boolean> setter, final Function1<Boolean, T> getter) {
        final JCheckBox checkBox = new JCheckBox();
        final boolean isSelected = getter.apply(object);
        checkBox.setSelected(isSelected);
        checkBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                final boolean isSelected = checkBox.isSelected();
                setter.apply(object, isSelected);
            }
        });

        return checkBox;
    }

    /**
     * Returns the absolute difference in whole minutes, truncated by integer division. For
     * example, 150 seconds apart is 150000 ms, then 150 s, then 2 minutes. The order of the two
     * dates does not matter, and the long result is cast to int.
     */
    public static int dateDiffInMinutes(final Date dateFrom, final Date dateTo) {
        final int result = (int) Math.abs(((dateFrom.getTime() - dateTo.getTime()) / 1000 / 60));
        return result;
    }

    /**
     * Adds a separator only to popup menus and menus; any other component is left unchanged.
     */
    public static void addSeparator(final JComponent component) {
        if (component instanceof JPopupMenu) {
            ((JPopupMenu)component).addSeparator();
        } else if (component instanceof JMenu) {
            ((JMenu)component).addSeparator();
        }
    }

    /**
     * Wraps a value whose display string is produced by the given StringValue. This is used in comboboxes.
     */
    public static class ToStringWrapper<T> implements Comparable<ToStringWrapper<T>> {
        private final StringValue toStringConverter;
        private final T value;

        ToStringWrapper(final T value, final StringValue toStringConverter) {
            this.toStringConverter = toStringConverter;
            this.value = value;
        }

        @Override
        public String toString() {
            return toStringConverter.getString(value);
        }

        /**
         * Against a non-wrapper, compares the held value with that object; against a wrapper,
         * compares both held values with Nulltoolkit.equals. The converter takes no part in
         * equality.
         */
        @Override
        public boolean equals(final Object obj) {
            if ( ! (obj instanceof ToStringWrapper)) {
                return value.equals(obj);
            }

            return Nulltoolkit.equals(value, ((ToStringWrapper<?>)obj).value);
        }

        /**
         * The hash comes from the held value only, consistent with equality between wrappers.
         */
        @Override
        public int hashCode() {
            return value.hashCode();
        }

        public T getValue() {
            return value;
        }

        /**
         * Orders by the converter's text ignoring case, which is what gives buildComboBox its
         * alphabetical list.
         */
        @Override
        public int compareTo(final ToStringWrapper<T> other) {
            return this.toString().compareToIgnoreCase(other.toString());
        }
    }

}
