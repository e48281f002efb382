// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.painter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jdesktop.swingx.painter.Painter;

/**
 * Paints what the source painter paints and below it a mirrored copy that fades out downwards. With fade-in,
 * everything is faded in once, from the first painting on.
 */
public class ReflectionPainter<T extends JComponent> implements Painter<T> {

	private final Painter source;

	private final JComponent component;

	private boolean fadeIn;

	private boolean fillBackground = true;

	/** An AlphaComposite rule, used for drawing the reflection. */
	private int renderingPaintmode = AlphaComposite.SRC_OVER;

	private float alpha = 0.5f;

	private float fade = 1f;

	private Timer timer;

	public ReflectionPainter(Painter<?> source, JComponent component) {
		this.source = source;
		this.component = component;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
		fade = fadeIn ? 0f : 1f;
	}

	public void setFillBackground(boolean fillBackground) {
		this.fillBackground = fillBackground;
	}

	public void setRenderingPaintmode(int renderingPaintmode) {
		this.renderingPaintmode = renderingPaintmode;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/**
	 * Stops the fade-in animation.
	 */
	public synchronized void shutdown() {
		if (timer != null) {
			timer.stop();
		}
	}

	@SuppressWarnings("unchecked")
	public void paint(Graphics2D g, T object, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		startFadeIn();
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = img.createGraphics();
		source.paint(ig, object, width, height);
		ig.dispose();
		int bottom = height - 1;
		while (bottom > 0 && isEmptyRow(img, bottom)) {
			bottom--;
		}
		int top = 0;
		while (top < bottom && isEmptyRow(img, top)) {
			top++;
		}
		int h = Math.min(bottom + 1 - top, height - bottom - 1);
		Graphics2D g2 = (Graphics2D) g.create();
		if (fillBackground) {
			g2.setColor(object.getBackground());
			g2.fillRect(0, 0, width, height);
		}
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
		g2.drawImage(img, 0, 0, null);
		if (h > 0) {
			BufferedImage reflection = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D rg = reflection.createGraphics();
			rg.drawImage(img, 0, 0, width, h, 0, bottom + 1, width, bottom + 1 - h, null);
			rg.setComposite(AlphaComposite.DstIn);
			rg.setPaint(new GradientPaint(0, 0, new Color(0f, 0f, 0f, alpha), 0, h, new Color(0f, 0f, 0f, 0f)));
			rg.fillRect(0, 0, width, h);
			rg.dispose();
			g2.setComposite(AlphaComposite.getInstance(renderingPaintmode, fade));
			g2.drawImage(reflection, 0, bottom + 1, null);
		}
		g2.dispose();
	}

	private static boolean isEmptyRow(BufferedImage img, int y) {
		for (int x = 0; x < img.getWidth(); x++) {
			if ((img.getRGB(x, y) >>> 24) != 0) {
				return false;
			}
		}
		return true;
	}

	private synchronized void startFadeIn() {
		if (!fadeIn || timer != null) {
			return;
		}
		timer = new Timer(40, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fade = Math.min(1f, fade + 0.04f);
				if (fade >= 1f) {
					timer.stop();
				}
				component.repaint();
			}
		});
		timer.start();
	}
}
