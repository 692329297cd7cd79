package com.galvedor.server.db;

import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * User group of the server database (table IZS.GROUPS, members in IZS.USER_GROUPS)
 */
public class GroupInfo {

   /**
    * The column order must match GroupInfo(ResultSet), which reads columns 1 to 5 by position.
    */
   private static final String SELECT = "SELECT gid, name, description, disabled, all_apps FROM IZS.GROUPS";

   /**
    * Group ID
    */
   final long id;
   private String name;
   private String description;
   private boolean disabled;
   private boolean allApps;

   private GroupInfo(long id, String name, String description, boolean disabled, boolean allApps) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.disabled = disabled;
      this.allApps = allApps;
   }

   private GroupInfo(ResultSet rs) throws SQLException {
      this(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getBoolean(4), rs.getBoolean(5));
   }

   //----------------------------------------------------------------------------------------------+
   //                                         Getters                                              |
   //----------------------------------------------------------------------------------------------+

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public boolean isDisabled() {
      return disabled;
   }

   /**
    * Check whether the members of the group may use all applications
    *
    * @return boolean&nbsp;true if all applications are allowed
    */
   public boolean areAllAppsAllowed() {
      return allApps;
   }

   //----------------------------------------------------------------------------------------------+
   //                                        Look-ups                                              |
   //----------------------------------------------------------------------------------------------+

   /**
    * Get a group by name
    *
    * @param conn Database connection
    * @param name Group name
    * @return GroupInfo
    * @throws SQLException A database access error occurred
    * @throws NotFoundException No group has that name
    */
   public static GroupInfo getGroup(Connection conn, String name) throws SQLException, NotFoundException {
      // Only the first matching row is read.
      try (PreparedStatement st = conn.prepareStatement(SELECT + " WHERE name=?")) {
         st.setString(1, name);
         try (ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
               throw new NotFoundException("Group \"" + name + "\" is not found");
            }
            return new GroupInfo(rs);
         }
      }
   }

   /**
    * Get a group by name
    *
    * @param name Group name
    * @param includeDisabled not read: a disabled group is returned too, as each caller needs (a name check, an edit or a
    *                        delete of a listed group, which may be disabled)
    * @return GroupInfo or null if not found
    * @throws SQLException A database access error occurred
    */
   public static GroupInfo getGroup(String name, boolean includeDisabled) throws SQLException {
      GroupInfo group;
      // Only NotFoundException becomes null; SQLException still propagates.
      try (Connection conn = DBUtilities.getPooledConnection()) {
         group = getGroup(conn, name);
      }
      catch (NotFoundException ex) {
         return null;
      }
      return group;
   }

   /**
    * Get groups by name
    *
    * @param conn Database connection
    * @param names Group names
    * @return GroupInfo[] in the order of the names
    * @throws SQLException A database access error occurred
    * @throws NotFoundException A group is not found
    */
   public static GroupInfo[] getGroups(Connection conn, String[] names) throws SQLException, NotFoundException {
      // An empty names array gives an empty result. Duplicate names give the same group twice. The
      // first unknown name stops the loop with NotFoundException.
      GroupInfo[] groups = new GroupInfo[names.length];
      for (int i = 0; i < names.length; i++) {
         groups[i] = getGroup(conn, names[i]);
      }
      return groups;
   }

   /**
    * Get all groups ordered by name
    *
    * @param includeDisabled true to include the disabled groups
    * @return GroupInfo[]
    * @throws SQLException A database access error occurred
    */
   public static GroupInfo[] getAllGroups(boolean includeDisabled) throws SQLException {
      List<GroupInfo> groups = new ArrayList<>();
      try (Connection conn = DBUtilities.getPooledConnection();
           Statement st = conn.createStatement();
           ResultSet rs = st.executeQuery(SELECT + (includeDisabled ? "" : " WHERE disabled=FALSE") + " ORDER BY name")) {
         while (rs.next()) {
            groups.add(new GroupInfo(rs));
         }
      }
      return groups.toArray(new GroupInfo[0]);
   }

   //----------------------------------------------------------------------------------------------+
   //                                        Changes                                               |
   //----------------------------------------------------------------------------------------------+

   /**
    * Create a group. It is committed at once (unless the connection auto-commits) so that the look-ups, which use
    * connections of their own, see it.
    *
    * @param conn Database connection
    * @param name Group name (unique)
    * @param description Description
    * @param disabled true if the group is disabled
    * @param allApps true if the members may use all applications
    * @return GroupInfo&nbsp;of&nbsp;the&nbsp;new&nbsp;group
    * @throws SQLException A database access error occurred (e.g. the name is taken)
    */
   public static GroupInfo createGroup(Connection conn, String name, String description, boolean disabled, boolean allApps) throws SQLException {
      long gid;
      try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.GROUPS (name, description, disabled, all_apps) VALUES (?,?,?,?)",
            Statement.RETURN_GENERATED_KEYS)) {
         st.setString(1, name);
         st.setString(2, description);
         st.setBoolean(3, disabled);
         st.setBoolean(4, allApps);
         st.executeUpdate();
         try (ResultSet rs = st.getGeneratedKeys()) {
            if (!rs.next()) {
               throw new SQLException("No group ID generated for group \"" + name + "\"");
            }
            gid = rs.getLong(1);
         }
      }
      // In JDBC, commit on an auto-commit connection throws SQLException, hence this check.
      if (!conn.getAutoCommit()) {
         conn.commit();
      }
      return new GroupInfo(gid, name, description, disabled, allApps);
   }

   /**
    * Change the group's name, description and flags (committed at once)
    *
    * @param name Group name
    * @param description Description
    * @param disabled true if the group is disabled
    * @param allApps true if the members may use all applications
    * @throws SQLException A database access error occurred (e.g. the name is taken)
    * @throws NotFoundException The group no longer exists
    */
   public void setInformation(String name, String description, boolean disabled, boolean allApps) throws SQLException, NotFoundException {
      DBFunctions.getInstance().execute(conn -> {
         try (PreparedStatement st = conn.prepareStatement("UPDATE IZS.GROUPS SET name=?, description=?, disabled=?, all_apps=? WHERE gid=?")) {
            st.setString(1, name);
            st.setString(2, description);
            st.setBoolean(3, disabled);
            st.setBoolean(4, allApps);
            st.setLong(5, id);
            if (st.executeUpdate() == 0) {
               // this.name still holds the old name here, so the message names the group as it was
               // before.
               throw new NotFoundException("Group \"" + this.name + "\" is not found");
            }
         }
         return null;
      });
      // The fields change only after the update has succeeded; if it throws, the object keeps its
      // old values.
      this.name = name;
      this.description = description;
      this.disabled = disabled;
      this.allApps = allApps;
   }

   /**
    * Delete the group and its memberships (the caller commits)
    *
    * @param conn Database connection
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The group no longer exists
    */
   public void deleteGroup(Connection conn) throws SQLException, NotFoundException {
      // Memberships are deleted first, so that none is left referring to the deleted gid. If the
      // group is gone, this delete has still run on conn, and the caller decides whether to roll
      // back.
      try (PreparedStatement st = conn.prepareStatement("DELETE FROM IZS.USER_GROUPS WHERE gid=?")) {
         st.setLong(1, id);
         st.executeUpdate();
      }
      try (PreparedStatement st = conn.prepareStatement("DELETE FROM IZS.GROUPS WHERE gid=?")) {
         st.setLong(1, id);
         if (st.executeUpdate() == 0) {
            throw new NotFoundException("Group \"" + name + "\" is not found");
         }
      }
   }

}
