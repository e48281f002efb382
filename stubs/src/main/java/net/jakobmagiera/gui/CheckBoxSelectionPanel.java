// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A message above a scrollable list of check boxes, one per value.
 */
public class CheckBoxSelectionPanel<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Map<JCheckBox, T> boxes = new LinkedHashMap<JCheckBox, T>();

	/**
	 * @param values the values to choose from, labelled by toString
	 * @param preselected the values checked at first
	 * @param message the text shown above the list
	 */
	public CheckBoxSelectionPanel(List<T> values, Collection<T> preselected, String message) {
		super(new BorderLayout(0, 10));
		JPanel list = new JPanel(new GridLayout(0, 1));
		for (T value : values) {
			JCheckBox box = new JCheckBox(String.valueOf(value), preselected != null && preselected.contains(value));
			boxes.put(box, value);
			list.add(box);
		}
		add(new MultilineLabel(message), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * The values whose check box is checked, in list order.
	 */
	public Collection<T> getSelectedValues() {
		List<T> result = new ArrayList<T>();
		for (Map.Entry<JCheckBox, T> e : boxes.entrySet()) {
			if (e.getKey().isSelected()) {
				result.add(e.getValue());
			}
		}
		return result;
	}
}
