package de.bradevia.config;

/**
 * Interface for templates.
 * 
 */
public interface TemplateText {

}
