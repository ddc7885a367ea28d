/*
 * Holds the 20-byte multicast header: version, pad byte, command, pad byte, 8-byte source id and
 * 8-byte destination id. It is filled by parsing a datagram, or copied from another packet so a
 * subclass can parse the body after it. It can also be built from values and written out by
 * to_array.
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class MCastPacket {
  private byte proto_ver;
  private byte pad1;
  private byte proto_cmd;
  private byte pad2;
  private long srce_id;
  private long dest_id;
  
  protected byte[] raw_data;
  protected int    raw_data_len;
  
  
  public MCastPacket(DatagramPacket packet) throws IOException {
    raw_data = packet.getData();
    raw_data_len = packet.getLength();
    parse();
  }
  
  /**
   * Copies the header fields and shares the same raw buffer so a subclass can parse its body; the
   * pads are reset to zero.
   */
  public MCastPacket(MCastPacket p) {
    proto_ver  = p.proto_ver;
    pad1       = 0x00;
    proto_cmd  = p.proto_cmd;
    pad2       = 0x00;
    srce_id    = p.srce_id;
    dest_id    = p.dest_id;
    raw_data   = p.raw_data;
    raw_data_len = p.raw_data_len;
  }
  
  public MCastPacket(byte proto_ver, byte proto_cmd, long srce_id, long dest_id) {
    this.proto_ver=proto_ver;
    this.proto_cmd=proto_cmd;
    this.srce_id = srce_id;
    this.dest_id = dest_id;
    this.pad1 = 0;
    this.pad2 = 0;
  }
  
  private void parse() throws IOException {
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw_data, 0, raw_data_len));
    
    proto_ver    = ds.readByte();
    // Pad bytes are read and discarded. The ids are big-endian longs, and a datagram shorter than
    // 20 bytes throws EOFException.
    ds.readByte();
    proto_cmd    = ds.readByte();
    ds.readByte();
    srce_id      = ds.readLong();
    dest_id      = ds.readLong();
  }
  
  public boolean no_data() {
    return (get_size()==raw_data_len);
  } 
  
  public int get_size() {
    return 20;
  }
  
  public byte get_version() {
    return proto_ver;
  }
  
  public byte get_cmd() {
    return proto_cmd;
  }
  
  public long get_srce() {
    return srce_id;
  }
  
  public long get_dest() {
    return dest_id;
  }
  
  public int to_array(byte[] request) {
      BinUtils.extend_arr(request, 0, proto_ver);
      BinUtils.extend_arr(request, 1, pad1);
      BinUtils.extend_arr(request, 2, proto_cmd);
      BinUtils.extend_arr(request, 3, pad2);
      BinUtils.extend_arr(request, 4, srce_id);
      // Each field is written at the same offset parse reads it from, with dest_id at 12 after the
      // 8-byte srce_id at 4.
      BinUtils.extend_arr(request, 12, dest_id);
      return get_size();
  }
  
}
