/*
 * Draws a splash screen onto an image-sized canvas: a right-aligned status line, a large static
 * caption and a progress bar along the bottom. init must run first, because it sets the bounds and
 * bar size from the image. Each update counts the call, logs the count and passes the text to the
 * subclass, which draws with renderSplash. The call count is also the bar value, so the maximum
 * given to init is the number of updates expected.
 */
package de.bradevia.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;

import org.apache.commons.logging.LogFactory;

public abstract class AbstractSplashDisplay implements SplashDisplay {

	private static final int CLEAR_RECT_TOLERANCE_PADDING = 4;
	private static final int PROGRESSBAR_HEIGHT = 15;
	private static final int TEXT_OFFSET_RIGHT = 15;
	private static final int TEXT_OFFSET_BOTTOM = 23;

	private final JProgressBar progressbar = new JProgressBar();
	/**
	 * Number of update calls so far, which is also the progress bar value.
	 */
	private final AtomicInteger updateCount = new AtomicInteger(0);
	protected static final Font font = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * Twice the size of the status font in both directions.
	 */
	protected static final Font fontStaticText = font.deriveFont(AffineTransform.getScaleInstance(2d, 2d));
	protected Rectangle imgBounds;
	/**
	 * Only ever grows, so the cleared area also covers longer texts drawn earlier.
	 */
	private int maxTextWidth = 0;
	private int staticTextOffsetLeft = 0;
	private int staticTextOffsetTop = 0;
	private String staticText = "";

	@Override
	public void setStaticText(String text, int left, int top) {
		staticText = text;
		staticTextOffsetLeft = left;
		staticTextOffsetTop = top;
	}

	@Override
	public void update(String newText) {
		LogFactory.getLog(getClass()).debug("update call: " + updateCount.incrementAndGet());
		updateImpl(newText);
	}

	protected abstract void updateImpl(String newText);

	protected void renderSplash(Graphics2D g2, String newText) {
		AlphaComposite alphaComposite = getAlphaComposite();
		g2.setComposite(alphaComposite);

		FontMetrics metrics = g2.getFontMetrics(AbstractSplashDisplay.font);
		final Rectangle2D stringBounds = metrics.getStringBounds(newText, g2);
		if (stringBounds.getWidth() > maxTextWidth) {
			maxTextWidth = (int) stringBounds.getWidth();
		}
		// Right-aligned: with a width of 400 and text 100 wide, x = 400 - 100 - 15 = 285.
		int x = (int) (imgBounds.width - stringBounds.getWidth() - TEXT_OFFSET_RIGHT);
		int y = imgBounds.height - TEXT_OFFSET_BOTTOM;

		/* clear the area behind the text, sized for the widest text so far */
		g2.fillRect(imgBounds.width - maxTextWidth - TEXT_OFFSET_RIGHT - CLEAR_RECT_TOLERANCE_PADDING / 2, y - (int) stringBounds.getHeight(), maxTextWidth
				+ CLEAR_RECT_TOLERANCE_PADDING, (int) stringBounds.getHeight() + CLEAR_RECT_TOLERANCE_PADDING);

		// Switches to plain overwrite painting, so the text is not drawn with the subclass
		// composite.
		g2.setPaintMode();
		g2.setColor(Color.BLACK);
		g2.setFont(font);
		g2.drawString(newText, x, y);
		// draw one-time content
		g2.setFont(fontStaticText);
		g2.drawString(staticText, staticTextOffsetLeft, staticTextOffsetTop);

		progressbar.setValue(updateCount.get());
		// The created graphics is translated and clipped to a strip inset one pixel; with a height
		// of 300 the bar starts at y = 284.
		progressbar.paint(g2.create(1, imgBounds.height - PROGRESSBAR_HEIGHT - 1, imgBounds.width - 2, PROGRESSBAR_HEIGHT));
	}

	protected abstract AlphaComposite getAlphaComposite();

	@Override
	public void init(Image loadHeaderIcon, int maximum) {
		// The bounds start at the origin and take the image's width and height.
		imgBounds = new Rectangle(loadHeaderIcon.getWidth(null), loadHeaderIcon.getHeight(null));
		progressbar.setMinimum(0);
		progressbar.setMaximum(maximum);
		progressbar.setSize(imgBounds.width - 2, PROGRESSBAR_HEIGHT);
	}
}
