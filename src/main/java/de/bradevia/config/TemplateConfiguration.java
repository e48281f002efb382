package de.bradevia.config;

import java.util.Collection;

import net.jakobmagiera.persistence.Persistent;

/**
 * Template store for templates of type T, created and removed by id.
 */
public interface TemplateConfiguration<T extends AbstractTemplate> extends Persistent {
    T getTemplate(final String templateId);

    void removeTemplate(String templateId);

    Collection<T> getTemplates();

    void createDefaultTemplates();

    T createTemplate(final String templateId);

    void setTemplate(String templateId, String localizedName, TemplateText templateText);
}
