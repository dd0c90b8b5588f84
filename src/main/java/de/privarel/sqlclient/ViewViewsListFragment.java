/*
 * The pager screen for database views: it reuses the table screen's button, menu, loading spin and
 * export flow, and swaps in the view pager adapter, titles taken from the filtered view list and
 * the view type. Its load and refresh handlers behave like the parent's and carry @Subscribe on
 * the overrides themselves, so the event bus still delivers to them.
 */
package de.privarel.sqlclient;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewTableLoadEvent;
import de.privarel.sqlclient.eventbus.ViewTablesRefreshFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.TableInfo;

public class ViewViewsListFragment extends ViewTablesListFragment {
    /**
     * Same argument layout as the parent factory, but it builds this subclass so its adapter,
     * title and handlers are the ones used.
     */
    public static ViewTablesListFragment newInstance(int dbConfigurationPosition, int queryConfigurationPosition, boolean export) {
        ViewViewsListFragment fragment = new ViewViewsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_TABLES_CONFIGURATION_POSITION, queryConfigurationPosition);
        args.putBoolean(ARG_EXPORT, export);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setAdapter(ViewPager viewPager, int dbConfigurationPosition) {
        viewPager.setAdapter(new ViewViewsListViewPagerAdapter(getChildFragmentManager(), dbConfigurationPosition));
    }

    @Override
    protected void triggerViewLoadingEvent() {
        // Posts the same event type as the parent; each ViewViewsFragment page loads only when
        // both positions match its own.
        EventBus.getInstance().post(new ViewTableLoadEvent(mDbConfigurationPosition, mTablesConfigurationPosition));
    }

    @Override
    protected String getTitle() {
        // The current page indexes the filtered view list, matching the page count of
        // ViewViewsListViewPagerAdapter.
        return ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getFilteredViewList().get(mTablesConfigurationPosition).getName();
    }

    @Override
    protected int getViewType() {
        return ViewActivity.VIEW_TYPE_VIEW;
    }

    @Override
    @Subscribe
    public void refreshFinished(ViewTablesRefreshFinishedEvent event) {
        // Same bookkeeping as the parent: the finished position leaves the loading set and the
        // button spin is updated.
        loadingTablesSet.remove(event.getTablePosition());
        animate();
    }

    @Override
    @Subscribe
    public void loadButtonClicked(ViewTableLoadEvent event) {
        loadingTablesSet.add(event.getTablePosition());
        animate();
    }
}
