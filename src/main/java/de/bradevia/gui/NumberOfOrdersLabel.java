/*
 * A label that shows an order count through a localized message pattern and widens its preferred
 * size when the formatted text no longer fits.
 */
package de.bradevia.gui;

import de.bradevia.localization.ResourceProvider;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;

import javax.swing.JLabel;

public class NumberOfOrdersLabel extends JLabel {
  private int number = 0;
  private static final String ROWS_COUNT_TEXT = "TEXT_Number_of_orders";
  
  public int getNumber() {
    return number;
  }
  public void setNumber(final int num) {
    // An unchanged count returns early, so repeated calls do not reformat or repaint.
    if(number == num)
      return;
    number = num;
    final String s = MessageFormat.format(ResourceProvider.instance().getText(ROWS_COUNT_TEXT), num);
    setText(s);
    
    Rectangle2D bounds = getFontMetrics(getFont()).getStringBounds(getText(), getGraphics());
    
    // The label only grows, and only once it has been laid out, since a zero width skips this.
    // Four pixels of slack are added, so text 120.3 wide gives a width of 124.
    if(getWidth() > 0 && bounds.getWidth() > getWidth()) {
      Dimension d = getSize();
      d.width = (int)(bounds.getWidth() + 4);
      setPreferredSize(d);
    }
    
    if(getParent() != null)
      getParent().repaint();
  }
}
