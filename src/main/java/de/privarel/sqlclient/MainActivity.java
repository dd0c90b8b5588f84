/*
 * Launch screen that loads the stored connections, lists them, and opens DbDetailActivity or
 * DbSettingsActivity from row taps, the context menu and the FAB sheet. Both managers are set up
 * and loaded in onCreate before the layout is set, so the first drawing of the list already sees
 * the saved data. The list position is the only link between a row and its configuration: it is
 * sent as an intent extra and used for edit and delete, so row order must match
 * ConfigurationManager's list. onResume refreshes the list after other screens change that list.
 */
package de.privarel.sqlclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gordonwong.materialsheetfab.AnimatedFab;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.PasswordManager;
import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;
import de.privarel.sqlclient.views.ExtendedMaterialSheetFab;

/**
 * Launcher: lists the saved database connections; the FAB's sheet adds one of a chosen type.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Item ids of the two context menu entries, matched in onContextItemSelected.
     */
    static final int MENU_ITEM_EDIT = 1;
    static final int MENU_ITEM_DELETE = 2;

    private BaseAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PasswordManager.initialize(getApplicationContext());
        ConfigurationManager.getInstance().initialize(getApplicationContext());
        ConfigurationManager.getInstance().load();
        setContentView(R.layout.activity_main);

        ListView listView = (ListView) findViewById(R.id.mainListView);
        // The adapter keeps no copy: count and items are read from ConfigurationManager on every
        // call, so notifyDataSetChanged is enough after the list changes.
        mListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ConfigurationManager.getInstance().getDbConfigurationList().size();
            }

            @Override
            public Object getItem(int position) {
                return ConfigurationManager.getInstance().getDbConfiguration(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh TextView is built per row and convertView is not reused; the label is
                // the name, or the host URL when the name is null or empty, with the connector
                // type's icon on the left.
                DbConfiguration c = ConfigurationManager.getInstance().getDbConfiguration(position);
                TextView textView = new TextView(parent.getContext());
                textView.setText(c.getName() != null && !c.getName().isEmpty() ? c.getName() : c.getHostUrl());
                textView.setCompoundDrawablesWithIntrinsicBounds(DbConnectorFactory.getDbConnectorTypeDrawableResourceId(
                        MainActivity.this, c.getDbConnector().getDbConnectorType()), 0, 0, 0);
                // Spacing is given in dp and converted by Helper; e.g. at density 2.0, the 16 dp
                // gap and left padding become 32 px and the 8 dp top and bottom padding 16 px.
                textView.setCompoundDrawablePadding(Helper.convertDpToPixels(16));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(Helper.convertDpToPixels(16), Helper.convertDpToPixels(8), 0, Helper.convertDpToPixels(8));
                return textView;
            }
        };
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // DbDetailActivity looks up the configuration again by this same position.
                startActivity(new Intent(MainActivity.this, DbDetailActivity.class)
                        .putExtra(DbDetailActivity.DB_CONFIGURATION_POSITION, position));
            }
        });
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Ties the FAB, its sheet and the overlay together into one ExtendedMaterialSheetFab, with
        // white and the accent colour as its two colours.
        final ExtendedMaterialSheetFab materialSheetFab = new ExtendedMaterialSheetFab(findViewById(R.id.mainFab),
                findViewById(R.id.mainFabSheet), findViewById(R.id.mainFabOverlay),
                getResources().getColor(android.R.color.white), getResources().getColor(R.color.colorAccent));
        final DbConnectorTypeListAdapter typeListAdapter = new DbConnectorTypeListAdapter(this);
        ListView typeListView = (ListView) findViewById(R.id.mainFabSheetListView);
        typeListView.setAdapter(typeListAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is hidden before leaving, so it is not still open when the user comes
                // back.
                materialSheetFab.hideSheetImmediately();
                // Only the connector type of the tapped row is sent, with no
                // DB_CONNECTOR_POSITION, so DbSettingsActivity gets a type but no existing
                // connection.
                startActivity(new Intent(MainActivity.this, DbSettingsActivity.class)
                        .putExtra(DbSettingsActivity.DB_CONNECTOR_TYPE, (int) typeListAdapter.getDbConnectorTypes().get(position)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // DbSettingsActivity may have added or changed a connection
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.main_menu_edit);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.main_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Position of the long-pressed row, from the AdapterContextMenuInfo supplied by the
        // ListView.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                // Editing sends both the position and the connection's current connector type.
                startActivity(new Intent(this, DbSettingsActivity.class)
                        .putExtra(DbSettingsActivity.DB_CONNECTOR_POSITION, position)
                        .putExtra(DbSettingsActivity.DB_CONNECTOR_TYPE, ConfigurationManager.getInstance()
                                .getDbConfiguration(position).getDbConnector().getDbConnectorType()));
                return true;
            case MENU_ITEM_DELETE:
                // The configuration is looked up by position, removed and saved at once; the rows
                // after it each move up one position.
                ConfigurationManager.getInstance().removeDbConfiguration(ConfigurationManager.getInstance().getDbConfiguration(position));
                ConfigurationManager.getInstance().save();
                mListAdapter.notifyDataSetChanged();
                return true;
        }
        // Ids not handled here fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Floating action button that MaterialSheetFab can morph into its sheet
     */
    public static class Fab extends FloatingActionButton implements AnimatedFab {
        /**
         * Constructor with attributes, so the button can be inflated from the layout.
         */
        public Fab(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * AnimatedFab callback: applies the offsets first, then shows the button with
         * FloatingActionButton's own show().
         */
        @Override
        public void show(float translationX, float translationY) {
            setTranslationX(translationX);
            setTranslationY(translationY);
            show();
        }
    }
}
