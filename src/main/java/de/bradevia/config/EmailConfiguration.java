/*
 * Holds SMTP settings for outgoing mail: host, credentials, plain and SSL ports, whether SSL is
 * used, and whether a blind copy goes to a configured address. Ports use 0 to mean unset, and the
 * port getters replace it with the standard defaults and store them.
 */
package de.bradevia.config;

import de.bradevia.model.EmailAddress;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Nulltoolkit;

public class EmailConfiguration implements Persistent {
    private String smtpHostName = "localhost";
    private String smtpUsername = "bradevia";
    private String smtpPassword = "";
    private int smtpPort = 0;
    private int smtpSslPort = 0;
    private boolean useSsl = false;
    private boolean sendBcc = true;

    private EmailAddress bccEmailAddress;

    public String getSmtpHostName() {
        return smtpHostName;
    }

    public void setSmtpHostName(String pSmtpHostName) {
        smtpHostName = pSmtpHostName;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the host name, so two configurations with the same host but
        // different ports or credentials are equal; any other object falls to Object.equals, which
        // is false because it cannot be this instance.
        if (!(obj instanceof EmailConfiguration)) {
            return super.equals(obj);
        } else {
            EmailConfiguration that = (EmailConfiguration) obj;
            if (Nulltoolkit.compare(this.getSmtpHostName(), that.getSmtpHostName()) == 0) {
                return true;
            }
        }
        return false;
    }

    public void setSmtpUsername(String pSmtpUsername) {
        smtpUsername = pSmtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSendBcc(boolean sendBcc) {
        this.sendBcc = sendBcc;
    }

    public boolean getSendBcc() {
        return sendBcc;
    }

    public EmailAddress getBccEmailAddress() {
        return bccEmailAddress;
    }

    public void setBccEmailAddress(EmailAddress bccEmailAddress) {
        this.bccEmailAddress = bccEmailAddress;
    }

    public int getSmtpPort() {
        // init fills both ports at once and stores the result, so after setSmtpPort(0) the next
        // read returns 25 again.
        init();
        return smtpPort;
    }

    // unset ports fall back to the SMTP defaults
    private void init() {
        if (smtpPort == 0) {
            smtpPort = 25;
        }
        if (smtpSslPort == 0) {
            smtpSslPort = 465;
        }
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public int getSmtpSslPort() {
        init();
        return smtpSslPort;
    }

    public void setSmtpSslPort(int smtpSslPort) {
        this.smtpSslPort = smtpSslPort;
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }
}
