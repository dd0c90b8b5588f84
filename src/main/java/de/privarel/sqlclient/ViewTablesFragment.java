/*
 * Shows the rows of one table of a database configuration as HTML in a WebView. The configuration
 * and table are looked up once in onCreate; when the view exists the fragment posts a
 * ViewTableLoadEvent that its own subscriber loadButtonClicked receives, so the first load and
 * later reload requests share one path. loadData fetches the HTML on an AsyncTask, then either
 * displays it or shows an error dialog, and in both cases posts ViewTablesRefreshFinishedEvent.
 */
package de.privarel.sqlclient;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewTableLoadEvent;
import de.privarel.sqlclient.eventbus.ViewTablesRefreshFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ViewTablesFragment extends Fragment {
    protected static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    protected static final String ARG_TABLE_POSITION = "tablePosition";

    protected int mDbConfigurationPosition;
    protected int mTablePosition;

    /**
     * Resolved once in onCreate; stays null without arguments, and loadData then produces no HTML.
     */
    protected DbConfiguration mDbConfiguration;
    protected TableInfo mTableInfo;
    private WebView mDataWebView;
    /**
     * Load tasks in flight; each removes itself on completion, and any left are cancelled in
     * onDestroy.
     */
    private List<AsyncTask> taskList = new ArrayList<>();

    public ViewTablesFragment() {
        // Required empty public constructor
    }

    public static ViewTablesFragment newInstance(int dbConfigurationPosition, int tablePosition) {
        ViewTablesFragment fragment = new ViewTablesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_TABLE_POSITION, tablePosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDbConfigurationPosition = getArguments().getInt(ARG_DB_CONFIGURATION_POSITION);
            mDbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition);
            mTablePosition = getArguments().getInt(ARG_TABLE_POSITION);
            // Goes through getTableInfo so a subclass can resolve the table another way.
            mTableInfo = getTableInfo(mDbConfigurationPosition, mTablePosition);
        }
        EventBus.getInstance().register(this);
    }

    /**
     * Indexes the filtered table list, so tablePosition counts only tables that pass the filter;
     * an index outside the list throws.
     */
    protected TableInfo getTableInfo(int dbConfigurationPosition, int tablePosition) {
        return ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition).getFilteredTableList().get(tablePosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_view_tables, container, false);
        mDataWebView = (WebView) layout.findViewById(R.id.view_table_web_view);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Posted rather than calling loadData directly; this fragment is already registered from
        // onCreate, so its own subscriber receives the event and loads.
        EventBus.getInstance().post(new ViewTableLoadEvent(mDbConfigurationPosition, mTablePosition));
        super.onViewCreated(view, savedInstanceState);
    }

    protected void loadData() {
        taskList.add(new AsyncTask<TableInfo, Integer, String>() {
            String error = null;

            @Override
            protected String doInBackground(TableInfo... params) {
                String html = null;
                // Without a table, configuration or connector no query runs and html stays null,
                // which onPostExecute shows as an error with no message.
                if (params.length > 0 &&
                        mDbConfiguration != null &&
                        mDbConfiguration.getDbConnector() != null) {
                    try {
                        // The task itself is passed to the connector along with the table.
                        html = mDbConfiguration.getDbConnector().queryTableForHtml(mDbConfiguration, params[0], getContext(), this);
                    } catch (DbException e) {
                        // The message is kept for the error dialog while html stays null.
                        error = e.getMessage();
                    }
                }
                return html;
            }

            @Override
            protected void onPostExecute(String s) {
                taskList.remove(this);
                // UI work is skipped once the fragment is detached.
                if (getContext() != null) {
                    if (s == null) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.db_settings_sql_error)
                                .setMessage(error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        mDataWebView.getSettings().setBuiltInZoomControls(true);
                        mDataWebView.getSettings().setDefaultTextEncodingName("utf-8");
                        // Base64 content spares the HTML any URL escaping of characters such as %
                        // or #, and the UTF-8 bytes keep non-ASCII text intact.
                        mDataWebView.loadData(Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
                    }
                    // Posted after both success and error, but not when the fragment was detached.
                    triggerRefreshFinishedEvent();
                }
            }
        }.execute(mTableInfo));
    }

    protected void triggerRefreshFinishedEvent() {
        EventBus.getInstance().post(new ViewTablesRefreshFinishedEvent(mDbConfigurationPosition, mTablePosition));
    }

    @Subscribe
    public void loadButtonClicked(ViewTableLoadEvent event) {
        // Events carry positions, so only the fragment for the same database and table reloads,
        // and other subscribers ignore it.
        if (event.getDbConfigurationPosition() == mDbConfigurationPosition &&
                event.getTablePosition() == mTablePosition) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled tasks skip onPostExecute, so no dialog or WebView update follows destruction.
        for(AsyncTask task : taskList) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Matches the register call in onCreate.
        EventBus.getInstance().unregister(this);
        super.onDetach();
    }
}
