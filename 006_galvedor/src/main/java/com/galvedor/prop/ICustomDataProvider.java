package com.galvedor.prop;

/**
 * Holder of application data attached under a key.
 */
public interface ICustomDataProvider {

	/**
	 * Attaches data under a key.
	 * @param key the key
	 * @param data the data, or null to remove it
	 */
	void putCustomData(String key, Object data);

	/**
	 * Returns the data attached under a key.
	 * @param key the key
	 * @param type the type of data wanted
	 * @return the data, or null if none or not of that type
	 */
	<T> T getCustomData(String key, Class<T> type);
}
