/*
 * Opens one multicast UDP socket per usable network interface (or, in the legacy path, one per
 * interface address), all joined to the same configured group and port, and then reads and writes
 * packets across the whole set. Callers first run create_sockets or create_legacy_sockets, which
 * skip interfaces that are down or carry a loopback address and add each opened socket to
 * socketList. read_sockets, write_sockets and get_mac then work over that list in order, and
 * close_sockets leaves the group and empties it. The static verbose flag is shared by every
 * instance and by the static get_interfaces, which lists interfaces without opening any socket.
 */
package com.cyromex.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MulticastQueryServer
{
   private static final Logger logger = Logger.getLogger(MulticastQueryServer.class.getName());

   static {
      // Set when the class loads because the JVM reads this property when its networking starts,
      // so it must be in place before any socket here is created.
      System.setProperty("java.net.preferIPv4Stack", "true");
   }
   
   /**
    * A TTL of 1 keeps sent packets on the local subnet; routers do not forward them.
    */
   private static final int MCAST_TTL = 1;
   /**
    * Receive timeout in milliseconds: receive gives up after 100 ms with no packet, which
    * read_socket turns into 1 instead of blocking.
    */
   private static final int MCAST_TIMEOUT = 100;

   /**
    * Static, so setVerbose on any instance also turns on the messages in the static
    * get_interfaces.
    */
   private static boolean verbose = false;
   
   /**
    * Filled by the create methods and emptied only by close_sockets, so sockets from earlier
    * create calls remain in it.
    */
   private ArrayList<SocketContext> socketList = new ArrayList<SocketContext>();
   /**
    * Raw group address bytes, turned into an InetAddress with getByAddress at each join and leave;
    * a length other than 4 or 16 makes that call throw, which lands in the IOException handlers.
    */
   private byte[] mcast_group = null;
   private int mcast_port = -1;

   public MulticastQueryServer(byte[] mcast_group, int mcast_port){
      this.mcast_group = mcast_group;
      this.mcast_port = mcast_port;
   }

   public void setVerbose(){
      verbose = true;
      logger.setLevel(Level.ALL);     
   }

   /**
    * Returns 2 when interfaces can't be listed, 0 when socketList holds at least one socket
    * afterwards, and -1 otherwise; the result of each per-interface create call is not checked, so
    * one failing interface does not stop the others.
    */
   public int create_sockets() {

      Enumeration<NetworkInterface> interfaces = null;
      try {
         interfaces = NetworkInterface.getNetworkInterfaces();
      } catch(SocketException ex){
         System.out.println("Failed to retrieve network interfaces list"+ex);
         return 2;
      }
      
      String os = OShell.get_os_str();
      if (verbose){
         System.out.println(String.format("Openeing sockets for %s", os));
      }
      while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            try {
               if ( !iface.isUp()){
                  if (verbose){
                     System.out.println(String.format("Skipping inactive interface %s", iface.getName()));
                  }
                  continue;
               }
            } catch (java.net.SocketException e) {
               // When the up check throws, the interface is treated as up and processing goes on.
               System.out.println(String.format("Interface %s upstate check failed", iface.getName()));
            }

            // Skip loopback interfaces
            if (isLoopback(iface)) {
               if (verbose){
                  System.out.println(String.format("Skipping loopback %s", iface.getName()));
               }
               continue;
            }

            // Any OS string other than linux or windows xp takes the Windows 7 path.
            if ("linux".equalsIgnoreCase(os)){
               create_mcast_linux(iface);
            } else if (os.equalsIgnoreCase("windows xp")){
               create_mcast_winnt(iface);
            } else {
               create_mcast_winv7(iface);
            }
      }
      
      if (socketList.size() > 0){
         return 0;
      } else {
         System.out.println("No multicast sockets were opened");
         return -1;
      }
   }

   /**
    * Binds to the wildcard address on mcast_port and ties both sending and the group join to
    * iface; the interface's first address, or null when it has none, is kept only for logging and
    * the SocketContext. Returns 0 on success and -1 when any step throws.
    */
   public int create_mcast_linux(NetworkInterface iface) {
      Enumeration<InetAddress> addresses = iface.getInetAddresses();
      InetAddress inetAddress = null;
      if (addresses.hasMoreElements()) {
         inetAddress = addresses.nextElement();
      }

      MulticastSocket socket = null;
      try {
      InetAddress mcast_address = InetAddress.getByAddress(mcast_group);
      if (verbose){
         System.out.println(String.format("Creating socket %s (%s:%s)", iface.getName(), inetAddress == null ? null : inetAddress.getHostAddress(), mcast_port));
      }
      socket = new MulticastSocket(mcast_port);
      socket.setNetworkInterface(iface);
      socket.joinGroup(new InetSocketAddress(mcast_address, mcast_port), iface);
      socket.setSoTimeout(MCAST_TIMEOUT);
      socket.setTimeToLive(MCAST_TTL);
      // For MulticastSocket, true here asks to disable loopback, so this host's own sends are not
      // meant to come back to its sockets.
      socket.setLoopbackMode(true);
      SocketContext sock = new SocketContext(socket, iface, inetAddress, mcast_port);
      socketList.add(sock);
      } catch(IOException ex){
         // Closes the half-configured socket so the port is not left bound; nothing is added to
         // socketList.
         if (socket != null) socket.close();
         System.out.println(String.format("Failed to Opening socket on %s. ", iface.getName())+ex);
         return -1;
      }
      return 0;
   }

   /**
    * Same steps and results as create_mcast_linux, used for the windows xp OS string.
    */
   public int create_mcast_winnt(NetworkInterface iface) {
      Enumeration<InetAddress> addresses = iface.getInetAddresses();
      InetAddress inetAddress = null;
      if (addresses.hasMoreElements()) {
         inetAddress = addresses.nextElement();
      }
      
      MulticastSocket socket = null;
      try {
      InetAddress mcast_address = InetAddress.getByAddress(mcast_group);
      if (verbose){
         System.out.println(String.format("Creating socket %s (%s:%s)", iface.getName(), inetAddress == null ? null : inetAddress.getHostAddress(), mcast_port));
      }
      socket = new MulticastSocket(mcast_port);
      socket.setNetworkInterface(iface);
      socket.joinGroup(new InetSocketAddress(mcast_address, mcast_port), iface);
      socket.setSoTimeout(MCAST_TIMEOUT);
      socket.setTimeToLive(MCAST_TTL);
      socket.setLoopbackMode(true);
      SocketContext sock = new SocketContext(socket, iface, inetAddress, mcast_port);
      socketList.add(sock);
      } catch(IOException ex){
         if (socket != null) socket.close();
         System.out.println(String.format("Failed to Opening socket on %s. ", iface.getName())+ex);
         return -1;
      }
      return 0;
   }
   
   /**
    * Unlike the other two variants, picks the outgoing interface through its first address with
    * setInterface; an interface with no address gets no socket yet still returns 0.
    */
   public int create_mcast_winv7(NetworkInterface iface) {
      Enumeration<InetAddress> addresses = iface.getInetAddresses();
         if (addresses.hasMoreElements()) {
            InetAddress inetAddress = addresses.nextElement();
            MulticastSocket socket = null;
            try {
               if (verbose){
                  System.out.println(String.format("Creating socket %s (%s:%s)", iface.getName(), inetAddress.getHostAddress(), mcast_port));
               }
               socket = new MulticastSocket(mcast_port);
               socket.setInterface(inetAddress);
               socket.joinGroup(new InetSocketAddress(InetAddress.getByAddress(mcast_group), mcast_port), iface);
               socket.setSoTimeout(MCAST_TIMEOUT);
               socket.setTimeToLive(MCAST_TTL);
               socket.setLoopbackMode(true);
               SocketContext sock = new SocketContext(socket, iface, inetAddress, mcast_port);
               socketList.add(sock);
            } catch(IOException ex){
               if (socket != null) socket.close();
               System.out.println(String.format("Failed to Opening socket on %s. ", iface.getName())+ex);
         return -1;
      }
         }
      return 0;
   }
   
   /**
    * Binds each socket to an interface address and port rather than the wildcard, and joins with
    * the one-argument joinGroup, which uses the interface set just before it. A failing address is
    * logged and skipped; return codes match create_sockets.
    */
   public int create_legacy_sockets() {

      Enumeration<NetworkInterface> interfaces = null;
      try {
         interfaces = NetworkInterface.getNetworkInterfaces();
      } catch(SocketException ex){
         System.out.println("Failed to retrieve network interfaces list, "+ex);
         return 2;
      }
      
      while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            try {
               if ( !iface.isUp()){
                  if (verbose){
                     System.out.println(String.format("Skipping inactive interface %s", iface.getName()));
                  }
                  continue;
               }
            } catch (SocketException e) {
               System.out.println(String.format("Interface %s upstate check failed", iface.getName()));
            }

            // Skip loopback interfaces
            if (isLoopback(iface)) {
               if (verbose){
                  System.out.println(String.format("Skipping loopback %s", iface.getName()));
               }
               continue;
            }

            // We can have multiple IPv4 addresses per interface.
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            // Each address gets its own SocketContext, so one interface can appear several times
            // in socketList.
            while (addresses.hasMoreElements()) {
               InetAddress inetAddress = addresses.nextElement();
               MulticastSocket socket = null;
               try {
                  if (verbose){
                     System.out.println(String.format("Creating socket %s (%s:%s)", iface.getName(), inetAddress.getHostAddress(), mcast_port));
                  }
                  InetSocketAddress saddr = new InetSocketAddress(inetAddress, mcast_port);
                  socket = new MulticastSocket(saddr);
                  socket.setInterface(inetAddress);
                  socket.setNetworkInterface(iface);
                  socket.joinGroup(InetAddress.getByAddress(mcast_group));
                  socket.setSoTimeout(MCAST_TIMEOUT);
                  socket.setTimeToLive(MCAST_TTL);
                  socket.setLoopbackMode(true);
                  SocketContext sock = new SocketContext(socket, iface, inetAddress, mcast_port);
                  socketList.add(sock);
               } catch(IOException ex){
                  if (socket != null) socket.close();
                  System.out.println(String.format("Failed to Opening socket on %s. ", iface.getName())+ex);
               }
            }
      }
      
      if (socketList.size() > 0){
         return 0;
      } else {
         System.out.println("No multicast sockets were opened");
         return -1;
      }
   }

   /**
    * Errors are printed only in verbose mode and the loop continues. Every socket is closed and the
    * list is always emptied.
    */
   public void close_sockets(){
      for(SocketContext socket_ctx: socketList){
         try {
            MulticastSocket sock = socket_ctx.get_socket();
            sock.leaveGroup(InetAddress.getByAddress(mcast_group));
            sock.close();
         } catch(IOException e){
            if (verbose)
               System.out.println("Failed to leave multicast group or close socket, "+e);
            socket_ctx.get_socket().close();
         }
      }
      socketList.clear();
   }
   
   /**
    * Returns the hardware address of the first interface in socketList whose lookup does not
    * throw; that address may itself be null, and with no sockets the result is null.
    */
   public byte[] get_mac(){
      for(SocketContext socket_ctx: socketList){
         try {
            NetworkInterface iface = socket_ctx.get_interface();         
            return iface.getHardwareAddress();
         } catch(SocketException e){
            System.out.println("Failed to retrieve mac, "+e);
         }
      }
      return null;
   }

   /**
    * Returns 0 when a packet arrived in p, 1 when the 100 ms timeout passed without one, and -1 on
    * any other I/O error.
    */
   public int read_socket(DatagramPacket p, MulticastSocket sock){
      try {
         sock.receive(p);
      } catch (SocketTimeoutException ex) {
         return 1;
      } catch (IOException e) {
         System.out.println("Failure reading socket, "+e);
         return -1;
      }
      return 0;
   }

   public int write_socket(DatagramPacket p, MulticastSocket sock){
      try {
         sock.send(p);
      } catch (IOException e) {
         System.out.println("Failure writing socket, "+e);
         return -1;
      }
      return 0;
   }
   
   /**
    * Polls sockets in list order, each waiting up to the timeout, and stops at the first that
    * receives; that socket's context fills s. Anding keeps nodata at 1 for a timeout (1 & 1 = 1)
    * and for an error (1 & -1 = 1) and drops it to 0 only on success, so the result is 0 when a
    * packet was read and 1 otherwise, including for an empty list.
    */
   public int read_sockets(DatagramPacket p, SocketInfo s){
      int nodata = 1;
      for(SocketContext socket_ctx: socketList){
         MulticastSocket sock = socket_ctx.get_socket();
         nodata &= read_socket(p, sock);
         if (nodata ==0){
            socket_ctx.fill(s);
            break;
         }
      }
      return nodata;
   }

   /**
    * Sends p on every socket. The same anding gives 1 & 0 = 0 after the first successful send and
    * keeps 1 through failures, so the result is 0 if at least one send worked and 1 if all failed
    * or there were no sockets.
    */
   public int write_sockets(DatagramPacket p){
      int nodata = 1;
      for(SocketContext socket_ctx: socketList){
         MulticastSocket sock = socket_ctx.get_socket();
         nodata &= write_socket(p, sock);
      }
      return nodata;
   }
   
   /**
    * Counts an interface as loopback when any one of its addresses is a loopback address.
    */
   private static boolean isLoopback(NetworkInterface iface) {
      Enumeration<InetAddress> addresses = iface.getInetAddresses();
      while (addresses.hasMoreElements()) {
         InetAddress inetAddress = addresses.nextElement();
         if (inetAddress.isLoopbackAddress()) {
            return true;
         }
      }

      return false;
   }
   
   /**
    * True when the interface list can be read, which every socket-creating path needs first.
    */
   public static boolean isSupported(){
      try {
         NetworkInterface.getNetworkInterfaces();
      } catch(SocketException ex){
         return false;
      }      
      return true;
   }

   /**
    * Builds SocketInfo entries for up, non-loopback interfaces that have an address, without
    * opening sockets or touching socketList; on an enumeration error it logs and returns an empty
    * array, never null.
    */
   public static SocketInfo[] get_interfaces(){
      ArrayList<SocketInfo> if_list = new ArrayList<SocketInfo>();
      Enumeration<NetworkInterface> interfaces = null;
      
      try {
         interfaces = NetworkInterface.getNetworkInterfaces();
      } catch(SocketException ex){
         logger.log(Level.SEVERE, "Failed to retrieve list of available netwok interfaces", ex);
         return if_list.toArray(new SocketInfo[0]);
      }
      
      while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            try {
               if ( !iface.isUp()){
                  if (verbose){
                     System.out.println(String.format("Skipping inactive interface %s", iface.getName()));
                  }
                  continue;
               }
            } catch (SocketException e) {
               System.out.println(String.format("Interface %s upstate check failed", iface.getName()));
            }

            // Skip loopback interfaces
            if (isLoopback(iface)) {
               if (verbose){
                  System.out.println(String.format("Skipping loopback %s", iface.getName()));
               }
               continue;
            }

            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            InetAddress inetAddress = null;
            // Only the first address is reported, as in the single-address create paths.
            if (addresses.hasMoreElements()) {
               inetAddress = addresses.nextElement();
            }
            if (inetAddress == null){
               System.out.println(String.format("Skipping interface %s with ip not set", iface.getName()));
               continue;
            }

            // Stays six zero bytes if the lookup throws; a successful lookup replaces it with its
            // result, which can be null.
            byte[] mac_addr = new byte[6];
            try {
               mac_addr = iface.getHardwareAddress();
            } catch (SocketException ex) {
               System.out.println(String.format("Failed to get\tMAC from %s", iface.getName()));
            }
            SocketInfo sinfo = new SocketInfo(
                  iface.getName(), 
                  iface.getDisplayName(), 
                  mac_addr, 
                  inetAddress.getHostAddress());
            if_list.add(sinfo);
         }
      
      return if_list.toArray(new SocketInfo[0]);
   }
}
