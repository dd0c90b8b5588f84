/*
 * Specializes the database settings form with a PostgreSQL layout and an extra database field. The
 * base class builds and binds all the common fields, and this subclass then looks up the extra
 * field in the same view and binds it to the configuration's optional parameters.
 */
package de.privarel.sqlclient;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PostgreSQLDbSettingsFragment extends DbSettingsFragment {
    private TextView databaseTextView;

    protected int layoutId = R.layout.fragment_db_settings_postgresql;

    public PostgreSQLDbSettingsFragment() {}

    /**
     * Mirrors the base factory so the returned fragment is this subclass, with the same rules for
     * the arguments.
     */
    public static PostgreSQLDbSettingsFragment newInstance(int dbConnectorType, int dbConfigurationPosition) {
        PostgreSQLDbSettingsFragment fragment = new PostgreSQLDbSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DB_CONNECTOR_TYPE, dbConnectorType);
        if(dbConfigurationPosition >= 0)
            args.putInt(ARG_DB_CONFIGURATION_POSITION, dbConfigurationPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_db_settings_postgresql, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the base setup has finished, and mDbConfiguration is already set by onCreate
        // at this point.
        databaseTextView = (TextView) view.findViewById(R.id.db_settings_database_text);
        if (databaseTextView != null) {
            databaseTextView.setText(mDbConfiguration.getOptionalParameters());
            databaseTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String databaseName = s.toString();
                    // Empty text is stored as null rather than as an empty string, so a cleared
                    // field leaves no optional parameters.
                    mDbConfiguration.setOptionalParameters(databaseName.length() > 0 ? databaseName : null);
                }
            });
        }

        return view;
    }
}
