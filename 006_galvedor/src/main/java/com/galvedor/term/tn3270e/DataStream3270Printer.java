package com.galvedor.term.tn3270e;

import com.galvedor.server.BinaryTrace;

/**
 * Data stream of an associated 3287 printer session. 3270 writes (LU type 3)
 * fill the printer buffer, which is printed on the start print WCC bit; SCS
 * data (LU type 1) is laid out line by line into the buffer, a page at a time.
 */
class DataStream3270Printer extends DataStream3270
{
	private int printFormat; // WCC print format, 0: the NL, CR, EM and FF orders are honored
	private int scsAddress; // SCS print position in the page buffer
	private boolean scsPending; // SCS data not printed yet
	
	DataStream3270Printer(AssociatedPrinter3270 printer)
	{
		super(printer);
	}
	
	@Override
	String describeWcc(int wcc, String info)
	{
		// Bits 4 and 5 of the WCC; example: 0x20 gives 2, a 64 character line. The allow methods
		// below read the value stored here.
		this.printFormat = (wcc >> 4) & 3;
		
		if (info != null && this.printFormat != 0)
		info += " LINE_LENGTH_" + (this.printFormat == 1 ? 40 : this.printFormat == 2 ? 64 : 80);
		
		return info;
	}
	
	@Override
	boolean isCarriageReturnAllowed()
	{
		return this.printFormat == 0;
	}
	
	@Override
	boolean isNewlineAllowed()
	{
		return this.printFormat == 0;
	}
	
	/**
	 * A form feed after the first buffer position prints the page written so far.
	 */
	@Override
	boolean isFormFeedAllowed(int address)
	{
		if (this.printFormat != 0)
		return false;
		
		// At address 0 nothing has been written yet, so no empty page is printed.
		if (address > 0)
		this.session.printSession();
		
		return true;
	}
	
	@Override
	boolean isEndOfMediaAllowed(int address)
	{
		return this.printFormat == 0;
	}
	
	/**
	 * Lays the SCS data that follows the 5 byte TN3270E header out into the page buffer.
	 */
	void readScsStream(byte[] data, int count)
	{
		if (this.sessionInfo.doConnectorBinaryTrace())
		BinaryTrace.dump(this.sessionInfo, "READ SCS DATASTREAM", data, 5, count - 5, true);
		
		Display3270 display = this.session.display;
		char[] characters = display.getCharacters();
		int width = display.getWidth();
		
		for (int s = 5; s < count; s++)
		{
			int b = data[s] & 0xff;
			
			switch (b)
			{
				case 0x0c: // FF: form feed
					printPage();
				break;
				
				case 0x0d: // CR: carriage return
					// Example with width 80: address 85 becomes 80 on CR, and 160 on NL.
					this.scsAddress -= this.scsAddress % width;
				break;
				
				case 0x15: // NL: new line
					this.scsAddress += width - this.scsAddress % width;
				break;
				
				case 0x25: // LF: line feed
					this.scsAddress += width;
				break;
				
				case 0x05: // HT: horizontal tab, every 8 columns
					// Example with width 80: address 83, in column 3, moves 5 to 88.
					this.scsAddress += 8 - this.scsAddress % width % 8;
				break;
				
				case 0x16: // BS: backspace
					if (this.scsAddress % width > 0)
					this.scsAddress--;
				break;
				
				case 0x2b: // format control: class, length (counting itself), parameters
					if (s + 2 < count)
					s += 1 + (data[s + 2] & 0xff);
				break;
				
				case 0x35: // TRN: transparent printer data
					if (s + 1 < count)
					s += 1 + (data[s + 1] & 0xff);
				break;
				
				case 0x34: // PP: presentation position
					if (s + 2 < count)
					{
						int value = data[s + 2] & 0xff;
						int column = this.scsAddress % width;
						int line = this.scsAddress / width;
						
						switch (data[s + 1] & 0xff)
						{
							case 0xc0: // absolute horizontal
								// The absolute column is one-based and clamped to 1..width.
								column = Math.min(Math.max(value, 1), width) - 1;
							break;
							case 0xc8: // relative horizontal
								column += value;
							break;
							case 0xc4: // absolute vertical, a line above starts a new page
								if (Math.max(value, 1) - 1 < line)
								printPage();
								line = Math.max(value, 1) - 1;
							break;
							case 0x4c: // relative vertical
								line += value;
							break;
						}
						// A relative move may leave the address past the buffer. The next graphic
						// character then prints the page first.
						this.scsAddress = line * width + column;
						s += 2;
					}
				break;
				
				default:
					if (b >= 0x40) // graphic character
					{
						// A full page is printed before the character, which then starts the next
						// page at address 0.
						if (this.scsAddress >= display.getScreenLength())
						printPage();
						
						characters[this.scsAddress++] = decodeByte((byte) b);
						this.scsPending = true;
					}
				break;
			}
		}
	}
	
	/**
	 * End of job: prints what is left of the page and readies the buffer for the next job.
	 */
	void eraseAll()
	{
		printPage();
		this.session.display.setCursorAddress(0);
	}
	
	private void printPage()
	{
		if (this.scsPending)
		this.session.printSession();
		
		// The buffer is cleared even when nothing was pending, so each page starts empty.
		this.session.display.clearScreen();
		this.scsAddress = 0;
		this.scsPending = false;
	}
}
