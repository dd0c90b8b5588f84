/*
 * Checks that the MSSQL and Sybase connectors build jTDS URLs that the jTDS driver accepts, and
 * that they turn a TableInfo into a select statement. Each test takes its configuration from the
 * helper and then calls accepted, which has the driver judge the URL without opening a connection.
 */
package de.privarel.sqlclient.model.dbconnector;

import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.TableInfo;

import org.junit.Test;

import java.sql.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MSSQL and Sybase connectors build jTDS URLs and table queries (no such server here)
 */
public class JtdsConnectorsTest {

    @Test
    public void msSqlUrlAndTableQuery() throws Exception {
        MsSqlDbConnector connector = new MsSqlDbConnector();
        // Port 0 from the helper yields the connector's default port, 1433 here and 5000 for
        // Sybase.
        DbConfiguration c = configuration(connector);
        assertEquals("jdbc:jtds:sqlserver://db.example:1433;databaseName=sales;useUnicode=true;characterEncoding=UTF-8",
                accepted(connector, c));
        // An explicit port replaces the default, and SSL inserts encrypt=true before the encoding
        // settings.
        c.setPort(1500);
        c.setSsl(true);
        assertEquals("jdbc:jtds:sqlserver://db.example:1500;databaseName=sales;encrypt=true;useUnicode=true;characterEncoding=UTF-8",
                accepted(connector, c));
        // Each name part is bracketed, so the space in 'order items' stays inside one identifier.
        assertEquals("select * from [sales].[dbo].[order items]", connector.getTableQuery(
                new TableInfo().setCatalogName("sales").setSchemaName("dbo").setName("order items")));
    }

    @Test
    public void sybaseUrlAndTableQuery() throws Exception {
        SybaseDbConnector connector = new SybaseDbConnector();
        DbConfiguration c = configuration(connector);
        // Unlike the MSSQL form, the catalog follows a slash and the user and password are written
        // into the URL.
        assertEquals("jdbc:jtds:sybase://db.example:5000/sales;user=u;password=p", accepted(connector, c));
        // Parts are joined with dots and left unquoted.
        assertEquals("select * from sales.dbo.orders", connector.getTableQuery(
                new TableInfo().setCatalogName("sales").setSchemaName("dbo").setName("orders")));
    }

    private static DbConfiguration configuration(DbConnector connector) {
        DbConfiguration c = new DbConfiguration();
        c.setDbConnector(connector);
        c.setHostUrl("db.example");
        c.setPort(0);
        c.setCatalogName("sales");
        c.setUser("u");
        c.setPassword("p");
        return c;
    }

    /** The connector's URL, checked to be one that its driver takes */
    private static String accepted(DbConnector connector, DbConfiguration c) throws Exception {
        String url = connector.getConnectionString(c);
        // The driver class is loaded by name and built through its no-argument constructor;
        // acceptsURL only judges the URL, so no server is needed.
        assertTrue(((Driver) Class.forName(connector.getClassName()).newInstance()).acceptsURL(url));
        return url;
    }
}
