package com.galvedor.urn;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves URNs of the form <code>urn:NID:NSS</code> to objects, through the resolver registered for the
 * namespace identifier (NID) by each URN factory (barcode, file, image, ...).
 */
public final class URNFactory {

	@FunctionalInterface
	public interface IURNResolver {
		/** Resolves the namespace specific string (NSS) of a URN of the resolver's namespace. */
		Object resolve(String nss) throws IOException;
	}

	private static final URNFactory instance = new URNFactory();

	public static URNFactory getInstance() {
		return instance;
	}

	private final ConcurrentHashMap<String,IURNResolver> resolvers = new ConcurrentHashMap<>();

	private URNFactory() {
	}

	/** Registers the resolver of a namespace, replacing any previous one. NIDs are case-insensitive. */
	public void register(String nid, IURNResolver resolver) {
		// Lowercased with the root locale so lookups don't depend on the default locale; "FILE"
		// and "file" name the same resolver.
		resolvers.put(nid.toLowerCase(Locale.ROOT), resolver);
	}

	/**
	 * Resolves a URN.
	 *
	 * @throws IOException If the URN is malformed, its namespace is unknown, or its resolver fails.
	 */
	public Object resolve(String urn) throws IOException {
		// Matches the prefix "urn:" ignoring case.
		if (urn == null || urn.length() < 4 || !urn.regionMatches(true, 0, "urn:", 0, 4))
			throw new IOException("Not a URN: " + urn);
		// The NID ends at the first colon after the prefix, and the rest, colons included, is the
		// NSS. "urn:file:a:b" gives NID "file" and NSS "a:b".
		int index = urn.indexOf(':', 4);
		if (index < 0)
			throw new IOException("URN has no namespace specific string: " + urn);
		String nid = urn.substring(4, index).toLowerCase(Locale.ROOT);
		IURNResolver resolver = resolvers.get(nid);
		if (resolver == null)
			throw new IOException("Unknown URN namespace \"" + nid + "\": " + urn);
		return resolver.resolve(urn.substring(index + 1));
	}
}
