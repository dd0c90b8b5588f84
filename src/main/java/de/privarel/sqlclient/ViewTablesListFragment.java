/*
 * Pages through the filtered tables of one database configuration, one page per table, with a
 * floating button and a refresh menu item that both post a load event for the current page. Load
 * and refresh-finished events from the shared event bus add and remove positions in
 * loadingTablesSet, and the button spins while the shown page is among them. Export opens a file
 * picker, then runs an AsyncTask that hands the current table and the chosen path to the
 * configuration's connector while a progress dialog is shown. The fragment registers on the bus in
 * onCreate and unregisters in onDetach, and onDestroy cancels running export tasks and dismisses
 * the last export dialog. Subclasses swap the adapter, title source and event hooks through the
 * protected methods.
 */
package de.privarel.sqlclient;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewTableLoadEvent;
import de.privarel.sqlclient.eventbus.ViewTablesRefreshFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;
import de.privarel.sqlclient.views.FileDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows to chose one table of a chosen db
 */
public class ViewTablesListFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; the views subclass factory
     * writes the same keys.
     */
    protected static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    protected static final String ARG_TABLES_CONFIGURATION_POSITION = "queryConfigurationPosition";
    protected static final String ARG_EXPORT = "export";

    protected int mDbConfigurationPosition;
    /**
     * Index of the shown page; the page listener updates it, so the title, the load event and the
     * export all follow the current page.
     */
    protected int mTablesConfigurationPosition;
    protected boolean mExport;
    protected FloatingActionButton mFab;
    /**
     * Table positions with a load in progress: a load event adds one and a refresh-finished event
     * removes it, and animate checks the current page against the set. It holds positions only,
     * not database positions.
     */
    protected Set<Integer> loadingTablesSet = new HashSet<>();

    /**
     * Export tasks started here; each removes itself when it finishes normally, and onDestroy
     * cancels whatever is still listed.
     */
    private List<AsyncTask> taskList = new ArrayList<>();
    /**
     * The last export dialog, dismissed in onDestroy
     */
    private AlertDialog mExportDialog;
    /**
     * Kept so animate can read the page currently shown.
     */
    private ViewPager mViewPager;

    /**
     * The positions and the export flag go into the arguments so they survive fragment recreation;
     * export true opens the export picker once the view is first created.
     */
    public static ViewTablesListFragment newInstance(int dbConfigurationPosition, int queryConfigurationPosition, boolean export) {
        ViewTablesListFragment fragment = new ViewTablesListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_TABLES_CONFIGURATION_POSITION, queryConfigurationPosition);
        args.putBoolean(ARG_EXPORT, export);
        fragment.setArguments(args);
        return fragment;
    }


    public ViewTablesListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults of 0 and false.
        if (getArguments() != null) {
            mDbConfigurationPosition = getArguments().getInt(ARG_DB_CONFIGURATION_POSITION);
            mTablesConfigurationPosition = getArguments().getInt(ARG_TABLES_CONFIGURATION_POSITION);
            mExport = getArguments().getBoolean(ARG_EXPORT);
        }
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
        // The two @Subscribe methods receive events between this register and the unregister in
        // onDetach.
        EventBus.getInstance().register(this);
    }


    /**
     * The child fragment manager ties the page fragments to this fragment rather than to the
     * activity.
     */
    protected void setAdapter(ViewPager viewPager, int dbConfigurationPosition) {
        viewPager.setAdapter(new ViewTablesListViewPagerAdapter(getChildFragmentManager(), dbConfigurationPosition));
    }

    /**
     * Every subscriber to ViewTableLoadEvent receives this, including loadButtonClicked here,
     * which marks the position as loading and starts the spin.
     */
    protected void triggerViewLoadingEvent() {
        EventBus.getInstance().post(new ViewTableLoadEvent(mDbConfigurationPosition, mTablesConfigurationPosition));
    }

    protected FloatingActionButton getFab(View view) {
        return (FloatingActionButton) view.findViewById(R.id.view_tables_fab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_view_tables_list, container, false);
        mFab = getFab(layout);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerViewLoadingEvent();
            }
        });

        mViewPager = (ViewPager) layout.findViewById(R.id.viewTablesListViewPager);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        setAdapter(mViewPager, mDbConfigurationPosition);
        // Must follow setAdapter, since the pager has no pages to select before that.
        mViewPager.setCurrentItem(mTablesConfigurationPosition);
        // onPageScrolled fires repeatedly while the pages move, so the stored position and the
        // action bar title can change before a page settles.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mTablesConfigurationPosition = position;
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getTitle());
                // Brings back a hidden button and restarts or clears the spin to match the new
                // page.
                if (!mFab.isShown()) {
                    mFab.show();
                    animate();
                }
            }

            @Override
            public void onPageSelected(int position) {
                mTablesConfigurationPosition = position;
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getTitle());
                if (!mFab.isShown()) {
                    mFab.show();
                    animate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    // The button hides while the user drags and comes back, with its spin state
                    // refreshed, once the pager starts settling.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (mFab.isShown()) {
                            mFab.hide();
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        //Animate
                        mFab.show();
                        animate();
                        break;
                }
            }
        });
        return layout;
    }

    /**
     * Name of the table at the current page in the configuration's filtered table list; the views
     * subclass reads the view list instead.
     */
    protected String getTitle() {
        return ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getFilteredTableList().get(mTablesConfigurationPosition).getName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The arguments persist, so a view restored after recreation does not export again.
        if (mExport && savedInstanceState == null) {
            export();
        }
    }

    /**
     * Spins the button while the current page is in loadingTablesSet and stops any spin otherwise;
     * for example, after a load event for position 2, swiping to page 2 starts the spin and a
     * refresh-finished event for 2 stops it.
     */
    protected void animate() {
        if (loadingTablesSet.contains(mViewPager.getCurrentItem())) {
            Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise360);
            mFab.startAnimation(rotateAnimation);
        } else {
            mFab.clearAnimation();
        }
    }

    @Subscribe
    public void refreshFinished(ViewTablesRefreshFinishedEvent event) {
        // Removing a position that is not in the set changes nothing, so a repeated event only
        // re-runs animate.
        loadingTablesSet.remove(event.getTablePosition());
        animate();
    }

    @Subscribe
    public void loadButtonClicked(ViewTableLoadEvent event) {
        // Runs for every load event, including those this fragment posts from its own button and
        // menu.
        loadingTablesSet.add(event.getTablePosition());
        animate();
    }

    @Override
    public void onDetach() {
        EventBus.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_tables_menu, menu);
    }

    /**
     * Table view type; the views subclass returns ViewActivity.VIEW_TYPE_VIEW instead.
     */
    protected int getViewType() {
        return ViewActivity.VIEW_TYPE_TABLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_tables_refresh:
                // Refresh posts the same load event as the floating button.
                triggerViewLoadingEvent();
                break;
            case R.id.menu_item_tables_export:
                // On API 23 and up the activity is asked to check permission first, and the picker
                // then opens in the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() instanceof ViewActivity) {
                    ((ViewActivity) getActivity()).checkForPermission();
                }
                export();
                break;
        }

        // The superclass result is returned for the handled items as well.
        return super.onOptionsItemSelected(item);
    }

    private void export() {
        showExportFileSelectionDialog();
    }

    private void showExportFileSelectionDialog() {
        final FileDialog fileDialog = new FileDialog(getContext());
        // Starts at the external storage root with export.zip as the default name; on OK the
        // selected entry, the platform separator and the file name are joined, so with the default
        // name the path ends in /export.zip.
        fileDialog.setPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                .setFileSelectedBackgroundColor(getResources().getColor(R.color.colorAccent))
                .setFileSelectedColor(Color.WHITE)
                .setFileName("export.zip")
                .setFolderSelectable(true)
                .setOnCloseListener(new FileDialog.onCloseListener() {
                    @Override
                    public void onCancel() {
                        fileDialog.cancel();
                    }

                    @Override
                    public void onOk() {
                        showExportDialog(fileDialog.getSelectedFile() + File.separator + fileDialog.getFile());

                    }
                })
                .setTitle(getString(R.string.db_detail_table_export_selection_dialog_title))
                .show();
    }

    /**
     * The task starts before the dialog is built and gets the table chosen at call time, so a
     * later page change does not alter what is exported.
     */
    private void showExportDialog(final String filePath) {
        TableInfo tableInfo = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getFilteredTableList().get(mTablesConfigurationPosition);
        // Lets the task, created before the dialog, reach it later; while it is empty
        // onPostExecute touches no views.
        final List<AlertDialog> dialogHolder = new ArrayList<>();
        // Shown in the export dialog until the task ends
        final ProgressBar progressBar = new ProgressBar(getContext());
        final AsyncTask<TableInfo, Integer, Boolean> task = new AsyncTask<TableInfo, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(TableInfo... params) {
                // Without a table the result is null, which onPostExecute treats as a failure.
                if (params.length == 0) {
                    return null;
                }
                DbConfiguration dbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition);
                // Only DbException becomes a false result; other exceptions are not caught here.
                try {
                    dbConfiguration.getDbConnector().queryTableForCsvZip(dbConfiguration, params[0], getContext(), filePath, this);
                } catch (DbException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Removes itself so onDestroy only cancels tasks that are still running.
                taskList.remove(this);
                // A null context means the fragment is no longer attached, so no views are
                // touched.
                if (getContext() != null && dialogHolder.size() > 0) {
                    // On failure the dialog stays open showing the error text until the user
                    // cancels it; on success it is dismissed and a toast confirms.
                    if (result == null || !result) {
                        TextView textView = new TextView(getContext());
                        textView.setText(R.string.db_detail_table_export_dialog_error);
                        // A shown dialog keeps its view, so the text takes the progress bar's place
                        ((ViewGroup) progressBar.getParent()).addView(textView);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        dialogHolder.get(0).dismiss();
                        Toast.makeText(getContext(), R.string.db_detail_table_export_dialog_successfull, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(tableInfo);
        taskList.add(task);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.db_detail_table_export_dialog_title)
                .setView(progressBar)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) interrupts the background thread; a cancelled AsyncTask
                        // gets onCancelled instead of onPostExecute, so it stays in taskList until
                        // onDestroy.
                        task.cancel(true);
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialogHolder.add(dialog);
        // Only the newest export dialog is kept for onDestroy.
        mExportDialog = dialog;
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a running export from updating the views of a destroyed fragment;
        // dismissing the tracked dialog keeps it from outliving the fragment.
        for (AsyncTask task: taskList) {
            task.cancel(true);
        }
        if (mExportDialog != null)
            mExportDialog.dismiss();
        super.onDestroy();
    }
}
