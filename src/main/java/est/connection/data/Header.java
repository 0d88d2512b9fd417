/*
 * Describes the 7-byte packet header: a type byte, a mode byte, a flags byte, then a big-endian
 * 32-bit payload length. parse and readLength validate a header at an offset in a receive buffer.
 * They accept types 10, 20, 100 and 101, modes 0 to 2, and lengths from 0 to 1000000. writeTo
 * serializes the fields back into the first seven bytes of an array.
 */
package est.connection.data;

public class Header {
	public byte	type	= 0;
	public byte	mode	= 0;
	public byte	flags	= 0;
	public int	length	= 0;

	/**
	 * The second argument is the header's offset in the buffer; at least seven bytes must follow
	 * it, or array indexing throws.
	 */
	public static Header parse(byte[] receivedData, int receivedSize) {
		final byte type = receivedData[receivedSize + 0];
		final byte mode = receivedData[receivedSize + 1];
		final byte flags = receivedData[receivedSize + 2];

		// big-endian 32-bit payload length
		int len = 0;
		for (int i = 0; i < 4; i++) {
			len <<= 8;
			// The & 0xFF stops sign extension of each byte; bytes 00 00 01 2C accumulate to 300.
			len |= receivedData[receivedSize + 3 + i] & 0xFF;
		}

		// A top byte of 0x80 or more makes len negative, so it is rejected here along with lengths
		// over one million.
		if (len < 0 || len > 1000000) return null;

		if (type != 10 && type != 20 && type != 100 && type != 101) return null;

		if (mode != 0 && mode != 1 && mode != 2) return null;

		final Header h = new Header();
		h.type = type;
		h.mode = mode;
		h.flags = flags;
		h.length = len;
		return h;
	}

	/**
	 * Runs the same checks as parse, in a different order, but returns only the length, or -1 when
	 * invalid; the flags byte is never read.
	 */
	public static int readLength(byte[] receivedData, int receivedSize) {
		final byte type = receivedData[receivedSize + 0];
		if (type != 10 && type != 20 && type != 100 && type != 101) return -1;
		final byte mode = receivedData[receivedSize + 1];
		if (mode != 0 && mode != 1 && mode != 2) return -1;

		int len = 0;
		for (int i = 0; i < 4; i++) {
			len <<= 8;
			len |= receivedData[receivedSize + 3 + i] & 0xFF;
		}
		if (len < 0 || len > 1000000) return -1;

		return len;
	}

	public void writeTo(byte[] header) {
		header[0] = type;
		header[1] = mode;
		header[2] = flags;
		int len = length;
		for (int i = 0; i < 4; i++) {
			// Stores the low byte at index 6 and shifts right, filling indices 6 down to 3 so the
			// length ends up big-endian; 300 becomes 00 00 01 2C.
			header[6 - i] = (byte) len;
			len = len >> 8;
		}
	}
}
