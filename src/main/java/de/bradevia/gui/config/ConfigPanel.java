/*
 * Base for settings panels that build their content lazily. The constructor queues buildLayoutOnce
 * on the Swing event queue, showing the panel calls it as well, and a flag makes sure buildLayout
 * runs just once. A hide notice for this panel reaches the panelHidden hook.
 */
package de.bradevia.gui.config;

import com.bric.swing.PreferencePanel;

import de.bradevia.config.BradeviaConfiguration;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class ConfigPanel extends JPanel 
		implements PreferencePanel.PreferenceSettingListener {
    protected final BradeviaConfiguration configuration;
    private boolean layoutBuilt = false;
    
    protected ConfigPanel(BradeviaConfiguration configuration) {
		super();
		this.configuration = configuration;		
		// Deferring the call lets a subclass constructor finish setting its fields before the
		// abstract buildLayout uses them.
		SwingUtilities.invokeLater(new Runnable() {
public void run() {
	buildLayoutOnce();
}
		});
	}
    
    @Override
    public void setPreferredSize(Dimension preferredSize) {
    	super.setPreferredSize(preferredSize);
    }

    protected void panelHidden() {
		
	}

	@Override
	public void preferenceSettingHidden(JComponent component) {
		// The hook runs only when the hidden component is this panel.
		if(this == component) {
			panelHidden();
		}
	}

	@Override
	public void preferenceSettingShown(JComponent component) {
		buildLayoutOnce();
	}
	
	private void buildLayoutOnce() {
		if(!layoutBuilt) {
			buildLayout();
			layoutBuilt = true;
		}
	}
	
	protected abstract void buildLayout();
}
