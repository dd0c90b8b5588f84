/*
 * Hosts the settings form for one database connection, chosen by the connector type and position
 * passed as intent extras. onCreate sets the action bar title and icon from the type and adds a
 * PostgreSQL-specific or generic settings fragment unless the framework has already restored one.
 * Leaving by the up button or by back sets RESULT_OK and calls saveDbConfiguration, which takes
 * the edited configuration from the fragment, registers it when it is new and saves the manager.
 */
package de.privarel.sqlclient;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.dbconnector.DbConnector;
import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;

public class DbSettingsActivity extends AppCompatActivity implements DbSettingsFragment.OnFragmentInteractionListener {
    /**
     * Intent extra keys; when an extra is missing, the value read in onCreate stays -1.
     */
    public static final String DB_CONNECTOR_POSITION = "de.privarel.sqlclient.dbConnectorPosition";
    public static final String DB_CONNECTOR_TYPE = "de.privarel.sqlclient.dbConnectorType";
    private DbSettingsFragment mDbSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_settings);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayUseLogoEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(true);

        // -1 marks an absent extra: no title or icon is set and the generic fragment is created.
        int dbConnectorPosition = -1;
        int dbConnectorType = -1;
        //read args from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(DB_CONNECTOR_POSITION)) {
                dbConnectorPosition = bundle.getInt(DB_CONNECTOR_POSITION);
            }
            if (bundle.containsKey(DB_CONNECTOR_TYPE)) {
                dbConnectorType = bundle.getInt(DB_CONNECTOR_TYPE);
            }
        }
        //check if a dbconnectortype is set
        if (dbConnectorType > -1) {
            supportActionBar.setTitle(DbConnectorFactory.getDbConnectorTypeName(getApplicationContext(), dbConnectorType));
            supportActionBar.setIcon(DbConnectorFactory.getDbConnectorTypeDrawableResourceId(getApplicationContext(), dbConnectorType));
        }
        //show fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the restored fragment, which holds the unsaved edits, stays shown
        mDbSettingsFragment = (DbSettingsFragment) fragmentManager.findFragmentById(R.id.db_settings_container);
        if (mDbSettingsFragment != null)
            return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //check which dbsettingsfragment to show
        switch (dbConnectorType) {
            // Only PostgreSQL has its own settings fragment; every other type, including -1, gets
            // the generic one.
            case DbConnector.TYPE_POSTGRESQL:
                mDbSettingsFragment = PostgreSQLDbSettingsFragment.newInstance(dbConnectorType, dbConnectorPosition);
                break;
            default:
                mDbSettingsFragment = DbSettingsFragment.newInstance(dbConnectorType, dbConnectorPosition);
                break;
        }
        fragmentTransaction.replace(R.id.db_settings_container, mDbSettingsFragment).commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before finish so the caller sees RESULT_OK; the up button
                // saves the same way as back does.
                setResult(RESULT_OK);
                saveDbConfiguration();
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        saveDbConfiguration();
        super.onBackPressed();
    }

    /**
     * A null configuration or a null or empty host URL skips both adding and saving, so nothing is
     * written; a new entry is added before save so it is part of what gets stored.
     */
    private void saveDbConfiguration() {
        if (mDbSettingsFragment != null) {
            //read the configuration from the fragment
            DbConfiguration dbConfig = mDbSettingsFragment.getDbConfiguration();
            //check if the host url is not empty
            if (dbConfig != null && dbConfig.getHostUrl() != null && !dbConfig.getHostUrl().isEmpty()) {
                //check if the dbconfig is new
                if (mDbSettingsFragment.isNewDbConfiguration()) {
                    //add the new config
                    ConfigurationManager.getInstance().addDbConfiguration(dbConfig);
                }
                //save the configuration
                ConfigurationManager.getInstance().save();
            }
        }
    }
}
