/*
 * A combo box of order states that replaces its whole model whenever it receives an orderState
 * property change. It also keeps its own height at the selected state's renderer height, centered
 * vertically in the bounds it is given.
 */
package de.bradevia.gui;

import de.bradevia.model.OrderState;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combobox, welche sich selbstständig Updatet, 
 * indem sie bei Änderungen der Eigenschaft orderState
 * entsprechend ihre Values aktualisiert.
 */

public class UpdatetableCombobox extends JComboBox implements PropertyChangeListener {

  public UpdatetableCombobox(Vector<OrderState> vector) {
    super(vector);

  }

  public void propertyChange(PropertyChangeEvent evt) {
    if("orderState".equals(evt.getPropertyName()))
      setModel(new DefaultComboBoxModel(new Vector((List)(evt.getNewValue()))));
  }

  public void setBounds(Rectangle r) {
    OrderState selectedItem = (OrderState)getSelectedItem();
    
    // This needs a selected OrderState, and it changes the caller's Rectangle in place. For
    // example, an offered height of 30 with a renderer height of 20 gives a difference of 10, so y
    // moves down 5 and the height becomes 20.
    int heightDiff = r.height - selectedItem.getRendererHeight();
    if(heightDiff > 0) {
      r.y += heightDiff / 2;
    }
    r.height = selectedItem.getRendererHeight();
    super.setBounds(r);
  }
  
  
  
}
