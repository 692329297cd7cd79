package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic information of a user of the server database (table IZS.USERS, details in IZS.USER_DETAILS)
 */
public class BasicUserInfo {

   /**
    * User ID
    */
   public final long id;
   /**
    * User name
    */
   public final String userName;
   /**
    * E-mail address (or null)
    */
   public final String email;
   /**
    * User details as last read or written (null until read)
    */
   private volatile Map<String, String> details;

   /**
    * Basic user information of a row of IZS.USERS
    *
    * @param id User ID
    * @param userName User name
    * @param email E-mail address (or null)
    */
   public BasicUserInfo(long id, String userName, String email) {
      this.id = id;
      this.userName = userName;
      this.email = email;
   }

   /**
    * Create a user in one transaction: the user row, its details and its group memberships
    *
    * @param userName User name (unique)
    * @param passwordHash Password hash
    * @param disabled true if the user is disabled
    * @param email E-mail address (or null)
    * @param language Language code (or null)
    * @param emailVerified true if the e-mail address is already verified
    * @param details User details (or null)
    * @param groups Names of the groups the user is a member of
    * @return BasicUserInfo&nbsp;of&nbsp;the&nbsp;new&nbsp;user
    * @throws SQLException A database access error occurred (e.g. the user name is taken)
    * @throws NotFoundException A group is not found
    */
   public static BasicUserInfo createNewUser(String userName, String passwordHash, boolean disabled, String email, String language,
                                             boolean emailVerified, Map<String, String> details, String[] groups) throws SQLException, NotFoundException {
      // All steps run inside one DBFunctions.execute, so the user row, its memberships and its
      // details belong to one transaction.
      return DBFunctions.getInstance().execute(conn -> {
         // Groups are resolved before any insert, so an unknown group name throws
         // NotFoundException before the user row is written. Null groups means no memberships.
         GroupInfo[] groupInfos = GroupInfo.getGroups(conn, groups == null ? new String[0] : groups);
         long uid;
         try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.USERS (user_name, password, disabled, email, email_verified, language) VALUES (?,?,?,?,?,?)",
               Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, userName);
            st.setString(2, passwordHash);
            st.setBoolean(3, disabled);
            st.setString(4, email);
            st.setBoolean(5, emailVerified);
            st.setString(6, language);
            st.executeUpdate();
            try (ResultSet rs = st.getGeneratedKeys()) {
               // Without a generated key, the memberships and details could not refer to the user,
               // so this aborts the whole operation.
               if (!rs.next()) {
                  throw new SQLException("No user ID generated for user \"" + userName + "\"");
               }
               uid = rs.getLong(1);
            }
         }
         try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.USER_GROUPS (uid, gid) VALUES (?,?)")) {
            for (GroupInfo group : groupInfos) {
               st.setLong(1, uid);
               st.setLong(2, group.id);
               st.executeUpdate();
            }
         }
         BasicUserInfo user = new BasicUserInfo(uid, userName, email);
         // Starting from an empty map marks the details as read. applyDetails then builds on it,
         // and getDetails does not query a user that has just been created.
         user.details = Collections.emptyMap();
         if (details != null) {
            // The details are written on the same connection, so they are committed together with
            // the user row.
            user.writeDetails(conn, details);
            user.applyDetails(details);
         }
         return user;
      });
   }

   /**
    * Mark the e-mail address as verified
    *
    * @param email E-mail address that was verified
    * @return int&nbsp;1 if now verified, 0 if already verified, -1 if the user is not found or has another address, -2 on a database error
    */
   public int setEmailVerified(String email) {
      try (Connection conn = DBUtilities.getPooledConnection()) {
         try (PreparedStatement st = conn.prepareStatement("SELECT email, email_verified FROM IZS.USERS WHERE uid=?")) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
               // The address is compared ignoring case. A missing row and a different address both
               // give -1.
               if (!rs.next() || !email.equalsIgnoreCase(rs.getString(1))) {
                  return -1;
               }
               if (rs.getBoolean(2)) {
                  return 0;
               }
            }
         }
         // Reached only when the row exists with the same address and is not yet verified.
         try (PreparedStatement st = conn.prepareStatement("UPDATE IZS.USERS SET email_verified=? WHERE uid=?")) {
            st.setBoolean(1, true);
            st.setLong(2, id);
            st.executeUpdate();
         }
         conn.commit();
         return 1;
      }
      catch (SQLException ex) {
         ILog.SEVERE(getClass(), "Failed setting e-mail \"" + email + "\" verified for user \"" + userName + "\"", ex);
         return -2;
      }
   }

   /**
    * Get the user details, reading them at first use
    *
    * @return Map&nbsp;of&nbsp;detail&nbsp;name&nbsp;to&nbsp;value (not modifiable), or null if they could not be read
    */
   public Map<String, String> getDetails() {
      try {
         return getDetails(null, false);
      }
      catch (SQLException ex) {
         ILog.SEVERE(getClass(), "Failed reading the details of user \"" + userName + "\"", ex);
         return null;
      }
   }

   /**
    * Get the user details
    *
    * @param conn Database connection, or null to use a pooled connection
    * @param reload true to read them again even if read before
    * @return Map&nbsp;of&nbsp;detail&nbsp;name&nbsp;to&nbsp;value (not modifiable)
    * @throws SQLException A database access error occurred
    */
   public Map<String, String> getDetails(Connection conn, boolean reload) throws SQLException {
      // The volatile field is read once into a local, so a concurrent replacement can't change the
      // map between the check and the return. With reload set, the database is always read.
      Map<String, String> map = details;
      if (map == null || reload) {
         if (conn != null) {
            map = readDetails(conn);
         }
         else {
            try (Connection pooled = DBUtilities.getPooledConnection()) {
               map = readDetails(pooled);
            }
         }
         // The cached map is replaced as a whole, never modified, so a caller holding the old map
         // keeps a consistent view.
         details = map;
      }
      return map;
   }

   /**
    * Set user details (committed at once); a null value removes the detail
    *
    * @param changes Detail names and values
    * @throws SQLException A database access error occurred
    */
   public void updateUserDetails(Map<String, String> changes) throws SQLException {
      try (Connection conn = DBUtilities.getPooledConnection()) {
         // The changes are written and committed before the cached map is touched. A failed write
         // therefore leaves the cached details as they were.
         writeDetails(conn, changes);
         conn.commit();
      }
      applyDetails(changes);
   }

   private Map<String, String> readDetails(Connection conn) throws SQLException {
      Map<String, String> map = new HashMap<>();
      try (PreparedStatement st = conn.prepareStatement("SELECT detail_name, detail_value FROM IZS.USER_DETAILS WHERE uid=?")) {
         st.setLong(1, id);
         try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
               map.put(rs.getString(1), rs.getString(2));
            }
         }
      }
      return Collections.unmodifiableMap(map);
   }

   /**
    * Write details (the caller commits)
    */
   private void writeDetails(Connection conn, Map<String, String> changes) throws SQLException {
      try (PreparedStatement delete = conn.prepareStatement("DELETE FROM IZS.USER_DETAILS WHERE uid=? AND detail_name=?");
           PreparedStatement insert = conn.prepareStatement("INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value) VALUES (?,?,?)")) {
         // Each detail is deleted and then re-inserted, so a changed value replaces its row and a
         // null value only removes it. Details missing from changes stay untouched.
         for (Map.Entry<String, String> entry : changes.entrySet()) {
            delete.setLong(1, id);
            delete.setString(2, entry.getKey());
            delete.executeUpdate();
            if (entry.getValue() != null) {
               insert.setLong(1, id);
               insert.setString(2, entry.getKey());
               insert.setString(3, entry.getValue());
               insert.executeUpdate();
            }
         }
      }
   }

   /**
    * Apply written details to the details read before
    */
   private void applyDetails(Map<String, String> changes) {
      Map<String, String> map = details;
      // Details never read stay null, to be read in full at first use, instead of holding only the
      // changes.
      if (map != null) {
         // The old map is copied and then replaced, so a map returned earlier by getDetails does
         // not change.
         Map<String, String> updated = new HashMap<>(map);
         for (Map.Entry<String, String> entry : changes.entrySet()) {
            if (entry.getValue() == null) {
               updated.remove(entry.getKey());
            }
            else {
               updated.put(entry.getKey(), entry.getValue());
            }
         }
         details = Collections.unmodifiableMap(updated);
      }
   }

}
