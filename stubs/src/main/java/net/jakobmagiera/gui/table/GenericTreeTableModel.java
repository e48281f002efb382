// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.jakobmagiera.lang.reflection.ModelHelper;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * A tree table model whose columns are the model class's sorted fields (named like in
 * {@link GenericTableModel}, class = declared field type); the values come from the nodes.
 */
public class GenericTreeTableModel extends DefaultTreeTableModel {

	private final List<Field> fields;

	public GenericTreeTableModel(TreeTableNode root, Class<?> modelClass, GenericTableModel.ColumnNameLocalizer localizer) {
		super(root, columnNames(modelClass, localizer));
		fields = ModelHelper.getSortedFields(modelClass);
	}

	private static List<String> columnNames(Class<?> modelClass, GenericTableModel.ColumnNameLocalizer localizer) {
		List<String> names = new ArrayList<String>();
		for (Field f : ModelHelper.getSortedFields(modelClass)) {
			names.add(GenericTableModel.columnName(f, localizer));
		}
		return names;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return GenericTableModel.boxed(fields.get(column).getType());
	}
}
