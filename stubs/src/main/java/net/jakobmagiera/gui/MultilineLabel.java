// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text wraps at word boundaries; before it is laid out it asks for at most
 * {@link #MAX_WIDTH} pixels of width.
 */
public class MultilineLabel extends JTextArea {

	private static final long serialVersionUID = 1L;

	private static final int MAX_WIDTH = 450;

	public MultilineLabel(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	@Override
	public Dimension getPreferredSize() {
		if (getWidth() <= 0) {
			FontMetrics fm = getFontMetrics(getFont());
			int width = 0;
			for (String line : getText().split("\n")) {
				width = Math.max(width, fm.stringWidth(line) + 2);
			}
			setSize(Math.min(width, MAX_WIDTH), Short.MAX_VALUE);
		}
		return super.getPreferredSize();
	}
}
