/*
 * Enumerates the kinds of storage area a URN can name. Each constant carries a namespace string, a
 * subject flag, a directory and an external start path. It also holds either local-file settings
 * or database settings: a table, an id column, an id type and a size limit. Static lookup tables,
 * built after the constants exist, map an external start path or a namespace string back to its
 * constant, and fixed arrays split the types into subject-based and not. Each constant also hands
 * out random hex directory names that it does not repeat while the JVM runs.
 */
package com.galvedor.urn;

import com.galvedor.Utilities;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum URNResourceType {

	COMMON_DATABASE_PERSISTENT("Common server files stored in database (cached on the server even for starts/stops)",
			"common-db", false, "common/database", "cd", "IZS.FILES", null, null, 2147483648L),
	COMMON_PERSISTENT("Common server files (persists when server starts/stops)",
			"common-persist", false, "common/persist", "cp", false),
	COMMON_VOLATILE("Common server files (volatile when server starts/stops)",
			"common-volatile", false, "common/volatile", "cv", true),
	EXTERNAL_FILES("External files (typically accessible using the 'file:' protocol)",
			"external", false, null, null, "IZS.EXT_FILES", "eid", Long.class, 0),
	APPLICATION_DATABASE_PERSISTENT("Application files in database",
			"app-db", true, "app/database", "ad", "IZS.APP_FILES", "app_id", String.class, 2147483648L),
	APPLICATION_PERSISTENT("Application files",
			"app-persist", true, "app/persist", "ap", false),
	APPLICATION_VOLATILE("Application files",
			"app-volatile", true, "app/volatile", "av", true),
	GROUP_DATABASE_FILES("Private user group files stored in database (cached on server)",
			"group-db", true, "groupdb", "gd", "IZS.GROUP_FILES", "gid", Long.class, 2147483648L),
	USER_FILES("Private user files",
			"user", true, "users", "u", false),
	USER_DATABASE_FILES("Private user files stored in database (cached on server)",
			"user-db", true, "usersdb", "ud", "IZS.USER_FILES", "uid", Long.class, 2147483648L),
	APP_SESSION("Application session files",
			"app-session", true, "app/session", "as", true),
	CLIENT_SESSION("Client session files",
			"client-session", true, "clientSessions", "cs", true);

	public final String descr;
	public final String nss;
	public final boolean isSubjectBased;
	public final String internalSubDirectory;
	public final String externalStartPath;
	public final boolean doDeleteFiles;
	public final URNLocation storageLocation;
	public final String tableName;
	public final String idColumn;
	public final Class<?> idClass;
	public final long maxSize;

	private Set<Integer> usedDirectoryIds;
	
	/**
	 * Local-file form: storage is LOCAL_FILE and the last flag sets doDeleteFiles, while the
	 * database fields stay null and maxSize is 0.
	 */
	private URNResourceType(String  descr, String  nss, boolean isSubjectBased, String internalSubDirectory,
			String externalStartPath, boolean deleteFiles) {
		this.descr = descr;
		this.nss = nss;
		this.isSubjectBased = isSubjectBased;
		this.internalSubDirectory = internalSubDirectory;
		this.externalStartPath = externalStartPath;
		this.doDeleteFiles = deleteFiles;
		this.storageLocation = URNLocation.LOCAL_FILE;
		this.tableName = null;
		this.idColumn = null;
		this.idClass = null;
		this.maxSize = 0;
	}
	
	/**
	 * Database form: storage is DATABASE and doDeleteFiles is always false; EXTERNAL_FILES passes
	 * null for both paths here.
	 */
	private URNResourceType(String  descr, String  nss, boolean isSubjectBased, String internalSubDirectory,
			String externalStartPath, String tableName, String idColumn, Class<?> idClass, long maxSize) {
		this.descr = descr;
		this.nss = nss;
		this.isSubjectBased = isSubjectBased;
		this.internalSubDirectory = internalSubDirectory;
		this.externalStartPath = externalStartPath;
		this.doDeleteFiles = false;
		this.storageLocation = URNLocation.DATABASE;
		this.tableName = tableName;
		this.idColumn = idColumn;
		this.idClass = idClass;
		this.maxSize = maxSize;
	}
	
	public String getUniqueDirectory() {
		// Lazily creates this constant's concurrent set under the constant's lock, and rechecks
		// inside the lock so only one set is installed.
		Set<Integer> ids = usedDirectoryIds;
		if (ids == null) {
			synchronized(this) {
				ids = usedDirectoryIds;
				if (ids == null) {
					ids = usedDirectoryIds = ConcurrentHashMap.newKeySet();
				}
			}
		}
		SecureRandom rn = Utilities.getSecureRandom();
		int rnvalue;
		do {
			// nextInt yields 0 to Integer.MAX_VALUE - 1, so values run from 1 to Integer.MAX_VALUE
			// without overflow. A value already in the set is drawn again, and a value of 255
			// becomes "ff".
			rnvalue = 1 + rn.nextInt(Integer.MAX_VALUE);
		} while (!ids.add(rnvalue));
		return Integer.toHexString(rnvalue);
	}
	
	/**
	 * EXTERNAL_FILES is in neither array even though its flag is false; the getters return clones
	 * so that callers cannot alter these arrays.
	 */
	private static final URNResourceType[] nonSubjectBasedTypes = {
			COMMON_DATABASE_PERSISTENT, COMMON_PERSISTENT, COMMON_VOLATILE};
	
	private static final URNResourceType[] subjectBasedTypes = {
			APPLICATION_DATABASE_PERSISTENT,	APPLICATION_PERSISTENT, APPLICATION_VOLATILE,
			APP_SESSION, CLIENT_SESSION, GROUP_DATABASE_FILES , USER_DATABASE_FILES, USER_FILES};

	public static URNResourceType[] getNonSubjectBased() {
		return nonSubjectBasedTypes.clone();
	}
	
	public static URNResourceType[] getSubjectBased() {
		return subjectBasedTypes.clone();
	}

	private static final HashMap<String, URNResourceType> byExternalStartPath =
			new HashMap<String, URNResourceType>();
		static {
		for (URNResourceType rt : values()) {
			// EXTERNAL_FILES has a null start path and HashMap accepts a null key, so
			// fromExternalStartPath(null) returns EXTERNAL_FILES, while an unknown path gives
			// null.
			byExternalStartPath.put(rt.externalStartPath, rt);
		}
	}

	public static URNResourceType fromExternalStartPath(String esp) {
		return byExternalStartPath.get(esp);
	}
	
	public static final int COUNT = values().length;

	/**
	 * Arrays.asList gives a fixed-size view, so adding or removing an element throws.
	 */
	public final static List<URNResourceType> ALL = Arrays.asList(values());
	
	private final static HashMap<String, URNResourceType> byNss = new HashMap<String, URNResourceType>();
	static {
		for (URNResourceType rt : values()) {
			byNss.put(rt.nss, rt);
		}
	}
	
	/**
	 * Scans the constants and compares each one's nss, which none of them leaves null; a null or
	 * unknown argument returns null.
	 */
	public static URNResourceType fromNSS(String nss) {
		for (URNResourceType rt : values()) {
			if (rt.nss.equals(nss)) {
				return rt;
			}
		}
		return null;
	}
}
