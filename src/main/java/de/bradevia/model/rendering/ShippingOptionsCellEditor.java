package de.bradevia.model.rendering;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.EditableComboboxItemListener;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.ShippingInformation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.jakobmagiera.gui.focus.RequestFocusProxy;
import net.jakobmagiera.gui.table.render.AbstractComplexCellEditor;
import net.jakobmagiera.gui.table.render.ColumnWidthAdjuster;

/**
 * Editor that adjusts price and shipping type at once.
 */
public class ShippingOptionsCellEditor extends AbstractComplexCellEditor implements ColumnWidthAdjuster {
	/**
	 * Backend configuration
	 */
	private final BradeviaConfiguration config;
	/**
	 * Editing view.
	 */
	private JPanel editingView;
	/**
	 * Text input for price
	 */
	private final JTextField textField = new JTextField(3);
	/**
	 * Combobox choosing the shipping type
	 */
	private final JComboBox box = new JComboBox();
	/**
	 * Item listener currently installed on the combo box
	 */
	private ItemListener itemListener;
	/**
	 * Action listener currently installed on the combo box
	 */
	private ActionListener actionListener;
	
	/**
	 * CTOR.
	 * @param config Backend configuration
	 */
	public ShippingOptionsCellEditor(BradeviaConfiguration config) {
		// Edits price and shipping type in one cell: a price field beside an editable combo box of
		// configured shipping types.
		this.config = config;
		//Enter on the combo box stops editing.
		box.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					stopCellEditing();
				}
			}
		});
	}
	
	@Override
	protected JComponent createEditingView(Object value) {
		editingView = new JPanel();
		ShippingInformation info = ((ShippingInformation) value);
		fillComboBox(info);
		fillTextField(info);
		box.setEditable(true);
		box.removeItemListener(itemListener);
		box.removeActionListener(actionListener);
		itemListener = new EditableComboboxItemListener<ShippingInformation>() {
			
			@Override
			protected void applyEditedValue(ShippingInformation newValue, String insertedValue) {
				newValue.setName(insertedValue);
				box.setSelectedItem(newValue);
				addShippingType(newValue);
			}
			
			@Override
			protected void selectionChanged(ShippingInformation object) {
				fillTextField(object);
				
			}
		};
		box.addItemListener(itemListener);
		actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// JComboBox sends "comboBoxEdited" when text typed into its editor is committed,
				// so committing typed text also ends the cell edit.
				if ("comboBoxEdited".equals(arg0.getActionCommand())) {
					stopCellEditing();
				}
			}
		};
		box.addActionListener(actionListener);
		// Column 1 is 25dlu for the price field, column 2 at least 50dlu and growing for the combo
		// box.
		FormLayout layout = new FormLayout("25dlu, 50dlu:grow", "center:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, editingView);
		CellConstraints cc = new CellConstraints();
		builder.add(textField, cc.rc(1, 1));
		builder.add(box, cc.rc(1, 2));
		// Focus requests on the cell go to the price field, so editing starts with the price.
		return RequestFocusProxy.installOn(editingView, textField).getProxy();
	}
	
	/**
	 * Fills the combo box with the sorted configured shipping types and selects the given one
	 * @param info Shipping information to select, may be null
	 */
	private void fillComboBox(ShippingInformation info) {
		Vector<ShippingInformation> v = new Vector<ShippingInformation>();
		// The TreeSet sorts by the natural order of ShippingInformation and drops entries that
		// compare equal.
		TreeSet<ShippingInformation> types = new TreeSet<ShippingInformation>();
		types.addAll(config.getShippingTypes());
		v.addAll(types);
		box.setModel(new DefaultComboBoxModel(v));
		if (info != null) {
			box.setSelectedItem(info);
		}
	}

	/**
	 * Shows the price of the given shipping info in the text field
	 * @param info Shipping info
	 */
	private void fillTextField(ShippingInformation info) {
		if (info == null) {
			textField.setText("");
			return;
		}
		// The price is shown with toString and read back with the MonetaryValue String
		// constructor, so that form must parse again.
		textField.setText(info.getPrice().toString());
	}

	
	@Override
	protected int determineHeight(Object value) {
		return box.getPreferredSize().height + 3;
	}
	
	@Override
	protected Object retrieveValueFromEditor(Object editedValue) {
		// The name comes from the combo box and the price from the field, put into a new object
		// rather than changing the selected entry.
		ShippingInformation selected = (ShippingInformation) box.getSelectedItem();
		ShippingInformation result = new ShippingInformation(
				new MonetaryValue(textField.getText().trim()),
				selected.getName());
		// Every committed value goes back into the configuration, so a newly typed type stays
		// available.
		addShippingType(result);
		return result;
	}

	@Override
	public int getDesiredWidth() {
		return box.getPreferredSize().width + textField.getPreferredSize().width * 2;
	}
	
	/**
	 * Adds a new shiping type to the configuration.
	 * @param info New shipping information
	 */
	private void addShippingType(ShippingInformation info) {
		config.addShippingType(info);
	}
	
}
