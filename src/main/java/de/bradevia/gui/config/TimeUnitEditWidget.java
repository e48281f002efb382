package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.localization.ResourceProvider;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Widget including a textfield which information about a unit of time can be entered and a combo box to choose a time unity.
 */
public class TimeUnitEditWidget extends JPanel{

  private Set<BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>>> updateListeners = new java.util.HashSet<BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>>>();

  private final FormattedField valueTextField = new FormattedField(NumberFormat.getIntegerInstance());

  private final JComboBox unitBox = new JComboBox(new LocalizedTimeUnit[]{new LocalizedTimeUnit(TimeUnit.SECONDS),
                                                                          new LocalizedTimeUnit(TimeUnit.MINUTES),
                                                                          new LocalizedTimeUnit(TimeUnit.HOURS),
                                                                          new LocalizedTimeUnit(TimeUnit.DAYS)});


  /**
   * Creates a timeUnitEditWidget with the default time, 1 hour.
   */
  public TimeUnitEditWidget(){
    this(1, TimeUnit.HOURS);
  }

  /**
   * @param defaultAmount default time unit amount
   * @param defaultTimeUnit default time unit
   */
  public TimeUnitEditWidget(int defaultAmount, TimeUnit defaultTimeUnit) {
    valueTextField.setValue(defaultAmount);
    valueTextField.setColumns(10);
    valueTextField.addCommitListener(new FormattedField.CommitListener(){
      public void commitComplete(Object value){
        notifyListeners();
      }
    });

    // LocalizedTimeUnit.equals compares only the wrapped unit, so this fresh instance selects the
    // matching list entry. A unit outside the four listed (e.g. MILLISECONDS) matches nothing, and
    // the first entry, SECONDS, stays selected.
    unitBox.setSelectedItem(new LocalizedTimeUnit(defaultTimeUnit));
    // The listener is added after the default selection, so building the widget never notifies
    // anyone.
    unitBox.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e){
        // A selection change fires both DESELECTED and SELECTED events; filtering on SELECTED
        // notifies only once per change.
        if(e.getStateChange() == ItemEvent.SELECTED){
          notifyListeners();
        }
      }
    });
    buildLayout();
  }

  /**
   * Builds the layout of the widget.
   */
  private void buildLayout() {
    FormLayout layout;
    // Columns hold the text field, a 7dlu gap, then the unit box.
    layout = new FormLayout("pref, 7dlu, pref");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
    builder.append(valueTextField);
    builder.append(unitBox);
  }


  /**
   * Adds a passed {@link BackgroundWorkDisplayer.ResultReceiver} to the list of registered listeners.
   * @param listener the listener to receive events
   */
  public void addUpdateListener(BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>> listener){
    // The set ignores a listener that is already registered, so it is notified only once.
    updateListeners.add(listener);
  }

  /**
   * Removes the {@link BackgroundWorkDisplayer.ResultReceiver} from the list of registered listeners.
   * @param listener the listener to remove
   */
  public void removeUpdateListener(BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>> listener){
    updateListeners.remove(listener);
  }

  /**
   * @return the currently selected timeUnit including the time unit and its amount
   */
  public Pair<Integer, TimeUnit> getValue(){
    return getValueImpl((Number)valueTextField.getValue());
  }


  /**
   * Combines the passed amount with the time unit selected in the combo box.
   * @param rawValue unformated number
   * @return the amount paired with the selected time unit
   */
  private Pair<Integer, TimeUnit> getValueImpl(Number rawValue){
    LocalizedTimeUnit unit = (LocalizedTimeUnit)unitBox.getSelectedItem();
    // The parsed number is narrowed with intValue, so an amount outside int range wraps.
    return Pair.create(rawValue.intValue(), unit.timeUnit);
  }

  /**
   * Sets the currently displayed amount in the text field.
   * @param amount the amount to display
   */
  public void setValue(int amount) {
    valueTextField.setValue(amount);
  }

  /**
   * Notifies all listeners about the updated timeUnit and its amount
   */
  private void notifyListeners(){
    Pair<Integer, TimeUnit> value = getValue();
    // HashSet iteration order is unspecified, so listeners are notified in no fixed order.
    for(BackgroundWorkDisplayer.ResultReceiver<Pair<Integer, TimeUnit>> listener : updateListeners){
      listener.receiveResult(value);
    }
  }


  private static class LocalizedTimeUnit {
    private final TimeUnit timeUnit;

    LocalizedTimeUnit(TimeUnit timeUnit){
      this.timeUnit = timeUnit;
    }

    @Override
    public boolean equals(Object other){
      if(!(other instanceof LocalizedTimeUnit)){
        return false;
      } else {
        if(((LocalizedTimeUnit)other).timeUnit == timeUnit){
          return true;
        } else {
          return false;
        }
      }
    }

    @Override
    public String toString(){
      // TimeUnit.toString gives the enum name, so HOURS looks up the key "TEXT_Time_Unit_HOURS".
      return ResourceProvider.instance().getText("TEXT_Time_Unit_" + timeUnit.toString());
    }
  }
}
