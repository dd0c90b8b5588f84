/*
 * Connects to Microsoft SQL Server through the jTDS driver and supplies the server-specific parts
 * the base connector needs: the URL, the driver class, a bracket-quoted table query and the system
 * schemas.
 */
package de.privarel.sqlclient.model.dbconnector;

import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MsSqlDbConnector extends DbConnector {

	@Override
	protected String getConnectionString(DbConfiguration dbConf) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:jtds:sqlserver://").append(dbConf.getHostUrl())
				.append(":").append(dbConf.getPort() > 0 ? dbConf.getPort()
		// a non-positive port selects the default port
						: DbConnectorFactory.getDbConnectorDefaultPort(getDbConnectorType()))
				.append(dbConf.getCatalogName() != null ? (";databaseName="
						+ dbConf.getCatalogName()) : "")
				.append(dbConf.isSsl() ? ";encrypt=true"
						: "").append(";useUnicode=true;characterEncoding=UTF-8");
		return sb.toString();
	}

	@Override
	protected String getClassName() {
		return "net.sourceforge.jtds.jdbc.Driver";
	}

	@Override
	public int getDbConnectorType() {
		return DbConnector.TYPE_MSSQL;
	}

	@Override
	protected String getTableQuery(TableInfo tableInfo) {
		// Brackets let names with spaces or reserved words appear in the query, e.g.
		// [sales].[dbo].[order items]; a ] in a name is doubled.
		return "select * from [" + tableInfo.getCatalogName().replace("]", "]]") + "].["
				+ tableInfo.getSchemaName().replace("]", "]]") + "].[" + tableInfo.getName().replace("]", "]]") + "]";
	}

	@Override
	protected Set<String> getReservedSystemSchemaNames() {
		// Tables in these schemas get the type SYSTEM_TABLE in the inherited listTables.
		return new HashSet<String>(Arrays.asList("INFORMATION_SCHEMA", "sys"));
	}

	@Override
	public List<String> listCatalogs(DbConfiguration dbConf) throws DbException {
		// Only delegates, so the databases come from the inherited JDBC catalog listing.
		return super.listCatalogs(dbConf);
	}

}
