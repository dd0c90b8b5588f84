/*
 * Connects to MySQL through the Drizzle JDBC driver. It lists databases as JDBC schemas rather
 * than catalogs and stores each schema name as the catalog name of a TableInfo, which
 * getTableQuery then uses as the qualifier.
 */
package de.privarel.sqlclient.model.dbconnector;

import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MySqlDbConnector extends DbConnector {

	@Override
	protected String getConnectionString(DbConfiguration dbConf) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:mysql:thin://")
				.append(dbConf.getHostUrl())
				.append(":")
				.append(dbConf.getPort() > 0 ? dbConf.getPort()
				// a non-positive port selects the default port
						: DbConnectorFactory.getDbConnectorDefaultPort(getDbConnectorType()))
				.append("/" + (dbConf.getCatalogName() != null ? dbConf
						.getCatalogName() : ""));
		return sb.toString();
	}

	@Override
	protected String getClassName() {
		return "org.drizzle.jdbc.DrizzleDriver";
	}

	@Override
	public int getDbConnectorType() {
		return DbConnector.TYPE_MYSQL;
	}

	@Override
	protected String getTableQuery(TableInfo tableInfo) {
		// Joins the catalog and table names, e.g. select * from shop.orders.
		return "select * from " + tableInfo.getCatalogName() + "."
				+ tableInfo.getName();
	}

	@Override
	protected Set<String> getReservedSystemSchemaNames() {
		// Empty, so listTables never marks a table as SYSTEM_TABLE.
		return new HashSet<String>();
	}

	@Override
	public List<String> listCatalogs(DbConfiguration dbConf) throws DbException {
		ArrayList<String> catalogNameList = new ArrayList<String>();
		Connection con = openConnection(dbConf);
		try {
			DatabaseMetaData metaData = con.getMetaData();
			if (metaData != null) {
				// Uses getSchemas instead of getCatalogs; its first column holds the schema name,
				// which is returned as the database name.
				ResultSet rs = metaData.getSchemas();
				while (rs.next()) {
					catalogNameList.add(rs.getString(1));
				}
				rs.close();
				con.close();
			} else {
				catalogNameList = null;
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
			}
		}
		return catalogNameList;
	}

	@Override
	public List<TableInfo> listTables(DbConfiguration dbConf,
			Set<String> dataTypeSet) throws DbException {
		List<String> catalogList = listCatalogs(dbConf);
		Connection con = openConnection(dbConf);
		List<TableInfo> tableList = new ArrayList<TableInfo>();
		Set<String> reservedSystemSchemaNames = getReservedSystemSchemaNames();
		dataTypeSet.clear();
		// Unlike the inherited version, the first SQLException ends the whole listing, and no
		// partial list is returned.
		try {
			for (String catalog : catalogList) {
				// Each name from listCatalogs is passed as the schema pattern with a null catalog,
				// matching how listCatalogs reads them.
				ResultSet rs = con.getMetaData().getTables(null, catalog, null,
						null);
				while (rs.next()) {
					// Column 2 is the schema, stored as the catalog name; column 3 is the table
					// name, column 4 its type and column 5 its remarks.
					tableList.add(new TableInfo()
							.setCatalogName(rs.getString(2))
							.setName(rs.getString(3))
							.setType(
									reservedSystemSchemaNames.contains(rs
											.getString(2)) ? "SYSTEM_TABLE" : rs
											.getString(4))
							.setComment(rs.getString(5)));
					dataTypeSet.add(rs.getString(4));
				}
				rs.close();
			}
			con.close();
			return tableList;
		} catch (SQLException e) {
			throw new DbException(e.getMessage());
		} finally {
			try {
				// Also runs after an exception; closing a connection that is already closed is a
				// no-op in JDBC.
				con.close();
			} catch (SQLException e) {
			}
		}
	}

}
