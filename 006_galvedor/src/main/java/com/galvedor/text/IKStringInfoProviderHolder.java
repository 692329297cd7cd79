package com.galvedor.text;

/** Gives the info provider that KStrings use when they are rendered without one. */
public interface IKStringInfoProviderHolder {
	IKStringInfoProvider getKStringInfoProvider();
}
