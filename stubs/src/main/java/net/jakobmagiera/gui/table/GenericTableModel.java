// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import net.jakobmagiera.gui.table.annotation.Editable;
import net.jakobmagiera.lang.reflection.ModelHelper;

/**
 * A table model over a list of items: the columns are the model class's fields with
 * {@link net.jakobmagiera.lang.reflection.SortOrder} (identifier = field name, class = declared field type), the
 * cells are read and written through the bean getters and setters, and fields marked {@link Editable} are
 * editable. Column names come from the localizer under the key "TEXT_column_" + field name (the field name if
 * it has no text).
 */
public class GenericTableModel<T> extends AbstractTableModel implements GenericTableModelDataProvider<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Gives the localized text for a key, or the key itself.
	 */
	public static interface ColumnNameLocalizer {
		String getText(String key);
	}

	private final List<T> data = new ArrayList<T>();

	private final Class<T> modelClass;

	private final Object dataOwner;

	private final ColumnNameLocalizer localizer;

	private final List<Field> fields;

	private final PropertyDescriptor[] properties;

	/**
	 * @param data the items; the list is copied
	 * @param modelClass the class of the items, giving the columns
	 * @param dataOwner the object the items belong to
	 * @param localizer gives the column names
	 */
	public GenericTableModel(List<T> data, Class<T> modelClass, Object dataOwner, ColumnNameLocalizer localizer) {
		this.modelClass = modelClass;
		this.dataOwner = dataOwner;
		this.localizer = localizer;
		this.fields = modelClass == null ? Collections.<Field> emptyList() : ModelHelper.getSortedFields(modelClass);
		this.properties = new PropertyDescriptor[fields.size()];
		try {
			for (int i = 0; i < properties.length; i++) {
				properties[i] = ModelHelper.findPropertyDescriptor(fields.get(i).getName(), modelClass);
			}
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
		initData(data);
	}

	/**
	 * Replaces all items by a copy of the list; fires no event.
	 */
	protected void initData(List<T> newData) {
		data.clear();
		if (newData != null) {
			data.addAll(newData);
		}
	}

	public T getItemAt(int modelRow) {
		return data.get(modelRow);
	}

	public List<T> getData() {
		return data;
	}

	public Object getDataOwner() {
		return dataOwner;
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	/**
	 * The model field shown in that column.
	 */
	public Field getColumnField(int column) {
		return fields.get(column);
	}

	public void addAll(Collection<? extends T> items) {
		data.addAll(items);
		sortData();
		fireTableDataChanged();
	}

	public void removeAll(Collection<?> items) {
		data.removeAll(items);
		fireTableDataChanged();
	}

	/**
	 * Shows the changed items anew (rows are kept in their natural order if the items are comparable).
	 */
	public void refresh(Collection<? extends T> changed) {
		sortData();
		fireTableDataChanged();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void sortData() {
		if (modelClass != null && Comparable.class.isAssignableFrom(modelClass)) {
			Collections.sort((List) data);
		}
	}

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return fields.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnName(fields.get(column), localizer);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return boxed(fields.get(column).getType());
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return fields.get(column).isAnnotationPresent(Editable.class) && properties[column].getWriteMethod() != null;
	}

	public Object getValueAt(int row, int column) {
		T item = data.get(row);
		return item == null ? null : invoke(properties[column].getReadMethod(), item);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		invoke(properties[column].getWriteMethod(), data.get(row), value);
		fireTableCellUpdated(row, column);
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}

	/**
	 * The localized name of a column for the field.
	 */
	static String columnName(Field field, ColumnNameLocalizer localizer) {
		String key = "TEXT_column_" + field.getName();
		String text = localizer == null ? key : localizer.getText(key);
		return text == null || text.equals(key) ? field.getName() : text;
	}

	/**
	 * The wrapper class of a primitive type, other types unchanged.
	 */
	static Class<?> boxed(Class<?> type) {
		return MethodType.methodType(type).wrap().returnType();
	}
}
