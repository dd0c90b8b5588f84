/*
 * Supplies one ViewSqlFragment page per saved query of a database configuration. getCount reads
 * the list size from ConfigurationManager on each call, so after a query is removed or reinserted,
 * notifyDataSetChanged picks up the new count.
 */
package de.privarel.sqlclient;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.privarel.sqlclient.model.ConfigurationManager;

public class ViewSqlListViewPagerAdapter extends FragmentStatePagerAdapter {

    private int dbConfigurationPosition;

    public ViewSqlListViewPagerAdapter(FragmentManager fm, int dbConfigurationPosition) {
        super(fm);
        this.dbConfigurationPosition = dbConfigurationPosition;
    }

    @Override
    public Fragment getItem(int position) {
        return ViewSqlFragment.newInstance(dbConfigurationPosition, position);
    }

    @Override
    public int getCount() {
        return ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition).getQueryConfigurationList().size();
    }
}
