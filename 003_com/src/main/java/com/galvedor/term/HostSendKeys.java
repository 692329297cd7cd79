package com.galvedor.term;

import java.util.HashMap;

/**
 * Holds static key tables only; the private constructor prevents instances.
 */
public class HostSendKeys implements TerminalKeys {

	/**
	 * String representation of the host send keys.
	 */
	private final static String[] hostKeyNames = { "@B", "@C", "@D", "@E", "@F", "@H", "@I", "@J", "@L", "@N", "@O",
		"@P", "@R", "@T", "@U", "@V", "@X", "@Y", "@Z", "@0", "@1", "@2", "@3", "@4", "@5", "@6", "@7", "@8", "@9",
		"@a", "@b", "@c", "@d", "@e", "@f", "@g", "@h", "@i", "@j", "@k", "@l", "@m", "@n", "@o", "@p", "@q", "@s",
		"@t", "@u", "@v", "@x", "@y", "@z",
		"@A@C", "@A@D", "@A@E", "@A@F", "@A@H", "@A@I", "@A@J", "@A@L", "@A@N", "@A@O", "@A@Q", "@A@R", "@A@T", "@A@U",
		"@A@V", "@A@X", "@A@Y", "@A@Z",
		"@A@9", "@A@b", "@A@c", "@A@d", "@A@e", "@A@f", "@A@g", "@A@h", "@A@i", "@A@j", "@A@l", "@A@n", "@A@o", "@A@p",
		"@A@q", "@A@r", "@A@t", "@A@y", "@A@z", "@A@-", "@A@+", "@A@<",
		"@<", "@$", "-", "+", "@S@x", "@S@y" };

	/*
	* Host send key mapping to key strings
	*/
	public final static String[] sendKey = { "@E", "@u", "@v", "@1", "@2", "@3", "@4", "@5", "@6", "@7", "@8",
		"@9", "@a", "@b", "@c", "@d", "@e", "@f", "@g", "@h", "@i", "@j", "@k", "@l", "@m", "@n", "@o", "@H", "@R",
		"@C", "@P", "@0", "@q",
		"@A@E", "@A@+", "@A@-", "@A@H", "@A@Q", "@x", "@y", "@z", "@A@C" };

	/*
	* Index for string representations of the host send keys.
	*/
	private static final HashMap<String, Integer> hostKeyIndices = new HashMap<String, Integer>(95);

	static {
		// Each name maps to its position in hostKeyNames, and getSendKeyIndex returns that
		// position, so reordering the array changes every index.
		for (int i = 0; i < hostKeyNames.length; ++i)
			hostKeyIndices.put(hostKeyNames[i], i);
	}

	private HostSendKeys() {
	}

	/**
	 * Returns the send key at the start of the string, trying a two-character key before a
	 * four-character one. Returns null when the string is shorter than two characters or does not
	 * start with '@', or when the second character is a space or '@'. Null input throws.
	 */
	public static String getSendKey(String string) {
		if (string.length() < 2 || string.charAt(0) != '@' || string.charAt(1) == ' ' || string.charAt(1) == '@')
			return null;
		String key = string.substring(0, 2);
		if (hostKeyIndices.get(key) != null)
			return key;
		if (string.length() < 4)
			return null;
		// "@A" alone is not a key, so "@A@Exyz" misses at two characters and matches "@A@E" here.
		key = string.substring(0, 4);
		if (hostKeyIndices.get(key) != null)
			return key;
		return null;
	}

	public static int getSendKeyIndex(String string) {
		String key = getSendKey(string);
		if (key == null)
			return -1;
		// This lookup cannot be null, since getSendKey only returns keys present in the map.
		return hostKeyIndices.get(key);
	}

	/**
	 * Key ids for the phantom indices, starting at phantom index 1.
	 */
	public final static int[] toHostSendKey = new int[] { KEY_Enter,
		KEY_PageUp, KEY_PageDown,
		KEY_PF1, KEY_PF2, KEY_PF3, KEY_PF4, KEY_PF5, KEY_PF6, KEY_PF7, KEY_PF8, KEY_PF9, KEY_PF10,
		KEY_PF11, KEY_PF12, KEY_PF13, KEY_PF14, KEY_PF15, KEY_PF16, KEY_PF17, KEY_PF18, KEY_PF19, KEY_PF20, KEY_PF21, KEY_PF22, KEY_PF23, KEY_PF24,
		KEY_Help,
		KEY_Reset,
		KEY_Clear,
		KEY_Print,
		KEY_Home,
		KEY_End,
		KEY_FieldExit,
		KEY_FieldPlus,
		KEY_FieldMinus,
		KEY_SystemRequest,
		KEY_Attention,
		KEY_PA1,
		KEY_PA2,
		KEY_PA3,
		KEY_Test };

	/**
	 * Maps a one-based phantom index to a key id.
	 * 
	 * @param remapIndex
	 *            Index of the phantom key, starting at 1.
	 * @return The key id, or -1 if the index is out of range.
	 */
	public static int getSendKeyFromPhantomIndex(int remapIndex) {
		// The valid range is 1 to 42, the length of toHostSendKey; 1 gives KEY_Enter and 42 gives
		// KEY_Test.
		if (remapIndex < 1 || remapIndex > toHostSendKey.length)
			return -1;
		return toHostSendKey[remapIndex - 1];
	}

	/**
	 * Returns the description for a send key map index. If one is not found <code>null</code> is returned.
	 * 
	 * @param remapIndex
	 *            Index of the the phantom key (1...42).
	 * @return Returns the key description, or <code>null</code> if not found.
	 */
	public static String getSendKeyDescription(int remapIndex) {
		int keyId = getSendKeyFromPhantomIndex(remapIndex);
		if (keyId < 0)
			return null;
		return KeyboardRemapper.getKeyName(keyId);
	}
}
