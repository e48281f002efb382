/*
 * Base for actions built with a name, an accelerator key and a tooltip, whose subclasses supply a
 * result message.
 */
package de.bradevia.gui;

import javax.swing.KeyStroke;

import net.jakobmagiera.gui.action.ActionWithAccelerator;

public abstract class ResultMessageAction extends ActionWithAccelerator  {

  public ResultMessageAction(String s, KeyStroke keystroke, String toolTip) {
    super(s, keystroke, toolTip);
  }
  
  protected abstract String resultMessage();
  
}
