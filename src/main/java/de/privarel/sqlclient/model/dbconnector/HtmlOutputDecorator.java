/*
 * Builds the HTML page shown for query results by appending everything to one StringBuilder.
 * DbConnector.query calls initiate first. It then calls addContent for each result set, followed
 * by addDivider, or the text version of addContent for each update count. Finally it reads
 * getResult. Header and footer add nothing; each result set writes its own complete document with
 * inline CSS and a table whose first column numbers the rows.
 */
package de.privarel.sqlclient.model.dbconnector;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.privarel.sqlclient.R;
import de.privarel.sqlclient.model.DbException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class HtmlOutputDecorator implements OutputDecorator {
	/**
	 * Shared across all calls for one query; getResult hands out this builder itself, which the
	 * caller turns into a string.
	 */
	StringBuilder output = new StringBuilder();
	/**
	 * Set by initiate and needed by addContent to read the color resources, so initiate must be
	 * called first.
	 */
	Context context;

	@Override
	public void initiate(Context context) {
		this.context = context;
	}

	@Override
	public void addHeader() {

	}

	@Override
	public void addContent(ResultSet rs, AsyncTask t)
			throws DbException {
		try {

			output.append("<!DOCTYPE html>");
			output.append("<html>");
			output.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>");
			output.append("<body>");

			// css style
			output.append("<style>");
			output.append("* { margin:0; padding:0; }");
			// Colors are ARGB ints; toHexString followed by substring(2) drops the alpha byte,
			// e.g. 0xFF336699 gives ff336699 and then 336699 for the CSS.
			output.append("th {background: #"
					+ Integer
							.toHexString(
									context.getResources().getColor(
											R.color.table_header_background))
							.substring(2) + "; color:#ffffff;padding:4px;} ");
			output.append("td { color: #"
					+ Integer.toHexString(
							context.getResources().getColor(R.color.table_cell))
							.substring(2)
					+ ";padding:4px;text-align:left;white-space:nowrap;} ");
			output.append("table, th, td {border:1px solid #"
					+ Integer
							.toHexString(
									context.getResources().getColor(
											R.color.table_border))
							.substring(2) + ";} ");
			output.append("table{	border-collapse: collapse;font-family:monospace;}");
			output.append("tr:nth-child(even) {background:#"
					+ Integer
							.toHexString(
									context.getResources().getColor(
											R.color.table_cell_background_even))
							.substring(2) + ";} ");
			output.append("tr:nth-child(odd) {background:#"
					+ Integer
							.toHexString(
									context.getResources().getColor(
											R.color.table_cell_background_odd))
							.substring(2) + ";} ");
			output.append("th:first-child {background:#"
					+ Integer.toHexString(
							context.getResources().getColor(
									R.color.table_firstcol_cell_header))
							.substring(2) + ";} ");
			output.append("td:first-child {color:#"
					+ Integer
							.toHexString(
									context.getResources().getColor(
											R.color.table_firstcol_cell))
							.substring(2) + ";} ");
			// The first-column rules are marked important so that the row-number cells keep their
			// own background over the even and odd row colors.
			output.append("tr:nth-child(even) td:first-child {background:#"
					+ Integer.toHexString(
							context.getResources().getColor(
									R.color.table_firstcol_cell_background_even))
							.substring(2) + " !important;} ");
			output.append("tr:nth-child(odd) td:first-child {background:#"
					+ Integer.toHexString(
							context.getResources().getColor(
									R.color.table_firstcol_cell_background_odd))
							.substring(2) + " !important;} ");
			output.append("</style>");

			output.append("<table>");

			// HTML Table header

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			output.append("<tr>");
			// Empty corner cell above the row-number column.
			output.append("<th></th>");
			for (int i = 0; i < columnCount; i++) {
				// Column names and values are HTML-encoded so that characters like < or & in the
				// data show as text and do not break the markup.
				output.append("<th>" + TextUtils.htmlEncode(rsmd.getColumnName(i + 1).trim())
						+ "</th>");
			}
			output.append("</tr>");

			// HTML Table row data, the first column holds the row number
			int linecount = 0;
			while (rs.next()) {
				output.append("<tr>");
				output.append("<td>" + ++linecount + "</td>");
				for (int i = 0; i < columnCount; i++) {
					String current_value = rs.getString(i + 1);
					// A SQL NULL is shown as an empty cell.
					output.append("<td>"
							+ (current_value != null ? TextUtils.htmlEncode(current_value.trim())
									: "") + "</td>");
				}
				output.append("</tr>");
				// Cancellation is checked after every row; the loop stops, but the table and
				// document are still closed, so the partial output stays well formed.
				if (t.isCancelled())
					break;
			}
			// HTML Table final row
			output.append("</table>");

			output.append("</body>");
			output.append("</html>");
			rs.close();

		} catch (SQLException ex) {
			throw new DbException(ex.getMessage());
		} catch (Exception ex) {
			throw new DbException(ex.getMessage());
		}
	}

	@Override
	public void addContent(String s) {
		// Used for update-count messages; two line breaks separate each message from what follows.
		output.append(s);
		output.append("<br>");
		output.append("<br>");
	}

	@Override
	public void addDivider() {
		output.append("<br>");
	}

	@Override
	public void addFooter() {

	}

	@Override
	public Object getResult() {
		return output;
	}

}
