/*
 * Runs the same scenario against both server types through check. After createItems, the test
 * expects an items table and an item_view, and checks the catalog, table and type listings, the
 * HTML of a query, an update count and a table dump. It then checks that a failing query leaves
 * the open-session count unchanged, and that port 1 makes listing fail.
 */
package de.privarel.sqlclient;

import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;
import de.privarel.sqlclient.model.dbconnector.DbConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The connectors against the real PostgreSQL and MariaDB servers of this machine
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsTest extends TestSupport {

    @Test
    public void postgreSqlListsRunsAndFails() throws Exception {
        // Expected values differ per server: PostgreSQL reports the public catalog with type
        // TABLE, MariaDB the sqlclient catalog with BASE TABLE.
        check(config(DbConnector.TYPE_POSTGRESQL), "public", "TABLE",
                "select count(*) from pg_stat_activity where usename = 'sqlclient'");
    }

    @Test
    public void mariaDbListsRunsAndFails() throws Exception {
        check(config(DbConnector.TYPE_MYSQL), "sqlclient", "BASE TABLE",
                "select count(*) from information_schema.processlist where user = 'sqlclient'");
    }

    /** sessions counts the open connections of the test user */
    private void check(DbConfiguration c, String catalog, String tableType, String sessions) throws Exception {
        createItems(c);
        assertTrue(c.getDbConnector().listCatalogs(c).contains(catalog));

        // The set starts empty; listTables fills it with the types it saw, which the assertion
        // below checks.
        Set<String> types = new HashSet<>();
        List<TableInfo> tables = c.getDbConnector().listTables(c, types);
        TableInfo table = find(tables, "items");
        TableInfo view = find(tables, "item_view");
        assertEquals(catalog, table.getCatalogName());
        assertEquals(tableType, table.getType());
        assertEquals("VIEW", view.getType());
        assertTrue(types.contains(tableType) && types.contains("VIEW"));
        assertTrue(c.getDbConnector().listTableTypes(c).containsAll(Arrays.asList(tableType, "VIEW")));

        // Each row starts with an extra cell, equal to the id in these rows; < and quotes are
        // HTML-escaped, and a null note gives an empty cell.
        String html = sql(c, "select id, name, note from items order by id");
        assertTrue(html.contains("<td>1</td><td>1</td><td>a&lt;b</td><td>x,y</td>"));
        assertTrue(html.contains("<td>2</td><td>2</td><td>say &quot;hi&quot;</td><td></td>"));
        // Rows with id 2 and 3 match, so two rows are changed.
        assertTrue(sql(c, "update items set note = 'n' where id > 1").contains("2 rows affected"));
        // The table dump must keep the newline inside a value and show the note written by the
        // update.
        assertTrue(c.getDbConnector().queryTableForHtml(c, table, RuntimeEnvironment.getApplication(), task())
                .contains("<td>3</td><td>3</td><td>two\nlines</td><td>n</td>"));

        String open = sql(c, sessions);
        try {
            sql(c, "select * from missing_table");
            fail();
        } catch (DbException expected) {
            assertTrue(expected.getMessage().contains("missing_table"));
        }
        // The session count must be the same after the error, so a failing query must not leave a
        // connection open.
        assertEquals(open, sql(c, sessions));
        // Nothing is expected to listen on port 1, so listing catalogs must throw a DbException.
        c.setPort(1);
        try {
            c.getDbConnector().listCatalogs(c);
            fail();
        } catch (DbException expected) {
        }
    }

    private static TableInfo find(List<TableInfo> tables, String name) {
        for (TableInfo t : tables) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        // A missing entry fails the test with its name in the message.
        throw new AssertionError(name + " not listed");
    }
}
