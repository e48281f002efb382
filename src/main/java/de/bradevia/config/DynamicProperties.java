/*
 * Stores typed properties in a map keyed by property name and fills in each property's default on
 * first read. A Property pairs a name with a type class, and get first writes the default into the
 * map if the key is absent, then casts the stored value to the property's type. Values written
 * through the inherited map methods take any Object and are not checked against that type.
 */
package de.bradevia.config;

import de.bradevia.localization.ResourceProvider;

import java.text.MessageFormat;
import java.util.HashMap;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Pair;

/**
 * Speichert beliebige Eigenschaften. 
 *
 */
public class DynamicProperties extends HashMap<String, Object> implements Persistent {
    /**
     * Reading writes the default into the map as a side effect, so the key is present afterwards.
     * The cast is unchecked, so a value of another type stored under this name fails only where
     * the caller uses it.
     */
    public <T> T get(Property<T> property) {
        initDefault(property);
        return (T) super.get(property.getName());
    }
    
    public <T> void set(Property<T> property, T value) {
        super.put(property.getName(), value);
    }
    
    /**
     * Only an absent key triggers the default; a key stored with a null value counts as present
     * and stays null.
     */
    private <T> void initDefault(Property<T> property) {
        if (!containsKey(property.getName())) {
            set(property, property.getDefaultValue());
        }
    }
    
    /**
     * Eine dynamische Programmeigenschaft mit Name und Typ. Zu jedem
     * Typ gibt es einen festen Standardwert, der ohne manuelle Zuweisung
     * verwendet wird.
     * 
     * @param <T> Der Datentyp
     */
    public static class Property<T> extends Pair<String, Class<T>> {
        private final T defaultValue;
        
        /**
         * Derives the default from the type, so an unsupported type such as Float throws here, at
         * construction.
         */
        public Property(String key, Class<T> type) {
            super(key, type);
            defaultValue = getDefaultValueFor(key, type);
        }
        
        public Property(String key, Class<T> type, T defaultValue) {
            super(key, type);
            this.defaultValue = defaultValue;
        }
        
        @SuppressWarnings("unchecked")
        private T getDefaultValueFor(String key, Class<T> type) {
            // Checks the supported wrapper types in order; a type matching none of them reaches
            // the exception below.
            if (Boolean.class.isAssignableFrom(type)) {
                return (T) Boolean.FALSE;
            } else if (String.class.isAssignableFrom(type)) {
                return (T) "";
            } else if (Integer.class.isAssignableFrom(type)) {
                return (T) Integer.valueOf(0);
            } else if (Long.class.isAssignableFrom(type)) {
                return (T) Long.valueOf(0L);
            } else if (Double.class.isAssignableFrom(type)) {
                return (T) Double.valueOf(0.0);
            }
            throw new IllegalArgumentException(MessageFormat.format(
                    ResourceProvider.instance().getText("TEXT_unsupported_type_for_property_x"), key) + ": " + type.getName());
        }
        
        public T getDefaultValue() {
            return defaultValue;
        }
        
        public String getName() {
            return getFirst();
        }
        
        public Class<T> getType() {
            return getSecond();
        }
        
        @Override
        public String toString() { 
            return getName();
        }
    }
}
