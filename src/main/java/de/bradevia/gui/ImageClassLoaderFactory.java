package de.bradevia.gui;

/**
 * Creates the class loader used to load images.
 */
public interface ImageClassLoaderFactory  {
	/**
	 * Implementations decide whether each call returns a new loader.
	 */
	ClassLoader create();
}
