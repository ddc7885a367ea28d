package com.cyromex.discovery;

import static com.cyromex.discovery.LanguageFactory.get_text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The window's jobs on a Main made by its constructor, which registers the listeners and opens no
 * socket. State reports reach the resets as crafted packets.
 */
public class MainTest {
    static {
	// OShell reads it when it loads: the ping reset then touches no address outside this machine.
	System.setProperty("discovery.ping.dest", "127.0.0.66");
    }

    static final int BOOT = DiscoveryProto.ST_BOOT, READY = DiscoveryProto.ST_READY,
	RESETING = DiscoveryProto.ST_RESETING, EXTENDED = DiscoveryProto.ST_EXTENDED,
	MARKED = DiscoveryProto.ST_MARKED;

    private static Main with_device(String mac, String fw) throws Exception {
	Main main = new Main();
	main.addDevice(new Device(mac, InetAddress.getByName("127.0.0.3"), fw, "127.0.0.2", ProtocolTest.IFACE));
	return main;
    }

    /** Waits until a reset dialog on the screen shows this status. */
    private static void await_dialog(String status) throws InterruptedException {
	for (int i = 0; i < 100; i++) {
	    for (Window w : Window.getWindows()) {
		if (w instanceof ResetDialog && w.isShowing()) {
		    JPanel panel = (JPanel)((ResetDialog)w).getContentPane().getComponent(0);
		    if (status.equals(((JLabel)panel.getComponent(0)).getText())) return;
		}
	    }
	    Thread.sleep(100);
	}
	fail("no reset dialog shows " + status);
    }

    /** Starts Reset on the one row and waits until the reset asks the device for its state. */
    private static Thread start_reset(Main main) throws Exception {
	main.table.setRowSelectionInterval(0, 0);
	Thread reset = new Thread(main.reset_handler);
	reset.start();
	await_dialog(get_text("status-devstate"));
	return reset;
    }

    private static void report(int... states) {
	for (int state : states) {
	    Main.getDiscovery().parse_packet(ProtocolTest.mcast(1, 3, ProtocolTest.ID, (byte)state), ProtocolTest.IFACE);
	}
    }

    /**
     * Feeds the state reports in the order the device sends them: the first ones, then, once the
     * reset shows the status that only its own sequence reaches, the rest.
     */
    private static void assert_reset_completes(String fw, int[] states, String stage, int... rest) throws Exception {
	Main main = with_device(ProtocolTest.MAC, fw);
	Thread reset = start_reset(main);
	report(states);
	await_dialog(get_text(stage));
	report(rest);
	reset.join(20000);
	assertEquals(get_text("status-complete"), main.status.getText());
    }

    @Test
    public void multicast_reset_completes() throws Exception {
	assert_reset_completes("FW.qca956x.v8.77.2.0.43299.211011.1234",
			       new int[]{READY, BOOT, BOOT | EXTENDED}, "status-reseting", RESETING, BOOT, READY);
    }

    @Test
    public void dual_boot_reset_completes() throws Exception {
	assert_reset_completes("FW.qca956x.v8.77.2.0.43300.211011.1234",
			       new int[]{READY, BOOT, BOOT | EXTENDED, BOOT | EXTENDED | MARKED, READY}, "status-confirm",
			       RESETING, BOOT, READY);
    }

    /** A canceled multicast or dual-boot reset never shows itself complete. */
    @Test
    public void cancel_ends_the_reset() throws Exception {
	for (String fw : new String[]{"FW.qca956x.v8.77.2.0.43299.211011.1234", "FW.qca956x.v8.77.2.0.43300.211011.1234"}) {
	    Main main = with_device(ProtocolTest.MAC, fw);
	    List<Object> shown = new ArrayList<Object>();
	    main.status.addPropertyChangeListener("text", e -> shown.add(e.getNewValue()));
	    Thread reset = start_reset(main);
	    main.reset_handler.reset_cancel();
	    reset.join(20000);
	    assertFalse(reset.isAlive());
	    assertEquals(get_text("status-canceled"), main.status.getText());
	    assertFalse(fw, shown.contains(get_text("status-complete")));
	}
    }

    /**
     * The ping reset waits while the device still answers, past a three-second round, then tries
     * its MAC, which arp rejects.
     */
    @Test(timeout = 20000)
    public void ping_reset_waits_until_the_device_is_offline() throws Exception {
	Main main = with_device("00 15 6D 0A 0B 0C", "FW.ar7240.v5.76.1.0.40000.200101.1200");
	main.table.setRowSelectionInterval(0, 0);
	Thread reset = new Thread(main.reset_handler);
	reset.start();
	await_dialog(get_text("status-waiting"));
	Thread.sleep(1000);
	main.reset_handler.deviceFound(main.getDevice(0));
	Thread.sleep(4000);
	await_dialog(get_text("status-waiting"));
	reset.join();
	assertEquals(get_text("status-failed"), main.status.getText());
	assertEquals(get_text("status-hint-superuser"), main.hint.getText());
    }

    @Test
    public void reset_without_selection_starts_nothing() throws Exception {
	Main main = with_device(ProtocolTest.MAC, "");
	main.reset_handler.run();
	assertEquals(get_text("notify-selected"), main.hint.getText());
	assertEquals(get_text("status-ready"), main.status.getText());

	// Found devices are still printed: no reset made the program silent.
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed));
	try {
	    Main.getDiscovery().parse_packet(ProtocolTest.mcast(1, 0, 7, ProtocolTest.info(0x0E, "fw.1")), ProtocolTest.IFACE);
	} finally {
	    System.setOut(out);
	}
	assertTrue(printed.toString().contains("00-15-6D-0A-0B-0E"));
    }

    @Test
    public void firmware_picks_branch_and_revision() {
	ResetActionHandler handler = new ResetActionHandler(null);
	assertEquals(0, handler.get_branch(""));
	assertEquals(0, handler.get_branch("FW.ar7240.v5"));
	assertEquals(77, handler.get_branch("FW.qca956x.v8.77-1.2.0.43100.211011.1234"));
	assertEquals(0, handler.get_revision(""));
	assertEquals(0, handler.get_revision("FW.ar7240.v5.77.2.0.43100.211011"));
	assertEquals(43100, handler.get_revision("FW.qca956x.v8.77-1.2.0.43100.211011.1234"));
    }

    @Test
    public void add_device_by_mac() throws Exception {
	Main main = new Main();
	NewDeviceDialog dialog = new NewDeviceDialog(main);
	assertFalse(dialog.addButton.isEnabled());
	dialog.macField.setText("00-15-6D-0A-0B");
	assertFalse(dialog.addButton.isEnabled());
	dialog.macField.setText(ProtocolTest.MAC);
	assertTrue(dialog.addButton.isEnabled());
	dialog.addButton.doClick();
	assertEquals(1, main.model.getRowCount());
	assertEquals(ProtocolTest.MAC, main.getDevice(0).getMacAddress());
	assertEquals(dialog.ifaces[0].getInterface(), main.getDevice(0).getInterface());
    }

    @Test
    public void pin_takes_four_characters() throws Exception {
	PinDialog dialog = new PinDialog(new Main());
	dialog.pinField.setText("123");
	assertFalse(dialog.enterButton.isEnabled());
	dialog.pinField.setText("1234");
	assertTrue(dialog.enterButton.isEnabled());
	dialog.pinField.getDocument().insertString(4, "5", null);
	assertEquals("1234", dialog.pinField.getText());
    }

    @Test
    public void unknown_language_falls_back_to_english() {
	LanguageFactory.rb = null;
	LanguageFactory.load("xx");
	assertEquals("Reset 00-15", get_text("resetdlg-caption", "00-15"));
	assertEquals("", get_text("no-such-key"));
    }
}
