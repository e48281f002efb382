package de.bradevia.gui;

import java.awt.Image;

public interface SplashDisplay {
  /**
   * text which must be rendered besides the progressbar
   */
  void setStaticText(String text, int x, int y);
  void init(Image image, int eventsRequired);
  /**
   * Per-step text, separate from the static text set above.
   */
  void update(String text);
  void close();
}
