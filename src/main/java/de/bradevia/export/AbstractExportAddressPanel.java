/*
 * Swing form that edits an export address in place. buildLayout reflects over the address class's
 * sorted fields and adds one labeled row per field: a combo box for CountryCodeType, a check box
 * for boolean, and a length-limited text field for everything else. Each widget writes user edits
 * straight back through the property's setter. When the source Address changes,
 * sourceAddressChanged refills the export address and rebuilds the whole form, so the widgets show
 * the refilled values.
 */
package de.bradevia.export;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.gui.LimitedTextField;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.model.Address;
import de.bradevia.model.annotation.MinMaxEditSize;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.jakobmagiera.lang.reflection.Hidden;
import net.jakobmagiera.lang.reflection.ModelHelper;

/**
 * Basisklasse fuer die Adressbearbeitung.
 * 
 * 
 */
public abstract class AbstractExportAddressPanel<T extends AbstractExportAddress>
        extends JPanel implements AddressChangeListener {

    /**
     * Shared with subclasses and changed by every widget listener through its setters.
     */
    protected final T address;

    /**
     * Passed to fillFrom on each source change.
     */
    private final CountryCodeType homeCountry;

    public AbstractExportAddressPanel(T address,
            CountryCodeType homeCountry) {
        super();
        this.address = address;
        this.homeCountry = homeCountry;
        // Builds the form immediately, so every getter on the address is invoked during
        // construction.
        buildLayout();
    }

    public void sourceAddressChanged(Address a) {
        // The refill must come before the rebuild so that the new widgets show the refilled
        // values.
        address.fillFrom(a, homeCountry);
        buildLayout();
    }

    protected void buildLine(String labeltext, JComponent component,
            DefaultFormBuilder builder2) {
        builder2.appendTitle(labeltext);
        builder2.append(component);
        builder2.nextLine();
    }

    /**
     * Items are the address's valid countries. The initial selection is set before the listener is
     * added, so it does not write back. After that only SELECTED events call the setter, since a
     * change also fires DESELECTED for the previous item.
     */
    protected JComboBox createCountrySelectionBox(CountryCodeType value,
    		final PropertyDescriptor fieldDescriptor) {
    	JComboBox combo = BradeviaUtil.buildComboBox(address.getValidCountries(), Address.COUNTRY_CODE_TO_STRING);
    	combo.setSelectedItem(value);
    	combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					try {
						fieldDescriptor.getWriteMethod().invoke(address,arg0.getItem());
					} catch (IllegalArgumentException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
    	return combo;
    }

    protected void buildLayout() {
        // Layout Definitionieren
        removeAll();
        // Uses three columns: the label, a 7dlu gap, and the component column, which takes the
        // extra width. removeAll above keeps a rebuild from appending a second set of rows.
        FormLayout layout = new FormLayout("pref, 7dlu, pref:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        Class<? extends AbstractExportAddress> clazz = address.getClass();
        for (Field f : ModelHelper.getSortedFields(clazz)) {
            try {
                PropertyDescriptor descriptor = ModelHelper.findPropertyDescriptor(
                        f.getName(), clazz);
                Method reader = descriptor.getReadMethod();

                Object getvalue = reader.invoke(address);
                JComponent component = null;

                // Country and boolean fields get no row when their value is null, and they skip
                // the Hidden check that applies to text fields.
                if (f.getType().equals(CountryCodeType.class)) {
                    // COUNTRY_BOX
                    if (getvalue != null) {
                        CountryCodeType country = ((CountryCodeType) getvalue);

                        component = createCountrySelectionBox(country, descriptor);
                    }
                } else if (f.getType().equals(Boolean.TYPE) || f.getType().equals(Boolean.class)) {
                	if (getvalue != null) {
                        Boolean tempFlag = ((Boolean) getvalue);
                        
                        component = createCheckBox(tempFlag, descriptor);
                    }
                }
                else {
                    // A field that configureVisibility rejects gets no row at all.
                    if (!configureVisibility(f)) {
                        continue;
                    }

                    // A null value shows as the text "null".
                    String value = String.valueOf(getvalue);
                    LimitedTextField field = null;
                    if (f.isAnnotationPresent(MinMaxEditSize.class)) {
                        int maxlength = f.getAnnotation(MinMaxEditSize.class).max();
                        int prefsize = f.getAnnotation(MinMaxEditSize.class).size();
                        field = new LimitedTextField(prefsize, maxlength, value);
                    } else {
                        // Without MinMaxEditSize the field uses 20 for both preferred size and max
                        // length.
                        field = new LimitedTextField(20, 20, value);
                    }
                    configureField(f, field);
                    // Every document change calls the setter with the full text, so the setter
                    // must accept a String; a reflection failure is rethrown unchecked from the
                    // listener.
                    field.getDocument().addDocumentListener(
                            new UpdaterDocumentListener() {
                                protected void updateOccured(String string) {
                                    try {
                                        descriptor.getWriteMethod().invoke(
                                                address, string);
                                    } catch (IllegalArgumentException e) {
                                        throw new RuntimeException(e);
                                    } catch (IllegalAccessException e) {
                                        throw new RuntimeException(e);
                                    } catch (InvocationTargetException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                    component = field;
                }
                
                // The label text comes from the address's resource key for the field.
                if (component != null) {
                	String labeltext = address.getLocalizedNameForField(f);
                	buildLine(labeltext, component, builder);
                }

            } catch (IntrospectionException e1) {
                throw new RuntimeException(e1);
            } catch (IllegalArgumentException e2) {
                throw new RuntimeException(e2);
            } catch (IllegalAccessException e3) {
                throw new RuntimeException(e3);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        // Standardeinrcker by Rand
        builder.setDefaultDialogBorder();
        // revalidate makes Swing lay out the replaced components.
        revalidate();
    }

    /**
     * Each click writes the new selected state through the setter. setSelected after construction
     * does not fire the action, so the initial value is not written back.
     */
    private JComponent createCheckBox(final Boolean tempFlag, final PropertyDescriptor propertyDescriptor) {
    	AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					propertyDescriptor.getWriteMethod().invoke(address,((JCheckBox) arg0.getSource()).isSelected());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
    	};
    	JCheckBox cb = new JCheckBox(action);
    	cb.setSelected(tempFlag);
		return cb;
	}

	/**
	 * Hook for subclasses to adjust a text field after it is created; empty by default.
	 */
	protected void configureField(Field f, LimitedTextField field) {

    }

    /**
     * Can be overridden; by default hides fields annotated Hidden.
     */
    protected boolean configureVisibility(Field f) {
        if (f.isAnnotationPresent(Hidden.class)) {
            return false;
        }
        return true;
    }

}
