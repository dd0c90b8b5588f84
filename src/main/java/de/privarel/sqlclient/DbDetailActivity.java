/*
 * Shows one saved database configuration as a pager of tabs, picked by its list position from the
 * launching intent. The FAB does no work itself: it posts an event on the shared bus, chosen by
 * the current page index, and the fragment listening for that event acts on it. The activity also
 * remembers the last intent started with request code 1001. When that screen's result asks for a
 * restart, the activity relaunches it with the export flag set.
 */
package de.privarel.sqlclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.privarel.sqlclient.eventbus.DbDetailSqlFabPressedEvent;
import de.privarel.sqlclient.eventbus.DbDetailTablesFabPressedEvent;
import de.privarel.sqlclient.eventbus.DbDetailViewsFabPressedEvent;
import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.model.ConfigurationManager;

/**
 * One database connection in three tabs: saved queries, tables and views. The FAB acts on the
 * selected tab.
 */
public class DbDetailActivity extends AppCompatActivity {
    /**
     * Intent extra holding the index into ConfigurationManager's configuration list; a missing
     * extra falls back to 0, the first configuration.
     */
    public static final String DB_CONFIGURATION_POSITION = "de.privarel.sqlclient.dbDetailDbConfigurationPosition";

    private Intent mViewIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_detail);
        int position = getIntent().getIntExtra(DB_CONFIGURATION_POSITION, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The same position goes to the pager adapter below, so the title and the tabs belong to
        // the same connection.
        getSupportActionBar().setTitle(ConfigurationManager.getInstance().getDbConfiguration(position).getName());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.dbDetailViewPager);
        viewPager.setAdapter(new DbDetailViewPagerAdapter(this, getSupportFragmentManager(), position));
        ((TabLayout) findViewById(R.id.dbDetailTabLayout)).setupWithViewPager(viewPager);

        findViewById(R.id.dbDetailSqlFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages 0, 1 and 2 map to the SQL, tables and views events; any other index posts
                // nothing.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        EventBus.getInstance().post(new DbDetailSqlFabPressedEvent());
                        break;
                    case 1:
                        EventBus.getInstance().post(new DbDetailTablesFabPressedEvent());
                        break;
                    case 2:
                        EventBus.getInstance().post(new DbDetailViewsFabPressedEvent());
                        break;
                }
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The fragments start ViewActivity with request code 1001; kept to restart it for export
        if (requestCode == 1001) {
            // Only the latest such intent is kept; onActivityResult copies it before adding the
            // export flag, so this stored object is not modified there.
            mViewIntent = intent;
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ViewActivity asks for a restart once the storage permission is granted, and the export
        // goes on
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra(ViewActivity.RESULT_RESTART, false) && mViewIntent != null) {
            // This call passes through the override above with 1001 again, so mViewIntent becomes
            // the copy that already carries EXPORT_OPERATION true.
            startActivityForResult(new Intent(mViewIntent).putExtra(ViewActivity.EXPORT_OPERATION, true), 1001);
        }
    }
}
