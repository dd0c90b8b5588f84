/*
 * A table page that reads its entry from the configuration's filtered view list instead of the
 * table list. It posts refresh-finished events carrying its own positions, and it loads data only
 * for load events whose database and page positions both match its own, so a load posted for
 * another page or configuration leaves it idle.
 */
package de.privarel.sqlclient;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewTableLoadEvent;
import de.privarel.sqlclient.eventbus.ViewTablesRefreshFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.TableInfo;

public class ViewViewsFragment extends ViewTablesFragment {
    /**
     * Writes the argument keys that the parent class reads, but builds this subclass so the
     * overrides below apply.
     */
    public static ViewTablesFragment newInstance(int dbConfigurationPosition, int tablePosition) {
        ViewViewsFragment fragment = new ViewViewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_TABLE_POSITION, tablePosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected TableInfo getTableInfo(int dbConfigurationPosition, int tablePosition) {
        // The position indexes the filtered view list, the same list ViewViewsListViewPagerAdapter
        // counts pages from.
        return ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition).getFilteredViewList().get(tablePosition);
    }

    @Override
    protected void triggerRefreshFinishedEvent() {
        EventBus.getInstance().post(new ViewTablesRefreshFinishedEvent(mDbConfigurationPosition, mTablePosition));
    }

    @Override
    @Subscribe
    public void loadButtonClicked(ViewTableLoadEvent event) {
        if (event.getDbConfigurationPosition() == mDbConfigurationPosition && event.getTablePosition() == mTablePosition) {
            loadData();
        }
    }
}
