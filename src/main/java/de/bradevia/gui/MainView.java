package de.bradevia.gui;

import de.bradevia.config.AbstractUser;
import de.bradevia.control.ExitListener;
import de.bradevia.gui.action.StatusBarResultMessageAction;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.persistent.BackupService;

import java.awt.Frame;
import java.util.concurrent.Callable;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;

/**
 * One view fills three listener roles: backup events, status messages and application exit.
 */
public interface MainView extends BackupService.BackupListener, StatusBarResultMessageAction.StatusDisplayer, ExitListener {

	void writeCurrentState();
	
	/**
	 * @param <T> the type of the processed data
	 * @param <U> the type of the intermediate data
	 */
	<T,U> void displayLengthyOperation(Object taskId, UpdateCallable<T, U> task, String taskTitle,
			String taskDescription, BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver);

	/**
	 * This overload has no ResultReceiver, so the Callable's String result is not handed back to
	 * the caller.
	 */
	void displayLengthyOperation(Object taskId, Callable<String> task, String taskTitle,
			String taskDescription);

	/**
	 * @param <T> the type of the intermediate data
	 */
	<T> void displayLengthyOperation(Object taskId, UpdateCallable<String, T> task, String taskTitle,
			String taskDescription);

	/**
	 * @param <T> the type of the processed data
	 */
	<T> void displayLengthyOperation(Object taskId, Callable<T> task, String taskTitle,
									 String taskDescription, BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver);

	/**
	 * @param <T> the type of the processed data
	 */
	<T,U> void displayLengthyOperationInBackground(Object taskId, final UpdateCallable<T, U> task, String taskTitle,
			String taskDescription, BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver);

	/**
	 * @param <T> the type of the processed data
	 */
	<T> void displayLengthyOperationInBackground(Object taskId, final Callable<T> task, String taskTitle,
			String taskDescription, BackgroundWorkDisplayer.ResultReceiver<T> resultReceiver);
	
	void setVisible(boolean visible);
	
	Frame getFrame();

	/**
	 * Receives the newly initialized model data.
	 */
	void modelInitialized(BradeviaData newBradeviaData);

	OrderTable getMainTable();
	
	void setSelectedUser(AbstractUser selectedUser);
	
}
