/*
 * Implements the legacy discovery protocol on a shared MulticastQueryServer. init opens the legacy
 * sockets, send_discovery multicasts a serialized LegacyRequest, and run reads packets forever.
 * run turns each version-0 discovery reply into a Device and hands it to every registered
 * DiscoveryProtoListener. The server, output buffer and verbose flag are static, so all instances
 * share them.
 */
package com.cyromex.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class LegacyProto implements Runnable {
    
    private static final Logger logger = Logger.getLogger(LegacyProto.class.getName());    
    private static boolean verbose=false;  
    
    /**
     * Group address bytes, passed to InetAddress.getByAddress in send; the server is created with
     * the same address and port.
     */
    private static final byte[] MULTICAST_ADDR = new byte[] {(byte)0xE9, (byte)0x59, (byte)0xBC, (byte)0x01}; //"E959BC01";
    private static final int MULTICAST_PORT = 10001;
    
    private static final byte PROTO_VERSION=0x00;
    private static final byte PROTO_CMD_DISCOVERY = 0x00;
    private static final byte PROTO_CMD_WNMS_HB = 0x01;
    
    private static final int OUTPUT_BUFFER_SIZE = 255;
    
    /**
     * Shared by every send_discovery call; the request must fit in 255 bytes.
     */
    private static byte[] output_buffer = new byte[OUTPUT_BUFFER_SIZE];
    
    private static MulticastQueryServer server = new MulticastQueryServer(MULTICAST_ADDR, MULTICAST_PORT);
    
    protected EventListenerList listenerList = new EventListenerList();
    
    
    /**
     * One-way switch: turns on server verbosity, packet dumps for bad or unknown packets, and
     * logging at every level.
     */
    public void setVerbose() {
        server.setVerbose();    
        verbose=true;
        logger.setLevel(Level.ALL); 
    }
    
    public int init() {
        logger.log(Level.FINE, "Initializing Legacy Discovery protocol");
        int status = server.create_legacy_sockets();
        if (status!=0) {
            return status;
        }
        return 0;
    }    
    
    public int send(byte[] data, int size) {        
        InetAddress addr;
        try {
            // This fails only if the array length is invalid, and the send then reports -1 without
            // touching the sockets.
            addr = InetAddress.getByAddress(MULTICAST_ADDR);
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Multicast address cast failed", e);
            return -1;
        }

        DatagramPacket packet = new DatagramPacket(data, size, addr, MULTICAST_PORT);
        int status=server.write_sockets(packet);

        // On success it interrupts the thread from Main.getLThread(), ending any sleep or wait
        // that thread is in.
        if (status==0) Main.getLThread().interrupt();
        return status;
    }
    
    public int send_discovery() {
        int size = LegacyRequest.to_array(output_buffer);
        return send(output_buffer, size);
    }              
    
    
    
    /**
     * Return codes are 1 for a header-only packet, taken as our own looped-back request, and 2 for
     * another protocol version. They are -1 for a parse error and 0 otherwise, including dropped
     * unknown commands. run ignores them.
     */
    public int parse_packet(DatagramPacket packet, SocketInfo sinfo) {
        String sender=packet.getAddress().getHostAddress();
        String iface=sinfo.getInterface();
        try {
            
            LegacyResponse legacy_packet = new LegacyResponse(packet);
            if (legacy_packet.no_data()) {
                logger.log(Level.INFO, "Received loopback multicast packet");
                return 1;
            }
            if (legacy_packet.get_version()!=PROTO_VERSION) {
                logger.log(Level.INFO, "Received unknonwn multicast response: {0}", legacy_packet.get_version());
                return 2;
            }
            if (legacy_packet.get_cmd()!=PROTO_CMD_DISCOVERY) {
                logger.log(Level.WARNING, "Received unknown command ({0}) from {1}", new Object[]{legacy_packet.get_cmd(), sender});
                if (verbose) PacketDump.dump(packet);
                return 0;
            }
            
            LegacyInfoResponse info_packet = new LegacyInfoResponse(legacy_packet);
            // get_ip returns a numeric address string, so getByName parses it without a DNS
            // lookup.
            Device dev=new Device(info_packet.get_mac(), InetAddress.getByName(info_packet.get_ip()),info_packet.get_firmware(), sender, sinfo);
            fireDiscoveredDevice(dev);

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Parse error, dropping packet");
            if (verbose) {
                System.out.println("Packed received via "+iface);
                PacketDump.dump(packet);
            }
            return -1;
        }
        return 0;
    }   
    
    @Override
    public void run() {
        int status;
        
        // One 1500-byte packet and one SocketInfo serve every read; parse_packet finishes with
        // them before the next read overwrites them.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        SocketInfo sinfo = new SocketInfo();
        while (true) {
            status=server.read_sockets(packet, sinfo);
            if (status==0) {
                parse_packet(packet,sinfo);
            }
            else {
                // A failed read backs off one second, and an interrupt just ends the sleep early.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }        
    public void addListener(DiscoveryProtoListener l) {
      listenerList.add(DiscoveryProtoListener.class,l);
    } 
    public void removeListener(DiscoveryProtoListener l) {
      listenerList.remove(DiscoveryProtoListener.class,l);
    }
    
    protected void fireDiscoveredDevice(final Device dev) {
      Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
          if (listeners[i]==DiscoveryProtoListener.class) {
            DiscoveryProtoListener l=(DiscoveryProtoListener)listeners[i+1];
            l.deviceFound(dev);
          }         
        }
    }    
}
