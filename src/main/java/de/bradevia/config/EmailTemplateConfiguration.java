/*
 * Creates new email templates for a TemplateConfiguration of EmailTemplate, storing them with
 * setTemplate and reading them back with getTemplate. A new template takes its id as its localized
 * name and starts with an EmailText built from two empty strings. The change is then reported to
 * PersistenceHandlerAspect with a join point prepared once at class load.
 */
package de.bradevia.config;

import de.bradevia.model.EmailText;
import de.bradevia.model.persistent.PersistenceHandlerAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class EmailTemplateConfiguration implements TemplateConfiguration<EmailTemplate> {
    private static JoinPoint.StaticPart SET_TEMPLATE_JOIN_POINT;

    static {
        initJoinPoints();
    }

    @Override
    public EmailTemplate createTemplate(String templateId) {
        setTemplate(templateId, templateId, new EmailText("",""));
        PersistenceHandlerAspect.aspectOf()
                .forwardModification(SET_TEMPLATE_JOIN_POINT);
        // The result is whatever getTemplate finds under that id, not an object built here, so
        // callers get what setTemplate stored.
        return getTemplate(templateId);
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("EmailTemplateConfiguration.java", EmailTemplateConfiguration.class);
        SET_TEMPLATE_JOIN_POINT = factory.makeSJP("method-call",
                factory.makeMethodSig("1000401", "setTemplate", "de.bradevia.config.EmailTemplateConfiguration",
                "java.lang.String:java.lang.String:de.bradevia.config.TemplateText",
                "templateId:localizedName:templateText", "", "void"), 8);
    }
}
