/*
 * Tests the discovery protocols by handing crafted UDP datagrams straight to `parse_packet`, as
 * their reader threads would. They then check the table model and device records that `Main`
 * builds, the listener callbacks, the codes returned for malformed packets, packet round trips and
 * MAC conversion. The protocol objects come from static getters on `Main`, so any listener a test
 * adds is removed again before that test asserts.
 */
package com.cyromex.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Crafted packets handed to the protocols as their reader threads do; no socket is opened.
 */
public class ProtocolTest {
    /**
     * Interface attached to every parsed packet; its first argument, "eth9", is expected in column
     * 3 of each row.
     */
    static final SocketInfo IFACE = new SocketInfo("eth9", "eth9", null, "127.0.0.1");
    static final String MAC = "00-15-6D-0A-0B-0C";
    /**
     * The six MAC bytes read as one big-endian number, so `mac_to_long(MAC)` must equal it.
     */
    static final long ID = 0x00156D0A0B0CL;

    static DatagramPacket packet(byte[] data) {
	return new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.2", 45678));
    }

    /** A protocol-1 packet: the 20-byte header from srce to everyone, then the payload. */
    static DatagramPacket mcast(int version, int cmd, long srce, byte... payload) {
	ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
	// Big-endian header: version, zero, command, zero, 8-byte source id, and 8-byte destination -1
	// (all bits set); 1+1+1+1+8+8 = 20 bytes.
	b.put((byte)version).put((byte)0).put((byte)cmd).put((byte)0).putLong(srce).putLong(-1).put(payload);
	return packet(b.array());
    }

    static DatagramPacket legacy(int version, byte... payload) {
	// The legacy header is only 2 bytes, version then zero, with no source or destination id.
	return packet(ByteBuffer.allocate(2 + payload.length).put((byte)version).put((byte)0).put(payload).array());
    }

    /** The discovery payload of MAC 00-15-6D-0A-0B-last at 127.0.0.3, with fw_len for its length. */
    static byte[] info(int last, int fw_len, String fw) {
	// 6 MAC bytes + 4 IPv4 bytes + 4-byte length = 14, then the firmware bytes; `fw_len` may
	// differ from the bytes actually present.
	return ByteBuffer.allocate(14 + fw.length()).put(new byte[]{0x00, 0x15, 0x6D, 0x0A, 0x0B, (byte)last})
	    .put(new byte[]{127, 0, 0, 3}).putInt(fw_len).put(fw.getBytes()).array();
    }

    static byte[] info(int last, String fw) {
	return info(last, fw.length(), fw);
    }

    /**
     * Logs each callback as "verb MAC" in arrival order, so a test can compare the whole sequence
     * at once.
     */
    static class Recorder implements DiscoveryProtoListener {
	List<String> calls = new ArrayList<String>();
	public void deviceFound(Device dev) { calls.add("found " + dev.getMacAddress()); }
	public void deviceBootState(String mac) { calls.add("boot " + mac); }
	public void deviceWorkState(String mac) { calls.add("work " + mac); }
	public void deviceExtended(String mac) { calls.add("extended " + mac); }
	public void deviceReseting(String mac) { calls.add("reseting " + mac); }
	public void deviceMarked(String mac) { calls.add("marked " + mac); }
    }

    /** A second reply from a MAC updates its row in place; another MAC adds a row. */
    private void assert_rows(Main main) {
	// Replies carrying fw.1 then fw.2 share MAC …0C and must leave one row showing fw.2; …0D adds
	// the second row.
	assertEquals(2, main.model.getRowCount());
	for (int col = 0; col < 4; col++) {
	    assertEquals(new String[]{"127.0.0.2", MAC, "fw.2", "eth9"}[col], main.model.getValueAt(0, col));
	}
	assertEquals("00-15-6D-0A-0B-0D", main.model.getValueAt(1, 1));
	assertEquals("fw.2", main.getDevice(0).getFirmwareVersion());
	assertEquals("127.0.0.3", main.getDevice(0).getIpAddress().getHostAddress());
    }

    @Test
    public void discovery_reply_shows_the_device() {
	Main main = new Main();
	// A well-formed reply is expected to return 0.
	assertEquals(0, Main.getDiscovery().parse_packet(mcast(1, 0, ID, info(0x0C, "fw.1")), IFACE));
	Main.getDiscovery().parse_packet(mcast(1, 0, ID, info(0x0C, "fw.2")), IFACE);
	// ID + 1 is 0x00156D0A0B0D, matching the payload's last MAC byte 0x0D.
	Main.getDiscovery().parse_packet(mcast(1, 0, ID + 1, info(0x0D, "fw.3")), IFACE);
	assert_rows(main);
    }

    @Test
    public void legacy_reply_shows_the_device() {
	Main main = new Main();
	assertEquals(0, Main.getLegacyDiscovery().parse_packet(legacy(0, info(0x0C, "fw.1")), IFACE));
	Main.getLegacyDiscovery().parse_packet(legacy(0, info(0x0C, "fw.2")), IFACE);
	// Legacy packets carry no source id, so only the payload's MAC byte 0x0D marks this as a
	// second device.
	Main.getLegacyDiscovery().parse_packet(legacy(0, info(0x0D, "fw.3")), IFACE);
	assert_rows(main);
    }

    @Test
    public void state_report_calls_one_listener_method_a_bit() {
	Recorder r = new Recorder();
	Main.getDiscovery().addListener(r);
	Main.getDiscovery().parse_packet(mcast(1, 3, ID, (byte)(DiscoveryProto.ST_BOOT | DiscoveryProto.ST_EXTENDED)), IFACE);
	// Removed before asserting so a failure cannot leave the recorder attached to the shared
	// protocol object.
	Main.getDiscovery().removeListener(r);
	// The one-byte state has two flags set; each set flag yields its own callback, boot before
	// extended.
	assertEquals(Arrays.asList("boot " + MAC, "extended " + MAC), r.calls);
    }

    @Test
    public void parse_packet_drops_what_it_cannot_read() {
	Recorder r = new Recorder();
	Main.getDiscovery().addListener(r);
	Main.getLegacyDiscovery().addListener(r);
	// Header but no payload gives 1.
	assertEquals(1, Main.getDiscovery().parse_packet(mcast(1, 0, ID), IFACE));
	// Protocol version 2 gives 2.
	assertEquals(2, Main.getDiscovery().parse_packet(mcast(2, 0, ID, info(0x0C, "fw.1")), IFACE));
	// An 8-byte payload, shorter than the 14-byte minimum, gives -1.
	assertEquals(-1, Main.getDiscovery().parse_packet(mcast(1, 0, ID, new byte[8]), IFACE));
	assertEquals(1, Main.getLegacyDiscovery().parse_packet(legacy(0), IFACE));
	assertEquals(2, Main.getLegacyDiscovery().parse_packet(legacy(1, info(0x0C, "fw.1")), IFACE));
	// One byte, shorter than the 2-byte legacy header, gives -1.
	assertEquals(-1, Main.getLegacyDiscovery().parse_packet(packet(new byte[1]), IFACE));
	Main.getDiscovery().removeListener(r);
	Main.getLegacyDiscovery().removeListener(r);
	// No dropped packet may reach a listener.
	assertTrue(r.calls.isEmpty());
    }

    @Test
    public void packets_read_back_what_they_write() throws IOException {
	byte[] buf = new byte[32];
	int size = new ExtendPacket((byte)1, (byte)4, ID, -2L, (byte)30).to_array(buf);
	ExtendPacket e = new ExtendPacket(new DatagramPacket(buf, size));
	// 20-byte header plus the single time byte.
	assertEquals(21, size);
	// Getters are cast to int because a boxed `Integer` equals only another `Integer`.
	assertEquals(Arrays.asList(1, 4, ID, -2L, 30),
		     Arrays.asList((int)e.get_version(), (int)e.get_cmd(), e.get_srce(), e.get_dest(), (int)e.get_time()));

	// `fw_len` 100 exceeds the 4 firmware bytes sent, yet "fw.1" is expected, so the read stops at
	// the packet's end.
	InfoPacket info = new InfoPacket(mcast(1, 0, ID, info(0x0C, 100, "fw.1")));
	assertEquals("fw.1", info.get_firmware());
	assertEquals(MAC, info.get_mac());
    }

    @Test
    public void mac_and_long_round_trip() {
	assertEquals(ID, BinUtils.mac_to_long(MAC));
	// High bytes F0 and FC must survive the round trip without sign extension and come back
	// uppercase and dash-separated.
	assertEquals("F0-15-6D-0A-0B-FC", BinUtils.long_to_mac(BinUtils.mac_to_long("F0-15-6D-0A-0B-FC")));
    }
}
