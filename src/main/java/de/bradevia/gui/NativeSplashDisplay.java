/*
 * Draws progress text onto the splash screen that the JVM shows through its -splash launch option.
 * It fetches that screen once, passes a Graphics2D from it to the inherited renderSplash, then
 * pushes the result to the window. If no splash exists, updates only log a warning and close does
 * nothing.
 */
package de.bradevia.gui;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.SplashScreen;

import org.apache.commons.logging.LogFactory;

/**
 * SplashDisplay using the native -splash functionality
 */
public class NativeSplashDisplay extends AbstractSplashDisplay {
  private final SplashScreen splash;
  
  public NativeSplashDisplay() {
    // Null when the JVM was started without a splash image or the splash has already been closed.
    splash = SplashScreen.getSplashScreen();
  }

  @Override
  public void updateImpl(String text) {
    if(splash == null) {
      LogFactory.getLog(NativeSplashDisplay.class).warn("SplashScreen.getSplashScreen() returned null");
      return;
    }
    final Graphics2D g = splash.createGraphics();
    if(g == null) {
      LogFactory.getLog(NativeSplashDisplay.class).warn("could not create Graphics for splash text");
      return;
    }
    renderSplash(g, text);
    // Drawing goes to an overlay buffer, and the window shows it only after this call.
    splash.update();
  }

  @Override
  protected AlphaComposite getAlphaComposite() {
    // Under the CLEAR rule, every area painted with this composite becomes fully transparent,
    // whatever the alpha.
    return AlphaComposite.getInstance(AlphaComposite.CLEAR, 0);
  }
  
  @Override
  public void close() {
    if(splash != null && splash.isVisible())
      splash.close();
  }

}
