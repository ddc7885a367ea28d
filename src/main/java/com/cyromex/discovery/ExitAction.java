/*
 * Swing action that asks for confirmation and ends the JVM on Yes. It also listens on its frame,
 * so closing the window exits at once.
 */
package com.cyromex.discovery;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ExitAction extends AbstractAction implements WindowListener {
    private JFrame parent = null;
    public ExitAction(JFrame parent) {
        super(LanguageFactory.get_text("menu-exit"));
        setParent(parent);
    }
    @Override
    public void actionPerformed(ActionEvent ev) {
        int option=JOptionPane.showConfirmDialog(parent, 
            LanguageFactory.get_text("exitdlg-text"),
            LanguageFactory.get_text("exitdlg-caption"),
            JOptionPane.YES_NO_OPTION);        
        if (option==JOptionPane.YES_OPTION) System.exit(0);
    }
    
    /**
     * Moves the window listener from the old frame to the new one, and null just detaches it. It
     * is final so a subclass cannot change it while the constructor calls it.
     */
    final public void setParent(JFrame frame) {
        if (parent!=null) parent.removeWindowListener(this);
        parent=frame;
        if (parent!=null) parent.addWindowListener(this);
    }

    @Override
    public void windowClosing(WindowEvent ev) {
        // Closing the window exits without the confirmation dialog that actionPerformed shows.
        System.exit(0);
    }
    @Override
    public void windowOpened(WindowEvent ev) {}
    @Override
    public void windowClosed(WindowEvent ev) {}
    @Override
    public void windowIconified(WindowEvent ev) {}
    @Override
    public void windowDeiconified(WindowEvent ev) {}
    @Override
    public void windowActivated(WindowEvent ev) {}
    @Override
    public void windowDeactivated(WindowEvent ev) {}
}
