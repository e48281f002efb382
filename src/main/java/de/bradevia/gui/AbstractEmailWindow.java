/*
 * Base dialog for sending e-mail that saves its window state to the configuration when it closes
 * and restores it when built. Both constructors run the same setup, then centre the dialog on its
 * owner, so that placement is applied after the restore. Escape handling is attached whenever
 * visibility changes.
 */
package de.bradevia.gui;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.localization.ResourceProvider;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import net.jakobmagiera.gui.image.ImageHelper;

public abstract class AbstractEmailWindow extends JDialog {

	/**
	 * Fixed component name shared by every e-mail window instance.
	 */
	private static final String EMAILWINDOW_NAME = "emailWindow";

	AbstractEmailWindow(Dialog owner, BradeviaConfiguration configuration) {
		super(owner);
		init(configuration);
		setLocationRelativeTo(owner);
	}

	AbstractEmailWindow(Window owner, BradeviaConfiguration configuration) {
		super(owner);
		init(configuration);
		setLocationRelativeTo(owner);
	}

	private void init(final BradeviaConfiguration config) {
		setName(EMAILWINDOW_NAME);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// persist position
				BradeviaUtil.setWindowState(AbstractEmailWindow.this, config);
			}
		});
		setTitle(ResourceProvider.instance().getText("TEXT_Send_Email"));
		// Disposing on close is what fires windowClosed, so the state-saving listener above runs
		// whenever the user closes the dialog.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(ImageHelper.loadImageAsResource(BradeviaConstants.FRAME_LOGO_ICON));
		setSize(700, 480);
		// restore position
		BradeviaUtil.restoreWindowState(this, config);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// This runs on every call, including calls that hide the dialog.
		BradeviaUtil.addEscapeKeyMapping(this);
	}

}
