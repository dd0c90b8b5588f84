/*
 * Drives DbDetailActivity under Robolectric as a user would. Each test saves connections with
 * saved(), opens the first one from the main list, then works the SQL, tables and views tabs
 * through list rows, context menus, toolbar search and the sort and filter dialogs. Assertions
 * check both the adapters and the ConfigurationManager singleton that the screens edit. The tables
 * and views tests first run real SQL through the connector, so they need the PostgreSQL server
 * that TestSupport points at. They wait with tab() or waitFor() for the background loads to fill
 * the lists.
 */
package de.privarel.sqlclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.QueryConfiguration;
import de.privarel.sqlclient.model.TableInfo;
import de.privarel.sqlclient.model.dbconnector.DbConnector;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SQL, tables and views tabs of a connection, opened from MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class DbDetailActivityTest extends TestSupport {

    /**
     * Passing FEATURE_CONTEXT_MENU makes the activity handle the item as if it came from a long
     * press; contextItem() supplies AdapterContextMenuInfo with the row as both position and id.
     */
    private static void contextMenu(DbDetailActivity detail, int id, int row) {
        detail.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(id, row));
    }

    /**
     * Counts from the singleton rather than the adapter, so it shows what the screen stored.
     */
    private static int queries(int connection) {
        return ConfigurationManager.getInstance().getDbConfiguration(connection).getQueryConfigurationList().size();
    }

    @Test
    public void listsAddsDeletesSharesCopiesAndMovesQueries() throws Exception {
        // The PostgreSQL connection gets one query before saving; the MySQL one at index 1 is the
        // target of the copy and move below.
        DbConfiguration pg = config(DbConnector.TYPE_POSTGRESQL);
        QueryConfiguration query = new QueryConfiguration();
        query.setQuery("select 1");
        pg.getQueryConfigurationList().add(query);
        saved(pg, config(DbConnector.TYPE_MYSQL));
        DbDetailActivity detail = openConnection();
        // saved() cleared the in-memory list, so the instance the screen uses is fetched again
        // from the manager; the identity checks of the copy and move compare against it.
        query = ConfigurationManager.getInstance().getDbConfiguration(0).getQueryConfiguration(0);
        assertEquals("pg", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        ListView list = detail.findViewById(R.id.dbDetailSqlListView);
        assertEquals("select 1", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.dbDetailSqlContentQueryTextView)).getText().toString());

        // The FAB adds an empty query behind "select 1" and opens it at position 1, which is why
        // the SQL list then holds 2 rows.
        detail.findViewById(R.id.dbDetailSqlFab).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewActivity.VIEW_TYPE_QUERY, opened.getIntExtra(ViewActivity.VIEW_TYPE, 0));
        assertEquals(1, opened.getIntExtra(ViewActivity.VIEW_CONFIGURATION_POSITION, 0));
        assertEquals(2, list.getAdapter().getCount());

        // Deleting row 1 shrinks the list at once; idle() lets the Snackbar appear so its undo
        // action can be clicked, which brings the count back to 2.
        contextMenu(detail, R.id.menu_item_context_db_sql_item_delete, 1);
        assertEquals(1, list.getAdapter().getCount());
        idle();
        detail.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Sharing starts a chooser, and the query text sits in the Intent wrapped as its
        // EXTRA_INTENT.
        contextMenu(detail, R.id.menu_item_context_db_sql_item_share, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals("select 1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The dialog lists the connections; item 1 is the MySQL one. Connection 0 keeps both its
        // queries, and the copy has the same text but is a separate object.
        contextMenu(detail, R.id.menu_item_context_db_sql_item_copy, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        assertEquals(2, queries(0));
        assertEquals("select 1", ConfigurationManager.getInstance().getDbConfiguration(1).getQueryConfiguration(0).getQuery());
        assertTrue(ConfigurationManager.getInstance().getDbConfiguration(1).getQueryConfiguration(0) != query);

        // Moving removes row 0 from connection 0 and appends the very same object behind the copy,
        // at index 1.
        contextMenu(detail, R.id.menu_item_context_db_sql_item_move, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        assertEquals(1, queries(0));
        assertEquals(query, ConfigurationManager.getInstance().getDbConfiguration(1).getQueryConfiguration(1));
    }

    /**
     * The filtered lists in the model are what the tabs display after search, sort and filter.
     */
    private static List<TableInfo> shown(boolean tables) {
        DbConfiguration c = ConfigurationManager.getInstance().getDbConfiguration(0);
        return tables ? c.getFilteredTableList() : c.getFilteredViewList();
    }

    /** Sorts by the given row of the sort dialog, descending */
    private static void sortDescending(DbDetailActivity detail, int row) {
        shadowOf(detail).clickMenuItem(R.id.menu_item_db_detail_tables_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selecting a row of the single-choice list only picks the key; the positive button
        // applies it, and idle() lets the reordered list reach the adapter.
        dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a row and checks that it opens its data in ViewActivity */
    private static void assertOpens(DbDetailActivity detail, RecyclerView list, int row, int viewType) {
        // The position extra defaults to -1, so a missing extra fails even for row 0.
        clickRow(list, row);
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(viewType, opened.getIntExtra(ViewActivity.VIEW_TYPE, 0));
        assertEquals(row, opened.getIntExtra(ViewActivity.VIEW_CONFIGURATION_POSITION, -1));
    }

    /** Filters by the catalog and, where the dialog offers them, the table types too */
    private static void filter(DbDetailActivity detail, String catalog, String... types) {
        shadowOf(detail).clickMenuItem(R.id.menu_item_db_detail_tables_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        check(dialog, R.id.db_detail_filter_dialog_catalog_listView, R.id.db_detail_filter_dialog_catalog_list_checkBox, catalog);
        // Only the tables test passes types; the views test filters by catalog alone.
        if (types.length > 0) {
            check(dialog, R.id.db_detail_filter_dialog_type_listView, R.id.db_detail_filter_dialog_types_list_checkBox, types);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Checks the named rows of a list of the filter dialog */
    private static void check(AlertDialog dialog, int listId, int checkBoxId, String... names) {
        // Rows are matched by the adapter item, the catalog or type name, with equals. Names that
        // no row carries are skipped without failing, and a name on several rows checks each of
        // them.
        ListView list = dialog.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (String name : names) {
                if (name.equals(adapter.getItem(i))) {
                    ((CheckBox) adapter.getView(i, null, list).findViewById(checkBoxId)).setChecked(true);
                }
            }
        }
    }

    @Test
    public void listsReloadsSearchesSortsFiltersAndOpensTables() throws Exception {
        DbConfiguration pg = config(DbConnector.TYPE_POSTGRESQL);
        // createItems() drops zeta and extra, so after zeta is created the tables tab (index 1)
        // shows exactly items and zeta.
        createItems(pg);
        sql(pg, "create table zeta (z int)");
        saved(pg);
        DbDetailActivity detail = openConnection();
        RecyclerView list = tab(detail, 1, 2);

        // extra is created after the first load; with the tables tab shown, the FAB reloads the
        // list, and waitFor polls until the background load shows 3 rows.
        sql(pg, "create table extra (e int)");
        detail.findViewById(R.id.dbDetailSqlFab).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        SearchView search = (SearchView) ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_item_db_detail_tables_search).getActionView();
        // "ZET" in upper case still finds zeta. Submitting the query filters the list; clearing
        // the text and closing the search view restores all 3 rows.
        search.setQuery("ZET", true);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(3, list.getAdapter().getItemCount());

        // Descending by name gives zeta, items, extra, so the first and last positions are
        // checked.
        sortDescending(detail, 0);
        assertEquals("zeta", shown(true).get(0).getName());
        assertEquals("extra", shown(true).get(2).getName());

        // After the sort, row 0 is zeta, and it opens as a table at position 0.
        assertOpens(detail, list, 0, ViewActivity.VIEW_TYPE_TABLE);

        // Choosing pg_catalog with SYSTEM TABLE replaces the user tables. More than 10 rows
        // remain, and every one must carry both values.
        filter(detail, "pg_catalog", "SYSTEM TABLE");
        assertTrue(list.getAdapter().getItemCount() > 10);
        for (TableInfo t : shown(true)) {
            assertEquals("pg_catalog SYSTEM TABLE", t.getCatalogName() + " " + t.getType());
        }
    }

    @Test
    public void listsReloadsSortsFiltersAndOpensViews() throws Exception {
        DbConfiguration pg = config(DbConnector.TYPE_POSTGRESQL);
        // The views tab (index 2) starts with item_view and zeta_view.
        createItems(pg);
        sql(pg, "create view zeta_view as select 1 as one");
        saved(pg);
        DbDetailActivity detail = openConnection();
        tab(detail, 2, 2);
        DateTime loaded = ConfigurationManager.getInstance().getDbConfiguration(0).getLastTableInfoUpdate();

        // Shown again within the hour, the tab keeps its list
        sql(pg, "create view extra_view as select 2 as two");
        ((ViewPager) detail.findViewById(R.id.dbDetailViewPager)).setCurrentItem(0);
        // Moving to tab 0 and back lets the views tab be shown again. The one-second sleep makes
        // sure a reload would have stored a later timestamp, so an equal value proves none took
        // place and the new view stays hidden.
        idle();
        tab(detail, 2, 2);
        Thread.sleep(1000);
        idle();
        assertEquals(loaded, ConfigurationManager.getInstance().getDbConfiguration(0).getLastTableInfoUpdate());
        // The FAB reloads despite the cached list, so extra_view now appears as the third row.
        detail.findViewById(R.id.dbDetailSqlFab).performClick();
        RecyclerView list = tab(detail, 2, 3);

        // Descending by name gives zeta_view, item_view, extra_view.
        sortDescending(detail, 0);
        assertEquals("zeta_view", shown(false).get(0).getName());
        assertEquals("extra_view", shown(false).get(2).getName());

        // Row 2 is extra_view after the sort, and it opens as a view.
        assertOpens(detail, list, 2, ViewActivity.VIEW_TYPE_VIEW);

        // With pg_catalog alone as the filter, the views list ends up empty.
        filter(detail, "pg_catalog");
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
