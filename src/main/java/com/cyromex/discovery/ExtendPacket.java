/*
 * MCastPacket with one extra byte, time, which parse reads and to_array writes directly after the
 * 20-byte header.
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class ExtendPacket extends MCastPacket {
  private byte time;
  
  public ExtendPacket(DatagramPacket p) throws IOException {
    super(p);
    parse();
  }
  
  public ExtendPacket(MCastPacket p) throws IOException {
    super(p);
    parse();
  }
  
  /**
   * Builds an outgoing packet; raw_data stays unset and parse is not run.
   */
  public ExtendPacket(byte proto_ver, byte proto_cmd, long srce_id, long dest_id, byte time) {
      super(proto_ver, proto_cmd, srce_id, dest_id);
      this.time=time;
  }
  
  private void parse() throws IOException {
    int offset = super.get_size();
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw_data, offset, raw_data_len));
    
    // Reads the byte at offset 20, just past the header.
    time = ds.readByte(); 
  }  
  
  @Override
  public int get_size() {
    return super.get_size()+1;
  }
    
  public byte get_time() {
      return time;      
  }
  
  
  @Override
  public int to_array(byte[] request) {
      super.to_array(request);
      // The header fills bytes 0-19 and time goes at index 20, so 21 bytes are used.
      BinUtils.extend_arr(request, super.get_size()  , time);
      return get_size();
  }  
}
