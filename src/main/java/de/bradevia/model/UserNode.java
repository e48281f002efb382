/*
 * Exposes an AbstractUser as a tree-table row whose columns are the fields of AbstractUser, read
 * and written through their bean getters and setters by reflection. The constructor builds one
 * property descriptor per field in the order ModelHelper.getSortedFields returns, and
 * getColumnCount, getValueAt and setValueAt all index that array, so column i always maps to the
 * i-th field.
 */
package de.bradevia.model;

import de.bradevia.config.AbstractUser;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.jakobmagiera.lang.reflection.ModelHelper;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public abstract  class UserNode<T extends AbstractUser> extends AbstractMutableTreeTableNode {

    private PropertyDescriptor[] propertyDescriptors;

    private List<Field> sortedFieldList;

    UserNode(AbstractUser user) {
        super(user);

        // Fields come from AbstractUser itself, not from the runtime class, so fields declared
        // only in subclasses never become columns.
        sortedFieldList = ModelHelper.getSortedFields(AbstractUser.class);

        propertyDescriptors = new PropertyDescriptor[sortedFieldList.size()];

        try {
            for (int i = 0; i < sortedFieldList.size(); i++) {
                propertyDescriptors[i] =
                        ModelHelper.findPropertyDescriptor(sortedFieldList.get(i).getName(), AbstractUser.class);
            }
        } catch (IntrospectionException e) {
            // Introspection failure aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getColumnCount() {
        return propertyDescriptors.length;
    }

    @Override
    public Object getValueAt(int column) {
        // A node without a user object yields null for every column instead of invoking a getter.
        if (getUserObject() == null) {
            return null;
        }
        try {
            return propertyDescriptors[column].getReadMethod()
                    .invoke(getUserObject(), ModelHelper.EMPTY_METHOD_PARAMETER_ARRAY);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setValueAt(Object value, int column) {
        // Edits on a node with no user object are silently ignored.
        if (getUserObject() == null) {
            return;
        }
        try {
            propertyDescriptors[column].getWriteMethod().invoke(getUserObject(), value);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public T getUser(){
        // Unchecked cast: a user object that is not a T fails where the result is used as a T, not
        // here.
        return (T)getUserObject();
    }
}
