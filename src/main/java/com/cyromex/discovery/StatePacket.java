/*
 * Reads the single state byte that follows the MCastPacket header in a received packet.
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class StatePacket extends MCastPacket {
	private byte state;
	
	public StatePacket(DatagramPacket p) 
		throws IOException {
		super(p);
		parse();
	}
	
	public StatePacket(MCastPacket p)
		throws IOException {
		super(p);
		parse();
	}
	
	private void parse() throws IOException {
		// Calls super.get_size explicitly, because this class overrides get_size to return its own
		// 1-byte length, not the header length.
		int offset = super.get_size();
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw_data, offset, raw_data_len));
		// Throws EOFException, out of the constructor, when no byte follows the header.
		state = ds.readByte();
	}

	@Override
	public int get_size() {
		return 1;
	}
	
	public byte get_state() {
		return state;
	}
}
