/*
 * Connects to Sybase through the jTDS driver. Its URL carries the host, the port, an optional
 * catalog segment and, after semicolons, the user and password from the DbConfiguration.
 */
package de.privarel.sqlclient.model.dbconnector;

import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.TableInfo;

import java.util.HashSet;
import java.util.Set;

public class SybaseDbConnector extends DbConnector {

    @Override
    protected String getConnectionString(DbConfiguration dbConfiguration) {
        StringBuilder builder = new StringBuilder();
        builder.append("jdbc:jtds:sybase://").
                append(dbConfiguration.getHostUrl()).
                append(":" + (dbConfiguration.getPort() > 0 ? dbConfiguration.getPort() : DbConnectorFactory.getDbConnectorDefaultPort(this.getDbConnectorType()))).
                append(dbConfiguration.getCatalogName() != null ? "/" + dbConfiguration.getCatalogName() : "").
                append(";user=" + dbConfiguration.getUser() + ";").
                append("password=" + dbConfiguration.getPassword());
        return builder.toString();
    }

    @Override
    protected String getClassName() {
        return "net.sourceforge.jtds.jdbc.Driver";
    }

    @Override
    public int getDbConnectorType() {
        return DbConnector.TYPE_SYBASE;
    }

    @Override
    protected String getTableQuery(TableInfo tableInfo) {
        // Uses a three-part name: catalog "c", schema "dbo" and table "t" give "select * from
        // c.dbo.t".
        return "select * from " + tableInfo.getCatalogName() + "." + tableInfo.getSchemaName() + "." + tableInfo.getName();
    }

    @Override
    protected Set<String> getReservedSystemSchemaNames() {
        return new HashSet<>();
    }

}
