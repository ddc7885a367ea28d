/*
 * Table cell renderer that centers each cell's text and swaps the default font for a monospaced
 * one of the same style and size.
 */
package com.cyromex.discovery;

import java.awt.Font;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CenteredCellRenderer extends DefaultTableCellRenderer {
    public CenteredCellRenderer() {
	super();
	setHorizontalAlignment(SwingConstants.CENTER);
	Font currentFont = this.getFont();
	Font font = new Font("Monospaced", currentFont.getStyle(),
			     currentFont.getSize());
	this.setFont(font);
    }
}
