package com.cyromex.discovery;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Refuses an insert that would make the text longer than limit.
 */
class JTextFieldLimit extends PlainDocument {
    private int limit;

    public JTextFieldLimit(int limit) {
	this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
	if (getLength() + str.length() <= limit) {
	    super.insertString(offset, str, attr);
	}
    }
}
