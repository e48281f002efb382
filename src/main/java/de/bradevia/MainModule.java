/*
 * Guice module for startup. It binds each data-store key type to its file-based implementation and
 * supplies one shared SplashDisplay. That display is a native splash when the JVM shows a splash
 * screen, and a framed window otherwise.
 */
package de.bradevia;

import com.google.inject.Provides;
import com.google.inject.Singleton;

import de.bradevia.gui.FrameSplashDisplay;
import de.bradevia.gui.NativeSplashDisplay;
import de.bradevia.gui.SplashDisplay;
import de.bradevia.model.persistent.BradeviaDataFileStore;
import de.bradevia.model.persistent.GlobalConfigFileStore;
import de.bradevia.model.persistent.Versioning;
import de.bradevia.model.persistent.ZipBradeviaDataFileStore;
import de.bradevia.model.persistent.annotation.GlobalFileStore;
import de.bradevia.model.persistent.annotation.InvoiceFileStore;

import java.awt.SplashScreen;
import java.awt.image.BufferedImage;

import net.jakobmagiera.gui.image.ImageHelper;

class MainModule extends AbstractMainModule {

  @Override
  protected void configureDataStore() {
    // Each call pairs a key type, annotation or interface, with the concrete store class that
    // Guice uses for it.
    bindDataStore(GlobalFileStore.class, GlobalConfigFileStore.class);
    bindDataStore(InvoiceFileStore.class, de.bradevia.model.persistent.InvoiceFileStore.class);
    bindDataStore(BradeviaDataStore.class, BradeviaDataFileStore.class);
    bindDataStore(CompressingBradeviaDataStore.class, ZipBradeviaDataFileStore.class);
  }

  @Provides
  @Singleton
  SplashDisplay createSplashImplementation() {
    SplashDisplay splashDisplay;
    // getSplashScreen returns null when no splash image was given at JVM launch, and then a titled
    // frame with the application icons stands in for it.
    if (SplashScreen.getSplashScreen() != null) {
      splashDisplay = new NativeSplashDisplay();
    } else {
      final FrameSplashDisplay frameSplashDisplay = new FrameSplashDisplay();
      frameSplashDisplay.setFrameTitle("Bradevia");
      frameSplashDisplay.setFrameIcons(BradeviaConstants.getFrameIcons());
      splashDisplay = frameSplashDisplay;
    }
    final BufferedImage splashScreen = ImageHelper.loadImageAsResource(BradeviaConstants.SPLASH_IMG);
    // The version text is set before init is given the loaded splash image.
    splashDisplay.setStaticText("Version " + Versioning.getBradeviaVersion(), 17, 154);
    splashDisplay.init(splashScreen, 11);
    return splashDisplay;
  }
}
