/*
 * Hands subclasses the whole document text, trimmed, on every insert, remove and attribute change,
 * so they react to the current content rather than to single edits.
 */
package de.bradevia.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * a DocumentListener which calls {@link #updateOccured(String)} with the document's content text
 * in real time.
 */
public abstract class UpdaterDocumentListener implements DocumentListener {
  /**
   * Leading and trailing whitespace never reaches updateOccured: "  abc " arrives as "abc", and
   * text made only of blanks arrives as an empty string.
   */
  private void updateOccuredPrepare(String text) {
    updateOccured(text.trim());
  }
  protected abstract void updateOccured(String text);

  public void changedUpdate(DocumentEvent e) {
    try {
      // Reading from offset 0 for getLength() characters stays within the document. Any
      // BadLocationException is wrapped unchecked because listener methods cannot declare it.
      updateOccuredPrepare(e.getDocument().getText(0, e.getDocument().getLength()));
    } catch(BadLocationException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void insertUpdate(DocumentEvent e) {
    try {
      updateOccuredPrepare(e.getDocument().getText(0, e.getDocument().getLength()));
    } catch(BadLocationException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void removeUpdate(DocumentEvent e) {
    try {
      updateOccuredPrepare(e.getDocument().getText(0, e.getDocument().getLength()));
    } catch(BadLocationException ex) {
      throw new RuntimeException(ex);
    }
  }
  
}
