/*
 * Tests MainActivity and DbSettingsActivity under Robolectric: the list of saved connections,
 * adding one through the FAB sheet, editing, deleting, testing a connection and what is persisted.
 * Each test begins with saved(), which writes the connections to storage and clears the in-memory
 * list, so the activities must load them as after a restart. Settings screens are started with
 * startNext() from the main screen's last intent. Afterwards returnTo() pauses and resumes the
 * main screen so that it refreshes. Two tests open real connections and need the database servers
 * TestSupport configures.
 */
package de.privarel.sqlclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.dbconnector.DbConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved connections and their settings, run from MainActivity as a user would
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Each row's view is itself a TextView, so its text is read straight from getView().
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void startListsTheSavedConnections() {
        // A connection with no name is listed by its host, which is localhost under the default
        // environment.
        DbConfiguration unnamed = config(DbConnector.TYPE_MYSQL);
        unnamed.setName(null);
        saved(config(DbConnector.TYPE_POSTGRESQL), unnamed);
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.mainListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("pg", row(list, 0));
        assertEquals("localhost", row(list, 1));

        // The tap starts DbDetailActivity; the -1 default lets a missing extra fail.
        list.performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(DbDetailActivity.DB_CONFIGURATION_POSITION, -1));
    }

    /** Opens the FAB's sheet, picks a connector type and returns the settings screen */
    private DbSettingsActivity addConnection(MainActivity main, int typeRow) throws Exception {
        // The sheet opens with a delay, so the looper runs for two seconds before its visibility
        // is checked; its rows are connector types.
        main.findViewById(R.id.mainFab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainFabSheet).getVisibility());
        ((ListView) main.findViewById(R.id.mainFabSheetListView)).performItemClick(null, typeRow, typeRow);
        return (DbSettingsActivity) startNext(main);
    }

    @Test
    public void addsAConnectionOfTheChosenTypeButNotWithoutHost() throws Exception {
        // Calling saved() with no connections leaves the storage empty.
        saved();
        MainActivity main = start(MainActivity.class, null);
        // Sheet row 2 yields the PostgreSQL fragment, which prefills port 5432.
        DbSettingsActivity settings = addConnection(main, 2);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.db_settings_container) instanceof PostgreSQLDbSettingsFragment);
        assertEquals("5432", ((TextView) settings.findViewById(R.id.db_settings_port)).getText().toString());
        type(settings, R.id.db_settings_name, "shop");
        type(settings, R.id.db_settings_host, "db.local");
        type(settings, R.id.db_settings_port, "5433");
        type(settings, R.id.db_settings_user, "u");
        type(settings, R.id.db_settings_password, "p");
        type(settings, R.id.db_settings_database_text, "sales");
        ((SwitchCompat) settings.findViewById(R.id.db_settings_ssl_switch)).setChecked(true);
        // Recreating the activity, as after a rotation, before pressing back shows the typed
        // values survive; back then saves them.
        settings = recreate(settings);
        settings.onBackPressed();
        returnTo(main);

        ListView list = main.findViewById(R.id.mainListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("shop", row(list, 0));
        DbConfiguration c = ConfigurationManager.getInstance().getDbConfiguration(0);
        assertEquals(DbConnector.TYPE_POSTGRESQL, c.getDbConnector().getDbConnectorType());
        // The database field is stored as the optional parameters, so "sales" appears there.
        assertEquals("db.local 5433 u p sales true", c.getHostUrl() + " " + c.getPort() + " " + c.getUser() + " "
                + c.getPassword() + " " + c.getOptionalParameters() + " " + c.isSsl());

        // A connection typed without a host is not added: the list still holds only "shop".
        settings = addConnection(main, 1);
        type(settings, R.id.db_settings_name, "no host");
        settings.onBackPressed();
        returnTo(main);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void editsAndDeletesAConnection() throws Exception {
        saved(config(DbConnector.TYPE_POSTGRESQL), config(DbConnector.TYPE_MYSQL));
        MainActivity main = start(MainActivity.class, null);
        // MENU_ITEM_EDIT on row 0 opens the settings of the PostgreSQL connection; the title names
        // the connector type and the database field shows the "sqlclient" that config() set.
        main.onContextItemSelected(contextItem(MainActivity.MENU_ITEM_EDIT, 0));
        DbSettingsActivity settings = (DbSettingsActivity) startNext(main);
        assertEquals("PostgreSQL", settings.getSupportActionBar().getTitle().toString());
        assertEquals("sqlclient", ((TextView) settings.findViewById(R.id.db_settings_database_text)).getText().toString());
        type(settings, R.id.db_settings_name, "renamed");
        type(settings, R.id.db_settings_database_text, "barshop");
        // Leaving through the home button saves the edits just as back does.
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        returnTo(main);
        ListView list = main.findViewById(R.id.mainListView);
        assertEquals("renamed", row(list, 0));

        // After deleting row 1, load() rereads storage, which proves both the delete and the
        // earlier edit were written, since only the renamed connection remains at index 0.
        main.onContextItemSelected(contextItem(MainActivity.MENU_ITEM_DELETE, 1));
        assertEquals(1, list.getAdapter().getCount());
        ConfigurationManager.getInstance().load();
        assertEquals("barshop", ConfigurationManager.getInstance().getDbConfiguration(0).getOptionalParameters());
    }

    @Test
    public void testListsSchemasToChooseAndShowsAFailure() throws Exception {
        DbConfiguration failing = config(DbConnector.TYPE_MYSQL);
        // Port 1 makes the MySQL connection fail.
        failing.setPort(1);
        saved(config(DbConnector.TYPE_POSTGRESQL), failing);
        MainActivity main = start(MainActivity.class, null);
        main.onContextItemSelected(contextItem(MainActivity.MENU_ITEM_EDIT, 0));
        final DbSettingsActivity settings = (DbSettingsActivity) startNext(main);
        // The test button connects in the background, and the schema spinner gets its adapter only
        // when that finishes.
        settings.findViewById(R.id.db_settings_test_button).performClick();
        final Spinner spinner = settings.findViewById(R.id.db_settings_schema_spinner);
        waitFor(() -> spinner.getAdapter() != null);
        int index = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if ("public".equals(spinner.getAdapter().getItem(i))) {
                index = i;
            }
        }
        // Choosing "public" writes it into the connection as its catalog name.
        spinner.setSelection(index);
        idle();
        assertEquals("public", ConfigurationManager.getInstance().getDbConfiguration(0).getCatalogName());

        // A test whose result arrives after a rotation is dropped with its old screen
        List<Runnable> held = new ArrayList<>();
        // The override keeps AsyncTask runnables in a list instead of running them. They run only
        // after the screen was recreated, so their result arrives for a replaced activity, and the
        // test passes if that throws nothing. reset() restores the executor for later tests.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        settings.findViewById(R.id.db_settings_test_button).performClick();
        recreate(settings);
        held.forEach(Runnable::run);
        idle();
        ShadowPausedAsyncTask.reset();

        main.onContextItemSelected(contextItem(MainActivity.MENU_ITEM_EDIT, 1));
        DbSettingsActivity failed = (DbSettingsActivity) startNext(main);
        failed.findViewById(R.id.db_settings_test_button).performClick();
        // The failed test ends in an AlertDialog whose message must not be empty.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertFalse(message.getText().toString().isEmpty());
    }

    @Test
    public void connectionsAndQueriesComeBackButNoUnsavedPassword() throws Exception {
        saved();
        MainActivity main = start(MainActivity.class, null);
        // With save-password switched off, back stores the connection without "topsecret"; the
        // query added afterwards goes through the model straight to storage.
        DbSettingsActivity settings = addConnection(main, 1);
        type(settings, R.id.db_settings_host, "maria.local");
        type(settings, R.id.db_settings_password, "topsecret");
        ((SwitchCompat) settings.findViewById(R.id.db_settings_save_password_switch)).setChecked(false);
        settings.onBackPressed();
        ConfigurationManager.getInstance().getDbConfiguration(0).addQueryConfiguration(new de.privarel.sqlclient.model.QueryConfiguration());
        // The stored JSON is read from the app's SharedPreferences, as saved by the model.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("sql_client_configuration", Context.MODE_PRIVATE)
                .getString("configuration", "");
        assertFalse(json.contains("topsecret"));

        // Clearing the list makes the restarted MainActivity load from storage: the host comes
        // back, the password is null, and the count of 1 shows the added query was written
        // through.
        ConfigurationManager.getInstance().getDbConfigurationList().clear();
        MainActivity restarted = start(MainActivity.class, null);
        assertEquals("maria.local", row((ListView) restarted.findViewById(R.id.mainListView), 0));
        DbConfiguration c = ConfigurationManager.getInstance().getDbConfiguration(0);
        assertNull(c.getPassword());
        assertEquals(1, c.getQueryConfigurationList().size());
    }
}
