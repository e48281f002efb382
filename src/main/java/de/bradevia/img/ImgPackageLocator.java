package de.bradevia.img;

/**
 * Marker class for the img package.
 */
public class ImgPackageLocator {
}
