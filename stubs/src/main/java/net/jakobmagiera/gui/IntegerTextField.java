// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts digits only.
 */
public class IntegerTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public IntegerTextField() {
		this(null);
	}

	public IntegerTextField(String text) {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
				super.insertString(fb, offset, digits(s), a);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
				super.replace(fb, offset, length, digits(s), a);
			}
		});
		setText(text);
	}

	private static String digits(String s) {
		return s == null ? null : s.replaceAll("\\D", "");
	}
}
