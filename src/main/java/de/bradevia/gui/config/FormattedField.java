package de.bradevia.gui.config;

import java.text.Format;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JFormattedTextField;

/**
 * JFormattedTextField that allows registering listeners that are called every time a new value was commited.
 */
@SuppressWarnings("serial")
class FormattedField extends JFormattedTextField
{
	/**
	 * A set registers the same listener only once, and calls listeners in no fixed order.
	 */
	private final Collection<CommitListener> commitListeners = new HashSet<CommitListener>();

	public FormattedField(Format format)
	{
		super(format);
	}

	@Override
	public void commitEdit() throws ParseException
	{
		// Listeners run only after a successful commit. On ParseException none is called and the
		// exception propagates.
		super.commitEdit();
		for (CommitListener listener : commitListeners)
		{
			listener.commitComplete(getValue());
		}
	}

	/**
	 * Add a new listener to be called each time a new value was commited.
	 * 
	 * @param listener
	 *            a new listener for the event.
	 */
	void addCommitListener(CommitListener listener)
	{
		commitListeners.add(listener);
	}

	/**
	 * Removes a listener from the list of listeners.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	void removeCommitListener(CommitListener listener)
	{
		commitListeners.remove(listener);
	}

	/**
	 * Interface for objects that want to be called when a new value for the field was committed.
	 */
	interface CommitListener
	{
		/**
		 * Called each time a new value was entered in the field.
		 * 
		 * @param value
		 *            the new value.
		 */
		void commitComplete(Object value);

	}

}
