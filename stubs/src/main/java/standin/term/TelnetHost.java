/*
 * Stand-in for the telnet side of an IBM host (a mainframe's TN3270 server or an IBM i telnet server), which can't be had
 * here. It is the base of Tn3270Host and Tn5250Host: it listens on a local port, runs one thread per connection and
 * speaks the telnet layer that the project's TelnetComm needs (RFC 854 commands, option negotiation, subnegotiation, and
 * records ended by IAC EOR with doubled 0xFF bytes). What the host says in the records is up to the subclass.
 */
package standin.term;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class TelnetHost implements AutoCloseable {
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239, NOP = 241;
	static final int BINARY = 0, TIMING_MARK = 6, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;
	static final Charset EBCDIC = Charset.forName("IBM037");

	/** What the host read from its clients, one line each (negotiated terminal, AIDs with their fields, error records, CLOSED). */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final ServerSocket server;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();

	/**
	 * Listens on the loopback address.
	 *
	 * @param port the port, 0 for a free one
	 */
	protected TelnetHost(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread.ofPlatform().daemon().name(getClass().getSimpleName()).start(this::accept);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends a record as it is to the clients connected (e.g. a malformed one). */
	public void sendToClients(byte[] record) throws IOException {
		for (Connection c : connections)
			c.send(record);
	}

	/** Drops the connections of the clients, as a host that goes down. */
	public void dropClients() {
		for (Connection c : connections)
			c.close();
	}

	@Override
	public void close() throws IOException {
		server.close();
		dropClients();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Connection c = new Connection(server.accept());
				connections.add(c);
				Thread.ofPlatform().daemon().start(() -> {
					try {
						serve(c);
					} catch (IOException e) {
						// the client went away
					} finally {
						connections.remove(c);
						c.close();
						received.add("CLOSED");
					}
				});
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Negotiates with a client and answers its records until it leaves. */
	protected abstract void serve(Connection c) throws IOException;

	/** The telnet layer of one client connection. */
	protected static final class Connection {
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		/** The last option command the client sent: { command, option } */
		int[] lastOption;
		/** The data of the last subnegotiation (between IAC SB and IAC SE) */
		byte[] lastSubnegotiation;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.in = socket.getInputStream();
			this.out = socket.getOutputStream();
		}

		void sendRaw(int... bytes) throws IOException {
			byte[] b = new byte[bytes.length];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) bytes[i];
			sendBytes(b);
		}

		synchronized void sendBytes(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/** Sends a record: the data with 0xFF doubled, then IAC EOR. */
		synchronized void send(byte[] record) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream(record.length + 8);
			for (byte x : record) {
				if (x == (byte) IAC)
					b.write(IAC);
				b.write(x);
			}
			b.write(IAC);
			b.write(EOR);
			sendBytes(b.toByteArray());
		}

		/** Sends a subnegotiation: IAC SB data IAC SE. */
		void subnegotiate(int... data) throws IOException {
			int[] b = new int[data.length + 4];
			b[0] = IAC;
			b[1] = SB;
			System.arraycopy(data, 0, b, 2, data.length);
			b[b.length - 2] = IAC;
			b[b.length - 1] = SE;
			sendRaw(b);
		}

		private int read() throws IOException {
			int b = in.read();
			if (b < 0)
				throw new EOFException("Client closed the connection");
			return b;
		}

		/**
		 * Reads up to the next item: a record (returned), an option command (kept in {@link #lastOption}, null returned)
		 * or a subnegotiation (kept in {@link #lastSubnegotiation}, null returned). Other commands (NOP, AYT...) are
		 * skipped; a DO TIMING-MARK is answered.
		 */
		byte[] readItem() throws IOException {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while (true) {
				int b = read();
				if (b != IAC) {
					data.write(b);
					continue;
				}
				int cmd = read();
				switch (cmd) {
					case IAC:
						data.write(IAC);
						break;
					case EOR:
						return data.toByteArray();
					case WILL, WONT, DO, DONT: {
						int option = read();
						if (cmd == DO && option == TIMING_MARK) {
							sendRaw(IAC, WILL, TIMING_MARK);
							break;
						}
						lastOption = new int[] { cmd, option };
						return null;
					}
					case SB: {
						ByteArrayOutputStream sub = new ByteArrayOutputStream();
						for (int c = read();; c = read()) {
							if (c == IAC && (c = read()) == SE)
								break;
							sub.write(c);
						}
						lastSubnegotiation = sub.toByteArray();
						return null;
					}
					default:
						// AYT gets no answer in this stub, whereas RFC 854 has the receiver send
						// back visible evidence that it is still running.
						break; // NOP, AYT, IP, AO...
				}
			}
		}

		/** Reads the next option command of the client: { command, option } */
		int[] nextOption() throws IOException {
			while (readItem() != null || lastOption == null)
				;
			int[] o = lastOption;
			lastOption = null;
			return o;
		}

		/** Reads the next option command of the client, which must be the given one. */
		void expectOption(int command, int option) throws IOException {
			int[] o = nextOption();
			if (o[0] != command || o[1] != option)
				throw new IOException("Client answered " + o[0] + ' ' + o[1] + " instead of " + command + ' ' + option);
		}

		/** Reads the next subnegotiation of the client. */
		byte[] expectSubnegotiation() throws IOException {
			while (readItem() != null || lastSubnegotiation == null)
				;
			byte[] s = lastSubnegotiation;
			lastSubnegotiation = null;
			return s;
		}

		/** Reads the next record of the client, skipping option commands. */
		byte[] readRecord() throws IOException {
			while (true) {
				byte[] r = readItem();
				if (r != null)
					return r;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}
}
