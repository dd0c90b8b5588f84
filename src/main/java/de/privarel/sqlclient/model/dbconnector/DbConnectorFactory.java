/*
 * Maps the integer connector type constants of DbConnector to display names, icons, default ports
 * and concrete connector instances, so callers choose a database only by its type number.
 */
package de.privarel.sqlclient.model.dbconnector;

import android.content.Context;

import de.privarel.sqlclient.R;

public class DbConnectorFactory {
	/**
	 * Lists the types offered for selection: MSSQL, MySQL and PostgreSQL; TYPE_SYBASE is handled
	 * by the other methods but is not returned here.
	 */
	public static Integer[] getDbConnectorTypes() {
		return new Integer[] { DbConnector.TYPE_MSSQL,
				DbConnector.TYPE_MYSQL, DbConnector.TYPE_POSTGRESQL };
	}

	public static String getDbConnectorTypeName(Context context,
			int dbConnectorType) {
		String name = null;
		switch (dbConnectorType) {
		case DbConnector.TYPE_MSSQL:
			name = context.getResources().getString(R.string.db_connector_type_mssql);
			break;
		case DbConnector.TYPE_SYBASE:
			name = context.getResources().getString(R.string.db_connector_type_sybase);
			break;
		case DbConnector.TYPE_MYSQL:
			name = context.getResources().getString(R.string.db_connector_type_mysql);
			break;
		case DbConnector.TYPE_POSTGRESQL:
			name = context.getResources().getString(R.string.db_connector_type_postgresql);
			break;
		// An unknown type number yields null instead of a name.
		default:
			name = null;
		}
		return name;
	}

	public static int getDbConnectorTypeDrawableResourceId(Context context,
			int dbConnectorType) {
		// Starts with the MSSQL icon, which is therefore also returned for any type not matched
		// below.
		int resourceId = R.drawable.ic_db_mssql;
		switch (dbConnectorType) {
		case DbConnector.TYPE_SYBASE:
			resourceId = R.drawable.ic_db_sybase;
			break;
		case DbConnector.TYPE_MYSQL:
			resourceId = R.drawable.ic_db_mysql;
			break;
		case DbConnector.TYPE_POSTGRESQL:
			resourceId = R.drawable.ic_db_postgresql;
			break;
		default:
			break;
		}
		return resourceId;
	}

	/**
	 * Returns a new connector on each call, or null for an unknown type.
	 */
	public static DbConnector createDbConnector(int dbConnectorType) {
		DbConnector dbConnector = null;
		switch (dbConnectorType) {
		case DbConnector.TYPE_MSSQL:
			dbConnector = new MsSqlDbConnector();
			break;
		case DbConnector.TYPE_SYBASE:
			dbConnector = new SybaseDbConnector();
			break;
		case DbConnector.TYPE_MYSQL:
			dbConnector = new MySqlDbConnector();
			break;
		case DbConnector.TYPE_POSTGRESQL:
			dbConnector = new PostgreSqlConnector();
		default:

		}
		return dbConnector;
	}

	public static int getDbConnectorDefaultPort(int dbConnectorType) {
		// Stays -1 for unknown types; the connectors call this when the configured port is zero or
		// negative, so MySQL then gets 3306.
		int port = -1;
		switch (dbConnectorType) {
		case DbConnector.TYPE_MSSQL:
			port = 1433;
			break;
		case DbConnector.TYPE_SYBASE:
			port = 5000;
			break;
		case DbConnector.TYPE_MYSQL:
			port = 3306;
			break;
		case DbConnector.TYPE_POSTGRESQL:
			port = 5432;
			break;
		default:
		}
		return port;
	}

}
