package de.bradevia.model;

import de.bradevia.gui.ErrorMessageException;
import de.bradevia.localization.ResourceProvider;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.jakobmagiera.util.Nulltoolkit;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents an email-address. A suitable address field for an
 * email should be stored as such.
 * 
 */
public class EmailAddress implements Serializable {

	private static final transient String GREATER_THAN = ">";
	private static final transient String LESS_THAN = "<";
	private String value;
	private String realname;

	public EmailAddress(String value) {
		super();
		// The address is trimmed once here, so getValue never carries surrounding blanks. A null
		// value throws NullPointerException.
		this.value = value.trim();
	}

	public String getValue() {
		return Nulltoolkit.toString(value);
	}

	/**
	 * @see #getValue()
	 */
	@Override
	public String toString() {
		return getValue();
	}

	/**
	 * Creates a string in the following pattern: <realname><LESS_THAN><value>
	 * <GREATER_THAN>. If realname does not have a value only the value string is
	 * returned.
	 * 
	 * @return
	 */
	public String toFullString() {
		// isEmpty treats null and "" alike, so an empty real name gives the bare address without
		// angle brackets.
		if (StringUtils.isEmpty(getRealname())) {
			return getValue();
		} else {
			return getRealname() + LESS_THAN + getValue() + GREATER_THAN;
		}
	}

	/**
	 * Two email-addresses are considered as equal if they have equal values,
	 * ignoring case.
	 */
	@Override
	public boolean equals(Object obj) {
		// Objects that are not EmailAddress fall back to identity equality from Object.
		if (!(obj instanceof EmailAddress))
			return super.equals(obj);

		return getValue().equalsIgnoreCase(((EmailAddress) obj).getValue());
	}

	@Override
	public int hashCode() {
		// case-insensitive, consistent with equals
		return getValue().toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * Returns the name of the recipient. Might return null!
	 * 
	 * @return
	 */
	public String getRealname() {
		return realname;
	}

	/**
	 * Sets the name of the recipient. Might be null!
	 * 
	 * @param realname
	 */
	public void setRealname(String realname) {
		this.realname = realname;
	}

	/**
	 * Creates an EmailAddress object from the rfc2822 address information.
	 * 
	 * @param rfcEmailAddress
	 *            the emails address information in rfc2822 format
	 * @param handleException
	 *            whether an ErrorMessageException is thrown for an invalid
	 *            address; otherwise null is returned
	 * @return
	 */
	public static EmailAddress parse(String rfcEmailAddress,
			boolean handleException) {
		InternetAddress[] arr = null;
		try {
			arr = InternetAddress.parse(rfcEmailAddress);
		}
		// happens if rfcEmailAddress can not be parsed
		catch (AddressException ex) {
			// When handleException is false, a parse failure leaves arr null and the method
			// returns null below.
			if (handleException) {
				throw new ErrorMessageException(MessageFormat.format(
						ResourceProvider.instance().getText(
								"TEXT_invalid_email_address"),
						rfcEmailAddress), ex);
			}
		}

		if (arr == null || arr.length == 0) {
			if (handleException) {
				throw new ErrorMessageException(MessageFormat.format(
						ResourceProvider.instance().getText(
								"TEXT_invalid_email_address"),
						rfcEmailAddress));
			} else {
				return null;
			}
		}
		InternetAddress addr = arr[0];
		final EmailAddress address = new EmailAddress(addr.getAddress());

		// An empty personal part is not stored, so realname stays null.
		if (!StringUtils.isEmpty(addr.getPersonal()))
			address.setRealname(addr.getPersonal());
		return address;
	}

}
