// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTextArea;

import net.jakobmagiera.gui.table.GenericTableModel;

/**
 * Edits a list, one element per line. Lines are converted with the converter for the element class (or a
 * superclass of it); without one, by the element class's static valueOf(String) or (String) constructor,
 * otherwise they stay text. The element class is the column field's type argument, else that of the first
 * element. Empty lines are dropped; the result is a new list.
 */
public class MultilineCellEditor extends GenericStringEditor {

	private static final long serialVersionUID = 1L;

	private final Map<Class<?>, CellEditorValueConverter> converters;

	private Class<?> elementClass = String.class;

	public MultilineCellEditor(Map<Class<?>, CellEditorValueConverter> convertersByElementClass) {
		super(new JTextArea(), new CellEditorValueConverter(), null);
		converters = convertersByElementClass;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		elementClass = null;
		if (table.getModel() instanceof GenericTableModel) {
			Type type = ((GenericTableModel<?>) table.getModel()).getColumnField(table.convertColumnIndexToModel(column))
					.getGenericType();
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
				elementClass = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
			}
		}
		if (elementClass == null && value instanceof Collection && !((Collection<?>) value).isEmpty()) {
			Object first = ((Collection<?>) value).iterator().next();
			elementClass = first == null ? null : first.getClass();
		}
		if (elementClass == null) {
			elementClass = String.class;
		}
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	private CellEditorValueConverter converter() {
		for (Class<?> c = elementClass; c != null; c = c.getSuperclass()) {
			if (converters.containsKey(c)) {
				return converters.get(c);
			}
		}
		return null;
	}

	@Override
	protected String toText(Object value) {
		StringBuilder text = new StringBuilder();
		if (value instanceof Collection) {
			CellEditorValueConverter c = converter();
			for (Object element : (Collection<?>) value) {
				text.append(c == null ? String.valueOf(element) : c.toText(element)).append('\n');
			}
		}
		return text.toString().trim();
	}

	@Override
	protected Object fromText(String text) {
		List<Object> result = new ArrayList<Object>();
		CellEditorValueConverter c = converter();
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				result.add(c != null ? c.fromString(line) : fromLine(line));
			}
		}
		return result;
	}

	private Object fromLine(String line) {
		try {
			try {
				Method valueOf = elementClass.getMethod("valueOf", String.class);
				if (Modifier.isStatic(valueOf.getModifiers()) && elementClass.isAssignableFrom(valueOf.getReturnType())) {
					return valueOf.invoke(null, line);
				}
			} catch (NoSuchMethodException e) {
				// try the constructor
			}
			try {
				return elementClass.getConstructor(String.class).newInstance(line);
			} catch (NoSuchMethodException e) {
				return line;
			}
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(e.getCause().getMessage(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
