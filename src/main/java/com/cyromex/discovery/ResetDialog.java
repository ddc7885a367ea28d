/*
 * A modal progress dialog for a reset, showing a status line, a hint line and a Cancel button.
 * Cancel asks the ResetActionHandler to stop and then disposes the dialog. When a reset finishes,
 * the handler closes the dialog through delayedExit instead.
 */
package com.cyromex.discovery;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResetDialog extends JDialog 
{
	private JLabel lbStatus;
	private JLabel lbHint;
	private JButton btnCancel;
	
	public ResetDialog(Frame parent, final ResetActionHandler control_unit, String title)
	{
		// The true argument makes the dialog modal, which is why the handler shows it through
		// invokeLater instead of on its worker thread.
		super(parent, title, true);
		
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();

		// Both labels stretch across the single column.
		cs.fill = GridBagConstraints.HORIZONTAL;

		lbStatus = new JLabel(LanguageFactory.get_text("status-ready"));
		cs.gridx = 0;
		cs.gridy = 0;
		cs.gridwidth = 1;
		panel.add(lbStatus, cs);
		
		lbHint = new JLabel("");
		cs.gridx = 0;
		cs.gridy = 1;
		cs.gridwidth = 1;
		panel.add(lbHint, cs);
		
		btnCancel = new JButton(LanguageFactory.get_text("resetdlg-button-cancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				control_unit.reset_cancel();
				dispose();
			}
		});
	
		JPanel bp = new JPanel();
		bp.add(btnCancel);
		
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(bp, BorderLayout.PAGE_END);
	
		setSize(new Dimension(400,150));
		setResizable(false);
		setLocationRelativeTo(parent);
	}
	
	public void setStatus(String text) {
		lbStatus.setText(text);
	}
	
	public void setHint(String text) {
		lbHint.setText(text);
	}
	
	/**
	 * Blocks the calling thread for delay milliseconds; if that sleep is interrupted, the dialog
	 * stays open.
	 */
	public void delayedExit(int delay) {
		try { Thread.sleep(delay); dispose(); } 
		catch(InterruptedException ex) { System.err.println("Interupted in reset dlg.."); }	
	}
}
