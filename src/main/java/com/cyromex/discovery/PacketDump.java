/*
 * Prints a received datagram's source address, port, offset and length, followed by its payload as
 * 0x-prefixed hex bytes. Bytes are printed sixteen to a line, with extra spacing every eight.
 */
package com.cyromex.discovery;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class PacketDump {
	static final String HEXES = "0123456789ABCDEF";

	public static void dump(DatagramPacket packet) {

		byte[] data = packet.getData();
		String addr = packet.getAddress().getHostAddress();
		int port = packet.getPort();
		int length = packet.getLength();
		int offset = packet.getOffset();

		System.out.print(String.format(
				"Addr: %s; Port: %d; Offset: %d; Length: %d; Data:",
				addr, port, offset, length));

		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(
				data, 0, packet.getLength()));
		try {
			for (int i = 0; i < packet.getLength(); i++) {
				// At i = 0 both tests fire, so the first line starts with spaces and then a
				// newline and tab indent.
				if ((i % 8) == 0)
					System.out.print("   ");
				if ((i % 16) == 0)
					System.out.print("\n\t\t\t");
				byte b = ds.readByte();
				System.out.print(toHex(b) + " ");
			}
			System.out.println();
		} catch (IOException ie) {
		}
	}

	private static String toHex(byte number) {
		StringBuilder hex = new StringBuilder(4);
		hex.append("0x");
		// The masks keep the byte's sign from leaking in; for example, byte -1 gives (0xF0 >> 4) =
		// 15 and 0x0F = 15, producing "0xFF".
		hex.append(HEXES.charAt((number & 0xF0) >> 4)).append(
				HEXES.charAt(number & 0x0F));
		return hex.toString();
	}
}
