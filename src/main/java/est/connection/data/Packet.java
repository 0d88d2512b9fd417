/*
 * Pairs a Header with its payload bytes. parse rebuilds a packet from a receive buffer at a given
 * offset, copying header.length bytes that start right after the 7-byte header. A zero length
 * leaves payload null.
 */
package est.connection.data;

public class Packet {
	public Header	header	= null;
	public byte[]	payload	= null;

	public Packet() {
		super();
	}

	/**
	 * payloadSize is a byte, so at most 127 bytes can be allocated, and a negative value makes new
	 * byte[] throw.
	 */
	public Packet(byte flags, byte type, byte mode, byte payloadSize) {
		super();
		header = new Header();
		header.flags = flags;
		header.type = type;
		header.mode = mode;
		header.length = payloadSize;
		if (payloadSize == 0) {
			payload = null;
		} else {
			payload = new byte[payloadSize];
		}
	}

	public Packet(byte flags, byte type, byte mode, byte[] payload) {
		super();
		header = new Header();
		header.flags = flags;
		header.type = type;
		header.mode = mode;
		// A null payload throws here; the array passed in is stored as the payload itself, not
		// copied.
		header.length = payload.length;
		this.payload = payload;
	}

	public static Packet parse(byte[] receivedData, int receivedSize) {
		Packet p = new Packet();

		p.header = Header.parse(receivedData, receivedSize);
		if (p.header == null) return null;
		if (p.header.length > 0) {
			// If fewer than header.length bytes follow the header, arraycopy throws and parse
			// returns null, so a partial packet is rejected rather than truncated.
			try {
				p.payload = new byte[p.header.length];
				// the payload follows the 7-byte header
				System.arraycopy(receivedData, receivedSize + 7, p.payload, 0, p.header.length);
			} catch (Exception e) {
				return null;
			}
		} else {
			p.payload = null;
		}

		return p;
	}

}
