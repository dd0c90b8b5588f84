/*
 * Shows the saved queries of one database configuration as swipeable pages and lets the user
 * re-run, delete or export the query on the current page. The pager's adapter reads the query list
 * live from ConfigurationManager, and mQueryConfigurationPosition tracks the page being shown, so
 * the floating button, the delete action and the export all act on that query. Running a query is
 * requested by posting a ViewQueryLoadingEvent on the shared event bus, and the matching finished
 * event stops the button's spin. Export goes through a file picker and then a progress dialog
 * backed by an AsyncTask that writes a CSV zip; unfinished tasks are cancelled and the dialog
 * dismissed in onDestroy.
 */
package de.privarel.sqlclient;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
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
import de.privarel.sqlclient.eventbus.ViewQueryDeletedEvent;
import de.privarel.sqlclient.eventbus.ViewQueryLoadingEvent;
import de.privarel.sqlclient.eventbus.ViewQueryLoadingFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.QueryConfiguration;
import de.privarel.sqlclient.views.FileDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ViewSqlListFragment extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    private static final String ARG_QUERY_CONFIGURATION_POSITION = "queryConfigurationPosition";
    private static final String ARG_EXPORT = "export";


    /**
     * Index of the database configuration in ConfigurationManager, fixed for the life of the
     * fragment.
     */
    private int mDbConfigurationPosition;
    /**
     * Index of the query on the visible page; it starts from the argument and is rewritten on page
     * scroll and selection, so menu actions and the button target the page being shown.
     */
    private int mQueryConfigurationPosition;
    /**
     * When true, the export flow opens as soon as the view is first created.
     */
    private boolean mExport;

    private ViewPager mViewPager;
    private FloatingActionButton mFab;
    /**
     * Export tasks still running; each removes itself in onPostExecute, and any left are cancelled
     * in onDestroy.
     */
    private List<AsyncTask> taskList = new ArrayList<>();
    /**
     * The last export dialog, dismissed in onDestroy
     */
    private AlertDialog mExportDialog;


    public ViewSqlListFragment() {
        // Required empty public constructor
    }

    /**
     * Values go in the arguments Bundle rather than fields so they survive the system recreating
     * the fragment.
     */
    public static ViewSqlListFragment newInstance(int dbConfigurationPosition, int queryConfigurationPosition, boolean export) {
        ViewSqlListFragment fragment = new ViewSqlListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_QUERY_CONFIGURATION_POSITION, queryConfigurationPosition);
        args.putBoolean(ARG_EXPORT, export);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both positions stay 0 and export stays false.
        if (getArguments() != null) {
            mDbConfigurationPosition = getArguments().getInt(ARG_DB_CONFIGURATION_POSITION);
            mQueryConfigurationPosition = getArguments().getInt(ARG_QUERY_CONFIGURATION_POSITION);
            mExport = getArguments().getBoolean(ARG_EXPORT);
        }
        // Needed for onCreateOptionsMenu to be called, which adds the delete and export items.
        setHasOptionsMenu(true);
        // Paired with unregister in onDetach; loadFinished only receives events in between.
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_view_sql_list, container, false);

        mFab = (FloatingActionButton) layout.findViewById(R.id.view_query_sql_fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spin keeps running until loadFinished clears it when a
                // ViewQueryLoadingFinishedEvent arrives.
                Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise360);
                mFab.startAnimation(rotateAnimation);
                // The query is not run here; a subscriber to ViewQueryLoadingEvent does the work
                // for this database and query pair.
                EventBus.getInstance().post(new ViewQueryLoadingEvent(mDbConfigurationPosition, mQueryConfigurationPosition));
            }
        });

        mViewPager = (ViewPager) layout.findViewById(R.id.viewSqlListViewPager);
        // Page count comes from the configuration's current query list, so a page index equals a
        // query index.
        mViewPager.setAdapter(new ViewSqlListViewPagerAdapter(getChildFragmentManager(), mDbConfigurationPosition));
        // Opens on the query the fragment was created for.
        mViewPager.setCurrentItem(mQueryConfigurationPosition);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during a swipe with the leftmost visible page, so the position
                // and title follow the drag before a page settles.
                mQueryConfigurationPosition = position;
                String title = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(mQueryConfigurationPosition).getName();
                // Unnamed queries fall back to a generic toolbar title.
                if (title == null)
                    title = getString(R.string.view_toolbar_title_query);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
                if (!mFab.isShown()) mFab.show();
            }

            @Override
            public void onPageSelected(int position) {
                mQueryConfigurationPosition = position;
                String title = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(mQueryConfigurationPosition).getName();
                if (title == null)
                    title = getString(R.string.view_toolbar_title_query);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
                if (!mFab.isShown()) mFab.show();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The button hides while the user drags and comes back once the pager starts
                // settling; idle needs no change.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (mFab.isShown()) mFab.hide();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        mFab.show();
                        break;
                }
            }
        });


        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments persist with the fragment, so a view restored after recreation does not
        // export again.
        if (mExport && savedInstanceState == null) export();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.db_detail_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_query_delete:
                // The removed query and its index are kept so the snackbar's undo can put it back
                // in place.
                final QueryConfiguration queryConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(mQueryConfigurationPosition);
                final int oldQueryPosition = mQueryConfigurationPosition;
                ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).removeQueryConfiguration(mQueryConfigurationPosition);
                int qcCount = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfigurationList().size();
                // Posted after removal so listeners see the shortened list.
                EventBus.getInstance().post(new ViewQueryDeletedEvent());
                // With no queries left there is nothing to page through, so the activity closes.
                if (qcCount >= 1) {
                    mFab.hide();
                    mViewPager.getAdapter().notifyDataSetChanged();
                    // Picks the page after the current index if it exists, else the one before;
                    // with 3 queries and index 0 deleted, qcCount is 2 and 0+1<2, so page 1 is
                    // shown, which now holds the former third query.
                    mViewPager.setCurrentItem((mQueryConfigurationPosition + 1 < qcCount) ? mQueryConfigurationPosition + 1 : mQueryConfigurationPosition - 1);
                    Snackbar.make(getView(), R.string.query_list_snackbar_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mFab.hide();
                                    // Reinserts at the index the query was deleted from, then
                                    // jumps to it.
                                    ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).addQueryConfiguration(oldQueryPosition, queryConfiguration);
                                    mViewPager.getAdapter().notifyDataSetChanged();
                                    mViewPager.setCurrentItem(oldQueryPosition);
                                    mFab.show();
                                }
                            })
                            .show();
                    mFab.show();
                } else
                    getActivity().finish();
                break;
            case R.id.menu_item_query_export:
                // check android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getActivity() instanceof ViewActivity) {
                    // request write permission
                    ((ViewActivity)getActivity()).checkForPermission();
                }

                export();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void loadFinished (ViewQueryLoadingFinishedEvent event) {
        mFab.clearAnimation();
    }

    private void export() {
        showExportFileSelectionDialog();
    }

    private void showExportFileSelectionDialog() {
        final FileDialog fileDialog = new FileDialog(getContext());
        // Browsing starts at the external storage root with export.zip as the proposed name;
        // folders are selectable because the name is appended to the chosen directory.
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
                        // Joins the chosen directory and the file name, e.g. directory exports and
                        // name export.zip give exports/export.zip.
                        String filepath = fileDialog.getSelectedFile() + File.separator + fileDialog.getFile();

                        showExportDialog(filepath);
                    }
                })
                .setTitle(getString(R.string.db_detail_table_export_selection_dialog_title))
                .show();
    }

    private void showExportDialog(final String filePath) {
        // The query text is read once here, so later page changes do not alter this export.
        final String query = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(mQueryConfigurationPosition).getQuery();
        // One-element holder that lets the task's callback reach the dialog, which is created only
        // after the task starts; onPostExecute runs on the main thread after this method returns,
        // so the holder is filled by then.
        final List<AlertDialog> dialogHolder = new ArrayList<>();
        // Marks the query as executed when the export starts, whatever its outcome.
        ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(mQueryConfigurationPosition).setLastExecution(DateTime.now());
        // Shown in the export dialog until the task ends
        final ProgressBar progressBar = new ProgressBar(getContext());
        final AsyncTask<String ,Integer,Boolean> task = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // Stays null when no query is passed, and onPostExecute treats null like a
                // failure.
                Boolean result = null;
                if(params.length!=0) {
                    DbConfiguration dbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition);
                    try {
                        // The task itself is handed to the connector together with the target
                        // path; a DbException turns into a false result.
                        dbConfiguration.getDbConnector().queryForCsvZip(dbConfiguration, params[0], getContext(),null,filePath, this);
                        result = true;
                    } catch (DbException e) {
                        result = false;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread; the task removes itself so onDestroy does not cancel a
                // finished task.
                taskList.remove(this);
                // UI work is skipped when the fragment is detached or no dialog exists.
                if(getContext()!=null && dialogHolder.size()>0) {
                    if(result==null || !result) {
                        TextView textView = new TextView(getContext());
                        textView.setText(R.string.db_detail_table_export_dialog_error);
                        // A shown dialog keeps its view, so the text takes the progress bar's place
                        ((ViewGroup) progressBar.getParent()).addView(textView);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // On success the progress dialog closes and a toast confirms the export.
                        dialogHolder.get(0).dismiss();
                        Toast.makeText(getContext(),R.string.db_detail_table_export_dialog_successfull,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(query);
        taskList.add(task);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.db_detail_table_export_dialog_title)
                .setView(progressBar)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A cancelled AsyncTask gets no onPostExecute call, so no error text or
                        // toast follows.
                        task.cancel(true);
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialogHolder.add(dialog);
        mExportDialog = dialog;
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Cancels each unfinished export so its onPostExecute never runs against a destroyed
        // fragment.
        for(AsyncTask task : taskList) {
            task.cancel(true);
        }

        if (mExportDialog != null)
            mExportDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Matches the register call in onCreate.
        EventBus.getInstance().unregister(this);
        super.onDetach();
    }
}
