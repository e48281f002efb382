/*
 * Shows a splash image in an undecorated, centered JFrame and draws the current loading text over
 * it. init sizes the panel to imgBounds after the superclass init, then packs and shows the frame.
 * Each updateImpl stores the text and repaints the panel at once on the calling thread, so the
 * text can appear even while that thread is busy loading. close disposes the frame.
 */
package de.bradevia.gui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.jakobmagiera.gui.window.WindowToolkit;

/**
 * Version of a splash display using a JFrame.
 * 
 * The loading text is drawn with paintImmediately() instead of repaint().
 */
public class FrameSplashDisplay extends AbstractSplashDisplay {
	
	private Image image;
	
	@Override
	protected AlphaComposite getAlphaComposite() {
		// SRC_OVER with alpha zero means anything drawn with this composite leaves the destination
		// unchanged.
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f);
	}

	private String text = "";

	private final JFrame frame 	= new JFrame();
	private final JPanel panel	= new JPanel() {
		
		@Override
		public void paintComponent(Graphics g) {
			// The image is painted before renderSplash so the text lies on top of it.
			g.drawImage(image, 0, 0, this);
			renderSplash((Graphics2D) g, text);
		}
	};
	
	@Override
	public void close() {
		frame.dispose();
	}
	
	public void setFrameIcons(List<? extends Image> icons ) {
		frame.setIconImages(icons);
	}
	
	public void setFrameTitle( String title ) {
		frame.setTitle(title);
	}
	
	@Override
	public void init(Image image, int steps) {
		super.init(image, steps);
		
		this.image= image;
		
		frame.setUndecorated(true);
		// imgBounds is read right after the superclass init, which receives the same image.
		panel.setPreferredSize(new Dimension(imgBounds.width, imgBounds.height));
		frame.setLayout(new BorderLayout());
		frame.add(panel,BorderLayout.CENTER);
		
		frame.pack();

		WindowToolkit.centerOnPrimaryScreen(frame);
		frame.setVisible(true);
	}

	@Override
	public void updateImpl(final String text) {
		this.text = text;
		// Repaints the whole image area, so both the image and the new text are redrawn together.
		panel.paintImmediately(0, 0, imgBounds.width, imgBounds.height);		
	}

}
