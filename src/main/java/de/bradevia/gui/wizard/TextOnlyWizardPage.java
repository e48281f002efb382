/*
 * A wizard page that shows one fixed block of text in a multiline label, with a preferred size of
 * 350 by 200 pixels.
 */
package de.bradevia.gui.wizard;

import java.awt.Dimension;
import java.awt.GridLayout;

import net.jakobmagiera.gui.MultilineLabel;

import org.netbeans.spi.wizard.WizardPage;

public class TextOnlyWizardPage extends WizardPage{

	/**
	 * Creates a new instance of TextOnlyWizardPage
	 */
	public TextOnlyWizardPage(String stepId, String description, String text) {
		super(stepId, description);
		
		// A one-cell grid makes the label fill the whole page.
		setLayout(new GridLayout(1,1));
		MultilineLabel label = new MultilineLabel(text);
		add(label);
		Dimension size = new Dimension(350,200);
		this.setPreferredSize(size);
	}
}
