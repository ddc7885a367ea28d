/*
 * Modal dialog where the user types a device MAC and picks the local interface to reach it
 * through, then hands a new Device to the parent window. The combo box entries are built from
 * parent.getInterfaces() in the same order, so a selected index points straight into ifaces, and a
 * label shows the chosen interface's display name. The add button is enabled only while the masked
 * MAC field has no blank position left.
 */
package com.cyromex.discovery;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class NewDeviceDialog
   extends JDialog 
{

   JButton addButton;
   JButton closeButton;
   JFormattedTextField macField;
   JComboBox ifaceField;
   JLabel macLabel;
   JLabel ifaceLabel;
   JLabel ifaceNameLabel;
   private Main parent = null;
   /**
    * Kept so that combo box indexes, used by the listener and addDevice, map back to the interface
    * each entry describes.
    */
   SocketInfo[] ifaces;
   
   public NewDeviceDialog(Main parent){
      super(parent
            , LanguageFactory.get_text("newdlg-caption")
            , true);
      this.parent = parent;
      this.setSize(new Dimension(500, 200));
      this.setResizable(false);
      this.setLocationRelativeTo(parent);
      
      MaskFormatter formatter = null;
      try {
         // Each H accepts one hex digit, so the field takes exactly twelve digits between fixed
         // dashes; positions not yet typed show as blanks, which the listener below relies on.
         formatter = new MaskFormatter("HH-HH-HH-HH-HH-HH");
      } catch (ParseException exc) {
         System.err.println("formatter is bad: " + exc.getMessage());
      }

      macField = new JFormattedTextField(formatter);
      macField.getDocument().addDocumentListener(new DocumentListener(){
         public void changedUpdate(DocumentEvent e) {
            doit(e);
         }
         public void removeUpdate(DocumentEvent e) {
            doit(e);
         }
         public void insertUpdate(DocumentEvent e) {
            doit(e);
         }
         // Adding stays disabled while any position is still blank, that is, until all twelve
         // digits are typed.
         private void doit(DocumentEvent e) {
            String s = macField.getText();
            // possibly more than one blank
            if (s.indexOf(" ") != -1){
               addButton.setEnabled(false);
            } else {
               addButton.setEnabled(true);
            }
         }
      });
      macField.setPreferredSize(new Dimension(150, 25));
      
      ifaces = parent.getInterfaces();
      String line [] = new String[ifaces.length];
      for(int i=0; i<ifaces.length; i++){
         // Interfaces without a known MAC show a localized status text in place of the address.
         if (ifaces[i].getInterfaceMac() == null){
            line[i] = String.format("%s - %s (%s)", 
                  ifaces[i].getInterface(), 
                  ifaces[i].getInterfaceIP(),
                  LanguageFactory.get_text("newdlg-macstatus")
                  );
         } else {
            line[i] = String.format("%s - %s (%s)", 
                  ifaces[i].getInterface(), 
                  ifaces[i].getInterfaceIP(),
                  BinUtils.arr_to_mac(ifaces[i].getInterfaceMac())
                  );
         }
      }
      ifaceField = new JComboBox<String>(line);
      ifaceField.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e){
               JComboBox cb = (JComboBox) e.getSource();
               int index = cb.getSelectedIndex();
               // Index -1 means nothing is selected, for example when the list is empty.
               if (index == -1) return;
               ifaceNameLabel.setText(LanguageFactory.get_text("newdlg-selected", ifaces[index].getInterfaceDisplayName()));
            }
         });
      ifaceField.setPreferredSize(new Dimension(300, 25));
      
      macLabel = new JLabel(LanguageFactory.get_text("newdlg-mac"));
      ifaceLabel = new JLabel(LanguageFactory.get_text("newdlg-interface"));
      ifaceNameLabel = new JLabel(LanguageFactory.get_text("newdlg-interface"));
      ifaceNameLabel.setPreferredSize(new Dimension(370, 25));
      // Without interfaces the label keeps the generic interface text instead of a selection.
      if (ifaces.length>0)  
         ifaceNameLabel.setText(LanguageFactory.get_text("newdlg-selected", ifaces[0].getInterfaceDisplayName()));
      
      addButton = new JButton(new AddAction(this));
      // Starts disabled, since the field starts with no MAC.
      addButton.setEnabled(false);
      closeButton = new JButton(new CloseAction(this));
      
      JPanel btnsPanel = new JPanel(new FlowLayout());
      btnsPanel.add(addButton);
      btnsPanel.add(closeButton);
      JPanel bodyPanel = new JPanel();
      bodyPanel.setLayout(new GridBagLayout());
      add_component(bodyPanel, 
            macLabel, 
            0,0,1,1, GridBagConstraints.EAST);      
      add_component(bodyPanel, 
            ifaceLabel, 
            0,1,1,1, GridBagConstraints.EAST);
      add_component(bodyPanel, 
            macField, 
            1,0,2,1, GridBagConstraints.WEST);         
      add_component(bodyPanel, 
            ifaceField, 
            1,1,2,1, GridBagConstraints.WEST);
      add_component(bodyPanel, 
            ifaceNameLabel, 
            0,2,3,1, 
            GridBagConstraints.WEST);
      add_component(bodyPanel, 
            btnsPanel, 
            0,4,3,1, GridBagConstraints.CENTER);
      
      this.getContentPane().add(bodyPanel, BorderLayout.CENTER);
   }
   
   /**
    * Places c at grid cell (x, y) spanning width by height cells; equal weights share spare space
    * between cells, and fill NONE keeps each component at its preferred size, positioned within
    * its cell by align.
    */
   private void add_component(JPanel p, JComponent c, int x, int y, int width, int height, int align){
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
   
   /**
    * Adds nothing when no interface is selected, since the index is used directly into ifaces. The
    * MAC is passed as typed, dashes included.
    */
   public void addDevice(){
      int index = ifaceField.getSelectedIndex();
      if (index == -1) return;
      Device d = new Device(macField.getText(),
            null,
            "","",
            this.ifaces[index]);
      parent.addDevice(d);
   }


   /**
    * Clears the typed MAC; the document listener above then reacts to the removed text and sets
    * the add button's state.
    */
   public void clean(){
      macField.setText("");
   }
}
