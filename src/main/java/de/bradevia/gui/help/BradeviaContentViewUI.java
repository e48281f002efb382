/*
 * Keeps help links that use the file protocol inside the JavaHelp viewer and opens every other
 * link with BradeviaUtil.openInBrowser; Swing calls the static createUI factory to install this UI
 * on a viewer.
 */
package de.bradevia.gui.help;

import de.bradevia.BradeviaUtil;

import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * modifiziertes ContentViewUI. Links, die nicht auf lokale Dateien verweisen,
 * werden im externen Browser geöffnet.
 */
public class BradeviaContentViewUI extends BasicContentViewerUI {

    public BradeviaContentViewUI(JHelpContentViewer viewer) {
        super(viewer);
    }

    @Override
    protected void linkActivated(URL url) {
        // The protocol is compared case-insensitively, so FILE: and file: links both stay in the
        // viewer.
        if (!"file".equalsIgnoreCase(url.getProtocol()))
            BradeviaUtil.openInBrowser(url);
        else
            super.linkActivated(url);
    }

    public static ComponentUI createUI(JComponent component) {
        return new BradeviaContentViewUI((JHelpContentViewer) component);
    }
}
