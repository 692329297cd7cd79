package com.galvedor.prop;

/**
 * Settings of a transaction connection over WebSocket: the WebSocket settings and the parameters of the string write cache
 * (minimum and maximum cached string length, number of cached strings).
 */
public class TransactionCommProps extends WebSocketCommProps {

	private static final String CACHE_MIN_SIZE = "cacheMinSize", CACHE_MAX_SIZE = "cacheMaxSize", CACHE_SIZE = "cacheSize";

	public TransactionCommProps() {
		super();
	}

	public TransactionCommProps(Atom name) {
		super(name);
	}

	@Override
	public TransactionCommProps clone() {
		return (TransactionCommProps) super.clone();
	}

	/**
	 * @return { minimum string length, maximum string length, number of strings } of the write cache; a number of 0
	 *         disables the cache
	 */
	public int[] getCacheParams() {
		// Each value falls back on its own when unset: 7, 80 and 700. A count of 0 turns the cache
		// off.
		return new int[] { getInt(CACHE_MIN_SIZE, 7), getInt(CACHE_MAX_SIZE, 80), getInt(CACHE_SIZE, 700) };
	}

	public void setCacheParams(int minSize, int maxSize, int size) {
		// The three values are stored as given, without checking their order or range.
		setInt(CACHE_MIN_SIZE, minSize);
		setInt(CACHE_MAX_SIZE, maxSize);
		setInt(CACHE_SIZE, size);
	}
}
