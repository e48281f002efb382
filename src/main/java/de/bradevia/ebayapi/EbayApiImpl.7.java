package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.GetSellerListCall;
import com.ebay.sdk.call.ValidateTestUserRegistrationCall;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.GetSellerListRequestType;
import com.ebay.soap.eBLBaseComponents.GetSellerListResponseType;
import com.ebay.soap.eBLBaseComponents.ItemArrayType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.ValidateTestUserRegistrationRequestType;
import com.ebay.soap.eBLBaseComponents.ValidateTestUserRegistrationResponseType;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.Address;
import de.bradevia.model.ItemToSell;
import de.bradevia.model.MonetaryValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EbayApiImpl implements EbayApi {

    private static Log log = LogFactory.getLog(EbayApiImpl.class);

    private final ApplicationController controller;

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private AmountType createAmountType(MonetaryValue value) {
        AmountType amountType = new AmountType();
        amountType.setValue(value.doubleValue());
        return amountType;
    }

    /**
     * Validates eBay test user against the sandbox. The previous sandbox setting is restored afterwards.
     */
    private void validateTestUser(EbayUser user) {
        boolean previousSandbox = BradeviaConstants.USE_SANDBOX;
        // Must be set before prepare(user) so the context is built while the flag is true.
        BradeviaConstants.USE_SANDBOX = true;
        ApiContext apiContext = prepare(user);
        ValidateTestUserRegistrationCall validateCall = new ValidateTestUserRegistrationCall(apiContext);
        ValidateTestUserRegistrationRequestType request = new ValidateTestUserRegistrationRequestType();
        ValidateTestUserRegistrationResponseType response;
        try {
            response = makeApiCall(validateCall, request);
            response.getAck();
        } finally {
            // Runs even when the call throws, so the flag is always set back to its earlier value.
            BradeviaConstants.USE_SANDBOX = previousSandbox;
        }
    }

    /**
     * Gets all items listed by the given user.
     * 
     * Most units in list items will be completely unknown, except the title and description.
     * 
     * @param user
     *            the user whose listed items are requested
     * @return List of items from eBay. Return value is never null.
     */
    @Override
    public List<ItemToSell> getListedItems(EbayUser user) {
        List<ItemToSell> result = new ArrayList<ItemToSell>();
        ApiContext apiContext = prepare(user);
        GetSellerListCall getSellerListCall = new GetSellerListCall(apiContext);

        GetSellerListRequestType getSellerListRequest = new GetSellerListRequestType();

        // get all items listed from 14 days ago up to one day ahead.
        Calendar now = createUTCCalendar(null);

        now.add(Calendar.DAY_OF_MONTH, -14);
        // The clone is needed because now is moved again below; without it the start and end would
        // be the same object and the same time.
        getSellerListRequest.setStartTimeFrom((Calendar) now.clone());
        // Moves forward 15 days from the start, so the end is one day after the adjusted current
        // time.
        now.add(Calendar.DAY_OF_MONTH, 15);
        getSellerListRequest.setStartTimeTo(now);

        GetSellerListResponseType getSellerListResponse = makeApiCall(getSellerListCall, getSellerListRequest);
        ItemArrayType itemArray = getSellerListResponse.getItemArray();
        // A missing item array or item list gives an empty list, never null.
        if (itemArray == null || itemArray.getItem() == null) {
            return result;
        }
        for (ItemType item : itemArray.getItem()) {
            String appData = item.getApplicationData();
            // Items without application data get -1. Any value that is not an integer makes
            // Integer.valueOf throw a NumberFormatException.
            if (appData == null) {
                appData = "-1";
            }
            ItemToSell itemToSell = new ItemToSell(item.getTitle(), item.getDescription(), MonetaryValue.ZERO, MonetaryValue.ZERO, MonetaryValue.ZERO, Integer.valueOf(appData));
            String articleNo = item.getItemID();
            itemToSell.setArticleNumber(articleNo);
            result.add(itemToSell);
        }
        return result;
    }

    /**
     * Helper method, getting eBay conform calendar for requests directly.
     */
    private Calendar createUTCCalendar(Date refDate) {
        Calendar result = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (refDate != null) {
            result.setTime(refDate);
        }
        // Shifts the time back by the configured offset of the local clock against eBay time, then
        // two more minutes. Example: an offset of 5000 ms at 12:00:00 UTC gives 11:57:55.
        result.add(Calendar.MILLISECOND, -controller.getConfiguration().getEbayConfiguration().getDiffMillisLaterThanEbayTime());
        result.add(Calendar.MINUTE, -2);
        log.debug("time is now " + result.getTime());
        return result;
    }

    private Address extractAddress(AddressType addressType) {
        Address result = new Address();
        // The name is only set when it is non-empty.
        if (!StringUtils.isEmpty(addressType.getName())) {
            result.setName(BradeviaUtil.capitalizeName(addressType.getName()));
        }
        if (addressType.getCountry() != null) {
            result.setCountryCode(addressType.getCountry());
        }
        // Keeps the order Street, Street1, Street2, skips empty values and drops exact duplicates.
        List<String> allAddressStrings = new ArrayList<String>();
        if (!StringUtils.isEmpty(addressType.getStreet()) && !allAddressStrings.contains(addressType.getStreet())) {
            allAddressStrings.add(addressType.getStreet());
        }
        if (!StringUtils.isEmpty(addressType.getStreet1()) && !allAddressStrings.contains(addressType.getStreet1())) {
            allAddressStrings.add(addressType.getStreet1());
        }
        if (!StringUtils.isEmpty(addressType.getStreet2()) && !allAddressStrings.contains(addressType.getStreet2())) {
            allAddressStrings.add(addressType.getStreet2());
        }
        // Clears any existing lines so the result holds only the lines built here.
        result.clearAddressLines();
        for (String addressLine : allAddressStrings) {
            result.addAddressLine(addressLine);
        }
        // Attach zip code and city as last address line.
        // CHECKME: check state?
        result.addAddressLine(addressType.getPostalCode() + " " + addressType.getCityName());
        return result;
    }

}
