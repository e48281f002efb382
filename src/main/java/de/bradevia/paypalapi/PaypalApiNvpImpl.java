/*
 * Talks to the PayPal NVP interface to list transactions in a date range and to fill in a
 * transaction's buyer ID. Both public methods put their parameters into a string map and pass it
 * to doCall. doCall takes the API profile from the configuration, encodes the request as
 * name=value pairs, sends it through the PayPal SDK and turns a failure reply into an exception.
 * The reply map is then read through typed key constants: splitValuesIntoCollection regroups the
 * numbered list entries of a search into one map per transaction, while mapValues picks out single
 * fields. The shared date format is locked around every use because SimpleDateFormat is not
 * thread-safe.
 */
package de.bradevia.paypalapi;

import com.google.inject.Inject;
import com.paypal.sdk.core.nvp.NVPDecoder;
import com.paypal.sdk.exceptions.PayPalException;
import com.paypal.sdk.profiles.APIProfile;
import com.paypal.sdk.services.NVPCallerServices;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.MonetaryValue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.LogFactory;

public class PaypalApiNvpImpl extends PayPalApiBaseImpl
{
    /**
     * Source of the PayPal API profile, which doCall reads anew on each call.
     */
    final private BradeviaConfiguration configuration;
    /**
     * Shared by every call. T and Z are literals, so strings take the shape yyyy-MM-ddTHH:mm:ssZ;
     * the times are written and read in UTC, as the Z says.
     */
    private static final DateFormat NVP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
    static {
        NVP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Created by Guice, since PaypalModule binds PaypalApi to this class.
     */
    @Inject
    PaypalApiNvpImpl(final BradeviaConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Returns one PayPalTransaction per complete record in the TransactionSearch reply, in index
     * order. The list is empty if the reply has no record at index 0 with every search key.
     * endDate may be null, in which case ENDDATE is left out of the request.
     */
    @Override
    public List<PayPalTransaction> getTransactions(final Date startDate, final Date endDate) throws MissingPayPalAPIProfileException,
        IncorrectPaypalCredentialsException
    {
        BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_checkPaymentReceived")); //$NON-NLS-1$
        final List<PayPalTransaction> transactions = new ArrayList<PayPalTransaction>();

        final Map<String, String> requestMap = new HashMap<String, String>();

        // The calendar only carries startDate into the format call; the shared format itself
        // renders the instant in UTC.
        final Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendarUTC.setTime(startDate);
        // SimpleDateFormat keeps mutable state, so format and parse must not run at the same time
        // on the shared instance.
        synchronized (NVP_DATE_FORMAT)
        {
            requestMap.put("STARTDATE", NVP_DATE_FORMAT.format(calendarUTC.getTime())); //$NON-NLS-1$
            if (endDate != null)
            {
                calendarUTC.setTime(endDate);
                requestMap.put("ENDDATE", NVP_DATE_FORMAT.format(endDate)); //$NON-NLS-1$
            }
        }
        // doCall throws on a failure reply, so this loop only ever sees a successful reply map.
        for (final Map<NvpResponseKeys, String> transactionMap : splitValuesIntoCollection(doCall("TransactionSearch", requestMap), //$NON-NLS-1$
            TransactionSearchKeys.values()))
        {
            final PayPalTransaction transaction = new PayPalTransaction(transactionMap.get(TransactionSearchKeys.L_TRANSACTIONID));
            transaction.setFeeValue(new MonetaryValue(transactionMap.get(TransactionSearchKeys.L_FEEAMT)));
            transaction.setNetValue(new MonetaryValue(transactionMap.get(TransactionSearchKeys.L_NETAMT)));
            transaction.setGrossValue(new MonetaryValue(transactionMap.get(TransactionSearchKeys.L_AMT)));
            transaction.setPayeremail(transactionMap.get(TransactionSearchKeys.L_EMAIL));
            transaction.setStatus(PayPalTransaction.PaypalTransactionStatus.parse(transactionMap.get(TransactionSearchKeys.L_STATUS)));
            transaction.setPayername(transactionMap.get(TransactionSearchKeys.L_NAME));
            final String dateString = transactionMap.get(TransactionSearchKeys.L_TIMESTAMP);
            // A timestamp that fails to parse is only logged; the transaction is still added, just
            // without a timestamp.
            try
            {
                final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone(transactionMap.get(TransactionSearchKeys.L_TIMEZONE)));
                synchronized (NVP_DATE_FORMAT)
                {
                    // The string is read as UTC by the shared format, and that instant is what
                    // setTimestamp receives.
                    timestamp.setTime(NVP_DATE_FORMAT.parse(dateString));
                }
                transaction.setTimestamp(timestamp.getTime());
            }
            catch (final ParseException e)
            {
                LogFactory.getLog(this.getClass()).error("Konnte Transaktionsdatum nicht einlesen: " + dateString, e);
            }
            transaction.setType(PayPalTransaction.PaypalTransactionType.parse(transactionMap.get(TransactionSearchKeys.L_TYPE)));
            transactions.add(transaction);
        }
        return transactions;
    }

    /**
     * Issues a GetTransactionDetails call for the transaction's ID and stores the BUYERID reply
     * field on it; if the reply lacks BUYERID, null is set.
     */
    @Override
    public void addTransactionDetails(final PayPalTransaction transaction) throws MissingPayPalAPIProfileException,
        IncorrectPaypalCredentialsException
    {
        final Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("TRANSACTIONID", transaction.getTransactionID());
        final Map<String, String> responseMap = doCall("GetTransactionDetails", requestMap);
        transaction.setBuyerId(mapValues(responseMap, GetTransactionDetailsKeys.values()).get(GetTransactionDetailsKeys.BUYERID));
    }

    // Groups indexed response values (e.g. L_AMT0, L_AMT1, ...) into one map per record
    private Collection<Map<NvpResponseKeys, String>> splitValuesIntoCollection(final Map<String, String> result,
        final NvpResponseKeys... keys)
    {
        // A record at index n exists only if every key has an entry named key plus n. The first
        // missing entry ends the scan, and that partial record is dropped. Example: with all ten
        // search keys present for suffixes 0 and 1 but L_NAME2 absent, two maps are returned and
        // anything at index 2 or above is ignored.
        boolean moreRecords = true;
        int index = 0;
        final Collection<Map<NvpResponseKeys, String>> outerResult = new ArrayList<Map<NvpResponseKeys, String>>();
        while (moreRecords)
        {
            final Map<NvpResponseKeys, String> innerResult = new HashMap<NvpResponseKeys, String>();
            for (final NvpResponseKeys responseKey : keys)
            {
                if (result.containsKey(responseKey.toString() + index))
                {
                    innerResult.put(responseKey, result.get(responseKey.toString() + index));
                }
                else
                {
                    moreRecords = false;
                    break;
                }
            }
            if (moreRecords)
            {
                index++;
                outerResult.add((HashMap<NvpResponseKeys, String>) innerResult);
            }
        }
        return outerResult;
    }

    /**
     * Copies the unnumbered reply values for the given keys; keys absent from the reply are left
     * out, so looking them up yields null.
     */
    private Map<NvpResponseKeys, String> mapValues(final Map<String, String> rawMap, final NvpResponseKeys... keys)
    {
        final Map<NvpResponseKeys, String> result = new HashMap<NvpResponseKeys, String>();
        for (final NvpResponseKeys key : keys)
        {
            if (rawMap.containsKey(key.toString()))
            {
                result.put(key, rawMap.get(key.toString()));
            }
        }
        return result;
    }

    /**
     * Runs one NVP method with a fresh SDK caller. It throws MissingPayPalAPIProfileException when
     * no profile is configured and IncorrectPaypalCredentialsException when the first error code
     * is 10002. Other failure replies and SDK exceptions become a RuntimeException.
     */
    private Map<String, String> doCall(final String method, final Map<String, String> requestMap) throws MissingPayPalAPIProfileException,
        IncorrectPaypalCredentialsException
    {
        try
        {
            final NVPCallerServices service = new NVPCallerServices();

            // The profile is fetched from the configuration on every call rather than kept in this
            // object.
            final APIProfile profile = this.configuration.getPaypalConfiguration().getProfile();
            if (profile == null)
            {
                throw new MissingPayPalAPIProfileException();
            }
            service.setAPIProfile(profile);

            final String requestNVP = buildNvpRequest(method, requestMap);
            final String responseNVP = service.call(requestNVP);

            final NVPDecoder decoder = new NVPDecoder();
            decoder.decode(responseNVP);

            final Map<String, String> responseMap = decoder.getMap();

            // Only an ACK of failure, in any letter case, counts as an error; any other value, or
            // none, returns the reply map.
            final boolean failed = "failure".equalsIgnoreCase(responseMap.get("ACK")); //$NON-NLS-1$ //$NON-NLS-2$
            if (failed)
            {
                // Only the first error entry, suffix 0, is examined, even if the reply lists
                // several.
                final String errorCode = responseMap.get("L_ERRORCODE0"); //$NON-NLS-1$
                if ("10002".equals(errorCode))
                {
                    throw new IncorrectPaypalCredentialsException();
                }
                final String shortMessage = responseMap.get("L_SHORTMESSAGE0"); //$NON-NLS-1$
                final String longMessage = responseMap.get("L_LONGMESSAGE0"); //$NON-NLS-1$
                // Argument 1 is the newline, so the message shows the code, then the short message
                // and the long message each on a line of its own.
                throw new RuntimeException(MessageFormat.format(
                    "Fehler beim Zugriff auf die PayPal Programmierschnittstelle, Code {0}{1}{2}{1}{3}", errorCode, BradeviaConstants.NEWLINE,
                    shortMessage, longMessage));
            }
            return responseMap;
        }
        catch (final PayPalException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * METHOD always comes first; the other pairs follow in the HashMap's iteration order, which is
     * unspecified.
     */
    private String buildNvpRequest(final String method, final Map<String, String> requestMap)
    {
        final StringBuilder request = new StringBuilder();
        addRequestPair(request, "METHOD", method);
        for (final Map.Entry<String, String> entry : requestMap.entrySet())
        {
            final String parName = entry.getKey();
            final String parValue = entry.getValue();
            addRequestPair(request, parName, parValue);
        }
        return request.toString();
    }


    /**
     * Only the value is URL-encoded as UTF-8; the name is appended unchanged, so a timestamp's
     * colons become %3A. An ampersand goes before every pair but the first.
     */
    private void addRequestPair(final StringBuilder request, final String parName, final String parValue)
    {
        if (request.length() != 0)
        {
            request.append("&");
        }
        request.append(parName);
        request.append("=");
        try
        {
            request.append(URLEncoder.encode(parValue, "UTF-8"));
        }
        catch (final UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Named keys of an NVP reply; toString gives the field name, which splitValuesIntoCollection
     * extends with a record index.
     */
    private static class NvpResponseKeys
    {
        private final String name;

        NvpResponseKeys(final String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return this.name;
        }

        // Collects all static key constants declared in the given class via reflection
        protected static <T extends NvpResponseKeys> Collection<T> values(final Class<T> type)
        {
            // Every static field declared directly in the type is taken as a key, so a subclass
            // must declare no other static fields. getDeclaredFields gives no fixed order, so the
            // keys come back in no defined order.
            final Collection<T> result = new ArrayList<T>();
            for (final Field field : type.getDeclaredFields())
            {
                if ((field.getModifiers() & Modifier.STATIC) != 0)
                {
                    try
                    {
                        // Static fields are read with a null receiver.
                        result.add((T) field.get(null));
                    }
                    catch (final Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Field prefixes of a TransactionSearch reply; all ten must be present at an index for that
     * record to be read.
     */
    private static final class TransactionSearchKeys extends NvpResponseKeys
    {
        TransactionSearchKeys(final String name)
        {
            super(name);
        }

        static final TransactionSearchKeys L_TIMESTAMP = new TransactionSearchKeys("L_TIMESTAMP");
        static final TransactionSearchKeys L_TIMEZONE = new TransactionSearchKeys("L_TIMEZONE");
        static final TransactionSearchKeys L_TYPE = new TransactionSearchKeys("L_TYPE");
        static final TransactionSearchKeys L_STATUS = new TransactionSearchKeys("L_STATUS");
        static final TransactionSearchKeys L_AMT = new TransactionSearchKeys("L_AMT");
        static final TransactionSearchKeys L_FEEAMT = new TransactionSearchKeys("L_FEEAMT");
        static final TransactionSearchKeys L_TRANSACTIONID = new TransactionSearchKeys("L_TRANSACTIONID");
        static final TransactionSearchKeys L_NETAMT = new TransactionSearchKeys("L_NETAMT");
        static final TransactionSearchKeys L_EMAIL = new TransactionSearchKeys("L_EMAIL");
        static final TransactionSearchKeys L_NAME = new TransactionSearchKeys("L_NAME");

        /**
         * Converts the reflected collection into the array form taken by the varargs parameters of
         * splitValuesIntoCollection and mapValues.
         */
        static TransactionSearchKeys[] values()
        {
            return NvpResponseKeys.values(TransactionSearchKeys.class).toArray(new TransactionSearchKeys[0]);
        }
    }

    /**
     * Single-valued fields of a GetTransactionDetails reply; mapValues copies each one that is
     * present.
     */
    private static final class GetTransactionDetailsKeys extends NvpResponseKeys
    {
        GetTransactionDetailsKeys(final String name)
        {
            super(name);
        }

        static final GetTransactionDetailsKeys BUYERID = new GetTransactionDetailsKeys("BUYERID");

        static final GetTransactionDetailsKeys CLOSINGDATE = new GetTransactionDetailsKeys("CLOSINGDATE");

        public static GetTransactionDetailsKeys[] values()
        {
            return NvpResponseKeys.values(GetTransactionDetailsKeys.class).toArray(new GetTransactionDetailsKeys[0]);
        }
    }
}
