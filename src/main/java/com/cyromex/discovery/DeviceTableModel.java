/*
 * Read-only Swing table model listing discovered devices, one row per MAC, with columns for the
 * sender address, MAC, firmware and interface name. As a DiscoveryProtoListener it takes
 * deviceFound calls and either refreshes the matching row or appends a new one; the state
 * callbacks leave the table unchanged.
 */
package com.cyromex.discovery;

import javax.swing.table.DefaultTableModel;

public class DeviceTableModel extends DefaultTableModel implements DiscoveryProtoListener {

    public DeviceTableModel() {
        super(0, 3);
        refreshTitles();
    }

    /**
     * Titles come from LanguageFactory, and setting four identifiers also sets the model's column
     * count to four.
     */
    public final void refreshTitles() {
        this.setColumnIdentifiers(new Object[]{LanguageFactory.get_text("table-ip"),
	      LanguageFactory.get_text("table-mac"),
	      LanguageFactory.get_text("table-firmware"),
	      LanguageFactory.get_text("table-interface")});
    }

    public void deviceFound(Device dev) {
	String mac;
	// Element order must match the column order, since rows are filled by index.
	Object rowData[] =  new Object[]{dev.getWiliIpAddress(), dev.getMacAddress(), dev.getFirmwareVersion(), dev.getInterface()};
	int i, row = -1;
	int rowCount;

	rowCount = this.getRowCount();
	// Rows match by exact string equality on the MAC column, index 1, so a MAC differing only in
	// letter case gets a new row; the first match is overwritten cell by cell.
	for (i = 0; i < rowCount; i++){
	    mac = (String)this.getValueAt(i, 1);
	    if (mac.equals(dev.getMacAddress())){
		row = i;

		for (int j = 0; j < rowData.length; j++){
		    this.setValueAt(rowData[j], row, j);
		}
		break;
	    }
	}
	if (row == -1){
	    this.addRow(rowData);
	} else {
	    this.fireTableRowsUpdated(row, row);
	}
    }
    public void addRow(Device dev) {
	Object rowData[] =  new Object[]{dev.getWiliIpAddress(), dev.getMacAddress(), dev.getFirmwareVersion(), dev.getInterface()};
	this.addRow(rowData);
    }

    public void updateRow(Device dev) {
    }

    public void deviceBootState(String mac) {
    }

    public void deviceWorkState(String mac) {
    }

    public void deviceExtended(String mac) {
    }

    public void deviceReseting(String mac) {
    }

    public void deviceMarked(String mac) {
    }


    public void clear() {
        // Removes from the last row down so the indexes still to be removed don't shift.
        for (int i = this.getRowCount() - 1; i >= 0; i--) {
            this.removeRow(i);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
