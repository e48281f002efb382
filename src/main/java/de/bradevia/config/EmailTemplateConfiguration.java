package de.bradevia.config;

import de.bradevia.model.EmailText;
import de.bradevia.model.persistent.PersistenceHandlerAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class EmailTemplateConfiguration implements TemplateConfiguration<EmailTemplate> {
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        ajc$preClinit();
    }

    /**
     * The id doubles as the localized name and the text starts empty. PersistenceHandlerAspect is
     * notified after setTemplate. The result is read back through getTemplate, so callers get
     * whatever setTemplate stored.
     */
    @Override
    public EmailTemplate createTemplate(String templateId) {
        setTemplate(templateId, templateId, new EmailText("",""));
        PersistenceHandlerAspect.aspectOf()
                .ajc$afterReturning$de_bradevia_model_persistent_PersistenceHandlerAspect$1$d203df9d(ajc$tjp_0);
        return getTemplate(templateId);
    }

    /**
     * Runs from the static initializer and describes the setTemplate call that createTemplate
     * hands to PersistenceHandlerAspect.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("EmailTemplateConfiguration.java", EmailTemplateConfiguration.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1000401", "setTemplate", "de.bradevia.config.EmailTemplateConfiguration",
                "java.lang.String:java.lang.String:de.bradevia.config.TemplateText",
                "templateId:localizedName:templateText", "", "void"), 8);
    }
}
