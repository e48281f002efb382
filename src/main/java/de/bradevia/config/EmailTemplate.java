/*
 * An email template: the identifier and localized name held by AbstractTemplate, plus an EmailText
 * that getTemplateText returns as the template's generic text.
 */
package de.bradevia.config;

import de.bradevia.model.EmailText;

import java.io.Serializable;

import net.jakobmagiera.persistence.Persistent;

public class EmailTemplate extends AbstractTemplate implements Serializable, Persistent {

    private EmailText emailText;
    /**
     * Transient, so it is not serialized and reads false again after deserialization.
     */
    private transient boolean assigned = false;

    public EmailText getEmailText() {
        return emailText;
    }

    EmailTemplate(String templateId, EmailText emailText) {
        super(templateId);
        this.emailText = emailText;
    }
    EmailTemplate(String templateId, String localizedName, EmailText emailText) {
        super(templateId, localizedName);
        this.emailText = emailText;
    }

    void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public boolean isAssigned() {
        return assigned;
    }

    void setEmailText(EmailText emailText) {
        this.emailText = emailText;
    }

    @Override
    public TemplateText getTemplateText() {
        return getEmailText();
    }
}
