/*
 * Swing button action for the new-device dialog: on press it calls the dialog's addDevice, then
 * clean, then closes it with dispose.
 */
package com.cyromex.discovery;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AddAction extends AbstractAction {
    private NewDeviceDialog parent = null;

    public AddAction(NewDeviceDialog parent) {
	super(LanguageFactory.get_text("newdlg-button-add"));
	this.parent = parent;
    }

    public void actionPerformed(ActionEvent ev) {
	parent.addDevice();
	parent.clean();
	parent.dispose();
    }
}
