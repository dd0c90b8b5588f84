/*
 * Lists the database views of one configuration by reusing the tables fragment and overriding only
 * what differs: which filtered list is read, which event is posted, which extras start the detail
 * activity, and how sorting and filtering are set. The sort and filter dialogs pass the user's
 * choices to updateSortOrder and updateFilter, which hand them to updateFilteredViewList on the
 * shared configuration and then refresh mListAdapter. getFilteredTableInfoList reads that filtered
 * view list back for display.
 */
package de.privarel.sqlclient;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.DbDetailTablesFabPressedEvent;
import de.privarel.sqlclient.eventbus.DbDetailViewsFabPressedEvent;
import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.ViewViewsLoadingFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.TableInfo;
import de.privarel.sqlclient.model.ViewTableFilterConfiguration;
import de.privarel.sqlclient.model.ViewTableSortConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DbDetailViewsFragment extends DbDetailTablesFragment {
    protected static int FRAGMENT_VIEW_TYPE = 3;

    /**
     * The position goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DbDetailViewsFragment newInstance(int dbConfigurationPosition) {
        DbDetailViewsFragment fragment = new DbDetailViewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void triggerViewLoadingFinishedEvent() {
        EventBus.getInstance().post(new ViewViewsLoadingFinishedEvent());
    }

    @Override
    protected void showSortDialog() {
        // Item order matters: index 0 is name and index 1 is catalog, matching the mapping to 101
        // and 102 below.
        String[] items = new String[]{getString(R.string.db_detail_sort_by_name), getString(R.string.db_detail_sort_by_catalog)};

        // One-element lists act as mutable holders because the anonymous listeners can only
        // capture final locals; selectedType starts with the stored sort type, so pressing a
        // button without tapping an item keeps that type.
        final List<Integer> selectedItem = new ArrayList<>();
        final List<Integer> selectedType = new ArrayList<>();

        int sortType = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getViewSortConfiguration().getSortBy();
        selectedType.add(sortType);

        // 101: sort by name, 102: sort by catalog
        switch (sortType) {
            // For example a stored 102 preselects index 1, while a value that is neither 101 nor
            // 102 preselects index 0 and stays in selectedType until an item is tapped.
            case 101:
                selectedItem.add(0);
                break;
            case 102:
                selectedItem.add(1);
                break;
            default:
                selectedItem.add(0);
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.db_detail_dialog_sort_title)
                .setSingleChoiceItems(items, selectedItem.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the held type with the tapped one, so tapping index 0 and then
                        // the descending button yields a configuration of 101 and 202.
                        selectedType.clear();
                        switch (which) {
                            case 0:
                                selectedType.add(101);
                                break;
                            case 1:
                                selectedType.add(102);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.db_detail_sort_by_ascending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 201: ascending
                        updateSortOrder(new ViewTableSortConfiguration(selectedType.get(0), 201));
                        mListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_detail_sort_by_descending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 202: descending
                        updateSortOrder(new ViewTableSortConfiguration(selectedType.get(0), 202));
                        mListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    protected void showFilterDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.db_detail_dialog_filter_title);
        // This configuration object is changed only in the positive-button handler, so cancelling
        // the dialog leaves the filter as it was.
        final ViewTableFilterConfiguration filterConfiguration = ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getViewFilterConfiguration();

        // using custom content view
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.db_detail_filter_dialog, null);
        final ListView catalogListView = ((ListView) layout.findViewById(R.id.db_detail_filter_dialog_catalog_listView));
        // Checked state kept parallel to mCatalogNameList by index and preset from the catalogs
        // already in the filter; the row checkboxes write here, not into the configuration.
        final List<Boolean> catalogCheckList = new ArrayList<>();
        for (int i = 0; i < mCatalogNameList.size(); i++) {
            if (filterConfiguration.getCatalogNames()
                    .contains(mCatalogNameList.get(i))) {
                catalogCheckList.add(true);
            } else {
                catalogCheckList.add(false);
            }
        }
        BaseAdapter catalogAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mCatalogNameList.size();
            }

            @Override
            public Object getItem(int position) {
                return mCatalogNameList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each row is inflated fresh and takes its checkbox state from catalogCheckList,
                // so a toggled row keeps its state when the list draws it again.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.db_detail_filter_dialog_catalog_content, parent, false);
                CheckBox checkBox = ((CheckBox) view.findViewById(R.id.db_detail_filter_dialog_catalog_list_checkBox));
                // The state is set before the listener is attached, so restoring it does not write
                // back into catalogCheckList.
                checkBox.setChecked(catalogCheckList.get(position));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        catalogCheckList.set(position, isChecked);
                    }
                });
                TextView textView = ((TextView) view.findViewById(R.id.db_detail_filter_dialog_catalog_list_textView));
                textView.setText(mCatalogNameList.get(position));
                return view;
            }
        };
        catalogListView.setAdapter(catalogAdapter);

        // The shared filter layout also has a type section; hiding the list, its label and the
        // divider leaves only the catalog list.
        final ListView typeListView = ((ListView) layout.findViewById(R.id.db_detail_filter_dialog_type_listView));
        typeListView.setVisibility(View.GONE);
        View divider = layout.findViewById(R.id.db_detail_filter_dialog_divider);
        divider.setVisibility(View.GONE);
        View textView = layout.findViewById(R.id.db_detail_filter_dialog_type_textView);
        textView.setVisibility(View.GONE);
        Helper.setListViewHeightBasedOnChildren(catalogListView);
        alertDialogBuilder.setView(layout);

        // set dialog buttons
        alertDialogBuilder
                .setPositiveButton(R.string.menu_item_filter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Rebuilds the catalog names from scratch in mCatalogNameList
                                // order; with nothing checked the collection is left empty.
                                filterConfiguration.getCatalogNames()
                                        .clear();
                                for (int i = 0; i < catalogCheckList.size(); i++) {
                                    if (catalogCheckList.get(i)) {
                                        filterConfiguration.getCatalogNames()
                                                .add(mCatalogNameList.get(i));
                                    }
                                }
                                updateFilter(filterConfiguration);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    @Override
    protected void updateSortOrder(ViewTableSortConfiguration viewTableSortConfiguration) {
        // Passes only the sort configuration, with null in the filter slot.
        ConfigurationManager.getInstance()
                .getDbConfiguration(mDbConfigurationPosition)
                .updateFilteredViewList(null, viewTableSortConfiguration);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void updateFilter(ViewTableFilterConfiguration viewTableFilterConfiguration) {
        // Passes only the filter configuration, with null in the sort slot.
        ConfigurationManager.getInstance()
                .getDbConfiguration(mDbConfigurationPosition)
                .updateFilteredViewList(viewTableFilterConfiguration, null);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the parent's handler with a no-op, so only the DbDetailViewsFabPressedEvent handler
     * below reloads this list.
     */
    @Override
    public void fabPressed(DbDetailTablesFabPressedEvent event) {
        // this is not used in DbDetailViewsFragment
    }

    @Subscribe
    public void fabPressed(DbDetailViewsFabPressedEvent event) {
        // Runs for each DbDetailViewsFabPressedEvent posted to the bus; the clear comes first so
        // loadListView starts from an empty table info list.
        ConfigurationManager.getInstance().getDbConfiguration(mDbConfigurationPosition).getTableInfoList().clear();
        loadListView();
    }

    @Override
    protected List<TableInfo> getFilteredTableInfoList() {
        List<TableInfo> tableInfoList;
        // Any exception from the lookup or from building the filtered list yields an empty list,
        // so nothing is shown instead of the fragment failing.
        try {
            tableInfoList = ConfigurationManager.getInstance()
                    .getDbConfiguration(mDbConfigurationPosition)
                    .getFilteredViewList();
        } catch (Exception e) {
            tableInfoList = new ArrayList<>();
        }
        return tableInfoList;
    }

    @Override
    protected ViewTableFilterConfiguration getTableFilterConfiguration() {
        return ConfigurationManager.getInstance()
                .getDbConfiguration(mDbConfigurationPosition)
                .getViewFilterConfiguration();
    }

    @Override
    protected void showData(int dbConfigurationPosition, int queryConfigurationPosition, View view) {
        // The detail activity gets the view type flag and both positions; the second position
        // travels under VIEW_CONFIGURATION_POSITION.
        Intent i = new Intent(getContext(), ViewActivity.class);
        i.putExtra(ViewActivity.VIEW_TYPE, ViewActivity.VIEW_TYPE_VIEW);
        i.putExtra(ViewActivity.DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        i.putExtra(ViewActivity.VIEW_CONFIGURATION_POSITION, queryConfigurationPosition);

        // On Jelly Bean and later the new activity scales up from the tapped view, starting at its
        // top-left corner with its full width and height; older versions start it without the
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            // Started through the activity, so the result arrives in the activity's
            // onActivityResult rather than this fragment's.
            getActivity().startActivityForResult(i, 1001, options.toBundle());
        } else {
            getActivity().startActivityForResult(i, 1001);
        }
    }
}
