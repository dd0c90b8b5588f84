/*
 * Lists the tables of one stored database configuration in a RecyclerView. It fetches catalogs and
 * table metadata on a background task and caches them in the configuration object held by
 * ConfigurationManager. That configuration is looked up by the position given to newInstance, and
 * rendering, sorting and filtering all go back to it: the adapter reads its filtered list, and the
 * sort and filter dialogs write new settings into it and then refresh the adapter. A
 * floating-action-button event from the event bus clears the cached table list and forces a new
 * fetch, and tasks still listed as pending are cancelled in onDestroy.
 */
package de.privarel.sqlclient;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.DbDetailTablesFabPressedEvent;
import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewTablesLoadingFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;
import de.privarel.sqlclient.model.ViewTableFilterConfiguration;
import de.privarel.sqlclient.model.ViewTableSortConfiguration;
import de.privarel.sqlclient.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class DbDetailTablesFragment extends Fragment {
    protected static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    /** Time span in milliseconds that is compared against the last table info update */
    private static int REFRESH_THRESHOLD = 60 * 60 * 1000; // 60 minutes

    /**
     * Created in onCreateView, so loadListView and the dialogs may only run once the view exists.
     */
    protected TableInfoViewAdapter mListAdapter;
    /**
     * Index into ConfigurationManager's configurations; stays 0 when the fragment has no
     * arguments.
     */
    protected int mDbConfigurationPosition;
    /**
     * Set only by a successful fetch; while it is null, loadListView always fetches, even if the
     * configuration already holds a recent table list.
     */
    protected List<String> mCatalogNameList;
    /**
     * Types gathered during the last successful fetch; the filter dialog offers them as
     * checkboxes, leaving out "VIEW".
     */
    protected Set<String> mDataTypeSet;
    private View mEmptyView;
    private RecyclerView mListView;

    /**
     * Tasks are added just before execute and removed in onPostExecute, so onDestroy only cancels
     * tasks that have not yet delivered a result.
     */
    private List<AsyncTask> taskList = new ArrayList<>();

    /**
     * The position is stored in the arguments bundle rather than a field, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static DbDetailTablesFragment newInstance(int dbConfigurationPosition) {
        DbDetailTablesFragment fragment = new DbDetailTablesFragment();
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

        // Registering here lets fabPressed receive bus events; the matching unregister happens in
        // onDetach, not in onDestroy.
        EventBus.getInstance().register(this);

        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_db_detail_tables, container, false);

        mListView = (RecyclerView) layout.findViewById(R.id.dbDetailTableListView);

        mListView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mListAdapter = new TableInfoViewAdapter();
        mListView.setAdapter(mListAdapter);

        mEmptyView = layout.findViewById(R.id.dbDetailTableEmptyContainer);

        return layout;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so mListView, mEmptyView and mListAdapter are already assigned
        // when loadListView touches them.
        loadListView();
    }

    protected void loadListView() {
        final DbConfiguration config = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition);
        // The fetch is skipped for a null configuration, or when this fragment has fetched before
        // and the non-empty cached list was updated within REFRESH_THRESHOLD. A null or empty list
        // always leads to a fetch. A non-empty list requires getLastTableInfoUpdate() to be
        // non-null.
        if(config == null || (mCatalogNameList != null && config.getTableInfoList() != null && config.getTableInfoList().size() != 0 && config.getLastTableInfoUpdate().isAfter(DateTime.now().minus(REFRESH_THRESHOLD)))){
            // Cached path: the adapter reads the configuration's filtered list directly, so a
            // notify is enough to show it.
            mEmptyView.setVisibility(View.GONE);
            mListAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
            return;
        }

        // The task keeps its results in its own fields while in the background and copies them
        // into the fragment only in onPostExecute, on the UI thread.
        AsyncTask<DbConfiguration, Integer, List<TableInfo>> asyncTask = new AsyncTask<DbConfiguration, Integer, List<TableInfo>>() {
            List<String> catalogNameList;
            String error = null;
            // Handed to listTables together with the configuration and stored as mDataTypeSet
            // after a successful fetch.
            Set<String> dataTypeSet = new HashSet<>();

            @Override protected void onPreExecute() {
                // The empty container stays visible while loading, and the list is disabled until
                // a successful result arrives.
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setEnabled(false);
            }

            @Override protected List<TableInfo> doInBackground(DbConfiguration... params) {
                List<TableInfo> tableInfoList = null;
                // With no parameter both results stay null; on a DbException only the message is
                // kept, and the table list stays null.
                if (params.length > 0) {
                    try {
                        catalogNameList = params[0].getDbConnector().listCatalogs(params[0]);
                        tableInfoList = params[0].getDbConnector().listTables(params[0], dataTypeSet);
                    } catch (DbException e) {
                        error = e.getMessage();
                    }
                }
                return tableInfoList;
            }

            @Override protected void onPostExecute(List<TableInfo> tableInfos) {
                try {
                    // Removed first so the pending list is correct even if a later step throws and
                    // the catch block swallows it.
                    taskList.remove(this);
                    if (error == null) {
                        mCatalogNameList = catalogNameList;
                        mDataTypeSet = dataTypeSet;
                        // The fresh list replaces the configuration's cache; updateFilter(null)
                        // then rebuilds the filtered list with a null filter argument and
                        // refreshes the adapter.
                        config.setTableInfoList(tableInfos);
                        // This timestamp is what loadListView compares against REFRESH_THRESHOLD
                        // on the next call.
                        config.setLastTableInfoUpdate(DateTime.now());
                        updateFilter(null);
                        mListView.setVisibility(View.VISIBLE);
                        mListView.setEnabled(true);
                        mEmptyView.setVisibility(View.GONE);
                        // The loading-finished event is posted only on success; the error branch
                        // posts nothing.
                        triggerViewLoadingFinishedEvent();
                    } else {
                        // On error the cached fields are left unchanged, and the empty container
                        // and disabled list set in onPreExecute remain as they were.
                        new AlertDialog.Builder(getContext()).setTitle(R.string.db_settings_table_error).setMessage(error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                } catch (Exception ex){
                    //The Activity could have been closed
                }
            }
        };
        // Tracked before execute so onDestroy can cancel it even if it is still queued.
        taskList.add(asyncTask);
        asyncTask.execute(config);
    }

    protected void triggerViewLoadingFinishedEvent() {
        // Posted on the shared bus after each successful fetch, for whichever subscribers listen
        // for this event type.
        EventBus.getInstance().post(new ViewTablesLoadingFinishedEvent());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.db_detail_tables_menu, menu);

        // The search view comes from the inflated menu, so its listeners are replaced each time
        // the menu is created.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_item_db_detail_tables_search).getActionView();
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // setSearchTerm returns the filter configuration itself, so the shared filter is
                // changed in place and then applied through updateFilter.
                updateFilter(getTableFilterConfiguration().setSearchTerm(query));
                return true;
            }

            @Override public boolean onQueryTextChange(String newText) {
                // Returning true without filtering means typing alone does nothing; the list
                // changes only on submit.
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override public boolean onClose() {
                // Closing the search clears the term and reapplies the filter; returning false
                // lets the SearchView carry out its default close behaviour.
                updateFilter(getTableFilterConfiguration().setSearchTerm(null));
                return false;
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_item_db_detail_tables_sort:
                showSortDialog();
                break;
            case R.id.menu_item_db_detail_tables_filter:
                showFilterDialog();
                break;
        }
        // The chosen dialog is shown first; the return value still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows three sort options with the current one preselected; the Ascending and Descending
     * buttons both apply the chosen field, each with its own direction.
     */
    protected void showSortDialog() {
        final String[] items = new String[] {
                getString(R.string.db_detail_sort_by_name),
                getString(R.string.db_detail_sort_by_catalog),
                getString(R.string.db_detail_sort_by_type)};

        // Single-element lists serve as mutable holders, since the anonymous listeners can only
        // capture final references.
        final List<Integer> selectedItem = new ArrayList<>();
        final List<Integer> selectedType = new ArrayList<>();
        final int sortType = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getTableSortConfiguration().getSortBy();
        selectedType.add(sortType);
        // 101 = by name, 102 = by catalog, 103 = by type
        switch (sortType) {
            case 101:
                selectedItem.add(0);
                break;
            case 102:
                selectedItem.add(1);
                break;
            case 103:
                selectedItem.add(2);
                break;
            // An unknown code preselects the name row, while selectedType keeps that code; for
            // example, a stored 105 highlights row 0 and is still sent if a button is pressed
            // without tapping a row.
            default:
                selectedItem.add(0);
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.db_detail_dialog_sort_title)
                .setSingleChoiceItems(items, selectedItem.get(0),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Clearing first keeps exactly one entry; which is always 0 to 2
                                // here, because the dialog has three items.
                                selectedType.clear();
                                switch (which) {
                                    case 0:
                                        selectedType.add(101);
                                        break;
                                    case 1:
                                        selectedType.add(102);
                                        break;
                                    case 2:
                                        selectedType.add(103);
                                        break;
                                }
                            }
                        })
                .setNegativeButton(R.string.db_detail_sort_by_ascending,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 201 = ascending
                                updateSortOrder(new ViewTableSortConfiguration(selectedType.get(0), 201));
                                mListAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.db_detail_sort_by_descending,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // 202 = descending
                                updateSortOrder(new ViewTableSortConfiguration(selectedType.get(0), 202));
                                mListAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                .create();
        dialog.show();
    }

    /**
     * Builds two checkbox lists, one for catalogs and one for types, both backed by parallel
     * boolean lists. The shared filter configuration is changed only when the filter button is
     * pressed, so Cancel discards all edits.
     */
    protected void showFilterDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.db_detail_dialog_filter_title);
        final ViewTableFilterConfiguration filterConfiguration = getTableFilterConfiguration();

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.db_detail_filter_dialog, null);

        ListView catalogListView = (ListView) layout.findViewById(R.id.db_detail_filter_dialog_catalog_listView);
        // Index-parallel to mCatalogNameList; each box starts checked if the current filter
        // already contains that catalog name.
        final List<Boolean> catalogCheckList = new ArrayList<>();
        for (int i = 0; i < mCatalogNameList.size(); i++) {
            if (filterConfiguration.getCatalogNames().contains(mCatalogNameList.get(i)))
                catalogCheckList.add(true);
            else
                catalogCheckList.add(false);
        }
        BaseAdapter catalogAdapter = new BaseAdapter() {
            @Override public int getCount() {
                return mCatalogNameList.size();
            }

            @Override public Object getItem(int position) {
                return mCatalogNameList.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            // convertView is ignored and a fresh row is inflated each time; because every box
            // writes its state back into catalogCheckList by position, checks survive scrolling.
            @Override public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.db_detail_filter_dialog_catalog_content, parent, false);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.db_detail_filter_dialog_catalog_list_checkBox);
                checkBox.setChecked(catalogCheckList.get(position));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        catalogCheckList.set(position, isChecked);
                    }
                });

                TextView textView = (TextView) view.findViewById(R.id.db_detail_filter_dialog_catalog_list_textView);
                textView.setText(mCatalogNameList.get(position));

                return view;
            }
        };
        catalogListView.setAdapter(catalogAdapter);

        ListView typeListView = (ListView) layout.findViewById(R.id.db_detail_filter_dialog_type_listView);
        final List<String> typeList = new ArrayList<>();

        // Order follows the set's iteration order, and the parallel typeCheckList and the apply
        // loop both rely on this fixed copy.
        typeList.addAll(mDataTypeSet);
        typeList.remove("VIEW");
        final List<Boolean> typeCheckList = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            if (filterConfiguration.getTableTypes().contains(typeList.get(i)))
                typeCheckList.add(true);
            else
                typeCheckList.add(false);
        }
        BaseAdapter typeAdapter = new BaseAdapter() {
            @Override public int getCount() {
                return typeList.size();
            }

            @Override public Object getItem(int position) {
                return typeList.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            @Override public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.db_detail_filter_dialog_types_content, parent, false);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.db_detail_filter_dialog_types_list_checkBox);
                checkBox.setChecked(typeCheckList.get(position));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        typeCheckList.set(position, isChecked);
                    }
                });

                TextView textView = (TextView) view.findViewById(R.id.db_detail_filter_dialog_types_list_textView);
                // Underscores become spaces before Helper.toTitleCase, so "GLOBAL_TEMPORARY" is
                // passed as "GLOBAL TEMPORARY"; the raw string is still used to pick the icon.
                textView.setText(Helper.toTitleCase(typeList.get(position).replace("_", " ")));

                ImageView imageView = (ImageView) view.findViewById(R.id.db_detail_filter_dialog_types_list_imageView);
                imageView.setImageResource(getTableTypeImageResource(typeList.get(position)));

                return view;
            }
        };
        typeListView.setAdapter(typeAdapter);

        Helper.setListViewHeightBasedOnChildren(catalogListView);
        Helper.setListViewHeightBasedOnChildren(typeListView);

        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(R.string.menu_item_filter, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Both collections are cleared and refilled from the checkbox states; for example,
                // catalogs [a, b, c] with checks [true, false, true] leave exactly a and c.
                filterConfiguration.getCatalogNames().clear();
                for (int i = 0; i < catalogCheckList.size(); i++) {
                    if (catalogCheckList.get(i))
                        filterConfiguration.getCatalogNames().add(mCatalogNameList.get(i));
                }

                filterConfiguration.getTableTypes().clear();
                for (int i = 0; i < typeCheckList.size(); i++) {
                    if (typeCheckList.get(i))
                        filterConfiguration.getTableTypes().add(typeList.get(i));
                }

                // The mutated configuration is passed back so the configuration's filtered list is
                // rebuilt and the adapter refreshed.
                updateFilter(filterConfiguration);

                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog,
                    int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    protected void updateSortOrder(ViewTableSortConfiguration viewTableSortConfiguration) {
        // Only the sort part is supplied; the filter argument is null, mirroring updateFilter,
        // which passes null for the sort.
        ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).updateFilteredTableList(null,
                viewTableSortConfiguration);
        mListAdapter.notifyDataSetChanged();
    }

    protected void updateFilter(ViewTableFilterConfiguration viewTableFilterConfiguration) {
        ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).updateFilteredTableList(
                viewTableFilterConfiguration, null);
        mListAdapter.notifyDataSetChanged();
    }

    @Override public void onDestroy() {
        // cancel(true) may interrupt a running fetch, and AsyncTask does not call onPostExecute
        // for a cancelled task, so no dialog or view update follows destruction.
        for (AsyncTask task : taskList){
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override public void onDetach() {
        // Pairs with the register call in onCreate, so the fragment stops receiving bus events
        // once detached.
        EventBus.getInstance().unregister(this);

        super.onDetach();
    }

    @Subscribe
    public void fabPressed(DbDetailTablesFabPressedEvent event){
        // Clearing the cached list makes its size 0, which fails loadListView's cache check and
        // forces a fetch.
        ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getTableInfoList().clear();
        loadListView();
    }

    protected List<TableInfo> getFilteredTableInfoList() {
        List<TableInfo> filteredTableInfoList;
        // Any exception, such as a missing configuration, yields an empty list, so the adapter
        // shows no rows instead of failing.
        try {
            filteredTableInfoList = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getFilteredTableList();
        } catch (Exception ex) {
            filteredTableInfoList = new ArrayList<>();
        }
        return filteredTableInfoList;
    }

    protected ViewTableFilterConfiguration getTableFilterConfiguration() {
        return ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getTableFilterConfiguration();
    }

    /**
     * Opens ViewActivity for the given table position, which is the position in the filtered list.
     * From API 16 the activity scales up from the tapped row's bounds, and the result goes to the
     * hosting activity because getActivity() starts it.
     */
    protected void showData(int dbConfigurationPosition, int queryConfigurationPosition, View view) {
        Intent i = new Intent(getContext(), ViewActivity.class);
        i.putExtra(ViewActivity.VIEW_TYPE, ViewActivity.VIEW_TYPE_TABLE);
        i.putExtra(ViewActivity.DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        i.putExtra(ViewActivity.VIEW_CONFIGURATION_POSITION, queryConfigurationPosition);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            getActivity().startActivityForResult(i, 1001, options.toBundle());
        }else{
            getActivity().startActivityForResult(i, 1001);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Exact, case-sensitive match on the type string, so "table" in lower case gets the generic
     * icon; any unlisted type also gets the generic icon.
     */
    private int getTableTypeImageResource(String type){
        int resourceId = R.drawable.ic_db_table_other_48dp;
        switch(type){
            case "VIEW":
                resourceId = R.drawable.ic_db_view_48dp;
                break;
            case "TABLE":
            case "BASE TABLE":
                resourceId = R.drawable.ic_db_table_48dp;
                break;
            case "SYNONYM":
                resourceId = R.drawable.ic_db_table_synonym_48dp;
                break;
            case "GLOBAL_TEMPORARY":
                resourceId = R.drawable.ic_language_black_48dp;
                break;
            case "LOCAL_TEMPORARY":
                resourceId = R.drawable.ic_room_black_48dp;
                break;
            case "ALIAS":
                resourceId = R.drawable.ic_reply_all_black_48dp;
                break;
            case "SYSTEM_TABLE":
            case "SYSTEM VIEW":
                resourceId = R.drawable.ic_settings_applications_black_48dp;
                break;
        }
        return resourceId;
    }

    /**
     * Reads the configuration's filtered list on every call without copying it, so getItemCount
     * and onBindViewHolder always see the list's current state.
     */
    public class TableInfoViewAdapter extends RecyclerView.Adapter<TableInfoViewAdapter.ViewHolder> {
        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.db_detail_table_content, parent, false);
            return new ViewHolder(view);
        }

        @Override public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Holds the bound row's TableInfo on the holder; it is reassigned on every bind.
            holder.mTableInfo = getFilteredTableInfoList().get(position);
            holder.mNameView.setText(holder.mTableInfo.getName());

            holder.mCatalogView.setText(holder.mTableInfo.getCatalogName());

            String comment = holder.mTableInfo.getComment();
            // Blank or whitespace-only comments hide the view, so rows without a comment take no
            // space for it.
            if (comment == null || comment.trim().isEmpty()) {
                holder.mCommentView.setVisibility(View.GONE);
            } else {
                holder.mCommentView.setVisibility(View.VISIBLE);
                holder.mCommentView.setText(comment);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position captured at bind time is the filtered-list index that showData
                    // passes on as the table position.
                    showData(mDbConfigurationPosition, position, v);
                }
            });

            holder.mTypeView.setImageResource(getTableTypeImageResource(holder.mTableInfo.getType()));
        }

        @Override public int getItemCount() {
            return getFilteredTableInfoList().size();
        }

        /**
         * Looks up the row's child views once, so binding only sets their contents.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mNameView;
            public final TextView mCatalogView;
            public final TextView mCommentView;
            public final ImageView mTypeView;
            public TableInfo mTableInfo;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mNameView = (TextView) view.findViewById(R.id.dbDetailTableContentNameTextView);
                mCatalogView = (TextView) view.findViewById(R.id.dbDetailTableContentCatalogTextView);
                mCommentView = (TextView) view.findViewById(R.id.dbDetailTableContentCommentTextView);
                mTypeView = (ImageView) view.findViewById(R.id.dbDetailTableContentTypeImageView);
            }
        }
    }
}
