/*
 * Shows the saved queries of one database configuration, which is identified by its position in
 * ConfigurationManager. The list adapter reads that configuration live on every call instead of
 * caching it. Tapping a row, or receiving the FAB event, opens ViewActivity for a query position.
 * The context menu deletes a query (with undo), shares it, or copies or moves it to another
 * database. The fragment registers on the EventBus in onCreate and unregisters in onDetach, and
 * the subscribers refresh the adapter so changes posted elsewhere appear here. Rows, intents and
 * stored queries are linked by index, so reordering a query list changes which query a position
 * means.
 */
package de.privarel.sqlclient;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.DbDetailSqlFabPressedEvent;
import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.QueryChangedEvent;
import de.privarel.sqlclient.eventbus.QueryNameChangedEvent;
import de.privarel.sqlclient.eventbus.ViewQueryDeletedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.QueryConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class DbDetailSqlFragment extends Fragment {

    private static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    /**
     * Index into ConfigurationManager's configuration list; it stays 0 when no arguments were
     * supplied.
     */
    private int mDbConfigurationPosition;
    private ListView mQueryList;

    public DbDetailSqlFragment() {}

    public static DbDetailSqlFragment newInstance(int dbConfigurationPosition) {
        DbDetailSqlFragment fragment = new DbDetailSqlFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDbConfigurationPosition = getArguments().getInt(ARG_DB_CONFIGURATION_POSITION);
        }
        // Registration here is paired with unregister in onDetach, but mQueryList used by the
        // subscribers is only assigned later in onCreateView.
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout =  inflater.inflate(R.layout.fragment_db_detail_sql, container, false);
        mQueryList = (ListView) layout.findViewById(R.id.dbDetailSqlListView);
        // Enables the row context menu, which long-press and the options icon both open.
        registerForContextMenu(mQueryList);
        mQueryList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Any exception thrown while looking up the configuration or its query list yields
                // an empty list rather than propagating.
                int count = 0;
                try {
                    count = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfigurationList().size();
                } catch (Exception ignored) {}
                return count;
            }

            @Override
            public Object getItem(int position) {
                return ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on every call because convertView is ignored.
                final View view = inflater.inflate(R.layout.db_detail_sql_content, parent, false);

                QueryConfiguration queryConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(position);

                TextView nameTextView = (TextView) view.findViewById(R.id.dbDetailSqlContentNameTextView);
                // The name line is hidden when the name is null or blank, e.g. "  " trims to empty
                // and gives GONE.
                if(queryConfiguration.getName() == null || queryConfiguration.getName().trim().isEmpty()){
                    nameTextView.setVisibility(View.GONE);
                }else{
                    nameTextView.setText(queryConfiguration.getName());
                }

                TextView queryTextView = (TextView) view.findViewById(R.id.dbDetailSqlContentQueryTextView);
                queryTextView.setText(queryConfiguration.getQuery());

                TextView lastExecutedTextView = (TextView) view.findViewById(R.id.dbDetailSqlContentLastExecutionTextView);
                // A query never executed has no last execution, which shows as an empty string;
                // the creation time is formatted without a null check.
                lastExecutedTextView.setText(queryConfiguration.getLastExecution() == null ? "" : queryConfiguration.getLastExecution().toString(DateTimeFormat.shortDateTime()));
                TextView createdTextView = (TextView) view.findViewById(R.id.dbDetailSqlContentCreatedTextView);
                createdTextView.setText(queryConfiguration.getCreated().toString(DateTimeFormat.shortDateTime()));

                ImageView optionsImageView = (ImageView) view.findViewById(R.id.dbDetailSqlContentMoreImageView);
                // Tapping the options icon simulates a long click on the row, so it shows the same
                // context menu as a long-press.
                optionsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.performLongClick();
                    }
                });
                return view;
            }
        });
        mQueryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showQuery(mDbConfigurationPosition, position, view);
            }
        });
        return layout;
    }

    /**
     * The intent carries positions, not objects; ViewActivity resolves them against
     * ConfigurationManager. Request code 1001 goes through the hosting activity, so the activity
     * receives the result.
     */
    private void showQuery(int dbConfigurationPosition, int queryConfigurationPosition, View view){
        Intent i = new Intent(getContext(), ViewActivity.class);
        i.putExtra(ViewActivity.VIEW_TYPE, ViewActivity.VIEW_TYPE_QUERY);
        i.putExtra(ViewActivity.DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        i.putExtra(ViewActivity.VIEW_CONFIGURATION_POSITION, queryConfigurationPosition);
        // The scale-up transition needs API 16 and a source view, so without either the activity
        // starts without options.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || view == null){
            this.getActivity().startActivityForResult(i, 1001);
        }else{
            // The new activity grows from the full bounds of the tapped view, starting at its
            // top-left corner.
            ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            this.getActivity().startActivityForResult(i, 1001, activityOptions.toBundle());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.db_detail_sql_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menus opened on a list row carry AdapterContextMenuInfo; any other item falls
        // straight through to super.
        if(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo){
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final int position =  info.position;
            // The query object is captured before any removal, so undo and move can reinsert the
            // same instance.
            final QueryConfiguration queryConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getQueryConfiguration(position);

            // The picker dialog is built for every choice but is only given a list and shown for
            // copy and move.
            final AlertDialog dbListViewDialog = new AlertDialog.Builder(getContext())
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();
            ListView dbListView = null;
            // dbListView is created only for the copy and move ids, which are the only cases below
            // that use it.
            if(item.getItemId() == R.id.menu_item_context_db_sql_item_copy || item.getItemId() == R.id.menu_item_context_db_sql_item_move){
                List<String> dbNameList = new ArrayList<>();
                for(DbConfiguration c : ConfigurationManager.getInstance().getDbConfigurationList()){
                    // A database without a name is labelled by its host URL. Labels are added in
                    // list order, so the clicked index equals the configuration index.
                    dbNameList.add(c.getName() != null && !c.getName().isEmpty() ? c.getName() : c.getHostUrl());
                }
                dbListView = new ListView(getContext());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, dbNameList.toArray(new String[0]));
                dbListView.setAdapter(adapter);
                dbListViewDialog.setView(dbListView);
            }

            switch(item.getItemId()){
                case R.id.menu_item_context_db_sql_item_delete:
                    // The removal is announced on the bus; this fragment's own queryDeleted
                    // subscriber then refreshes the list.
                    ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).removeQueryConfiguration(position);
                    EventBus.getInstance().post(new ViewQueryDeletedEvent());
                    Snackbar.make(getView(), R.string.query_list_snackbar_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo reinserts the captured query at its old index, which
                                    // matches its former place only if the list has not changed
                                    // meanwhile.
                                    ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).addQueryConfiguration(position, queryConfiguration);
                                    ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
                                }
                            })
                            .show();
                    break;
                case R.id.menu_item_context_db_sql_item_share:
                    // Sends the raw query text as plain text through a system chooser.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, queryConfiguration.getQuery());
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.query_list_share_to)));
                    break;
                case R.id.menu_item_context_db_sql_item_copy:
                    dbListViewDialog.setTitle(R.string.query_list_copy_dialog_title);
                    dbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
                            // The copy constructor makes a separate QueryConfiguration, so the
                            // copy is appended to the target database and the original stays here.
                            QueryConfiguration copiedQueryConfiguration = new QueryConfiguration(queryConfiguration);
                            ConfigurationManager.getInstance().getDbConfiguration(listPosition).addQueryConfiguration(copiedQueryConfiguration);
                            ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
                            dbListViewDialog.dismiss();
                            Toast.makeText(getContext(), R.string.query_list_copy_toast, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dbListViewDialog.show();
                    break;
                case R.id.menu_item_context_db_sql_item_move:
                    dbListViewDialog.setTitle(R.string.query_list_move_dialog_title);
                    dbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
                            // The query is removed from the current database before it is appended
                            // to the target. If the target is this same database, the query simply
                            // moves to the end of the list.
                            ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).removeQueryConfiguration(position);
                            ConfigurationManager.getInstance().getDbConfiguration(listPosition).addQueryConfiguration(queryConfiguration);
                            ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
                            dbListViewDialog.dismiss();
                            Toast.makeText(getContext(), R.string.query_list_move_toast, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dbListViewDialog.show();
                    break;
            }
        }
        // Handled items still return the superclass result.
        return super.onContextItemSelected(item);
    }

    /**
     * Refreshes the list after a query deletion is posted, including deletions from this fragment.
     */
    @Subscribe
    public void queryDeleted(ViewQueryDeletedEvent event){
        ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
    }
    @Subscribe
    public void fabPressed(DbDetailSqlFabPressedEvent event){
        QueryConfiguration q = new QueryConfiguration();
        // addQueryConfiguration returns the new query's index, so the empty query opens straight
        // away. The FAB acts as the animation source, and if it is not found showQuery starts
        // without a transition.
        int position = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).addQueryConfiguration(q);
        View view = getActivity().findViewById(R.id.dbDetailSqlFab);
        showQuery(mDbConfigurationPosition, position, view);
    }

    /**
     * Re-reads the list so a renamed query shows its new name.
     */
    @Subscribe
    public void queryNameUpdated(QueryNameChangedEvent event){
        ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Re-reads the list so edited query text appears.
     */
    @Subscribe
    public void queryChanged(QueryChangedEvent event){
        ((BaseAdapter) mQueryList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // Unregisters before detaching so the bus stops delivering events to a fragment that has
        // left its activity.
        EventBus.getInstance().unregister(this);
        super.onDetach();
    }
}
