/*
 * Decodes the legacy protocol's device info reply, using the same body layout as the multicast
 * info packet but starting after LegacyResponse's 2-byte header. The layout is the MAC, the IPv4
 * address, a big-endian firmware length and the firmware text.
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

class LegacyInfoResponse extends LegacyResponse {
  private byte[] mac;
  private byte[] ip;
  private int    fw_len;
  private byte[] fw_version;
  
  
  public LegacyInfoResponse(DatagramPacket p) throws IOException { 
    super(p); 
    parse();
  }
  
  public LegacyInfoResponse(LegacyResponse p) throws IOException {
    super(p);
    parse();
  }
  
  private void parse() throws IOException {
    mac=new byte[6];
    ip=new byte[4];
    
    int offset = super.get_size();
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw_data, offset, raw_data_len - offset));
    
    // DataInputStream.read may return fewer bytes than asked; any bytes not read stay zero in the
    // new arrays.
    ds.read(mac, 0, mac.length);
    ds.read(ip, 0, ip.length);
    fw_len=ds.readInt();
    
    if (fw_len>0) {
      // Firmware length is clamped to the remaining bytes, and a zero or negative fw_len gives an
      // empty array.
      fw_version=new byte[Math.min(fw_len, ds.available())];
      ds.read(fw_version, 0, fw_version.length);
    } else {
      fw_version=new byte[0];
    }
  }  
  
  @Override
  public int get_size() {
    return mac.length+ip.length+fw_version.length+ 4;
  }
  
  
  public String get_mac() {
    return formatMac(mac);
  }
  
  public String get_ip() {
    try {
        //TODO change this for IPv6
        return InetAddress.getByAddress(ip).getHostAddress();
    } catch (UnknownHostException ex) {
        // This is reached only if getByAddress rejects the address length, and ip is always 4
        // bytes here.
        return "0.0.0.0";
    }
  }
  
  public String get_firmware() {
    return (new String(fw_version)).trim();
  }
  
  private String formatMac(final byte[] macAddr) {
    final StringBuilder str = new StringBuilder();
    
    for (int i = 0; i < macAddr.length; i++)
    {
        final int b = macAddr[i] & 0xFF;
        
        final int f = b/16;
        final int s = b%16;
        if (f==0) str.append("0");
        else str.append(Integer.toHexString(f).toUpperCase());
        str.append(Integer.toHexString(s).toUpperCase());
        // Bytes are joined with '-', two upper-case hex digits each, e.g. {0x05, 0xC3} gives
        // "05-C3".
        if (i < macAddr.length - 1) str.append('-');
    }
    return str.toString();
  }
}
