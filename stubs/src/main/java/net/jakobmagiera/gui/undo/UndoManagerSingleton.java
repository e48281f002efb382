// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The application's undo history. The registered undo and redo actions are kept enabled and named after the
 * edit they would undo or redo.
 */
public class UndoManagerSingleton extends UndoManager {

	private static final long serialVersionUID = 1L;

	private static final UndoManagerSingleton INSTANCE = new UndoManagerSingleton();

	private final List<Action> undoActions = new ArrayList<Action>();

	private final List<Action> redoActions = new ArrayList<Action>();

	private UndoManagerSingleton() {
	}

	public static UndoManagerSingleton instance() {
		return INSTANCE;
	}

	/**
	 * Adds an edit whose change has been applied already.
	 */
	public synchronized void postEdit(UndoableEdit e) {
		addEdit(e);
		updateActions();
	}

	@Override
	public synchronized void undo() {
		if (canUndo()) {
			super.undo();
		}
		updateActions();
	}

	@Override
	public synchronized void redo() {
		if (canRedo()) {
			super.redo();
		}
		updateActions();
	}

	public synchronized void addUndoAction(Action a) {
		undoActions.add(a);
		updateActions();
	}

	public synchronized void addRedoAction(Action a) {
		redoActions.add(a);
		updateActions();
	}

	private void updateActions() {
		final boolean canUndo = canUndo(), canRedo = canRedo();
		final String undoName = getUndoPresentationName(), redoName = getRedoPresentationName();
		final List<Action> undo = new ArrayList<Action>(undoActions), redo = new ArrayList<Action>(redoActions);
		Runnable r = new Runnable() {
			public void run() {
				for (Action a : undo) {
					a.setEnabled(canUndo);
					a.putValue(Action.NAME, undoName);
				}
				for (Action a : redo) {
					a.setEnabled(canRedo);
					a.putValue(Action.NAME, redoName);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
