package com.galvedor.sql;

import com.galvedor.IntArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JDBC prepared statement with named parameters: each ":name" in the SQL text (outside quotes and comments) is
 * replaced by a '?' parameter, and the one-based parameter indices of each name are kept.
 */
public class NamedParameterStatement {
   
   private final PreparedStatement statement;
   private final Map<String, IntArrayList> indicesMap = new LinkedHashMap<>();
   
   public NamedParameterStatement(Connection connection, String sql) throws SQLException {
      if (sql == null) throw new SQLException("No SQL statement");
      statement = connection.prepareStatement(parse(sql));
   }
   
   private String parse(String sql) {
      StringBuilder sB = new StringBuilder(sql.length());
      int length = sql.length();
      int index = 0;
      for (int i = 0; i < length; i++) {
         char c = sql.charAt(i);
         // Quoted text is copied unchanged, so a ":name" inside a literal is no parameter. A
         // doubled quote ends one run and starts the next, which gives the same text.
         if (c == '\'' || c == '"') {
            // quoted string or identifier, a doubled quote stays inside
            int end = sql.indexOf(c, i + 1);
            end = end < 0 ? length : end + 1;
            sB.append(sql, i, end);
            i = end - 1;
         } else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
            // A line comment runs to the newline, and an unterminated block comment or quote runs
            // to the end of the SQL.
            int end = sql.indexOf('\n', i);
            end = end < 0 ? length : end;
            sB.append(sql, i, end);
            i = end - 1;
         } else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
            int end = sql.indexOf("*/", i + 2);
            end = end < 0 ? length : end + 2;
            sB.append(sql, i, end);
            i = end - 1;
         } else if (c == ':' && i + 1 < length && sql.charAt(i + 1) == ':') {
            // cast operator
            sB.append("::");
            // Skips the second colon so that "::int" is not read as a parameter named "int".
            i++;
         } else if (c == ':' && i + 1 < length && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
            int end = i + 2;
            while (end < length && Character.isJavaIdentifierPart(sql.charAt(end)))
               end++;
            // index counts the plain '?' markers too, so the indices match JDBC positions.
            // Example: "a = ? and b = :b" gives b index 2. A name used twice gets two indices.
            indicesMap.computeIfAbsent(sql.substring(i + 1, end), n -> new IntArrayList()).add(++index);
            sB.append('?');
            i = end - 1;
         } else {
            if (c == '?') index++;
            sB.append(c);
         }
      }
      return sB.toString();
   }
   
   public PreparedStatement getPreparedStatement() {
      return statement;
   }
   
   /**
    * @return the one-based parameter indices of each parameter name, in the order of first use
    */
   public Map<String, IntArrayList> getIndiciesMap() {
      return indicesMap;
   }
   
}
