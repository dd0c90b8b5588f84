package de.privarel.sqlclient.model.dbconnector;

import android.content.Context;
import android.os.AsyncTask;

import de.privarel.sqlclient.model.DbException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip file holding one CSV file per ResultSet: named after the table when one is given,
 * else numbered. The first line holds the column names; update counts are not written.
 */
class CsvZipOutputDecorator implements OutputDecorator {
	private final String tableName;
	private final String fileName;
	private ZipOutputStream zip;
	private Writer writer;
	private int resultCount = 0;

	CsvZipOutputDecorator(String tableName, String fileName) {
		this.tableName = tableName;
		this.fileName = fileName;
	}

	@Override
	public void initiate(Context context) {

	}

	@Override
	public void addHeader() {

	}

	@Override
	public void addContent(ResultSet rs, AsyncTask t) throws DbException {
		try {
			// The file is opened with the first ResultSet, so a failure reaches the caller
			if (zip == null) {
				zip = new ZipOutputStream(new FileOutputStream(fileName));
				writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
			}
			resultCount++;
			zip.putNextEntry(new ZipEntry((tableName != null ? tableName : "result" + resultCount) + ".csv"));

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				writeField(i, rsmd.getColumnName(i + 1));
			}
			writer.write("\r\n");
			// Stops at the next row once the task is cancelled
			while (!t.isCancelled() && rs.next()) {
				for (int i = 0; i < columnCount; i++) {
					writeField(i, rs.getString(i + 1));
				}
				writer.write("\r\n");
			}
			writer.flush();
			zip.closeEntry();
			rs.close();
		} catch (SQLException | IOException ex) {
			throw new DbException(ex.getMessage());
		}
	}

	/**
	 * Writes a field, quoted where it holds a separator, a quote or a line break; null is empty
	 */
	private void writeField(int column, String value) throws IOException {
		if (column > 0) {
			writer.write(',');
		}
		if (value != null) {
			boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
			writer.write(quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
		}
	}

	@Override
	public void addContent(String text) {

	}

	@Override
	public void addDivider() {

	}

	@Override
	public void addFooter() throws DbException {
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException ex) {
			throw new DbException(ex.getMessage());
		}
	}

	@Override
	public Object getResult() {
		return fileName;
	}

}
