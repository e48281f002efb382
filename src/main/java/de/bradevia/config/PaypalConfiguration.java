package de.bradevia.config;

import com.paypal.sdk.exceptions.PayPalException;
import com.paypal.sdk.profiles.APIProfile;
import com.paypal.sdk.profiles.ProfileFactory;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;

import java.util.HashMap;
import java.util.Map;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

/**
 * Holds the PayPal credentials for both environments and the payment check policy.
 */
public class PaypalConfiguration implements Persistent {

    private static final class ApiAccess {
        private String apiUsername;
        private String apiPassword;
        private String apiSignature;
        
        /**
         * Implemented with ModelHelper.equals.
         * 
         */
        @Override
        public boolean equals(Object obj) {
            return ModelHelper.equals(this, obj);
        }
    }
    
    /**
     * Paypal environment: live (real money ebay/paypal transfers)
     * 
     */
    public static final String ENV_LIVE = "live";
    
    /**
     * Paypal environment: sandbox (ebay/paypals test environment)
     * 
     */
    public static final String ENV_SANDBOX = "sandbox";

    /**
     * Policies of this enum determine what tests are performed to verify
     * payments.
     * 
     */
    public enum CheckPaymentPolicy {
        /**
         * {@link PaypalConfiguration.CheckPaymentPolicy#CHECK_PAYPAL_AMOUNT} policy: Accept payments that can be matched to 
         * fully paid articles without further payments.
         */
        CHECK_PAYPAL_AMOUNT,
        
        /**
         * The default policy: Accept only checkouts that are both cleared and payed without an additional
         * payment.
         */
        CHECK_PAYPAL_AMOUNT_AND_EBAY_CHECKOUT_STATUS;

        /**
         * Implemented with {@link BradeviaUtil#toStringEnum(Class, String)}.
         * 
         * @return String representation of this enum constant.
         */
        @Override
        public String toString() {
            // The text form comes from BradeviaUtil instead of the constant name.
            return BradeviaUtil.toStringEnum(CheckPaymentPolicy.class, super.toString());
        }
    }
    
    /**
     * One credential set per environment: key true holds the sandbox data and key false the live
     * data, matching how getProfile picks the environment from the same flag.
     */
    private final Map<Boolean,ApiAccess> apiAccessData = new HashMap<Boolean,ApiAccess>();
    
    private CheckPaymentPolicy checkPaymentPolicy;

    /**
     * Both keys are filled here, so getApiAccess never returns null and the setters can write
     * without a check.
     */
    PaypalConfiguration() {
        checkPaymentPolicy = CheckPaymentPolicy.CHECK_PAYPAL_AMOUNT_AND_EBAY_CHECKOUT_STATUS;
        apiAccessData.put(true, new ApiAccess());
        apiAccessData.put(false, new ApiAccess());
    }

    /**
     * Get the user name configured to access paypal API of currently valid sandbox/live setting.
     * 
     * @return User name to access the PayPal API.
     */
    public String getApiUsername() {
        return getApiAccess().apiUsername;
    }

    /**
     * Every getter and setter goes through this, so switching USE_SANDBOX changes which
     * credentials are read and written.
     */
    private ApiAccess getApiAccess() {
        return apiAccessData.get(BradeviaConstants.USE_SANDBOX);
    }

    /**
     * Configure a user name to access paypal API of currently valid sandbox/live setting.
     * 
     * @param apiUsername
     *            User name to access the PayPal API.
     */
    public void setApiUsername(String apiUsername) {
        getApiAccess().apiUsername = apiUsername;
    }

    /**
     * Get the password configured to access paypal API of currently valid sandbox/live setting.
     * 
     * @return Password to access the PayPal API.
     */
    public String getApiPassword() {
        return getApiAccess().apiPassword;
    }

    /**
     * Configure a password to access paypal API of currently valid sandbox/live setting.
     * 
     * @param apiPassword
     *            Password to access the PayPal API.
     */
    public void setApiPassword(String apiPassword) {
        getApiAccess().apiPassword = apiPassword;
    }

    /**
     * Get the signature configured to access paypal API of currently valid sandbox/live setting.
     * 
     * @return Signature to access the PayPal API.
     */
    public String getApiSignature() {
        return getApiAccess().apiSignature;
    }

    /**
     * Configure a signature to access paypal API of currently valid sandbox/live setting.
     * 
     * @param apiSignature
     *            Signature to access the PayPal API.
     */
    public void setApiSignature(String apiSignature) {
        getApiAccess().apiSignature = apiSignature;
    }

    /**
     * Implemented with ModelHelper.equals.
     * 
     */
    @Override
    public boolean equals(Object obj) {
        return ModelHelper.equals(this, obj);
    }

    /**
     * Generate paypal API access profile.
     * 
     * @return The user ID, password, signature, and environment name wrapped in an API Profile-object,
     *         or null if no user name is configured.
     */
    public APIProfile getProfile() {
        // Only the user name is checked; password and signature may still be null in the returned
        // profile.
        if (this.getApiUsername() == null) {
            return null;
        }
        try {
            APIProfile skprof = ProfileFactory.createSignatureAPIProfile();
            /* 
             * Set up the API credentials and the PayPal environment.  
             */
            skprof.setAPIUsername(getApiUsername());
            skprof.setAPIPassword(getApiPassword());
            skprof.setSignature(getApiSignature());
            // Environment and credentials are both chosen by USE_SANDBOX, so the profile never
            // mixes sandbox credentials with the live environment.
            skprof.setEnvironment(BradeviaConstants.USE_SANDBOX ? ENV_SANDBOX : ENV_LIVE);
            return skprof;
        } catch (PayPalException e) {
            // PayPalException is checked; it is rethrown unchecked so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Read the currently valid strictness setting for payment checking procedures.
     * 
     * @return Strictness setting for payment checking procedures.
     */
    public CheckPaymentPolicy getCheckPaymentPolicy() {
        return checkPaymentPolicy;
    }
    
    /**
     * Configure payment strictness to verify auction payments.
     * 
     * @param checkPaymentPolicy New configuration.
     */
    public void setCheckPaymentPolicy(CheckPaymentPolicy checkPaymentPolicy) {
        this.checkPaymentPolicy = checkPaymentPolicy;
    }
}
