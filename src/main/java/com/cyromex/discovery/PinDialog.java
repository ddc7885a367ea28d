/*
 * Shows a modal dialog that collects a four-character PIN. A listener on the text field rechecks
 * the length after every edit and only enables the enter button at exactly four characters. Enter
 * copies the field text into pin and closes the dialog. Cancel just closes it, so pin keeps the
 * empty string set in the constructor. Because the dialog is modal, a caller that shows it waits
 * until it closes and can then read getPin.
 */
package com.cyromex.discovery;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PinDialog extends JDialog {

	private Main parent;
	/**
	 * Starts as the empty string and only changes through setPin, so it stays empty if the dialog
	 * is cancelled.
	 */
	private String pin;
	
	JButton enterButton;
	JButton cancelButton;
	
	JLabel pinLabel;
	JLabel errorLabel;
	
	JTextField pinField;
	
	public PinDialog(Main parent) {
		super (parent, LanguageFactory.get_text("pindlg-caption"), true);
		int x, y;

		this.parent = parent;
		
		pin = "";
		
		setSize( new Dimension(350,200));
		
		setResizable( false );
				
		setLocationRelativeTo (parent);
		
		// Controls
		
		pinLabel = new JLabel(LanguageFactory.get_text("pindlg-pin"));
		
		errorLabel = new JLabel(LanguageFactory.get_text("pindlg-err", "4"));
		
		pinField = new JTextField();
		pinField.setDocument(new JTextFieldLimit(4));
		pinField.setPreferredSize(new Dimension (50,25));
		
		pinField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				doit(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				doit(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				doit(e);
			}
			
			private void doit(DocumentEvent e) {
				
				/* Check the PIN length */
				String pin = pinField.getText();
		    
				// For example "123" (length 3) shows the error and disables enter, while "1234"
				// hides it and enables enter.
				if (pin.length() != 4) {
					errorLabel.setVisible (true);
					errorLabel.setText(LanguageFactory.get_text("pindlg-err", "4"));
					enterButton.setEnabled (false);
				} else {
					errorLabel.setVisible (false);
					errorLabel.setText("");
					enterButton.setEnabled (true);
				}
			}
		});
		
		enterButton = new JButton ( new EnterAction (this) );
		// Starts disabled because the field starts empty and the listener only runs on edits.
		enterButton.setEnabled(false);
		cancelButton = new JButton ( new CloseAction (this) );
		
		// Buttons section
		JPanel buttonsPanel = new JPanel ( new FlowLayout());
		buttonsPanel.add(enterButton);
		buttonsPanel.add(cancelButton);
		
		// Body frame
		JPanel bodyPanel = new JPanel();
		bodyPanel.setLayout (new GridBagLayout());
		// Places the label at (0,0) and the field at (1,0) spanning two columns. The error label
		// goes at (0,2) and the buttons at (0,3), each spanning three columns. Row 1 stays empty.
		x = 0;
		y = 0;
		addItem (bodyPanel, pinLabel, x, y, 1, 1, GridBagConstraints.EAST);
		x += 1;
		addItem (bodyPanel, pinField, x, y, 2, 1, GridBagConstraints.WEST);
		x -= 1;
		y += 2;
		addItem (bodyPanel, errorLabel, x, y, 3, 1, GridBagConstraints.CENTER);
		y += 1;
		addItem (bodyPanel, buttonsPanel, x, y, 3, 2, GridBagConstraints.CENTER);
		getContentPane().add (bodyPanel, BorderLayout.CENTER);
	}

	/**
	 * Equal weights share extra space evenly, and fill NONE keeps each component at its preferred
	 * size, such as the field's 50x25.
	 */
	private void addItem (JPanel p, JComponent c, int x, int y, int width, int height, int align) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.gridheight = height;
		gc.weightx = 100;
		gc.weighty = 100;
		gc.insets = new Insets(5, 5, 5, 5);
		gc.anchor = align;
		gc.fill = GridBagConstraints.NONE;
		p.add(c, gc);
	}

	public void setPin() {		
		String tmp = pinField.getText();
		// An empty field leaves the previous pin unchanged.
		if (!tmp.isEmpty())
			this.pin = tmp;
	}
	
	public String getPin() {
		return pin;
	}
	
	class EnterAction extends AbstractAction {

		private PinDialog parent = null;
		
		public EnterAction (PinDialog parent) {
			super (LanguageFactory.get_text("pindlg-button-enter"));
			this.parent = parent;
		}
		@Override
		public void actionPerformed(ActionEvent ev) {
			parent.setPin();
			parent.dispose();
		}
	}

	class CloseAction extends AbstractAction {

		private PinDialog parent = null;
		
		public CloseAction (PinDialog parent) {
			super (LanguageFactory.get_text("pindlg-button-close"));
			this.parent = parent;
		}
		@Override
		public void actionPerformed(ActionEvent ev) {
			// Closes without calling setPin, so getPin keeps its earlier value.
			parent.dispose();
		}
	}
}
