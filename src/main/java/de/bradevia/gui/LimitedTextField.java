/*
 * A text field whose private PlainDocument subclass rejects any insertion that would make the text
 * longer than a maximum length. The limit can be changed after construction.
 */
package de.bradevia.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedTextField extends JTextField {

	public LimitedTextField(int columns, int maxLength, String text) {
		super(columns);
		LimitDocument limDoc = new LimitDocument(maxLength);
		setDocument(limDoc);
		// The text is set after the limited document is installed, so the initial text is also
		// checked against the limit.
		setText(text);
	}

	public LimitedTextField(int columns, int maxLength) {
		super(columns);
		LimitDocument limDoc = new LimitDocument(maxLength);
		setDocument(limDoc);
	}
	
	public void setMaxLength(int newLimit){
		LimitDocument limDoc = (LimitDocument)this.getDocument();
		limDoc.setLimit(newLimit);
	}
	
	private static class LimitDocument extends PlainDocument {

		private int limit;

		LimitDocument(int limit) {
			super();
			this.limit = limit;
		}

		@Override
		public void insertString(int offset, String newString, AttributeSet set) throws BadLocationException {
			if (newString == null) {
				return;
			}
			// An insertion that is too long is dropped whole, not truncated. With a limit of 5 and
			// 3 characters present, inserting "abc" adds nothing.
			if (getLength() + newString.length() <= limit) {
				super.insertString(offset, newString, set);
			}
		}
		
		void setLimit(int limit) {
			this.limit = limit;
		}
		
	}
	
	
}
