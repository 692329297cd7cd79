/*
 * Interprets inbound 3270 data streams for a terminal session and builds the inbound replies sent
 * back to the host. readDatastream dispatches on the command byte: write commands go through
 * writeCommand into writeOrders, which walks orders and character data and edits the display's
 * character and attribute arrays in place; read commands serialize those arrays in readBuffer or
 * readModified; structured fields are split in processStructuredFields and routed to partition
 * reads, erase/reset, reply mode and embedded outbound writes. Every reply leaves through
 * writeDatastream to the telnet connection. Attribute words keep the 3270 field attribute in the
 * low byte with colour, highlighting, character-set and state bits above it, and
 * characterAttributes and fieldStart carry write state from one order to the next.
 */
package com.galvedor.term.tn3270e;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.codepage.CodepageConverter;
import com.galvedor.server.BinaryTrace;
import com.galvedor.server.Statistics;

import java.io.IOException;

/**
 * @hidden
 */
class DataStream3270 extends DataStreamHandler
{
	/**
	 * Collaborators are read from the session once, in the constructor; converter and sessionInfo
	 * hold the session's values from that moment.
	 */
	final HostSession3270 session;
	final CodepageConverter converter;
	final SessionInfo sessionInfo;
	
	private final Display3270 display;
	/**
	 * Character attributes set by SA orders, laid out like a cell attribute word: foreground at
	 * 0xF00, background at 0xF000, highlighting at 0x700000, APL2 at 0x800000, plus the flags
	 * 0x01000000, 0x02000000, 0x08000000 and 0x10000000 that tell applyAttribute which field
	 * groups to override. WRITE, ERASE WRITE, ERASE WRITE ALTERNATE, an SA reset, ERASE RESET and
	 * a 0x6d AID clear it; ERASE ALL UNPROTECTED leaves it as it is.
	 */
	private int characterAttributes = 0;
	/**
	 * Mode from SET REPLY MODE, 0 to 2; when nonzero, readBuffer sends field attributes that carry
	 * extended bits as SFE orders. ERASE RESET and the reset-partition WCC bit of a plain WRITE
	 * set it back to 0.
	 */
	private int replyMode;
	/**
	 * Cached position of the field attribute that governs the current write position, or -1 so
	 * that applyAttribute and repeatToAddress look it up again. Orders that move the address or
	 * change fields set it to -1, and decodeBufferAddress does too.
	 */
	private int fieldStart;
	
	/**
	 * Lookup of 64 bytes indexed by a 6-bit value; readBuffer and readModified encode a buffer
	 * address as two entries, the high six bits of a 12-bit address first and the low six second.
	 * For address 1919 the indices are 29 and 63.
	 */
	private static final byte[] bufferAddressChars =
	{
		0x40, (byte) 0xc1, (byte) 0xc2, (byte) 0xc3,
		(byte) 0xc4, (byte) 0xc5, (byte) 0xc6, (byte) 0xc7,
		(byte) 0xc8, (byte) 0xc9, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f,
		0x50, (byte) 0xd1, (byte) 0xd2, (byte) 0xd3,
		(byte) 0xd4, (byte) 0xd5, (byte) 0xd6, (byte) 0xd7,
		(byte) 0xd8, (byte) 0xd9, 0x5a, 0x5b, 0x5c, 0x5d, 0x5e, 0x5f,
		0x60, 0x61, (byte) 0xe2, (byte) 0xe3,
		(byte) 0xe4, (byte) 0xe5, (byte) 0xe6, (byte) 0xe7,
		(byte) 0xe8, (byte) 0xe9, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f,
		(byte) 0xf0, (byte) 0xf1, (byte) 0xf2, (byte) 0xf3,
		(byte) 0xf4, (byte) 0xf5, (byte) 0xf6, (byte) 0xf7,
		(byte) 0xf8, (byte) 0xf9, 0x7a, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f
	};
	
	/**
	 * Pairs laid out as the 3270 APL2 byte at an even index and its Unicode code point at the next
	 * odd index; mapGraphicsChar searches the even slots and encodeGraphicsChar the odd ones, so
	 * each entry converts in both directions.
	 */
	private final static int[] boxDrawingCharPairs =
	{
		0x85, 9474, // 0x85 3270 APL2 to Unicode Box Drawing 'LIGHT VERTICAL'
		0xA2, 9472, // 0xA2 3270 APL2 to Unicode Box Drawing 'LIGHT HORIZONTAL'
		0xC5, 9484, // 0xC5 3270 APL2 to Unicode Box Drawing 'LIGHT DOWN AND RIGHT'
		0xD5, 9488, // 0xD5 3270 APL2 to Unicode Box Drawing 'LIGHT DOWN AND LEFT'
		0xC4, 9492, // 0xC4 3270 APL2 to Unicode Box Drawing 'LIGHT UP AND RIGHT'
		0xD4, 9496, // 0xD4 3270 APL2 to Unicode Box Drawing 'LIGHT UP AND LEFT'
		0xD7, 9516, // 0xD7 3270 APL2 to Unicode Box Drawing 'LIGHT DOWN AND HORIZONTAL'
		0xC7, 9524, // 0xC7 3270 APL2 to Unicode Box Drawing 'LIGHT UP AND HORIZONTAL'
		0xC6, 9500, // 0xC6 3270 APL2 to Unicode Box Drawing 'LIGHT VERTICAL AND RIGHT'
		0xD6, 9508, // 0xD6 3270 APL2 to Unicode Box Drawing 'LIGHT VERTICAL AND LEFT'
		0xD3, 9532, // 0xD3 3270 APL2 to Unicode Box Drawing 'LIGHT VERTICAL AND HORIZONTAL'
		0x8A, 8593, // 0x8A 3270 APL2 to Unicode Arrow 'UPWARDS ARROW'
		0x8B, 8595, // 0x8B 3270 APL2 to Unicode Arrow 'DOWNWARDS ARROW'
		0x9F, 8592, // 0x9F 3270 APL2 to Unicode Arrow 'LEFTWARDS ARROW'
		0x8F, 8594, // 0x8F 3270 APL2 to Unicode Arrow 'RIGHTWARDS ARROW'
	};
	
	DataStream3270(HostSession3270 session)
	{
		this.session = session;
		this.converter = session.codepageConverter;
		this.sessionInfo = session.sessionInfo;
		this.display = this.session.display;
	}
	
	/**
	 * Handles one inbound record whose first byte at offset is the 3270 command and which spans
	 * count bytes from offset; each command is accepted under two codes. Write commands pass the
	 * byte after the command as WCC and the rest as orders; with count 1 the WCC is -1 and the
	 * order length -1, so writeCommand writes nothing. An unknown command throws IOException
	 * before notifyChangedRegions runs, so the display is not notified for it.
	 */
	void readDatastream(byte[] packet, int offset, int count) throws IOException
	{
		if (this.sessionInfo.doConnectorBinaryTrace())
		BinaryTrace.dump(this.sessionInfo, "READ DATASTREAM", packet, offset, count, true);
		
		Statistics.addConnectorInboundIO(count - offset);
		
		boolean doConnectorVerboseTrace = this.sessionInfo.doConnectorVerboseTrace();
		
		int command = (packet[offset] & 0xff);
		
		switch (command)
		{
			case 0x11: // WRITE STRUCTURED FIELD
			case 0xf3:
				// A lone command byte is treated as an empty structured field; otherwise
				// processStructuredFields starts after the command byte.
				if (count > 1)
				processStructuredFields(packet, offset, count);
				else
				{
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: STRUCTURED FIELD: NO OPERATION");
				}
			break;
			
			case 2: // READ BUFFER
			case 242:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: READ BUFFER");
				
				// Host read commands inhibit with 2, whereas writeCommand and readPartition
				// inhibit with 1.
				this.display.inhibit(2);
			
				// Plain reads pass sscp_lu false, so the reply's AID comes from the display's
				// aidSender.
				readBuffer(false);
			break;
			
			case 6: // READ MODIFIED
			case 246:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: READ MODIFIED");
				
				this.display.inhibit(2);
				
				readModified(false, false);
			break;
			
			case 14: // READ MODIFIED ALL
			case 110:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: READ MODIFIED ALL");
				
				this.display.inhibit(2);
				
				readModified(false, true);
			break;
			
			case 3: // NO OPERATION
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: NO OPERATION");
			break;
			
			case 5: // ERASE WRITE
			case 245:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: ERASE WRITE");
				
				// Character attributes from an earlier write do not carry into WRITE, ERASE WRITE
				// or ERASE WRITE ALTERNATE; the ERASE ALL UNPROTECTED case below keeps them.
				this.characterAttributes = 0;
				
				// offset + 2 with count - 2 gives writeOrders an end index of offset + count, the
				// same end as the whole record.
				writeCommand(command,
					(count == 1 ? -1 : packet[offset + 1]&0xff),
					offset + 2, packet, count - 2);
			break;
			
			case 13: // ERASE WRITE ALTERNATE
			case 126:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: ERASE WRITE ALTERNATE");
				
				this.characterAttributes = 0;
				
				writeCommand(command,
					(count == 1 ? -1 : packet[offset + 1]&0xff),
					offset + 2, packet, count - 2);
			break;
			
			case 1: // WRITE
			case 241:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: WRITE");
				
				this.characterAttributes = 0;
				
				writeCommand(command,
					(count == 1 ? -1 : packet[offset + 1]&0xff),
					offset + 2, packet, count - 2);
			break;
			
			case 15: // ERASE ALL UNPROTECTED
			case 111:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: ERASE ALL UNPROTECTED");
				
				writeCommand(command,
					(count == 1 ? -1 : packet[offset + 1]&0xff),
					offset + 2, packet, count - 2);
			break;
			
			default:
				if (doConnectorVerboseTrace)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: COMMAND: UNKNOWN [0x" + Integer.toHexString(command) + "]");
				
				throw new IOException("DataStream3270: Unknown 3270 Command"
					+ " [Command=0x" + Integer.toHexString(command) + "]");
		}
		
		if (doConnectorVerboseTrace)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM READ: PROCESSING OF INPUT BUFFER COMPLETE");
		
		// Reached only when the command was handled without an exception.
		this.display.notifyChangedRegions();
	}
	
	/**
	 * Sends the first count bytes of data to the telnet connection after tracing them and adding
	 * count to the outbound statistics; every reply built here goes out through this method.
	 */
	void writeDatastream(byte[] data, int count) throws IOException
	{
		if (this.sessionInfo.doConnectorBinaryTrace())
		BinaryTrace.dump(this.sessionInfo, "WRITE DATASTREAM", data, count, true);
		
		Statistics.addConnectorOutboundIO(count);
		
		this.session.telnetComm.write(data, count);
	}
	
	/**
	 * Builds the READ BUFFER reply: AID, two-byte cursor address, then one entry for every buffer
	 * position, null positions included. With sscp_lu the AID byte is the fixed 0x61 instead of
	 * the display's current AID. The output array holds two bytes per position plus 20.
	 */
	private void readBuffer(boolean sscp_lu) throws IOException
	{
		int screenLength = this.display.getScreenLength();
		int cursorAddress = this.display.getCursorAddress();
		int ch, ac, n=0;
		char[] characters;
		int[] attributes;
		String info = null;
		
		byte[] data = new byte[2 * screenLength + 20];
	
		data[n++] = (sscp_lu ? (byte) 0x61 : (byte) this.display.aidSender.getAid());
			
		// Only the low 12 bits of the cursor address are encoded, six per byte.
		data[n++] = DataStream3270.bufferAddressChars[(cursorAddress>>6)&0x3f];
			
		data[n++] = DataStream3270.bufferAddressChars[cursorAddress&0x3f];
		
		characters = this.display.getCharacters();
		attributes = this.display.getDisplayAttr();
		
		// With verbose tracing, character data collects in info and is flushed whenever a field
		// attribute interrupts the run.
		if (this.sessionInfo.doConnectorVerboseTrace())
		info = "";
		
		for (int i=0; i<screenLength; i++)
		{
			ch = characters[i];
			ac = attributes[i];
				
			// A character value of 1 marks a field attribute position in the display arrays; the
			// attribute byte itself is read back through getAttributeByte.
			if (ch == 1) // field attribute position
			{
				if (info != null)
				{
					if (info.length() > 0)
					{
						BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA [" + info + "]");
						info = "";
					}
				}
	
				// Bits 0x1fffff00 cover colour, outlining, highlighting, character set and their
				// set flags; when any is present and a reply mode was set, the field goes out as
				// SFE, otherwise as SF 0x1d plus the attribute byte. For example ac 0x00000204 in
				// reply mode 1 produces an SFE with foreground 2.
				if (this.replyMode != 0 && (ac & 0x1fffff00) != 0)
				n = writeExtendedAttribute(ac, data, n);
				else
				{
				ch = this.display.getAttributeByte(i);
					
				if (info != null)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: FIELD ATTRIBUTE [0x" + Integer.toHexString(ch) + "]");
	
				data[n++] = 0x1d;
				data[n++] = (byte) ch;
				}
			}
			else if ((ac & 0x40000000) != 0) // graphic escape
			{
				// A graphic-escape position is sent as 0x08 followed by its raw byte, matching how
				// writeOrders stored it without code page conversion.
				if (info != null)
				info += "\\GE 0x" + Integer.toHexString((short) ch) + " ";
	
				data[n++] = 0x08;
				data[n++] = (byte) ch;
			}
			else if ((ac & 0x20000000) != 0) // unprocessed control character
			{
				if (info != null)
				info += "\\SPEC 0x" + Integer.toHexString((short) ch) + " ";
					
				// Control characters that writeOrders kept unprocessed go back as their original
				// byte.
				data[n++] = (byte) ch;
			}
			else if ((ac & 0x800000) != 0) // APL2 character set
			{
				// APL2 positions turn box-drawing code points back into their 3270 byte before the
				// converter is tried.
				data[n++] = encodeGraphicsChar((char) ch);
				
				if (info != null)
				info += "\\APL2 0x" + Integer.toHexString(data[n-1]) + " ";
			}
			else
			{
				if (info != null)
				info += (char) ch;
					
				data[n++] = encodeChar((char) ch);
			}
		}
		
		if (info != null)
		if (info.length() > 0)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA [" + info + "]");
		
		writeDatastream(data, n);
	}
	
	/**
	 * Builds the READ MODIFIED reply (all false) or READ MODIFIED ALL (all true). A 0x6d AID
	 * resets the character attributes; with all false, a paKeys AID or 0x6d sends the AID byte
	 * alone. Otherwise the cursor address follows, then every non-null character of an unformatted
	 * screen or, for each field whose attribute has modified bit 0x01, an SBA to the position
	 * after the attribute and that field's non-null characters.
	 */
	void readModified(boolean sscp_lu, boolean all) throws IOException
	{
		int screenLength = this.display.getScreenLength();
		int aid, n=0, i;
		String info;
		
		byte[] data = new byte[2 * screenLength + 20];
	
		// --- AID ---------------------------------------------------------------
		
		aid = (sscp_lu ? 0x61 : this.display.aidSender.getAid());
		data[n++] = (byte) aid;
		
		info = (this.sessionInfo.doConnectorVerboseTrace() ? "" : null);
		
		if (info != null)
		info += "AID 0x" + Integer.toHexString(aid);
		
		// --- RESET CHAR ATTRIBS WHEN STRUCTURED FIELD AID RECEIVED -------------
		
		if (aid == 0x6d)
		this.characterAttributes = 0;
		
		// --- SHORT READ (AID ONLY) ON PA KEYS ----------------------------------
		
		if (!all && (
		aid == Display3270.paKeys[0]
		|| aid == Display3270.paKeys[1]
		|| aid == Display3270.paKeys[2]
		|| aid == 0x6d))
		{
			if (info != null)
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: READ MODIFIED [" + info + "]");
			
			// The short reply is the single AID byte.
			writeDatastream(data, n);
			
			return;
		}
		
		// --- INSERT CURSOR ADDRESS ---------------------------------------------
		
		i = this.display.getCursorAddress();
		
		data[n++] = DataStream3270.bufferAddressChars[(i>>6)&0x3f];
		
		data[n++] = DataStream3270.bufferAddressChars[i&0x3f];
		
		if (info != null)
		{
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: READ MODIFIED [" + info + ", CURSOR ADDRESS " + i + "]");
		info = "";
		}
	
		char[] characters = this.display.getCharacters();
		int[] attributes = this.display.getDisplayAttr();
	
		int chrAttrs;
		int chrByte;
		int fieldBegin;
		int k;
		
		// A negative result means no field attribute exists, so the whole buffer is read as one
		// stream.
		i = this.display.findNextFieldStart(0);
	
		if (i < 0) // unformatted screen
		{
		for (k=0; k<screenLength; k++)
		{
		chrByte = characters[k];
		
		// Null positions are left out, so an unformatted 1920-position screen holding 10 plain
		// characters sends just those 10 bytes after the header.
		if (chrByte == 0)
		continue;
			
		chrAttrs = attributes[k];
	
		if ((chrAttrs & 0x40000000) != 0) // graphic escape
		{
			if (info != null)
			info += "\\GE 0x" + Integer.toHexString((short) chrByte) + " ";
			
			data[n++] = 0x08;
			data[n++] = (byte) chrByte;
		}
		else if ((chrAttrs & 0x800000) != 0) // APL2 character set
		{
			data[n++] = encodeGraphicsChar((char) chrByte);
	
			if (info != null)
			info += "\\APL2 0x" + Integer.toHexString(data[n-1]) + " ";
		}
		else
		{
			if (info != null)
			{
				if ((chrAttrs & 0x20000000) != 0) // unprocessed
				info += "\\SPEC 0x" + Integer.toHexString(chrByte) + " ";
				else
				info += (char) chrByte;
			}
			
			// Unprocessed control characters keep their raw byte; everything else goes through the
			// code page converter.
			data[n++] = ((chrAttrs & 0x20000000) != 0 // unprocessed
			? (byte) chrByte : encodeChar((char) chrByte));
		}
		}
		
		if (info != null)
		if (info.length() > 0)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA ['" + info + "']");
			
		writeDatastream(data, n);
		
		return;
		}
	
		// The first field start is kept so the loop can stop once the search result is no longer
		// beyond it.
		fieldBegin = i;
	
		do
		{
		// Bit 0x01 of the attribute word is the modified data tag of the field attribute byte.
		if ((attributes[i] & 0x01) != 0) // modified data tag
		{
			// The SBA points at the first data position, one past the attribute, wrapping at the
			// buffer end: an attribute at 1919 on a 1920 buffer gives address 0.
			i = (i+1) % screenLength;
			
			data[n++] = 0x11;
			data[n++] = bufferAddressChars[(i>>6)&0x3f];
	
			data[n++] = bufferAddressChars[i&0x3f];
			
			if (info != null)
			info = "DATASTREAM: WRITE: SBA " + formatAddress(i) + ": '";
	
			// Copies up to the next field attribute; with a single field on the screen the scan
			// wraps around and stops at that same attribute, so the loop ends whenever a field
			// exists.
			while ((chrByte = characters[i]) != 1)
			{
			if (chrByte != 0)
			{
			chrAttrs = attributes[i];
	
			if ((chrAttrs & 0x40000000) != 0) // graphic escape
			{
				if (info != null)
				info += "\\GE 0x" + Integer.toHexString((short) chrByte) + " ";
				
				data[n++] = 0x08;
				data[n++] = (byte) chrByte;
			}
			else if ((chrAttrs & 0x800000) != 0) // APL2 character set
			{
				data[n++] = encodeGraphicsChar((char) chrByte);
				
				if (info != null)
				info += "\\APL2 0x" + Integer.toHexString(data[n-1]) + " ";
			}
			else
			{
				if (info != null)
				{
					if ((chrAttrs & 0x20000000) != 0) // unprocessed
					info += "\\SPEC 0x" + Integer.toHexString(chrByte) + " ";
					else
					info += (char) chrByte;
				}
				
				data[n++] = ((chrAttrs & 0x20000000) != 0 // unprocessed
				? (byte) chrByte : encodeChar((char) chrByte));
			}
			}
			
			i = (i+1) % screenLength;
			}
			
			if (info != null)
			BinaryTrace.dump(this.sessionInfo, info + "'");
		}
		else
		{
			// An unmodified field is skipped by starting the next search one past its attribute.
			i++;
		}
	
		i = this.display.findNextFieldStart(i);
		}
		while (i > fieldBegin);
		
		writeDatastream(data, n);
	}
	
	/**
	 * Handles WRITE, ERASE WRITE, ERASE WRITE ALTERNATE and ERASE ALL
	 * UNPROTECTED. A negative command comes from an outbound 3270 data
	 * stream structured field.
	 * 
	 * @param command - the 3270 command
	 * @param wcc - the write control character, -1 if none
	 * @param bufferOffset
	 * @param packet
	 * @param length
	 * @throws IOException
	 */
	private void writeCommand(int command, int wcc, int bufferOffset, byte[] packet, int length) throws IOException
	{
		// The inhibit with 1 is applied before any erase or write, whenever the display is already
		// inhibited or the WCC has restore keyboard bit 0x02.
		if (this.display.isInhibited()
		|| (wcc & 0x02) != 0) // Restore keyboard wcc Byte
		this.display.inhibit(1);
		
		// ERASE ALL UNPROTECTED in any of its four forms ignores the WCC and orders and ends in
		// eraseAll.
		if (command == 0x0f // ERASE ALL UNPROTECTED
		|| command == 0x6f
		|| command == -0x0f
		|| command == -0x6f)
		{
			eraseAll();
			return;
		}
		
		// Without a WCC the remaining commands have nothing to apply.
		if (wcc == -1)
		return;

		String info = this.sessionInfo.doConnectorVerboseTrace() ? "" : null;
		
		if (info != null)
		info = "DATASTREAM READ: WCC [";
		
		// ---------- ERASE WRITE ALTERNATE -----------------------------------

		if (command == 13 || command == 126 || command == -13) // ERASE WRITE ALTERNATE
		{
			// ERASE WRITE ALTERNATE switches to the default size and ERASE WRITE to the model
			// size; both resizes run before the screen is cleared below.
			this.display.resizeToDefaultSize();
		}

		// ---------- ERASE WRITE ---------------------------------------------

		else if (command == 5 || command == 245 || command == -5) // ERASE WRITE
		{
			this.display.resizeToModelSize();
		}

		// ---------- WRITE ---------------------------------------------------

		else if ((wcc & 0x100) == 0 && !(this instanceof DataStream3270Printer)
		&& (wcc & 0x40) != 0) // reset partition bit
		{
			// Only a plain WRITE reaches this branch. A WCC read from a packet is masked to 0xff,
			// so bit 0x100 comes only from outbound3270DataStream, which sets it so a
			// structured-field WRITE never resets the reply mode; printer sessions skip the reset
			// as well.
			if (info != null)
			info += " RESET_PARTITION";
			
			this.replyMode = 0;
		}
		
		// Negative commands come from an outbound 3270 DS structured field
		
		if (command < 0)
		command = -command;
		
		// With the sign dropped, both codes of ERASE WRITE and ERASE WRITE ALTERNATE clear the
		// screen and home the cursor before the orders are applied.
		if (command == 13 || command == 5 // ERASE WRITE
		|| command == 126 || command == 245) // ERASE WRITE ALT
		{
			this.display.clearScreen();
			this.display.setCursorAddress(0);
		}

		if ((wcc & 1) != 0) // RESET MDT
		{
			// Runs before writeOrders, so field attributes written by this write's orders are
			// placed after the reset.
			this.display.clearFields(true);
			
			if (info != null)
			info += " RESET_MDT";
		}
		
		// Subclasses may replace the trace text here; the flags below are appended only while it
		// stays non-null.
		info = describeWcc(wcc, info);
		
		if ((wcc & 0x02) != 0 && info != null) // RESTORE KEYBOARD wcc byte
		info += " RESTORE_KBD";
		
		if ((wcc & 0x04) != 0 && info != null) // ALARM wcc byte
		info += " ALARM";
		
		if ((wcc & 0x08) != 0 && info != null) // start print wcc byte
		info += " START_PRINT";
		
		if (info != null)
		BinaryTrace.dump(this.sessionInfo, info + " ]");
		
		// -------------------------------------------------------------------
		
		writeOrders(bufferOffset, packet, length);
		
		// -------------------------------------------------------------------
		
		if ((wcc & 0x02) != 0) // RESTORE KEYBOARD wcc byte
		{
			// Keyboard restore, alarm and print run only after all orders of the write have been
			// applied.
			this.display.aidSender.resetAid();
			
			this.display.unlockKeyboard(true);
		}
		
		if ((wcc & 0x04) != 0) // ALARM wcc byte
		this.session.hostSession.soundAlarm(this.session);
		
		if ((wcc & 0x08) != 0) // start print wcc byte
		this.session.printSession();
	}
	
	/**
	 * @return the WCC trace text; subclasses may adjust or suppress it.
	 */
	String describeWcc(int wcc, String info)
	{
		return info;
	}
	
	/**
	 * Implements ERASE ALL UNPROTECTED: nulls every unprotected position, clears the fields with
	 * false, resets the AID, puts the cursor on the first unprotected field or on 0 when none is
	 * found, and unlocks the keyboard.
	 */
	private void eraseAll()
	{
		eraseRange(0, this.display.getScreenLength()-1);
		
		this.display.clearFields(false);
		
		this.display.aidSender.resetAid();
		
		int i = this.display.findNextUnprotectedField(0);
		this.display.setCursorAddress((i < 0 ? 0 : i));
		
		this.display.unlockKeyboard(true);
	}
	
	/**
	 * Applies orders as normal, non SSCP-LU data.
	 */
	void writeOrders(int offset, byte[] data, int length) throws IOException
	{
		writeOrders(offset, data, length, false);
	}
	
	/**
	 * Processes the orders and character data of a write. If sscp_lu is
	 * true, data is handled as SSCP-LU data: FF, CR, NL and LF move the
	 * write position and the cursor is placed after the written data.
	 */
	void writeOrders(int offset, byte[] packet, int length, boolean sscp_lu) throws IOException
	{
		int n, order, hb, lb, sp, address, actInsert, start, charAttrs, graphic;
		boolean replace, writeControl;
		// Starts as SBA so a program tab at the very start of the data counts as following an
		// order and nulls no field data.
		int ch1 = 17; // last order byte processed
		char[] characters;
		int[] attributes;
		boolean doConnectorVerboseTrace;
		String str;
	
		// No governing field is cached when the write starts.
		this.fieldStart = -1;
		
		this.display.setSscpLuOwned(sscp_lu);
		address = this.display.getCursorAddress();
		// actInsert records an IC order; comparing it with start at the end decides whether the
		// cursor moves.
		actInsert = address;
		start = address;
		boolean screen_changed = false;
		
		int screenLength = this.display.getScreenLength();
		characters = this.display.getCharacters();
		attributes = this.display.getDisplayAttr();
		
		doConnectorVerboseTrace = this.sessionInfo.doConnectorVerboseTrace();
		
		str = (doConnectorVerboseTrace ? "" : null);
		
		// length becomes the exclusive end index in packet.
		length = length + offset;

		for (int s=offset; s<length; s++)
		{
		n = packet[s] & 0xff;
		order = n;
		
		// Buffered character trace text is flushed before each order byte so the trace keeps data
		// and orders in sequence.
		if (str != null)
		{
		if (str.length() > 0)
		{
			switch (n)
			{
				case 5: // program tab
				case 17: // set buffer address
				case 18: // erase unprotected to address
				case 19: // insert cursor
				case 29: // start field
				case 40: // set char attribute
				case 41: // start field extended
				case 44: // modify field
				case 60: // repeat to address
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA ['" + str + "']");
					str = "";
				break;
				
				default:
				break;
			}
		}
		}

		switch (n)
		{
		case 0: // NULL
		case 28: // DUP
		case 30: // FIELD MARK
		case 63: // SUBSTITUTE
		case 255: // EIGHT ONES
			// These bytes are stored as characters rather than decoded: the cell gets the field's
			// attributes with graphic escape cleared and unprocessed bit 0x20000000 set, which
			// readBuffer and readModified use to send the byte back unchanged.
			this.fieldStart = -1;
			
			// Overwriting a field attribute removes that field, which counts as a layout change.
			if (characters[address] == 1)
			{
			this.display.clearFieldAt(address);
			screen_changed = true;
			}
			
			characters[address] = (char) n;
			attributes[address] = (applyAttribute(address, attributes) & 0xbfffffff) | 0x80000000 | 0x20000000;
			
			if (str != null)
			{
				switch (n)
				{
				case 0x00: str += "."; break;
				case 0x1C: str += "<DUP>"; break;
				case 0x1E: str += "<FM>"; break;
				case 0x3F: str += "<SUB>"; break;
				case 0xFF: str += "<EO>"; break;
				default: break;
				}
			}
			
			address = ((address + 1) % screenLength);
		break;
		
		case 5: // program tab
			// programTab receives the previous order byte to decide whether to null the rest of
			// the current field.
			address = programTab(address, ch1);
			
			if (address < 0)
			{
			screen_changed=true;
			address = -address-1;
			}
			
			this.fieldStart = -1;
		break;
	
		case 17: // set buffer address
			// Each operand read is preceded by requireOperands, so a truncated order throws
			// IOException instead of reading past the record.
			requireOperands(s, 2, length, order);
			hb = packet[++s] & 0xff;
			address = decodeBufferAddress(hb, packet[++s] & 0xff);
	
			if (doConnectorVerboseTrace)
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SBA [" + formatAddress(address) + "]");
		break;
		
		case 18: // erase unprotected to address
			requireOperands(s, 2, length, order);
			hb = packet[++s] & 0xff;
			address = eraseUnprotectedTo(address, hb, packet[++s] & 0xff);
		break;
	
		case 19: // insert cursor
			if (doConnectorVerboseTrace)
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: IC [" + formatAddress(address) + "]");
			
			// IC only records the position; the cursor is set once all orders are processed.
			actInsert = address;
		break;
		
		case 29: // start field
			this.fieldStart = -1;
			
			requireOperands(s, 1, length, order);
			// setFieldAttribute places the attribute and returns the following position.
			address = setFieldAttribute(address, packet[++s] & 0xff);
			
			screen_changed=true;
		break;
	
		case 40: // set char attribute
			this.fieldStart = -1;
			requireOperands(s, 2, length, order);
			n = packet[++s] & 0xff;
			// SA changes characterAttributes only; the address does not move.
			setCharAttribute(n, packet[++s] & 0xff);
		break;
	
		case 41: // start field extended
			this.fieldStart = -1;
			requireOperands(s, 1, length, order);
			sp = packet[++s] & 0xff;
			// The pair count is checked from the count byte's index, so SFE with 2 pairs needs s +
			// 4 to lie before the end.
			requireOperands(s, sp * 2, length, order);
			address = startFieldExtended(address, packet, s, sp);
			// Skips the pairs consumed by startFieldExtended, which reads them starting one past
			// the count byte.
			s += sp * 2;
			
			screen_changed=true;
		break;
		
		case 44: // modify field
			this.fieldStart = -1;
			requireOperands(s, 1, length, order);
			n = packet[++s] & 0xff;
			requireOperands(s, n * 2, length, order);
			address = modifyField(address, packet, s, n);
			
			s += (2 * n);
			
			screen_changed=true;
		break;
		
		case 60: // repeat to address
			requireOperands(s, 3, length, order);
			hb = packet[++s] & 0xff;
			lb = packet[++s] & 0xff;
			n = packet[++s] & 0xff;
			
			// A fill byte of 8 is a graphic escape: the real character follows in the next byte
			// and is stored without conversion.
			if (replace = (n == 8)) // graphic escape
			{
			requireOperands(s, 1, length, order);
			n = packet[++s] & 0xff;
			}
			
			address = repeatToAddress(address, hb, lb, n, replace);
			// A negative return signals a layout change and encodes the address as -addr-1, so -1
			// decodes to 0 and -81 to 80.
			if (address < 0)
			{
			screen_changed=true;
			address = -address-1;
			}
			
			this.fieldStart = -1;
		break;
		
		default:
			{
			// graphic carries 0x40000000 into the cell attribute when the byte was escaped.
			graphic = 0;
			
			if (n == 8) // graphic escape
			{
				graphic = 0x40000000;
				requireOperands(s, 1, length, order);
				n = packet[++s] & 0xff;
				
				if (str != null)
				str += "\\GE 0x" + Integer.toHexString(n) + " ";
			}
			else if (n <= 63) // control character
			{
				// Control bytes up to 63 other than the orders above land here; writeControl asks
				// for the byte to be stored as an unprocessed character when neither a hook nor
				// SSCP-LU mode acts on it.
				writeControl = false;
				this.fieldStart = -1;
				
				switch (n)
				{
				case 12: /* FORM FEED */
					if (str != null)
					{
						BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA ['" + str + " FF']");
						str = "";
					}
					
					// When the form-feed hook allows it the screen is cleared and the byte is also
					// stored at 0; SSCP-LU data clears without storing; otherwise the byte is only
					// stored.
					if (isFormFeedAllowed(address))
					{
						this.display.clearScreen();
						address = 0;
						writeControl = true;
					}
					else if (sscp_lu)
					{
						this.display.clearScreen();
						address = 0;
					}
					else
					writeControl = true;
				break;
				
				case 13: /* CARRIAGE RETURN */
					if (str != null)
					str += " CR\n";
					
					// Carriage return moves to column 0 of the current row: at width 80, address
					// 170 becomes 160.
					if (sscp_lu || isCarriageReturnAllowed())
					address = (address - (address % this.display.getWidth()));
					else
					writeControl = true;
				break;
				
				case 21: /* NL */
				case 37: /* LF */
					{
					if (str != null)
					str += " NL/LF\n";
					
					if (sscp_lu || isNewlineAllowed())
					{
					int width = this.display.getWidth();
					// New line moves to column 0 of the next row and wraps after the last row: at
					// width 80 on 1920 positions, 170 gives 240 and 1900 gives 0.
					address = ((address - (address % width) + width) % screenLength);
					}
					else
					writeControl = true;
					}
				break;
				
				case 25: /* EM */
					if (str != null)
					str += " EM\n";
					
					// When allowed, end of media sets s to length, which ends the loop and drops
					// the remaining data.
					if (isEndOfMediaAllowed(address))
					s = length;
					else
					writeControl = true;
				break;
					
				default:
					if (str != null)
					str += " ?Order=0x" + Integer.toHexString(n) + "? ";
					
					// Unknown control bytes are logged and not stored, because writeControl stays
					// false.
					ILog.WARNING(DataStream3270.class,
						"DataStream3270: Unsupported 3270 Order [Order=0x" + Integer.toHexString(n) + "]");
				break;
				}
				
				// store the control character itself as unprocessed
				if (writeControl)
				{
					if (characters[address] == 1)
					{
					this.display.clearFieldAt(address);
					screen_changed = true;
					}
					
					characters[address] = (char) n;
					attributes[address] = (applyAttribute(address, attributes) & 0xbfffffff) | 0x80000000 | 0x20000000;
					
					address = ((address + 1) % screenLength);
				}
				// This break leaves the outer switch, so a control byte is never stored a second
				// time as a regular character below.
				break;
			}
			
			// Writing a plain character over a field attribute removes that field and drops the
			// cached field start.
			if (characters[address] == 1)
			{
			this.fieldStart = -1;
			this.display.clearFieldAt(address);
			screen_changed=true;
			}
			
			charAttrs = applyAttribute(address, attributes);
		
			// With APL2 in effect the byte goes through mapGraphicsChar; otherwise decodeByte
			// converts it through the code page unless it was graphic-escaped, in which case the
			// raw byte value becomes the character.
			characters[address] = ((charAttrs & 0x800000) != 0
				? mapGraphicsChar(n) : decodeByte((byte) n, graphic != 0));
			
			// Mask 0x9fffffff clears both the unprocessed and the graphic-escape bits before this
			// byte's graphic bit is added back.
			attributes[address] = (charAttrs & 0x9fffffff) | 0x80000000 | graphic;
			
			if (str != null)
			{
				if ((charAttrs & 0x800000) != 0)
				str += "\\APL2 0x" + Integer.toHexString(n) + " ";
				else
				str += characters[address];
			}
			
			address = (address + 1) % screenLength;
			}
		break;
		}
		
		// Remembered for the next programTab; operand bytes consumed inside a case do not update
		// it.
		ch1 = order;
		}
		
		if (str != null)
		{
		if (!str.isEmpty())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: CHARACTER DATA ['" + str + "']");
			
		if (sscp_lu)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: INSERT CURSOR SSCP-LU DATA [" + formatAddress(address) + "]");
		}
		
		// onWriteComplete receives the position after the last byte written.
		onWriteComplete(address);
		
		// SSCP-LU data leaves the cursor after the written data; otherwise the cursor moves only
		// when an IC order moved actInsert away from the starting cursor address.
		if (sscp_lu)
		this.display.setCursorAddress(address);
		else if (actInsert != start)
		this.display.setCursorAddress(actInsert);
		
		// The session hears about field changes once per write, after the cursor is set.
		if (screen_changed)
		this.session.hostSession.onFieldChange(this.session);
	}
	
	/**
	 * Throws unless the count operand bytes after index s all lie before end. With end 10 and s 8,
	 * two operands would need indices 9 and 10, and 8 + 2 >= 10 throws. A negative count is
	 * rejected too.
	 */
	private static void requireOperands(int s, int count, int end, int order) throws IOException
	{
		if (count < 0 || s + count >= end)
		throw new IOException("DataStream3270: Incomplete 3270 Order"
			+ " [Order=0x" + Integer.toHexString(order) + "]");
	}
	
	/** Overridable hook; carriage return is not handled by default. */
	boolean isCarriageReturnAllowed()
	{
		return false;
	}

	/** Overridable hook; new line is not handled by default. */
	boolean isNewlineAllowed()
	{
		return false;
	}
	
	/**
	 * Overridable hook; form feed is not handled by default.
	 */
	boolean isFormFeedAllowed(int address)
	{
		return false;
	}
	
	/**
	 * Overridable hook; end of media is not handled by default.
	 */
	boolean isEndOfMediaAllowed(int address)
	{
		return false;
	}
	
	/**
	 * Overridable hook called with the final write position.
	 */
	void onWriteComplete(int address)
	{
		
	}
	
	/**
	 * Erases unprotected positions from address up to but excluding the decoded target, wrapping,
	 * and returns the target as the new address. A target of 0 ends the range at the last
	 * position, and a target equal to address erases the whole buffer: with address 5 and target 5
	 * the range runs from 5 round to 4.
	 */
	private int eraseUnprotectedTo(int address, int n1, int n2)
	{
		int u = decodeBufferAddress(n1, n2);
		
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: EUA"
			+ " [" + formatAddress(address) + " -> " + formatAddress(u) + "]");
	
		int end = (u - 1);
		
		if (end < 0)
		end = this.display.getScreenLength() - 1;
	
		eraseRange(address, end);
	
		return u;
	}
	
	/**
	 * Computes the PT target. On an unprotected field attribute the target is the next position.
	 * Otherwise, when the previous byte was not an order, positions from startAddr to the next
	 * field attribute are nulled, stopping early on reaching startAddr again or position 0. The
	 * target is one past the first unprotected field attribute from startAddr to the buffer end,
	 * or 0 when none is found there.
	 */
	private int programTab(int startAddr, int lastChar)
	{
		char[] characters = this.display.getCharacters();
		int[] attributes = this.display.getDisplayAttr();
		
		int screenLength = this.display.getScreenLength();
		int i, j;
	
		// on an unprotected field attribute: move to the first field position
		if (characters[startAddr] == 1
		&& (attributes[startAddr] & 0x20) == 0)
		{
			i = ((startAddr + 1) % screenLength);
			
			if (this.sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: PT [" + formatAddress(startAddr) + " -> " + formatAddress(i) + "]");
			
			return i;
		}
		
		j = startAddr;
		
		boolean isInBuffer;
		switch(lastChar)
		{
			case 5:
			case 17:
			case 18:
			case 19:
			case 29:
			case 40:
			case 41:
			case 44:
			case 60:
				isInBuffer=true;
			break;
			
			default:
				isInBuffer=false;
			break;
		}
		
		// a PT that does not follow an order nulls the rest of the field
		if(!isInBuffer)
		{
			// fieldStart is used here to hold the governing field; the PT case in writeOrders
			// clears it after the call.
			this.fieldStart = this.display.findFieldBefore(j);
		
			if (this.fieldStart < 0)
			this.fieldStart = j;
			
			// Nulled positions take the field's attribute word with the high bit set.
			int et = attributes[this.fieldStart] | 0x80000000;
			
			while (characters[j] != 1)
			{
			   characters[j] = '\0';
			   attributes[j] = et;
			   j = (j + 1) % screenLength;
			   // Stopping at 0 keeps the nulling from wrapping past the buffer end.
			   if (j == startAddr || j == 0)
			   break;
			}
		}
		
		for (i = startAddr; i < screenLength; i++)
		{
			if (characters[i] == 1 // a field
			&& (attributes[i] & 0x20) == 0) // unprotected
			{
				i++;
				break;
			}
		}
	
		// An unprotected attribute in the last position makes i equal screenLength after the
		// increment, which also maps to 0.
		if (i >= screenLength)
		i = 0;
	
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			if (isInBuffer && startAddr != j)
			{
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: PT [" + formatAddress(startAddr) + " -> "
					+ formatAddress(i) + ", ERASE " + formatAddress(startAddr) + " -> " + formatAddress(j) + "]");
			}
			else
			{
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: PT [" + formatAddress(startAddr) + " -> "
					+ formatAddress(i) + "]");
			}
		}
	
		return i;
	}
	
	/**
	 * Fills from startAddr up to but excluding the decoded address with one character, wrapping,
	 * and returns the address, negated as -addr-1 when a field attribute was overwritten. When
	 * start equals the target, the whole buffer is filled with bare attributes and hasFields is
	 * cleared. Otherwise each filled cell gets the governing field's word with the SA groups
	 * overridden, as in applyAttribute.
	 */
	private int repeatToAddress(int startAddr, int hb, int lb, int ch, boolean replace)
	{
		int screenLength = this.display.getScreenLength();
	
		char[] characters = this.display.getCharacters();
		int[] attributes = this.display.getDisplayAttr();
		int attrs, addr;
		char chr;
		
		boolean changed = false;
		
		addr = decodeBufferAddress(hb, lb);
	
		// Fill attributes start from the high bit alone; the graphic-escape bit is added only
		// outside APL2.
		attrs = 0x80000000;
	
		if ((this.characterAttributes & 0x800000) != 0) // APL2 character set
		chr = mapGraphicsChar(ch);
		else
		{
			if (replace)
			attrs |= 0x40000000;
			chr = decodeByte((byte) ch, replace);
		}
	
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			String text = ((this.characterAttributes & 0x800000) != 0
				? "APL2 0x" + Integer.toHexString(ch)
				: (replace ? "GE 0x" + Integer.toHexString(ch)
					: chr == 0 ? "NUL" : "'" + chr + "'"));
			
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: RA [" + formatAddress(startAddr) + " -> "
				+ formatAddress(addr) + ": " + text + "]");
		}
		
		// A whole-buffer repeat always counts as a layout change and leaves no field or SA
		// attributes in the filled cells.
		if (startAddr == addr) // whole buffer
		{
			this.display.hasFields = false;
			changed = true;
			
			for (int j=0; j<screenLength; j++)
			{
				characters[j] = chr;
				attributes[j] = attrs;
			}
		}
		else
		{
			if (this.fieldStart < 0)
			{
				// The search starts one before startAddr, so a fill starting at 0 looks from the
				// last position.
				this.fieldStart = this.display.findFieldBefore(
					((startAddr + screenLength - 1) % screenLength)); 

				if (this.fieldStart < 0)
				this.fieldStart = startAddr;
			}
			
			int attrMask = 0;
			
			if ((this.characterAttributes & 0x01000000) != 0)
			attrMask = 0xF00; // FG
			
			if ((this.characterAttributes & 0x02000000) != 0)
			attrMask |= 0xF000; // BG
			
			if ((this.characterAttributes & 0x08000000) != 0)
			attrMask |= 0x700000; // HILITE
			
			if ((this.characterAttributes & 0x10000000) != 0)
			attrMask |= 0x800000; // APL2
			
			// For a field word 0x400 and characterAttributes 0x01000200, the mask is 0xF00 and the
			// fill is 0x81000200.
			int fill = (attributes[this.fieldStart] & ~attrMask)
				| attrs | this.characterAttributes | 0x80000000;
			
			for (; startAddr != addr; startAddr = ((startAddr+1)%screenLength))
			{
				if (characters[startAddr] == 1)
				{
					this.display.clearFieldAt(startAddr);
					changed = true;
				}
				
				characters[startAddr] = chr;
				attributes[startAddr] = fill;
			}
		}
		
		// Negative result signals a changed field layout
		return (changed ? -addr-1 : addr);
	}
	
	/**
	 * If the top two bits of hb are 0 the address is 14-bit, six bits of hb then all of lb;
	 * otherwise it is 12-bit from the low six bits of each byte. hb 0x41 with lb 0x42 gives 66; hb
	 * 0x07 with lb 0x80 gives 1920, which on a 1920-position screen wraps to 0. The cached field
	 * start is dropped because the write position jumps.
	 */
	private int decodeBufferAddress(int hb, int lb)
	{
		int addr;
		
		if ((hb & 0xc0) == 0)
		addr = (((hb & 0x3F)<<8)|lb); // 14 bit address
		else
		addr = (((hb & 0x3F)<<6)|(lb&0x3F)); // 12 bit address
		
		int screenLength = this.display.getScreenLength();
		
		if (addr >= screenLength)
		{
			if (this.sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(this.sessionInfo,
				"DATASTREAM: INVALID " + ((hb & 0xc0) == 0 ? "14" : "12")
				+ " BIT BUFFER ADDRESS [" + addr + "], APPLYING SCREEN SIZE"
				+ " WRAP [" + (addr % screenLength) + "]");
			
			addr = (addr % screenLength);
		}
		
		this.fieldStart = -1;
		
		return addr;
	}
	
	/**
	 * Places field attribute fa at addr through the display and returns the next position,
	 * wrapping after the last. The trace reads 0x0c together as non-display, 0x08 as intensified,
	 * 0x20 protected, 0x10 numeric and 0x01 modified.
	 */
	private int setFieldAttribute(int addr, int fa)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			String info;
			String flags = "";
			
			info = "DATASTREAM: ORDER: SF [" + formatAddress(addr) + ": "
				+ "0x" + Integer.toHexString(fa);
			
			if ((fa & 0x0c) == 0x0c)
			flags += " NONDISPLAY";
			else
			{
				if ((fa & 0x08) != 0)
				flags += " INTENSITY";
				
				if ((fa & 0x02) != 0)
				flags += " RESERVED";
			}
			
			if ((fa & 0x20) != 0)
			flags += " PROTECTED";
			
			if ((fa & 0x10) != 0)
			flags += " NUMERIC";
			
			if ((fa & 0x01) != 0)
			flags += " MODIFIED";
			
			info += (flags.length() > 0 ? ":" + flags + "]" : ": NORMAL]");
			
			BinaryTrace.dump(this.sessionInfo, info);
		}
		
		this.display.startField(addr, fa);
		
		return ((addr + 1) % this.display.getScreenLength());
	}
	
	/**
	 * Builds a field attribute from count type/value pairs after offset, starting from 0 so any
	 * group not given stays cleared, then places it at address and returns the next position.
	 */
	private int startFieldExtended(int address, byte[] packet, int offset, int count)
	{
		int n, t, v, fieldAttr = 0;
		boolean collect = this.sessionInfo.doConnectorVerboseTrace();
		StringBuilder text = (collect ? new StringBuilder() : null);
		
		for (n = 0; n < count; n++)
		{
			t = packet[++offset] & 0xff;
			v = packet[++offset] & 0xff;
			fieldAttr = parseExtendedAttribute(fieldAttr, t, v, text);
		}
	
		this.display.startField(address, fieldAttr);
		
		if (collect)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SFE [" + formatAddress(address) + ": " + text + "]");
			
		return ((address + 1) % this.display.getScreenLength());
	}
	
	/**
	 * Modifies the attributes of the field attribute at addr.
	 */
	private int modifyField(int addr, byte[] packet, int offset, int count)
	{
		boolean collect = this.sessionInfo.doConnectorVerboseTrace();
		
		char[] characters = this.display.getCharacters();
		int[] attributes = this.display.getDisplayAttr();
		int n;
		
		// MF acts only on a field attribute position and starts from the existing word, so groups
		// not given keep their values; elsewhere it only traces, and the position still advances.
		if (characters[addr] == 1) // field attribute position
		{
			StringBuilder text = (collect ? new StringBuilder() : null);
			int t, v, fieldAttr = attributes[addr];
			
			for (n = 0; n < count; n++)
			{
			t = packet[++offset] & 0xff;
			v = packet[++offset] & 0xff;
			fieldAttr = parseExtendedAttribute(fieldAttr, t, v, text);
			}
			
			if (text != null)
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: MF [" + formatAddress(addr) + ": " + text + "]");
			
			this.display.startField(addr, fieldAttr);
		}
		else if (collect)
		{
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: MF:"
			+ " REJECTED, NOT ON FIELD ATTRIBUTE [" + formatAddress(addr) + "]");
		}
		
		return ((addr + 1) % this.display.getScreenLength());
	}
	
	/**
	 * Updates characterAttributes for one SA pair. Value 0 clears the group's bits and its set
	 * flag so the field's own value shows again; an accepted value stores its low bits and raises
	 * the flag. SA 0x42 0xF2 on 0 gives 0x01000200; SA 0x41 0xF4 gives 0x08400000. Out-of-range
	 * values are logged and leave the state unchanged.
	 */
	private void setCharAttribute(int type, int value)
	{
		boolean collect = this.sessionInfo.doConnectorVerboseTrace();
		
		switch (type)
		{
			case 65: // Extended highlighting
				if (value == 0)
				{
					this.characterAttributes &= ~0x08700000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA EXTENDED HIGHLIGHTING [RESET]");
				}
				else if (value >= 0xf0 && value <= 0xf7)
				{
					this.characterAttributes = (this.characterAttributes & ~0x700000)
						| ((value & 7) << 20) | 0x08000000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA EXTENDED HIGHLIGHTING [0x" + Integer.toHexString(value) + "]");
				}
				else
				{
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA: REJECTED HIGHLIGHTING [0x" + Integer.toHexString(value) + "]");
					
					ILog.WARNING(DataStream3270.class, "Rejected character highlighting 0x" + Integer.toHexString(value));
				}
			break;
			
			case 66: // Foreground color
				if (value == 0)
				{
					this.characterAttributes &= ~0x01000F00;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA FOREGROUND COLOR [RESET]");
				}
				else if (value >= 0xf0 && value <= 0xff)
				{
					this.characterAttributes = (this.characterAttributes & ~0xF00)
						| ((value & 0x0f) << 8) | 0x01000000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA FOREGROUND COLOR [0x" + Integer.toHexString(value) + "]");
				}
				else
				{
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA: REJECTED"
						+ " FOREGROUND COLOR [0x" + Integer.toHexString(value) + "]");
					ILog.WARNING(DataStream3270.class, "Rejected character foreground color 0x" + Integer.toHexString(value));
				}
			break;
			
			case 67: // Character set
				if (value == 0)
				{
					this.characterAttributes &= ~0x10800000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA CHARACTER SET [RESET]");
				}
				else if (value >= 0xf0 && value <= 0xf1)
				{
					// Only 0xF0 and 0xF1 are accepted; 0xF1 sets APL2 bit 0x800000 and 0xF0 clears
					// it while still marking the character set as set.
					this.characterAttributes = (this.characterAttributes & ~0x800000)
						| ((value & 1) << 23) | 0x10000000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA CHARACTER SET [0x" + Integer.toHexString(value) + "]");
				}
				else
				{
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA: REJECTED"
						+ " CHARACTER SET [0x" + Integer.toHexString(value) + "]");
					
					ILog.WARNING(DataStream3270.class, "Rejected setAttribute character set 0x" + Integer.toHexString(value));
				}
			break;
				
			case 69: // Background color
				if (value == 0)
				{
					this.characterAttributes &= ~0x0200F000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA BACKGROUND COLOR [RESET]");
				}
				else if (value >= 0xf0 && value <= 0xff)
				{
					this.characterAttributes = (this.characterAttributes & ~0xF000)
						| ((value & 0x0f) << 12) | 0x02000000;
					
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA BACKGROUND COLOR [0x" + Integer.toHexString(value) + "]");
				}
				else
				{
					if (collect)
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA: REJECTED"
						+ " BACKGROUND COLOR [0x" + Integer.toHexString(value) + "]");
					ILog.WARNING(DataStream3270.class, "Rejected character background color 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0: // RESET attributes
				// Type 0 resets every group whatever its value.
				this.characterAttributes = 0;
				
				if (collect)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA RESET ATTRIBUTE [0x" + Integer.toHexString(value) + "]");
			break;
			
			default:
				if (collect)
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: ORDER: SA: REJECTED"
					+ " ATTRIBUTE TYPE [0x" + Integer.toHexString(type) + "]"
					+ " VALUE [0x" + Integer.toHexString(value) + "]");
				
				ILog.WARNING(DataStream3270.class, "Rejected " + "character attribute"
						+ " type 0x" + Integer.toHexString(type)
						+ " with value 0x" + Integer.toHexString(value));
			break;
		}
	}
	
	/**
	 * @return the attributes of the field containing position i, overlaid
	 *  with the current character attributes.
	 */
	private int applyAttribute(int i, int[] p) 
	{
		// The governing field comes from findFieldBefore on the position before i, wrapping, and
		// is cached in fieldStart; with no field found, i itself is used.
		if (this.fieldStart < 0)
		{
			this.fieldStart = this.display.findFieldBefore(((i + this.display.screenLength - 1) % this.display.screenLength));
				
			if (this.fieldStart < 0)
			this.fieldStart = i;
		}
		
		// Groups whose set flag is in characterAttributes are cleared from the field word before
		// characterAttributes is ORed in, so an SA colour replaces the field colour while other
		// groups are inherited. Field 0x400 with characterAttributes 0x01000200 gives 0x01000200.
		int attributeMask = 0;
		
		if ((this.characterAttributes & 0x01000000) != 0)
		attributeMask = 0xF00; // FG

		if ((this.characterAttributes & 0x02000000) != 0)
		attributeMask |= 0xF000; // BG

		if ((this.characterAttributes & 0x08000000) != 0)
		attributeMask |= 0x700000; // HILITE

		if ((this.characterAttributes & 0x10000000) != 0)
		attributeMask |= 0x800000; // APL2

		return (p[this.fieldStart] & ~attributeMask) | this.characterAttributes;
	}
	
	/**
	 * Applies one type/value pair to an attribute word and returns it; rejected pairs leave the
	 * word unchanged. Colours and outlining put the value's low nibble in their own nibble,
	 * highlighting its low three bits at 0x700000, the character set bit 23. Value 0 resets a
	 * group, so type 0x42 value 0 clears 0xF00. Validation and transparency change nothing.
	 */
	private static int parseExtendedAttribute(int fieldAttribute, int type, int value, StringBuilder text)
	{
		if (text != null)
		{
			if (text.length() > 0)
			text.append(", ");
		
			text.append(Integer.toHexString(type) + "/" + Integer.toHexString(value) + " ");
		}
		
		switch (type)
		{
			case 0xc0: // field attribute
				if (value >= 0x00 && value <= 0xff)	 
				{
					fieldAttribute = (fieldAttribute & ~0xff) | value;
					if (text != null)
					text.append("Normal 3270 field attribute 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected 3270 field attribute"
							+ " 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected normal 3270 field attribute 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0x41: // Extended highlighting
				if (value == 0 || (value >= 0xf0 && value <= 0xf7))
				{
					fieldAttribute = (fieldAttribute & ~0x700000) | ((value & 7) << 20);
	
					if (text != null)
					text.append("Extended highlighting 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " extended highlighting 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected extended highlighting 0x" + Integer.toHexString(value));
				}
			break;
							
			case 0x42: // Foreground color
				if (value == 0 || (value >= 0xf0 && value <= 0xff))
				{
					fieldAttribute = (fieldAttribute & ~0xF00) | ((value & 0x0f) << 8);
				
					if (text != null)
					text.append("Foreground color 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " foreground color 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected foreground color 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0x43: // Character set
				if (value == 0 || (value >= 0xf0 && value <= 0xf1))
				{
					// 0xF1 sets 0x800000 and 0xF0 clears it, the bit that readBuffer, readModified
					// and writeOrders test for APL2.
					fieldAttribute = (fieldAttribute & ~0x800000) | ((value & 0x0f) << 23);
					if (text != null)
					text.append("Character set 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " character set 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected character set 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0x45: // Background color
				if (value == 0 || (value >= 0xf0 && value <= 0xff))
				{
					fieldAttribute = (fieldAttribute & ~0xF000) | ((value & 0x0f) << 12);
				
					if (text != null)
					text.append("Background color 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " background color 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected background color 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0xc1: // validation: not supported
				if (value != 0)
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " field validation 0x" + Integer.toHexString(value));
				}
				if (text != null)
				text.append("Rejected field validation 0x" + Integer.toHexString(value));
			break;
			
			case 0xc2: // outlining
				if (value == 0 || (value >= 0xf0 && value <= 0xff))
				{
					fieldAttribute = (fieldAttribute & ~0xF0000) | ((value & 0x0f) << 16);
				
					if (text != null)
					text.append("Field outlining 0x" + Integer.toHexString(value));
				}
				else
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " field outlining 0x" + Integer.toHexString(value));
					if (text != null)
					text.append("Rejected field outlining 0x" + Integer.toHexString(value));
				}
			break;
			
			case 0x46: // transparency
				if (value != 0)
				{
					ILog.WARNING(DataStream3270.class, "Rejected"
						+ " transparency 0x" + Integer.toHexString(value));
				}
				
				if (text != null)
				text.append("Rejected transparency 0x" + Integer.toHexString(value));
			break;
			
			default:
				ILog.WARNING(DataStream3270.class, "Rejected extended"
					+ " attribute type 0x" + Integer.toHexString(type));
				
				if (text != null)
				text.append("Rejected extended attribute type 0x" + Integer.toHexString(type)
					+ " with value 0x" + Integer.toHexString(value));
			break;
		}
		
		return fieldAttribute;
	}
	
	/**
	 * Writes an SFE order with the extended attributes of a field attribute.
	 */
	private int writeExtendedAttribute(int ac, byte[] data, int n)
	{
		// Emits SFE 0x29, a pair count filled in at the end, the base attribute pair of type 0xc0,
		// then one pair for each nonzero colour, highlighting, character set and outlining group.
		// A field with foreground 2 and highlighting 4 yields 0x29, 3 and three pairs: 8 bytes in
		// all.
		boolean doTrace = this.sessionInfo.doConnectorVerboseTrace();
		
		int lengthIndex;
		String text = (doTrace ? "" : null);
		int e, c = 0;
		
		data[n++] = 0x29;
		
		// The count byte's index is kept so it can be patched once the pairs are known.
		lengthIndex = n++;
		
		// --- ATTRIBUTE NORMAL --------------------------------------------------
		
		data[n++] = (byte) 0xc0;
		data[n++] = (byte) (ac & 0xff);
	
		if (text != null)
		text +=	" ATTRIBUTE" + "/" + (ac & 0xff);
	
		c++;
		
		// --- FOREGROUND COLOR --------------------------------------------------
		
		if ((e = (ac >> 8) & 0x0f) != 0)
		{
			data[n++] = 0x42;
			data[n++] = (byte) (0xf0 | e);
			
			if (text != null)
			text += " FOREGROUND/" + e;
			
			c++;
		}
	
		// --- BACKGROUND COLOR --------------------------------------------------

		if ((e = (ac >> 12) & 0x0f) != 0)
		{
			data[n++] = 0x45;
			data[n++] = (byte) (0xf0 | e);
			
			if (text != null)
			text += " BACKGROUND/" + e;
			
			c++;
		}
		
		// --- EXTENDED HIGHLIGHTING ---------------------------------------------
		
		if ((e = (ac >> 20) & 0x07) != 0)
		{
			data[n++] = 0x41;
			data[n++] = (byte) (0xf0 | e);
			
			if (text != null)
			text += " HIGHLIGHT/" + e;
			
			c++;
		}
	
		// --- CHARACTER SET -----------------------------------------------------
	
		if ((e = (ac >> 23) & 0x01) != 0)
		{
			data[n++] = 0x43;
			data[n++] = (byte) (0xf0 | e);
			
			if (text != null)
			text += " CHARSET/" + e;
			
			c++;
		}
	
		// --- OUTLINE -----------------------------------------------------------
	
		if ((e = (ac >> 16) & 0xf) != 0)
		{
			data[n++] = (byte) 0xc2;
			data[n++] = (byte) (0xf0 | e);
			
			if (text != null)
			text += " OUTLINE/" + e;
			
			c++;
		}
		
		// -----------------------------------------------------------------------
		
		data[lengthIndex] = (byte) c;
		
		if (text != null)
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: EXTENDED FIELD ATTRIBUTE [type/value:" + text + "]");
		
		return n;
	}
	
	/**
	 * Nulls every unprotected position from pos to end inclusive, wrapping past the buffer end.
	 * Each erased cell gets the word of its governing field with the high bit set and
	 * graphic-escape and unprocessed bits cleared; crossing a field attribute switches to that
	 * field's word. Protection is read from each cell's own word. pos equal to end touches one
	 * position.
	 */
	void eraseRange(int pos, int end)
	{
		int screenLength = this.display.getScreenLength();
		char[] characters = this.display.getCharacters();
		int[] attributes = this.display.getDisplayAttr();
		
		int attr = this.display.findFieldBefore(pos);
		
		// With no field found before pos, the first cell's own word is used until an attribute is
		// met.
		if (attr < 0)
		attr = pos;
		
		int attribute = (attributes[attr] | 0x80000000) & 0x9fffffff;
		
		do
		{
			if (characters[pos] == 1) // field attribute
			{
				attribute = (attributes[pos] | 0x80000000) & 0x9fffffff;
			}
			else if ((attributes[pos] & 0x20) == 0) // unprotected
			{
				characters[pos] = '\0';
				attributes[pos] = attribute;
			}
			
			if (pos == end)
			break;
			
			pos = (pos+1) % screenLength;
		}
		while (true);
	}

	
	// *** STRUCTURED FIELDS ***********************************************************
	
	private void processStructuredFields(byte[] data, int off, int len) throws IOException
	{
		// Walks the structured fields after the WSF command byte. Each starts with a two-byte
		// big-endian length that counts itself, then the field ID; fewer than two bytes left, a
		// length below 3, or one running past the record ends processing with a warning. For bytes
		// 00 08 01 FF 03 00 81 85, the length is 8 and ID 0x01 goes to readPartition.
		int i, j, k;
		
		k = (off+len);
		i = (off+1);
		while (i < k)
		{
			if ((k-i) < 2)
			{
				if (this.sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF: REJECTED [length<2]");
				ILog.WARNING(DataStream3270.class, "DataStream3270.writeStructuredFields: Rejected SF [length<2]");
				return;
			}
			
			j = (((data[i]&0xff)<<8)|(data[i+1]&0xff));
			
			if (j < 3)
			{
				if (this.sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF: REJECTED [invalid size]");
				ILog.WARNING(DataStream3270.class, "DataStream3270.writeStructuredFields: Rejected SF [invalid size]");
				return;
			}
			
			if ((k-i) < j)
			{
				if (this.sessionInfo.doConnectorVerboseTrace())
				BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF: REJECTED [not entirely inside data packet]");
				ILog.WARNING(DataStream3270.class, "DataStream3270.writeStructuredFields:"
						+ " Rejected SF [not entirely inside data packet]");
				return;
			}
	
			switch (data[i+2] & 0xff)
			{
				case 0x01: // READ PARTITION
					// j - 6 is the number of QUERY LIST entries after the partition, type and
					// request-type bytes; a bare five-byte QUERY gives -1.
					readPartition(data, i+3, j-6);
				break;
				
				case 0x03: // ERASE RESET
					if (j < 4)
					throw new IOException("DataStream3270.sfEraseReset: Length < 1");
					// ERASE RESET needs its one flag byte, so a field of length 3 throws.
					eraseReset(data[i+3] & 0xff);
				break;
				
				case 0x40: // OUTBOUND 3270 DATA STREAM
					outbound3270DataStream(data, i+3, j-3);
				break;
				
				case 0x09: // SET REPLY MODE
					setReplyMode(data, i+3, j-3);
				break;
				
				default:
					if (this.sessionInfo.doConnectorVerboseTrace())
					BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF: REJECTED UNSUPPORTED TYPE [0x" + Integer.toHexString(data[i+2]&0xff) + "]");
					ILog.WARNING(DataStream3270.class, "DataStream3270.writeStructuredFields: Unsupported SF [0x" + Integer.toHexString(data[i+2]&0xff) + "]");
				break;
			}
			
			// Unsupported IDs are skipped by their length, so later fields in the record still
			// run.
			i += j;
		}
	}
	
	/**
	 * A clear 0x80 bit selects the model size and a set one the default size; the screen is then
	 * cleared, the cursor homed, and character attributes and reply mode reset.
	 */
	private void eraseReset(int ipz)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF ERASE RESET"
			+ " [IPZ=0x" + Integer.toHexString(ipz) + "]");
		
		if ((ipz & 0x80) == 0)
		this.display.resizeToModelSize();
		else
		this.display.resizeToDefaultSize();
		
		this.display.clearScreen();
		this.display.setCursorAddress(0);
		
		this.characterAttributes = 0;
		this.replyMode = 0;
	}
	
	/**
	 * Requires partition ID 0 and a mode from 0 to 2, throwing otherwise; bytes after the mode are
	 * not read.
	 */
	private void setReplyMode(byte[] data, int offset, int length) throws IOException
	{
		int i = length;
		
		if (i < 2)
		throw new IOException("DataStream3270.sfSetReplyMode: Length < 2");
		
		int pid = 0xFF & data[offset++];
		
		if (pid != 0x00)
		{
		throw new IOException("DataStream3270.sfSetReplyMode: PID not 0x00"
			+ " [0x" + Integer.toHexString(pid) + "]");
		}
		
		int mode = 0xFF & data[offset++];
		
		if (mode > 0x02)
		{
		throw new IOException("DataStream3270.sfSetReplyMode: MODE not 0 to 2"
			+ " [0x" + Integer.toHexString(mode) + "]");
		}
		
		this.replyMode = mode;
		
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF SET REPLY MODE"
			+ " [PID=" + pid + ", MODE=" + mode + "]");
	}
	
	/**
	 * Runs a write command embedded in a structured field: partition ID 0, a command, and for all
	 * but ERASE ALL UNPROTECTED a WCC followed by orders. Alternate command codes are folded onto
	 * 0x01, 0x05, 0x0D and 0x0F, and the command is passed negated so writeCommand can tell it
	 * came from a structured field.
	 */
	private void outbound3270DataStream(byte[] data, int offset, int length) throws IOException
	{
		int tmpLen=length;
		
		if (tmpLen < 2)
		throw new IOException("DataStream3270.sfOutbound3270DS: Length < 2");
		
		int pid = 0xFF & data[offset++];
		
		if (pid != 0x00)
		{
		throw new IOException("DataStream3270.sfOutbound3270DS:"
			+ " PID not 0x00 [0x" + Integer.toHexString(pid) + "]");
		}
	
		int cmd = data[offset++] & 0xFF;
	
		switch (cmd)
		{
			case 0xF5:
				cmd = 0x05;
			break;
				
			case 0x7E:
				cmd = 0x0D;
			break;
				
			case 0xF1:
				cmd = 0x01;
			break;
				
			case 0x6F:
				cmd = 0x0F;
			break;
				
			default:
			break;
		}
	
		switch (cmd)
		{
			case 0x05: // ERASE WRITE
			case 0x0D: // ERASE WRITE ALTERNATE
			case 0x01: // WRITE
			case 0x0F: // ERASE ALL UNPROTECTED
			break;
	
			default:
				throw new IOException("DataStream3270.sfReadPartition: Unknown command"
					+ " [0x" + Integer.toHexString(cmd) + "]");
		}
	
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			String info = "";
	
			switch (cmd)
			{
			case 0x01:
				info = "WRITE";
			break;
			
			case 0x05:
				info = "ERASE WRITE";
			break;
			
			case 0x0D:
				info = "ERASE WRITE ALTERNATE";
			break;
			
			case 0x0F:
				info = "ERASE ALL UNPROTECTED";
			break;
			
			default:
			break;
			}
			
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM: WSF OUTBOUND 3270 DATA STREAM: " + info);
		}
	
		if (cmd == 0x0F)
		{
		// ERASE ALL UNPROTECTED carries no WCC, so -1 is passed and no orders are read.
		writeCommand(cmd, -1, 0, data, 0);
		}
		else
		{
			if (tmpLen < 3)
			throw new IOException("DataStream3270.sfOutbound3270DS: Length < 3");
			
			int wcc = data[offset++] & 0xFF;
			
			// writeCommand uses bit 0x100 to skip the reset-partition handling for this WRITE.
			if (cmd == 0x01)
			wcc |= 0x0100; // WRITE: the partition reset bit is not applied
		
			// Orders start after partition, command and WCC, hence tmpLen - 3.
			writeCommand(-cmd, wcc, offset, data, tmpLen-3);
		}
	}
	
	/**
	 * Accepts partition 0x00 or 0xFF, inhibits with 1, then answers QUERY, QUERY LIST or one of
	 * three reads. The reads pass sscp_lu true, so their reply carries the fixed 0x61 AID. An
	 * unknown type throws IOException.
	 */
	private void readPartition(byte[] data, int offset, int length) throws IOException
	{
		if (length < -1)
		throw new IOException("DataStream3270.sfReadPartition: Length < 2");
		
		int pid = (0xFF & data[offset++]);
		
		if (pid != 0xFF && pid != 0x00)
		{
		throw new IOException("DataStream3270.sfReadPartition: PID not 0xFF or 0x00"
			+ " [0x" + Integer.toHexString(pid) + "]");
		}
	
		this.display.inhibit(1);
		
		int type = (0xFF & data[offset++]);
		
		switch (type)
		{
		case 0x02: // QUERY
			readPartitionQuery();
		break;
	
		case 0x03: // QUERY LIST
			if (length < 0)
			throw new IOException("DataStream3270.sfReadPartition: Length < 3");
			
			// The request-type byte is passed as data and the list entries start right after it.
			readPartitionQueryList(data[offset] & 0xff, offset + 1, data, length);
		break;
		
		case 0x6e: // READ MODIFIED ALL
			if (this.sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: READ PARTITION (COMMAND: READ MODIFIED ALL)");
		
			readModified(true, true);
		break;
		
		case 0xf2: // READ BUFFER
			if (this.sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: READ PARTITION (COMMAND: READ BUFFER)");
			
			readBuffer(true);
		break;
		
		case 0xf6: // READ MODIFIED
			if (this.sessionInfo.doConnectorVerboseTrace())
			BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: READ PARTITION (COMMAND: READ MODIFIED)");
			
			readModified(true, false);
		break;
		
		default:
			throw new IOException("DataStream3270.sfReadPartition:"
				+ " Invalid TYPE [0x" + Integer.toHexString(type) + "]");
		}
	}
	
	/**
	 * Answers QUERY with the 0x88 marker followed by every supported query reply in a fixed order,
	 * each appended at the index the previous one returned.
	 */
	private void readPartitionQuery() throws IOException
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: READ PARTITION (QUERY)");
	
		byte[] reply = new byte[4096];
		
		int len = 1;
		
		reply[0] = (byte) 0x88;
		
		len = queryReplyUsableArea(reply, len);
		len = queryReplyCharSets(reply, len);
		len = queryReplyImplicitPartition(reply, len);
		len = queryReplyColor(reply, len);
		len = queryReplyHighlighting(reply, len);
		len = queryReplyModes(reply, len);
		len = queryReplyDdm(reply, len);
		len = queryReplyDia(reply, len);
		len = queryReplyAuxDevice(reply, len);
		len = queryReplySummary(reply, len);
		
		writeDatastream(reply, len);
	}
	
	/**
	 * Appends a reply for each known requested code in request order and ignores the others; a
	 * repeated code produces a repeated reply. When nothing was added, a null query reply is sent
	 * so the response is never the marker alone.
	 */
	private void readPartitionQueryList(int data, int i, byte[] inpBuffer, int len) throws IOException
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
			"DATASTREAM WRITE: READ PARTITION (QUERY LIST)", inpBuffer, i, len);
		}
	
		byte[] reply = new byte[4096];
		
		int replyLength = 1;
		reply[0] = (byte) 0x88;
		
		for (int j=0; j<len; j++)
		{
			switch (inpBuffer[i+j]&0xff)
			{
				case 0x80:
					replyLength = queryReplySummary(reply, replyLength);
				break;
				
				case 0x81:
					replyLength = queryReplyUsableArea(reply, replyLength);
				break;
				
				case 0x85:
					replyLength = queryReplyCharSets(reply, replyLength);
				break;
		
				case 0x86:
					replyLength = queryReplyColor(reply, replyLength);
				break;
				
				case 0x87:
					replyLength = queryReplyHighlighting(reply, replyLength);
				break;
				
				case 0x88:
					replyLength = queryReplyModes(reply, replyLength);
				break;
				
				case 0x95:
					replyLength = queryReplyDdm(reply, replyLength);
				break;
				
				case 0x97:
					replyLength = queryReplyDia(reply, replyLength);
				break;
					
				case 0x99:
					replyLength = queryReplyAuxDevice(reply, replyLength);
				break;
				
				case 0xa6:
					replyLength = queryReplyImplicitPartition(reply, replyLength);
				break;
				
				default:
				break;
			}
		}
		
		if (replyLength == 1)
		replyLength = queryReplyNull(reply, replyLength);
		
		writeDatastream(reply, replyLength);
	}
	
	/**
	 * Appends a four-byte null query reply and returns the next free index.
	 */
	int queryReplyNull(byte[] reply, int i)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: QUERY REPLY (NULL)");
	
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x04; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0xff; // null
		
		return i;
	}
	
	/**
	 * Lists the codes of the replies readPartitionQuery sends. The length byte is patched after
	 * writing: two length bytes, 0x81, the 0x80 code and ten listed codes give 14.
	 */
	int queryReplySummary(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo,
			"DATASTREAM WRITE: QUERY REPLY (SUMMARY USEABLEAREA+CHARSETS+IMPLPART+COLOR+HIGHLIGHT+REPLYMODES+DDM+DIA+AUXDEVICE+SUMMARY)");
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		i++; // length (low byte), set below
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x80; // summary
		reply[i++] = (byte) 0x81; // usable area
		reply[i++] = (byte) 0x85; // character sets
		reply[i++] = (byte) 0xa6; // implicit partition
		reply[i++] = (byte) 0x86; // color
		reply[i++] = (byte) 0x87; // highlighting
		reply[i++] = (byte) 0x88; // reply modes
		reply[i++] = (byte) 0x95; // distributed data management
		reply[i++] = (byte) 0x97; // document interchange architecture
		reply[i++] = (byte) 0x99; // auxiliary device
		reply[i++] = (byte) 0x80; // summary
		
		reply[pos + 1] = (byte) (i - pos);
		
		return i;
	}
	
	/**
	 * Writes a 46-byte usable-area reply whose length bytes are constants; only the width and
	 * height come from the display's default size, each as one low byte after a zero high byte.
	 * Any change to the bytes here needs the 0x2E length changed with it.
	 */
	int queryReplyUsableArea(byte[] reply, int pos)
	{
		Size size = this.display.getDefaultSize();
		
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			BinaryTrace.dump(this.sessionInfo,
				"DATASTREAM WRITE: QUERY REPLY"
				+ " (USEABLE AREA " + size.width
				+ "x" + size.height + ")");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x2E; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x81; // usable area
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x00; // width
		reply[i++] = (byte) size.width;
		reply[i++] = 0x00; // height
		reply[i++] = (byte) size.height;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x03;
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x03;
		reply[i++] = 0x12;
		reply[i++] = 0x20;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x13;
		reply[i++] = 0x02;
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x50; // 80
		reply[i++] = 0x00;
		reply[i++] = 0x18; // 24
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x03;
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x03;
		reply[i++] = 0x12;
		reply[i++] = 0x18;

		return i;
	}
	
	/**
	 * Fixed seven-byte reply listing reply modes 0, 1 and 2, the values setReplyMode accepts.
	 */
	int queryReplyModes(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		BinaryTrace.dump(this.sessionInfo,
			"DATASTREAM WRITE: QUERY REPLY (REPLY MODES:"
			+ " FIELD, EXTENDED FIELD, CHARACTER)");
	
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x07; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x88; // reply modes
		reply[i++] = 0x00; // field mode
		reply[i++] = 0x01; // extended field mode
		reply[i++] = 0x02; // character mode
		
		return i;
	}
	
	/**
	 * Builds the character-set reply: 20 bytes, seven more when the fallback CGCSGID is used and
	 * seven more for the box-drawing set. The CGCSGID is the low byte of characterAttributes as a
	 * signed value; zero or negative selects the fixed fallback and adds a repeated descriptor.
	 * The length byte is patched at the end, 34 with both extras.
	 */
	int queryReplyCharSets(byte[] reply, int pos) throws IOException
	{
		boolean useAPL2 = this.session.terminalProps.isUser3270BoxDrawingEnabled();
		
		int codePage = this.session.codepageConverter.getCodePageValue();
		
		boolean defaultCgcsgid = false;
		int i = pos;
		int cgcsgid = (byte) this.characterAttributes;
		if (cgcsgid <= 0)
		{
			cgcsgid = 695;
			defaultCgcsgid = true;
		}
		
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo, "DATASTREAM WRITE: QUERY REPLY (CHARACTER SETS: "
			+ "CP " + codePage
			+ ", CGCSGID " + cgcsgid
			+ (useAPL2 ? ", CP \"APL2\"" + ", SAA GE"
			+ " ORDER IMPLEMENTED FOR BOX DRAWING)"
			: ", SAA GEORDER IMPLEMENTED"
			+ " BUT NOT SUPPORTED)"));
		}
		
		reply[i++] = 0x00; // length (high byte)
		i++; // length (low byte), set at end
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x85; // character sets
		// The flag byte differs only in bit 0x80, set when box drawing is enabled in the terminal
		// properties.
		reply[i++] = (byte) (useAPL2 ? 0x82 : 0x02);
		reply[i++] = 0x00;
		reply[i++] = 0x09;
		reply[i++] = 0x10;
		reply[i++] = 0x7C;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x07;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = (byte) (cgcsgid >> 8);
		reply[i++] = (byte) cgcsgid;
		reply[i++] = (byte) (codePage >> 8);
		reply[i++] = (byte) codePage;
		
		if (defaultCgcsgid)
		{
			reply[i++] = 0x00;
			reply[i++] = 0x00;
			reply[i++] = 0x00;
			reply[i++] = (byte) (cgcsgid >> 8);
			reply[i++] = (byte) cgcsgid;
			reply[i++] = (byte) (codePage >> 8);
			reply[i++] = (byte) codePage;
		}
		
		if (useAPL2) // second character set for box drawing
		{
			reply[i++] = (byte) 0x01;
			reply[i++] = (byte) 0x00;
			reply[i++] = (byte) 0xF1;
			reply[i++] = (byte) 0x03;
			reply[i++] = (byte) 0xC3;
			reply[i++] = (byte) 0x01;
			reply[i++] = (byte) 0x36;
		}
		
		reply[pos + 1] = (byte) (i - pos);
		
		return i;
	}
	
	/**
	 * Fixed 13-byte reply: count 4, then pairs mapping default to 0xf0 and blink, reverse and
	 * underscore each to itself.
	 */
	int queryReplyHighlighting(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
		"DATASTREAM WRITE: QUERY REPLY (HIGHLIGHTING:"
			+ " NORMAL/BLINK/REVERSE/UNDERSCORE");
		}
	
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x0D; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x87; // highlighting
		reply[i++] = 0x04; // 4 types of highlighting
		reply[i++] = 0x00; // default
		reply[i++] = (byte) 0xf0; // normal
		reply[i++] = (byte) 0xf1; // blink
		reply[i++] = (byte) 0xf1;
		reply[i++] = (byte) 0xf2; // reverse
		reply[i++] = (byte) 0xf2;
		reply[i++] = (byte) 0xf4; // underscore
		reply[i++] = (byte) 0xf4;
		
		return i;
	}
	
	/**
	 * The header declares eight pairs: default mapped to 0xf4, then 0xf1 to 0xf7 each mapped to
	 * itself, written by the loop two bytes at a time. The patched length is 8 + 14 = 22.
	 */
	private int queryReplyColor(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
		"DATASTREAM WRITE: QUERY REPLY (COLOR:"
			+ " FIRST 16 COLORS DEFAULT=GREEN)");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		i++; // length (low byte), set below
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x86; // color
		reply[i++] = 0x00; // flags
		reply[i++] = 0x08; // number of color pairs
		reply[i++] = 0x00; // default
		reply[i++] = (byte) 0xf4; // green
		
		for (int j=1; j<8; j++,i+=2) // 7 colors
		{
		reply[i] = reply[i+1] = (byte) (0xf0+j);
		}
		
		reply[pos + 1] = (byte) (i - pos); // update own len
		
		return i;
	}
	
	/**
	 * 17 bytes: the default size is written as fixed 80 by 24 and the alternate size from the
	 * display's default size, low byte only; the length is patched afterward.
	 */
	int queryReplyImplicitPartition(byte[] reply, int pos)
	{
		Size size = this.display.getDefaultSize();
		
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
			BinaryTrace.dump(this.sessionInfo,
				"DATASTREAM WRITE: QUERY REPLY (IMPLICIT PARTITION: "
				+ size.width + "x" + size.height + ")");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		i++; // length (low byte), set below
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0xa6; // implicit partition
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		reply[i++] = 0x0B;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x00; // default width 80
		reply[i++] = 0x50;
		reply[i++] = 0x00; // default height 24
		reply[i++] = 0x18;
		reply[i++] = 0x00; // alternate width
		reply[i++] = (byte) size.width;
		reply[i++] = 0x00; // alternate height
		reply[i++] = (byte) size.height;
		
		reply[pos + 1] = (byte) (i - pos); // update own len
		
		return i;
	}
	
	/**
	 * Fixed 12-byte reply whose length bytes match the bytes written.
	 */
	private int queryReplyDdm(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
		"DATASTREAM WRITE: QUERY REPLY (DISTRIBUTED DATA MANAGEMENT:"
		+ " 8KB LIMIN/OUT)");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x0C; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x95; // ddm
		reply[i++] = 0x00; // reserved
		reply[i++] = 0x00; // reserved
		reply[i++] = 0x20; // max len of inbound record
		reply[i++] = 0x00;
		reply[i++] = 0x20; // max len of outbound record
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x01;
		
		return i;
	}
	
	/**
	 * Fixed 18-byte reply whose length bytes match the bytes written.
	 */
	private int queryReplyDia(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
		"DATASTREAM WRITE: QUERY REPLY (DOCUMENT INTERCHANGE ARCHITECTURE:"
			+ " 2KB LIMIN/OUT)");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x12; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x97; // dia
		reply[i++] = 0x00; // reserved
		reply[i++] = 0x00; // reserved
		reply[i++] = 0x08; // max len of inbound record
		reply[i++] = 0x00;
		reply[i++] = 0x08; // max len of outbound record
		reply[i++] = 0x00;
		reply[i++] = 0x01;
		reply[i++] = 0x01;
		reply[i++] = 0x00;
		reply[i++] = 0x0B;
		reply[i++] = 0x04;
		reply[i++] = (byte) 0x01;
		reply[i++] = (byte) 0x97;
		reply[i++] = 0x00;
	
		return i;
	}
	
	/**
	 * Fixed six-byte reply with no device details.
	 */
	private int queryReplyAuxDevice(byte[] reply, int pos)
	{
		if (this.sessionInfo.doConnectorVerboseTrace())
		{
		BinaryTrace.dump(this.sessionInfo,
		"DATASTREAM WRITE: QUERY REPLY (AUXILIARY DEVICE)");
		}
		
		int i = pos;
		
		reply[i++] = 0x00; // length (high byte)
		reply[i++] = 0x06; // length (low byte)
		reply[i++] = (byte) 0x81; // query reply
		reply[i++] = (byte) 0x99; // auxiliary device
		reply[i++] = 0x00;
		reply[i++] = 0x00;
		
		return i;
	}
	
	/* encode, decode */
	
	char decodeByte(byte b)
	{
		return this.converter.convertByteToChar(b);
	}
	
	/**
	 * A graphic-escaped byte bypasses the code page: its unsigned value becomes the character, so
	 * 0x85 becomes U+0085, and readBuffer and readModified send the same byte back after 0x08.
	 */
	char decodeByte(byte b, boolean graphic_escape)
	{
		if (!graphic_escape) // not escaped?
		return this.converter.convertByteToChar(b);
	
		return (char) (b & 0xff);
	}
	
	/**
	 * Looks the byte up in the even slots of the pair table and returns the paired code point, so
	 * 0x85 gives 9474; bytes not in the table go through the code page converter.
	 */
	char mapGraphicsChar(int b)
	{
		for (int i=0; i<DataStream3270.boxDrawingCharPairs.length; i+=2)
		if (b == DataStream3270.boxDrawingCharPairs[i])
		return (char) DataStream3270.boxDrawingCharPairs[i+1];
		
		return this.converter.convertByteToChar((byte) b);
	}
	
	byte encodeChar(char c)
	{
		return this.converter.convertCharToByte(c);
	}
	
	/**
	 * Reverse of mapGraphicsChar: searches the odd slots and returns the byte just before the
	 * match, so 9474 gives 0x85; other characters go through the converter.
	 */
	byte encodeGraphicsChar(char c)
	{
		for (int i=1; i<DataStream3270.boxDrawingCharPairs.length; i+=2)
		if (c == DataStream3270.boxDrawingCharPairs[i])
		return (byte) DataStream3270.boxDrawingCharPairs[i-1];
		
		return this.converter.convertCharToByte(c);
	}
	
	/**
	 * Formats a position for traces as a 1-based linear address plus 1-based row and column; at
	 * width 80, index 85 gives 86(r=2,c=6).
	 */
	private String formatAddress(int idx)
	{
		idx = (idx % this.display.getScreenLength());
		int width = this.display.getWidth();
		return idx+1 + "(r=" + ((idx / width) + 1) + ",c=" + ((idx % width) + 1) + ")"; 
	}
}
