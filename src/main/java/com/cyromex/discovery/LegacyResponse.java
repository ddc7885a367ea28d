/*
 * Reads the legacy 2-byte header, version then command, from a datagram. It keeps the datagram's
 * buffer and length so subclasses can parse their body from offset get_size().
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class LegacyResponse  {
  private byte proto_ver;
  private byte proto_cmd;
  
  protected byte[] raw_data;
  protected int    raw_data_len;
  
  
  public LegacyResponse(DatagramPacket packet) throws IOException {
    raw_data = packet.getData();
    raw_data_len = packet.getLength();
    parse();
  }
  
  public LegacyResponse(LegacyResponse p) {
    proto_ver  = p.proto_ver;
    proto_cmd  = p.proto_cmd;
    // The buffer is shared, not copied, so both objects read the same array.
    raw_data   = p.raw_data;
    raw_data_len = p.raw_data_len;
  }
  
  private void parse() throws IOException {
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw_data, 0, raw_data_len));
    
    proto_ver    = ds.readByte();
    proto_cmd    = ds.readByte();
  }
  
  public boolean no_data() {
    // True when the datagram is exactly header-sized, e.g. a length of 2. Subclasses that override
    // get_size change this test.
    return (get_size()==raw_data_len);
  } 
  
  public int get_size() {
    return 2;
  }
  
  public byte get_version() {
    return proto_ver;
  }
  
  public byte get_cmd() {
    return proto_cmd;
  }
  
}
