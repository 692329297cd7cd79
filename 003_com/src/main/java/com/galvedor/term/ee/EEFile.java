/*
 * Reads and writes an extended entry file made of a six-byte header, a table with each screen's
 * offset and name, then the screen bodies, which EEScreen parses or serializes. Loading accepts
 * versions 1 to 4, while writing always produces version 4 with 20-character Unicode names.
 * screenCount is kept beside the screens list, and addScreen keeps the two in step for write.
 */
package com.galvedor.term.ee;

import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.IOException;
import java.util.ArrayList;

public class EEFile {

	/**
	 * This count is written as a single byte, which is why addScreen stops at 255.
	 */
	int screenCount;
	final ArrayList<EEScreen> screens = new ArrayList<EEScreen>();
	long lastModified;

	public EEFile(String fileName)  throws IOException {

		XFile ieeFile  = new XFile(fileName);
		try {

			this.lastModified = ieeFile.lastModified();
			load(ieeFile);

		} finally {
			ieeFile.close();
		}

	}

	/**
	 * Takes the timestamp after loading, and does not close ieeFile.
	 */
	EEFile(XFile ieeFile) throws IOException {
		load(ieeFile);
		this.lastModified = ieeFile.lastModified();
	}

	private void load(XFile ieeFile) throws IOException {
		// Header: "ee!" signature, version byte, screen count byte, one more byte.
		// Then per screen: a 4-byte offset and the screen name
		// (Unicode 20 for version 4, OEM 20 for version 3, OEM 8 for versions 1-2).

		String filename = ieeFile.getFileName();
		String signature = ieeFile.readString(3);
		if (!signature.equals("ee!")) {
			throw new IOException("Invalid EE file signature: " + filename);
		}
		int version = ieeFile.readByte();
		this.screenCount = ieeFile.readByte();
		// This byte is only checked for version 1, where it must be 0; other versions ignore it.
		int returnedScreenCount = ieeFile.readByte();

		// Versions 1-4 are supported; version 1 holds exactly one screen
		if (version < 1 || version > 4 || (version == 1 && (this.screenCount  != 1 || returnedScreenCount != 0))) {
			throw new IOException("Corrupt EE file: " + filename);
		}

		// Screen Header .........................................................
		int[] screenOffset = new int[this.screenCount];
		String[] screenName = new String[this.screenCount];
		for (int s=0; s<this.screenCount; s++) {
			screenOffset[s] = ieeFile.readIntelLong();
			String label = (version >= 4) ? ieeFile.readUnicodeString(20) :
				ieeFile.readOEMString((version >= 3) ? 20 : 8);
			// Names are trimmed and uppercased, so isUsed only matches uppercase names without
			// padding.
			screenName[s] = label.trim().toUpperCase();    
		} 

		// Tells each EEScreen whether the file holds exactly one screen.
		boolean onlyScreen = (this.screenCount == 1);
		for (int s=0; s<this.screenCount; s++) {

			// Read the extended entry data for the screen
			XFile screenFile = new XFile(ieeFile, screenOffset[s]);
			try {
				EEScreen screen = new EEScreen(filename, screenName[s], screenFile, version, onlyScreen);
				this.screens.add(screen);
			} finally {
				screenFile.close();
			}

		}
	}

	/**
	 * Refuses a 256th screen because the count is stored in one byte.
	 */
	void addScreen(EEScreen newScreen) throws IOException {
		if (this.screenCount >= 0xff) {
			throw new IOException("An EE file can only contain 255 screens");
		}
		this.screens.add(newScreen);

		this.screenCount++;
	}

	public boolean isUsed(String screenName) {
		for (EEScreen currentScreen : this.screens) {
			if (currentScreen.getName().equals(screenName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an empty file with no screens, a count of 0 and a timestamp of 0.
	 */
	EEFile() {

		this.lastModified = 0;
	}

	// Writes the extended entry file in version 4 format
	void write(XOutputFile xwf) throws IOException {

		xwf.writeOEMString("ee!");
		xwf.writeByte(0x04);
		xwf.writeByte(this.screenCount);
		xwf.writeByte(0x00);

		// Write screen headers

		int[] offsets = new int[this.screenCount];
		ArrayList<byte[]> writeList = new ArrayList<byte[]>();
		// Bodies start after the 6-byte header and 44 bytes per table entry (a 4-byte offset plus
		// 20 Unicode characters). With two screens, the first body starts at 94 and the second at
		// 94 plus the length of the first body.
		int screenList = 6 + (44 * this.screenCount);
		int screenNumber = 0;
		for (EEScreen currentScreen : this.screens) {
			// Every screen is serialized before any table entry is written, because each offset
			// depends on the lengths of the bodies before it.
			byte[] screenBytes = currentScreen.serialize();
			writeList.add(screenBytes);
			offsets[screenNumber++] = screenList;
			screenList += screenBytes.length;
		}

		screenNumber = 0;
		for (EEScreen currentScreen : this.screens) {
			xwf.writeIntelLong(offsets[screenNumber++]);
			// Pads each name with spaces to 20 characters.
			xwf.writeUnicodeString(currentScreen.getName(), 20, ' ');
		}

		// Write each screen body...
		for (byte[] screenAsBytes : writeList) {
			xwf.writeBytes(screenAsBytes);
		}

	}

	public void updateTimestamp(long newTimestamp) {
		this.lastModified = newTimestamp;
	}
}
