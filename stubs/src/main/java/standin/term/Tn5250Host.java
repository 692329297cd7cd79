/*
 * Stand-in for an IBM i (AS/400) telnet server reached by TN5250 (RFC 1205), which can't be had here. It negotiates the
 * terminal type, sends a 24x80 sign-on screen with one input field (NAME) and a Read MDT Fields command, and answers
 * the records of the client: ENTER shows a screen greeting the name that was typed, F3 signs off (the host closes the
 * connection), other AIDs show the sign-on screen again. Records that the client flags as an error (negative response),
 * attention, system request, test request or help in error state are noted. Only what the project's HostSession5250
 * needs of a host is spoken. Run it with: java standin.term.Tn5250Host [port]
 */
package standin.term;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class Tn5250Host extends TelnetHost {
	static final int AID_ENTER = 0xF1, AID_F3 = 0x33;
	/** The input field: row 3, column 8 (1-based), 10 characters */
	static final int NAME_ROW = 3, NAME_COLUMN = 8, NAME_LENGTH = 10;
	private static final int ESC = 0x04, ATTR_NORMAL = 0x20, ATTR_HIGH = 0x22, ATTR_INPUT = 0x24;

	/**
	 * @param port the port, 0 for a free one
	 */
	public Tn5250Host(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		try (Tn5250Host host = new Tn5250Host(args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
			System.out.println("TN5250 stand-in host on port " + host.getPort());
			while (true)
				System.out.println(host.received.take());
		}
	}

	@Override
	protected void serve(Connection c) throws IOException {
		// Only the terminal type is asked for; the device name and sign-on values that a real IBM
		// i server can take through NEW-ENVIRON are neither asked for nor used.
		c.sendRaw(IAC, DO, TTYPE);
		c.expectOption(WILL, TTYPE);
		c.subnegotiate(TTYPE, 1); // SEND
		byte[] type = c.expectSubnegotiation();
		String terminal = new String(type, 2, type.length - 2, StandardCharsets.US_ASCII);
		if (type[0] != TTYPE || type[1] != 0 || !terminal.startsWith("IBM-"))
			throw new IOException("Not a 5250 terminal: " + terminal);
		received.add("TERMINAL " + terminal);
		c.sendRaw(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);

		c.send(screen("SIGN ON"));
		while (true) {
			byte[] r = c.readRecord();
			if (r.length < 10 || (r[2] & 0xFF) != 0x12 || (r[3] & 0xFF) != 0xA0)
				throw new IOException("Not a GDS record: " + HexFormat.of().formatHex(r));
			int flags = r[7] & 0xFF;
			String data = HexFormat.of().withUpperCase().formatHex(r, 10, r.length);
			if ((flags & 0x80) != 0)
				received.add("NEGATIVE RESPONSE " + data);
			else if ((flags & 0x40) != 0)
				received.add("ATTENTION");
			else if ((flags & 0x04) != 0)
				received.add("SYSTEM REQUEST");
			else if ((flags & 0x02) != 0)
				received.add("TEST REQUEST " + data);
			else if ((flags & 0x01) != 0)
				received.add("HELP " + data);
			else if (r.length >= 13) {
				int aid = r[12] & 0xFF;
				String name = fieldData(r, NAME_ROW, NAME_COLUMN);
				received.add(String.format("AID %02X NAME=%s", aid, name));
				if (aid == AID_F3)
					return; // sign off
				c.send(aid == AID_ENTER ? screen("HELLO " + name) : screen("SIGN ON"));
			}
		}
	}

	/** The data of the field at the row and column in a Read MDT Fields reply (header, cursor, AID, then SBA row column data...), or "" */
	static String fieldData(byte[] reply, int row, int column) {
		for (int i = 13; i + 2 < reply.length; i++) {
			if (reply[i] != 0x11 || reply[i + 1] != row || reply[i + 2] != column)
				continue;
			int end = i + 3;
			while (end < reply.length && reply[end] != 0x11)
				end++;
			return new String(reply, i + 3, end - i - 3, EBCDIC).replace('\0', ' ').trim();
		}
		return "";
	}

	/**
	 * A screen: clear unit, write to display with the title, the text on row 5 and the NAME field, then read MDT fields.
	 */
	static byte[] screen(String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] { 0, 0, 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, 3 }); // GDS header, PUT/GET
		b.writeBytes(new byte[] { ESC, 0x40 }); // clear unit
		b.writeBytes(new byte[] { ESC, 0x11, 0x00, 0x08 }); // write to display, unlock the keyboard
		b.writeBytes(new byte[] { 0x01, 7, 0, 0, 0, 24, 0, 0, 0 }); // start of header: error row 24, no masked keys
		text(b, 1, 2, ATTR_HIGH, "STAND-IN 5250 HOST");
		text(b, 5, 2, ATTR_NORMAL, text);
		text(b, NAME_ROW, 2, ATTR_NORMAL, "NAME:");
		b.writeBytes(new byte[] { 0x11, NAME_ROW, NAME_COLUMN - 1 }); // SBA to the field attribute
		b.writeBytes(new byte[] { 0x1D, 0x40, 0x00, ATTR_INPUT, 0, NAME_LENGTH }); // SF: input field, underlined, 10 long
		b.writeBytes(new byte[] { 0x11, NAME_ROW, NAME_COLUMN + NAME_LENGTH, ATTR_NORMAL }); // end of the field
		b.writeBytes(new byte[] { 0x13, NAME_ROW, NAME_COLUMN }); // IC
		b.writeBytes(new byte[] { ESC, 0x52, 0x00, 0x08 }); // read MDT fields, unlock the keyboard
		byte[] record = b.toByteArray();
		record[0] = (byte) (record.length >> 8);
		record[1] = (byte) record.length;
		return record;
	}

	private static void text(ByteArrayOutputStream b, int row, int column, int attribute, String text) {
		b.writeBytes(new byte[] { 0x11, (byte) row, (byte) (column - 1), (byte) attribute });
		b.writeBytes(text.getBytes(EBCDIC));
	}
}
