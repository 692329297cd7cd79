/*
 * Typed getters and setters for the telnet connection settings, each stored as a named property
 * through the string, int and boolean accessors inherited from SocketCommProps. Most getters
 * supply a fallback when the key is unset. The terminal types are stored as one comma-joined
 * string and read back split into an upper-cased array.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.SocketCommProps;

import java.util.StringTokenizer;

public class TelnetCommProps extends SocketCommProps
{
	public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 30;
	public static final int DEFAULT_AUTO_RECONNECT_INTERVAL = 3;
	/**
	 * Number of attempts
	 */
	public static final int DEFAULT_AUTO_RECONNECT_ATTEMPTS = 20;

    public TelnetCommProps()
    {
    }

    public TelnetCommProps(Atom name)
    {
		super(name);
    }

    public String getLUName()
    {
		return getString("luName");
    }

    public void setLUName(String luName)
    {
		setString("luName", luName);
    }

	public boolean doAutoReconnect()
	{
		return getBool("autoReconnect");
	}

	public void setAutoReconnect(boolean doAutoReconnect)
	{
		setBool("autoReconnect", doAutoReconnect);
	}

	public int getAutoReconnectInterval()
	{
		// When the key is unset the result is 3 * 1000 = 3000. The setter stores its argument
		// unscaled, so callers must pass the same unit as this fallback.
		return getInt("autoReconnectInterval", DEFAULT_AUTO_RECONNECT_INTERVAL * 1000);
	}

	public void setAutoReconnectInterval(int reconnectInterval)
	{
		setInt("autoReconnectInterval", reconnectInterval);
	}

	public int getAutoReconnectAttempts()
	{
		return getInt("autoReconnectAttempts", DEFAULT_AUTO_RECONNECT_ATTEMPTS);
	}

	public void setAutoReconnectAttempts(int reconnectAttempts)
	{
		setInt("autoReconnectAttempts", reconnectAttempts);
	}

	public boolean doTN3270E()
	{
		// TN3270E counts as on unless it has been stored as false.
		return getBool("TN3270E", true);
	}

	public void setDoTN3270E(boolean doTN3270E)
	{
		setBool("TN3270E", doTN3270E);
	}

	public boolean do3270NumericFieldOverride()
	{
		return getBool("3270NumericFieldOverride");
	}

	public void set3270NumericFieldOverride(boolean do3270NumericFieldOverride)
	{
		setBool("3270NumericFieldOverride", do3270NumericFieldOverride);
	}

	public int getKeepAliveTimeout()
	{
		return getInt("keepAliveTimeout");
	}

	public void setKeepAliveTimeout(int keepAliveInterval)
	{
		setInt("keepAliveTimeout", keepAliveInterval);
	}

	public boolean useKeepAliveNOP()
	{
		// NOP keep-alive counts as on unless it has been stored as false.
		return getBool("keepAliveNOP", true);
	}

	public void setKeepAliveNOP(boolean doKeepAliveNOP)
	{
		setBool("keepAliveNOP", doKeepAliveNOP);
	}

	public String[] getTerminalTypes()
	{
		final String terminalTypes = getString("terminalTypes");
		// Unset and empty both give a zero-length array, never null, so callers can loop without a
		// null check.
		if (terminalTypes == null || terminalTypes.length() == 0)
			return new String[0];

		// Space, comma and semicolon all split tokens, and runs of them yield no empty tokens. For
		// example, "ibm-3278-2, ibm-3279;vt100" gives IBM-3278-2, IBM-3279 and VT100.
		StringTokenizer st = new StringTokenizer(terminalTypes, " ,;;");
		int cTokens = st.countTokens();
		String[] types = new String[cTokens];
		for (int i = 0; i < cTokens; ++i)
			types[i] = st.nextToken().toUpperCase();
		return types;
	}

	public void setTerminalTypes(String[] terminalTypes)
	{
		// An empty array stores "", which getTerminalTypes reads back as an empty array. A null
		// array throws NullPointerException at the length check.
		String sTerminalTypes = "";
		for (int i = 0; i < terminalTypes.length; ++i)
		{
			if (i > 0)
				sTerminalTypes += ","; // use comma
			sTerminalTypes += terminalTypes[i];
		}
		setString("terminalTypes", sTerminalTypes);
	}

	public String getHostCodepage()
	{
		final String hostCodepage = getString("hostCodepage");
		// Both unset and empty fall back to the Cp037 codepage name.
		return hostCodepage != null && !hostCodepage.isEmpty() ? hostCodepage : "Cp037";
	}

	public void setHostCodepage(final String codePage)
	{
		setString("hostCodepage", codePage);
	}

	public String get5250KbdType()
	{
		return getString("5250KbdType");
	}

	public void set5250KbdType(final String kbdType)
	{
		setString("5250KbdType", kbdType);
	}
}
