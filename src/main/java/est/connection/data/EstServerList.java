/*
 * Holds an ordered list of host and port pairs with a cursor for stepping through them one at a
 * time. The cursor starts at -1, so next must be called before current returns a server, and
 * rewind moves it back before the first entry. Each constructor and method takes the same private
 * lock before touching the list or the cursor, so one instance can be shared between threads. The
 * string-array constructor parses "host:port" entries.
 */
package est.connection.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EstServerList implements Serializable {
	public static class EstServer implements Serializable {
		public String	host;
		public int		port;

		public EstServer(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			EstServer estServer = (EstServer) o;
			return port == estServer.port &&
					host.equals(estServer.host);
		}

		@Override
		public int hashCode() {
			int result = host == null ? 1 : host.hashCode();
			result = 31 * result + 13 * port;
			return result;
		}
	}

	/**
	 * Monitor guarding servers and index; an empty Object array serves only as the lock object.
	 */
	private final Object	lock	= new Object[0];

	private int				index	= -1;

	private List<EstServer>	servers;

	public EstServerList() {
		synchronized (lock) {
			servers = new ArrayList<EstServer>();
			index = -1;
		}
	}

	public EstServerList(String[] strings) {
		synchronized (lock) {
			servers = new ArrayList<EstServer>();
			try {
				// An entry without a colon, a non-numeric port or a null array throws, and the
				// catch empties the list, so one bad entry leaves zero servers; for example
				// {"a:1","b"} gives size 0.
				for (String s : strings) {
					String[] hp = s.split(":");
					String host = hp[0];
					int port = Integer.parseInt(hp[1]);
					servers.add(new EstServer(host, port));
				}
			} catch (Exception e) {
				servers.clear();
			}
			index = -1;
		}
	}

	public void rewind() {
		synchronized (lock) {
			index = -1;
		}
	}

	public EstServer next() {
		synchronized (lock) {
			// The index keeps advancing past the end, so once next returns null every later call
			// also returns null until rewind; with two servers the calls give server 0, server 1,
			// then null.
			index++;
			if (index >= servers.size()) return null;
			return servers.get(index);
		}
	}

	public EstServer current() {
		synchronized (lock) {
			if (index < 0 || index >= servers.size()) return null;
			return servers.get(index);
		}
	}

	public int size() {
		synchronized (lock) {
			return servers != null ? servers.size() : 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		synchronized (lock) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			EstServerList estServerList = (EstServerList) o;
			// Only the server lists are compared; the cursor position does not affect equality.
			return objectsEqual(servers, estServerList.servers);
		}
	}

	private boolean objectsEqual(Object lhs, Object rhs) {
		synchronized (lock) {
			if (lhs == null && rhs == null) return true;
			if (lhs == null || rhs == null) return false;
			return lhs.equals(rhs);
		}
	}

	@Override
	public int hashCode() {
		synchronized (lock) {
			// The hash depends on the list alone, matching equals, which ignores the cursor.
			int result = servers == null ? 1 : servers.hashCode();
			result = 13 * result;
			return result;
		}
	}
}
