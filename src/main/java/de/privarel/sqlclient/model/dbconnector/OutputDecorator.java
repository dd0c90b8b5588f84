/*
 * Builds a query's output in steps: initiate, an optional header, content and dividers for each
 * result, a footer, then getResult for the finished output.
 */
package de.privarel.sqlclient.model.dbconnector;

import android.content.Context;
import android.os.AsyncTask;

import de.privarel.sqlclient.model.DbException;

import java.sql.ResultSet;

interface OutputDecorator {
	void initiate(Context context);

	void addHeader();

	void addContent(ResultSet rs, AsyncTask t)
			throws DbException;

	void addContent(String text);

	void addDivider();

	void addFooter() throws DbException;

	Object getResult();
}
