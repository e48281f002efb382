package de.bradevia.config;

import java.util.Collection;

import net.jakobmagiera.persistence.Persistent;

/**
 * Template store for templates of type T, created and removed by name.
 */
public interface TemplateConfiguration<T extends AbstractTemplate> extends Persistent {
    T getTemplate(final String type);

    void removeTemplate(String name);

    Collection<T> getTemplates();

    void createDefaultTemplates();

    T createTemplate(final String name);

    void setTemplate(String name, String replyTo, TemplateText body);
}
