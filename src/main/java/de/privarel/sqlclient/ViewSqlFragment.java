/*
 * Edits, runs and shows one saved SQL query of one database configuration: an editor with syntax
 * highlighting and undo/redo sits beside a resizable drawer whose WebView shows the HTML result.
 * newInstance stores two positions; onCreate uses them to look up both configurations in
 * ConfigurationManager and registers on the event bus. onCreateView builds the drawer and editor,
 * and onViewCreated restores the undo history. A query runs through loadData, started either by
 * the GO key or by the load menu item, whose event comes back to loadButtonClicked. Edits are
 * written into the query configuration at once and saved before each run and in
 * onSaveInstanceState; tasks are cancelled in onDestroy and the bus is dropped in onDetach.
 */
package de.privarel.sqlclient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.privarel.sqlclient.eventbus.EventBus;
import de.privarel.sqlclient.eventbus.QueryNameChangedEvent;
import de.privarel.sqlclient.eventbus.ViewQueryLoadingEvent;
import de.privarel.sqlclient.eventbus.ViewQueryLoadingFinishedEvent;
import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.QueryConfiguration;
import de.privarel.sqlclient.model.SyntaxHighlightingCategory;
import de.privarel.sqlclient.model.UndoRedoHelper;
import de.privarel.sqlclient.views.MaterialDesignDrawer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ViewSqlFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the two positions and onCreate reads them back.
     */
    private static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";
    private static final String ARG_QUERY_CONFIGURATION_POSITION = "queryConfigurationPosition";

    /**
     * Index of the database configuration and of the query within it; they select the
     * configurations, filter bus events and form the undo history key.
     */
    private int dbConfigurationPosition, queryConfigurationPosition;

    /**
     * Every query task started by loadData is kept here so onDestroy can cancel it; entries are
     * never removed.
     */
    private List<AsyncTask> taskList = new ArrayList<>();
    private WebView mDataWebView;
    private EditText mSqlEditText;
    private MaterialDesignDrawer mDrawer;

    private UndoRedoHelper undoRedoHelper;
    private DbConfiguration mDbConfiguration;
    private QueryConfiguration mQueryConfiguration;
    private boolean ignoreTextChange = false;


    /**
     * The framework recreates fragments through this constructor, so all input has to come from
     * the arguments bundle that newInstance sets.
     */
    public ViewSqlFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dbConfigurationPosition Parameter 1.
     * @param queryConfigurationPosition Parameter 2.
     * @return A new instance of fragment ViewSqlFragment.
     */
    public static ViewSqlFragment newInstance(int dbConfigurationPosition, int queryConfigurationPosition) {
        // Arguments set here survive recreation of the fragment, which is why the positions travel
        // in a Bundle and not as fields.
        ViewSqlFragment fragment = new ViewSqlFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        args.putInt(ARG_QUERY_CONFIGURATION_POSITION, queryConfigurationPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dbConfigurationPosition = getArguments().getInt(ARG_DB_CONFIGURATION_POSITION);
            queryConfigurationPosition = getArguments().getInt(ARG_QUERY_CONFIGURATION_POSITION);
            // The positions are looked up again on every onCreate, so the fragment always edits
            // the live objects held by ConfigurationManager.
            mDbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(dbConfigurationPosition);
            mQueryConfiguration = mDbConfiguration.getQueryConfiguration(queryConfigurationPosition);
        }
        setHasOptionsMenu(true);
        // Paired with unregister in onDetach; until then loadButtonClicked receives
        // ViewQueryLoadingEvent posts.
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_view_sql, container, false);

        //region find and configure slider view to show sql under data
        mDrawer = (MaterialDesignDrawer) layout.findViewById(R.id.view_query_drawer);
        // Both limits are given in dp and converted to pixels, so the drawer keeps the same
        // physical size on any screen density.
        mDrawer.setMinClose(Helper.convertDpToPixels(136));
        mDrawer.setMinOpen(Helper.convertDpToPixels(88));

        final ImageView toggleDrawerImageView = (ImageView) layout.findViewById(R.id.queryViewDividerImageView);
        toggleDrawerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.toggleDrawer();
            }
        });

        mDrawer.addOnInteractionListener(new MaterialDesignDrawer.OnInteractionListener() {
            @Override
            public void beforeDrawerClosed() {
                // Fill-after keeps the toggle icon in its rotated end pose, so it stays flipped
                // while the drawer is closed and is rotated back when it opens.
                Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise180);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);
                toggleDrawerImageView.startAnimation(rotateAnimation);
            }

            @Override
            public void afterDrawerClosed() {
            }

            @Override
            public void beforeDrawerOpened() {
                Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_counterclockwise180);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);
                toggleDrawerImageView.startAnimation(rotateAnimation);
            }

            @Override
            public void afterDrawerOpened() {
            }
        });

        final View sqlContainer = layout.findViewById(R.id.view_query_sql_container);
        mDrawer.addOnResizeListener(new MaterialDesignDrawer.OnResizeListener() {
            @Override
            public void drawerResized(int size) {
                // The SQL container takes the space the drawer leaves plus 48dp; e.g. if 48dp
                // converts to 144 px, a 1920 px layout and a drawer size of 600 give 1920 - 600 +
                // 144 = 1464 px.
                ViewGroup.LayoutParams layoutParams = sqlContainer.getLayoutParams();
                // alignments 1 and 2 resize vertically, all others horizontally
                if (mDrawer.getAlignment() == 2
                        || mDrawer.getAlignment() == MaterialDesignDrawer.ALIGNMENT_TOP)
                    layoutParams.height = layout.getHeight() - size + Helper.convertDpToPixels(48);
                else
                    layoutParams.width = layout.getWidth() - size + Helper.convertDpToPixels(48);
                sqlContainer.setLayoutParams(layoutParams);
            }
        });
        //endregion

        //region init web view
        mDataWebView = (WebView) layout.findViewById(R.id.view_query_web_view);
        //endregion

        //region init sql edit text
        mSqlEditText = (EditText) layout.findViewById(R.id.view_query_editText);
        mSqlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the GO action runs the query and reports the event as handled; any other
                // action returns false so the default editor handling applies.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadData();
                    handled = true;
                }
                return handled;
            }
        });

        // The saved query is put into the editor before UndoRedoHelper is created and before the
        // TextWatcher is added, so this first setText does not go through afterTextChanged's save
        // and menu refresh.
        if (mQueryConfiguration.getQuery() != null) {
            mSqlEditText.setText(mQueryConfiguration.getQuery());
            SyntaxHighlightingCategory.highlight(mSqlEditText.getText());
        }

        undoRedoHelper = new UndoRedoHelper(mSqlEditText);
        undoRedoHelper.setMaxHistorySize(100);

        mSqlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is written straight into the query configuration, re-highlighted in
                // place, and the menu is invalidated so onPrepareOptionsMenu re-checks whether
                // undo and redo are possible.
                mQueryConfiguration.setQuery(s.toString());
                SyntaxHighlightingCategory.highlight(s);
                getActivity().invalidateOptionsMenu();
            }
        });
        //endregion

        //region restore state
        if (savedInstanceState != null
                && savedInstanceState.containsKey(BUNDLE_DRAWER_STATE)
                && savedInstanceState.getBoolean(BUNDLE_DRAWER_STATE)) {
            // The flag is the one written by onSaveInstanceState; without a saved state the drawer
            // keeps the layout's initial state.
            mDrawer.openDrawer();
        }
        //endregion

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Undo history is stored per database and query position as a string key in the
        // SQL_EDITOR_KEY preferences, and this key must match the one written in
        // onSaveInstanceState.
        undoRedoHelper.restorePersistentState(getContext().getSharedPreferences(SQL_EDITOR_KEY, Context.MODE_PRIVATE), dbConfigurationPosition + "." + queryConfigurationPosition);
        // Rebuilds the menu so undo and redo reflect the history that was just restored.
        getActivity().invalidateOptionsMenu();
    }

    private void showSqlFab() {

    }

    private void loadData() {
        mQueryConfiguration.setLastExecution(DateTime.now());
        // The SQL is read here on the main thread and handed to execute as a parameter, because
        // doInBackground runs off the main thread and must not read the EditText.
        String sql = mSqlEditText.getText().toString();
        // The task is stored before execute runs, so onDestroy can cancel it even while it is
        // still running.
        taskList.add(
                new AsyncTask<String, Integer, String>(){
                    String error = null;
                    @Override
                    protected void onPreExecute() {
                        // persist the configuration before running the query
                        ConfigurationManager.getInstance().save();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        String html = null;
                        // With no SQL, no database configuration or no connector the task returns
                        // null with error still null, which shows the error dialog without a
                        // message.
                        if (params.length > 0 && mDbConfiguration != null && mDbConfiguration.getDbConnector() != null) {
                            String sql = params[0];
                            try {
                                html = mDbConfiguration.getDbConnector().queryForHtml(mDbConfiguration, sql, getContext(), this);
                            } catch (DbException e) {
                                // The message is kept in a field of the task so onPostExecute,
                                // which only gets the null result, can show it.
                                error = e.getMessage();
                            }
                        }

                        return html;
                    }

                    @Override
                    protected void onPostExecute(String html) {
                        // getContext is null once the fragment is detached; then the dialog and
                        // the WebView are skipped, but the finished event below is still posted.
                        if (getContext() != null) {
                            if (html == null) {
                                new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.db_settings_sql_error)
                                        .setMessage(error)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create().show();
                            } else {
                                mQueryConfiguration.setLastExecution(DateTime.now());
                                mDataWebView.getSettings().setBuiltInZoomControls(true);
                                mDataWebView.getSettings().setDefaultTextEncodingName("utf-8");
                                // The result goes as base64 of its UTF-8 bytes, so characters
                                // such as % and # reach the web view unchanged.
                                mDataWebView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
                                // Opening the drawer brings the fresh result into view after each
                                // successful run.
                                mDrawer.openDrawer();
                            }
                        }

                        // let the view know that loading has finished
                        EventBus.getInstance().post(new ViewQueryLoadingFinishedEvent(dbConfigurationPosition, queryConfigurationPosition));
                    }
                }.execute(sql));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.db_detail_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem redo = menu.findItem(R.id.menu_item_query_redo);
        if (undoRedoHelper.getCanRedo()) {
            redo.setEnabled(true);
            // 255 is full opacity; 138 dims the icon of a disabled item so its state is visible as
            // well as its enabled flag.
            redo.getIcon().setAlpha(255);
        } else {
            redo.setEnabled(false);
            redo.getIcon().setAlpha(138);
        }

        MenuItem undo = menu.findItem(R.id.menu_item_query_undo);
        if (undoRedoHelper.getCanUndo()) {
            undo.setEnabled(true);
            undo.getIcon().setAlpha(255);
        } else {
            undo.setEnabled(false);
            undo.getIcon().setAlpha(138);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_item_query_undo:
                // If undo changes the editor text, the TextWatcher stores the query and refreshes
                // the menu; the result of super decides whether the item counts as consumed.
                undoRedoHelper.undo();
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_item_query_redo:
                undoRedoHelper.redo();
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_item_query_name_tag:
                showNameDialog();
                break;
            case R.id.menu_item_query_load:
                // Loading goes through the bus instead of calling loadData directly;
                // loadButtonClicked in this same fragment receives the event and runs the query
                // when the positions match.
                EventBus.getInstance().post(new ViewQueryLoadingEvent(dbConfigurationPosition, queryConfigurationPosition));
                break;
            case R.id.menu_item_query_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares only the SQL text currently in the editor as plain text through the
                // system chooser.
                sendIntent.putExtra(Intent.EXTRA_TEXT, mSqlEditText.getText().toString());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.query_list_share_to)));
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    public void showNameDialog() {
        // Uses the framework AlertDialog builder, not the support one that loadData uses for
        // errors.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.db_detail_sql_name_dialog)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final View view = getActivity().getLayoutInflater().inflate(R.layout.db_detail_sql_name, null);

        final EditText nameTextView = (EditText) view.findViewById(R.id.dbDetailSqlNameEditText);
        if (nameTextView != null)
            nameTextView.setText(mQueryConfiguration.getName());

        TextView lastExecutedTextView = (TextView) view.findViewById(R.id.dbDetailSqlLastExecutedTextView);
        // A missing date leaves only the label, since null is replaced by an empty string before
        // concatenation.
        String text = getResources().getString(R.string.db_detail_last_executed)
                + (mQueryConfiguration.getLastExecution() != null ? mQueryConfiguration.getLastExecution().toString() : "");
        lastExecutedTextView.setText(text);
        TextView createdTextView = (TextView) view.findViewById(R.id.dbDetailSqlCreatedTextView);
        text = getResources().getString(R.string.db_detail_created)
                + (mQueryConfiguration.getCreated() != null ? mQueryConfiguration.getCreated().toString() : "");
        createdTextView.setText(text);
        builder.setView(view);

        // This second setNegativeButton call replaces the cancel button set above on the same
        // builder.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new name is set only in memory here; it reaches storage with the next
                // ConfigurationManager.save, which runs before each query and in
                // onSaveInstanceState.
                mQueryConfiguration.setName(nameTextView.getText().toString());
                EventBus.getInstance().post(new QueryNameChangedEvent(nameTextView.getText().toString()));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Subscribe
    public void loadButtonClicked (ViewQueryLoadingEvent event) {
        // Several query fragments can be registered at once, so only the one whose two positions
        // match the event runs the query.
        if (event.getDbConfigurationPosition() == dbConfigurationPosition && event.getQueryConfigurationPosition() == queryConfigurationPosition) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt a running background query; tasks that have already finished
        // ignore it.
        for (AsyncTask task : taskList) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Unregistering here, after onDestroy has cancelled the tasks, stops bus events from
        // reaching a fragment with no activity.
        EventBus.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving here keeps edits and name changes that were only made in memory when the process
        // is stopped.
        ConfigurationManager.getInstance().save();
        outState.putBoolean(BUNDLE_DRAWER_STATE, mDrawer.isDrawerOpen());

        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SQL_EDITOR_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under the same position key that onViewCreated uses to restore; commit writes
        // synchronously before the state is handed over.
        undoRedoHelper.storePersistentState(editor, dbConfigurationPosition + "." + queryConfigurationPosition);
        editor.commit();

        super.onSaveInstanceState(outState);
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Bundle key for whether the drawer was open, written in onSaveInstanceState and read in
     * onCreateView.
     */
    static final private String BUNDLE_DRAWER_STATE = "drawerState";
    /**
     * Name of the private SharedPreferences file that holds the undo history of every query.
     */
    static final private String SQL_EDITOR_KEY = "sqlEditorKey";
}
