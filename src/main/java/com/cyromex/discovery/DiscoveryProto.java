/*
 * Runs a multicast request/response protocol for finding devices and steering their boot state.
 * init opens the server's sockets and picks this host's id, which every outgoing packet carries as
 * its source; the send_* methods serialize a packet into the shared output buffer and multicast it
 * to a fixed group and port. run loops forever reading datagrams and hands each to parse_packet,
 * which turns info replies into Device objects and state replies into automatic extend or info
 * requests, then notifies registered listeners. The socket server, id, buffer and flags are
 * static, so all instances share them.
 */
package com.cyromex.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class DiscoveryProto implements Runnable {
    private static final Logger logger = Logger.getLogger(DiscoveryProto.class.getName());

    /**
     * Turns on console tracing and packet dumps; once setVerbose sets it, it stays on.
     */
    private static boolean verbose = false;

    private static final byte[] MULTICAST_ADDR = {(byte)233,(byte)89,(byte)188,(byte)1};
    private static final int MULTICAST_PORT = 45678;

    private static final byte PROTO_VERSION = 1;

    private static final byte PROTO_CMD_DISCOVERY = 0;
    private static final byte PROTO_CMD_WNMS_HB = 1;
    private static final byte PROTO_CMD_RESET = 2;
    private static final byte PROTO_CMD_STATE = 3;
    private static final byte PROTO_CMD_EXTEND = 4;
    private static final byte PROTO_CMD_BOOT = 5;

    // States
    public static final byte ST_BOOT = 1;
    /**
     * State values are single bits that a device reports combined in one byte; for example 9 means
     * boot and extended together.
     */
    public static final byte ST_READY = 2;
    public static final byte ST_RESETING = 4;
    public static final byte ST_EXTENDED = 8;
    public static final byte ST_MARKED = 16;

    public static final long BCAST_ID = -1;

    private static final byte DEFAULT_EXTEND_TIME = 30;

    private static final int OUTPUT_BUFFER_SIZE = 255;

    /**
     * Stays 0 until init succeeds.
     */
    private static long self_id = 0;
    private static boolean auto_extend = true;

    /**
     * Every send_* call overwrites it from index 0 and sends only the bytes its packet wrote.
     */
    private static byte[] output_buffer = new byte[OUTPUT_BUFFER_SIZE];

    private static MulticastQueryServer server = new MulticastQueryServer(MULTICAST_ADDR, MULTICAST_PORT);


    protected EventListenerList listenerList = new EventListenerList();

    public void setVerbose() {
	server.setVerbose();
	verbose = true;
	logger.setLevel(Level.ALL);
    }

    public void set_autoextend(boolean state) {
	auto_extend = state;
    }

    public boolean get_autoextend(){
	return auto_extend;
    }

    /**
     * Returns the socket server's nonzero status unchanged without setting the id; otherwise the
     * id is the server's MAC bytes folded into a long, or a random long when no MAC is available,
     * and 0 is returned.
     */
    public int init() {
        logger.log(Level.FINE, "Initializing Discovery protocol");
	int status;

	status = server.create_sockets();
	if (status != 0) {
	    return status;
	}

	byte[] mac = server.get_mac();

	if (mac != null){
	    self_id = BinUtils.arr_to_long(mac);
	} else {
	    self_id = BinUtils.random_long();
	    logger.log(Level.FINE, "SELF ID generated");
	}

	return 0;
    }

    public int send(byte[] data, int size) {
	InetAddress addr;
	int status;

	try{
	    addr = InetAddress.getByAddress(MULTICAST_ADDR);
	} catch (UnknownHostException e) {
	    logger.log(Level.SEVERE, "Multicast address cast failed", e);
	    return -1;
	}

	// Only the first size bytes of data are sent.
	DatagramPacket packet = new DatagramPacket(data, size, addr, MULTICAST_PORT);

	status = server.write_sockets(packet);
	// After a successful write the thread from Main.getDThread is interrupted.
	if (status == 0) {
	    Main.getDThread().interrupt();
	}

	return status;
    }

    public int send_discovery(long dest_id){
	MCastPacket m_packet = new MCastPacket(PROTO_VERSION, PROTO_CMD_DISCOVERY, self_id, dest_id);
	int size = m_packet.to_array(output_buffer);
	return send(output_buffer, size);
    }

    public int send_reset(long dest_id){
	MCastPacket m_packet = new MCastPacket(PROTO_VERSION, PROTO_CMD_RESET, self_id, dest_id);
	int size = m_packet.to_array(output_buffer);
	return send(output_buffer, size);
    }

    public int send_extend(long dest_id, byte time) {
	ExtendPacket e_packet = new ExtendPacket(PROTO_VERSION, PROTO_CMD_EXTEND, self_id, dest_id, time);
	int size = e_packet.to_array(output_buffer);
	return send(output_buffer, size);
    }

    public int send_boot(long dest_id) {
	MCastPacket m_packet = new MCastPacket(PROTO_VERSION, PROTO_CMD_BOOT, self_id, dest_id);
	int size = m_packet.to_array(output_buffer);
	return send(output_buffer, size);
    }

    public int send_state(long dest_id) {
	MCastPacket m_packet = new MCastPacket(PROTO_VERSION, PROTO_CMD_STATE, self_id, dest_id);
	int size = m_packet.to_array(output_buffer);
	return send(output_buffer, size);
    }

    /**
     * The string overloads convert a dash-separated MAC to its 48-bit value as the destination id.
     */
    public int send_discovery(String dest_mac){
        return send_discovery(BinUtils.mac_to_long(dest_mac));
    }

    public int send_reset(String dest_mac){
        return send_reset(BinUtils.mac_to_long(dest_mac));
    }

    public int send_boot(String dest_mac){
        return send_boot(BinUtils.mac_to_long(dest_mac));
    }

    public int send_state(String dest_mac){
        return send_state(BinUtils.mac_to_long(dest_mac));
    }

    /**
     * Returns 0 when handled, unknown commands included, 1 for an empty packet, 2 for a protocol
     * version mismatch and -1 when decoding throws an IOException, which includes a failed lookup
     * of the reported IP.
     */
    public int parse_packet(DatagramPacket packet, SocketInfo sinfo) {
	String sender;

	try {
	    sender = packet.getAddress().getHostAddress();

	    MCastPacket m_packet = new MCastPacket(packet);

	    if (m_packet.no_data()){
		logger.log(Level.INFO, "Received loopback multicast packet");
		return 1;
	    }


	    if (m_packet.get_version() != PROTO_VERSION) {
		logger.log(Level.INFO, "Received unknonwn multicast response: {0}", m_packet.get_version());
		return 2;
	    }

	    switch (m_packet.get_cmd()) {
	        case PROTO_CMD_DISCOVERY: {
	                // The device's IP comes from the payload, while the datagram's source address
	                // is stored as the device's second address.
	                InfoPacket d_packet = new InfoPacket(m_packet);
	                Device dev = new Device(d_packet.get_mac(),
						InetAddress.getByName(d_packet.get_ip()),
						d_packet.get_firmware(),
						sender,
						sinfo);
			if (verbose) {
			    System.out.println(String.format("%-15s: device info MAC %s", sender, d_packet.get_mac()));
			}
			fireDiscoveredDevice(dev);
	            }
	            break;

	        case PROTO_CMD_STATE: {
	                StatePacket s_packet = new StatePacket(m_packet);
			if (verbose) {
			    System.out.println(String.format("%-15s: device state %d", sender, s_packet.get_state()));
			}
                        // A device in boot that is not yet extended gets an extend request
                        // carrying the default time when auto-extend is on and 0 otherwise; state
                        // 1 triggers it, 9 does not.
                        if ( (((s_packet.get_state() & ST_BOOT) != 0)) && ((s_packet.get_state() & ST_EXTENDED)==0)) {
			    if (auto_extend) {
				send_extend(s_packet.get_srce(), DEFAULT_EXTEND_TIME);
				if (verbose) {
				    System.out.println(String.format("Request %-15s: extend boot", sender));
				}
			    } else {
				send_extend(s_packet.get_srce(), (byte)0);
				if (verbose) {
				    System.out.println(String.format("Request %-15s: dont extend", sender));
				}
			    }
                        }
                        // An extended device is asked for its info, whose reply comes back as a
                        // discovery command and ends in deviceFound; state 9 thus gets only this
                        // request.
                        if ((s_packet.get_state() & ST_EXTENDED) != 0) {
                        	send_discovery(s_packet.get_srce());
				if (verbose) {
				    System.out.println(String.format("Request %-15s: device info", sender));
				}
                        }
			// Listeners get the source id rendered as a MAC from its low 48 bits.
			fireDeviceState(s_packet.get_state(), BinUtils.long_to_mac(m_packet.get_srce()));
	            }
	            break;

	        default: {
			System.out.println("Received unknown command (" + m_packet.get_cmd() + ") from " + sender);
			if (verbose) {
			    PacketDump.dump(packet);
			}
		    }
		    break;
	    }
	} catch (IOException e) {
	    logger.log(Level.SEVERE, "Parse error, dropping packet", e);
	    if (verbose) {
		PacketDump.dump(packet);
	    }
	    return -1;
	}
	return 0;
    }

    @Override
    public void run(){
	DatagramPacket packet;
	SocketInfo sinfo;
	int status;

	// One 1500-byte packet and one SocketInfo are reused for every read, so parse_packet finishes
	// with them before the next read overwrites them; reads with nonzero status are skipped.
	packet = new DatagramPacket(new byte[1500], 1500);
	sinfo = new SocketInfo();

        while (true) {
	    status = server.read_sockets(packet, sinfo);
	    if (status == 0) {
                parse_packet(packet, sinfo);
	    }
	}
    }


    public void addListener(DiscoveryProtoListener l){
        listenerList.add(DiscoveryProtoListener.class,l);
    }

    public void removeListener(DiscoveryProtoListener l) {
        listenerList.remove(DiscoveryProtoListener.class,l);
    }

    protected void fireDiscoveredDevice(Device dev) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class/listener pairs, so the loop steps by two from the end and
        // calls the most recently added listener first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==DiscoveryProtoListener.class) {
                DiscoveryProtoListener l = (DiscoveryProtoListener)listeners[i+1];
                l.deviceFound(dev);
            }
        }
    }

    protected void fireDeviceState(byte state, String mac) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==DiscoveryProtoListener.class) {
                DiscoveryProtoListener l = (DiscoveryProtoListener)listeners[i+1];
		// Each set bit triggers its own callback, so one state can produce several calls, always
		// in the order boot, ready, extended, marked, reseting.
		if ((state & ST_BOOT) > 0) {
		    l.deviceBootState(mac);
		}
		if ((state & ST_READY) > 0) {
		    l.deviceWorkState(mac);
		}
		if ((state & ST_EXTENDED) > 0) {
		    l.deviceExtended(mac);
		}
		if ((state & ST_MARKED) > 0) {
		    l.deviceMarked(mac);
		}
		if ((state & ST_RESETING) > 0) {
		    l.deviceReseting(mac);
		}
            }
        }
    }
}
