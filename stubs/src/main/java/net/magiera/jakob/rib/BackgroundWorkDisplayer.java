// Stand-in for the maker's library net.magiera.jakob.rib, written from its callers in de.bradevia.
package net.magiera.jakob.rib;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs tasks on worker threads, showing their progress in a dialog or in the status bar. Results go to a
 * {@link ResultReceiver} on the event dispatch thread; failures go to the default uncaught exception handler;
 * cancelled tasks are interrupted and deliver nothing.
 */
public class BackgroundWorkDisplayer {

	private final Window owner;

	private final JComponent statusBar;

	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "BackgroundWorker");
		thread.setDaemon(true);
		return thread;
	});

	private final Set<Future<?>> running = ConcurrentHashMap.newKeySet();

	private volatile DialogConfigurations configurations = new DialogConfigurations();

	private volatile Log log = LogFactory.getLog(BackgroundWorkDisplayer.class);

	/**
	 * @param owner the owner of the progress dialogs
	 * @param statusBar the component that shows the progress of background tasks
	 */
	public BackgroundWorkDisplayer(Window owner, JComponent statusBar) {
		this.owner = owner;
		this.statusBar = statusBar;
	}

	public void setConfigurations(DialogConfigurations configurations) {
		this.configurations = configurations;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Starts the task with a progress dialog (or in the status bar, if the user chose so for this task before).
	 *
	 * @param receiver may be null
	 */
	public <T> void submit(Object taskId, Callable<T> task, String title, String description, ResultReceiver<T> receiver) {
		start(taskId, task, title, description, receiver, !configurations.isInBackground(String.valueOf(taskId)));
	}

	/**
	 * Starts the task with its progress shown in the status bar.
	 *
	 * @param receiver may be null
	 */
	public <T> void submitToBackground(Object taskId, Callable<T> task, String title, String description,
			ResultReceiver<T> receiver) {
		start(taskId, task, title, description, receiver, false);
	}

	/**
	 * Interrupts all running tasks; their receivers are not called.
	 */
	public void cancelAllRunningWorkers() {
		for (Future<?> future : running) {
			future.cancel(true);
		}
	}

	private <T> void start(final Object taskId, final Callable<T> task, final String title, final String description,
			final ResultReceiver<T> receiver, final boolean foreground) {
		final Progress progress = new Progress(String.valueOf(taskId), description);
		if (task instanceof UpdateCallable) {
			final UpdateCallable<?, ?> updating = (UpdateCallable<?, ?>) task;
			updating.setProgressListener(value -> SwingUtilities.invokeLater(() -> progress.update(updating, value)));
		}
		final FutureTask<T> future = new FutureTask<T>(task) {
			@Override
			protected void done() {
				running.remove(this);
				T result = null;
				boolean success = false;
				if (isCancelled()) {
					log.info("cancelled: " + title);
				} else {
					try {
						result = get();
						success = true;
						log.debug("finished: " + title);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (ExecutionException e) {
						log.error("failed: " + title, e.getCause());
						Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
						if (handler != null) {
							handler.uncaughtException(Thread.currentThread(), e.getCause());
						}
					}
				}
				final T delivered = result;
				final boolean deliver = success && receiver != null;
				SwingUtilities.invokeLater(() -> {
					progress.close();
					if (deliver) {
						receiver.receiveResult(delivered);
					}
				});
			}
		};
		progress.future = future;
		SwingUtilities.invokeLater(() -> progress.show(title, foreground));
		running.add(future);
		log.debug("started: " + title);
		executor.execute(future);
	}

	/**
	 * The progress display of one task; used on the event dispatch thread only.
	 */
	private class Progress {

		private final String taskId;

		private final String description;

		private final JProgressBar bar = new JProgressBar();

		private final JLabel message = new JLabel(" ");

		private Future<?> future;

		private JDialog dialog;

		private JPanel inStatusBar;

		private int steps;

		private boolean closed;

		Progress(String taskId, String description) {
			this.taskId = taskId;
			this.description = description;
			bar.setIndeterminate(true);
		}

		void show(String title, boolean foreground) {
			if (closed) {
				return;
			}
			if (!foreground) {
				moveToStatusBar(title);
				return;
			}
			dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			JButton background = new JButton("Im Hintergrund");
			background.addActionListener(e -> {
				configurations.setInBackground(taskId, true);
				dialog.dispose();
				dialog = null;
				moveToStatusBar(title);
			});
			JButton cancel = new JButton("Abbrechen");
			cancel.addActionListener(e -> future.cancel(true));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(background);
			buttons.add(cancel);
			JPanel content = new JPanel(new BorderLayout(5, 5));
			content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
			content.add(new JLabel(description), BorderLayout.NORTH);
			content.add(bar, BorderLayout.CENTER);
			JPanel south = new JPanel(new BorderLayout());
			south.add(message, BorderLayout.NORTH);
			south.add(buttons, BorderLayout.SOUTH);
			content.add(south, BorderLayout.SOUTH);
			dialog.setContentPane(content);
			dialog.pack();
			dialog.setSize(Math.max(400, dialog.getWidth()), dialog.getHeight());
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
		}

		private void moveToStatusBar(String title) {
			if (statusBar == null) {
				return;
			}
			inStatusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			inStatusBar.setOpaque(false);
			inStatusBar.setToolTipText(description);
			bar.setPreferredSize(new Dimension(100, bar.getPreferredSize().height));
			inStatusBar.add(new JLabel(title));
			inStatusBar.add(bar);
			statusBar.add(inStatusBar);
			statusBar.revalidate();
			statusBar.repaint();
		}

		void update(UpdateCallable<?, ?> task, Object value) {
			int total = task.getNumberOfSteps();
			steps++;
			bar.setIndeterminate(total <= 0);
			bar.setMaximum(Math.max(total, 1));
			bar.setValue(Math.min(steps, total));
			message.setText(String.valueOf(value));
			bar.setToolTipText(message.getText());
		}

		void close() {
			closed = true;
			if (dialog != null) {
				dialog.dispose();
			}
			if (inStatusBar != null) {
				statusBar.remove(inStatusBar);
				statusBar.revalidate();
				statusBar.repaint();
			}
		}
	}

	/**
	 * Receives the result of a task.
	 */
	public static abstract class ResultReceiver<T> {

		public abstract void receiveResult(T result);
	}

	/**
	 * The user's choices for the dialogs of the tasks: which tasks run in the background.
	 */
	public static class DialogConfigurations implements Serializable {

		private static final long serialVersionUID = 1L;

		private Map<String, Boolean> runInBackground = new HashMap<String, Boolean>();

		public DialogConfigurations() {
		}

		synchronized boolean isInBackground(String taskId) {
			return runInBackground != null && Boolean.TRUE.equals(runInBackground.get(taskId));
		}

		synchronized void setInBackground(String taskId, boolean background) {
			if (runInBackground == null) {
				runInBackground = new HashMap<String, Boolean>();
			}
			runInBackground.put(taskId, background);
		}

		@Override
		public synchronized boolean equals(Object obj) {
			return obj instanceof DialogConfigurations
					&& Objects.equals(runInBackground, ((DialogConfigurations) obj).runInBackground);
		}

		@Override
		public synchronized int hashCode() {
			return Objects.hashCode(runInBackground);
		}
	}
}
