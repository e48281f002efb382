/*
 * Edit panel for one address that adjusts two fields: the postal-code box gets a maximum length of
 * 10 once a country is set, and the county field is visible only for Irish addresses. Visibility
 * of all other fields is left to the parent.
 */
package de.bradevia.export.hermes;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExportAddressPanel;
import de.bradevia.gui.LimitedTextField;

import java.lang.reflect.Field;

class HermesAddressPanel
        extends AbstractExportAddressPanel<HermesAddress> {
    
    public HermesAddressPanel(HermesAddress address,
            CountryCodeType defaultCountry) {
        super(address, defaultCountry);
    }

    @Override
    protected void configureField(Field field, LimitedTextField textField) {
        if (field.getName().equals("postalCode") && address.getCountry() != null) {
            // 10 is the largest limit getPostalCodeLength uses, so the box accepts any code that
            // validation could allow.
            textField.setMaxLength(10);
        }
    }
    
    @Override
    protected boolean configureVisibility(Field field) {
    	if (field.getName().equals("county")) {
    		if (address.getCountry() != null && address.getCountry().equals(CountryCodeType.IE)) {
    			return true;
    		}
    		return false;
    	}
    	return super.configureVisibility(field);
    }
}
