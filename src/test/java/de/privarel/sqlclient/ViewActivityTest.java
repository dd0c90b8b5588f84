/*
 * Tests ViewActivity under Robolectric against the PostgreSQL server TestSupport configures:
 * running, naming, sharing and deleting queries, undo and redo history, table and view data, and
 * the CSV export into a zip file. Each test saves one connection with the items and zeta tables
 * and opens it through MainActivity and DbDetailActivity, which the detail field keeps. Queries
 * open from the SQL list, and tables and views from their tabs. Results are read from the HTML
 * that the pages hand to their WebView, and the looper is polled with waitFor until the background
 * queries have delivered it. Export checks read export.zip from external storage.
 */
package de.privarel.sqlclient;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.QueryConfiguration;
import de.privarel.sqlclient.model.dbconnector.DbConnector;
import de.privarel.sqlclient.views.FileDialog;
import de.privarel.sqlclient.views.MaterialDesignDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The query screen, table and view data and the export, opened from MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest extends TestSupport {
    /**
     * Set by openConnectionWith() and replaced when a test opens another connection; openQuery()
     * and openData() start their screens from it.
     */
    private DbDetailActivity detail;

    /** Saves a PostgreSQL connection with the given queries and opens it from the main list */
    private DbDetailActivity openConnectionWith(String... queries) throws Exception {
        // Besides items and item_view, zeta gets one row holding 7. Queries are appended in the
        // given order, so their list positions match the arguments.
        DbConfiguration pg = config(DbConnector.TYPE_POSTGRESQL);
        createItems(pg);
        sql(pg, "create table zeta (z int)", "insert into zeta values (7)");
        for (String query : queries) {
            QueryConfiguration q = new QueryConfiguration();
            q.setQuery(query);
            pg.getQueryConfigurationList().add(q);
        }
        saved(pg);
        detail = openConnection();
        return detail;
    }

    private ViewActivity openQuery(int position) throws Exception {
        ((ListView) detail.findViewById(R.id.dbDetailSqlListView)).performItemClick(null, position, position);
        return (ViewActivity) startNext(detail);
    }

    /** Opens a row of the tables (tab 1) or views (tab 2) tab, which lists the given number of rows */
    private ViewActivity openData(int tab, int rows, int row) throws Exception {
        // tab() waits until the list holds the given rows, and clickRow() lays out the
        // RecyclerView so the row's view holder exists before the tap.
        RecyclerView list = tab(detail, tab, rows);
        clickRow(list, row);
        return (ViewActivity) startNext(detail);
    }

    /** The view of the pager's page for the given position */
    private static View page(ViewActivity view, int position) {
        // The pages are child fragments of the container fragment. Query pages carry their
        // position under "queryConfigurationPosition", table pages under "tablePosition"; null
        // comes back when no page for that position has been created.
        Fragment list = view.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        for (Fragment f : list.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt(f instanceof ViewSqlFragment ? "queryConfigurationPosition" : "tablePosition") == position) {
                return f.getView();
            }
        }
        return null;
    }

    /** Waits for the HTML, sent to the web view as base64, to hold the expected text */
    private static String loaded(View page, int id, String expected) throws Exception {
        WebView web = page.findViewById(id);
        // The WebView shadow records the last loadData call; polling until it holds the expected
        // text covers the background query.
        waitFor(() -> shadowOf(web).getLastLoadData() != null && html(web).contains(expected));
        return html(web);
    }

    private static String html(WebView web) {
        return new String(Base64.getDecoder().decode(shadowOf(web).getLastLoadData().data), StandardCharsets.UTF_8);
    }

    private static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void runsNamesSwipesDeletesAndSharesQueries() throws Exception {
        // "select" at 0 to 6 is highlighted by one ForegroundColorSpan, while "id" at 7 to 9 has
        // none.
        openConnectionWith("select id, name from items order by id", "select 2");
        ViewActivity view = openQuery(0);
        assertEquals("Query", title(view));
        View page = page(view, 0);
        EditText editor = page.findViewById(R.id.view_query_editText);
        assertEquals(1, editor.getText().getSpans(0, 6, ForegroundColorSpan.class).length);
        assertEquals(0, editor.getText().getSpans(7, 9, ForegroundColorSpan.class).length);

        // The HTML escapes "<" as &lt;. Running opens the result drawer taller than 136 dp and
        // stores the query's last execution time.
        view.findViewById(R.id.view_query_sql_fab).performClick();
        assertTrue(loaded(page, R.id.view_query_web_view, "<td>a&lt;b</td>").contains("<td>3</td><td>3</td>"));
        MaterialDesignDrawer drawer = page.findViewById(R.id.view_query_drawer);
        assertTrue(drawer.isDrawerOpen());
        assertTrue(drawer.getLayoutParams().height > Helper.convertDpToPixels(136));
        assertTrue(ConfigurationManager.getInstance().getDbConfiguration(0).getQueryConfiguration(0).getLastExecution() != null);

        // IME_ACTION_GO runs the edited text as well. The update matches ids 1 and 2, hence "2
        // rows affected". The next query shows that % and # reach the page unchanged.
        editor.setText("update items set note = 'n' where id < 3");
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        loaded(page, R.id.view_query_web_view, "2 rows affected");
        editor.setText("select '100% #1' as p");
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        loaded(page, R.id.view_query_web_view, "<td>100% #1</td>");

        // The load menu runs the editor's text; the error dialog's message names the missing
        // table.
        editor.setText("select * from nope");
        shadowOf(view).clickMenuItem(R.id.menu_item_query_load);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("nope"));

        // The name entered in the tag dialog becomes the toolbar title.
        shadowOf(view).clickMenuItem(R.id.menu_item_query_name_tag);
        android.app.AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.dbDetailSqlNameEditText)).setText("Items");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Items", title(view));

        ((ViewPager) view.findViewById(R.id.viewSqlListViewPager)).setCurrentItem(1);
        idle();
        assertEquals("Query", title(view));
        shadowOf(view).clickMenuItem(R.id.menu_item_query_share);
        assertEquals("select 2", ((Intent) shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        // Delete removes the query of the current page at once; the Snackbar's undo restores it at
        // index 1.
        shadowOf(view).clickMenuItem(R.id.menu_item_query_delete);
        assertEquals(1, ConfigurationManager.getInstance().getDbConfiguration(0).getQueryConfigurationList().size());
        idle();
        view.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("select 2", ConfigurationManager.getInstance().getDbConfiguration(0).getQueryConfiguration(1).getQuery());
    }

    @Test
    public void undoAndRedoSurviveRecreation() throws Exception {
        openConnectionWith("select 1");
        ViewActivity view = openQuery(0);
        EditText editor = page(view, 0).findViewById(R.id.view_query_editText);
        // Two appends make two undo steps: undo takes back only " -- note", and redo after the
        // second undo returns " as one".
        editor.getText().append(" as one");
        editor.getText().append(" -- note");
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        assertEquals("select 1 as one", editor.getText().toString());
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        shadowOf(view).clickMenuItem(R.id.menu_item_query_redo);
        assertEquals("select 1 as one", editor.getText().toString());

        // Text and history both survive recreation. Redo brings back " -- note"; two undos reach
        // "select 1", and a further undo at the start of the history changes nothing.
        view = recreate(view);
        editor = page(view, 0).findViewById(R.id.view_query_editText);
        assertEquals("select 1 as one", editor.getText().toString());
        shadowOf(view).clickMenuItem(R.id.menu_item_query_redo);
        assertEquals("select 1 as one -- note", editor.getText().toString());
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        assertEquals("select 1", editor.getText().toString());
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        assertEquals("select 1", editor.getText().toString());

        // Another connection's query at the same position and with the same text has no history
        QueryConfiguration same = new QueryConfiguration();
        // The MySQL connection is saved at index 1 with the same text at query position 0, then
        // opened from main row 1.
        same.setQuery("select 1 as one");
        DbConfiguration other = config(DbConnector.TYPE_MYSQL);
        other.getQueryConfigurationList().add(same);
        ConfigurationManager.getInstance().addDbConfiguration(other);
        ConfigurationManager.getInstance().save();
        MainActivity main = start(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 1, 1);
        detail = (DbDetailActivity) startNext(main);
        view = openQuery(0);
        // Undo on that query keeps its text, so the history of the first connection's query does
        // not carry over.
        shadowOf(view).clickMenuItem(R.id.menu_item_query_undo);
        assertEquals("select 1 as one", ((EditText) page(view, 0).findViewById(R.id.view_query_editText)).getText().toString());
    }

    @Test
    public void showsRefreshesAndSwipesTableAndViewData() throws Exception {
        openConnectionWith();
        // The tables tab lists items and zeta, and row 0 opens items.
        ViewActivity table = openData(1, 2, 0);
        assertEquals("items", title(table));
        View page = page(table, 0);
        // A line break inside a value stays literal in the cell.
        assertTrue(loaded(page, R.id.view_table_web_view, "<td>two\nlines</td>").contains("<td>3</td><td>3</td>"));

        // A fresh config() reaches the same server; the refresh menu must then show the inserted
        // row.
        sql(config(DbConnector.TYPE_POSTGRESQL), "insert into items values (4, 'fresh', null)");
        shadowOf(table).clickMenuItem(R.id.menu_item_tables_refresh);
        loaded(page, R.id.view_table_web_view, "<td>fresh</td>");

        ((ViewPager) table.findViewById(R.id.viewTablesListViewPager)).setCurrentItem(1);
        idle();
        assertEquals("zeta", title(table));
        loaded(page(table, 1), R.id.view_table_web_view, "<td>7</td>");

        // The views tab lists only item_view, whose data is escaped just like the table's.
        ViewActivity view = openData(2, 1, 0);
        assertEquals("item_view", title(view));
        loaded(page(view, 0), R.id.view_table_web_view, "<td>a&lt;b</td>");
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue(view.isFinishing());
    }

    /**
     * export.zip must hold exactly one entry with the given name; its content is returned as
     * UTF-8.
     */
    private static String unzip(String entry) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "export.zip")))) {
            assertEquals(entry, zip.getNextEntry().getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            assertNull(zip.getNextEntry());
            return out.toString("UTF-8");
        }
    }

    /** Chooses the folder of the file dialog; the export ends with a toast, or its error in the export dialog */
    private static void exportTo(String folder) throws Exception {
        // With a null folder the dialog's default path is kept. The wait ends on any toast or on
        // the error text in the latest dialog, so the callers check which of the two happened.
        FileDialog files = (FileDialog) ShadowDialog.getLatestDialog();
        if (folder != null) {
            files.setPath(folder);
        }
        files.getOkButton().performClick();
        String error = RuntimeEnvironment.getApplication().getString(R.string.db_detail_table_export_dialog_error);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || shadowOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).innerText().contains(error));
    }

    @Test
    public void exportsAQueryAsksForStorageAndRestartsTheExport() throws Exception {
        // Export asks for WRITE_EXTERNAL_STORAGE, and the file dialog still appears under
        // Robolectric.
        openConnectionWith("select id, name, note from items order by id");
        ViewActivity view = openQuery(0);
        Intent viewIntent = view.getIntent();
        shadowOf(view).clickMenuItem(R.id.menu_item_query_export);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        exportTo(null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.db_detail_table_export_dialog_successfull),
                ShadowToast.getTextOfLatestToast());
        // The CSV has a header row and CRLF line ends. Values holding a comma, a quote or a line
        // break are quoted, with inner quotes doubled; a null becomes an empty field and "<" stays
        // plain.
        assertEquals("id,name,note\r\n1,a<b,\"x,y\"\r\n2,\"say \"\"hi\"\"\",\r\n3,\"two\nlines\",z\r\n", unzip("result1.csv"));

        // Granting the permission with request code 1 brings up a dialog whose positive button
        // finishes the screen with RESULT_OK. Feeding that result back to the detail screen starts
        // a new ViewActivity carrying EXPORT_OPERATION, which opens the file dialog again.
        view.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        shadowOf(detail).receiveResult(viewIntent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        ViewActivity restarted = (ViewActivity) startNext(detail);
        assertTrue(restarted.getIntent().hasExtra(ViewActivity.EXPORT_OPERATION));
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exportsATableAndReportsAnUnwritableFile() throws Exception {
        openConnectionWith();
        ViewActivity table = openData(1, 2, 0);
        shadowOf(table).clickMenuItem(R.id.menu_item_tables_export);
        exportTo(null);
        // The first 14 characters are the header and its CRLF; items.csv is the table's name.
        assertEquals("id,name,note\r\n", unzip("items.csv").substring(0, 14));

        // After the toast is reset, a null latest toast shows that the export into a missing
        // folder reported no success: no file was written, and the dialog stays open.
        ShadowToast.reset();
        shadowOf(table).clickMenuItem(R.id.menu_item_tables_export);
        exportTo("/nonexistent-folder");
        assertFalse(new File("/nonexistent-folder/export.zip").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
