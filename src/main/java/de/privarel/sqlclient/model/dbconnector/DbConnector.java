package de.privarel.sqlclient.model.dbconnector;

import android.content.Context;
import android.os.AsyncTask;

import de.privarel.sqlclient.R;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.TableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base for the per-database connectors. Subclasses supply the driver class, the connection URL,
 * the system schemas and the table query. Each public listing or query method opens its own
 * connection through openConnection.
 */
public abstract class DbConnector {
	public final static int TYPE_MSSQL = 1;
	public final static int TYPE_SYBASE = 2;
	public final static int TYPE_MYSQL = 3;
	public final static int TYPE_POSTGRESQL = 4;

	public final static int DATA_REPRESENTATION_TYPE_HTML = 1;
	public final static int DATA_REPRESENTATION_TYPE_CSV_ZIP = 2;

	/**
	 * Holds the connection most recently opened by openConnection; each call overwrites it. It is
	 * transient, so Java serialization skips it.
	 */
	private transient Connection con = null;

	/**
	 * Opens a connection to the database.
	 * 
	 * @param dbConf
	 *            Configuration of the database connection
	 * @return the connection
	 * @throws DbException
	 */
	protected Connection openConnection(DbConfiguration dbConf)
			throws DbException {
		String connectionString = getConnectionString(dbConf);
		String className = getClassName();
		try {
			// Loading and instantiating the driver class lets it register with DriverManager
			// before getConnection looks up a driver for the URL.
			Class.forName(className).newInstance();
			con = DriverManager.getConnection(connectionString,
					dbConf.getUser(), dbConf.getPassword());

		} catch (Exception ex) {
			// If a connection is held, it is closed before the failure is reported. A failing
			// close reports its own message instead of the original one.
			if (con != null)
				try {
					con.close();
				} catch (SQLException e) {
					throw new DbException(e.getMessage());
				}
			throw new DbException(ex.getMessage());
		}
		return con;
	}

	/**
	 * Returns the class name of the jdbc driver.
	 * 
	 * @return
	 */
	protected abstract String getClassName();

	/**
	 * Returns the database type on which this connector can connect to.
	 * 
	 * @return
	 */
	public abstract int getDbConnectorType();

	/**
	 * Returns the names of the system schemas that need to be ignored.
	 * 
	 * @return
	 */
	protected abstract Set<String> getReservedSystemSchemaNames();

	/**
	 * Returns the connection URL.
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @return
	 */
	protected abstract String getConnectionString(DbConfiguration dbConf);

	/**
	 * Returns the available catalogs (also referred to as 'databases') of the
	 * database the connector is connected with.
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @return
	 * @throws DbException
	 */
	public List<String> listCatalogs(DbConfiguration dbConf) throws DbException {

		ArrayList<String> catalogNameList = new ArrayList<String>();
		Connection con = openConnection(dbConf);
		try {
			DatabaseMetaData metaData = con.getMetaData();
			if (metaData != null) {
				ResultSet rs = metaData.getCatalogs();
				while (rs.next()) {
					// Column 1 of getCatalogs is TABLE_CAT, the catalog name.
					catalogNameList.add(rs.getString(1));
				}
				rs.close();
				con.close();
			} else {
				// Callers get null rather than an empty list when the driver returns no metadata.
				catalogNameList = null;
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
			}
		}
		return catalogNameList;
	}

	/**
	 * Returns the available table types of the database the connector is
	 * connected with.
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @return
	 * @throws DbException
	 */
	public List<String> listTableTypes(DbConfiguration dbConf)
			throws DbException {
		Connection con = openConnection(dbConf);
		List<String> tableTypeList = new ArrayList<String>();
		try {
			ResultSet rs = con.getMetaData().getTableTypes();
			while (rs.next()) {
				// Column 1 of getTableTypes is TABLE_TYPE.
				tableTypeList.add(rs.getString(1));
			}
			rs.close();
			con.close();
			return tableTypeList;
		} catch (SQLException e) {
			throw new DbException(e.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Returns the available tables (all tables as well as views, and also the
	 * system tables) of the database the connector is connected with. 
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @param dataTypeSet
	 *            A set that will be filled with the available types. This is
	 *            useful to define the filter array for the listTables(...)
	 *            method.
	 * @return
	 * @throws DbException
	 */
	public List<TableInfo> listTables(DbConfiguration dbConf,
			Set<String> dataTypeSet) throws DbException {
		// The catalog list is read over its own connection; the tables are then read over a second
		// one.
		List<String> catalogList = listCatalogs(dbConf);
		Connection con = openConnection(dbConf);
		List<TableInfo> tableList = new ArrayList<TableInfo>();
		Set<String> reservedSystemSchemaNames = getReservedSystemSchemaNames();
		// Cleared first so the set holds only the types found by this call.
		dataTypeSet.clear();
		DbException exception = null;
		for (String catalog : catalogList) {

			ResultSet rs = null;
			try {
				// Only the catalog is filtered, so every schema, table name and type in it is
				// returned. Columns: 1 TABLE_CAT, 2 TABLE_SCHEM, 3 TABLE_NAME, 4 TABLE_TYPE, 5
				// REMARKS.
				rs = con.getMetaData().getTables(catalog, null, null, null);

				while (rs.next()) {
					// Tables in a reserved system schema get the type "SYSTEM_TABLE". dataTypeSet
					// still receives the type the driver reported.
					tableList.add(new TableInfo()
							.setCatalogName(rs.getString(1))
							.setSchemaName(rs.getString(2))
							.setName(rs.getString(3))
							.setType(
									reservedSystemSchemaNames.contains(rs
											.getString(2)) ? "SYSTEM_TABLE" : rs
											.getString(4))
							.setComment(rs.getString(5)));
					if (rs.getString(4) != null)
						dataTypeSet.add(rs.getString(4));
				}
			} catch (SQLException e) {
				// A failing catalog is skipped and only the last error is kept. A "failed to
				// connect" message aborts at once, because later catalogs would fail the same way.
				exception = new DbException(e.getMessage());
				if (e.getMessage().contains("failed to connect")) {
					try {
						con.close();
					} catch (SQLException closeException) {
					}
					throw exception;
				}
			}
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {

				}

		}
		try {
			con.close();
		} catch (SQLException e) {

		}
		// The stored error is thrown only when no table was collected at all; a partial listing is
		// returned without it.
		if (tableList.size() == 0 && exception != null)
			throw exception;
		return tableList;
	}

	/**
	 * Creates the html representation of a ResultSet in a way for a
	 * WebView-UI-Element.
	 * 
	 * @param rs
	 * @param context
	 * @return
	 * @throws DbException
	 */
	private String createResultSetRepresentation(ResultSet rs, Context context)
			throws DbException {
		StringBuilder strBuilder = new StringBuilder();
		try {

			// css style
			strBuilder.append("<style>");
			strBuilder.append("* { margin:0; padding:0; }");
			// Integer.toHexString of an opaque ARGB colour gives 8 digits, and substring(2) drops
			// the alpha byte, e.g. 0xFF336699 -> "ff336699" -> "336699".
			strBuilder
					.append("th {background: #"
							+ Integer
									.toHexString(
											context.getResources().getColor(
													R.color.table_header_background))
									.substring(2) + "; color:#ffffff;padding:4px;}");
			strBuilder.append("td { color: #"
					+ Integer.toHexString(
							context.getResources().getColor(
									R.color.table_cell)).substring(2)
					+ ";padding:4px;text-align:left;white-space:nowrap;}");
			strBuilder
					.append("table, th, td {border:1px solid #"
							+ Integer
									.toHexString(
											context.getResources().getColor(
													R.color.table_border))
									.substring(2) + ";}");
			strBuilder
					.append("table{	border-collapse: collapse;font-family:monospace;}");
			strBuilder
					.append("tr:nth-child(even) {background:#"
							+ Integer
									.toHexString(
											context.getResources().getColor(
													R.color.table_cell_background_even))
									.substring(2) + "}");
			strBuilder
					.append("tr:nth-child(odd) {background:#"
							+ Integer
									.toHexString(
											context.getResources().getColor(
													R.color.table_cell_background_odd))
									.substring(2) + "}");
			strBuilder.append("</style>");

			strBuilder.append("<table style=\"width:100%\"");

			// HTML Table header

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			strBuilder.append("<tr>");
			for (int i = 0; i < columnCount; i++) {
				strBuilder.append("<th>" + rsmd.getColumnName(i + 1).trim()
						+ "</th>");
			}
			strBuilder.append("</tr>");

			// HTML Table row data
			while (rs.next()) {
				strBuilder.append("<tr>");
				for (int i = 0; i < columnCount; i++) {
					strBuilder.append("<td>" + rs.getString(i + 1).trim()
							+ "</td>");
				}
				strBuilder.append("</tr>");
			}
			// HTML Table final row
			strBuilder.append("</table>");
			rs.close();
		} catch (SQLException ex) {
			throw new DbException(ex.getMessage());
		}
		return strBuilder.toString();
	}

	/**
	 * Fetches the data for the sql query and returns them as an html string.
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @param sql
	 * @param context
	 * @return
	 * @throws DbException
	 */
	public String queryForHtml(DbConfiguration dbConf, String sql,
			Context context, AsyncTask t) throws DbException {

		// Table name and file name are passed as null because only the CSV output uses them. The
		// result is null if the task was cancelled.
		Object result = query(dbConf, sql, context,
				DATA_REPRESENTATION_TYPE_HTML, null, null, t);
		return result != null ? result.toString() : null;
	}

	/**
	 * Fetches the data for the sql query and writes them as a zip file at the
	 * given path using csv format.
	 * 
	 * @param dbConf
	 *            The configuration of the database connection.
	 * @param sql
	 * @param context
	 * @throws DbException
	 */
	public void queryForCsvZip(DbConfiguration dbConf, String sql,
			Context context, String tableName, String fileName,
			AsyncTask t) throws DbException {
		query(dbConf, sql, context, DATA_REPRESENTATION_TYPE_CSV_ZIP,
				tableName, fileName, t);
	}

	/**
	 * Fetches the data for the sql query. Returns either html or a status
	 * message.
	 * 
	 * @param dbConf
	 * @param sql
	 * @param context
	 * @param resultRepresentationType
	 * @return either html or a status message
	 * @throws DbException
	 */
	private Object query(DbConfiguration dbConf, String sql,
			Context context, int resultRepresentationType, String tableName,
			String fileName, AsyncTask t)
			throws DbException {
		Connection connection = openConnection(dbConf);

		try {
			// With autocommit off, all statements of the script run in one transaction, committed
			// after the result loop.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DbException("Error while fetching data!");
		}
		OutputDecorator outputDecorator = null;
		// Only the two DATA_REPRESENTATION_TYPE constants select a decorator.
		switch (resultRepresentationType) {
		case DATA_REPRESENTATION_TYPE_HTML:
			outputDecorator = new HtmlOutputDecorator();
			break;
		case DATA_REPRESENTATION_TYPE_CSV_ZIP:
			outputDecorator = new CsvZipOutputDecorator(tableName,
					fileName);
			break;
		}
		outputDecorator.initiate(context);

		try {
			Statement stmt = connection.createStatement();
			// Hints the driver to fetch 1000 rows per round trip instead of loading the whole
			// result.
			stmt.setFetchSize(1000);
			boolean isResultSet = stmt.execute(sql);

			// execute returns true when the first result is a ResultSet; only then is a header
			// written.
			if (isResultSet) {
				outputDecorator.addHeader();
			}
			// Walks every result of the script. Each one is either a ResultSet or an update count.
			// getMoreResults false together with an update count of -1 means there are no more
			// results.
			do {
				if (isResultSet) {
					ResultSet resultSet = stmt.getResultSet();
					outputDecorator.addContent(resultSet, t);
					outputDecorator.addDivider();
				} else {
					int updateCount = stmt.getUpdateCount();
					if (updateCount == -1) {
						break;
					}
					outputDecorator.addContent(context.getString(
							R.string.db_connector_update_count, updateCount));
				}
				isResultSet = stmt.getMoreResults();
				// Cancellation is checked after each result. The remaining results are skipped,
				// but commit still runs.
				if (t.isCancelled())
					break;
			} while (true);
			connection.commit();

			connection.close();

			outputDecorator.addFooter();
		} catch (SQLException ex) {
			throw new DbException(ex.getMessage());
		} finally {
			// After an error this ends the open transaction and frees the connection.
			try {
				connection.close();
			} catch (SQLException e) {
			}
		}
		// Returns null when cancelled, even though the executed statements were committed.
		return t.isCancelled() ? null : outputDecorator.getResult();
	}

	/**
	 * Fetches the data specified in the table info and shows them as an html
	 * string.
	 * 
	 * @param dbConf
	 * @param tableInfo
	 * @param context
	 * @return
	 * @throws DbException
	 */
	public String queryTableForHtml(DbConfiguration dbConf,
			TableInfo tableInfo, Context context, AsyncTask t)
			throws DbException {
		return queryForHtml(dbConf, getTableQuery(tableInfo), context, t);
	}

	/**
	 * Fetches the data specified in the table info and writes them as a zip
	 * file at the given path using csv format.
	 * 
	 * @param dbConf
	 * @param tableInfo
	 * @param context
	 * @throws DbException
	 */
	public void queryTableForCsvZip(DbConfiguration dbConf,
			TableInfo tableInfo, Context context, String fileName,
			AsyncTask t) throws DbException {
		queryForCsvZip(dbConf, getTableQuery(tableInfo), context,
				tableInfo.getName(), fileName, t);
	}

	/**
	 * Returns a sql query for the table selection
	 * 
	 * @param tableInfo
	 * @return
	 */
	protected abstract String getTableQuery(TableInfo tableInfo);
}
