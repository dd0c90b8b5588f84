/*
 * Supplies the three tabs of a database's detail screen to a ViewPager, SQL at position 0, tables
 * at 1 and views at 2, each built for one database configuration position. The live fragments are
 * kept in fields: getItem creates a fragment only when its field is empty, instantiateItem records
 * whatever fragment the base adapter returns, new or restored, and destroyItem clears the field
 * again. The position numbering must agree across getCount, the casts, getItem and getPageTitle.
 */
package de.privarel.sqlclient;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class DbDetailViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Index of the database configuration handed to every tab fragment; the -1 default is always
     * replaced in the constructor.
     */
    private int mDbConfigurationPosition = -1;

    private DbDetailSqlFragment mSqlFragment;
    private DbDetailTablesFragment mTablesFragment;
    private DbDetailViewsFragment mViewsFragment;

    private Context mContext;

    public DbDetailViewPagerAdapter(Context context, FragmentManager fm, int position) {
        super(fm);
        mContext = context;
        mDbConfigurationPosition = position;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class reuses a fragment the FragmentManager already holds for this position and
        // calls getItem only when none exists, so recording the returned fragment here keeps the
        // fields pointing at restored fragments as well as new ones.
        Fragment f = (Fragment) super.instantiateItem(container, position);

        // saving the reference of the fragments
        switch (position) {
            case 0:
                mSqlFragment = ((DbDetailSqlFragment) f);
                break;
            case 1:
                mTablesFragment = ((DbDetailTablesFragment) f);
                break;
            case 2:
                mViewsFragment = ((DbDetailViewsFragment) f);
                break;
        }
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // clear the reference of the fragments
        switch (position) {
            case 0:
                mSqlFragment = null;
                break;
            case 1:
                mTablesFragment = null;
                break;
            case 2:
                mViewsFragment = null;
                break;
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position) {
            case 0:
                // A fragment is created only when no reference is held, so repeated calls for the
                // same position return the same instance.
                if (mSqlFragment == null) {
                    mSqlFragment = DbDetailSqlFragment.newInstance(mDbConfigurationPosition);
                }
                f = mSqlFragment;
                break;
            case 1:
                if (mTablesFragment == null) {
                    mTablesFragment = DbDetailTablesFragment.newInstance(mDbConfigurationPosition);
                }
                f = mTablesFragment;
                break;
            case 2:
                if (mViewsFragment == null) {
                    mViewsFragment = DbDetailViewsFragment.newInstance(mDbConfigurationPosition);
                }
                f = mViewsFragment;
                break;
        }
        // Positions outside 0 to 2 match no case and return null.
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String s = "";
        switch (position) {
            case 0:
                s = mContext.getResources().getString(R.string.db_detail_heading_sql);
                break;
            case 1:
                s = mContext.getResources().getString(R.string.db_detail_heading_tables);
                break;
            case 2:
                s = mContext.getResources().getString(R.string.db_detail_heading_views);
                break;
        }
        // Outside 0 to 2 the title stays the empty string.
        return s;
    }
}
