package com.galvedor.db;

import java.sql.JDBCType;

/**
 * Helper for the SQL data types of {@link java.sql.Types}
 */
public class SQLDataTypesHelper
{
	/**
	 * Get the name of an SQL data type
	 * @param type One of {@link java.sql.Types}
	 * @return The type name, e.g. "VARCHAR", or null if the type is not known
	 */
	public static String getSQLDataTypeString(int type)
	{
		// JDBCType.valueOf throws IllegalArgumentException for a code that matches no JDBCType;
		// that case returns null.
		try
		{
			return (JDBCType.valueOf(type).getName());
		}
		catch (IllegalArgumentException e)
		{
			return (null);
		}
	}
}
