package de.privarel.sqlclient;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Small helpers shared by the screens
 */
public class Helper {

    /**
     * Convert density independent pixels to pixels of this display
     * @param dp size in dp
     * @return size in pixels
     */
    public static int convertDpToPixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Capitalise the first letter of each word, e.g. "GLOBAL TEMPORARY" gives "Global Temporary"
     * @param text text
     * @return text in title case
     */
    public static String toTitleCase(String text) {
        StringBuilder builder = new StringBuilder();
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    /**
     * Give a list view the height of all its rows, so it shows them all inside a scrolling parent
     * @param listView list view with its adapter set
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(layoutParams);
    }
}
