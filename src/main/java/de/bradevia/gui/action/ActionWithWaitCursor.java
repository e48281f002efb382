/*
 * Runs a subclass's execute() with the root pane's glass pane shown and a wait cursor on it. A
 * finally block then resets the cursor and restores the glass pane's earlier visibility, so an
 * exception from execute() leaves no wait cursor behind.
 */
package de.bradevia.gui.action;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class ActionWithWaitCursor extends
        StatusBarResultMessageAction {
    private final JRootPane rootPane;

    public ActionWithWaitCursor(final String name, final KeyStroke acceleratorKey,
            final String shortDescription, final JRootPane rootPane) {
        this(name, acceleratorKey, shortDescription, rootPane, null);
    }

    public ActionWithWaitCursor(final String name, final KeyStroke acceleratorKey,
            final String shortDescription, final JRootPane rootPane, ImageIcon icon) {
        super(name, acceleratorKey, shortDescription, icon);
        // The assert runs only when assertions are enabled; otherwise a null root pane shows up
        // later as a NullPointerException in performAction.
        assert rootPane != null : "rootPane may not be null";
        this.rootPane = rootPane;
    }

    public void performAction(final java.awt.event.ActionEvent aEvent) {
        // Saved so that the finally block restores the earlier state instead of always hiding the
        // glass pane.
        final boolean wasOnGlassPaneVisible = rootPane.getGlassPane()
                .isVisible();
        try {
            rootPane.getGlassPane().setVisible(true);
            rootPane.getGlassPane().setCursor(
                    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            execute();
        } finally {
            rootPane.getGlassPane().setCursor(Cursor.getDefaultCursor());
            rootPane.getGlassPane().setVisible(wasOnGlassPaneVisible);
        }
    }

    protected abstract void execute();

}
