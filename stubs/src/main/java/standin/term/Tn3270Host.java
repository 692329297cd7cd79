/*
 * Stand-in for an IBM mainframe reached by TN3270 (RFC 1576) or TN3270E (RFC 2355), which can't be had here. It
 * negotiates the terminal type (TN3270E: the device type and functions), sends a 24x80 logon screen with one input
 * field (NAME) and answers the AIDs the client sends: ENTER shows a screen greeting the name that was typed, PF3 logs
 * off (the host closes the connection), PF4 prints the greeting on the associated printers (TN3270E device type
 * IBM-3287) and other AIDs show the logon screen again. Only what the project's HostSession3270 needs of a host is
 * spoken. Run it with: java standin.term.Tn3270Host [port] [tn3270e]
 */
package standin.term;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tn3270Host extends TelnetHost {
	static final int AID_ENTER = 0x7D, AID_PF3 = 0xF3, AID_PF4 = 0xF4;
	static final int WIDTH = 80;
	/** Where the input field's data starts: row 2, column 7 */
	static final int NAME_ADDRESS = 2 * WIDTH + 7, NAME_LENGTH = 10;
	private static final int ATTR_PROTECTED = 0x60, ATTR_TITLE = 0xE8, ATTR_INPUT = 0x40;
	private static final byte[] CODES = { 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6,
			(byte) 0xC7, (byte) 0xC8, (byte) 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3,
			(byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7, (byte) 0xD8, (byte) 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60,
			0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7, (byte) 0xE8, (byte) 0xE9, 0x6A, 0x6B,
			0x6C, 0x6D, 0x6E, 0x6F, (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6,
			(byte) 0xF7, (byte) 0xF8, (byte) 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };

	private final boolean tn3270e;
	private final List<Connection> printers = new CopyOnWriteArrayList<>();

	/**
	 * @param port the port, 0 for a free one
	 * @param tn3270e if the host offers TN3270E (else plain TN3270)
	 */
	public Tn3270Host(int port, boolean tn3270e) throws IOException {
		super(port);
		this.tn3270e = tn3270e;
	}

	public static void main(String[] args) throws Exception {
		try (Tn3270Host host = new Tn3270Host(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 && args[1].equals("tn3270e"))) {
			System.out.println("TN3270" + (host.tn3270e ? "E" : "") + " stand-in host on port " + host.getPort());
			while (true)
				System.out.println(host.received.take());
		}
	}

	@Override
	protected void serve(Connection c) throws IOException {
		String device = tn3270e ? negotiateTn3270e(c) : null;
		boolean extended = device != null;
		if (!extended)
			negotiateTn3270(c);
		else if (device.startsWith("IBM-3287")) {
			servePrinter(c);
			return;
		}
		send(c, extended, logonScreen());
		while (true) {
			byte[] record = c.readRecord();
			// The five-byte TN3270E header is skipped unread, so a record of any data type is
			// taken as 3270 data; a real TN3270E host tells the types apart by that header.
			int start = extended ? 5 : 0;
			if (record.length <= start)
				continue;
			int aid = record[start] & 0xFF;
			String name = fieldData(record, start, NAME_ADDRESS);
			received.add(String.format("AID %02X NAME=%s", aid, name));
			switch (aid) {
				case AID_ENTER -> send(c, extended, helloScreen(name));
				case AID_PF3 -> {
					return; // log off
				}
				case AID_PF4 -> {
					print("HELLO " + name);
					send(c, extended, logonScreen());
				}
				default -> send(c, extended, logonScreen());
			}
		}
	}

	/** A printer gets the print jobs of the displays until it leaves. */
	private void servePrinter(Connection c) throws IOException {
		printers.add(c);
		try {
			while (true)
				c.readRecord();
		} finally {
			printers.remove(c);
		}
	}

	/**
	 * The associated printers print a job: SCS data (the TN3270E header of SCS-DATA, the text, a new line), then the end
	 * of the job (PRINT-EOJ).
	 */
	private void print(String text) throws IOException {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		job.writeBytes(new byte[] { 1, 0, 0, 0, 0 });
		job.writeBytes(text.getBytes(EBCDIC));
		job.write(0x15); // NL
		for (Connection printer : printers) {
			printer.send(job.toByteArray());
			printer.send(new byte[] { 8, 0, 0, 0, 0 });
		}
	}

	/**
	 * TN3270E: the device type the client requests, with the LU name it names or one of the host, then its functions.
	 *
	 * @return the device type, or null if the client refuses TN3270E
	 */
	private String negotiateTn3270e(Connection c) throws IOException {
		c.sendRaw(IAC, DO, TN3270E);
		if (c.nextOption()[0] != WILL)
			return null;
		c.subnegotiate(TN3270E, 8, 2); // SEND DEVICE-TYPE
		byte[] request = c.expectSubnegotiation(); // TN3270E DEVICE-TYPE REQUEST type [CONNECT name]
		if (request.length < 4 || request[0] != TN3270E || request[1] != 2 || request[2] != 7)
			throw new IOException("Not a device type request");
		int end = 3;
		while (end < request.length && request[end] > 1)
			end++;
		String type = new String(request, 3, end - 3, StandardCharsets.US_ASCII);
		// Any device type and LU name are accepted and echoed back, and a client that names no LU
		// always gets STANDIN1; a real server can answer DEVICE-TYPE REJECT, for instance for an
		// LU already in use, which this stub never sends.
		String lu = end + 1 < request.length ? new String(request, end + 1, request.length - end - 1, StandardCharsets.US_ASCII) : "STANDIN1";
		received.add("DEVICE " + type + " LU " + lu);
		ByteArrayOutputStream is = new ByteArrayOutputStream();
		is.writeBytes(new byte[] { (byte) IAC, (byte) SB, TN3270E, 2, 4 }); // DEVICE-TYPE IS
		is.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		is.write(1); // CONNECT
		is.writeBytes(lu.getBytes(StandardCharsets.US_ASCII));
		is.writeBytes(new byte[] { (byte) IAC, (byte) SE });
		c.sendBytes(is.toByteArray());
		byte[] functions = c.expectSubnegotiation(); // TN3270E FUNCTIONS REQUEST list
		if (functions.length < 3 || functions[1] != 3 || functions[2] != 7)
			throw new IOException("Not a functions request");
		// The host agrees with the functions it has (all but BIND-IMAGE, 0: it sends no BIND): FUNCTIONS IS, or a
		// FUNCTIONS REQUEST of the ones it has, which the client then confirms
		int[] reply = { TN3270E, 3, 4 };
		for (int i = 3; i < functions.length; i++)
			if (functions[i] != 0)
				(reply = java.util.Arrays.copyOf(reply, reply.length + 1))[reply.length - 1] = functions[i];
		if (reply.length == functions.length) {
			c.subnegotiate(reply);
			return type;
		}
		reply[2] = 7;
		c.subnegotiate(reply);
		if (c.expectSubnegotiation()[2] != 4)
			throw new IOException("Functions not agreed");
		return type;
	}

	private void negotiateTn3270(Connection c) throws IOException {
		c.sendRaw(IAC, DO, TTYPE);
		c.expectOption(WILL, TTYPE);
		c.subnegotiate(TTYPE, 1); // SEND
		byte[] type = c.expectSubnegotiation();
		String terminal = new String(type, 2, type.length - 2, StandardCharsets.US_ASCII);
		if (type[0] != TTYPE || type[1] != 0 || !terminal.startsWith("IBM-327"))
			throw new IOException("Not a 3270 terminal: " + terminal);
		received.add("TERMINAL " + terminal);
		c.sendRaw(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
	}

	private static void send(Connection c, boolean extended, byte[] data) throws IOException {
		if (!extended) {
			c.send(data);
			return;
		}
		byte[] record = new byte[data.length + 5]; // TN3270E header: 3270-DATA, no request, no response, sequence 0
		System.arraycopy(data, 0, record, 5, data.length);
		c.send(record);
	}

	static byte[] address(int address) {
		return new byte[] { 0x11, CODES[(address >> 6) & 0x3F], CODES[address & 0x3F] };
	}

	static int decodeAddress(int high, int low) {
		return (high & 0xC0) == 0 ? ((high & 0x3F) << 8) | low : ((high & 0x3F) << 6) | (low & 0x3F);
	}

	/** The data of the field at the address in a Read Modified reply (SBA address data...), or "" */
	static String fieldData(byte[] reply, int start, int address) {
		for (int i = start + 3; i + 2 < reply.length; i++) {
			if (reply[i] != 0x11 || decodeAddress(reply[i + 1] & 0xFF, reply[i + 2] & 0xFF) != address)
				continue;
			int end = i + 3;
			while (end < reply.length && reply[end] != 0x11)
				end++;
			return new String(reply, i + 3, end - i - 3, EBCDIC).trim();
		}
		return "";
	}

	private static final class Screen {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Screen() {
			b.write(0xF5); // ERASE/WRITE
			b.write(0xC3); // WCC: restore keyboard, reset MDT
		}

		/** A field attribute at the row and column, then its text. */
		Screen field(int row, int column, int attribute, String text) {
			b.writeBytes(address(row * WIDTH + column));
			b.write(0x1D); // SF
			b.write(attribute);
			b.writeBytes(text.getBytes(EBCDIC));
			return this;
		}

		byte[] withInput() {
			field(2, 0, ATTR_PROTECTED, "NAME:");
			field(2, NAME_ADDRESS % WIDTH - 1, ATTR_INPUT, "");
			field(2, NAME_ADDRESS % WIDTH + NAME_LENGTH, ATTR_PROTECTED, "");
			b.writeBytes(address(NAME_ADDRESS));
			b.write(0x13); // IC
			return b.toByteArray();
		}
	}

	static byte[] logonScreen() {
		return new Screen().field(0, 0, ATTR_TITLE, "STAND-IN 3270 HOST").field(22, 0, ATTR_PROTECTED, "TYPE YOUR NAME AND PRESS ENTER")
				.withInput();
	}

	static byte[] helloScreen(String name) {
		return new Screen().field(0, 0, ATTR_TITLE, "STAND-IN 3270 HOST").field(4, 0, ATTR_PROTECTED, "HELLO " + name).withInput();
	}
}
