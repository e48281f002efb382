/*
 * Models one step in an editable, position-ordered chain of order statuses, linked to its
 * neighbours by next/previous references that start out pointing at the state itself. Each
 * per-status option (boolean flags and lists or sets of email, invoice and packing-list templates)
 * is held in a StatusTransition owned by this state, and the getters and setters delegate to it.
 * Several transitions are created lazily, so a deserialized instance that lacks them still works.
 * The Swing actions from getStatusActions pass add, delete and move requests to an
 * OrderStatusChangeListener. Equality and hashing use name plus position, while sorting uses
 * position alone.
 */
package de.bradevia.model;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.EmailTemplate;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.config.OrderStatusChangeListener;
import de.bradevia.gui.ImageLoader;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.annotation.PreferredColumnWidth;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.table.annotation.Editable;
import net.jakobmagiera.lang.reflection.Hidden;
import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;

/**
 *
 * implements comparable, so lists of this class can be sorted easily...
 *
 */
public class OrderState implements Comparable<OrderState>,Serializable,Persistent {
  /**
   * factory interface for GUICE-assisted-Injection
   */
  public interface Factory {
    public OrderState create(@Assisted("name") String name, String imageFilename,int position);
  }

  @SortOrder(n=1)
  @Editable
  private String orderstateName;
  @SortOrder(n=2)
  @Editable
  @PreferredColumnWidth(width = 130)
  private IconFilename imagename;
  /**
   * values are stored in the corresponding StatusTransition.
   */
  @SortOrder(n=3)
  @Editable
  @PreferredColumnWidth(width = 120)
  private transient Set<EmailTemplate> emailTemplatesForGeneration;
  /**
   * values are stored in the corresponding StatusTransition.
   */
  @SortOrder(n=4)
  @Editable
  @PreferredColumnWidth(width = 120)
  private transient List<InvoiceTemplate> invoiceTemplatesForGeneration;
  
  @SortOrder(n=5)
  @Editable
  @PreferredColumnWidth(width = 120)
  private transient ArrayList<InvoiceTemplate> packingListTemplatesForGeneration;
  /**
   * all StatusTransitions having a boolean value which is currently true.
   */
  @SortOrder(n=6)
  @Editable
  private transient StatusTransition<Boolean>[] activeBooleanTransitions;
  @SortOrder(n=7)
  @Editable
  @PreferredColumnWidth(width = 160)
  private transient Action[] statusActions;
  
  
  /**
   * Numbering that compareTo, equals, hashCode, greaterOrEqual and getStatusActions all rely on;
   * the action logic treats 1 and 2 as the first two slots.
   */
  @Hidden
  private int position;
  /**
   * A reference to itself marks the end of the chain; getStatusActions then offers only "add
   * before".
   */
  @Hidden
  private OrderState next=this;
  /**
   * A reference to itself makes getStatusActions return no actions at all, and this check wins
   * over every position check.
   */
  @Hidden
  private OrderState previous=this;
  /**
   * Cache filled by getImageIcon and cleared by setImagename, so the icon file is loaded once per
   * name.
   */
  @Hidden
  private transient ImageIcon imageIcon;
  /**
   * Transient and not set by the constructor; it must be supplied through setStatusChangeListener
   * before any action fires, or actionPerformed throws NullPointerException.
   */
  @Hidden
  private transient OrderStatusChangeListener statusChangeListener;
  /**
   * The five action fields stay null until initDefaultActions runs, and because they are transient
   * they are rebuilt on first use after deserialization.
   */
  @Hidden
  private transient Action ACTION_ADD_STATUS_AFTER;
  @Hidden
  private transient Action ACTION_ADD_STATUS_BEFORE;
  @Hidden
  private transient Action ACTION_DELETE_STATUS;
  @Hidden
  private transient Action ACTION_MOVE_STATUS_UP;
  @Hidden
  private transient Action ACTION_MOVE_STATUS_DOWN;
  @Hidden
  private transient Action[] defaultActions;
  /**
   * Java deserialization does not rerun this initializer for a transient field, so it is null
   * afterwards; initChangeSupport recreates it.
   */
  @Hidden
  private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  
  
  /**
   * The final transitions are created with this state as owner; readResolve sets the owner again
   * after deserialization.
   */
  @Hidden
  private final StatusTransition<Set<EmailTemplate>> emailTemplatesForGenerationST = new StatusTransition<Set<EmailTemplate>>(new HashSet<EmailTemplate>(),"emailTemplatesForGeneration",this);
  @Hidden
  private final StatusTransition<List<InvoiceTemplate>> invoiceTemplatesForGenerationST = new StatusTransition<List<InvoiceTemplate>>(new ArrayList<InvoiceTemplate>(),"invoiceTemplatesForGeneration",this);
  /**
   * Null until initPackingListST runs, including when deserialized data did not contain it; every
   * accessor calls the init method first.
   */
  @Hidden
  private StatusTransition<List<InvoiceTemplate>> packingListTemplatesForGenerationST;
  @Hidden
  private final StatusTransition<Boolean> autofetchfeedbackST = new StatusTransition<Boolean>(false,"autofetchfeedback",this);
  @Hidden
  private final StatusTransition<Boolean> autoleavefeedbackST = new StatusTransition<Boolean>(false,"autoleavefeedback",this);
  @Hidden
  private final StatusTransition<Boolean> generateAddressesST = new StatusTransition<Boolean>(false,"generateAddresses",this);
  @Hidden
  private StatusTransition<Boolean> setShippingDateST;
  @Hidden
  private StatusTransition<Boolean> setPaidDateST;
  
  @Hidden
  private StatusTransition<Boolean> checkPaymentReceivedST;
  
  
  /**
   * Transient, so it is null after deserialization; only the two "add status" actions use it.
   */
  @Hidden
  @Inject
  private final transient Factory factory;
  
  
  
  
  @Inject
  public OrderState(@Assisted("name")final String orderstateName,@Assisted String imagename,@Assisted int position,Factory factory,ImageLoader il) {
    // The plain filename is wrapped with the loader so the icon can be loaded later on demand.
    this.imagename = new IconFilename(imagename,il);
    this.orderstateName = orderstateName;
    this.position = position;
    this.factory = factory;
  }

  public void setPrevious(OrderState previous) {
    this.previous = previous;
  }

  /**
   * A null cache triggers a fresh load through IconFilename.getIcon, which builds a new ImageIcon
   * each time.
   */
  public Icon getImageIcon() {
    if (imageIcon==null) {
      imageIcon = imagename.getIcon();
    }
    return imageIcon;
  }

  public boolean getGenerateAddresses() {
    return generateAddressesST.getTransitionValue();
  }

  
  public void setGenerateAddresses(boolean generateAddresses) {
    generateAddressesST.setTransitionValue(generateAddresses);
  }

  public boolean getAutofetchfeedback() {
    return autofetchfeedbackST.getTransitionValue();
  }

  
  public void setAutofetchfeedback(boolean autofetchfeedback) {
    autofetchfeedbackST.setTransitionValue(autofetchfeedback);
  }

  public String getOrderstateName() {
    return orderstateName;
  }
  public Integer getPosition() { return position;}

  /**
   * Unboxing a null argument throws NullPointerException.
   */
  public void setPosition(Integer newPosition) {
    this.position = newPosition;
    
  }

  public void setNext(OrderState next) {
    this.next = next;
  }


  // sort order is given by position field!
  @Override
  public int compareTo(OrderState arg0) {
    // Names are ignored, so two different states at the same position compare as 0.
    return getPosition().compareTo(arg0.getPosition());
  }

  @Override
  public String toString() {
    return getOrderstateName();
  }

  @Override
  public boolean equals(Object obj) {
    // Non-OrderState arguments fall back to Object identity, which yields false for any other
    // object.
    if (!(obj instanceof OrderState))
      return super.equals(obj);
    OrderState other = (OrderState)obj;
    // Both the name and the position must match; a null name throws NullPointerException here.
    return getOrderstateName().equals(other.getOrderstateName()) && (getPosition().equals(other.getPosition()));
  }

  @Override
  public int hashCode() {
    // The hash comes from concatenated text, e.g. name "Paid" at position 3 hashes "Paid3", so
    // equal states always hash alike.
    return (getOrderstateName()+getPosition().toString()).hashCode();
  }

  public int getRendererHeight() {
    // Loads the icon if needed; a 16-pixel icon gives a height of 18.
    return getImageIcon().getIconHeight()+2;
  }

  public Collection<EmailTemplate> getEmailTemplatesForGeneration() {
    // Returns a snapshot copy of the backing HashSet in its iteration order, so passing the result
    // back to the setter is harmless.
    return Collections.unmodifiableList(new ArrayList<EmailTemplate>(emailTemplatesForGenerationST.getTransitionValue()));
  }

  public void setEmailTemplatesForGeneration(Collection<EmailTemplate> emailTemplatesForGeneration) {
    // The set is emptied and refilled in place so the transition keeps the same object; duplicates
    // in the argument collapse.
    emailTemplatesForGenerationST.getTransitionValue().clear();
    emailTemplatesForGenerationST.getTransitionValue().addAll(emailTemplatesForGeneration);
  }

  public void addEmailTemplate(EmailTemplate emailTemplate) {
    // Adding a template that is already present has no effect because the backing collection is a
    // set.
    emailTemplatesForGenerationST.getTransitionValue().add(emailTemplate);
  }
  
  
  public OrderState getNext() {
    return next;
  }

  public OrderState getPrevious() {
    return previous;
  }

  public Collection<InvoiceTemplate> getPackingListTemplatesForGeneration() {
    initPackingListST();
    // An unmodifiable but live view of the backing list, so it reflects later changes.
    return Collections.unmodifiableList(packingListTemplatesForGenerationST.getTransitionValue());
  }

  public void setPackingListTemplatesForGeneration(
      Collection<InvoiceTemplate> packingListTemplates) {
    initPackingListST();
    // The argument is copied before the clear, because it may be the live view from the getter,
    // which would otherwise be emptied before addAll reads it.
    List<InvoiceTemplate> templates = new ArrayList<InvoiceTemplate>(packingListTemplates);
    packingListTemplatesForGenerationST.getTransitionValue().clear();
    packingListTemplatesForGenerationST.getTransitionValue().addAll(templates);
  }

  
  public Collection<InvoiceTemplate> getInvoiceTemplatesForGeneration() {
    return Collections.unmodifiableList(invoiceTemplatesForGenerationST.getTransitionValue());
  }

  
  public void setInvoiceTemplatesForGeneration(Collection<InvoiceTemplate> invoiceTemplatesForGeneration) {
    // Copying first for the same reason: getInvoiceTemplatesForGeneration returns a view of this
    // very list.
    List<InvoiceTemplate> templates = new ArrayList<InvoiceTemplate>(invoiceTemplatesForGeneration);
    invoiceTemplatesForGenerationST.getTransitionValue().clear();
    invoiceTemplatesForGenerationST.getTransitionValue().addAll(templates);
  }

  
  public void addInvoiceTemplate(InvoiceTemplate invoiceTemplate) {
    // The list itself allows duplicates, so the contains check keeps each template at most once.
    if (!invoiceTemplatesForGenerationST.getTransitionValue().contains(invoiceTemplate))
    invoiceTemplatesForGenerationST.getTransitionValue().add(invoiceTemplate);
  }

  public IconFilename getImagename() {
    return imagename;
  }

  public void setImagename(IconFilename imagename) {
    IconFilename oldImageName = this.imagename;
    this.imagename = imagename;
    // Dropping the cache makes the next getImageIcon load the new file.
    imageIcon = null;
    // The property name is "orderState", so only listeners registered under that name are
    // notified.
    firePropertyChange("orderState", oldImageName, imagename);
  }

  public void setOrderstateName(String orderstateName) {
    this.orderstateName = orderstateName;
  }

  /**
   * The checks run in order: unlinked previous gives no actions, position 1 gives only "add
   * after", position 2 gives everything except "move up", and a self-linked next gives only "add
   * before". Everything else gets all five actions. A state at position 2 that is also last still
   * gets the position-2 set.
   */
  public Action[] getStatusActions() {
    initDefaultActions();
    if (getPrevious()==this) {
      return new Action[0];
    } else {
      if (getPosition() == 1) { // insert only "after"
        return new Action[] { ACTION_ADD_STATUS_AFTER };
      } else if (getPosition() == 2){
        return new Action[] { ACTION_MOVE_STATUS_DOWN, ACTION_ADD_STATUS_BEFORE, ACTION_ADD_STATUS_AFTER, ACTION_DELETE_STATUS };
      } if (getNext() == this) {
        return new Action[] { ACTION_ADD_STATUS_BEFORE };
      } else
        return defaultActions;
    }
  }

  /**
   * A null defaultActions is the only marker, so all five actions are built together exactly once
   * per instance.
   */
  private void initDefaultActions() {
    if (defaultActions == null) {
      ACTION_ADD_STATUS_AFTER = new AbstractAction("Neuer Status dahinter") {
    
        @Override
        public void actionPerformed(ActionEvent e) {
          // The generated name is "Status" plus a random number from 0 to 99999, so two new states
          // can get the same name.
          OrderState state = factory.create(
              "Status"+new Random().nextInt(100000),
              "imagenotfound.png",
              getPosition() + 1);
          // The listener receives this position plus one as the insertion point, matching the new
          // state's own position.
          statusChangeListener.addStatus(state,getPosition()+1);
        }
      };
      ACTION_ADD_STATUS_AFTER.putValue(Action.SMALL_ICON,new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.ORDER_STATE_ACTION_NEW_AFTER)));
      
      ACTION_ADD_STATUS_BEFORE = new AbstractAction("Neuer Status davor") {
    
        @Override
        public void actionPerformed(ActionEvent e) {
          // The new state carries position minus one, but the listener is given this state's
          // current position as the insertion point.
          OrderState state = factory.create(
              "Status"+new Random().nextInt(100000),
              "imagenotfound.png",
              getPosition() -1);
          statusChangeListener.addStatus(state,getPosition());
    
        }
      };
      ACTION_ADD_STATUS_BEFORE.putValue(Action.SMALL_ICON,new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.ORDER_STATE_ACTION_NEW_BEFORE)));
  
  
      ACTION_DELETE_STATUS = new AbstractAction(ResourceProvider.instance().getText("TEXT_delete_status")) {
    
        @Override
        public void actionPerformed(ActionEvent e) {
          // OrderState.this is needed because inside the anonymous action plain this would mean
          // the action.
          statusChangeListener.removeStatus(OrderState.this);
    
        }
      };
      ACTION_DELETE_STATUS.putValue(Action.SMALL_ICON,new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.AUCTION_STATE_ACTION_DELETE)));
  
      ACTION_MOVE_STATUS_UP = new AbstractAction("Status nach oben verschieben") {
  
        @Override
        public void actionPerformed(ActionEvent e) {
          // The boolean tells the listener the direction: true for the "up" action, false for the
          // "down" action.
          statusChangeListener.moveStatus(OrderState.this, true);
        }
      };
      ACTION_MOVE_STATUS_UP.putValue(Action.SMALL_ICON,new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.ORDER_STATE_ACTION_MOVE_UP)));
  
  
      ACTION_MOVE_STATUS_DOWN = new AbstractAction("Status nach unten verschieben") {
  
        @Override
        public void actionPerformed(ActionEvent e) {
          statusChangeListener.moveStatus(OrderState.this, false);
          
        }
      };
      
      ACTION_MOVE_STATUS_DOWN.putValue(Action.SMALL_ICON,new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.ORDER_STATE_ACTION_MOVE_DOWN)));
      
      
      // This order (up, down, before, after, delete) is the order returned for states in the
      // middle of the chain.
      defaultActions = new Action[] {ACTION_MOVE_STATUS_UP,ACTION_MOVE_STATUS_DOWN,ACTION_ADD_STATUS_BEFORE,ACTION_ADD_STATUS_AFTER,ACTION_DELETE_STATUS};
    }
  }

  public void setStatusActions(Action[] statusActions) {

  }

  public void setStatusChangeListener(OrderStatusChangeListener statusChangeListener) {
    this.statusChangeListener = statusChangeListener;
  }

  
  public Boolean getAutoleavefeedback() {
    return autoleavefeedbackST.getTransitionValue();
  }

  
  public void setAutoleavefeedback(Boolean autoleavefeedback) {
    autoleavefeedbackST.setTransitionValue(autoleavefeedback);
  }

  /**
   * Listener notification is routed through BradeviaUtil.invokeOnEDT, so it runs on the Swing
   * event thread whichever thread changed the value.
   */
  private void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
    // Ensures the support object exists even on a deserialized instance before the notification is
    // queued.
    initChangeSupport();
    BradeviaUtil.invokeOnEDT(new Runnable() {
      @Override
      public void run() {
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null; IconFilename keeps Object equality, so only the same instance counts as equal.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
      }
    });
  }

  private void initChangeSupport() {
    if (changeSupport==null) {
      changeSupport = new PropertyChangeSupport(this);
    }
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    initChangeSupport();
    // Removing first keeps a listener from being registered twice for the same property, which
    // PropertyChangeSupport would otherwise allow.
    changeSupport.removePropertyChangeListener(propertyName,listener);
    changeSupport.addPropertyChangeListener(propertyName, listener);

  }

  public StatusTransition<List<InvoiceTemplate>> getInvoiceTemplatesForGenerationST() {
    return invoiceTemplatesForGenerationST;
  }

  
  public StatusTransition<Boolean> getAutoleavefeedbackST() {
    return autoleavefeedbackST;
  }

  
  public StatusTransition<Boolean> getAutofetchfeedbackST() {
    return autofetchfeedbackST;
  }

  
  public StatusTransition<Boolean> getGenerateAddressesST() {
    return generateAddressesST;
  }
  
  public StatusTransition<Set<EmailTemplate>> getEmailTemplatesForGenerationST() {
    return emailTemplatesForGenerationST;
  }

  public Boolean getSetShippingDate() {
    initShippingDateST();
    return setShippingDateST.getTransitionValue();
  }

  
  public void setSetShippingDate(Boolean setShippingDate) {
    initShippingDateST();
    this.setShippingDateST.setTransitionValue(setShippingDate);
  }


  /**
   * The lazy init methods create their transitions with a false or empty default and this state as
   * owner.
   */
  private void initShippingDateST() {
    if (setShippingDateST == null) {
      setShippingDateST = new StatusTransition<Boolean>(false,"setShippingDate",this);
    } 
  }
  private void initPaidDateST() {
    if (setPaidDateST == null) {
      setPaidDateST = new StatusTransition<Boolean>(false,"setPaidDate",this);
    } 
  }
  
  private void initPackingListST() {
    if (packingListTemplatesForGenerationST == null) {
      packingListTemplatesForGenerationST = new StatusTransition<List<InvoiceTemplate>>(new ArrayList<InvoiceTemplate>(),"packingListTemplatesForGeneration",this);
    } 
  }
  
  public Boolean getSetPaidDate() {
    initPaidDateST();
    return setPaidDateST.getTransitionValue();
  }

  
  public void setSetPaidDate(Boolean setPaidDate) {
    initPaidDateST();
    this.setPaidDateST.setTransitionValue(setPaidDate);
  }
  
  public StatusTransition<Boolean> getSetPaidDateST() { 
    initPaidDateST();
    return setPaidDateST;
  }

  public boolean getCheckPaymentReceived() {
    initCheckPaymentReceived();
    return checkPaymentReceivedST.getTransitionValue();
  }

  public void setCheckPaymentReceived(boolean checkPaymentReceived) {
    initCheckPaymentReceived();
    checkPaymentReceivedST.setTransitionValue(checkPaymentReceived);
  }

  private void initCheckPaymentReceived() {
    if (checkPaymentReceivedST==null) {
      checkPaymentReceivedST = new StatusTransition<Boolean>(false, "checkPaymentReceived", this);
    }
  }

  public StatusTransition<?> getSetShippingDateST() {
    initShippingDateST();
    return setShippingDateST;
  }
  
  public StatusTransition<List<InvoiceTemplate>> getPackingListTemplatesForGenerationST() {
    initPackingListST();
    return packingListTemplatesForGenerationST;
  }

  public boolean isActive(final StatusTransition<?> transition) {
    // Looks the argument up among this state's transitions with equals; the assert only checks
    // this when assertions are enabled, and otherwise a miss throws NullPointerException on the
    // next line.
    StatusTransition<?> statusTransition = (StatusTransition<?>) CollectionUtils.find(StatusTransition.getAllStatusTransitions(this), new Predicate() {
      @Override
      public boolean evaluate(Object object) {
        return (object.equals(transition));
      }
    });
    assert(statusTransition!=null): "unknown StatusTransition: "+transition;
    Object transitionValue = statusTransition.getTransitionValue();
    // A Boolean counts as its own value and a collection counts as active when non-empty, e.g. an
    // email set holding one template gives true; any other value type throws.
    if (transitionValue instanceof Boolean) {
      return ((Boolean)transitionValue);
    } else if (transitionValue instanceof Collection) {
      return !((Collection<?>)transitionValue).isEmpty();
    } else {
      throw new IllegalStateException("unexpected transition value for status :"+transitionValue);
    }
  }
  
  
  public boolean greaterOrEqual(OrderState other) {
    // Equal positions count as greater or equal, e.g. 3 against 3 gives true.
    if (getPosition()>=other.getPosition())
      return true;
    else
      return false;
  }

  public StatusTransition<Boolean> getCheckPaymentReceivedST() {
    initCheckPaymentReceived();
    return checkPaymentReceivedST;
  }

  public StatusTransition<Boolean>[] getActiveBooleanTransitions() {
    Collection<StatusTransition<?>> allStatusTransitions = StatusTransition.getAllStatusTransitions(this);
    // Keeps only transitions whose value is Boolean true; template collections are never selected,
    // even when non-empty.
    Collection<StatusTransition<?>> statusTransitionCollection = CollectionUtils.select(allStatusTransitions, new Predicate() {
      
      @Override
      public boolean evaluate(Object object) {
        Object transitionValue = ((StatusTransition<?>)object).getTransitionValue();
        if (transitionValue instanceof Boolean) {
          if (((Boolean)transitionValue)==true)
            return true;
        }
        return false;
      }
    });
     // The raw StatusTransition array is returned under the generic type without a runtime check.
     return statusTransitionCollection.toArray(new StatusTransition[] {});
  }

  public void setActiveBooleanTransitions(StatusTransition<Boolean>[] activeTransitions) {
    // Every boolean transition is set, so one missing from the array becomes false; a null array
    // clears all of them, because ArrayUtils.contains returns false for null.
    Collection<StatusTransition<Boolean>> booleanStatusTransitions = StatusTransition.getBooleanStatusTransitions(this);
    for (StatusTransition<Boolean> stb : booleanStatusTransitions) {
      stb.setTransitionValue(ArrayUtils.contains(activeTransitions, stb));
    }
  }


  /**
   * Called by Java serialization after reading; it points every transition back at this
   * deserialized instance.
   */
  private Object readResolve() {
    for (StatusTransition<?> st : StatusTransition.getAllStatusTransitions(this)) {
      st.setOwner(this);
    }
    return this;
  }

  /**
   * filename of a status icon; the icon itself is loaded from resources by the ImageLoader.
   */
  public static class IconFilename implements Serializable {
    private final String filename;
    @Inject
    private transient ImageLoader imageLoader;

    public IconFilename(String filename, ImageLoader imageLoader) {
      this.filename = filename;
      this.imageLoader = imageLoader;
    }

    public String getFilename() {
      return filename;
    }

    @Override
    public String toString() {
      return getFilename();
    }

    public ImageIcon getIcon() {
      // Builds a new ImageIcon on every call; OrderState caches the result itself.
      return new ImageIcon(imageLoader.loadImageFromResources(getFilename()));
    }

    public void setImageLoader(ImageLoader imageLoader) {
      this.imageLoader = imageLoader;
    }
  }
  
}
