package com.cyromex.discovery;

/**
 * Legacy discovery request: the 2-byte legacy header that LegacyResponse reads, with no payload.
 */
class LegacyRequest {
  private static final byte PROTO_VERSION = 0x00;
  private static final byte PROTO_CMD_DISCOVERY = 0x00;

  public static int to_array(byte[] request) {
      BinUtils.extend_arr(request, 0, PROTO_VERSION);
      BinUtils.extend_arr(request, 1, PROTO_CMD_DISCOVERY);
      return 2;
  }
}
