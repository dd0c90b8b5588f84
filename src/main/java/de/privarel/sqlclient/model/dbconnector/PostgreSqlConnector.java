/*
 * Connects the SQL client to PostgreSQL through JDBC by supplying the driver class, a URL built
 * from a DbConfiguration and a select statement for a table. listCatalogs and listTables read
 * database metadata over connections from openConnection and close each connection before they
 * return. listTables stores the JDBC schema column as each TableInfo's catalog name, and
 * getTableQuery later uses that name to qualify the table.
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

public class PostgreSqlConnector extends DbConnector {

    @Override
    protected String getConnectionString(DbConfiguration dbConfiguration) {
        StringBuilder builder = new StringBuilder();
        builder.append("jdbc:postgresql://").
                append(dbConfiguration.getHostUrl()).
                append(":" + (dbConfiguration.getPort() > 0 ? dbConfiguration.getPort() : DbConnectorFactory.getDbConnectorDefaultPort(this.getDbConnectorType()))).
                append("/" + (dbConfiguration.getOptionalParameters() != null ? dbConfiguration.getOptionalParameters() :""));
        return builder.toString();
    }

    @Override
    protected String getClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    public int getDbConnectorType() {
        return DbConnector.TYPE_POSTGRESQL;
    }

    @Override
    protected String getTableQuery(TableInfo tableInfo) {
        return "select * from " + tableInfo.getCatalogName() + "." + tableInfo.getName();
    }

    @Override
    protected Set<String> getReservedSystemSchemaNames() {
        return new HashSet<>();
    }

    @Override
    public List<String> listCatalogs(DbConfiguration dbConfiguration) throws DbException {
        List<String> catalogNameList = new ArrayList<>();
        Connection con = openConnection(dbConfiguration);

        try {
            DatabaseMetaData meta = con.getMetaData();
            if (meta != null) {

                ResultSet rs = meta.getSchemas();

                while (rs.next()) {
                    catalogNameList.add(rs.getString(1));
                }

                // Close ResultSet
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
    public List<TableInfo> listTables(DbConfiguration dbConfiguration, Set<String> dataTypeSet) throws DbException {
        DbException dbException = null;
        // The returned list is discarded. A DbException thrown here ends the method before the
        // second connection is opened.
        listCatalogs(dbConfiguration);
        Connection con = openConnection(dbConfiguration);
        List<TableInfo> tableList = new ArrayList<>();
        Set<String> reservedSystemSchemaNames = getReservedSystemSchemaNames();

        dataTypeSet.clear();

        ResultSet rs = null;

        try {
            rs = con.getMetaData().getTables(null, null, null, null);
            while (rs.next()) {
                tableList.add(
                        new TableInfo().
                                setCatalogName(rs.getString(2)).
                                setName(rs.getString(3)).
                                setType(reservedSystemSchemaNames.contains(rs.getString(2)) ? "SYSTEM_TABLE" : rs.getString(4)).
                                setComment(rs.getString(5))
                );

                if (rs.getString(4) != null) {
                    dataTypeSet.add(rs.getString(4));
                }
            }


        } catch (SQLException e) {
            dbException = new DbException(e.getMessage());
            // A connection failure is thrown at once. Any other error is kept so that rows already
            // read can still be returned.
            if (e.getMessage().contains("failed to connect")) {
                try {
                    con.close();
                } catch (SQLException closeException) {
                }
                throw dbException;
            }

        }
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {}
        }
        try {
            con.close();
        } catch (SQLException e) {
        }


        // The error is reported only when no rows were read, so a scan that breaks off returns its
        // partial list.
        if (tableList.size() == 0 && dbException != null) {
            throw dbException;
        }
        return tableList;
    }
}
