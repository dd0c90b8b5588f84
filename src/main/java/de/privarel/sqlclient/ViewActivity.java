/*
 * Hosts one list fragment for a query, table or view of a stored database configuration, chosen
 * from the intent extras. onCreate resolves the configuration and the entry by position, puts the
 * matching fragment into the container and sets the toolbar title. It then registers on the event
 * bus so queryNameUpdated can retitle the toolbar. The write storage permission flow saves the
 * configurations and, if the user agrees, finishes with a restart flag in the result. onDestroy
 * saves the configurations, posts a QueryChangedEvent and unregisters from the bus.
 */
package de.privarel.sqlclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.QueryChangedEvent;
import de.privarel.sqlclient.eventbus.QueryNameChangedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.QueryConfiguration;
import de.privarel.sqlclient.model.SyntaxHighlightingCategory;

public class ViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys and view type values read in onCreate. EXPORT_OPERATION only needs to be
     * present; its value is never read.
     */
    public static final String VIEW_TYPE = "de.privarel.sqlclient.ViewActivity.ViewType";
    public static final String EXPORT_OPERATION = "de.privarel.sqlclient.ViewActivity.export";
    public static final String DB_CONFIGURATION_POSITION = "de.privarel.sqlclient.viewActivityDbConfigurationPosition";
    public static final String VIEW_CONFIGURATION_POSITION = "de.privarel.sqlclient.viewActivityQueryConfigurationPosition";
    public static final int VIEW_TYPE_QUERY = 1;
    public static final int VIEW_TYPE_TABLE = 2;
    public static final int VIEW_TYPE_VIEW = 3;
    /**
     * Result extra set to true when the user agrees to restart after the permission is granted.
     */
    public static final String RESULT_RESTART = "de.privarel.sqlclient.ViewActivity.restartActivityResult";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SyntaxHighlightingCategory.initialize(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // Without extras, or with no stored configurations, there is nothing to show, so the
        // activity closes before any fragment is added.
        if(extras == null || ConfigurationManager.getInstance().getDbConfigurationList().size() == 0) {
            finish();
            return;
        }

        // After recreation the export has already been offered once
        boolean isExportIntent = extras.containsKey(EXPORT_OPERATION) && savedInstanceState == null;
        // A missing position or type extra reads as 0 from getInt.
        int dbConfigurationPosition = extras.getInt(DB_CONFIGURATION_POSITION);
        DbConfiguration dbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition);
        int dbViewConfigurationPosition = extras.getInt(VIEW_CONFIGURATION_POSITION);
        int viewType = extras.getInt(VIEW_TYPE);

        String title = null;

        FragmentManager  fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = null;

        switch (viewType) {
            case VIEW_TYPE_QUERY:
                // Each fragment gets both positions and the export flag, and the title is taken
                // from the same entry.
                fragment = ViewSqlListFragment.newInstance(dbConfigurationPosition, dbViewConfigurationPosition, isExportIntent);

                QueryConfiguration queryConfiguration = dbConfiguration.getQueryConfiguration(dbViewConfigurationPosition);
                // A null or blank name, including one made only of spaces, falls back to the
                // generic query title.
                if(queryConfiguration.getName() == null || queryConfiguration.getName().trim().isEmpty())
                    title = getString(R.string.view_toolbar_title_query);
                else
                    title = queryConfiguration.getName();
                break;
            case VIEW_TYPE_TABLE:
                fragment = ViewTablesListFragment.newInstance(dbConfigurationPosition, dbViewConfigurationPosition, isExportIntent);
                // Table and view positions index the filtered lists, so they must be positions
                // within those lists, not within the full ones.
                title = dbConfiguration.getFilteredTableList().get(dbViewConfigurationPosition).getName();
                break;
            case VIEW_TYPE_VIEW:
                fragment = ViewViewsListFragment.newInstance(dbConfigurationPosition, dbViewConfigurationPosition, isExportIntent);
                title = dbConfiguration.getFilteredViewList().get(dbViewConfigurationPosition).getName();
                break;
        }

        // Using replace rather than add means a fragment restored by the system after recreation
        // is swapped out instead of having a second one stacked on it.
        fragmentTransaction.replace(R.id.viewContainer, fragment)
                .commit();

        getSupportActionBar().setTitle(title);

        //Register EventBus
        EventBus.getInstance().register(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkForPermission() {
        // Requests the permission only when it is not yet granted. In the rationale case, a toast
        // is shown alongside the system dialog.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request the permission and explain the reason in a toast
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                Toast.makeText(getApplicationContext(), R.string.permission_request_read_external_storage, Toast.LENGTH_LONG).show();

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Save currently loaded DB connections
                    ConfigurationManager.getInstance().save();

                    // Ask the user to restart the activity
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_write_external_storage_restart_dialog_title)
                            .setMessage(R.string.permission_write_external_storage_restart_dialog_message)
                            .setPositiveButton(R.string.permission_write_external_storage_restart_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Agreeing returns RESULT_OK with RESULT_RESTART set so the
                                    // caller can restart. Declining only closes the dialog and
                                    // keeps this activity open.
                                    Intent result = new Intent();
                                    result.putExtra(RESULT_RESTART, true);
                                    setResult(RESULT_OK, result);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();

                    // Returning here keeps the denial dialog below from also appearing.
                    return;
                }

                // On denial, the activity finishes once the user acknowledges the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_request_read_external_storage_denied)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Called by the bus while this activity is registered, between onCreate and onDestroy. Unlike
     * onCreate, only null or empty names fall back to the generic title, so a name made of spaces
     * is shown as it is.
     */
    @Subscribe
    public void queryNameUpdated(QueryNameChangedEvent event) {
        // Set the new title to the toolbar
        getSupportActionBar().setTitle(
                event.getName() == null || event.getName().isEmpty() ?
                        getString(R.string.view_toolbar_title_query) :
                        event.getName()
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving comes before the post, so the stored configurations are current by the time other
     * subscribers receive the QueryChangedEvent.
     */
    @Override
    protected void onDestroy() {
        // Save the possibly updated query configuration on exit
        ConfigurationManager.getInstance().save();
        //Update the listViews
        EventBus.getInstance().post(new QueryChangedEvent());
        //Unregister EventBus
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
