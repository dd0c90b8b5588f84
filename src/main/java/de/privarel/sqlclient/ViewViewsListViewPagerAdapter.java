/*
 * Supplies one ViewViewsFragment page per entry in the filtered view list of one database
 * configuration; FragmentStatePagerAdapter rebuilds a page from its position whenever it needs
 * one, and the count is reread from the configuration on each call.
 */
package de.privarel.sqlclient;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.privarel.sqlclient.model.ConfigurationManager;

public class ViewViewsListViewPagerAdapter extends FragmentStatePagerAdapter {

    private int dbConfigurationPosition;

    public ViewViewsListViewPagerAdapter(FragmentManager fm, int dbConfigurationPosition) {
        super(fm);
        this.dbConfigurationPosition = dbConfigurationPosition;
    }

    @Override
    public Fragment getItem(int position) {
        return ViewViewsFragment.newInstance(dbConfigurationPosition, position);
    }

    @Override
    public int getCount() {
        return ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition).getFilteredViewList().size();
    }
}
