package de.bradevia.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import net.jakobmagiera.lang.Cloner;

/**
 * ItemListener that exposes an easier interface when used in
 * an editable combo box.
 */
public abstract class EditableComboboxItemListener<T> implements ItemListener
{

	/**
	 * Cache the last selected legit value (not a text in the edit area).
	 */
	private T lastSelection;

	/**
	 * ItemListener implementation, methods are typesafe.
	 */
	@SuppressWarnings("unchecked")
	public void itemStateChanged(final ItemEvent e)
	{
		// On SELECTED the new item is handled. On any other change a non-String item is cached as
		// the last real selection.
		if( e.getStateChange() == ItemEvent.SELECTED )
		{
			Object value = e.getItem();
			// A String is text typed into the edit area. A clone of the last real selection gets
			// the trimmed text, so the cached item stays unchanged.
			if( e.getItem() instanceof String )
			{
				value = Cloner.clone( lastSelection );
				applyEditedValue( (T) value, e.getItem().toString().trim() );
			}

			/* an item has regularly been selected */
			selectionChanged( (T) value );
		} else
		{
			// cache the last selected value
			if( !( e.getItem() instanceof String ) )
				lastSelection = (T) e.getItem();
		}
	}

	/**
	 * Override this to get the current selection.
	 * 
	 * @param selection Selected item.
	 */
	protected abstract void selectionChanged(T selection);

	/**
	 * Apply a new edited value.
	 * 
	 * @param selection Selected item, to apply the edited value on.
	 * @param newValue Edited item value.
	 */
	protected abstract void applyEditedValue(T selection, String newValue);
}
