/*
 * Loads GUI images by resource name through a class loader obtained from ImageClassLoaderFactory.
 * The loader is created lazily on the first load, and that same first load registers a listener
 * that rebuilds the loader whenever bradeviaHomeDir changes. Loading and rebuilding both lock the
 * same monitor.
 */
package de.bradevia.gui;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.global.GlobalConfiguration;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.jakobmagiera.gui.image.ImageHelper;

import org.apache.commons.logging.LogFactory;

public class ImageLoader {
	
	private final Object classLoaderMonitor = new Object();
	private ClassLoader imageClassLoader;
	private final ImageClassLoaderFactory imageClassLoaderFactory;
	private final GlobalConfiguration globalConfiguration;
	@Inject
	ImageLoader(GlobalConfiguration globalConfiguration, ImageClassLoaderFactory imageClassLoaderFactory) {
		this.globalConfiguration = globalConfiguration;
		this.imageClassLoaderFactory = imageClassLoaderFactory;
	}
	
	/**
	 * Diese Methode lädt Bilder aus HomeDir.
	 * 
	 * @param resource
	 * @return das geladene BufferedImage.
	 */
	public BufferedImage loadImageFromResources(String resource) {
		synchronized (classLoaderMonitor) {
			// On the first call, the listener is registered and the first loader is built. Later
			// calls skip this block as long as the loader is non-null.
			if(null == imageClassLoader) {
				// Rebuilds the class loader whenever bradeviaHomeDir changes. initImageClassLoader
				// takes the same monitor, so the swap never overlaps a load in progress.
				globalConfiguration.addPropertyChangeListener("bradeviaHomeDir", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						initImageClassLoader();
					}
				});
				initImageClassLoader();
			}
			// For example, the resource "logo.png" becomes RESOURCE_PACKAGEPATH followed by
			// "/logo.png".
			final String resouceWithPath = BradeviaConstants.RESOURCE_PACKAGEPATH + "/" + resource;
			try{
				return ImageHelper.loadImageAsResource(imageClassLoader, resouceWithPath);
			}catch (Exception e) {
				LogFactory.getLog(BradeviaUtil.class).warn("Konnte Bild "+resouceWithPath+" nicht laden.\nPfad: "+globalConfiguration.getDataDir()+" ("+e.getLocalizedMessage()+")");
				// Any failure to load is logged together with the data directory and answered with
				// the imagenotfound.png placeholder. The placeholder uses the overload without a
				// class loader, and an exception there reaches the caller.
				return ImageHelper.loadImageAsResource(BradeviaConstants.RESOURCE_PACKAGEPATH+"/"+"imagenotfound.png");
			}
		}
	}
	
	private void initImageClassLoader() {
		synchronized (classLoaderMonitor) {
			// Java monitors are reentrant, so the first-load path can call this while it already
			// holds the lock.
			this.imageClassLoader = imageClassLoaderFactory.create();
		}
	}
	
}
