// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.undo;

import javax.swing.Action;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit with a fixed presentation name; subclasses undo and redo the change.
 */
public abstract class AbstractNamedUndoableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final String presentationName;

	public AbstractNamedUndoableEdit(String presentationName) {
		this.presentationName = presentationName;
	}

	/**
	 * Named after the action's NAME.
	 */
	public AbstractNamedUndoableEdit(Action action) {
		this(String.valueOf(action.getValue(Action.NAME)));
	}

	protected abstract void performUndo() throws CannotUndoException;

	protected abstract void performRedo() throws CannotRedoException;

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		performUndo();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		performRedo();
	}

	@Override
	public String getPresentationName() {
		return presentationName;
	}
}
