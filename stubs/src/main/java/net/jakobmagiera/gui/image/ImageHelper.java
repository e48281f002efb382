// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads images from the class path.
 */
public final class ImageHelper {

	private static volatile BufferedImage defaultImage;

	private ImageHelper() {
	}

	/**
	 * Sets the image returned for images that cannot be loaded.
	 */
	public static void setDefaultImage(BufferedImage img) {
		defaultImage = img;
	}

	/**
	 * Loads an image by its class path name (e.g. "de/bradevia/img/x.png").
	 */
	public static BufferedImage loadImageAsResource(String resourcePath) {
		return loadImageAsResource(ImageHelper.class.getClassLoader(), resourcePath);
	}

	/**
	 * Loads an image by its name in the given class loader. A missing or unreadable image gives the default
	 * image, or an IllegalArgumentException if none is set.
	 */
	public static BufferedImage loadImageAsResource(ClassLoader loader, String resourcePath) {
		URL url = loader.getResource(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
		IOException error = null;
		if (url != null) {
			try {
				BufferedImage img = ImageIO.read(url);
				if (img != null) {
					return img;
				}
			} catch (IOException e) {
				error = e;
			}
		}
		if (defaultImage != null) {
			return defaultImage;
		}
		throw new IllegalArgumentException("Image not found: " + resourcePath, error);
	}
}
