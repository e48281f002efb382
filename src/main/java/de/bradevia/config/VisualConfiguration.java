/*
 * Keeps UI display settings (address warning flag, row alternation color and UI font) and tells
 * registered listeners through a PropertyChangeSupport when a setter changes a value. Listeners
 * register per property name, and each setter stores the new value before firing its event.
 */
package de.bradevia.config;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

public class VisualConfiguration implements Persistent {

    /**
     * Transient, so Java serialization leaves it null; it is therefore created on demand by
     * initChangeSupport before every use.
     */
    private transient PropertyChangeSupport changesupport;

    private boolean showInternationalAddressWarning = true;

    /**
     * Light gray default, used until another color is set.
     */
    private Color alternationColor = new Color(230, 230, 230);

    private Font uiFont;

    public boolean getShowInternationalAddressWarning() {
        return this.showInternationalAddressWarning;
    }

    public void setShowInternationalAddressWarning(boolean showWarning) {
        boolean oldVal = getShowInternationalAddressWarning();
        this.showInternationalAddressWarning = showWarning;
        firePropertyChange("visualconfigAltColor", oldVal, showWarning);
    }

    private <T> void firePropertyChange(String propertyName, T oldVal, T newVal) {
        initChangeSupport();
        // PropertyChangeSupport sends no event when the old and new values are equal and non-null,
        // so setting the same value again notifies nobody; boolean values arrive boxed through T.
        changesupport.firePropertyChange(propertyName, oldVal, newVal);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        initChangeSupport();
        // remove first so the same listener is never registered twice
        changesupport.removePropertyChangeListener(propertyName, listener);
        changesupport.addPropertyChangeListener(propertyName, listener);
    }

    private void initChangeSupport() {
        if (changesupport == null) {
            changesupport = new PropertyChangeSupport(this);
        }
    }

    public Color getAlternationColor() {
        return this.alternationColor;
    }

    public void setAlternationColor(Color alternationColor) {
        Color oldVal = getAlternationColor();
        this.alternationColor = alternationColor;
        firePropertyChange("visualconfigAltColor", oldVal, alternationColor);
    }

    public Font getUiFont() {
        return uiFont;
    }

    public void setUiFont(Font font) {
        Font oldVal = getUiFont();
        this.uiFont = font;
        firePropertyChange("visualconfigFont", oldVal, font);
    }

    @Override
    public boolean equals(Object obj) {
        return ModelHelper.equals(this, obj);
    }
}
