/*
 * Unchecked exception whose message is the localized "aborted" text, a colon and the given reason.
 */
package de.bradevia.gui;

import de.bradevia.localization.ResourceProvider;

public class UserAbort extends RuntimeException {
  public UserAbort(String reason) {
    super(ResourceProvider.instance().getText("TEXT_Aborted") + ": " + reason);
  }
}
