/*
 * Lists every connector type that DbConnectorFactory reports, with its display name and icon. The
 * constructor resolves each type's name and drawable resource id once into three parallel lists
 * indexed by position. getView draws each row as a TextView with the icon on its left.
 * getDbConnectorTypes lets a caller turn a chosen row position back into its connector type.
 */
package de.privarel.sqlclient;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbConnectorTypeListAdapter extends BaseAdapter {
    List<String> dbConnectorNames = new ArrayList<>();
    List<Integer> dbConnectorImages = new ArrayList<>();
    List<Integer> dbConnectorTypes = new ArrayList<>();
    /**
     * Names and images are appended in the same loop order as the types, so index i in all three
     * lists describes the same connector.
     */
    public DbConnectorTypeListAdapter(Context context){
        dbConnectorTypes.addAll(Arrays.asList(DbConnectorFactory.getDbConnectorTypes()));
        for(int type : dbConnectorTypes){
            dbConnectorNames.add(DbConnectorFactory.getDbConnectorTypeName(context, type));
            dbConnectorImages.add(DbConnectorFactory.getDbConnectorTypeDrawableResourceId(context, type));
        }
    }

    @Override
    public int getCount() {
        return dbConnectorNames.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so a new TextView is built for every row request.
        TextView textView = new TextView(parent.getContext());
        textView.setText("   "+dbConnectorNames.get(position));
        Drawable img;
        // Context.getDrawable(int) exists only from API 21, so older devices load the drawable
        // through Resources instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img = parent.getContext().getDrawable(dbConnectorImages.get(position));
        } else {
            img  = parent.getContext().getResources().getDrawable(dbConnectorImages.get(position));
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first; here the
        // icon is a 24dp square.
        img.setBounds(0, 0, Helper.convertDpToPixels(24), Helper.convertDpToPixels(24));
        textView.setCompoundDrawables(img, null, null, null);
        textView.setPadding(Helper.convertDpToPixels(12),  Helper.convertDpToPixels(12), 0, Helper.convertDpToPixels(12));
        textView.setWidth((int) parent.getContext().getResources().getDimension(R.dimen.main_fab_sheet_width));
        return textView;
    }

    public List<Integer> getDbConnectorTypes() {
        return dbConnectorTypes;
    }
}
