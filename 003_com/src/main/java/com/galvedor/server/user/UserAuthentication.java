package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Signs users in against the users of the server database (IZS.USERS) and hands out one {@link AuthenticatedUser}
 * per user.
 * <p>
 * Passwords are stored as PBKDF2 hashes: <code>PBKDF2WithHmacSHA256$iterations$salt$hash</code> (Base64), the salt
 * being random bytes followed by the user name in lower case. User names are matched without regard to case.
 */
public final class UserAuthentication {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * Used for new hashes only. matches reads the count stored in each hash, so changing this
	 * keeps existing passwords valid.
	 */
	private static final int ITERATIONS = 210_000;
	/**
	 * The random part of the salt; hash appends the lower-case user name to it.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int HASH_BITS = 256;

	/**
	 * readUser reads these columns by position, so their order must stay.
	 */
	private static final String SELECT_USER = "SELECT uid, user_name, password, disabled, email FROM IZS.USERS";

	private static final UserAuthentication instance = new UserAuthentication();

	public static UserAuthentication getInstance() {
		return instance;
	}

	/** A row of IZS.USERS. */
	private record UserRow(long id, String userName, String passwordHash, boolean disabled, String email) {
	}

	private final ConcurrentHashMap<Long, AuthenticatedUser> users = new ConcurrentHashMap<>();

	private UserAuthentication() {
	}

	/**
	 * Makes the hash to store as the password of a user.
	 */
	public String createNewPasswordHash(String userName, String password) {
		Objects.requireNonNull(userName, "userName is null");
		if (password == null || password.isEmpty())
			throw new IllegalArgumentException("The password is empty");
		byte[] salt = new byte[SALT_LENGTH];
		Utilities.getSecureRandom().nextBytes(salt);
		// For example "PBKDF2WithHmacSHA256$210000$salt$hash", where the 16-byte salt is 24 Base64
		// characters and the 32-byte hash is 44.
		return ALGORITHM + '$' + ITERATIONS + '$' + Utilities.encodeBase64(salt) + '$'
				+ Utilities.encodeBase64(hash(userName, password, salt, ITERATIONS, HASH_BITS));
	}

	/**
	 * Gets a user by its ID.
	 *
	 * @return the user, null if not found or the database fails.
	 */
	public AuthenticatedUser getUser(long id) {
		try {
			UserRow row = DBFunctions.getInstance().execute(conn -> readUser(conn, " WHERE uid=?", id));
			return row != null ? toUser(row) : null;
		}
		catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed reading user ID " + id, e);
			return null;
		}
	}

	/**
	 * Gets a user by its name.
	 *
	 * @return the user, null if not found or the database fails.
	 */
	public AuthenticatedUser getUser(String userName) {
		if (userName == null)
			return null;
		try {
			UserRow row = DBFunctions.getInstance().execute(conn -> readUser(conn, userName));
			return row != null ? toUser(row) : null;
		}
		catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed reading user \"" + userName + '"', e);
			return null;
		}
	}

	/**
	 * Gets a user by name and password, using the given connection.
	 *
	 * @return the user, null if not found, disabled or the password does not match.
	 */
	public AuthenticatedUser getUser(Connection conn, String userName, String password) throws SQLException {
		// Unknown, disabled and wrong-password users all give null here. validateUser tells these
		// cases apart.
		UserRow row = userName != null ? readUser(conn, userName) : null;
		return row != null && !row.disabled() && matches(row, password) ? toUser(row) : null;
	}

	/**
	 * Signs in the user that a client names for an application.
	 */
	public UserAuthenticationInfo validateUser(SessionUserIdentifier user, AppFactory app, String password) {
		String userName = user.getUserID();
		String appID = app != null ? app.getAppID() : "<none>";
		SigninResult result;
		AuthenticatedUser authenticated = null;
		try {
			UserRow row = DBFunctions.getInstance().execute(conn -> readUser(conn, userName));
			if (row == null)
				result = SigninResult.UNKNOWN_USER;
			else if (row.disabled())
				result = SigninResult.USER_DISABLED;
			else if (!matches(row, password))
				result = SigninResult.WRONG_PASSWORD;
			else {
				result = SigninResult.SUCCESS;
				authenticated = toUser(row);
			}
		}
		catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Sign-in of user \"" + userName + "\" to app " + appID + " failed", e);
			result = SigninResult.DATABASE_ERROR;
		}
		if (result.isSuccessful())
			ILog.INFO(getClass(), "User \"" + userName + "\" signed in to app " + appID);
		else
			ILog.WARNING(getClass(), "Sign-in of user \"" + userName + "\" to app " + appID + " refused: " + result);
		return new UserAuthenticationInfo(result, authenticated);
	}

	private static UserRow readUser(Connection conn, String userName) throws SQLException {
		// Both sides are lower-cased, and the root locale keeps the result independent of the
		// server's default locale.
		return readUser(conn, " WHERE LOWER(user_name)=?", userName.toLowerCase(Locale.ROOT));
	}

	private static UserRow readUser(Connection conn, String where, Object key) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(SELECT_USER + where)) {
			st.setObject(1, key);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? new UserRow(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getBoolean(4), rs.getString(5)) : null;
			}
		}
	}

	/**
	 * The one instance of a user, renewed when its name or e-mail changed in the database.
	 */
	private AuthenticatedUser toUser(UserRow row) {
		// compute is atomic per ID. An unchanged row keeps the existing instance with its cached
		// profile images; a changed name or e-mail gives a new instance.
		return users.compute(row.id(), (id, user) -> {
			if (user != null && user.userName.equals(row.userName()) && Objects.equals(user.getBasicUserInfo().email, row.email()))
				return user;
			return new AuthenticatedUser(new BasicUserInfo(row.id(), row.userName(), row.email()));
		});
	}

	private static boolean matches(UserRow row, String password) {
		String stored = row.passwordHash();
		if (stored == null || password == null || password.isEmpty())
			return false;
		// Base64 contains no '$', so a well-formed hash splits into exactly four parts.
		String[] parts = stored.split("\\$");
		if (parts.length != 4 || !parts[0].equals(ALGORITHM))
			return false;
		try {
			int iterations = Integer.parseInt(parts[1]);
			byte[] salt = Utilities.decodeBase64(parts[2]);
			byte[] expected = Utilities.decodeBase64(parts[3]);
			// The hash length comes from the stored value, e.g. 32 bytes are compared as 256 bits,
			// so hashes of other lengths still verify.
			if (iterations < 1 || expected.length == 0)
				return false;
			// isEqual compares in time independent of where the bytes differ.
			return MessageDigest.isEqual(expected, hash(row.userName(), password, salt, iterations, expected.length * 8));
		}
		catch (IllegalArgumentException e) {
			ILog.WARNING(UserAuthentication.class, "Invalid password hash stored for user \"" + row.userName() + '"');
			return false;
		}
	}

	private static byte[] hash(String userName, String password, byte[] salt, int iterations, int bits) {
		// The lower-case name is part of the salt. Changing only the case of a user name keeps the
		// hash valid; any other rename makes it fail.
		byte[] name = userName.toLowerCase(Locale.ROOT).getBytes(Utilities.UTF8);
		byte[] fullSalt = Arrays.copyOf(salt, salt.length + name.length);
		System.arraycopy(name, 0, fullSalt, salt.length, name.length);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), fullSalt, iterations, bits);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		}
		finally {
			// Clears the spec's copy of the password, even when hashing fails.
			spec.clearPassword();
		}
	}
}
