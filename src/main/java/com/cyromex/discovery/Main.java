/*
 * Starts the tool: main reads the -v flag, builds the window, initialises both protocols, starts
 * one reader thread for each and sends a first discovery. The constructor subscribes the table
 * model, the reset handler and this window to the protocols' device callbacks. deviceFound and
 * addDevice both fill the devices map that getDevice reads through a table row. The protocols,
 * their threads and the verbose and silent flags are static, so protocol code reaches them through
 * the static getters.
 */
package com.cyromex.discovery;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The start: the main window with the device table, and the two discovery protocols it listens to.
 */
public class Main extends JFrame implements DiscoveryProtoListener {
    private static DiscoveryProto discovery = new DiscoveryProto();
    private static LegacyProto legacy_discovery = new LegacyProto();
    private static Thread dthread;
    private static Thread lthread;
    private static boolean verbose = false;
    private static boolean silent = false;

    DeviceTableModel model = new DeviceTableModel();
    JTable table = new JTable(model);
    JLabel status = new JLabel(LanguageFactory.get_text("status-ready"));
    JLabel hint = new JLabel("");
    private DiscoveryActionHandler discovery_handler = new DiscoveryActionHandler(this);
    ResetActionHandler reset_handler = new ResetActionHandler(this);
    /**
     * Found and added devices by MAC, the key the table rows use too.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    public Main() {
	super(LanguageFactory.get_text("main-caption"));
	table.setDefaultRenderer(Object.class, new CenteredCellRenderer());

	JMenuItem refresh = new JMenuItem(LanguageFactory.get_text("menu-refresh"));
	refresh.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Only the table is cleared; devices already in the map stay there until a new report
		    // with the same MAC replaces them.
		    model.clear();
		    send_discovery();
		}
	    });
	JMenuItem add = new JMenuItem(LanguageFactory.get_text("menu-add"));
	add.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    new NewDeviceDialog(Main.this).setVisible(true);
		}
	    });
	JMenuItem reset = new JMenuItem(LanguageFactory.get_text("menu-reset"));
	reset.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Each click starts the reset handler on a new thread, so its one-second wait loops do
		    // not block the Swing event thread.
		    new Thread(reset_handler).start();
		}
	    });
	JMenu menu = new JMenu(LanguageFactory.get_text("menu-file"));
	menu.add(refresh);
	menu.add(add);
	menu.add(reset);
	menu.add(new JMenuItem(new ExitAction(this)));
	JMenuBar bar = new JMenuBar();
	bar.add(menu);
	setJMenuBar(bar);

	JPanel labels = new JPanel(new GridLayout(2, 1));
	labels.add(status);
	labels.add(hint);
	getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
	getContentPane().add(labels, BorderLayout.PAGE_END);
	setSize(700, 400);

	// Listeners are called last to first, so the device is kept before its row shows.
	discovery.addListener(model);
	legacy_discovery.addListener(model);
	discovery.addListener(reset_handler);
	legacy_discovery.addListener(reset_handler);
	legacy_discovery.addListener(discovery_handler);
	discovery.addListener(this);
	legacy_discovery.addListener(this);
    }

    public static void main(String[] args) {
	for (String arg : args) {
	    if (arg.equals("-v")) verbose = true;
	}
	// Verbose mode is set before init so that socket creation already logs at the higher level.
	if (verbose) {
	    discovery.setVerbose();
	    legacy_discovery.setVerbose();
	}
	// The language must be loaded before new Main(), because Main's field initialisers and
	// constructor call LanguageFactory.get_text.
	LanguageFactory.load(Locale.getDefault().getLanguage());

	Main main = new Main();
	// The non-short-circuit | runs both init calls even when the first fails. Either nonzero
	// status shows the no-socket status, but the threads are still started.
	if ((discovery.init() | legacy_discovery.init()) != 0) {
	    main.setStatus(LanguageFactory.get_text("status-nosocket"));
	}
	// dthread is set before the first send because DiscoveryProto.send interrupts getDThread()
	// after every successful write.
	dthread = new Thread(discovery);
	// Both reader loops never return, so they are daemon threads and do not keep the JVM alive
	// once the window exits.
	dthread.setDaemon(true);
	dthread.start();
	lthread = new Thread(legacy_discovery);
	lthread.setDaemon(true);
	lthread.start();
	main.setVisible(true);
	main.send_discovery();
    }

    /**
     * Asks every device on both protocols to answer.
     */
    public void send_discovery() {
	getDiscovery().send_discovery(DiscoveryProto.BCAST_ID);
	// run() is called directly, so the legacy request goes out on the caller's thread right after
	// the multicast broadcast.
	discovery_handler.run();
    }

    public static DiscoveryProto getDiscovery() {
	return discovery;
    }

    public static LegacyProto getLegacyDiscovery() {
	return legacy_discovery;
    }

    public static Thread getDThread() {
	return dthread;
    }

    public static Thread getLThread() {
	return lthread;
    }

    public static boolean get_verbose() {
	return verbose;
    }

    public static void silent_on() {
	silent = true;
    }

    public static void silent_off() {
	silent = false;
    }

    public int getSelectedIndex() {
	return table.getSelectedRow();
    }

    public Device getDevice(int row) {
	// The MAC in column 1 of the row is the map key. A MAC that is not in the map gives null.
	return devices.get(model.getValueAt(row, 1));
    }

    public void addDevice(Device dev) {
	devices.put(dev.getMacAddress(), dev);
	model.addRow(dev);
    }

    public SocketInfo[] getInterfaces() {
	return MulticastQueryServer.get_interfaces();
    }

    public void setStatus(String text) {
	status.setText(text);
    }

    public void setHint(String text) {
	hint.setText(text);
    }

    public void deviceFound(Device dev) {
	devices.put(dev.getMacAddress(), dev);
	// silent only stops the console print; the device is still stored.
	if (!silent) System.out.println(dev);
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
}
