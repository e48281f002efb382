/*
 * Represents one eBay account: a username stored in lowercase plus two separate access tokens, one
 * for the sandbox and one for production. BradeviaConstants.USE_SANDBOX decides which token
 * getToken and setToken read and write, and TokenData is an immutable value holding the token
 * string, its expiry and the local time it was built.
 */
package de.bradevia.config;

import de.bradevia.BradeviaConstants;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class EbayUser extends AbstractUser implements Serializable {

    private TokenData productionToken;
    private TokenData sandboxToken;


    EbayUser(String username) {
        // Lowercasing uses the default locale; a null username throws NullPointerException.
        this.username = username.toLowerCase();
    }

    /**
     * BradeviaConstants.USE_SANDBOX picks one of two separate tokens, so switching it keeps the
     * other token. Returns null if no token was set for the active one.
     */
    public TokenData getToken() {
        if (BradeviaConstants.USE_SANDBOX) {
            return sandboxToken;
        }
        return productionToken;
    }

    void setToken(TokenData token) {
        if (BradeviaConstants.USE_SANDBOX) {
            this.sandboxToken = token;
        } else {
            this.productionToken = token;
        }
    }

    public static class TokenData {
        private final String tokenValue;
        private final Date expirationDate;
        private final Date generated;

        public TokenData(String tokenValue, Date expirationDate) {
            this.tokenValue = tokenValue;
            this.expirationDate = expirationDate;
            // Taken at construction, so it marks when this object was built, not when the token
            // was issued.
            generated = Calendar.getInstance().getTime();
        }

        public String getTokenValue() {
            return tokenValue;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public Date getGenerated() {
            return generated;
        }
    }
}
