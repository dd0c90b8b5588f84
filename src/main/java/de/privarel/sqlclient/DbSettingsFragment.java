/*
 * Edits one database connection configuration in a form and lets the user test it. onCreate either
 * loads an existing configuration by its list position or builds a new one for a connector type.
 * onCreateView then fills each field found in the layout from that configuration and attaches
 * listeners that write every edit straight back into the same object, which getDbConfiguration
 * hands to the caller. The test button runs getCatalogList on a background task and, on success,
 * fills a catalog spinner whose choice goes through schemaSelected. Subclasses can swap the layout
 * through inflateLayout and the catalog lookup through getCatalogList.
 */
package de.privarel.sqlclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DbSettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DbSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DbSettingsFragment extends Fragment {
    /**
     * Argument keys. The position key is present only for an existing configuration, and whether
     * it is present decides between editing and creating in onCreate.
     */
    protected static final String ARG_DB_CONNECTOR_TYPE = "dbConstructorType";
    protected static final String ARG_DB_CONFIGURATION_POSITION = "dbConfigurationPosition";

    /**
     * Set in onAttach from the host context and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The configuration being edited. The view listeners change it in place, so callers of
     * getDbConfiguration see every edit without a separate save step.
     */
    protected DbConfiguration mDbConfiguration;
    /**
     * Connector type used to look up the default port shown in the port field. For an existing
     * configuration it comes from that configuration's connector, not from the arguments.
     */
    private int mDbConnectorType;
    /**
     * True only when onCreate built a fresh configuration instead of loading one from the
     * ConfigurationManager.
     */
    private boolean isNewConfiguration;

    public DbSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns an instance of the edited DbConfiguration
     * @return
     */
    public DbConfiguration getDbConfiguration() {
        return mDbConfiguration;
    }

    /**
     * true if the DbConfigruation is new
     * @return
     */
    public boolean isNewDbConfiguration() {
        return isNewConfiguration;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dbConnectorType      DbConnectorType
     * @param dbConfigurationPosition Position of the given DbConfiguration object in the ConfigurationManager list or negative value to create a new one
     * @return A new instance of fragment DbSettingsFragment.
     */
    public static DbSettingsFragment newInstance(int dbConnectorType, int dbConfigurationPosition) {
        DbSettingsFragment fragment = new DbSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONNECTOR_TYPE, dbConnectorType);
        // A negative position omits the key, so onCreate creates a new configuration. For example
        // newInstance(t, -1) yields a new configuration of type t, while newInstance(t, 2) edits
        // entry 2 and the passed type is then not used.
        if(dbConfigurationPosition >= 0)
            args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        // Passing the values as fragment arguments rather than fields lets them survive the system
        // recreating the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The position key is checked first, so it wins whenever both keys are present, which
            // newInstance does for any non-negative position.
            if (getArguments().containsKey(ARG_DB_CONFIGURATION_POSITION)) {
                //Get configuration from position
                mDbConfiguration = ConfigurationManager.getInstance().getDbConfiguration(getArguments().getInt(ARG_DB_CONFIGURATION_POSITION));
                // The type is taken from the stored connector so the default port matches the
                // configuration actually loaded.
                mDbConnectorType = mDbConfiguration.getDbConnector().getDbConnectorType();
                isNewConfiguration = false;
            } else if (getArguments().containsKey(ARG_DB_CONNECTOR_TYPE)) {
                //Create new DbConfiguration
                mDbConnectorType = getArguments().getInt(ARG_DB_CONNECTOR_TYPE);
                mDbConfiguration = new DbConfiguration();
                // The connector comes from DbConnectorFactory for the requested type, so
                // getCatalogList and the test button have a connector to call on a new
                // configuration.
                mDbConfiguration.setDbConnector(DbConnectorFactory.createDbConnector(mDbConnectorType));

                isNewConfiguration = true;
            }
        }
    }

    /**
     * Inflate layout
     * @param inflater
     * @param container
     * @return
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Subclasses override this to add fields. Every field looked up in onCreateView is
        // optional, so a layout may leave any of them out.
        return inflater.inflate(R.layout.fragment_db_settings, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflateLayout(inflater, container);

            // Each field below is skipped when the layout lacks it. Each is filled from the
            // configuration before its listener is attached, so the initial setText does not write
            // back into the configuration.
            TextView name_textview = (TextView) view.findViewById(R.id.db_settings_name);
            if(name_textview != null) {
                name_textview.setText(mDbConfiguration.getName());
                name_textview.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every change overwrites the name, so the configuration always matches
                        // what the field shows.
                        mDbConfiguration.setName(s.toString());
                    }
                });
            }

            TextView hostUrl_textview = (TextView) view.findViewById(R.id.db_settings_host);
            if(hostUrl_textview != null) {
                hostUrl_textview.setText(mDbConfiguration.getHostUrl());
                hostUrl_textview.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mDbConfiguration.setHostUrl(s.toString());
                    }
                });
            }

            TextView port_textview = (TextView) view.findViewById(R.id.db_settings_port);
            if(port_textview != null) {
                // A stored port of zero or less counts as unset, and the field then shows the
                // value from getDbConnectorDefaultPort instead. That default is only displayed:
                // the configuration keeps its own port until the user edits the field.
                port_textview.setText(mDbConfiguration.getPort() > 0 ? "" + mDbConfiguration.getPort() : "" + DbConnectorFactory.getDbConnectorDefaultPort(mDbConnectorType));
                port_textview.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A leading minus clears the field, which fires this watcher again with
                        // empty text. Text that fails to parse, such as empty text or a number
                        // beyond int range, leaves the last stored port unchanged. For example,
                        // typing -5 empties the field and the port stays as it was.
                        if(s.toString().startsWith("-"))
                            s.clear();
                        else
                            try{
                                mDbConfiguration.setPort(Integer.parseInt(s.toString()));
                            } catch (Exception e) {}
                    }
                });
            }

            TextView user_textview = (TextView) view.findViewById(R.id.db_settings_user);
            if(user_textview != null) {
                user_textview.setText(mDbConfiguration.getUser());
                user_textview.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mDbConfiguration.setUser(s.toString());
                    }
                });
            }

            TextView password_textview = (TextView) view.findViewById(R.id.db_settings_password);
            if(password_textview != null) {
                password_textview.setText(mDbConfiguration.getPassword());
                password_textview.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mDbConfiguration.setPassword(s.toString());
                    }
                });
            }

            // Switch states are copied into the configuration on every toggle, in the same way as
            // the text fields.
            SwitchCompat savePasswordSwitch = (SwitchCompat) view.findViewById(R.id.db_settings_save_password_switch);
            if(savePasswordSwitch != null) {
                savePasswordSwitch.setChecked(mDbConfiguration.isSavePassword());
                savePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mDbConfiguration.setSavePassword(isChecked);
                    }
                });
            }

            SwitchCompat sslSwitch = (SwitchCompat) view.findViewById(R.id.db_settings_ssl_switch);
            if(sslSwitch != null) {
                sslSwitch.setChecked(mDbConfiguration.isSsl());
                sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mDbConfiguration.setSsl(isChecked);
                    }
                });
            }

            View catalog_layout = view.findViewById(R.id.db_settings_schema_layout);
            Spinner catalog_spinner = (Spinner) view.findViewById(R.id.db_settings_schema_spinner);
            if(catalog_layout != null && catalog_spinner != null) {
                // With no stored catalog the row stays hidden until a test connection succeeds.
                // INVISIBLE still keeps the row's space in the layout.
                if(mDbConfiguration.getCatalogName() == null || mDbConfiguration.getCatalogName().isEmpty()) {
                    catalog_layout.setVisibility(View.INVISIBLE);
                } else {
                    // Otherwise the spinner shows only the stored catalog, so the choice is
                    // visible without connecting. The full list replaces it after a successful
                    // test.
                    List<String> single_catalog_list = new ArrayList<>();
                    single_catalog_list.add(mDbConfiguration.getCatalogName());
                    catalog_spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, single_catalog_list));
                }
            }

            Button test_button = (Button) view.findViewById(R.id.db_settings_test_button);
            if (test_button != null) {
                test_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The configuration as edited so far is handed to the background task, so
                        // the test uses the current field values.
                        new AsyncTask<DbConfiguration, Integer, List<String>>(){
                            private ProgressDialog progressDialog;
                            // Collects the exception thrown on the background thread for
                            // onPostExecute on the UI thread. Access is synchronized on the list
                            // because both threads touch it.
                            private List<DbException> dbException = new ArrayList<>();

                            // Holds the task itself, because inside the dialog listeners this
                            // refers to the listener, not to the task.
                            private AsyncTask mRef = this;

                            @Override
                            protected void onPreExecute() {
                                progressDialog = new ProgressDialog(getContext());
                                progressDialog.setTitle(getContext().getString(R.string.db_settings_connecting_title));
                                progressDialog.setMessage(getContext().getString(R.string.db_settings_connecting_message));
                                // Cancelling the dialog, by back press or by the negative button,
                                // also cancels the task with interruption allowed. A cancelled
                                // AsyncTask does not get onPostExecute, so no result is shown in
                                // that case.
                                progressDialog.setCancelable(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mRef.cancel(true);
                                    }
                                });
                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.db_settings_connecting_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog.dismiss();
                                        mRef.cancel(true);
                                    }
                                });
                                progressDialog.show();
                            }

                            @Override
                            protected List<String> doInBackground(DbConfiguration... params) {
                                // Only the first parameter is used. A DbException is recorded
                                // rather than rethrown, and the result becomes null; onPostExecute
                                // treats this as a failure through the recorded error.
                                if(params.length > 0)
                                    try{
                                        return getCatalogList(params[0]);
                                    } catch (DbException ex) {
                                        synchronized (dbException) {
                                            dbException.add(ex);
                                        }
                                    }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(final List<String> result) {
                                // getContext() is null once the fragment is detached, and the
                                // result is then dropped.
                                if (getContext() == null)
                                    return;
                                Drawable img = null;
                                String error = null;

                                synchronized (dbException) {
                                    // Only the first recorded exception's message is shown.
                                    if(dbException.size() > 0) {
                                        error = dbException.get(0).getMessage();
                                    }
                                }

                                // Success is judged by the absence of a recorded error, not by the
                                // result. A null or empty list therefore still shows the check
                                // icon but leaves the catalog row as it was.
                                if(error == null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        img = getContext().getDrawable(R.drawable.ic_check_black_24dp);
                                    else
                                        img = getContext().getResources().getDrawable(R.drawable.ic_check_black_24dp);

                                    if (result != null && result.size() > 0 && catalog_layout != null && catalog_spinner != null) {
                                        // Hides the keyboard before the spinner appears and its
                                        // dropdown may open.
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                        catalog_layout.setVisibility(View.VISIBLE);
                                        // A blank entry at index 0 stands for no selection, and
                                        // the listener below ignores position 0. The listener
                                        // reads from this same shifted list, so positions match
                                        // the adapter. For example, a result [a, b] becomes [, a,
                                        // b], and choosing b calls schemaSelected with b.
                                        result.add(0, "");
                                        catalog_spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, result));
                                        // Preselects the stored catalog. If that catalog is not in
                                        // the list, the index stays 0, which is the blank entry.
                                        if(mDbConfiguration.getCatalogName() != null && !mDbConfiguration.getCatalogName().isEmpty()) {
                                            int index = 0;
                                            for (int i = 0; i < result.size(); i++) {
                                                if(mDbConfiguration.getCatalogName().equals(result.get(i))) {
                                                    index = i;
                                                    break;
                                                }
                                            }
                                            catalog_spinner.setSelection(index);
                                        } else {
                                            // With no stored catalog the dropdown opens at once so
                                            // the user can pick one.
                                            catalog_spinner.performClick();
                                        }
                                        // Any selection other than the blank entry is stored
                                        // through schemaSelected, which subclasses may override.
                                        catalog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                if(position != 0)
                                                    schemaSelected(result.get(position));
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    }
                                } else {
                                    // On failure the icon switches to the sync image, the error
                                    // message appears in a dialog and the catalog row is hidden.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        img = getContext().getDrawable(R.drawable.ic_sync_black_24dp);
                                    else
                                        img = getContext().getResources().getDrawable(R.drawable.ic_sync_black_24dp);

                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.db_settings_test_error)
                                            .setMessage(error)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();

                                    if (catalog_layout != null)
                                        catalog_layout.setVisibility(View.INVISIBLE);
                                }

                                // setCompoundDrawables uses the drawable's own bounds, so they are
                                // set first to a square sized by Helper.convertDpToPixels(24).
                                img.setBounds(0, 0, Helper.convertDpToPixels(24), Helper.convertDpToPixels(24));
                                test_button.setCompoundDrawables(img, null, null, null);

                                // On completion the progress dialog is closed here. On
                                // cancellation it is closed by its own listeners instead.
                                progressDialog.dismiss();
                            }
                        }.execute(mDbConfiguration);
                    }
                });
            }

            return view;
    }

    /**
     * Method to be overriden if the schema can be retreived in another way than from the jdbc driver
     * @param dbConfiguration
     * @return
     * @throws DbException
     */
    protected List<String> getCatalogList(DbConfiguration dbConfiguration) throws DbException {
        // The lookup runs on a second configuration built from the edited one with its catalog
        // cleared. The connector gets no catalog preset, while the edited configuration keeps its
        // catalog name.
        DbConfiguration withoutCatalog = new DbConfiguration(dbConfiguration);
        withoutCatalog.setCatalogName(null);
        return dbConfiguration.getDbConnector().listCatalogs(withoutCatalog);
    }

    protected void schemaSelected(String schema) {
        // Stores the chosen catalog on the edited configuration. Subclasses can override this to
        // handle the choice differently.
        mDbConfiguration.setCatalogName(schema);
    }

    /**
     * Forwards to the host only while attached, because mListener is null before onAttach and
     * after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
