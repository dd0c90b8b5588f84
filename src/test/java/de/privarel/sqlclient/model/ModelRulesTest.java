/*
 * Checks that a DbConfiguration narrows and orders its table and view lists, and that
 * ConfigurationManager keeps connections through a save and a load. setUp readies the singleton
 * manager with the Robolectric application. It then builds a fresh configuration holding five
 * tables across catalogs a, b and c, with four type strings. Each filter or sort check calls
 * updateFilteredTableList or updateFilteredViewList first and then reads the matching getFiltered
 * list.
 */
package de.privarel.sqlclient.model;

import de.privarel.sqlclient.model.dbconnector.DbConnector;
import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;
import de.privarel.sqlclient.model.dbconnector.MySqlDbConnector;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the connection lists: filtering and sorting of tables and views, and the saved
 * configuration
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Rebuilt before every test, so the filter and catalog that one test sets never reach another.
     */
    private DbConfiguration c;

    @Before
    public void setUp() {
        // The manager gets the application before load reads any stored connections, hence this
        // order.
        ConfigurationManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        ConfigurationManager.getInstance().load();
        c = new DbConfiguration();
        c.setTableInfoList(new ArrayList<>(Arrays.asList(
                table("b", "Orders", "TABLE"), table("a", "customers", "BASE TABLE"),
                table("a", "order_view", "VIEW"), table("c", "pg_class", "SYSTEM TABLE"),
                table("c", "Archive", "TABLE"))));
    }

    /**
     * Setters return the TableInfo itself, which lets one expression build each row.
     */
    private static TableInfo table(String catalog, String name, String type) {
        return new TableInfo().setCatalogName(catalog).setName(name).setType(type);
    }

    private static List<String> names(List<TableInfo> list) {
        return values(list, TableInfo::getName);
    }

    /**
     * Keeps list order, so the assertions check order as well as membership.
     */
    private static List<String> values(List<TableInfo> list, Function<TableInfo, String> value) {
        List<String> values = new ArrayList<>();
        for (TableInfo t : list) {
            values.add(value.apply(t));
        }
        return values;
    }

    @Test
    public void filtersByTypeOtherSearchTermAndCatalog() {
        // With no filter stored yet, the table list holds the TABLE and BASE TABLE rows in input
        // order and drops the VIEW and SYSTEM TABLE ones.
        c.updateFilteredTableList(null, null);
        assertEquals(Arrays.asList("Orders", "customers", "Archive"), names(c.getFilteredTableList()));
        c.updateFilteredViewList(null, null);
        assertEquals(Arrays.asList("order_view"), names(c.getFilteredViewList()));

        // OTHER takes every type that is not listed
        c.updateFilteredTableList(new ViewTableFilterConfiguration(null, new HashSet<>(Arrays.asList("OTHER"))), null);
        // Five means every row passes, including the view and the system table.
        assertEquals(5, c.getFilteredTableList().size());

        // The copy keeps the OTHER type set and adds a search that ignores case, so the view
        // 'order_view' appears beside 'Orders'.
        c.updateFilteredTableList(new ViewTableFilterConfiguration(c.getTableFilterConfiguration()).setSearchTerm("ORDER"), null);
        assertEquals(Arrays.asList("Orders", "order_view"), names(c.getFilteredTableList()));

        // A chosen catalog narrows both lists; an empty choice shows all
        c.setCatalogName("a");
        // The stored filter is changed in place: its search is cleared but OTHER stays, which is
        // why the view still lands in the table list.
        c.updateFilteredTableList(c.getTableFilterConfiguration().setSearchTerm(null), null);
        c.updateFilteredViewList(null, null);
        assertEquals(Arrays.asList("customers", "order_view"), names(c.getFilteredTableList()));
        assertEquals(Arrays.asList("order_view"), names(c.getFilteredViewList()));
        c.setCatalogName(" ");
        // A blank catalog counts as none. The null filter reuses the stored OTHER filter, giving
        // five rows instead of the three seen at the start.
        c.updateFilteredTableList(null, null);
        assertEquals(5, c.getFilteredTableList().size());
    }

    @Test
    public void sortsByNameCatalogAndTypeBothWays() {
        // The null filter is the default one, so only the three plain tables are sorted, with
        // 'Archive' before 'customers' and 'Orders' regardless of case.
        c.updateFilteredTableList(null, new ViewTableSortConfiguration(101, 201));
        assertEquals(Arrays.asList("Archive", "customers", "Orders"), names(c.getFilteredTableList()));
        // Changing only the second value reverses the order.
        c.updateFilteredTableList(null, new ViewTableSortConfiguration(101, 202));
        assertEquals(Arrays.asList("Orders", "customers", "Archive"), names(c.getFilteredTableList()));
        // Here the rows come out by catalog, from c down to a.
        c.updateFilteredTableList(null, new ViewTableSortConfiguration(102, 202));
        assertEquals(Arrays.asList("Archive", "Orders", "customers"), names(c.getFilteredTableList()));
        c.updateFilteredTableList(new ViewTableFilterConfiguration(null, new HashSet<>(Arrays.asList("OTHER"))),
                new ViewTableSortConfiguration(103, 201));
        // Across all five rows the BASE TABLE row leads and the VIEW row ends, as the type strings
        // fall in alphabetical order.
        assertEquals("customers", c.getFilteredTableList().get(0).getName());
        assertEquals("order_view", c.getFilteredTableList().get(4).getName());
        // The null filter keeps the OTHER set from the call above, so the catalogs of all five
        // rows are listed.
        c.updateFilteredTableList(null, new ViewTableSortConfiguration(102, 201));
        assertEquals(Arrays.asList("a", "a", "b", "c", "c"), values(c.getFilteredTableList(), TableInfo::getCatalogName));
    }

    @Test
    public void savesAndLoadsConnectionsWithQueriesButNoUnsavedPassword() {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        c.setDbConnector(DbConnectorFactory.createDbConnector(DbConnector.TYPE_MYSQL));
        c.setHostUrl("db");
        c.setPassword("secret");
        // With saving off, the password should be left out when written but kept in memory, as
        // checked right after save.
        c.setSavePassword(false);
        QueryConfiguration query = new QueryConfiguration();
        query.setName("all");
        query.setQuery("select 1");
        query.setLastExecution(new DateTime(2026, 1, 2, 3, 4));
        c.getQueryConfigurationList().add(query);
        // A query without a last execution, expected to load back with null there.
        c.getQueryConfigurationList().add(new QueryConfiguration());
        // Left with the default save setting, its password is expected to survive the round trip.
        DbConfiguration kept = new DbConfiguration();
        kept.setDbConnector(DbConnectorFactory.createDbConnector(DbConnector.TYPE_POSTGRESQL));
        kept.setPassword("kept");
        manager.addDbConfiguration(c);
        manager.addDbConfiguration(kept);
        manager.save();
        assertEquals("secret", c.getPassword());

        manager.load();
        // Indexes 0 and 1 follow the order of the addDbConfiguration calls.
        DbConfiguration loaded = manager.getDbConfiguration(0);
        // The connector comes back as the matching class, not just as a type value.
        assertTrue(loaded.getDbConnector() instanceof MySqlDbConnector);
        assertEquals("db", loaded.getHostUrl());
        assertNull(loaded.getPassword());
        assertEquals("kept", manager.getDbConfiguration(1).getPassword());
        assertEquals(DbConnector.TYPE_POSTGRESQL, manager.getDbConfiguration(1).getDbConnector().getDbConnectorType());
        QueryConfiguration loadedQuery = loaded.getQueryConfiguration(0);
        assertEquals("select 1", loadedQuery.getQuery());
        // isEqual compares instants, so a different time zone after loading would still pass.
        assertTrue(query.getLastExecution().isEqual(loadedQuery.getLastExecution()));
        assertTrue(query.getCreated().isEqual(loadedQuery.getCreated()));
        assertNull(loaded.getQueryConfiguration(1).getLastExecution());
    }
}
