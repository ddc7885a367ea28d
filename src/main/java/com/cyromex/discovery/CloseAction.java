/*
 * Swing button action for the new-device dialog that only disposes of the dialog, without calling
 * addDevice.
 */
package com.cyromex.discovery;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {
    private NewDeviceDialog parent = null;

    public CloseAction(NewDeviceDialog parent) {
	super(LanguageFactory.get_text("newdlg-button-close"));
	this.parent = parent;
    }

    public void actionPerformed(ActionEvent ev) {
	parent.dispose();
    }
}
